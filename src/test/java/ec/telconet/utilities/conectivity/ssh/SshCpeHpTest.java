/*
 * Tests the CPE class against the simulated CPE in user view and system view, including how its
 * replies are cleaned. It also checks each way entry into system view is refused, comparing the
 * exception message for each simulated profile.
 */
package ec.telconet.utilities.conectivity.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.jcraft.jsch.JSchException;

import ec.telconet.utilities.conectivity.EquipoEnPrueba;

public class SshCpeHpTest extends EquipoEnPrueba
{
    @Test
    public void vistaDeUsuario() throws Exception
    {
        iniciarEquipo( "cpe" );
        SshCpeHp cpe = new SshCpeHp( HOST, false, true );
        cpe.conectar( USUARIO, CLAVE, false );
        assertTrue( cpe.estaConectado() );

        cpe.escribir( "seq 1 45" );
        String respuesta = cpe.leerHasta( ">", true );
        assertSecuenciaCompleta( respuesta );
        assertTrue( respuesta.endsWith( "<CPE>" ), respuesta );

        cpe.escribirSinEnter( "echo a" );
        cpe.escribir( "b" );
        // Text written without Enter joins the next write into one command, "echo ab", so the
        // output line is "ab".
        assertTrue( cpe.leerHasta( ">", true ).contains( "\nab\r\n" ) );

        // los retrocesos (\b, octal 010) se quitan de la respuesta
        cpe.escribir( "printf 'uno\\010dos\\n'" );
        // The device outputs "uno", a backspace and "dos". Only "unodos" may remain.
        assertTrue( cpe.leerHasta( ">", true ).contains( "\nunodos\r\n" ) );

        cpe.desconectar();
        assertFalse( cpe.estaConectado() );
    }

    @Test
    public void vistaDeSistema() throws Exception
    {
        iniciarEquipo( "cpe" );
        SshCpeHp cpe = new SshCpeHp( HOST, false, true );
        cpe.conectar( USUARIO, CLAVE, true );
        cpe.escribir( "echo hola" );
        // System view replaces the prompt with "[CPE]", and obtenerPrompt has to return that
        // prompt for the read to stop there.
        assertTrue( cpe.leerHasta( cpe.obtenerPrompt(), true ).endsWith( "\nhola\r\n[CPE]" ) );
        cpe.desconectar();
    }

    @Test
    public void rechazosDeVistaDeSistema() throws Exception
    {
        // This profile answers "system-view" as an unknown command. The expected message adds the
        // user name.
        assertRechazo( "cpe-sin-privilegios", "SIN PRIVILEGIOS DE ACCESO A " + USUARIO );
        assertRechazo( "cpe-ocupado", "CPE OCUPADO POR OTRA SESION" );
        assertRechazo( "cisco", "SIN PRIVILEGIOS DE ACCESO" );
        // el equipo no responde nada: la lectura termina por tiempo
        assertRechazo( "mudo", "EQUIPO CISCO" );

        iniciarEquipo( "cpe" );
        // A wrong password fails at SSH authentication, before any system-view attempt.
        assertThrows( JSchException.class, () -> new SshCpeHp( HOST, false, true ).conectar( USUARIO, "otra", true ) );
    }

    private void assertRechazo( String perfil, String mensaje ) throws Exception
    {
        iniciarEquipo( perfil );
        SshCpeHp cpe = new SshCpeHp( HOST, false, true );
        // Expects the exact message text, not only that some exception is thrown.
        assertEquals( mensaje, assertThrows( Exception.class, () -> cpe.conectar( USUARIO, CLAVE, true ) ).getMessage() );
    }
}
