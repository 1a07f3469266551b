/*
 * Covers the push integration in three parts: sending the device token to the backend at login,
 * sending it again when it changes, and turning an incoming message into a notification that opens
 * the principal screen. Messages and token changes are delivered by building
 * ServicioMensajesFireBase with Robolectric and calling its callbacks directly. The backend and an
 * empty Realm come from PruebaBase's per-test setup.
 */
package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.valrarel.appmemodi.models.Usuario;
import com.valrarel.appmemodi.services.ServicioMensajesFireBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import io.realm.Realm;

public class NotificacionesTest extends PruebaBase {

    @Test
    public void alIniciarSesionSeEnviaElTokenDelDispositivoYUnTokenNuevoTambien() throws Exception {
        entrar("token@correo.example");
        String token = FirebaseMessaging.getInstance().getToken();

        // The token reaches the backend asynchronously after login, so the test polls instead of
        // asserting at once.
        esperar(() -> token.equals(servidor.usuario("token@correo.example").token));
        // La siguiente consulta de la cuenta (CU de la pantalla principal) trae el token del servidor.
        esperar(() -> token.equals(Realm.getDefaultInstance().where(Usuario.class).findAll().get(0).getTokenFireBase()));

        // A fresh service instance receives the change, and its token must replace the one sent at
        // login in the backend row.
        Robolectric.buildService(ServicioMensajesFireBase.class).create().get().onNewToken("token-nuevo-1");
        esperar(() -> "token-nuevo-1".equals(servidor.usuario("token@correo.example").token));
    }

    @Test
    public void unPushMuestraLaNotificacionQueAbreLaPantallaPrincipal() throws Exception {
        ShadowNotificationManager notificaciones = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Sin usuario guardado no se muestra nada.
        push("Hola", "Sin sesion");
        // A push before login must post nothing, since the per-test setup leaves Realm with no
        // user.
        assertEquals(0, notificaciones.size());

        entrar("push@correo.example");
        push("Nuevas tarjetas", "Ya puedes estudiar tus tarjetas de hoy");

        // The notification is looked up by id 1, so the service is expected to post it under that
        // id.
        Notification notificacion = notificaciones.getNotification(1);
        assertEquals("Nuevas tarjetas", notificacion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ya puedes estudiar tus tarjetas de hoy", notificacion.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent records the activity start on the application's shadow rather
        // than on an activity, hence the lookup through RuntimeEnvironment.
        notificacion.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrincipalActivity.class.getName(), intent.getComponent().getClassName());
        // Building PrincipalActivity from that intent and reading the menu header address confirms
        // that the opened screen shows the logged-in account.
        PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class, intent).setup().get();
        NavigationView menu = principal.findViewById(R.id.nav_view);
        assertEquals("push@correo.example", ((TextView) menu.getHeaderView(0).findViewById(R.id.CorreoEncabezadoMenu)).getText().toString());
    }

    /** Entrega al servicio un mensaje como lo haria el servicio de push. */
    private static void push(String titulo, String texto) {
        // The bundle uses the keys RemoteMessage reads for a notification payload, so the service
        // sees a title and a body as if sent by the push service.
        Bundle datos = new Bundle();
        datos.putString("from", "123456789");
        datos.putString("gcm.notification.title", titulo);
        datos.putString("gcm.notification.body", texto);
        Robolectric.buildService(ServicioMensajesFireBase.class).create().get().onMessageReceived(new RemoteMessage(datos));
    }
}
