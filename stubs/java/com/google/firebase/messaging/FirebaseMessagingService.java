// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService:
// a plain Service that the app subclasses. No push service exists here, so nothing calls
// onNewToken or onMessageReceived on its own; a caller (a test) may call them directly with a
// RemoteMessage built from a Bundle.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Not a bound service. */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called with the device's token when it changes. Empty by default. */
    public void onNewToken(String token) {
    }

    /** Called with each push message. Empty by default. */
    public void onMessageReceived(RemoteMessage message) {
    }
}
