/*
 * Opens a telnet session on port 23 to a router, logs in, enters privileged mode, and then reads
 * device output up to a given prompt. Call setDatosConexion before connect, because connect sends
 * the stored user and password. connect creates the streams that readUntil and escribir use. While
 * it reads, readUntil answers paging prompts through escribir and strips them from the text it
 * returns.
 */
package ec.telconet.utilities.conectivity.telnet;

import java.io.InputStream;
import java.io.PrintStream;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * MANEJO CONEXION TELNET AL SERVICIO DEL ROUTER Y ACCESO A INFORMACION
 */
public class Telnet
{

    private TelnetClient telnet = new TelnetClient();
    /**
     * in and out stay null until connect runs, so calling readUntil or escribir earlier fails.
     */
    private InputStream in;
    private PrintStream out;
    private String serverName;
    private String user;
    private String password;

    /**
     * constructor clase
     **/
    public Telnet(String serverName)
    {
        this.serverName = serverName;
        in = null;
        out = null;
    }
    
    public void setDatosConexion(String user,String password)
    {
        this.user=user;
        this.password=password;
    }

    public void connect(String promptComplete, String promptPrivilegios, String modoPrivilegiado, String modelo) throws Exception
    {

        telnet.connect(serverName, 23);
        telnet.setDefaultTimeout(3000);
        // With a 3000 ms socket timeout, a read that gets no data for three seconds throws instead
        // of blocking.
        telnet.setSoTimeout(3000);

        in = telnet.getInputStream();
        out = new PrintStream(telnet.getOutputStream());
        // The model picks the exact login prompt to wait for. Models other than 7224, R1 and MEA
        // get no username and go straight to the lowercase password prompt.
        if (modelo.equalsIgnoreCase("7224"))
        {
            readUntil("login: ");
            escribir(user);
        }
        else if (modelo.equalsIgnoreCase("R1"))
        {
            readUntil("login: ");
            escribir(user);
        }
        else if (modelo.equalsIgnoreCase("MEA"))
        {
            readUntil("(none) login: ");
            escribir(user);
        }

        if (modelo.equalsIgnoreCase("MEA"))
        {
            readUntil("Password:");
            escribir(password);
        }
        else if (modelo.equalsIgnoreCase("R1"))
        {
            readUntil("Password: ");
            escribir(password);
        }
        else if (modelo.equalsIgnoreCase("7224"))
        {
            readUntil("Password: ");
            escribir(password);
        }
        else
        {
            readUntil("password: ");
            escribir(password);
        }
        // After login, the code waits for the normal prompt, sends the privilege command, and
        // waits for the privileged prompt.
        readUntil(promptComplete);
        escribir(modoPrivilegiado);
        readUntil(promptPrivilegios);
    }

    public void desconectar() throws Exception
    {
        telnet.disconnect();
    }

    /**
     * Lee hasta encontrar el patron, respondiendo a los avisos de paginacion
     * y quitandolos del texto devuelto.
     */
    public String readUntil(String pattern) throws Exception
    {

        StringBuffer sb = new StringBuffer();
        // The full endsWith test runs only when the last character of the pattern arrives. An
        // empty pattern throws here.
        char lastChar = pattern.charAt(pattern.length() - 1);
        int check = in.read();
        char ch = (char) check;
        while (true)
        {
            if (check != -1)
            {
                sb.append(ch);

                // When a '-' completes "--More--" at the end of the buffer, a space and newline
                // are sent so the device prints the next page.
                if (ch == '-' && sb.toString().length() >= 8)
                {
                    if (sb.toString().substring(sb.toString().length() - 8, sb.toString().length()).equals("--More--"))
                    {
                        escribir(" \n");
                    }
                }
                else if (ch == '.' && sb.toString().length() >= 51)
                {
                    if (sb.toString().substring(sb.toString().length() - 51, sb.toString().length()).equals("Press any key to continue or ESC to stop scrolling."))
                        escribir(" \n");
                }

                if (ch == lastChar)
                {


                    if (sb.toString().endsWith(pattern))
                    {
                        String tmpStr = sb.toString();
                        // Backspace characters and paging banners are removed only from a matched
                        // result.
                        tmpStr = tmpStr.replaceAll("\b", "");

                        if (tmpStr.contains("--More--"))
                            tmpStr = tmpStr.replaceAll("--More--", "");

                        if (tmpStr.contains("Press any key to continue or ESC to stop scrolling."))
                            tmpStr = tmpStr.replaceAll("Press any key to continue or ESC to stop scrolling.", "");

                        return tmpStr;
                    }

                }
                check = in.read();
                ch = (char) check;
            }
            else
                break;
        }

        // If the stream ends before the pattern appears, the raw accumulated text is returned
        // unfiltered.
        return sb.toString();
    }

    public void escribir(String value) throws Exception
    {

        // println adds the line terminator, and flush sends the command right away.
        out.println(value);
        out.flush();

    }

}
