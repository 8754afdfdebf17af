// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: getToken gives a push token made on
// the device once (a random UUID) and kept in SharedPreferences, so the same token comes back.
// Before FirebaseApp.initializeApp the task fails.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            Log.e(TAG, "getToken: FirebaseApp is not initialized");
            return new Task<>(null, new IllegalStateException("FirebaseApp is not initialized"));
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase_standin", Context.MODE_PRIVATE);
        String token = prefs.getString("fcm_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("fcm_token", token).apply();
        }
        Log.i(TAG, "getToken: " + token);
        return new Task<>(token, null);
    }
}
