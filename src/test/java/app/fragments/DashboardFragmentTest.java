/*
 * Checks the dashboard against the test server: the status pie, the feeds list, the jump to the
 * home list filtered by status, pull to refresh, and the three bar charts (distance, working hours
 * and alerts), which step back through longer periods. `today` anchors all expected dates to the
 * start of the current day at UTC+05:30. chartData writes history and alerts at known offsets from
 * it into the server's data before the activity opens. Each chart shows a progress view while it
 * loads; `done` and `previous` use those views to wait between steps. Other tests cover chart
 * updates happening only on the main thread, resetting after navigation, and retrying after a
 * failed step.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.data.ServerClient;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.google.android.material.navigation.NavigationView;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A tall screen, so that every row of the asset list is laid out. */
@Config(qualifiers = "h1500dp")
public class DashboardFragmentTest extends ServerTestBase {
    /**
     * DAY is one day in milliseconds, and IST is 5.5 hours in milliseconds, the same offset that
     * `label` formats with.
     */
    static final long DAY = 86400000L, IST = 19800000L;
    /**
     * Start of the current day at UTC+05:30, as epoch milliseconds. The clock is shifted to local
     * time, floored to whole days, then shifted back. For example, if now + IST is 10.25 days'
     * worth of ms, the floor gives 10 days, and subtracting IST gives that local midnight.
     */
    final long today = (System.currentTimeMillis() + IST) / DAY * DAY - IST;

    private MainActivity open(boolean charts) {
        signIn("admin", "admin123");
        HomeFragmentTest.bindableService(app);
        // The three chart switches go into the signed-in user's preferences before the activity is
        // built, so the dashboard reads them when it starts. commit() writes them synchronously,
        // so they are in place before setup.
        app.getSharedPreferences("admin", Context.MODE_PRIVATE).edit().putBoolean("dash_dis_chart", charts)
                .putBoolean("dash_wh_chart", charts).putBoolean("dash_alerts_chart", charts).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-empty total count means the first status load has finished.
        idleUntil(() -> dash(main).totalAssets.length() > 0);
        return main;
    }

    static DashboardFragment dash(MainActivity main) {
        return (DashboardFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Joins each slice as label=value, in entry order. Values are truncated to int.
     */
    static String pie(DashboardFragment dash) {
        IDataSet<?> set = dash.pieChart.getData().getDataSets().get(0);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = (PieEntry) set.getEntryForIndex(i);
            s.append(e.getLabel()).append('=').append((int) e.getValue()).append(' ');
        }
        return s.toString().trim();
    }

    /**
     * Concatenates the y values of every data set, one after the other. For the alerts chart of
     * today, two sets of one entry each give "2 1". Values are truncated to int.
     */
    static String bars(BarChart chart) {
        StringBuilder s = new StringBuilder();
        for (Object set : chart.getData().getDataSets()) {
            IDataSet<?> d = (IDataSet<?>) set;
            for (int i = 0; i < d.getEntryCount(); i++) s.append((int) d.getEntryForIndex(i).getY()).append(' ');
        }
        return s.toString().trim();
    }

    static String label(long time) {
        SimpleDateFormat f = new SimpleDateFormat("d MMM", Locale.getDefault());
        // The same "d MMM" format and UTC+05:30 zone the chart labels use, so expected labels do
        // not depend on the test machine's zone.
        f.setTimeZone(TimeZone.getTimeZone("GMT+5:30"));
        return f.format(new Date(time));
    }

    @Test
    public void statusPieFeedsAndFilteredList() {
        // The report is made before the dashboard opens, so the first status load already counts
        // it. The default data gives the four-way split seen in the refresh test.
        server.report(3, 28.54, 77.40, 4, 35);
        MainActivity main = open(false);
        DashboardFragment dash = dash(main);
        assertEquals("4", dash.totalAssets.getText().toString());
        assertEquals("Stopped=1 Moving=2 Not Updated=1", pie(dash));
        RecyclerView feeds = main.findViewById(R.id.dash_feeds_list);
        assertEquals(2, feeds.getAdapter().getItemCount());
        assertEquals("Tip: long-press an asset to refresh its address", ((TextView) feeds.getChildAt(0)).getText().toString());

        // Passing true makes the chart call its value-selected listener as a tap would, which
        // opens the home list filtered to that slice.
        dash.pieChart.highlightValue(new Highlight(1, 2, 0), true);        // the "Moving" slice
        shadowOf(Looper.getMainLooper()).idle();
        HomeFragment home = HomeFragmentTest.home(main);
        assertEquals(4, home.statusFilter);
        assertEquals("DL 01 AB 1234|DL 5S BK 3030|", HomeFragmentTest.names(home));
        NavigationView drawer = main.findViewById(R.id.nav_view);
        assertEquals(R.id.nav_home, drawer.getCheckedItem().getItemId());

        // Back returns to the dashboard. The total tile then opens the home list without a status
        // filter (0), showing all 4 assets.
        main.getOnBackPressedDispatcher().onBackPressed();
        idleUntil(() -> dash(main) instanceof DashboardFragment && dash(main).totalAssets.length() > 0);
        dash(main).totalWrap.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, HomeFragmentTest.home(main).statusFilter);
        assertEquals(4, HomeFragmentTest.home(main).adapter.getItemCount());
    }

    @Test
    public void pullToRefreshReloadsTheStatuses() {
        MainActivity main = open(false);
        DashboardFragment dash = dash(main);
        assertEquals("Stopped=1 Ignition On=1 Moving=1 Not Updated=1", pie(dash));
        server.report(2, 28.47, 77.04, 4, 50);
        HomeFragmentTest.pull(dash.swipeRefresh);
        // Waits until the pie matches the statuses reported after the pull, then checks that the
        // refresh spinner has stopped.
        idleUntil(() -> pie(dash).equals("Ignition On=1 Moving=2 Not Updated=1"));
        assertFalse(dash.swipeRefresh.isRefreshing());
        assertEquals("4", dash.totalAssets.getText().toString());
    }

    private static JSONObject at(int asset, long t, double lat, int status) throws Exception {
        // The longitude is fixed, so any distance comes only from changes in latitude.
        return new JSONObject().put("asset", asset).put("t", t).put("lat", lat).put("lng", 77.2).put("status", status).put("speed", 0);
    }

    /** History and alerts at known days: distances of 1 km (asset 1, 3 days ago) and 2 km (asset 3, today). */
    private void chartData() throws Exception {
        // t1 and t2 fall a third and two thirds of the way from midnight to now, so both are today
        // and before now at whatever hour the test runs. `early` is 01:00 three days ago.
        long t1 = today + (System.currentTimeMillis() - today) / 3, t2 = 2 * t1 - today, early = today - 3 * DAY + 3600000;
        // Holds the server's lock while replacing its data, the same lock the other helpers take
        // when they read it.
        synchronized (server) {
            // 0.009° of latitude gives asset 1 about 1 km three days ago (1.001 Km is expected),
            // and 0.018° gives asset 3 about 2 km today. Asset 1's records are 2 h apart and asset
            // 2's are 30 min apart two days ago. Together these make the week's 02:30:00.
            server.data.put("history", new JSONArray().put(at(1, early, 28.6, 4)).put(at(1, early + 7200000, 28.609, 1))
                    .put(at(2, today - 2 * DAY + 36000000, 28.5, 2)).put(at(2, today - 2 * DAY + 37800000, 28.5, 1))
                    .put(at(3, t1, 28.5, 1)).put(at(3, t2, 28.518, 1)));
            // Three alerts today (two of one type, one of another) and one three days ago.
            server.data.put("alerts", new JSONArray().put(at(1, t1, 28.5, 0).put("type", 1)).put(at(2, t1, 28.5, 0).put("type", 1))
                    .put(at(3, t2, 28.5, 0).put("type", 262144)).put(at(1, early, 28.5, 0).put("type", 2)));
        }
    }

    private MainActivity openCharts() throws Exception {
        chartData();
        MainActivity main = open(true);
        idleUntil(() -> done(main));
        return main;
    }

    private static boolean done(MainActivity main) {
        DashboardFragment d = dash(main);
        // Done only when all three progress views are hidden, meaning every chart has finished its
        // current load.
        return d.distanceProgress.getVisibility() != View.VISIBLE && d.workingProgress.getVisibility() != View.VISIBLE
                && d.alertsProgress.getVisibility() != View.VISIBLE;
    }

    private static void previous(MainActivity main, int times) {
        for (int i = 0; i < times; i++) {
            for (int id : new int[] {R.id.dash_distance_prev, R.id.dash_working_prev, R.id.dash_alerts_prev}) {
                // Only visible buttons are pressed, so a chart that has reached its earliest
                // period stays there while the others step back.
                if (main.findViewById(id).getVisibility() == View.VISIBLE) main.findViewById(id).performClick();
            }
            idleUntil(() -> done(main));
        }
    }

    static String items(AlertDialog dialog) {
        StringBuilder s = new StringBuilder();
        // List items joined with '|', including a trailing one.
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) s.append(dialog.getListView().getAdapter().getItem(i)).append('|');
        return s.toString();
    }

    @Test
    public void chartsStepBackAndShowEachAssetsValues() throws Exception {
        MainActivity main = openCharts();
        DashboardFragment dash = dash(main);
        String now = ServerClient.formatDate(System.currentTimeMillis());
        assertEquals("2", bars(dash.distanceChart));
        assertEquals("Total 2 Km from " + ServerClient.formatDate(today) + " to " + now, dash.totalDistance.getText().toString());
        assertEquals("0", bars(dash.workingChart));
        assertEquals("2 1", bars(dash.alertsChart));

        previous(main, 1);
        // The week has seven bars, oldest first. Index 3 is three days ago (asset 1, 1 km) and
        // index 6 is today (2 km), for a total of 3.
        assertEquals("0 0 0 1 0 0 2", bars(dash.distanceChart));
        assertEquals("Total 3 Km from " + ServerClient.formatDate(today - 6 * DAY) + " to " + now, dash.totalDistance.getText().toString());
        assertEquals("0 0 0 2 1 0 0", bars(dash.workingChart));
        assertEquals("Total 02:30:00 from " + ServerClient.formatDate(today - 6 * DAY) + " to " + now, dash.totalWorkHours.getText().toString());
        assertEquals("2 1 1", bars(dash.alertsChart));
        assertEquals("Ignition OFF", ((IDataSet<?>) dash.alertsChart.getData().getDataSets().get(2)).getLabel());
        assertEquals("From " + ServerClient.formatDate(today - 6 * DAY) + " to " + now, dash.alertsHead.getText().toString());

        // Bar index 3 is three days ago. Selecting it opens a dialog with every asset's distance
        // for that day, zeros included.
        dash.distanceChart.highlightValue(new Highlight(3, 1, 0), true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Distances for " + label(today - 3 * DAY), shadowOf(dialog).getTitle().toString());
        assertEquals("DL 01 AB 1234 : 1.001 Km|HR 26 TK 7788 : 0.0 Km|DL 5S BK 3030 : 0.0 Km|Field Agent Ravi : 0.0 Km|", items(dialog));
        // Bar index 4 is two days ago, the day asset 2 has its 30 minutes.
        dash.workingChart.highlightValue(new Highlight(4, 1, 0), true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Data for " + label(today - 2 * DAY), shadowOf(dialog).getTitle().toString());
        assertEquals("DL 01 AB 1234 : 00:00:00|HR 26 TK 7788 : 00:30:00|DL 5S BK 3030 : 00:00:00|Field Agent Ravi : 00:00:00|", items(dialog));
    }

    @Test
    public void periodsEndAtAMonthOnDayBoundaries() throws Exception {
        MainActivity main = openCharts();
        DashboardFragment dash = dash(main);
        previous(main, 3);
        // After the first step the alerts chart can step back three more times. The fourth step
        // hides its button, and it rests at 27 days before today.
        assertEquals(View.VISIBLE, main.findViewById(R.id.dash_alerts_prev).getVisibility());
        previous(main, 1);
        assertEquals(View.GONE, main.findViewById(R.id.dash_alerts_prev).getVisibility());
        assertEquals(today - 27 * DAY, dash.alertsFrom);
        assertEquals("2 1 1", bars(dash.alertsChart));
        assertEquals(View.VISIBLE, main.findViewById(R.id.dash_distance_prev).getVisibility());
        // One step later the distance and working charts reach their limit too: 31 daily labels
        // from 30 days ago, with the last one reading "Today".
        previous(main, 1);
        assertEquals(View.GONE, main.findViewById(R.id.dash_distance_prev).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.dash_working_prev).getVisibility());
        assertEquals(31, dash.distanceLabels.length);
        assertEquals(today - 30 * DAY, dash.distanceFrom);
        assertEquals(today - 30 * DAY, dash.workingFrom);
        assertEquals(label(today - 30 * DAY), dash.distanceLabels[0]);
        assertEquals(label(today - DAY), dash.workingLabels[29]);
        assertEquals("Today", dash.workingLabels[30]);
    }

    @Test
    public void chartsChangeOnTheMainThreadOnly() throws Exception {
        DashboardFragment dash = dash(openCharts());
        Chart<?>[] charts = {dash.pieChart, dash.distanceChart, dash.workingChart, dash.alertsChart};
        Object[] shown = new Object[4];
        for (int i = 0; i < 4; i++) shown[i] = charts[i].getData();
        // get() returns once the background part has finished. The result handling is posted to
        // the main looper, which Robolectric holds until it is idled. So the charts must still
        // hold their old data here and new data only after the idle below.
        for (AsyncTask<Void, Void, ?> task : Arrays.asList(dash.new PieChartTask(), dash.new DistanceTask(), dash.new WorkingHoursTask(), dash.new AlertsTask()))
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        for (int i = 0; i < 4; i++) assertSame(shown[i], charts[i].getData());
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) assertNotSame(shown[i], charts[i].getData());
    }

    @Test
    public void backFromTheListTheChartsStartAgainAtToday() throws Exception {
        MainActivity main = openCharts();
        // Five steps back, then the list, then back again: all three charts must show today's
        // values, not the stepped-back periods.
        previous(main, 5);
        dash(main).totalWrap.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.getOnBackPressedDispatcher().onBackPressed();
        idleUntil(() -> dash(main) instanceof DashboardFragment && dash(main).getView() != null && done(main));
        DashboardFragment dash = dash(main);
        assertEquals("2", bars(dash.distanceChart));
        assertEquals("0", bars(dash.workingChart));
        assertEquals("2 1", bars(dash.alertsChart));
    }

    @Test
    public void aFailedStepIsFetchedAgain() throws Exception {
        MainActivity main = openCharts();
        DashboardFragment dash = dash(main);
        // With the session ended, the distance step fails. The server's reason appears in the
        // snackbar, the total text is cleared, and the previous button stays visible so the step
        // can be tried again.
        server.endSessions("admin");
        main.findViewById(R.id.dash_distance_prev).performClick();
        idleUntil(() -> done(main));
        assertEquals("Error! AUTH", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals("", dash.totalDistance.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dash_distance_prev).getVisibility());
        main.findViewById(R.id.dash_alerts_prev).performClick();
        // The alerts step fails with its own message, so the wait keys on that text to be sure the
        // second failure has been shown.
        idleUntil(() -> done(main) && "Error getting data!".equals(((TextView) main.findViewById(R.id.snackbar_text)).getText().toString()));

        signIn("admin", "admin123");
        // After signing in again, one round of steps lands on the week, with the same values as a
        // first try would give. The failed steps did not move the charts' periods.
        previous(main, 1);
        assertEquals("0 0 0 1 0 0 2", bars(dash.distanceChart));
        assertEquals(label(today - 6 * DAY), dash.distanceLabels[0]);
        assertEquals("From " + ServerClient.formatDate(today - 6 * DAY) + " to " + ServerClient.formatDate(System.currentTimeMillis()),
                dash.alertsHead.getText().toString());
        assertEquals("2 1 1", bars(dash.alertsChart));
    }
}
