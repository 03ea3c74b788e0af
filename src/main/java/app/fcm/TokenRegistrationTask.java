/*
 * Runnable that sends a messaging token to the server and records in shared preferences whether
 * the server accepted it. Only a status of 200 sets fcm_token_registered to true; any other status
 * sets it to false.
 */
package app.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.data.ServerClient;

public final class TokenRegistrationTask implements Runnable {

    public final Context context;
    public final String fcmToken;
    public final SharedPreferences prefs;

    public TokenRegistrationTask(Context context, String fcmToken, SharedPreferences prefs) {
        this.context = context;
        this.fcmToken = fcmToken;
        this.prefs = prefs;
    }

    @Override
    public void run() {
        try {
            int status = ServerClient.registerToken(context, fcmToken);
            if (status == 200) {
                prefs.edit().putBoolean("fcm_token_registered", true).apply();
                Log.i("FCMRegistrationService", "Token saved on server");
            } else {
                Log.w("FCMRegistrationService", "Failed to save token on server");
                prefs.edit().putBoolean("fcm_token_registered", false).apply();
            }
        } catch (Exception e) {
            // An exception leaves the stored flag unchanged, because neither branch has run.
            e.printStackTrace();
        }
    }
}
