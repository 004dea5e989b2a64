/*
 * Command-line example that opens one session to a network device, runs each given command, prints
 * what was read back and then disconnects. The first argument picks the device type and its class:
 * SSH for cpe, cpe-sv, dslam and sce, or telnet for telnet-<model>. Every branch follows the same
 * order: build, connect with the user and password, then for each command write it and read up to
 * the prompt, and finally disconnect. Usage errors exit with code 2 and any exception exits with
 * code 1.
 */
package ejemplo;

import java.util.Arrays;

import ec.telconet.utilities.conectivity.ssh.SshCpeHp;
import ec.telconet.utilities.conectivity.ssh.SshDslamA20;
import ec.telconet.utilities.conectivity.ssh.SshSce;
import ec.telconet.utilities.conectivity.telnet.Telnet;

/**
 * Ejemplo de uso de la librería: se conecta al equipo, ejecuta cada comando, imprime lo leído y se
 * desconecta.
 * Uso: Ejemplo (cpe|cpe-sv|dslam|sce|telnet-modelo) host usuario clave comando...
 */
public class Ejemplo
{
    public static void main( String[] args )
    {
        // Needs at least five arguments (type, host, user, password and at least one command), so
        // running without a command is a usage error.
        if ( args.length < 5 )
        {
            System.err.println( "uso: Ejemplo (cpe|cpe-sv|dslam|sce|telnet-<modelo>) <host> <usuario> <clave> <comando>..." );
            System.exit( 2 );
        }
        String equipo   = args[0];
        String host     = args[1];
        String usuario  = args[2];
        String clave    = args[3];
        // Everything from index 4 on is a command. For example, "dslam h u c enable show" yields
        // the two commands "enable" and "show".
        String[] comandos = Arrays.copyOfRange( args, 4, args.length );
        try
        {
            if ( equipo.equals( "cpe" ) || equipo.equals( "cpe-sv" ) )
            {
                // "cpe-sv" connects in system view and reads each reply up to the prompt returned
                // by obtenerPrompt. Plain "cpe" stays in user view and reads up to ">".
                boolean vistaSistema = equipo.equals( "cpe-sv" );
                SshCpeHp cpe = new SshCpeHp( host, false, true );
                cpe.conectar( usuario, clave, vistaSistema );
                for ( String comando : comandos )
                {
                    cpe.escribir( comando );
                    System.out.println( cpe.leerHasta( vistaSistema ? cpe.obtenerPrompt() : ">", true ) );
                }
                cpe.desconectar();
            }
            else if ( equipo.equals( "dslam" ) )
            {
                SshDslamA20 dslam = new SshDslamA20( host, false, true );
                dslam.conectar( usuario, clave );
                for ( String comando : comandos )
                {
                    dslam.escribir( comando );
                    System.out.println( dslam.leerHasta( dslam.obtenerPrompt(), true ) );
                }
                dslam.desconectar();
            }
            else if ( equipo.equals( "sce" ) )
            {
                SshSce sce = new SshSce( host, false, true );
                sce.conectar( usuario, clave );
                for ( String comando : comandos )
                {
                    sce.escribir( comando );
                    System.out.println( sce.leerHasta( sce.obtenerPrompt(), true ) );
                }
                sce.desconectar();
            }
            else if ( equipo.startsWith( "telnet-" ) )
            {
                Telnet telnet = new Telnet( host );
                telnet.setDatosConexion( usuario, clave );
                // The model is the text after the prefix, so "telnet-7224" passes "7224". The ">",
                // "#" and "enable" values are the same ones TelnetTest passes.
                telnet.connect( ">", "#", "enable", equipo.substring( "telnet-".length() ) );
                for ( String comando : comandos )
                {
                    telnet.escribir( comando );
                    // Each reply is read up to "#", the privileged prompt reached after "enable".
                    System.out.println( telnet.readUntil( "#" ) );
                }
                telnet.desconectar();
            }
            else
            {
                System.err.println( "equipo desconocido: " + equipo );
                System.exit( 2 );
            }
        }
        catch ( Exception e )
        {
            // Connection, login and read failures all end here. Only the message is printed, and
            // the process exits with 1.
            System.err.println( e.getMessage() );
            System.exit( 1 );
        }
    }
}
