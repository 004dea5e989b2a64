package ec.telconet.utilities.conectivity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Timeout;

import equipo.EquipoSimulado;

/** Base de las pruebas: levanta el equipo simulado con el perfil pedido en 127.0.0.1 y lo detiene al final. */
@Timeout( 60 )
public abstract class EquipoEnPrueba
{
    protected static final String HOST    = "127.0.0.1";
    protected static final String USUARIO = "admin";
    protected static final String CLAVE   = "secreto";
    private EquipoSimulado equipo;

    protected void iniciarEquipo( String perfil ) throws Exception
    {
        detenerEquipo();
        equipo = new EquipoSimulado( perfil, USUARIO, CLAVE );
        equipo.iniciar();
    }

    @AfterEach
    protected void detenerEquipo() throws Exception
    {
        if ( equipo != null )
            equipo.detener();
        equipo = null;
    }

    /** La respuesta a "seq 1 45" trae las 45 líneas seguidas, sin texto del paginador. */
    protected static void assertSecuenciaCompleta( String respuesta )
    {
        StringBuilder secuencia = new StringBuilder( "\n" );
        for ( int i = 1; i <= 45; i++ )
            secuencia.append( i ).append( '\n' );
        assertTrue( respuesta.replace( "\r", "" ).contains( secuencia ), respuesta );
        assertFalse( respuesta.contains( "--More--" ) || respuesta.contains( "Press any key" ), respuesta );
    }
}
