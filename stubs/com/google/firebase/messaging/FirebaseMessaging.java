/* Stand-in for Firebase Cloud Messaging (not available here): no push token is ever issued and no push arrives. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** A failed task: there is no push service to issue a token. */
    public Task<String> getToken() {
        return Tasks.forException(new Exception("No push service"));
    }
}
