// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a push
// message built from the Bundle the push service hands over. The notification's title and body
// are read from "gcm.notification.title" / "gcm.notification.body" (or the short forms
// "gcm.n.title" / "gcm.n.body").
package com.google.firebase.messaging;

import android.os.Bundle;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    /** The notification part, or null when the message has neither a title nor a body. */
    public Notification getNotification() {
        String title = value("gcm.notification.title", "gcm.n.title");
        String body = value("gcm.notification.body", "gcm.n.body");
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    private String value(String key, String shortKey) {
        String value = bundle.getString(key);
        return value != null ? value : bundle.getString(shortKey);
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
