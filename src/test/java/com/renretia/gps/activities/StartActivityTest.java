/*
 * Checks where the launch screen sends the user. With no stored user it opens sign-in, and with
 * stored cookies holding a live session it opens the main screen. An ended session brings a
 * "Session Expired!" dialog that leads to sign-in, and a stopped server brings an "Error!" dialog
 * that leads to exit. Update tests put Play Core's FakeAppUpdateManager into the static
 * StartActivity.updateManager before starting the screen. Because that field is static it outlives
 * each activity, and dropFakeStore clears it after every test.
 */
package com.renretia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.renretia.gps.ServerTestBase;

import java.net.CookieHandler;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartActivityTest extends ServerTestBase {
    /**
     * Clears the static field so a fake placed by one test is never seen by the next one.
     */
    @After
    public void dropFakeStore() {
        StartActivity.updateManager = null;
    }

    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static AlertDialog dialogTitled(String title) {
        // The dialog appears only after the screen hears from the server, so the helper waits for
        // a showing AlertDialog and then checks its title.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        return dialog;
    }

    @Test
    public void noStoredUserOpensSignIn() {
        StartActivity start = start();
        // Without a stored user the screen finishes itself and starts LoginActivity.
        idleUntil(start::isFinishing);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedSessionOpensMainAfterRestart() {
        signIn("admin", "admin123");
        CookieHandler.setDefault(null); // a new process: the session comes back from the stored cookies
        StartActivity start = start();
        idleUntil(start::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void endedSessionOffersSignInAgain() {
        signIn("admin", "admin123");
        // The server forgets the session, so the stored cookie no longer signs the user in.
        server.endSessions("admin");
        StartActivity start = start();
        dialogTitled("Session Expired!").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(start::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableServerOffersExit() {
        // Only a username is stored and nobody signs in, so the start must ask the server, which
        // is stopped on the next line.
        prefs().edit().putString("username", "admin").commit();
        server.stop();
        StartActivity start = start();
        AlertDialog dialog = dialogTitled("Error!");
        assertEquals("Could not connect to server", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(start::isFinishing);
        // Choosing the positive button of the error dialog finishes the screen without starting
        // another one.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    /** The first start offers a flexible update, which the user takes and the store downloads. */
    private FakeAppUpdateManager downloadedUpdate() {
        FakeAppUpdateManager store = new FakeAppUpdateManager(app);
        StartActivity.updateManager = store;
        // The fake store reports an available version 2 as a FLEXIBLE update.
        store.setUpdateAvailable(2, AppUpdateType.FLEXIBLE);
        start();
        // The fake's confirmation dialog shows only once StartActivity has asked the store to
        // start the update flow.
        idleUntil(store::isConfirmationDialogVisible);
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        return store;
    }

    @Test
    public void downloadedUpdateOffersInstall() {
        FakeAppUpdateManager store = downloadedUpdate();
        // A second start finds the completed download and asks whether to install it.
        start();
        dialogTitled("Install Update").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(store::isInstallSplashScreenVisible);

        // A fresh fake goes through the same download; this time the install is declined, and with
        // no user stored the screen goes on to sign-in.
        downloadedUpdate();
        StartActivity later = start();
        dialogTitled("Install Update").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(later::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
