// Stand-in for Firebase's FirebaseInstallations: getId gives an installation id made on the
// device once (a random UUID) and kept in SharedPreferences, so the same id comes back. Before
// FirebaseApp.initializeApp the task fails.
package com.google.firebase.installations;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstallations {
    private static final String TAG = "FirebaseInstallations";
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public Task<String> getId() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            Log.e(TAG, "getId: FirebaseApp is not initialized");
            return new Task<>(null, new IllegalStateException("FirebaseApp is not initialized"));
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences("firebase_standin", Context.MODE_PRIVATE);
        String id = prefs.getString("installation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", id).apply();
        }
        Log.i(TAG, "getId: " + id);
        return new Task<>(id, null);
    }
}
