/*
 * Opens an SSH shell to a device on port 22 with password login, then sends commands and reads
 * output on that one channel. conectar may first test reachability, then calls
 * inicializarConexion, which sets the prompt to ":%" and opens a vt102 shell channel; after that
 * it reads up to ">", sends "enable" and reads up to the prompt. escribir and leerHasta both use
 * the writer and stream that inicializarConexion creates, so neither works before it runs.
 * leerHasta and leerCaracter share the volatile continuar flag, which a timer thread clears to end
 * a read.
 */
package ec.telconet.utilities.conectivity.ssh;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class SshDslamA20 extends JSch {

    private String           hostname;
    private String           prompt;
    private volatile boolean continuar           = false;
    private Session          session;
    /**
     * 300000 ms is five minutes, used for both the session connect and the channel connect.
     */
    private static final int TIMEOUT_CONNECT     = 300000;
    /**
     * Limit in milliseconds for one leerHasta call; when it passes, the timer clears continuar and
     * a read that has not matched returns null.
     */
    private static final int MAX_TIMER_RECEIVE_DATA    = 300000;
    private OutputStreamWriter datosHaciaServidor;
    private InputStream      datosDesdeServidor;
    Channel                  canal;
    /**
     * Counts repeated (char)-1 reads within one leerHasta call and is reset at the start of each
     * call; at MAX_NO_DATA the read stops.
     */
    private int              contNoData         = 0;
    private boolean          imprimirBuffer     = false;
     //prueba de ping obligatorio
    private boolean          probarPing          = true;
    final static int         MAX_NO_DATA         = 15;

    public SshDslamA20(String hostname, boolean imprimirBuffer, boolean probarPing) {
	this.hostname            = hostname;
	this.session             = null;
	this.prompt              = "";
	this.datosHaciaServidor  = null;
	this.datosDesdeServidor  = null;
	this.imprimirBuffer      = imprimirBuffer;
    this.probarPing                = probarPing;
    }

    /**
     * Overwrites prompt before connecting, so obtenerPrompt returns "" until this runs; the
     * streams and terminal type are set before the channel connects, and the type takes effect on
     * connect.
     */
    public void inicializarConexion(String user, String password) throws JSchException, IOException {
	prompt = ":%";

	Properties config = new Properties();

	config.put("StrictHostKeyChecking", "no");

	this.session = getSession(user, hostname, 22);

	this.session.setPassword(password);

	this.session.setConfig(config);

	this.session.connect(TIMEOUT_CONNECT);

	this.canal = this.session.openChannel("shell");

	this.datosHaciaServidor  = new OutputStreamWriter(this.canal.getOutputStream());
	this.datosDesdeServidor  = this.canal.getInputStream();

	// vt100, ansi, vt102
	((ChannelShell)this.canal).setPtyType("vt102");

	this.canal.connect(TIMEOUT_CONNECT);
    }

    /**
     * Throws IOException before any SSH work when ping testing is on and the host does not answer
     * within ten seconds; the three reads' results, including a null from a timeout, are not
     * checked.
     */
    public void conectar( String usuario, String password) throws Exception
    {
        if( probarPing && !hostEsAlcanzable( this.hostname ) )
            throw new IOException("[ "+ this.hostname +" ] El host no es alcanzable a nivel de red ...");

        inicializarConexion(usuario, password);
        leerHasta(">", true);
        escribir( "enable" );
        leerHasta( this.prompt , true);
    }
    
    /**
     * Uses InetAddress.isReachable with a 10000 ms limit; a name that cannot be resolved throws
     * from getByName instead of returning false.
     */
    public boolean hostEsAlcanzable( String host ) throws Exception
    {
        InetAddress inetHost = InetAddress.getByName( host );

        return inetHost.isReachable( 10000 );
    }
    
    public boolean estaConectado(){

	return  this.session != null && this.session.isConnected();

    }

    /**
     * Requires inicializarConexion to have run, since session starts as null.
     */
    public void desconectar(){

	this.session.disconnect();

    }
    
    public void escribir( String valor ) throws Exception
    {
        datosHaciaServidor.write( valor + "\n" );
        datosHaciaServidor.flush();
        if ( this.imprimirBuffer )
            System.out.println( valor );
    }
    
    /**
     * Returns the text read so far once it ends with patron, or with prompt when
     * detenerSiContienePrompt is true, with backspaces and "--More--" removed; returns null on
     * timeout, after MAX_NO_DATA repeated (char)-1 reads, or on a NUL character. patron must be
     * non-empty.
     */
    public String leerHasta(String patron, boolean detenerSiContienePrompt) throws Exception {
            // Programar para que no se sobrepase un tiempo definido
            TimerTask temporizador=new TimerTask() {
                public void run() {
                    continuar=false;
                }
            };
            // Set before the timer is scheduled, so a flag cleared by an earlier call does not end
            // this read at once.
            continuar=true;
            Timer t=new Timer(true);
            t.schedule(temporizador,MAX_TIMER_RECEIVE_DATA);		        
            //--------------------------------------------------------
            contNoData=0;

	    char ultimoCaracter= patron.charAt(patron.length()-1);
	    StringBuffer sb= new StringBuffer();
            char ch = leerCaracter();
            char caracterAnterior = ch;
		do {
                if ( this.imprimirBuffer )
                   System.out.print( ch );
                caracterAnterior = ch;
		    sb.append(ch);
		    // When the last eight characters are "--More--", sends a space and newline to ask for
		    // the next page; the marker stays in sb until the return strips it.
		    if ( ch == '-' && sb.toString().length() >= 8 )
                {
                    if( (sb.toString().substring( 
                                      sb.toString().length()-8,
                                      sb.toString().length() ) ).equals("--More--") )
                    {
                        datosHaciaServidor.write(" \n");
                        datosHaciaServidor.flush();
                    }
                }

		    if( ch== ultimoCaracter && sb.toString().endsWith( patron ) ) 
		    {
                    t.cancel();
                    // se remueve el backspace del string, para evitar problemas con partes de respuestas
                    // tales como: --More--                       \b\b\b\b\b\b\b\b\b\bMACADDRE...
                    String tmpStr = sb.toString();
                    // The backspace character matches itself in the regex: "--More--   \b\b\bMAC"
                    // becomes "--More--   MAC", then "   MAC".
                    tmpStr = tmpStr.replaceAll("\b","");
                    tmpStr = tmpStr.replaceAll("--More--", "");
                    return tmpStr;
		    }
                   
		    
		    if( detenerSiContienePrompt)
		    {
                        if( sb.toString().endsWith(prompt) )
                        {
                            //Cancelar el timer
                            t.cancel();
                            // se remueve el backspace del string, para evitar problemas con partes de respuestas
                            // tales como: --More--                       \b\b\b\b\b\b\b\b\b\bMACADDRE...
                            String tmpStr = sb.toString();
                            tmpStr = tmpStr.replaceAll("\b","");
                            tmpStr = tmpStr.replaceAll("--More--", "");
                            return tmpStr;
                        }
		    }
		    // leerCaracter gives (char)-1, which is 65535 as a char, both on timeout and when read
		    // reaches end of stream.
		    ch = leerCaracter();
                    // Esto lo hago para detectar cuando el CPE se reinicia o se inicializa (En casos de error)
                    // y todavia queda en la sesion. Esperamos un maximo de MAX_NO_DATA vueltas, y luego definimos
                    // que no hay mas datos para recibir.
                    if ( ch > 255 )
                    {
                        // Only a run counts: the first 65535 after real data differs from
                        // caracterAnterior, and each one after it increments.
                        if ( ch == caracterAnterior )
                          contNoData++;
                    }
   
                    if ( contNoData >= MAX_NO_DATA )
                    {
                        t.cancel();
                        continuar=false;
                    }
		} while(continuar && ch>0);
            // Reached only through the loop condition; the partial output in sb is dropped.
            t.cancel();
            return null;
    }

    /**
     * Espera el siguiente caracter del equipo mientras no se agote el tiempo de leerHasta;
     * si se agota sin datos devuelve (char)-1, como una lectura al final del canal.
     */
    private char leerCaracter() throws Exception
    {
        // Polls every 10 ms instead of blocking in read, so the timer can end the wait; once the
        // channel reports EOF, read returns -1.
        while ( datosDesdeServidor.available() == 0 && !canal.isEOF() )
        {
            if ( !continuar )
                return (char)-1;
            Thread.sleep( 10 );
        }
        return (char)datosDesdeServidor.read();
    }
    
     public boolean sePermitePruebaPing()
    {
        return this.probarPing;
    }
    
    public void habilitarPruebaPing( boolean probarPing)
    {
        this.probarPing = probarPing;
    }
    public boolean sePermiteImprimirBuffer()
    {
        return this.imprimirBuffer;
    }
    
    public void permitirImprimirBuffer( boolean imprimirBuffer)
    {
        this.imprimirBuffer = imprimirBuffer;
    }
    
    public String obtenerPrompt()
    {
        return this.prompt;
    }
}
