package com.valrarel.appmemodi.services;

import android.app.Notification;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valrarel.appmemodi.dataAcces.DataAcces;
import com.valrarel.appmemodi.handlers.NotificationHandler;

/**
 * Servicio que recibe los mensajes push y mantiene el token de FireBase del dispositivo en el servidor.
 */
public class ServicioMensajesFireBase extends FirebaseMessagingService {

    private Context context;

    public ServicioMensajesFireBase() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    //Contexto para los servicios: el que se asigno, o el propio servicio cuando lo inicia el sistema
    private Context getContexto() {
        return context != null ? context : this;
    }

    //Compara el token del dispositivo con el que tiene el servidor y le manda el del dispositivo si son distintos
    public void ComnpararTokenConServer(String tokenServidor) {
        String token = FirebaseMessaging.getInstance().getToken();
        if (!token.equals(tokenServidor)) {
            new DataAcces(getContexto()).ActualizarTokeFirebase(token, "CS");
        }
    }

    //Se genero un token nuevo para el dispositivo
    @Override
    public void onNewToken(String token) {
        new DataAcces(getContexto()).ActualizarTokeFirebase(token, "CS");
    }

    //Llego un mensaje: se muestra como notificacion
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            NotificationHandler notificationHandler = new NotificationHandler(getContexto());
            Notification.Builder builder = notificationHandler.CreateNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), true);
            if (builder != null) {
                notificationHandler.getManager().notify(1, builder.build());
            }
        }
    }
}
