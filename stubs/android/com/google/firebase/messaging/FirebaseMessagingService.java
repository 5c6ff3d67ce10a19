/*
 * Stand-in for Firebase's messaging service (firebase-messaging gives a push only with Google's project, servers and
 * Play services). A push is an Intent whose extras are the push's fields, started at the service, as the push
 * service would; test code takes it from the stand-in server's queue "fcm.<token>", named by the token the app
 * registered (FirebaseInstanceId).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Thread(() -> {
            handleIntent(intent);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void handleIntent(Intent intent) {
        onMessageReceived(new RemoteMessage(intent.getExtras()));
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
