/*
 * Exercises the study-preferences screen reached from the side menu. Each package row has sliders
 * for new cards and reviews per day, a save action that stores them in the backend, and a reset of
 * the package's progress. There is also a failure path when no local user exists. Each test
 * registers an activated account, logs in through the app screens, and opens the list with
 * abrirPreferencias. It then drives a row taken from the adapter and checks the backend's
 * in-memory rows and the dialogs and toasts shown.
 */
package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.valrarel.appmemodi.models.Usuario;
import com.xw.repo.BubbleSeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;

import io.realm.Realm;
import servidor.Servidor;

public class PreferenciasEstudioTest extends PruebaBase {

    private static final String CORREO = "ana@correo.example";

    @Test
    public void guardarLasTarjetasPorDiaLasUsaEnLaPantallaPrincipal() throws Exception {
        registrarActiva(CORREO);
        PrincipalActivity principal = iniciarSesion(CORREO);
        ListView lista = abrirPreferencias(principal);
        // Position 0 is package 1, which is the package whose backend row is checked after saving.
        assertEquals(3, lista.getCount());
        // A null convertView makes the adapter build a fresh row for position 0, and the test
        // clicks and reads this detached row directly.
        View fila = lista.getAdapter().getView(0, null, lista);
        assertEquals("1:Toda Med", texto(fila, R.id.lblAcabarEstudiar));
        assertEquals("Tarjetas nuevas por día: 10", texto(fila, R.id.lblPaquete));
        assertEquals("Repasos por día: 90", texto(fila, R.id.lblPaquetePorDia));

        BubbleSeekBar tarjetas = fila.findViewById(R.id.barrarBusquedaTarjetas);
        BubbleSeekBar repasos = fila.findViewById(R.id.barrarBusquedaRepasosPorDia);
        // Both sliders start at the stored values shown in the labels, 10 and 90.
        assertEquals(10, tarjetas.getProgress());
        assertEquals(90, repasos.getProgress());

        tarjetas.setProgress(5);
        repasos.setProgress(40);
        assertEquals("Tarjetas nuevas por día: 5", texto(fila, R.id.lblPaquete));
        // The note is recalculated as the new-cards slider moves; the months figure is compared
        // only as the literal text.
        assertEquals("Nota: recomendamos de 6 a 10 tarjetas diarias. Estudiando 5 tarjetas al día, aprenderías todas en 16.7 meses.",
                texto(fila, R.id.lblAEstudiarDescripcion));
        assertEquals("Repasos por día: 40", texto(fila, R.id.lblPaquetePorDia));
        fila.findViewById(R.id.btnAceptarCampbiosAjustes).performClick();

        // Waiting for the confirmation dialog lets the save request finish before the backend row
        // is read.
        pulsar(esperarDialogo("Tu configuración se guardó correctamente."), DialogInterface.BUTTON_POSITIVE);
        Servidor.PaqueteUsuario enServidor = paqueteEnServidor(CORREO, 1);
        assertEquals(5, enServidor.tarjetasDia);
        assertEquals(40, enServidor.repasosDia);
        assertNotNull(enServidor.feUltimaConsulta);

        // Back on the principal screen the package must announce 5 new cards, the saved value,
        // instead of the previous 10.
        principal.onNavigationItemSelected(menu(principal).findItem(R.id.nav_principal));
        esperar(() -> mensajeDelPaquete(principal, 0).equals("Comienza a estudiar, hoy tienes 5 tarjetas nuevas, y 0 repasos."));
    }

    @Test
    public void reiniciarProgresoBorraElAvanceDelPaquete() throws Exception {
        registrarActiva(CORREO);
        PrincipalActivity principal = iniciarSesion(CORREO);
        // A progress row reviewed yesterday and due tomorrow is put directly into the backend, so
        // the reset has something to remove.
        Servidor.Progreso avance = new Servidor.Progreso();
        avance.usuario = CORREO;
        avance.idTarjeta = 101;
        avance.idPaquete = 1;
        avance.calificacion = 4;
        avance.racha = 1;
        avance.ultimaRevision = LocalDateTime.now().minusDays(1);
        avance.proxima = LocalDateTime.now().plusDays(1);
        servidor.progreso.add(avance);
        ListView lista = abrirPreferencias(principal);

        lista.getAdapter().getView(0, null, lista).findViewById(R.id.btnReiniciarProgreso).performClick();
        pulsar(esperarDialogo("¿Seguro que quieres reiniciar tu progreso?"), DialogInterface.BUTTON_POSITIVE);

        // The second dialog reports that the reset finished; only after it is card 101's progress
        // expected to be gone from the backend.
        esperarDialogo("Listo, ahora puedes ir y estudiar nuevamente este paquete.");
        assertNull(servidor.progresoDe(CORREO, 101));
    }

    @Test
    public void sinUsuarioGuardadoGuardarAvisaYNoDejaLaBaseLocalEnTransaccion() throws Exception {
        registrarActiva(CORREO);
        ListView lista = abrirPreferencias(iniciarSesion(CORREO));
        Realm realm = Realm.getDefaultInstance();
        // The local user is deleted after the screen has loaded, so the save runs with the list on
        // screen but no stored user.
        realm.beginTransaction();
        realm.delete(Usuario.class);
        realm.commitTransaction();

        lista.getAdapter().getView(0, null, lista).findViewById(R.id.btnAceptarCampbiosAjustes).performClick();

        // The error must appear as a toast with no dialog showing, and Realm must not be left
        // inside a transaction that would block later writes.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(realm.isInTransaction());
    }

    /** Menu lateral → Preferencias de estudio. */
    private static ListView abrirPreferencias(PrincipalActivity principal) {
        principal.onNavigationItemSelected(menu(principal).findItem(R.id.nav_toolsPaquetes));
        // The screen appears asynchronously, so the test polls until the list view exists.
        esperar(() -> principal.findViewById(R.id.lvAjustesPaquetes) != null);
        return principal.findViewById(R.id.lvAjustesPaquetes);
    }

    private static android.view.Menu menu(PrincipalActivity principal) {
        return ((NavigationView) principal.findViewById(R.id.nav_view)).getMenu();
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }
}
