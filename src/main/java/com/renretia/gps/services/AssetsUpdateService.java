/*
 * State is shared on the main thread: client holds the registered reply Messenger, autoRefresh
 * says whether the current mode repeats, and the single refresher Runnable is what the handler
 * posts. Each request cancels any pending refresher and runs it at once. A finished RefreshTask
 * replies and posts the refresher again only in auto mode with a live session, so at most one
 * refresh is waiting at any time. Unbinding ends the cycle and stops the service.
 */
package com.renretia.gps.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import app.data.ServerClient;

import org.json.JSONObject;

/**
 * Reloads the assets into AssetRegistry for the asset list and the asset map. A client binds,
 * registers its Messenger with 4, then sends 3 (refresh now and every auto_refresh_interval ms),
 * 5 (refresh now, auto refresh on) or 6 (refresh once). Replies: 1 updated, 2 updated by a single
 * refresh, -1 the session has expired.
 */
public class AssetsUpdateService extends Service {

    public Messenger client;
    public boolean autoRefresh;
    /**
     * Tied to the looper of the thread that constructs the service, so requests and the posted
     * refresher run there.
     */
    public final Handler handler = new RequestHandler();
    public final Messenger messenger = new Messenger(handler);
    public final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Nobody is left to show the results, so the refreshing stops and so does the service.
        handler.removeCallbacks(refresher);
        autoRefresh = false;
        client = null;
        stopSelf();
        return false;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(refresher);
        super.onDestroy();
    }

    public class RequestHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 4:
                    client = message.replyTo;
                    break;
                case 3:
                case 5:
                case 6:
                    // 3 and 5 turn auto mode on and 6 turns it off; because the pending refresher
                    // is removed, a 6 sent during auto mode stops the schedule after this one
                    // refresh.
                    autoRefresh = message.what != 6;
                    handler.removeCallbacks(refresher);
                    refresher.run();
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    }

    public class RefreshTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            return ServerClient.loadCustomerInfo(AssetsUpdateService.this);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // Worked case: with auto mode on and error_msg "AUTH", the reply becomes -1, and since
            // it is then not 1, no further refresh is scheduled; when error_msg is absent the
            // reply stays 1 or 2.
            int reply = autoRefresh ? 1 : 2;
            if ("AUTH".equals(result.optString("error_msg"))) reply = -1;
            // If no client has registered with 4, no reply goes out, though the refresh still ran
            // and a repeat is still scheduled.
            if (client != null) {
                try {
                    client.send(Message.obtain(null, reply));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            if (reply == 1) {
                // The interval is read each time, so a new one set from the list or the map applies
                // from the next refresh.
                String user = getSharedPreferences("RenreTia", Context.MODE_PRIVATE).getString("username", "");
                // The stored username names the per-user preferences file; when no interval is
                // stored, the next refresh comes after 10000 ms.
                long interval = getSharedPreferences(user, Context.MODE_PRIVATE).getLong("auto_refresh_interval", 10000);
                handler.removeCallbacks(refresher);
                handler.postDelayed(refresher, interval);
            }
        }
    }
}
