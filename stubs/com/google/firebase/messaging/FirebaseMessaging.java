/*
 * Stand-in for Firebase Messaging: one instance per app, with its executor f and a messaging token
 * made once at random and kept for the instance.
 */
package com.google.firebase.messaging;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {

    private static final Map<d0.g_2, FirebaseMessaging> instances = new HashMap<>();

    public final Executor f = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Firebase-Messaging");
        thread.setDaemon(true);
        return thread;
    });
    private String token;

    public static synchronized FirebaseMessaging getInstance(d0.g_2 app) {
        return instances.computeIfAbsent(app, key -> new FirebaseMessaging());
    }

    public synchronized String token() {
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return token;
    }

}
