/*
 * Runs the alert history screen against the test server of ServerTestBase, with Robolectric's main
 * looper advanced by hand. openAlerts signs in, builds the activity, opens the alerts entry from
 * the drawer and returns the fragment in the container. The static helpers drive the UI as a user
 * would: tapping rows with real touch events, reading row and dialog text, and filling the date
 * and time pickers. The geofence tests reuse tapRow. The tests cover paging through older time
 * windows, the checks and results of a custom range, opening a place in maps, coming back from
 * another screen, and server errors with a later retry.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.MainActivity;

import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AlertHistoryFragmentTest extends ServerTestBase {
    /**
     * Set by openAlerts and used afterwards for the activity's shadow, for options menu clicks and
     * started intents, and for back presses.
     */
    private MainActivity main;

    private AlertHistoryFragment openAlerts() {
        signIn("admin", "admin123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navView.getMenu().performIdentifierAction(R.id.nav_alerts, 0);
        // idleFor moves the looper clock forward, so tasks queued to run up to 300 ms later also
        // run. Plain idle() would leave them waiting, and the fragment might not be in the
        // container yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The cast throws if the drawer action put some other fragment in the container, so a
        // wrong navigation fails here rather than in a later assertion.
        return (AlertHistoryFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a row of a list as a finger does: down and up on its centre. */
    public static void tapRow(RecyclerView list, int position) {
        // findViewByPosition returns null for a row that is not laid out, so the list scrolls to
        // it first and the idle lets that layout pass run.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list.getLayoutManager().findViewByPosition(position);
        // getX and getY are relative to the parent, which is the list, so this is the row's centre
        // in the same coordinates that the list's dispatchTouchEvent expects.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events go to the list and not to the row, so every handler of touches on the list
        // sees them, not only a click listener on the row. The two events are 20 ms apart, which
        // is short enough to count as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the tap posted, such as a new dialog or an adapter change, before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String rowText(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // The row must exist after the scroll and must hold an alert_history_text view, otherwise
        // this throws a NullPointerException.
        return ((TextView) list.getLayoutManager().findViewByPosition(position).findViewById(R.id.alert_history_text)).getText().toString();
    }

    public static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the standard message view of the newest dialog, so it only suits dialogs that show
        // a plain message. The idle first lets a dialog posted by the last action appear.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Picks a date, then a time, in the pickers a date label opens. */
    static void pickDateTime(View label, long millis) {
        // Uses the default time zone. The picker is given Calendar's zero-based month directly,
        // which the date picker also expects.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        label.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Confirming the date is what opens the time picker, so the idle is needed before the
        // newest dialog can be cast to TimePickerDialog. Only hours and minutes are set, so any
        // seconds in millis are dropped.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recentAlertsNewestFirstThenOlderWindowsWhileScrolling() {
        AlertHistoryFragment f = openAlerts();
        idleUntil(() -> f.adapter != null);
        // first window: the last day, 4 alerts of assets 1 and 2
        assertEquals(4, f.adapter.getItemCount());
        assertEquals("DL 01 AB 1234 over-speeding at 92.0km/h", rowText(f.alertsList, 0));
        assertEquals("HR 26 TK 7788 overtime in ignition ON state for 1hour(s)", rowText(f.alertsList, 2));
        // fewer than 10 alerts widen the next window to a week; scrolling to the end loads it
        assertEquals(7 * 86400, f.windowSeconds);
        // Scrolling to the last of the 4 rows is what asks for the next, older window.
        f.alertsList.scrollToPosition(3);
        idleUntil(() -> f.adapter.getItemCount() == 11);
        assertEquals("HR 26 TK 7788 over-stay in geofence Gurgaon Depot for 1hour(s)", rowText(f.alertsList, 5));
        assertEquals("HR 26 TK 7788 ignition turned ON", rowText(f.alertsList, 10));
        // Every adjacent pair must be non-increasing in timestamp, so the whole merged list of 11
        // stays newest first across the window boundary.
        for (int i = 1; i < 11; i++) assertTrue(f.adapter.alerts.get(i - 1).timestamp >= f.adapter.alerts.get(i).timestamp);
        // two empty windows (one retry) end the paging
        idleUntil(() -> f.retryCount == 2);
        assertEquals(11, f.adapter.getItemCount());
    }

    @Test
    public void customRangeForChosenAssetsAndTypesWithItsChecks() {
        AlertHistoryFragment f = openAlerts();
        idleUntil(() -> f.adapter != null);
        // Fires the options menu item through the activity's shadow, which shows the selector
        // layout.
        shadowOf(main).clickMenuItem(R.id.alert_custom);
        assertEquals(View.VISIBLE, f.alertSelectorLayout.getVisibility());
        // confirming the asset selector with none chosen
        View get = f.rootView.findViewById(R.id.alert_history_getter), assets = f.rootView.findViewById(R.id.alert_history_asset_selector);
        assets.performClick();
        f.rootView.findViewById(R.id.confirm_button).performClick();
        get.performClick();
        assertEquals("Please select at least one asset", dialogMessage());

        // assets 1 and 2, types ignition ON, geofence out and geofence overstay
        assets.performClick();
        // The selector list is reused, so after the type button is pressed the same list shows
        // alert types. Rows 0, 13 and 14 are then types, not assets.
        RecyclerView selector = f.rootView.findViewById(R.id.asset_selector_list);
        tapRow(selector, 0);
        tapRow(selector, 1);
        f.rootView.findViewById(R.id.confirm_button).performClick();
        f.rootView.findViewById(R.id.alert_history_alert_types).performClick();
        tapRow(selector, 0);
        tapRow(selector, 13);
        tapRow(selector, 14);
        f.rootView.findViewById(R.id.confirm_button).performClick();
        // The chosen types are kept as OR-ed flags: 1 + 8192 + 16384 = 24577.
        assertEquals(1 | 8192 | 16384, f.selectedAlertTypes);

        long now = System.currentTimeMillis(), hour = 3600_000;
        View from = f.rootView.findViewById(R.id.from_date_selector_label), to = f.rootView.findViewById(R.id.to_date_selector_label);
        // A FROM of 120 h ago and a TO of 144 h ago put TO before FROM, which triggers the first
        // check. Then a TO 24 h ahead triggers the check against the current time. The last TO, 20
        // h ago, gives a valid range of 100 h.
        pickDateTime(from, now - 120 * hour);
        pickDateTime(to, now - 144 * hour);
        get.performClick();
        assertEquals("TO date-time should be greater than FROM", dialogMessage());
        pickDateTime(to, now + 24 * hour);
        get.performClick();
        assertEquals("FROM and TO date-time should be less than the current date-time", dialogMessage());

        pickDateTime(to, now - 20 * hour);
        get.performClick();
        // A new adapter is built for the custom result, so the wait also accepts the adapter being
        // replaced.
        idleUntil(() -> f.adapter != null && f.adapter.getItemCount() == 3);
        assertEquals("HR 26 TK 7788 over-stay in geofence Gurgaon Depot for 1hour(s)", rowText(f.alertsList, 0));
        assertEquals("DL 01 AB 1234 exited geofence Head Office", rowText(f.alertsList, 1));
        assertEquals("HR 26 TK 7788 ignition turned ON", rowText(f.alertsList, 2));
    }

    @Test
    public void tappingAnAlertOpensItsPlaceInMaps() {
        AlertHistoryFragment f = openAlerts();
        idleUntil(() -> f.adapter != null);
        tapRow(f.alertsList, 1);
        // The next intent the activity started, which the row tap (row 1) should have produced.
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("https://www.google.com/maps/place/28.6315,77.2167", maps.getDataString());
    }

    @Test
    public void aRowTappedAfterSwitchingToCustomOpensItsPlace() {
        AlertHistoryFragment f = openAlerts();
        idleUntil(() -> f.adapter != null && loaded());
        // Switching to the custom selector must not stop the recent rows from responding to taps.
        shadowOf(main).clickMenuItem(R.id.alert_custom);
        tapRow(f.alertsList, 1);
        assertEquals("https://www.google.com/maps/place/28.6315,77.2167", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void backFromAnotherScreenShowsTheRecentAlertsAgain() {
        AlertHistoryFragment f = openAlerts();
        idleUntil(() -> f.adapter != null && loaded());
        main.navView.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is looked up again from the fragment's current view, because going to another
        // screen and back can rebuild the view.
        RecyclerView list = f.requireView().findViewById(R.id.alerts_list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 4);
        assertEquals("DL 01 AB 1234 over-speeding at 92.0km/h", rowText(list, 0));
    }

    @Test
    public void serverErrorShowsItsMessage() {
        signIn("admin", "admin123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ending the server sessions after sign-in makes the fragment's first request fail. The
        // server's reason, "AUTH", is what the dialog is expected to show.
        server.endSessions("admin");
        main.navView.getMenu().performIdentifierAction(R.id.nav_alerts, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Waits for an appcompat AlertDialog in particular, since another kind of dialog may be
        // the newest while the request is running.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("AUTH", dialogMessage());
    }

    @Test
    public void aFailedOlderWindowIsFetchedAgain() {
        AlertHistoryFragment f = openAlerts();
        idleUntil(() -> f.adapter != null && loaded());
        // The first window has loaded, so only the load-more request for the older week fails.
        server.endSessions("admin");
        f.alertsList.scrollToPosition(3);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        assertEquals("AUTH", dialogMessage());
        signIn("admin", "admin123");
        f.fetchAlerts();        // the next load-more
        // Reaching 11 rows again shows that the failed window was not skipped: the retried
        // load-more returns the same week that the paging test gets.
        idleUntil(() -> f.adapter.getItemCount() == 11);
        assertEquals("HR 26 TK 7788 ignition turned ON", rowText(f.alertsList, 10));
    }
}
