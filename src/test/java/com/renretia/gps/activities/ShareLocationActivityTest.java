/*
 * Drives the share-location screen from the track screen against the test server that
 * ServerTestBase provides. open signs in, opens asset 1 on the track screen, taps the action
 * button and then the share button, and picks a kind in the dialog. It then builds
 * ShareLocationActivity from the intent the track screen queued. shares reads the server's stored
 * share records of one type, so each test can compare what the screen sent with what the server
 * kept. One test follows a live share through to the server's list of live shares; the other walks
 * through the screen's error messages before a current share goes through.
 */
package com.renretia.gps.activities;

import static app.data.ServerClient.formatDateTime;
import static com.renretia.gps.activities.HistoryActivityTest.pick;
import static com.renretia.gps.activities.TrackActivityTest.button;
import static com.renretia.gps.activities.TrackActivityTest.click;
import static com.renretia.gps.activities.TrackActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;

import app.data.ServerClient;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ShareLocationActivityTest extends ServerTestBase {

    /** The share button of the track screen and the kind chosen in its dialog (positive = current, negative = live). */
    ShareLocationActivity open(int which) {
        // The track screen and the share screen both reach the server with this session, so
        // sign-in must come first.
        signIn("admin", "admin123");
        TrackActivity track = TrackActivityTest.start((Application) app, 1);
        track.findViewById(R.id.action_fab).performClick();
        click(track.shareFab).getButton(which).performClick();
        // The track screen starts the share screen only after the dialog click has been handled on
        // the looper, so the test waits until an intent is queued before taking it.
        idleUntil(() -> shadowOf(track).peekNextStartedActivity() != null);
        Intent next = shadowOf(track).getNextStartedActivity();
        return Robolectric.buildActivity(ShareLocationActivity.class, next).setup().get();
    }

    List<JSONObject> shares(String type) {
        // The record scan runs under the server's monitor, the same lock every test takes around
        // reads and edits of the server's data.
        synchronized (server) {
            return server.find("shares", x -> x.optString("type").equals(type));
        }
    }

    @Test
    public void sharesTheLiveLocationUntilThePickedTime() throws Exception {
        ShareLocationActivity share = open(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("DL 01 AB 1234", share.assetSpinner.getSelectedItem());
        assertEquals(R.id.share_type_live, share.typeGroup.getCheckedRadioButtonId());
        share.nameInput.setText("Transport office");
        share.mobileInput.setText("9810044444");
        share.expiryText.performClick();
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_MONTH, 1);
        // pick answers in seconds, so it is scaled to milliseconds here; the expiry field must
        // then show exactly formatDateTime of that instant.
        long expiry = pick(until) * 1000;
        assertEquals(formatDateTime(expiry), share.expiryText.getText().toString());

        AlertDialog done = click(share.findViewById(R.id.share_submit));
        List<JSONObject> live = shares("live");
        JSONObject made = live.get(live.size() - 1);
        // The confirmation carries a link built from the server's base URL and the token of the
        // newest live record.
        assertEquals("Location shared: " + server.baseUrl() + "/shared/location/" + made.getString("token") + "/", message(done));
        assertEquals(1, made.getInt("asset"));
        assertEquals("9810044444", made.getString("mobile"));
        // Both sides are cut to whole minutes, so seconds inside the same minute do not fail the
        // test; for example 120000 and 179999 both give 2.
        assertEquals(expiry / 60000, made.getLong("validity") / 60000);

        ArrayList<Pair> page = new ArrayList<>();                 // the Utilities list of live shares
        page.add(new Pair<>("page", 1));
        // sendRequest answers with a JSONObject whose "response" field holds the body as text, so
        // the body is parsed a second time here.
        JSONObject list = new JSONObject(ServerClient.sendRequest(app, "https://tracking.example", "/json/shared-locations/live/", "GET", page).getString("response"));
        JSONObject first = list.getJSONArray("data").getJSONObject(0);
        // The share just made must be the first entry of page 1, and its token is used as the
        // list's id.
        assertEquals(made.getString("token"), first.getString("id"));
        assertEquals("Transport office", first.getJSONObject("recipient").getString("name"));

        // Closing the confirmation with its positive button finishes the share screen.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(share::isFinishing);
    }

    @Test
    public void sharesTheCurrentLocationAndShowsTheServersObjections() {
        ShareLocationActivity share = open(DialogInterface.BUTTON_POSITIVE);
        // The count is taken before submitting, so the new record is the one found at index
        // before.
        int before = shares("current").size();
        assertEquals("E-mail or mobile of the recipient is required", message(click(share.findViewById(R.id.share_submit))));
        share.emailInput.setText("rahul@example.com");
        share.typeGroup.check(R.id.share_type_live);             // live without an end time
        assertEquals("The link must end after it starts and in the future", message(click(share.findViewById(R.id.share_submit))));
        share.typeGroup.check(R.id.share_type_current);
        // With an e-mail present and the kind back on current, no end time is needed, so the share
        // succeeds.
        assertTrue(message(click(share.findViewById(R.id.share_submit))).startsWith("Location shared: " + server.baseUrl() + "/shared/location/"));
        assertEquals(before + 1, shares("current").size());
        // The stored latitude is the asset's current one, the same 28.632 the track screen's
        // marker shows.
        assertEquals(28.632, shares("current").get(before).optDouble("lat"), 1e-9);
    }
}
