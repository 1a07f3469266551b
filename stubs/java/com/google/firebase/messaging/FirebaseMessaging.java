// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging: only the
// device's push token. The token is made on the device (random UUID text, created on first use and
// kept for the process) and never fetched from a server. getToken() is synchronous here, unlike
// the library's Task-returning call: there is nothing to wait for.
package com.google.firebase.messaging;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** The device's token: the same text for the whole process. */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
