/*
 * Handles Firebase instance-ID token refreshes: it reads the current token from the
 * FirebaseInstanceId singleton, logs it under the FirebaseIDService tag, and passes it to
 * sendRegistrationToServer.
 */
package com.selneria.dev.sgbusright.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FirebaseIDService", "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    // Does nothing; the token is not sent anywhere.
    private void sendRegistrationToServer(String token) {
    }
}
