// Stand-in for Firebase Cloud Messaging: the push token comes from Google's servers with the maker's project
// credentials, neither to be had, so the token is made on the device (a random UUID kept for the process).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() { return INSTANCE; }
    public Task<String> getToken() { return Tasks.forResult(token); }
}
