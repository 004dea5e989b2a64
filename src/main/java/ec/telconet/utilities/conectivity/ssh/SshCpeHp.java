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

public class SshCpeHp extends JSch
{
    private String           hostname;
    private String           prompt;
    private volatile boolean continuar           = false;
    private Session          session;
    private static final int TIMEOUT_CONNECT     = 3000;
    private static final int MAX_TIMER_RECEIVE_DATA       = 3000;
    private OutputStreamWriter datosHaciaServidor;
    private InputStream      datosDesdeServidor;
    Channel              canal;
    private int              contNoData          = 0;
    //imprimir todo el buff del equipo
    private boolean          imprimirBuffer      = false;
    //prueba de ping obligatorio
    private boolean          probarPing          = true;
    final static int         MAX_NO_DATA         = 15;

    public SshCpeHp( String hostname, boolean imprimirBuffer, boolean probarPing )
    {
        this.hostname            = hostname;
        this.session             = null;
        this.prompt              = "";
        this.datosHaciaServidor  = null;
        this.datosDesdeServidor  = null;
        this.imprimirBuffer      = imprimirBuffer;
        this.probarPing                = probarPing;
    }
    
    /**
     * Método procede a inicializar los parámetros para el intercambio de datos entre el Servidor y 
     * el Cliente. Una vez hecho esto y previa autenticación, el usuario puede ejecutar comandos.
     * @param user es el nombre de usuario al conectarse al servidor.
     * @param password es la clave del usuario.
     * @throws JSchException
     * @throws IOException 
     */
    public void inicializarConexion(String user, String password) throws JSchException, IOException {
        prompt           = "]";

        Properties config = new Properties();

        config.put("StrictHostKeyChecking", "no");

        this.session   = getSession(user, hostname, 22);

        this.session.setPassword(password);

        this.session.setConfig(config);

        this.session.connect(TIMEOUT_CONNECT);

        this.canal     = this.session.openChannel("shell");

        this.datosHaciaServidor  = new OutputStreamWriter(this.canal.getOutputStream());
        this.datosDesdeServidor  = this.canal.getInputStream();
        // vt100, ansi, vt102
        ((ChannelShell)this.canal).setPtyType("vt102"); 

        this.canal.connect(TIMEOUT_CONNECT);
    }
    
    /**
     * Se verifica la alcanzabilidad por red, luego se obtienen los datos de la sesión y se conecta con los
     * parámetros para poder trabajar sobre él. Si es accesible entonces se procede a leer hasta
     * el prompt> y se procede a ejecutar comandos adicionales.
     * @param usuario es el nombre de usuario con el que se autentica en el equipo.
     * @param password es la clave de acceso al equipo.
     * @param accederModoPrivilegiado es una bandera para posteriormente enviar comandos adicionales para poder ejecutar comandos específicos luego.
     * @throws Exception 
     */
    public void conectar( String usuario, String password, boolean accederModoPrivilegiado) throws Exception
    {
        if( probarPing && !hostEsAlcanzable( this.hostname ) )
            throw new IOException("[ "+ this.hostname +" ] El host no es alcanzable a nivel de red ...");

        inicializarConexion(usuario, password);
        String respuestaGral, resultadoInicial;
        respuestaGral = leerHasta( ">", true);

        if ( respuestaGral != null )
        {
            if ( accederModoPrivilegiado )
            {
                escribir( "screen-length disable" );
                leerHasta( ">", true);
                escribir( "system-view" );// acceder en el modo configuración
                resultadoInicial   = leerHasta( this.prompt, true);
                if ( resultadoInicial == null )
                    throw new Exception("SIN RESPUESTA DEL EQUIPO A system-view");
                if ( resultadoInicial.contains("% Unrecognized command found at '^' position"))
                    throw new Exception("SIN PRIVILEGIOS DE ACCESO A "+usuario);
                if ( resultadoInicial.contains("The number of users currently"))
                    throw new Exception("CPE OCUPADO POR OTRA SESION");
                if ( resultadoInicial.contains("% Unknown command or computer name"))
                    throw new Exception("SIN PRIVILEGIOS DE ACCESO");
            }
        }
        else
        {
            throw new Exception("EQUIPO CISCO");
        }
    }
        
    /**
     * Método se encarga de verificar y confirmar exitosamente si hay conexión entre el servidor y el host,
     * para ello realiza una prueba de alcanzabilidad.
     * @param host se es el objeto que será utilizado para poder alcanzar su dirección IP
     * @return una respuesta de tipo booleano, para confirmar si hay acceso o no al dispositivo.
     * @throws Exception 
     */
    public boolean hostEsAlcanzable( String host ) throws Exception
    {
        InetAddress inetHost = InetAddress.getByName( host );

        return inetHost.isReachable( 10000 );
    }    
    
    /**
     * Método especifica si existe o no conexión entre el cliente y el servidor.
     * @return el estado de la conexión con respecto al equipo. 
     */
    public boolean estaConectado()
    {
        return  this.session != null && this.session.isConnected();
    }    
    
    /**
     * Método realiza el cierre de la conexión entre el cliente y el servidor.
     * @throws Exception 
     */    
    public void desconectar() throws Exception
    {
        this.escribir("quit");
        this.session.disconnect();
    }    
    
    /**
     * Método se encarga de escribir un mensaje hacia el buffer de datosHaciaServidor.
     * @param valor 
     * @throws Exception 
     */
    public void escribir( String valor ) throws Exception
    {
        datosHaciaServidor.write( valor + "\n" );
        datosHaciaServidor.flush();
        if ( this.imprimirBuffer )
            System.out.println( valor );
    }

    public void escribirSinEnter( String valor ) throws Exception
    {
        datosHaciaServidor.write( valor );
        datosHaciaServidor.flush();
        if ( this.imprimirBuffer )
            System.out.println( valor );
    }
    
    /**
     * Método se encarga de ir guardando caracter por caracter los mensajes que devuelve el equipo, luego los convierte en un string.
     * Luego verifica si hay respuestasFinales. Si el caracter es mayor que 255 entonces se aumente el contador; sino la respuesta sigue hasta encontrar 
     * el carácter especificado.
     * @param patron es una cadena al final de la cual será ubicado nuestro carácter deseado.
     * @param detenerSiContienePrompt indica si se debe detener la lectura al encontrar el prompt.
     * @return  respuesta del cpe de acuerdo al comando enviado
     * @throws Exception 
     */
    public String leerHasta(String patron, boolean detenerSiContienePrompt) throws Exception
    {
        // Programar para que no se sobrepase un tiempo definido
            TimerTask temporizador=new TimerTask()   
            {                                                               
                public void run() 
                {                                                               
                    continuar=false;                                         
                }                                                               
            };                                                                  
            continuar=true;
            Timer t=new Timer(true);                                             
            t.schedule(temporizador,MAX_TIMER_RECEIVE_DATA);
            
            //-------------------------------------------------------------------------------------
            contNoData=0;
            
            char ultimoCaracter= patron.charAt(patron.length()-1);
            StringBuffer sb= new StringBuffer();
            char ch = leerCaracter();
            char caracterAnterior = ch ;
            do
            {
               if ( this.imprimirBuffer )
                   System.out.print( ch );
                caracterAnterior = ch ;
                sb.append(ch);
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
                    //Cancelar el timer
                    t.cancel();
                    String tmpStr = sb.toString();
                    tmpStr = tmpStr.replaceAll("\b","");
                    tmpStr = tmpStr.replaceAll("--More--", "");
                    return tmpStr;
                }
                
                if( detenerSiContienePrompt )
                {
                    if( sb.toString().endsWith(prompt) )
                    {
                        //Cancelar el timer                    
                        t.cancel();
                        String tmpStr = sb.toString();
                        tmpStr = tmpStr.replaceAll("\b","");
                        tmpStr = tmpStr.replaceAll("--More--", "");
                        return tmpStr;
                    }
                    else if( sb.toString().contains( "% Unrecognized command found at '^' position" ) )
                    {
                        //Cancelar el timer
                        t.cancel();
                        return sb.toString();
                    }
                    else if( sb.toString().contains( "The number of users currently" ) )
                    {
                        //Cancelar el timer
                        t.cancel();
                        return sb.toString();
                    }
                    else if( sb.toString().contains( "% Unknown command or computer name" ) )
                    {
                        //Cancelar el timer
                        t.cancel();
                        return sb.toString();
                    }
                }
                
                ch = leerCaracter();
                // Esto lo hago para detectar cuando el CPE se reinicia o se inicializa (En casos de error)
                // y todavia queda en la sesion. Esperamos un maximo de MAX_NO_DATA vueltas, y luego definimos
                // que no hay mas datos para recibir.
                if ( ch > 255 ) 
                {
                    if ( ch == caracterAnterior ) 
                      { contNoData++;}
                    
                }
                
                if ( contNoData >= MAX_NO_DATA )
                {
 
                    t.cancel();
                    continuar=false;
                }
            } while(continuar && ch>0);
        //-------------------------------------------------------------------------------------

        t.cancel();
        return null;
    }

    /**
     * Espera el siguiente caracter del equipo mientras no se agote el tiempo de leerHasta;
     * si se agota sin datos devuelve (char)-1, como una lectura al final del canal.
     */
    private char leerCaracter() throws Exception
    {
        while ( datosDesdeServidor.available() == 0 && !canal.isEOF() )
        {
            if ( !continuar )
                return (char)-1;
            Thread.sleep( 10 );
        }
        return (char)datosDesdeServidor.read();
    }

    /**
     * Método devuelve un boolean si es que se permite probar el PING entre el cliente y el servidor.
     * @return 
     */
    public boolean sePermitePruebaPing()
    {
        return this.probarPing;
    }
    
    /**
     * Método se encarga de enviar un boolean para habilitar la prueba PING.
     * @param probarPing 
     */
    public void habilitarPruebaPing( boolean probarPing)
    {
        this.probarPing = probarPing;
    }
    
    /**
     * Se devuelve un booleano para imprimir los mensajes recibidos desde el equipo.
     * @return 
     */
    public boolean sePermiteImprimirBuffer()
    {
        return this.imprimirBuffer;
    }
    
    /**
     * Se envía un boolean para imprimir los mensajes recibidos desde el equipo.
     * @param imprimirBuffer 
     */
    public void permitirImprimirBuffer( boolean imprimirBuffer)
    {
        this.imprimirBuffer = imprimirBuffer;
    }
    
    /**
     * Se devuelve un String con el respectivo prompt, esto se lo utiliza para especificar el modo en el que está operando
     * el equipo.
     * @return 
     */
    public String obtenerPrompt()
    {
        return this.prompt;
    }
}
