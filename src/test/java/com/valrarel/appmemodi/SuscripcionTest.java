/*
 * Robolectric tests of the subscription screens, run against the backend in servidor and the
 * billing double TiendaDePrueba. Each test registers a user, edits the backend rows directly to
 * set the scenario (an ended trial, an expired paid subscription), signs in with entrar, then
 * drives lists, buttons and dialogs. TiendaDePrueba keeps static state shared by all tests, which
 * is why it is emptied after each one. Without a queued paid purchase, a buy attempt ends as a
 * cancellation. With one, it stores a new subscription row.
 */
package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.TiendaDePrueba;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import servidor.Servidor;

public class SuscripcionTest extends PruebaBase {

    /**
     * The mail is also the account key, so backend rows are looked up with it.
     */
    private static final String CORREO = "ana@correo.example";

    @After
    public void vaciarTienda() {
        // Clearing the store after each test stops a paid purchase queued in one test from making
        // a later purchase succeed.
        TiendaDePrueba.vaciar();
    }

    @Test
    public void muestraPaquetesYSuscripcionesYCompraConUnPagoDeLaTienda() throws Exception {
        registrar(CORREO, "Ana Lopez", "clave.segura1");
        // Package 3's trial is moved into the past before sign-in, so it becomes the NO VIGENTE
        // row checked further down.
        terminarPrueba(3);
        PrincipalActivity principal = entrar(CORREO);
        abrirAjustes(principal);
        principal.findViewById(R.id.llSubcripcion).performClick();
        // The request code is read before siguiente, while the started intent is still the next
        // one pending.
        assertEquals(2, shadowOf(principal).peekNextStartedActivityForResult().requestCode);
        SuscripcionActivity suscripciones = siguiente(principal, SuscripcionActivity.class);
        // The loading dialog closing is taken as the sign that both lists have been filled.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());

        ListView contratados = suscripciones.findViewById(R.id.lvPaquetesContratados);
        assertEquals(3, contratados.getCount());
        View prueba = contratados.getChildAt(0);
        // Same pattern and default locale as the screen, so the expected date strings match the
        // row text.
        SimpleDateFormat formato = new SimpleDateFormat("dd MMM yyyy");
        assertEquals("1:Toda Med", texto(prueba, R.id.txtNmPaquete));
        assertEquals("Versión de Prueba", texto(prueba, R.id.txtVersionSuscripcion));
        // Row 0 of the stored subscriptions is package 1's trial created at registration, the row
        // shown first in the list.
        Servidor.Suscripcion pruebaTodaMed = servidor.suscripciones.get(0);
        assertEquals("Inicio de vigencia: " + formato.format(fecha(pruebaTodaMed.inicio)), texto(prueba, R.id.txtFechaInicioVigencia));
        assertEquals("Fin de vigencia: " + formato.format(fecha(pruebaTodaMed.fin)), texto(prueba, R.id.txtFechaFinVigencia));
        assertEquals("VIGENTE", texto(prueba, R.id.txtEstatusSuscripcion));
        TextView vencida = contratados.getChildAt(2).findViewById(R.id.txtEstatusSuscripcion);
        assertEquals("NO VIGENTE", vencida.getText().toString());
        assertEquals(Color.RED, vencida.getCurrentTextColor());

        ListView disponibles = suscripciones.findViewById(R.id.lvPaquetesDisponibles);
        // Five packages are offered, whatever the user already has.
        assertEquals(5, disponibles.getCount());
        View todaMed = disponibles.getChildAt(0);
        assertEquals("1:Toda Med", texto(todaMed, R.id.txtNombrePaquete));
        assertEquals("$99.00 MXN", texto(todaMed, R.id.txtPrecioMensual));
        assertEquals("$899.00 MXN", texto(todaMed, R.id.txtPrecioAnual));
        // The description dialog is opened and then dismissed with its negative button, so it does
        // not cover the buy buttons.
        todaMed.findViewById(R.id.txtVerDescripcion).performClick();
        Dialog descripcion = esperarDialogo("Descripción del paquete");
        assertTrue(textoDe(descripcion), textoDe(descripcion).contains("Tarjetas de todas las áreas de la medicina"));
        pulsar(descripcion, AlertDialog.BUTTON_NEGATIVE);

        // The store has no paid purchase queued yet, so the monthly attempt ends in the cancel
        // toast.
        todaMed.findViewById(R.id.btnSuscripcionMensual).performClick();
        esperarToast("Haz cancelado la compra: No se realizó ningún pago.");
        // Resetting the toasts makes the next wait see the annual attempt's toast, not the one
        // already shown.
        ShadowToast.reset();
        todaMed.findViewById(R.id.btnSuscripcionAnual).performClick();
        esperarToast("Haz cancelado la compra: No se realizó ningún pago.");
        // Neither cancelled attempt added a row, so only the three trials remain.
        assertEquals(3, servidor.suscripciones.size());

        // Queues a paid purchase for the monthly product with a known token, so the next monthly
        // click completes.
        TiendaDePrueba.agregarCompraPagada("todamed_mensual", "token-pagado-1");
        todaMed.findViewById(R.id.btnSuscripcionMensual).performClick();

        esperarDialogo("Compra Exitosa");
        // Index 3 is the first row after the three trials, that is, the one the purchase just
        // stored.
        Servidor.Suscripcion pagada = servidor.suscripciones.get(3);
        assertEquals("MENSUAL", pagada.tipo);
        assertEquals(1, pagada.idPaquete);
        assertEquals("token-pagado-1", pagada.token);
        assertTrue(pagada.fin.isAfter(LocalDateTime.now()));
        // Only row 0, the package just bought, has both buy buttons disabled; every other package
        // can still be bought.
        for (int fila = 0; fila < disponibles.getChildCount(); fila++) {
            View paquete = disponibles.getChildAt(fila);
            assertEquals(fila != 0, paquete.findViewById(R.id.btnSuscripcionMensual).isEnabled());
            assertEquals(fila != 0, paquete.findViewById(R.id.btnSuscripcionAnual).isEnabled());
        }
    }

    @Test
    public void unPaqueteConSuPagoVencidoPreguntaALaTiendaYMuestraSuscripcionVencida() throws Exception {
        registrar(CORREO, "Ana Lopez", "clave.segura1");
        // Package 1's trial is ended so that only the expired paid row below could cover it.
        terminarPrueba(1);
        for (Servidor.PaqueteUsuario paquete : servidor.paquetesUsuario) {
            if (paquete.idPaquete == 1) {
                // A last-query date of yesterday marks package 1 as already set up; the backend's
                // card list skips packages whose date is still null.
                paquete.feUltimaConsulta = LocalDateTime.now().minusDays(1);
            }
        }
        // A paid monthly row that ran from 40 to 10 days ago, with a token, so the app finds a
        // purchase whose paid period has ended.
        servidor.agregarSuscripcion(CORREO, 1, "MENSUAL", LocalDateTime.now().minusDays(40), LocalDateTime.now().minusDays(10))
                .token = "token-vencido";
        PrincipalActivity principal = entrar(CORREO);

        ListView paquetes = principal.findViewById(R.id.listTarjetasPendientes);
        // Clicking the first row with its own view, position 0 and id 0 opens package 1 as a tap
        // would.
        paquetes.performItemClick(paquetes.getAdapter().getView(0, null, paquetes), 0, 0);

        Dialog aviso = esperarDialogo("Suscripción vencida");
        assertEquals("Suscripción vencida\nLa suscripción o prueba ha vencido. Para adquirir una nueva ve a Ajustes. "
                + "Tu pago nos permite mantener los servidores web, dar soporte, actualizar la información, "
                + "hacer revisión de literatura y código.\n", textoDe(aviso));
    }

    /** La prueba gratuita del paquete ya termino (en el backend, antes de entrar; entrar repite el mismo registro). */
    private void terminarPrueba(int idPaquete) {
        // Every trial (PBA) row of the package is moved to 20 to 5 days ago. Its end is then
        // before now, so it no longer counts as current.
        for (Servidor.Suscripcion s : servidor.suscripciones) {
            if (s.idPaquete == idPaquete && s.tipo.equals("PBA")) {
                s.inicio = LocalDateTime.now().minusDays(20);
                s.fin = LocalDateTime.now().minusDays(5);
            }
        }
    }

    private static Date fecha(LocalDateTime momento) {
        // The conversion uses the system zone, the same one SimpleDateFormat uses, so the
        // formatted date keeps the stored wall-clock day.
        return Date.from(momento.atZone(ZoneId.systemDefault()).toInstant());
    }

    private static String texto(View fila, int id) {
        // Reads the text of a view found by id inside one list row.
        return ((TextView) fila.findViewById(id)).getText().toString();
    }
}
