/*
 * Checks that the DSLAM class reaches enable mode after login and reads a paginated reply in full.
 */
package ec.telconet.utilities.conectivity.ssh;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ec.telconet.utilities.conectivity.EquipoEnPrueba;

public class SshDslamA20Test extends EquipoEnPrueba
{
    @Test
    public void modoEnableYRespuestaPaginada() throws Exception
    {
        iniciarEquipo( "dslam" );
        SshDslamA20 dslam = new SshDslamA20( HOST, false, true );
        // The simulator changes the prompt to "DSLAM:%" only after "enable". Ending with that
        // prompt shows that conectar sent it.
        dslam.conectar( USUARIO, CLAVE );
        dslam.escribir( "seq 1 45" );
        String respuesta = dslam.leerHasta( dslam.obtenerPrompt(), true );
        assertSecuenciaCompleta( respuesta );
        assertTrue( respuesta.endsWith( "\nDSLAM:%" ), respuesta );
        dslam.desconectar();
        assertFalse( dslam.estaConectado() );
    }
}
