/*
 * Shared state lives on the main thread: client is the reply Messenger, assetId and speedStats
 * come from the binding intent, and one refresher Runnable drives the cycle. A tracking request
 * cancels any pending refresher and runs it. Each TrackTask fetches in the background, then
 * replies and posts the refresher again, so one refresh waits at a time. A null client ends the
 * cycle, so 4 must arrive before 2, or the first refresh stops it.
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

import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.ServerClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows one asset ("asset_id") for TrackActivity. The client binds, registers its Messenger with
 * 4 and starts tracking with 2; every live_track_interval ms the asset is reloaded into
 * AssetRegistry, with today's statistics when "speed_stats" was given, and 0 is sent back.
 */
public class TrackService extends Service {

    public Messenger client;
    public int assetId;
    public boolean speedStats;
    public final Handler handler = new RequestHandler();
    public final Messenger messenger = new Messenger(handler);
    public final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            new TrackTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Holds -1 when the intent carries no asset_id.
        assetId = intent.getIntExtra("asset_id", -1);
        speedStats = intent.getBooleanExtra("speed_stats", false);
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Clearing client also makes a refresh still in flight end without rescheduling.
        handler.removeCallbacks(refresher);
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
                case 2:
                    // Cancelling first means a repeated 2 never leaves two refreshes pending.
                    handler.removeCallbacks(refresher);
                    refresher.run();
                    break;
                default:
                    super.handleMessage(message);
            }
        }
    }

    public class TrackTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            // The boolean is added as text; for example, asset 7 with speedStats on requests
            // "/json/asset/7/live/?stats=true".
            JSONObject result = ServerClient.getJson(TrackService.this, "/json/asset/" + assetId + "/live/?stats=" + speedStats);
            AssetItem asset = AssetRegistry.getInstance().getAsset(assetId);
            // The asset must already be in AssetRegistry, since the live data only updates it; an
            // unknown id or an error response returns false.
            if (result.optBoolean("error") || asset == null) return false;
            try {
                JSONObject data = result.getJSONObject("data");
                ServerClient.readAsset(data, asset);
                JSONObject stats = data.optJSONObject("stats");
                // Statistics are copied only when the response has a stats object, and loaded is
                // set only in that case.
                if (stats != null) {
                    // Each stats value goes into the field it is assigned to here, for example
                    // stop into tracking.startTime and idle into tracking.endTime, so screens
                    // reading these fields must follow this mapping.
                    asset.tracking.text = stats.getString("label");
                    asset.tracking.firstSeen = stats.getLong("from");
                    asset.tracking.lastSeen = stats.getLong("to");
                    asset.tracking.lowest = stats.getDouble("odometer");
                    asset.tracking.tolerance = stats.getDouble("distance");
                    asset.tracking.startTime = stats.getLong("stop");
                    asset.tracking.endTime = stats.getLong("idle");
                    asset.tracking.lastId = stats.getLong("move");
                    asset.rate = stats.getDouble("avg_speed");
                    asset.offsetValue = stats.getDouble("max_speed");
                    asset.loaded = true;
                }
                // Written back even when there are no stats, so the updated asset is stored either
                // way.
                AssetRegistry.getInstance().putAsset(assetId, asset);
                return true;
            } catch (JSONException e) {
                // A missing or wrongly typed stats value ends the task with false; fields assigned
                // before it keep their new values.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // Once the client has unbound, nothing is shown any more and the refreshing ends.
            if (client == null) return;
            // A failed refresh sends nothing but still schedules the next one, so tracking carries
            // on through errors.
            if (updated) {
                try {
                    client.send(Message.obtain(null, 0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            String user = getSharedPreferences("RenreTia", Context.MODE_PRIVATE).getString("username", "");
            // Read from the current user's preferences on every refresh, with a default of 10000
            // ms.
            long interval = getSharedPreferences(user, Context.MODE_PRIVATE).getLong("live_track_interval", 10000);
            handler.removeCallbacks(refresher);
            handler.postDelayed(refresher, interval);
        }
    }
}
