/* Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service that is handed each
 * push message. With no messaging server, the host delivers a message by calling
 * onMessageReceived(new RemoteMessage(...)) on the created service. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called for each message delivered to the app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
