/*
 * Exercises the home list of assets against the test server. It covers the status-count cards,
 * card filters combined with the toolbar search, the address line, automatic and pull-to-refresh
 * updates through the asset refresh service, the refresh-interval dialog, and row taps and long
 * presses. Most tests go through openHome, which signs in, makes the refresh service bindable,
 * writes per-user preferences, builds MainActivity and, with auto refresh on, waits for the first
 * "Assets updated" toast. Progress is measured by counting toasts: helpers take the count seen
 * before an action and wait for one more. The static helpers are reused by the map tests.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.LoginActivity;
import com.renretia.gps.activities.MainActivity;
import com.renretia.gps.activities.TrackActivity;
import com.renretia.gps.services.AssetsUpdateService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A tall screen, so that every row of the list is laid out. */
@Config(qualifiers = "h1500dp")
public class HomeFragmentTest extends ServerTestBase {
    /** Lets bindService reach the asset refresh service, as the system does. */
    static void bindableService(Context app) {
        // Robolectric connects bindService only to components registered here. The binder comes
        // from a real AssetsUpdateService that Robolectric sets up, so binding reaches the app's
        // refresh code.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, AssetsUpdateService.class),
                Robolectric.setupService(AssetsUpdateService.class).onBind(null));
    }

    /** Presses a row of a list for a tap or, held, for a long press. */
    static void press(RecyclerView list, int row, boolean hold) {
        View v = list.getChildAt(row);
        // Touches the centre of the child view. getChildAt only counts children that are laid out,
        // which is why the class asks for a tall screen.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the touch for one second of main-looper time, with no ACTION_UP, lets the
        // long-press timeout fire. A tap instead ends 50 ms after the down event.
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        else list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /** Waits for one more "Assets updated" than the count given. */
    static void updated(int before) {
        // Waits until the total number of toasts shown passes the given count, then checks the
        // newest one. Callers pass the count they saw before the action.
        idleUntil(() -> ShadowToast.shownToastCount() > before);
        assertEquals("Assets updated", ShadowToast.getTextOfLatestToast());
    }

    private MainActivity openHome(boolean autoRefresh) {
        signIn("admin", "admin123");
        bindableService(app);
        // Preferences are kept in a file named after the user, so these go in "admin". commit
        // writes at once, so the activity built on the next line reads them. With dash_at_start
        // false, home() later finds the HomeFragment in the container.
        app.getSharedPreferences("admin", Context.MODE_PRIVATE).edit().putBoolean("dash_at_start", false)
                .putBoolean("auto_refresh", autoRefresh).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first refresh's toast must be seen here, because tests with refresh on count later
        // toasts starting from 1.
        if (autoRefresh) updated(0);
        return main;
    }

    static HomeFragment home(MainActivity main) {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String counts(HomeFragment home) {
        StringBuilder s = new StringBuilder();
        // Joins the texts of the count views with single spaces, in card order, giving for example
        // six numbers such as "4 1 1 0 1 1".
        for (TextView v : home.countViews) s.append(v.getText()).append(' ');
        return s.toString().trim();
    }

    static String names(HomeFragment home) {
        // Idles first so that filter or adapter changes are laid out before rows are read. Each
        // name is followed by '|', so an empty list gives "".
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < home.recyclerView.getChildCount(); i++)
            s.append(((TextView) home.recyclerView.getChildAt(i).findViewById(R.id.asset_name)).getText()).append('|');
        return s.toString();
    }

    @Test
    public void statusCardsFilterSearchAndAddresses() {
        MainActivity main = openHome(true);
        HomeFragment home = home(main);
        assertEquals("4 1 1 0 1 1", counts(home));
        assertEquals("DL 01 AB 1234|HR 26 TK 7788|DL 5S BK 3030|Field Agent Ravi|", names(home));
        // Card 1 narrows the list to the single asset that its count of 1 promises. Card 0 then
        // shows all four again.
        home.cards[1].performClick();
        assertEquals("HR 26 TK 7788|", names(home));
        home.cards[0].performClick();

        SearchView search = (SearchView) menu(main).findItem(R.id.search).getActionView();
        // The search ignores case: "dl" matches both plates that start with DL.
        search.setQuery("dl", false);
        assertEquals("DL 01 AB 1234|DL 5S BK 3030|", names(home));
        home.cards[2].performClick();        // the status filter keeps applying with the search
        search.setQuery("DL 5", false);
        assertEquals("DL 5S BK 3030|", names(home));
        search.setQuery("Ravi", false);
        assertEquals("", names(home));

        home.cards[0].performClick();
        assertEquals(4, home.adapter.getItemCount());
        names(home);
        // Addresses start hidden. The show_address menu item both reveals them and stores the
        // choice under show_address in this user's preferences.
        assertEquals(View.GONE, home.recyclerView.getChildAt(0).findViewById(R.id.address).getVisibility());
        menu(main).performIdentifierAction(R.id.show_address, 0);
        names(home);
        TextView address = home.recyclerView.getChildAt(0).findViewById(R.id.address);
        assertEquals(View.VISIBLE, address.getVisibility());
        assertEquals("Head Office", address.getText().toString());
        assertTrue(menu(main).findItem(R.id.show_address).isChecked());
        assertTrue(app.getSharedPreferences("admin", Context.MODE_PRIVATE).getBoolean("show_address", false));
    }

    @Test
    public void autoRefreshShowsWhatChangesOnTheServer() {
        MainActivity main = openHome(true);
        HomeFragment home = home(main);
        // The last value of a report, 50 here, is what row 1 later shows as its speed.
        server.report(2, 28.47, 77.04, 4, 50);
        server.report(3, 28.54, 77.40, 1, 0);
        // The default interval is 10 seconds, as the dialog's prefilled "10.0" shows later. After
        // 9 seconds nothing has changed yet, and one more second brings the second toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals("4 1 1 0 1 1", counts(home));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        updated(1);
        assertEquals("4 1 0 0 2 1", counts(home));
        home.cards[4].performClick();
        assertEquals("DL 01 AB 1234|HR 26 TK 7788|", names(home));
        TextView speed = home.recyclerView.getChildAt(1).findViewById(R.id.speed);
        assertEquals("50", speed.getText().toString());
    }

    /** Plays a pull on a swipe-to-refresh layout. */
    static void pull(SwipeRefreshLayout layout) {
        // Sets the spinner first, as a real pull does. It then reads the layout's private
        // mListener by reflection and calls it, so no drag gesture has to be played.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(layout, "mListener")).onRefresh();
    }

    @Test
    public void pullToRefreshOnceAndExpiredSession() {
        MainActivity main = openHome(false);
        HomeFragment home = home(main);
        // With auto refresh off, no service connection is held at start.
        assertFalse(home.serviceBound);
        server.report(3, 28.54, 77.40, 4, 35);
        pull(home.swipeRefresh);
        updated(0);
        assertEquals("4 1 0 0 2 1", counts(home));
        assertFalse(home.swipeRefresh.isRefreshing());
        assertFalse(home.serviceBound);           // a single refresh lets the service go

        // Once the server ends admin's sessions, the next pull must finish MainActivity and start
        // LoginActivity. idleUntil waits for the finish, since it follows the refresh's answer.
        server.endSessions("admin");
        pull(home.swipeRefresh);
        idleUntil(main::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshIntervalDialog() {
        MainActivity main = openHome(true);
        HomeFragment home = home(main);
        menu(main).performIdentifierAction(R.id.auto_refresh, 0);          // off
        assertFalse(home.serviceBound);
        menu(main).performIdentifierAction(R.id.auto_refresh, 0);          // on: asks for the interval
        // Turning refresh back on does not bind straight away. It first asks for the interval in
        // seconds, prefilled with the current 10.0.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Refresh Interval(in seconds)", shadowOf(ask).getTitle().toString());
        EditText input = (EditText) shadowOf(ask).getView();
        assertEquals("10.0", input.getText().toString());
        // Each entry (empty, negative, without a leading digit, not a number) must raise an
        // "Invalid input!" dialog. ask.show() reopens the interval dialog for the next try,
        // because the positive button dismisses it.
        for (String bad : new String[] {"", "-1", ".5", "abc"}) {
            input.setText(bad);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Invalid input!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ask.show();
        }
        // After only rejected entries, refresh stays unbound.
        assertFalse(home.serviceBound);
        shadowOf((Application) app).setUnbindServiceShouldThrowIllegalArgument(true);   // as the system does for an unbound connection
        menu(main).performIdentifierAction(R.id.auto_refresh, 0);          // off again while unbound
        shadowOf((Application) app).setUnbindServiceShouldThrowIllegalArgument(false);

        menu(main).performIdentifierAction(R.id.auto_refresh, 0);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("2.5");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // 2.5 seconds is stored as 2500 ms. The next toast comes from the refresh that starts on
        // binding, and a later report shows after exactly one 2500 ms interval.
        assertEquals(2500, app.getSharedPreferences("admin", Context.MODE_PRIVATE).getLong("auto_refresh_interval", 0));
        updated(1);
        server.report(2, 28.47, 77.04, 4, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        updated(2);
        assertEquals("4 0 1 0 2 1", counts(home));
    }

    @Test
    public void rowTapTracksAndLongPressRefreshesTheAddress() throws Exception {
        // Written before openHome, so addresses show from the first layout.
        app.getSharedPreferences("admin", Context.MODE_PRIVATE).edit().putBoolean("show_address", true).commit();
        MainActivity main = openHome(false);
        HomeFragment home = home(main);
        names(home);
        TextView address = home.recyclerView.getChildAt(2).findViewById(R.id.address);
        // With no named place at that spot, row 2's address is its coordinates to five decimals.
        assertEquals("28.53550, 77.39100", address.getText().toString());
        shadowOf(main).clearNextStartedActivities();
        press(home.recyclerView, 3, false);                                  // subscription expired: nothing opens
        assertNull(shadowOf(main).getNextStartedActivity());
        press(home.recyclerView, 1, false);
        Intent track = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), track.getComponent().getClassName());
        // Row 1 is asset 2, which is passed on as the asset_id extra.
        assertEquals(2, track.getIntExtra("asset_id", -1));

        synchronized (server) {
            // A place at row 2's exact coordinates, so refreshing that row's address should now
            // give this name.
            server.list("pois").put(new JSONObject().put("id", 99).put("customer", 1).put("name", "Noida Stand").put("lat", 28.5355).put("lng", 77.391));
        }
        // A long press opens a list dialog whose first item refreshes the address. idleUntil waits
        // until the row shows the new name.
        press(home.recyclerView, 2, true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Refresh Address", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        idleUntil(() -> ((TextView) home.recyclerView.getChildAt(2).findViewById(R.id.address)).getText().toString().equals("Noida Stand"));

        synchronized (server) {
            server.byId("pois", 99).put("name", "Noida Gate");                // the place changed: a refresh asks again
        }
        press(home.recyclerView, 2, true);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idleUntil(() -> ((TextView) home.recyclerView.getChildAt(2).findViewById(R.id.address)).getText().toString().equals("Noida Gate"));
    }

    @Test
    public void openedForOneAssetTracksItOnce() {
        signIn("admin", "admin123");
        bindableService(app);
        // The track flag with asset_id 2 makes MainActivity start TrackActivity for that asset
        // right after setup.
        Intent intent = new Intent(app, MainActivity.class).putExtra("track", true).putExtra("asset_id", 2);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        Intent track = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackActivity.class.getName(), track.getComponent().getClassName());
        assertEquals(2, track.getIntExtra("asset_id", -1));
        shadowOf(main).clearNextStartedActivities();
        controller.pause().stop().restart().start().resume();               // back from tracking
        // Coming back must not start tracking again, and neither must switching to the dashboard
        // and back to home. Each 300 ms idle lets a fragment switch finish.
        assertNull(shadowOf(main).getNextStartedActivity());
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_dashboard));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_home));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(home(main) instanceof HomeFragment);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
