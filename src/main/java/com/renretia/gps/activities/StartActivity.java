/*
 * Starts by asking the app store's update manager for update information, handing the success and
 * failure listeners this activity and that manager. The update flow's result comes back to
 * onActivityResult, which resumes the start through continueStartup. continueStartup runs
 * StartupCheckTask on the thread pool. Its background step reads the stored username and loads the
 * session, and its UI step chooses between login, the main screen and a blocking dialog. The inner
 * task reaches the activity through the shared context field and its public activity field, so the
 * listeners of the dialog buttons can act on it.
 */
package com.renretia.gps.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.callbacks.ExitDialogClick;
import app.callbacks.LoginRedirectClick;
import app.callbacks.UpdateCheckFailureListener;
import app.callbacks.UpdateSuccessListener;
import app.data.ServerClient;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;

import org.json.JSONObject;

/**
 * Launcher: checks the app store for an update, then the stored session, then opens the main
 * screen with the extras the app was opened with.
 */
public class StartActivity extends AppCompatActivity {
    /**
     * The app store's update manager; null takes the store's own. A test sets its fake here.
     */
    static AppUpdateManager updateManager;

    /**
     * Set to this activity at the start of onCreate, before the update check can lead to
     * continueStartup; the startup task builds its intents and dialogs with it.
     */
    public Context context;

    // Update type chosen by UpdateSuccessListener: -1 none, 0 flexible, 1 immediate
    public int updateType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // A manager placed in updateManager is used as it is; otherwise a new one is created for
        // this activity on every onCreate.
        AppUpdateManager manager = updateManager != null ? updateManager : AppUpdateManagerFactory.create(this);
        manager.getAppUpdateInfo()
                .addOnSuccessListener(new UpdateSuccessListener(this, manager))
                .addOnFailureListener(new UpdateCheckFailureListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the update flow ends with, the start goes on.
        if (requestCode == 44462) {
            continueStartup();
        }
    }

    public void continueStartup() {
        new StartupCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks the stored session with the same loading step a login ends with; null when nobody
     * is logged in.
     */
    public class StartupCheckTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Public so that listeners handed this task, such as those of the dialog buttons, can
         * reach the activity.
         */
        public final StartActivity activity = StartActivity.this;

        @Override
        public JSONObject doInBackground(Void... params) {
            // An empty or missing username means there is no stored session, so no server call is
            // made and onPostExecute sends the user to login.
            if (getSharedPreferences("RenreTia", Context.MODE_PRIVATE).getString("username", "").isEmpty()) {
                return null;
            }
            return ServerClient.syncCustomerInfoWithPerms(context);
        }

        @Override
        public void onPostExecute(JSONObject result) {
            // optBoolean gives false when "error" is absent, so any non-null result without that
            // flag counts as a valid session; "AUTH" in error_msg is matched ignoring case.
            if (result == null) {
                startActivity(new Intent(context, LoginActivity.class));
                finish();
            } else if (!result.optBoolean("error")) {
                // putExtras copies the extras of the intent this activity was opened with, so
                // whatever the launcher passed in reaches the main screen.
                startActivity(new Intent(context, MainActivity.class).putExtras(getIntent()));
                finish();
            } else if (result.optString("error_msg").equalsIgnoreCase("AUTH")) {
                // The dialog cannot be cancelled, so its Login button is the only way on.
                new AlertDialog.Builder(context)
                        .setTitle("Session Expired!")
                        .setMessage("Please login again.")
                        .setCancelable(false)
                        .setPositiveButton("Login", new LoginRedirectClick(this))
                        .create().show();
            } else {
                new AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(result.optString("error_msg"))
                        .setCancelable(false)
                        .setPositiveButton("Exit", new ExitDialogClick(this))
                        .create().show();
            }
        }
    }
}
