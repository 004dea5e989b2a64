/*
 * Checks that the SCE class reads a paginated reply up to its prompt, and that a read for a
 * pattern that never arrives ends with null.
 */
package ec.telconet.utilities.conectivity.ssh;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ec.telconet.utilities.conectivity.EquipoEnPrueba;

public class SshSceTest extends EquipoEnPrueba
{
    @Test
    public void comandoHastaElPrompt() throws Exception
    {
        iniciarEquipo( "sce" );
        SshSce sce = new SshSce( HOST, false, true );
        sce.conectar( USUARIO, CLAVE );
        sce.escribir( "seq 1 45" );
        String respuesta = sce.leerHasta( sce.obtenerPrompt(), true );
        assertSecuenciaCompleta( respuesta );
        assertTrue( respuesta.endsWith( "\nSCE>" ), respuesta );
        // el patrón no llega y el equipo calla: la lectura termina por tiempo con null
        sce.escribir( "echo hola" );
        // After "hola" and the prompt the simulator sends nothing more. With false as the second
        // argument, the read gives up after its time limit and returns null.
        assertNull( sce.leerHasta( "patron que no llega", false ) );
        sce.desconectar();
        assertFalse( sce.estaConectado() );
    }
}
