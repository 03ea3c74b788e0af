/*
 * Exercises the track screen of one asset, with a real TrackService bound through Robolectric and
 * fed by the test server. start is the shared entry, also used by other screens' tests: it turns
 * off animations, registers the service's binder, builds the activity and waits until the first
 * update is drawn. click, button, item and enter each act and then wait for a new AlertDialog, so
 * nested chains such as item(button(click(fab), ...), 0) walk through a series of dialogs one step
 * at a time. shown and message read the visible text for assertions, and asset reads a server
 * record under the server's lock.
 */
package com.renretia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.services.TrackService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

public class TrackActivityTest extends ServerTestBase {

    /** Opens the screen as the home list does, with TrackService answering the binding, once the first update is shown. */
    static TrackActivity start(Application app, int assetId) {
        // Animations off (as the device setting does): else each idle plays the 10 s marker animation through, the
        // clock jumps 10 s, the live refresh runs between the clicks (an older answer undoing a command's state) and
        // a tap's press outlasts the long-press timeout
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
        // The binder comes from onBind with the asset id in the intent and is registered for
        // TrackService's component name. When the activity binds, it then gets this service
        // instance.
        TrackService service = Robolectric.setupService(TrackService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrackService.class),
                service.onBind(new Intent(app, TrackService.class).putExtra("asset_id", assetId).putExtra("speed_stats", true)));
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class,
                new Intent(app, TrackActivity.class).putExtra("asset_id", assetId)).setup().get();
        TextView stats = track.findViewById(R.id.stats_head_text);
        // The statistics heading is set by the first update, so once it reads "Statistics" the
        // screen has drawn its first data.
        idleUntil(() -> stats.getText().toString().startsWith("Statistics"));
        return track;
    }

    TrackActivity open(String user, String password, int assetId) {
        signIn(user, password);
        return start((Application) app, assetId);
    }

    /** Every text the view shows, its children's included. */
    static String shown(View v) {
        StringBuilder out = new StringBuilder();
        // A hidden view adds nothing, and neither do its children. Each text ends with '|', so
        // assertions can match whole fields in a row, for example visible texts "42" and "Moving"
        // give "42|Moving|".
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('|');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(shown(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** Clicks the view, then waits for a dialog other than the one shown before (progress dialogs aside). */
    static AlertDialog click(View v) {
        // The dialog shown before the click is remembered, so the wait ends only on a different
        // dialog. The instanceof check on androidx's AlertDialog passes over dialogs of other
        // classes.
        Dialog before = ShadowDialog.getLatestDialog();
        v.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Presses a dialog button and, like click, waits for the next AlertDialog to appear.
     */
    static AlertDialog button(AlertDialog d, int which) { return click(d.getButton(which)); }

    static AlertDialog item(AlertDialog d, int position) {
        Dialog before = ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        // performItemClick needs a row view, so one is built from the adapter; the position also
        // serves as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's input and presses OK. */
    static AlertDialog enter(AlertDialog d, String text) {
        // The input is found by a depth-first search of the dialog's whole window, and the first
        // EditText wins.
        EditText input = findInput(d.getWindow().getDecorView());
        input.setText(text);
        return button(d, DialogInterface.BUTTON_POSITIVE);
    }

    static EditText findInput(View v) {
        if (v instanceof EditText) return (EditText) v;
        // The loop condition also stops at once when v is not a ViewGroup, so a leaf without an
        // input gives null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findInput(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /**
     * android.R.id.message is the framework's id for an alert dialog's message text.
     */
    static String message(Dialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }

    JSONObject asset(int id) {
        // The server record is read under the server's monitor, as all the tests here do.
        synchronized (server) {
            return server.byId("assets", id);
        }
    }

    @Test
    public void followsTheAssetLive() {
        TrackActivity track = open("admin", "admin123", 1);
        String sheet = shown(track.findViewById(R.id.track_bottom_sheet));
        assertEquals("DL 01 AB 1234", track.titleText.getText().toString());
        // The sheet starts with the speed, 42, followed by the moving status.
        assertTrue(sheet, sheet.startsWith("42|Moving since "));
        assertTrue(sheet, sheet.contains("|Head Office|Ignition on|AC on|Door closed|Power connected|Parking off|Security off|"));
        assertTrue(sheet, sheet.contains("|Engine RPM|1850|") && sheet.contains("|Statistics for Today till "));
        StringBuilder stats = new StringBuilder();
        // The statistics groups are flattened to key=value| pairs, so one contains check can cover
        // several rows in order.
        for (app.data.Category c : track.statsGroups) for (app.data.NamePair n : c.items) stats.append(n.key).append('=').append(n.value).append('|');
        assertTrue(stats.toString(), stats.toString().contains("Max=92.0 Km/h|Device odometer=48250.3|Odometer=48250.3|Distance travelled=6.674|"));
        assertEquals(new LatLng(28.632, 77.216), track.assetMarker.getPosition());

        // A new position is stored for asset 1; ten seconds of looper time lets the screen's timed
        // refresh fetch it.
        server.report(1, 28.6139, 77.209, 1, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(() -> track.statusText.getText().toString().startsWith("Stopped since"));
        sheet = shown(track.findViewById(R.id.track_bottom_sheet));
        // The coordinates show with five decimals, so 28.6139 is drawn as 28.61390.
        assertTrue(sheet, sheet.startsWith("0|Stopped since ") && sheet.contains("|28.61390, 77.20900|Ignition off|"));
        // Another ten seconds lets the marker and the camera settle on the new position before
        // they are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(new LatLng(28.6139, 77.209), track.assetMarker.getPosition());
        assertEquals(new LatLng(28.6139, 77.209), track.googleMap.camera.target);
    }

    @Test
    public void drawsTheTrackTail() {
        TrackActivity track = open("admin", "admin123", 1);
        // The menu item turns the tail on and saves the choice in the preferences file named after
        // the signed-in user.
        shadowOf(track).clickMenuItem(R.id.draw_track_tail);
        assertTrue(track.getSharedPreferences("admin", Context.MODE_PRIVATE).getBoolean("live_track_tail", false));
        assertEquals(2, track.googleMap.polylines.size());
        server.report(1, 28.6139, 77.209, 4, 30);
        LatLng now = new LatLng(28.6139, 77.209);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Waits until the newest tail marker sits at the reported position, which shows that the
        // update reached the tail.
        idleUntil(() -> now.equals(track.tailMarkers.get(track.tailMarkers.size() - 1).position));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        java.util.List<LatLng> tail = track.tailPolylineThick.getPoints();
        // The thick tail line starts at the first known position and ends at the latest report.
        assertEquals(new LatLng(28.632, 77.216), tail.get(0));
        assertEquals(now, tail.get(tail.size() - 1));
        assertTrue(track.tailMarkers.get(0).visible);
        assertFalse(track.tailMarkers.get(track.tailMarkers.size() - 1).visible);
        assertTrue(track.tailMarkers.get(0).snippet, track.tailMarkers.get(0).snippet.startsWith("Address: Head Office\nStatus: Moving\nSpeed: 42.0"));

        shadowOf(track).clickMenuItem(R.id.draw_track_tail);
        // Turning the tail off removes every polyline and leaves a single marker on the map.
        assertEquals(0, track.googleMap.polylines.size());
        assertEquals(1, track.googleMap.markers.size());
    }

    @Test
    public void anUpdateBeforeTheMapIsReadyWaitsForIt() {
        signIn("admin", "admin123");
        TrackActivity track = Robolectric.buildActivity(TrackActivity.class,
                new Intent(app, TrackActivity.class).putExtra("asset_id", 1)).create().get();   // the map is not ready yet
        track.new TrackHandler().handleMessage(android.os.Message.obtain(null, 0));              // the service's first update
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new LatLng(28.632, 77.216), track.assetMarker.getPosition());
    }

    @Test
    public void parkingOneTimeAlwaysSnoozeAndOff() throws Exception {
        TrackActivity track = open("admin", "admin123", 1);
        // The auto-park time of 600000 ms, which is ten minutes, is set in the user's preferences
        // and must reach the server when "Always" is chosen.
        track.getSharedPreferences("admin", Context.MODE_PRIVATE).edit().putLong("parking_auto_time", 600000L).commit();
        track.findViewById(R.id.action_fab).performClick();
        assertEquals(View.VISIBLE, track.parkingWrapper.getVisibility());
        assertEquals("Park asset", track.parkingLabel.getText().toString());

        AlertDialog done = button(click(track.parkingFab), DialogInterface.BUTTON_POSITIVE);      // Always
        assertEquals("Parking turned on", message(done));
        assertEquals("Unpark asset", track.parkingLabel.getText().toString());
        assertTrue(asset(1).getBoolean("parking") && asset(1).getBoolean("parking_auto"));
        assertEquals(600000L, asset(1).getLong("parking_auto_time"));

        // The parking dialog's buttons depend on the state. With parking on and automatic, the
        // negative button snoozes it, and the next parking-off answer is expected.
        assertEquals("Parking turned off", message(button(click(track.parkingFab), DialogInterface.BUTTON_NEGATIVE)));   // Snooze
        assertFalse(asset(1).getBoolean("parking"));
        assertTrue(asset(1).getBoolean("parking_snoozed") && asset(1).getBoolean("parking_auto"));

        // With parking off and snoozed, the negative button turns parking on for one time only,
        // which clears parking_auto.
        AlertDialog ask = click(track.parkingFab);
        assertEquals("Parking turned on", message(button(ask, DialogInterface.BUTTON_NEGATIVE)));                        // One Time
        assertTrue(asset(1).getBoolean("parking"));
        assertFalse(asset(1).getBoolean("parking_auto"));
        // With one-time parking on, the positive button turns parking off and clears the snooze
        // flag as well.
        assertEquals("Parking turned off", message(button(click(track.parkingFab), DialogInterface.BUTTON_POSITIVE)));  // Turn Off
        assertFalse(asset(1).getBoolean("parking") || asset(1).getBoolean("parking_snoozed"));
        assertEquals("Park asset", track.parkingLabel.getText().toString());
    }

    @Test
    public void securityOnAndOff() throws Exception {
        TrackActivity track = open("admin", "admin123", 1);
        track.findViewById(R.id.action_fab).performClick();
        // The admin may use security, so its button is shown once the action menu is opened.
        assertEquals(View.VISIBLE, track.securityWrapper.getVisibility());
        assertEquals("Security turned on", message(click(track.securityFab)));
        assertTrue(asset(1).getBoolean("security"));
        assertEquals("Set security off", track.securityLabel.getText().toString());
        assertEquals("Security turned off", message(click(track.securityFab)));
        assertFalse(asset(1).getBoolean("security"));

        server.endSessions("admin");                       // the server's answer is shown as it comes
        // After the session ends, the server's refusal text is shown as it arrives.
        assertEquals("AUTH", message(click(track.securityFab)));
    }

    @Test
    public void immobiliseByPasswordAndMobiliseByOtp() throws Exception {
        TrackActivity track = open("admin", "admin123", 1);
        track.findViewById(R.id.action_fab).performClick();
        AlertDialog how = item(button(click(track.immobilizeFab), DialogInterface.BUTTON_NEGATIVE), 0);   // Internet, password
        assertEquals("Please enter security password.", message(how));
        AlertDialog result = enter(how, "1234");
        // The wrong password leaves the asset mobilized.
        assertEquals("Invalid security password", message(result));
        assertTrue(asset(1).getBoolean("mobilized"));
        // After a wrong password the result dialog comes last and a fresh password prompt comes
        // just before it; that prompt is reused for the second try.
        AlertDialog retry = (AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2);
        assertEquals("Please enter security password.", message(retry));
        assertEquals("Immobilize command sent to DL 01 AB 1234", message(enter(retry, "4321")));
        assertFalse(asset(1).getBoolean("mobilized"));

        AlertDialog otp = item(button(click(track.mobilizeFab), DialogInterface.BUTTON_NEGATIVE), 1);      // Internet, OTP
        assertEquals("Please enter OTP.", message(otp));
        String code = server.lastOtp("admin");
        // The code entered always differs from the last OTP: 111111 if the OTP is 000000, and
        // 000000 otherwise.
        assertEquals("Invalid OTP", message(enter(otp, code.equals("000000") ? "111111" : "000000")));
        assertFalse(asset(1).getBoolean("mobilized"));
        // A new request issues a new OTP, so lastOtp is read only after the dialog for this
        // request has opened.
        otp = item(button(click(track.mobilizeFab), DialogInterface.BUTTON_NEGATIVE), 1);
        assertEquals("Mobilize command sent to DL 01 AB 1234", message(enter(otp, server.lastOtp("admin"))));
        assertTrue(asset(1).getBoolean("mobilized"));
    }

    @Test
    public void actionsFollowThePermissions() {
        TrackActivity track = open("viewer", "viewer123", 2);
        track.findViewById(R.id.action_fab).performClick();
        assertEquals(View.VISIBLE, track.historyWrapper.getVisibility());
        // The viewer account on asset 2 sees history but none of the command or share actions.
        for (View v : new View[] {track.parkingWrapper, track.securityWrapper, track.shareWrapper, track.immobilizeWrapper})
            assertEquals(View.GONE, v.getVisibility());
    }
}
