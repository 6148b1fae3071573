// Stand-in for Firebase (push and crash services; the served SDK needs a newer androidx than this
// build's aapt compiles): it only keeps the application context for the other stand-ins.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Called once per process start, from the Application. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        // A repeat call replaces the instance here, where the real call returns the existing
        // default app.
        instance = new FirebaseApp(context);
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
