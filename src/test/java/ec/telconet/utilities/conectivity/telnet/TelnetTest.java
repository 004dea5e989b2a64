/*
 * Runs the telnet login, privileged mode and one paginated command against each router model the
 * simulator distinguishes.
 */
package ec.telconet.utilities.conectivity.telnet;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import ec.telconet.utilities.conectivity.EquipoEnPrueba;

public class TelnetTest extends EquipoEnPrueba
{
    /** Diálogo de ingreso de cada tipo de modelo (7224 con su propio paginador), modo privilegiado y un comando. */
    @Test
    public void ingresoPorModelo() throws Exception
    {
        // These cover each simulator login dialog: "login:"/"Password: " for 7224 and R1, "(none)
        // login: " for MEA, and only "password: " for any other model. 7224 also uses its own
        // pager text.
        for ( String modelo : new String[] { "7224", "R1", "MEA", "otro" } )
        {
            iniciarEquipo( modelo );
            Telnet telnet = new Telnet( HOST );
            telnet.setDatosConexion( USUARIO, CLAVE );
            telnet.connect( ">", "#", "enable", modelo );
            telnet.escribir( "seq 1 45" );
            String respuesta = telnet.readUntil( "#" );
            assertSecuenciaCompleta( respuesta );
            // "Router#" appears only after "enable" has been accepted.
            assertTrue( respuesta.endsWith( "\nRouter#" ), modelo + ": " + respuesta );
            telnet.desconectar();
        }
    }
}
