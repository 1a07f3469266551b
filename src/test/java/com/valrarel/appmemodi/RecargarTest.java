/*
 * Checks that the principal screen picks up backend changes. This happens either through the
 * reload menu action, or because the stored next-query date has passed when the app starts again.
 * Each test logs in with package 1 configured to 4 new cards and then changes the backend as
 * another device would. It configures package 2 with 4 cards and ends the free trial of package 1.
 * A refresh is shown by package 2's row reaching CUATRO_NUEVAS and a tap on package 1 reporting an
 * expired subscription.
 */
package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.valrarel.appmemodi.models.FechaConsultaServicio;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import io.realm.Realm;

public class RecargarTest extends PruebaBase {

    private static final String CORREO = "ana@correo.example";
    private static final String CUATRO_NUEVAS = "Comienza a estudiar, hoy tienes 4 tarjetas nuevas, y 0 repasos.";

    @Test
    public void recargarConsultaDeNuevoPaquetesTarjetasYSuscripciones() throws Exception {
        recargarYVerLosCambios(entrarConToda(true));
    }

    @Test
    public void recargarConLaCuentaSinActivarTambienConsulta() throws Exception {
        // Con estatus 1 la recarga solo reconstruye la pantalla principal, que consulta por su cuenta.
        recargarYVerLosCambios(entrarConToda(false));
    }

    @Test
    public void alCambiarDeDiaLaAppConsultaDeNuevoAlIniciar() throws Exception {
        entrarConToda(true);
        cambiarEnElServidor();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Moving the stored query date one minute into the past makes the next launch query the
        // backend again.
        realm.where(FechaConsultaServicio.class).findAll().get(0).setFeConsultaServicio(new Date(System.currentTimeMillis() - 60000));
        realm.commitTransaction();

        // A freshly built MainActivity must forward to the principal screen, which is then built
        // from the intent it started.
        PrincipalActivity principal = siguiente(Robolectric.buildActivity(MainActivity.class).setup().get(), PrincipalActivity.class);

        esperar(() -> mensajeDelPaquete(principal, 1).equals(CUATRO_NUEVAS));
        tocarPaquete(principal, 0);
        esperarDialogo("Suscripción vencida");
        // La siguiente consulta queda para el proximo inicio del dia (HR_INICIO_DIA 05:00:00).
        LocalDateTime siguienteConsulta = LocalDateTime.ofInstant(
                realm.where(FechaConsultaServicio.class).findAll().get(0).getFeConsultaServicio().toInstant(), ZoneId.systemDefault());
        // After the new query, exactly one date row is stored again, pointing at 05:00 strictly
        // after now and less than a day ahead.
        assertEquals(1, realm.where(FechaConsultaServicio.class).count());
        assertEquals("05:00", siguienteConsulta.toLocalTime().toString());
        assertTrue(siguienteConsulta.isAfter(LocalDateTime.now()) && siguienteConsulta.isBefore(LocalDateTime.now().plusDays(1)));
    }

    /** Cuenta (activada o no) con Toda Med configurado; la pantalla principal ya muestra sus 4 tarjetas. */
    private PrincipalActivity entrarConToda(boolean activa) throws Exception {
        registrar(CORREO, "Ana Lopez", "clave.segura1");
        // Status 2 is an activated account, as in registrarActiva, and 1 is one not yet activated.
        servidor.usuario(CORREO).estatus = activa ? 2 : 1;
        configurar(CORREO, 1, 4);
        PrincipalActivity principal = iniciarSesion(CORREO);
        // Any dialog shown at login must be closed before the row messages are read.
        esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(CUATRO_NUEVAS, mensajeDelPaquete(principal, 0));
        // Package 2 is not yet configured, so its row still shows a welcome message until
        // cambiarEnElServidor sets it.
        assertTrue(mensajeDelPaquete(principal, 1).startsWith("¡Bienvenido!"));
        return principal;
    }

    private void recargarYVerLosCambios(PrincipalActivity principal) {
        cambiarEnElServidor();

        // clickMenuItem fires the reload option through the activity's options-menu handler, as a
        // tap would.
        shadowOf(principal).clickMenuItem(R.id.recargarTarjetas);

        esperar(() -> mensajeDelPaquete(principal, 1).equals(CUATRO_NUEVAS));
        tocarPaquete(principal, 0);
        esperarDialogo("Suscripción vencida");
    }

    /** En otro dispositivo se configura ENARM, y la prueba de Toda Med termina. */
    private void cambiarEnElServidor() {
        configurar(CORREO, 2, 4);
        terminarPrueba(CORREO, 1);
    }
}
