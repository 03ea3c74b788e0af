/*
 * Tests HistoryActivity, the route history and playback screen, reached from the track screen's
 * history button, which finishes the track screen. Helpers drive the screen: assertRange checks
 * the span in seconds and its "From … to …" label. pick works the date and then the time picker,
 * and start waits until points are fetched and the progress dialog has closed. Playback runs on a
 * separate thread that posts steps to the main looper. So the tests idle the looper and poll
 * fields such as currentIndex, playDelay, playing and the fetch task's status. Most tests end with
 * the stop button so the playback ends with the test.
 */
package com.renretia.gps.activities;

import static app.data.ServerClient.formatDateTime;
import static com.renretia.gps.activities.TrackActivityTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class HistoryActivityTest extends ServerTestBase {

    /** From the track screen's history button, as the user gets there. */
    ActivityController<HistoryActivity> open() {
        signIn("admin", "admin123");
        TrackActivity track = TrackActivityTest.start((Application) app, 1);
        track.findViewById(R.id.action_fab).performClick();
        track.historyFab.performClick();
        assertTrue(track.isFinishing());
        Intent next = shadowOf(track).getNextStartedActivity();
        return Robolectric.buildActivity(HistoryActivity.class, next).setup();
    }

    static void assertRange(HistoryActivity h, long seconds) {
        assertEquals(seconds, h.endTime - h.startTime);
        // startTime and endTime are in seconds, while formatDateTime takes milliseconds, hence ×
        // 1000.
        assertEquals("From " + formatDateTime(h.startTime * 1000) + " to " + formatDateTime(h.endTime * 1000), h.durationText.getText().toString());
    }

    /** Picks a date and then a time in the pickers the custom range opens; returns the picked time in seconds. */
    static long pick(Calendar c) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled after each OK so the next dialog, the time picker, is shown before
        // it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pickers set only hour and minute, so seconds are dropped to match the start and end
        // times asserted later.
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    static Calendar hoursAgo(int hours) {
        Calendar c = Calendar.getInstance();
        // A negative add rolls the date back as needed, so hoursAgo(26) is on an earlier day.
        c.add(Calendar.HOUR_OF_DAY, -hours);
        return c;
    }

    /** Starts the fetch and waits until the points are in. */
    static void start(HistoryActivity h) {
        h.startButton.performClick();
        // Waits for the points and for a progress dialog that exists and is no longer showing,
        // meaning the fetch has ended.
        idleUntil(() -> h.points != null && h.fetchTask.progressDialog != null && !h.fetchTask.progressDialog.isShowing());
    }

    static List<String> titles(GoogleMap map) {
        List<String> out = new ArrayList<>();
        for (Marker m : map.markers) out.add(m.getTitle());
        return out;
    }

    @Test
    public void presetAndCustomRanges() {
        HistoryActivity h = open().get();
        // The default range is one hour, 3600 seconds.
        assertRange(h, 3600);
        int[] ids = {R.id.history_time_6h, R.id.history_time_12h, R.id.history_time_1d, R.id.history_time_2d, R.id.history_time_1h};
        // Each preset's length in seconds: 6 h = 21600, 12 h = 43200, 1 d = 86400, 2 d = 172800; 1
        // h comes last to check a return to it.
        long[] lengths = {21600, 43200, 86400, 172800, 3600};
        for (int i = 0; i < ids.length; i++) {
            h.findViewById(ids[i]).performClick();
            assertRange(h, lengths[i]);
        }

        h.timeCustomButton.performClick();
        // From 26 to 23 hours ago is a three-hour range ending the day before.
        long from = pick(hoursAgo(26)), to = pick(hoursAgo(23));
        assertEquals(from, h.startTime);
        assertEquals(to, h.endTime);
        assertRange(h, to - from);
        start(h);
        assertEquals(5, h.points.size());                // the morning drive of the day before
        h.stopButton.performClick();
    }

    @Test
    public void fetchesAndReplaysTheRoute() throws Exception {
        HistoryActivity h = open().get();
        h.time6hButton.performClick();
        start(h);
        assertEquals(8, h.points.size());
        idleUntil(() -> h.historyDataWrapper.getVisibility() == View.VISIBLE);
        assertEquals("AVG 49 Km/h", h.avgSpeedText.getText().toString());
        assertEquals("MAX 92 Km/h", h.maxSpeedText.getText().toString());
        assertEquals("TOTAL 6.674 Km", h.totalDistanceText.getText().toString());

        idleUntil(() -> h.currentIndex >= 2);
        h.playPauseButton.performClick();
        assertEquals("Play", h.playPauseButton.getText().toString());
        // once the playback thread sleeps, a step it posted before it saw the pause is queued: it runs before `at` is read
        Thread playback = Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.toString(e.getValue()).contains("playRoute")).findFirst().get().getKey();
        // TIMED_WAITING means the thread is sleeping between steps, so any step it posted is
        // already on the looper.
        idleUntil(() -> playback.getState() == Thread.State.TIMED_WAITING);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int at = h.currentIndex;
        // Over 1.5 s of pause, currentIndex must not move.
        Thread.sleep(1500);                              // paused: the playback polls and stays
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(at, h.currentIndex);
        h.playPauseButton.performClick();
        assertEquals("Pause", h.playPauseButton.getText().toString());
        for (int i = 0; i < 6; i++) h.fastButton.performClick();
        assertEquals(32, h.playDelay);
        h.slowButton.performClick();
        // After six fast taps the delay is 32; one slow tap doubles it to 64.
        assertEquals(64, h.playDelay);

        idleUntil(() -> "History Tracking Completed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("DL 01 AB 1234", h.assetNameText.getText().toString());
        assertEquals("42.0 Km/h", h.speedText.getText().toString());
        assertEquals("6.674 Km", h.distanceText.getText().toString());
        assertEquals(formatDateTime(h.points.get(7).receivedAt), h.dateTimeText.getText().toString());
        // At the end of the route the seek bar is at its maximum, 10000.
        assertEquals(10000, h.progressControl.getProgress());
        String end = h.endMarker.getSnippet();
        assertTrue(end, end.contains("Distance Traveled: 6.674 Km\n") && end.endsWith("\nTotal Stop Time: 00:00:00\nTotal Idle Time: 00:13:00\nTotal Moving Time: 00:46:00"));
        idleUntil(() -> !h.playing && h.fetchTask.getStatus() == android.os.AsyncTask.Status.FINISHED);   // its onPostExecute has run
        assertEquals("Play", h.playPauseButton.getText().toString());
        // Half of 10000 puts the playback at index 3 of the 8 points, and the drawn route is cut
        // back to 3 points.
        shadowOf(h.progressControl).getOnSeekBarChangeListener().onProgressChanged(h.progressControl, 5000, true);   // dragged to the middle
        assertEquals(3, h.currentIndex);
        assertEquals(3, h.primaryRoute.getPoints().size());

        h.stopButton.performClick();                     // a second fetch: its own speeds only
        h.timeCustomButton.performClick();
        pick(hoursAgo(26));
        pick(hoursAgo(23));
        start(h);
        idleUntil(() -> h.historyDataWrapper.getVisibility() == View.VISIBLE);
        assertEquals("AVG 37 Km/h", h.avgSpeedText.getText().toString());
        assertEquals("MAX 40 Km/h", h.maxSpeedText.getText().toString());
        h.stopButton.performClick();                     // the playback ends with the test
    }

    @Test
    public void tapsWhileTheTaskRunsAndSeeksBeforeTheFirstStep() {
        HistoryActivity h = open().get();
        h.time6hButton.performClick();
        h.startButton.performClick();
        h.startButton.performClick();                    // a double tap: the task runs already
        start(h);
        // The pause comes before the playback's first step, and seeking still moves the markers.
        h.playPauseButton.performClick();                // paused before the playback's first step
        shadowOf(h.progressControl).getOnSeekBarChangeListener().onProgressChanged(h.progressControl, 5000, true);
        shadowOf(h.progressControl).getOnSeekBarChangeListener().onProgressChanged(h.progressControl, 8000, true);
        assertEquals(5, h.markers.size());
        h.stopButton.performClick();
        // Stop removes every marker and polyline from the map.
        assertEquals(0, h.map.markers.size() + h.map.polylines.size());
        // Play after stop, before the stopped task ends, must not keep the task from finishing.
        h.playPauseButton.performClick();                // before the stopped task has ended
        idleUntil(() -> h.fetchTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    @Test
    public void playbackEndsWhenTheScreenStopsAndPlaysOnWhenItStarts() {
        ActivityController<HistoryActivity> c = open();
        HistoryActivity h = c.get();
        h.time6hButton.performClick();
        start(h);
        idleUntil(() -> h.currentIndex >= 2);
        c.pause().stop();                                // the home button: onPause holds the playback
        idleUntil(() -> h.fetchTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        int at = h.currentIndex;
        c.start().resume();
        // After start and resume, playback continues past the index where it was held.
        idleUntil(() -> h.currentIndex > at);
        h.stopButton.performClick();
    }

    @Test
    public void routeMapPlaysOnAfterTurningThePhone() {
        ActivityController<HistoryActivity> c = open();
        c.get().time6hButton.performClick();
        c.get().routeMapSwitch.performClick();
        start(c.get());
        // Recreating the activity, as turning the phone does, keeps the route map on, and the
        // camera is centred on the route's bounds.
        HistoryActivity h = c.recreate().get();
        idleUntil(() -> h.historyDataWrapper.getVisibility() == View.VISIBLE);
        assertEquals(h.routeBounds.getCenter(), h.map.getCameraPosition().target);
        h.stopButton.performClick();
    }

    @Test
    public void haltMarkersWholeRouteMapTypeAndTraffic() {
        HistoryActivity h = open().get();
        h.time2dButton.performClick();
        h.singleStopSwitch.performClick();
        h.routeMapSwitch.performClick();
        start(h);
        // With single-stop and route map on, the map holds Start, End and one stop marker and one
        // idle marker.
        idleUntil(() -> h.map.markers.size() == 4);
        assertEquals(List.of("Start", "End", "STOP-1", "IDLE-1"), titles(h.map));
        assertTrue(h.map.markers.get(2).getSnippet(), h.map.markers.get(2).getSnippet().contains("Stoppage Duration: 14:00:00"));
        assertTrue(h.map.markers.get(3).getSnippet(), h.map.markers.get(3).getSnippet().contains("Idle Duration: 00:04:00"));
        assertEquals(12, h.points.size());
        assertEquals(12, h.primaryRoute.getPoints().size());
        assertEquals("Play", h.playPauseButton.getText().toString());

        h.mapLayerButton.performClick();
        h.mapLayerPicker.satelliteButton.performClick();
        h.mapLayerPicker.trafficButton.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, h.map.getMapType());
        assertTrue(h.map.isTrafficEnabled());
        // Satellite with traffic gives the hybrid type, which is stored as "map_type" in the
        // user's preferences.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, app.getSharedPreferences("admin", Context.MODE_PRIVATE).getInt("map_type", 1));

        h.stopButton.performClick();
        assertEquals(0, h.map.markers.size() + h.map.polylines.size());
        // After stop, the range controls are visible again.
        assertEquals(View.VISIBLE, h.historyControlWrap.getVisibility());
    }

    @Test
    public void rangeRulesAndErrors() {
        ActivityController<HistoryActivity> c = open();
        HistoryActivity h = c.get();
        h.time2dButton.performClick();
        long from = h.startTime;
        h = c.recreate().get();                            // turning the phone keeps the range
        assertEquals(from, h.startTime);
        assertRange(h, 172800);

        h.timeCustomButton.performClick();
        pick(hoursAgo(2));
        // The end is picked earlier than the start, so starting must fail with the range error.
        pick(hoursAgo(5));
        Dialog before = ShadowDialog.getLatestDialog();
        h.startButton.performClick();
        // Waits for a new AlertDialog, one that is neither the last picker nor the earlier dialog.
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("The start time must be before the end time", message(ShadowDialog.getLatestDialog()));

        HistoryActivity screen = h;
        idleUntil(() -> screen.fetchTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertEquals(View.VISIBLE, screen.historyControlWrap.getVisibility());
        screen.timeCustomButton.performClick();
        pick(hoursAgo(40 * 24));                           // older than the plan keeps
        pick(hoursAgo(1));
        Dialog second = ShadowDialog.getLatestDialog();
        screen.startButton.performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != second && ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("History of the last 30 days only is kept on this plan", message(ShadowDialog.getLatestDialog()));
        idleUntil(() -> screen.fetchTask.getStatus() == android.os.AsyncTask.Status.FINISHED);
        // The fetch task must have finished before a new range is started.
        screen.time2dButton.performClick();              // the corrected range is fetched
        start(screen);
        // The two-day range holds 14 points.
        assertEquals(14, screen.points.size());
        screen.stopButton.performClick();                // the playback ends with the test
    }
}
