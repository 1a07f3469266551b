// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a push
// message built from the Bundle the push service hands over. The notification's title and body
// are read from "gcm.notification.title" / "gcm.notification.body" (or the short forms
// "gcm.n.title" / "gcm.n.body"); getData() holds the other string entries, without the
// "google." / "gcm." keys and "from", "collapse_key", "message_type".
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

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

    @SuppressWarnings("deprecation") // Bundle.get: the value type is checked here
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")
                    && !key.equals("message_type")) {
                data.put(key, (String) value);
            }
        }
        return data;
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
