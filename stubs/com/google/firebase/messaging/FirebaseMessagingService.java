// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging). No messaging server is
// here: the host calls onMessageReceived with a RemoteMessage, and onNewToken with a new token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
