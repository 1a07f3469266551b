/*
 * Builds Android notifications that open PrincipalActivity with the stored user's details. The
 * constructor registers a high and a low importance channel on Android 8.0 and later.
 * CreateNotification then picks the channel from the priority flag, or builds a notification
 * without a channel on older versions. Both builder paths read the first Usuario from Realm and
 * return null when none is stored, so callers must check for null before posting. The
 * NotificationManager is fetched once and cached for later calls.
 */
package com.valrarel.appmemodi.handlers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import com.valrarel.appmemodi.PrincipalActivity;
import com.valrarel.appmemodi.R;
import com.valrarel.appmemodi.models.Usuario;

import io.realm.Realm;
import io.realm.RealmResults;

public class NotificationHandler extends ContextWrapper {

    // Constates de niveles de importancia para un canal de notificaciones (>= Android-Oreo)
    public static final String CHANNEL_HIGH_ID = "1";
    public static final String CHANNEL_LOW_ID = "2";

    // Constantes con los nombres que se muestran con cada canal de notificaciones (>= Android-Oreo)
    private final String CHANNEL_HIGH_NAME = "HIGH CHANNEL";
    private final String CHANNEL_LOW_NAME = "LOW CHANNEL";

    // Gestor de notificaciones
    private NotificationManager manager;

    private int count = 0;

    //Constructor
    public NotificationHandler(Context base) {
        super(base);
        // Runs on every construction; registering a channel id that already exists keeps the
        // importance the user's device already has for it.
        CrearteChannels();
    }

    //Obtiene el gestor de notificaciones
    public NotificationManager getManager() {

        // Lazy: the system service is looked up on first use and reused after that.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    //Configuracion del gestor de notificaciones de acuerdo a la version del API Android-Oreo.
    private void CrearteChannels() {
        // NotificationChannel exists only from API 26, so older versions skip channel setup
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelHigh = new NotificationChannel(CHANNEL_HIGH_ID, CHANNEL_HIGH_NAME, NotificationManager.IMPORTANCE_HIGH);
            channelHigh.enableLights(true);
            channelHigh.setLightColor(Color.rgb(121, 134, 203));
            channelHigh.setShowBadge(true);
            channelHigh.enableVibration(true);
            channelHigh.setImportance(NotificationManager.IMPORTANCE_HIGH);
            channelHigh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // The low channel hides content on the lock screen, while the high one shows it
            // publicly and adds lights, a badge and vibration.
            NotificationChannel channelLow = new NotificationChannel(CHANNEL_LOW_ID, CHANNEL_LOW_NAME, NotificationManager.IMPORTANCE_LOW);
            channelLow.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channelLow.setImportance(NotificationManager.IMPORTANCE_LOW);

            getManager().createNotificationChannel(channelHigh);
            getManager().createNotificationChannel(channelLow);
        }
    }

    //Crea una notificacion desacuerdo a la version del API Android-Oreo.
    public Notification.Builder CreateNotification(String title, String message, boolean priority) {
        // From API 26 a channel id is required, so the channel builder is used; below that, the
        // plain builder is used. Either path returns null when no user is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (priority) {
                return CreateNotificationWithChannel(title, message, CHANNEL_HIGH_ID);
            } else {
                return CreateNotificationWithChannel(title, message, CHANNEL_LOW_ID);
            }
        } else {
            return CreateNotificationWithoutChannel(title, message);
        }
    }

    //Metodos de apoyo
    private Notification.Builder CreateNotificationWithChannel(String title, String message, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Flag para identificar si las notificacion se mostrara en android-Oreo
            boolean flag = Build.VERSION.SDK_INT == Build.VERSION_CODES.O;

            // Obtenemos los datos de la base de datos local
            Realm realm = Realm.getDefaultInstance();
            RealmResults<Usuario> usuarios = realm.where(Usuario.class).findAll();

            // si existe la informacion de un usuario sino no mostramos la notificacion
            if (usuarios.size() > 0) {
                // The pending intent is built before closing the Realm because it reads fields of
                // the live results.
                PendingIntent pendingIntent = ObtenerPendindIntentPrincipal(usuarios);
                realm.close();
                // Both branches build the same builder, so the API 26 check does not change the
                // result.
                if (flag) {// es android-Oreo
                    return new Notification.Builder(getApplicationContext(), channelId)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setColor(getColor(R.color.colorPrimary))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.icono);
                } else { // no es android-Oreo
                    return new Notification.Builder(getApplicationContext(), channelId)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setColor(getColor(R.color.colorPrimary))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.icono);

                }
            } else {
                realm.close();
                // With no stored user no notification is built, and the caller receives null.
                return null;
            }
        } else {
            return null;
        }

    }

    private Notification.Builder CreateNotificationWithoutChannel(String title, String message) {

        Realm realm = Realm.getDefaultInstance();
        RealmResults<Usuario> usuarios = realm.where(Usuario.class).findAll();
        if (usuarios.size() > 0) {
            PendingIntent pendingIntent = ObtenerPendindIntentPrincipal(usuarios);
            realm.close();
            // The builder without a channel takes the color directly, the same value given to the
            // high channel's light.
            return new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setColor(Color.rgb(121, 134, 203))
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.icono);

        } else {
            realm.close();
            return null;
        }
    }

    /**
     * Precondition: usuario holds at least one element and its Realm is still open; otherwise
     * get(0) or the field reads fail.
     */
    public PendingIntent ObtenerPendindIntentPrincipal(RealmResults<Usuario> usuario) {
        Intent intent = new Intent(getApplicationContext(), PrincipalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(PrincipalActivity.nombre, usuario.get(0).getNombre());
        intent.putExtra(PrincipalActivity.clUsuario, usuario.get(0).getUsuario());
        // These two extras use literal keys, unlike the two above, which use PrincipalActivity
        // constants, so the receiving side must read these exact strings.
        intent.putExtra("estatusUsuario", usuario.get(0).getEstatus()); // Para obtener el esstatus del usuario
        intent.putExtra("bloqueoPorActivacion", usuario.get(0).getBloquePorActivacion()); //Para identificar si en el acceso se debe bloquear el menu
        // setFlags replaces the flags added earlier, so the activity starts in a new task with any
        // existing task cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT makes each call cancel the earlier pending
        // intent of this kind and create a new one, so the extras match the latest stored user.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
