// Stand-in for Firebase's FirebaseInstanceId (firebase-iid). No messaging server is here: the
// token is a random id made on this device, kept in the initialized FirebaseApp's preferences
// (before FirebaseApp.initializeApp, only for the life of the process).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            SharedPreferences prefs = null;
            try {
                prefs = FirebaseApp.getInstance().getApplicationContext()
                        .getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
                token = prefs.getString("token", null);
            } catch (IllegalStateException e) {
                // FirebaseApp is not initialized: the token lives in memory only.
            }
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                if (prefs != null) prefs.edit().putString("token", token).apply();
            }
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        String current = getToken();
        return Tasks.forResult(() -> current);
    }
}
