/* Stand-in for Firebase's FirebaseInstanceIdService: a Service told when the instance token
 * changes. The host calls onTokenRefresh() on the created service. */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    /** Called when the instance token has been refreshed. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
