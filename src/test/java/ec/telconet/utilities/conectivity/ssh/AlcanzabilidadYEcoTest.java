/*
 * Tests behaviour shared by the three SSH classes. The first test checks that, with the
 * reachability check on, an unresolvable host fails with UnknownHostException before any login,
 * and that turning the check off lets the SSH login run and fail with JSchException. The second
 * test redirects System.out to a buffer to see whether each class prints what it writes and reads.
 */
package ec.telconet.utilities.conectivity.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.UnknownHostException;

import org.junit.jupiter.api.Test;

import com.jcraft.jsch.JSchException;

import ec.telconet.utilities.conectivity.EquipoEnPrueba;

/** Lo común a las tres clases SSH: la prueba de alcanzabilidad previa al ingreso y el eco de la sesión. */
public class AlcanzabilidadYEcoTest extends EquipoEnPrueba
{
    /**
     * A name under the reserved .invalid domain, so it never resolves.
     */
    private static final String HOST_INEXISTENTE = "equipo.invalid";

    @Test
    public void alcanzabilidadAntesDelIngreso() throws Exception
    {
        // con la prueba activa el host se rechaza antes del ingreso; sin ella, es el ingreso SSH el que falla
        SshCpeHp cpe = new SshCpeHp( HOST_INEXISTENTE, false, true );
        // The reachability check is on without any call to habilitarPruebaPing, so name resolution
        // fails before SSH is tried.
        assertThrows( UnknownHostException.class, () -> cpe.conectar( USUARIO, CLAVE, false ) );
        // With the check off, the same call reaches the SSH login, and the exception type changes
        // to JSchException.
        cpe.habilitarPruebaPing( false );
        assertThrows( JSchException.class, () -> cpe.conectar( USUARIO, CLAVE, false ) );

        SshDslamA20 dslam = new SshDslamA20( HOST_INEXISTENTE, false, true );
        assertThrows( UnknownHostException.class, () -> dslam.conectar( USUARIO, CLAVE ) );
        dslam.habilitarPruebaPing( false );
        assertThrows( JSchException.class, () -> dslam.conectar( USUARIO, CLAVE ) );

        SshSce sce = new SshSce( HOST_INEXISTENTE, false, true );
        assertThrows( UnknownHostException.class, () -> sce.conectar( USUARIO, CLAVE ) );
        sce.habilitarPruebaPing( false );
        assertThrows( JSchException.class, () -> sce.conectar( USUARIO, CLAVE ) );

        // A reachable local device still connects with the check off, so turning it off does not
        // block login.
        iniciarEquipo( "cpe" );
        SshCpeHp local = new SshCpeHp( HOST, false, true );
        local.habilitarPruebaPing( false );
        local.conectar( USUARIO, CLAVE, false );
        assertTrue( local.estaConectado() );
        local.desconectar();
    }

    /**
     * Lo escrito se imprime con println ("echo hola\n"); el eco del equipo llega con "\r\n", así que
     * "echo hola\n" solo aparece si la clase imprime lo que escribe.
     */
    @Test
    public void ecoDeLaSesion() throws Exception
    {
        PrintStream original = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // An autoflush stream, so each print reaches the buffer without an explicit flush.
        System.setOut( new PrintStream( salida, true ) );
        try
        {
            iniciarEquipo( "cpe" );
            SshCpeHp cpe = new SshCpeHp( HOST, false, true );
            cpe.conectar( USUARIO, CLAVE, false );
            // Nothing is printed while connecting, because printing has not been turned on yet.
            assertEquals( "", salida.toString() );
            cpe.permitirImprimirBuffer( true );
            cpe.escribir( "echo hola" );
            cpe.leerHasta( ">", true );
            cpe.desconectar();
            // The expected text is "echo hola\n" from printing the written command, then the
            // device echo "echo hola\r\n", the output "hola\r\n" and the "<CPE>" prompt.
            assertTrue( salida.toString().contains( "echo hola\necho hola\r\nhola\r\n<CPE>" ), salida.toString() );

            salida.reset();
            iniciarEquipo( "dslam" );
            // Built with true as the second argument and no call to permitirImprimirBuffer, yet
            // the same printed sequence is expected.
            SshDslamA20 dslam = new SshDslamA20( HOST, true, true );
            dslam.conectar( USUARIO, CLAVE );
            dslam.escribir( "echo hola" );
            dslam.leerHasta( dslam.obtenerPrompt(), true );
            dslam.desconectar();
            assertTrue( salida.toString().contains( "echo hola\necho hola\r\nhola\r\nDSLAM:%" ), salida.toString() );

            salida.reset();
            iniciarEquipo( "sce" );
            SshSce sce = new SshSce( HOST, true, true );
            sce.conectar( USUARIO, CLAVE );
            sce.escribir( "echo hola" );
            sce.leerHasta( sce.obtenerPrompt(), true );
            sce.desconectar();
            assertTrue( salida.toString().contains( "echo hola\necho hola\r\nhola\r\nSCE>" ), salida.toString() );
        }
        finally
        {
            // Restores the real stdout even when an assertion fails, so later tests print
            // normally.
            System.setOut( original );
        }
    }
}
