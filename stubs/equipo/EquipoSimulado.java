/*
 * SUSTITUTO DE LOS EQUIPOS DE RED (CPE, DSLAM A20, SCE por SSH; routers por telnet), para que la
 * librería corra contra algo en 127.0.0.1. No es parte de la librería ni imita un equipo real:
 * atiende el prompt, el paginador y los pocos comandos que la librería envía, y ejecuta cualquier
 * otro comando con "sh -c" en esta máquina.
 */
package equipo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class EquipoSimulado
{
    private static final List<String> PERFILES_SSH = Arrays.asList(
        "cpe", "cpe-sin-privilegios", "cpe-ocupado", "cisco", "mudo", "dslam", "sce" );
    private static final int LINEAS_POR_PAGINA = 20;

    private final String perfil;
    private final String usuario;
    private final String clave;
    private SshServer    servidorSsh;
    private ServerSocket servidorTelnet;
    private Thread       hiloTelnet;

    public EquipoSimulado( String perfil, String usuario, String clave )
    {
        this.perfil  = perfil;
        this.usuario = usuario;
        this.clave   = clave;
    }

    public static void main( String[] args ) throws Exception
    {
        if ( args.length != 3 )
        {
            System.err.println( "uso: EquipoSimulado <perfil> <usuario> <clave>" );
            System.exit( 2 );
        }
        EquipoSimulado equipo = new EquipoSimulado( args[0], args[1], args[2] );
        equipo.iniciar();
        System.out.println( "Equipo simulado '" + args[0] + "' escuchando en 127.0.0.1 (Ctrl-C para terminar)" );
        Thread.sleep( Long.MAX_VALUE );
    }

    /**
     * Levanta el servidor: SSH en el puerto 22 para los perfiles de CPE, DSLAM, SCE, cisco y mudo; telnet en
     * el puerto 23 para cualquier otro (el modelo del router).
     */
    public void iniciar() throws IOException
    {
        if ( PERFILES_SSH.contains( perfil ) )
        {
            servidorSsh = SshServer.setUpDefaultServer();
            servidorSsh.setHost( "127.0.0.1" );
            servidorSsh.setPort( 22 );
            servidorSsh.setKeyPairProvider( new SimpleGeneratorHostKeyProvider() );
            servidorSsh.setPasswordAuthenticator( ( u, p, s ) -> usuario.equals( u ) && clave.equals( p ) );
            servidorSsh.setShellFactory( canal -> new ConsolaSsh() );
            servidorSsh.start();
        }
        else
        {
            servidorTelnet = new ServerSocket();
            servidorTelnet.setReuseAddress( true );
            servidorTelnet.bind( new InetSocketAddress( "127.0.0.1", 23 ) );
            hiloTelnet = new Thread( this::atenderTelnet, "equipo-telnet" );
            hiloTelnet.setDaemon( true );
            hiloTelnet.start();
        }
    }

    public void detener() throws IOException, InterruptedException
    {
        if ( servidorSsh != null )
            servidorSsh.stop( true );
        if ( servidorTelnet != null )
        {
            // el puerto se libera cuando el hilo sale de accept()
            servidorTelnet.close();
            hiloTelnet.join( 2000 );
        }
    }

    /** Una sesión telnet a la vez: diálogo de ingreso del modelo y luego la consola. */
    private void atenderTelnet()
    {
        while ( !servidorTelnet.isClosed() )
        {
            try ( Socket cliente = servidorTelnet.accept() )
            {
                InputStream  in  = cliente.getInputStream();
                OutputStream out = cliente.getOutputStream();
                String usuarioLeido = usuario;
                if ( perfil.equalsIgnoreCase( "7224" ) || perfil.equalsIgnoreCase( "R1" ) )
                {
                    enviar( out, "login: " );
                    usuarioLeido = leerLinea( in );
                    enviar( out, "Password: " );
                }
                else if ( perfil.equalsIgnoreCase( "MEA" ) )
                {
                    enviar( out, "(none) login: " );
                    usuarioLeido = leerLinea( in );
                    enviar( out, "Password:" );
                }
                else
                {
                    enviar( out, "password: " );
                }
                if ( usuario.equals( usuarioLeido ) && clave.equals( leerLinea( in ) ) )
                    consola( in, out );
                else
                    enviar( out, "\r\nLogin incorrect\r\n" );
            }
            catch ( IOException e )
            {
                // conexión cerrada por el cliente o servidor detenido
            }
        }
    }

    /**
     * Consola del equipo: eco de cada línea, comandos propios del perfil, el resto con "sh -c", y el
     * prompt después de cada respuesta.
     */
    private void consola( InputStream in, OutputStream out ) throws IOException
    {
        if ( perfil.equals( "mudo" ) )
        {
            // acepta la sesión pero no envía nada, ni saludo ni prompt
            while ( leerLinea( in ) != null ) { }
            return;
        }
        boolean telnet = servidorTelnet != null;
        boolean cpe    = perfil.startsWith( "cpe" );
        String prompt = cpe ? "<CPE>" : perfil.equals( "dslam" ) ? "DSLAM>" : perfil.equals( "sce" ) ? "SCE>" : "Router>";
        String desconocido = cpe ? "% Unrecognized command found at '^' position."
                           : perfil.equals( "cisco" ) ? "% Unknown command or computer name, or unable to find computer address"
                           : "% Unknown command";
        enviar( out, "Equipo simulado, perfil " + perfil + "\r\n" + prompt );
        String linea;
        while ( ( linea = leerLinea( in ) ) != null )
        {
            if ( linea.trim().isEmpty() )
                continue;
            enviar( out, linea + "\r\n" );
            String comando = linea.trim();
            if ( cpe && comando.equals( "quit" ) )
            {
                if ( prompt.equals( "<CPE>" ) )
                    return;
                prompt = "<CPE>";
            }
            else if ( cpe && comando.equals( "system-view" ) )
            {
                if ( perfil.equals( "cpe-sin-privilegios" ) )
                    enviar( out, desconocido + "\r\n" );
                else if ( perfil.equals( "cpe-ocupado" ) )
                    enviar( out, "Error: The number of users currently in system view reached the limit.\r\n" );
                else
                    prompt = "[CPE]";
            }
            else if ( cpe && comando.equals( "screen-length disable" ) )
            {
                // aceptado: solo el prompt
            }
            else if ( perfil.equals( "dslam" ) && comando.equals( "enable" ) )
                prompt = "DSLAM:%";
            else if ( telnet && comando.equals( "enable" ) )
                prompt = "Router#";
            else if ( telnet && comando.equals( "exit" ) )
                return;
            else if ( !responder( in, out, comando, desconocido ) )
                return;
            enviar( out, prompt );
        }
    }

    /**
     * Ejecuta el comando con "sh -c" y envía su salida, pausando con el paginador cada
     * LINEAS_POR_PAGINA líneas hasta recibir una tecla (el resto de esa línea).
     * @return false si el cliente se fue durante el paginador
     */
    private boolean responder( InputStream in, OutputStream out, String comando, String desconocido ) throws IOException
    {
        Process proceso = new ProcessBuilder( "sh", "-c", comando ).redirectErrorStream( true ).start();
        proceso.getOutputStream().close();
        String salida = new String( proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        int estado;
        try
        {
            estado = proceso.waitFor();
        }
        catch ( InterruptedException e )
        {
            throw new IOException( e );
        }
        if ( estado == 127 )
            salida = desconocido + "\n";
        if ( salida.isEmpty() )
            return true;
        String paginador = perfil.equalsIgnoreCase( "7224" ) ? "Press any key to continue or ESC to stop scrolling." : "--More--";
        String[] lineas = salida.split( "\r?\n" );
        for ( int i = 0; i < lineas.length; i++ )
        {
            if ( i > 0 && i % LINEAS_POR_PAGINA == 0 )
            {
                enviar( out, paginador );
                if ( leerLinea( in ) == null )
                    return false;
            }
            enviar( out, lineas[i] + "\r\n" );
        }
        return true;
    }

    /** Lee una línea hasta '\n', sin '\r' ni '\0'; null al cerrarse la conexión. */
    private static String leerLinea( InputStream in ) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        int c;
        while ( ( c = in.read() ) != '\n' )
        {
            if ( c == -1 )
                return null;
            if ( c != '\r' && c != 0 )
                sb.append( (char) c );
        }
        return sb.toString();
    }

    private static void enviar( OutputStream out, String texto ) throws IOException
    {
        out.write( texto.getBytes( StandardCharsets.UTF_8 ) );
        out.flush();
    }

    /** La consola servida como shell de una sesión SSH. */
    private class ConsolaSsh implements Command
    {
        private InputStream  in;
        private OutputStream out;
        private ExitCallback salida;

        public void setInputStream( InputStream in )     { this.in = in; }
        public void setOutputStream( OutputStream out )  { this.out = out; }
        public void setErrorStream( OutputStream err )   { }
        public void setExitCallback( ExitCallback salida ) { this.salida = salida; }
        public void destroy( ChannelSession canal )      { }

        public void start( ChannelSession canal, Environment entorno )
        {
            Thread hilo = new Thread( () ->
            {
                try
                {
                    consola( in, out );
                }
                catch ( IOException e )
                {
                    // el cliente cerró el canal
                }
                salida.onExit( 0 );
            }, "equipo-ssh" );
            hilo.setDaemon( true );
            hilo.start();
        }
    }
}
