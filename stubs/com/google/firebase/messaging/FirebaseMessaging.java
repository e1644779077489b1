/* Stand-in for Firebase Cloud Messaging (not available here): this device gets a local push token, but no push ever arrives. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    private final String token = "local-" + UUID.randomUUID();

    /** The device's token, which the app registers with its game server. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
