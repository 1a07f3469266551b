/*
 * Robolectric tests of a study session in EstudiarActivity against the test servidor. They cover
 * rating cards and seeing a low-rated card come back, rating that removes only that card's local
 * row, and the dialogs that block study (missing configuration, expired trial, blocked account).
 * They also cover reporting a card, viewing its source, and a failed follow-up query. abrirEstudio
 * stores the started-for-result request in pedido, so the first test can later hand
 * EstudiarActivity's result back to PrincipalActivity. calificar reveals the answer, rates the
 * card, and waits until the remaining count changes or the end-of-day dialog shows.
 */
package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.valrarel.appmemodi.models.TarjetasDelDia;

import java.time.LocalDateTime;
import java.util.List;

import io.realm.Realm;

public class EstudiarTest extends PruebaBase {

    private static final String CORREO = "ana@correo.example";
    private static final String PREGUNTA_101 = "¿Cuál es la frecuencia cardiaca normal de un adulto en reposo?";

    /**
     * abrirEstudio sets this and the same test reads it later. JUnit builds a new instance for
     * each test method, so it never carries over between tests.
     */
    private ShadowActivity.IntentForResult pedido;

    @Test
    public void estudiarElPaqueteCalificaCadaTarjetaYRepiteLasDificiles() throws Exception {
        registrarActiva(CORREO);
        // Package 1 gets 4 here, which matches the 4 new cards the screen then reports.
        configurar(CORREO, 1, 4);
        PrincipalActivity principal = iniciarSesion(CORREO);
        EstudiarActivity estudiar = abrirEstudio(principal, 0);

        assertEquals(PREGUNTA_101, texto(estudiar, R.id.txtPregunta));
        // Before the answer is revealed, the answer and the rating row are INVISIBLE, not GONE, so
        // they still take up layout space.
        assertEquals("Restantes: 4 nuevas y 0 repasos", texto(estudiar, R.id.txtTarjetasRestantes));
        assertEquals(View.INVISIBLE, estudiar.findViewById(R.id.txtRespuesta).getVisibility());
        assertEquals(View.INVISIBLE, estudiar.findViewById(R.id.llCalificar).getVisibility());
        estudiar.findViewById(R.id.btnMostrarRespuesta).performClick();
        assertEquals(View.VISIBLE, estudiar.findViewById(R.id.txtRespuesta).getVisibility());
        assertEquals("Entre 60 y 100 latidos por minuto.", texto(estudiar, R.id.txtRespuesta));
        assertEquals(View.VISIBLE, estudiar.findViewById(R.id.llCalificar).getVisibility());
        for (int boton : new int[]{R.id.btnMuyDificil, R.id.btnDificil, R.id.btnNormal, R.id.btnFacil}) {
            assertTrue(estudiar.findViewById(boton).isShown());
        }

        // Difficult is recorded on the server as rating 0, and the count drops from 4 new cards to
        // 3.
        estudiar.findViewById(R.id.btnDificil).performClick();
        esperar(() -> texto(estudiar, R.id.txtTarjetasRestantes).equals("Restantes: 3 nuevas y 0 repasos"));
        assertEquals("¿Qué células producen la insulina?", texto(estudiar, R.id.txtPregunta));
        assertEquals(0, servidor.progresoDe(CORREO, 101).calificacion);
        // The loop variable only counts cards 102 to 104; calificar does not use it.
        for (int tarjeta = 102; tarjeta <= 104; tarjeta++) {
            calificar(estudiar, R.id.btnFacil);
        }

        // Sin tarjetas en la lista, OTR regresa la que se califico abajo de 3.
        assertEquals(PREGUNTA_101, texto(estudiar, R.id.txtPregunta));
        // All 4 new cards are rated, and card 101, rated below 3, is back as the single review.
        assertEquals("Restantes: 0 nuevas y 1 repasos", texto(estudiar, R.id.txtTarjetasRestantes));
        calificar(estudiar, R.id.btnFacil);
        // The Easy rating replaces the earlier 0 for card 101 with 4, the same value card 104 got.
        assertEquals(4, servidor.progresoDe(CORREO, 101).calificacion);
        assertEquals(4, servidor.progresoDe(CORREO, 104).calificacion);

        // Mientras tanto se configura otro paquete y se termina la prueba de este: al volver se consulta todo de nuevo.
        configurar(CORREO, 2, 4);
        // The trial of package 1 ends while the study screen is still open, so the refresh on
        // return sees it expired.
        terminarPrueba(CORREO, 1);
        pulsar(esperarDialogo("Ya terminaste las tarjetas del día de hoy"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(estudiar.isFinishing());
        // Robolectric does not route results between activities built separately, so the test
        // passes the result code and intent to principal by hand.
        shadowOf(principal).receiveResult(pedido.intent, shadowOf(estudiar).getResultCode(), shadowOf(estudiar).getResultIntent());
        // On return the principal screen queries again: position 1 (package 2, configured
        // meanwhile) now reports 4 new cards, and position 0 reports 0.
        esperar(() -> mensajeDelPaquete(principal, 1).equals("Comienza a estudiar, hoy tienes 4 tarjetas nuevas, y 0 repasos."));
        assertEquals("Comienza a estudiar, hoy tienes 0 tarjetas nuevas, y 0 repasos.", mensajeDelPaquete(principal, 0));
        tocarPaquete(principal, 0);
        // Position 0 is package 1, whose trial has ended, so tapping it shows the expired dialog
        // instead of opening study.
        esperarDialogo("Suscripción vencida");
    }

    @Test
    public void calificarUnaTarjetaSoloLaQuitaDeSuPaquete() throws Exception {
        registrarActiva(CORREO);
        configurar(CORREO, 1, 4);
        configurar(CORREO, 2, 4);
        // Position 1 opens package 2, so the first rated card is 201.
        EstudiarActivity estudiar = abrirEstudio(iniciarSesion(CORREO), 1);

        calificar(estudiar, R.id.btnFacil);
        List<TarjetasDelDia> guardadas = Realm.getDefaultInstance().where(TarjetasDelDia.class).findAll();
        // Rating card 201 deletes only its row: package 1 keeps 4, and package 2 goes from 4 to 3.
        assertEquals(4, guardadas.stream().filter(tarjeta -> tarjeta.getIdPaquete() == 1).count());
        assertEquals(3, guardadas.stream().filter(tarjeta -> tarjeta.getIdPaquete() == 2).count());
        assertTrue(guardadas.stream().noneMatch(tarjeta -> tarjeta.getIdTarjeta() == 201));
    }

    @Test
    public void sinConfiguracionConLaPruebaVencidaOConLaCuentaBloqueadaNoSeEstudia() throws Exception {
        registrarActiva(CORREO);
        configurar(CORREO, 1, 4);
        terminarPrueba(CORREO, 1);
        PrincipalActivity principal = iniciarSesion(CORREO);

        // Position 2 is the third package, which has no configuration here. The negative button
        // closes the dialog without starting anything.
        tocarPaquete(principal, 2);
        pulsar(esperarDialogo("Configuracion faltante"), DialogInterface.BUTTON_NEGATIVE);
        tocarPaquete(principal, 0);
        pulsar(esperarDialogo("Suscripción vencida"), DialogInterface.BUTTON_NEGATIVE);

        // Otra cuenta, sin activar y registrada hace mas dias que el periodo de gracia, en la app recien instalada.
        borrarDatosLocales();
        String bloqueada = "beto@correo.example";
        registrar(bloqueada, "Beto Ruiz", "clave.segura1");
        // The registration date is set one day past diasGracia, so the account, never activated,
        // counts as blocked.
        servidor.usuario(bloqueada).feRegistro = LocalDateTime.now().minusDays(servidor.diasGracia + 1);
        configurar(bloqueada, 1, 4);
        PrincipalActivity principalBloqueada = iniciarSesion(bloqueada);
        // The blocked dialog shows once at login and again when a package is tapped.
        pulsar(esperarDialogo("Cuenta Bloqueada"), DialogInterface.BUTTON_NEGATIVE);
        tocarPaquete(principalBloqueada, 0);
        esperarDialogo("Cuenta Bloqueada");

        // No dialog in either flow may have started the study screen.
        assertNull(shadowOf(principal).getNextStartedActivity());
        assertNull(shadowOf(principalBloqueada).getNextStartedActivity());
    }

    @Test
    public void reportarLaTarjetaYVerSuFuente() throws Exception {
        registrarActiva(CORREO);
        configurar(CORREO, 1, 4);
        EstudiarActivity estudiar = abrirEstudio(iniciarSesion(CORREO), 0);

        // The source dialog is found by the source text of card 101.
        shadowOf(estudiar).clickMenuItem(R.id.asVerFuente);
        pulsar(esperarDialogo("Guyton y Hall, Tratado de fisiología médica"), DialogInterface.BUTTON_NEGATIVE);

        shadowOf(estudiar).clickMenuItem(R.id.asReportarTarjeta);
        // Sending with an empty comment shows the warning toast instead of sending a report.
        pulsar(esperarDialogo("Reportar Tarjeta"), DialogInterface.BUTTON_POSITIVE);
        esperarToast("Por favor ingresa un comentario para enviar el reporte.");

        shadowOf(estudiar).clickMenuItem(R.id.asReportarTarjeta);
        Dialog reporte = esperarDialogo("Reportar Tarjeta");
        ((EditText) reporte.findViewById(R.id.etComentarios)).setText("La respuesta no dice la fuente del rango");
        pulsar(reporte, DialogInterface.BUTTON_POSITIVE);
        esperarToast("Tu reporte se realizo exitosamente. Gracias por ser parte de Valrarel.");
        // Only one RTC mail is expected, which shows the empty attempt sent nothing. The mail
        // names card 101 and carries the comment.
        assertEquals(1, servidor.bandeja.stream().filter(correo -> correo.startsWith("RTC ")).count());
        String enviado = servidor.bandeja.stream().filter(correo -> correo.startsWith("RTC ")).findFirst().get();
        assertTrue(enviado, enviado.contains("Reporte de la tarjeta 101") && enviado.contains("La respuesta no dice la fuente del rango"));
    }

    @Test
    public void siFallaLaConsultaDeMasTarjetasCierraElDialogoYSinTarjetasLaFuenteNoTieneInformacion() throws Exception {
        registrarActiva(CORREO);
        // Only one card is configured, so rating it empties the list and leads to the OTR query.
        configurar(CORREO, 1, 1);
        EstudiarActivity estudiar = abrirEstudio(iniciarSesion(CORREO), 0);

        estudiar.findViewById(R.id.btnMostrarRespuesta).performClick();
        estudiar.findViewById(R.id.btnFacil).performClick();
        // The two conditions are card 101's progress reaching the server and the screen switching
        // to the OTR query. The test then expects an Error toast for that query.
        apagarAlEnviar(() -> servidor.progresoDe(CORREO, 101) != null, () -> "OTR".equals(estudiar.TipoConsultaServicio));

        esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // After the failure the progress dialog must be closed, not left open over the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(estudiar).clickMenuItem(R.id.asVerFuente);
        // With no card on screen, the source dialog shows Sin Información.
        esperarDialogo("Sin Información");
    }

    /** Toca el paquete y crea la pantalla de estudio que la principal abrio con requestCode 1. */
    private EstudiarActivity abrirEstudio(PrincipalActivity principal, int posicion) {
        tocarPaquete(principal, posicion);
        // The assignment inside the lambda saves the request in pedido as soon as principal has
        // started it.
        esperar(() -> (pedido = shadowOf(principal).getNextStartedActivityForResult()) != null);
        assertEquals(EstudiarActivity.class.getName(), pedido.intent.getComponent().getClassName());
        // This is the request code the first test relies on when it returns the result to
        // principal.
        assertEquals(1, pedido.requestCode);
        return Robolectric.buildActivity(EstudiarActivity.class, pedido.intent).setup().get();
    }

    /** Muestra el reverso, pulsa la calificacion y espera la tarjeta siguiente (o el fin del dia). */
    private static void calificar(EstudiarActivity estudiar, int boton) {
        String antes = texto(estudiar, R.id.txtTarjetasRestantes);
        estudiar.findViewById(R.id.btnMostrarRespuesta).performClick();
        estudiar.findViewById(boton).performClick();
        // After the last card the count may not change, so the end-of-day dialog also ends the
        // wait.
        esperar(() -> !texto(estudiar, R.id.txtTarjetasRestantes).equals(antes)
                || textoDe(ShadowDialog.getLatestDialog()).contains("Ya terminaste"));
    }

    /** Como una app recien instalada: sin datos locales. */
    private static void borrarDatosLocales() {
        // Realm allows deletes only inside a write transaction, so the commit is what actually
        // empties the store.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    private static String texto(Activity actividad, int id) {
        return ((TextView) actividad.findViewById(id)).getText().toString();
    }
}
