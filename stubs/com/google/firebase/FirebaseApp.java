// Stand-in for Firebase's FirebaseApp: initializeApp remembers the application context, under
// which the other Firebase stand-ins keep the ids they make on the device.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {
    private static final String TAG = "FirebaseApp";
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static FirebaseApp initializeApp(Context context) {
        Log.i(TAG, "initializeApp: " + context.getPackageName());
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    /**
     * Null until initializeApp has run.
     */
    public static FirebaseApp getInstance() {
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
