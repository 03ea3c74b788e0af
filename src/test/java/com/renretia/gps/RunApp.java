/*
 * Drives the real start-up path against a server already running and prints what each screen shows
 * instead of asserting. StartActivity's next intent is fed to LoginActivity, and the typed
 * credentials are submitted. On success, the intent LoginActivity starts builds MainActivity,
 * whose title and visible drawer items are printed. The server URL and the credentials come from
 * system properties, with built-in defaults.
 */
package com.renretia.gps;

import static com.renretia.gps.ServerTestBase.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.Menu;
import android.widget.EditText;

import com.renretia.gps.activities.LoginActivity;
import com.renretia.gps.activities.MainActivity;
import com.renretia.gps.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric against a server started by hand (README): StartActivity, the
 * sign-in screen, then the main screen, printing what each shows. Not part of the test suite; run
 * with mvn -B test -Dtest=RunApp -Dserver_url=http://127.0.0.1:8080 [-Duser=viewer -Dpassword=viewer123]
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() {
        // Background tasks run on the real thread pool, so network calls proceed while idleUntil
        // keeps running the main looper.
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("RenreTia", Context.MODE_PRIVATE).edit()
                .putString("server_url", System.getProperty("server_url", "http://127.0.0.1:8080")).commit();

        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity finishes once it has chosen the next screen; the intent it started says
        // which.
        idleUntil(start::isFinishing);
        Intent next = shadowOf(start).getNextStartedActivity();
        System.out.println("StartActivity opened " + next.getComponent().getShortClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        ((EditText) login.findViewById(R.id.user_id)).setText(System.getProperty("user", "admin"));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", "admin123"));
        login.findViewById(R.id.sign_in_button).performClick();
        // Either outcome ends the wait: finishing means sign-in succeeded, and an error on the
        // password field means it was refused; neither within 10 s fails the run.
        idleUntil(() -> login.isFinishing() || login.passwordField.getError() != null);
        if (!login.isFinishing()) {
            System.out.println("Sign-in answered: " + login.passwordField.getError());
            return;
        }

        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        System.out.println("MainActivity: " + main.getSupportActionBar().getTitle());
        Menu menu = main.navMenu;
        // Hidden items are skipped, so the listing shows only what this user's drawer offers.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) System.out.println("  drawer: " + menu.getItem(i).getTitle());
    }
}
