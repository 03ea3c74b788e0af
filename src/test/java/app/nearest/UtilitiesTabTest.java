/*
 * Gives Utilities-tab tests one entry point and a few screen helpers. openTab signs in against the
 * test server, turns off the dashboard start screen and wires the asset update service's binder.
 * It then starts MainActivity, picks Utilities from the drawer, selects the tab with the given
 * title and returns that tab's child fragment. The activity is kept in main, so snackbar() and the
 * taps only make sense after openTab has run.
 */
package app.nearest;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.MainActivity;
import com.renretia.gps.services.AssetsUpdateService;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Opens a Utilities tab as a user does: signed in, MainActivity, the drawer's Utilities item, the tab. */
public abstract class UtilitiesTabTest extends ServerTestBase {
    protected MainActivity main;

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T openTab(String user, String password, String title) {
        signIn(user, password);
        // the start screen set to the asset list (a user setting), so no dashboard loads run alongside
        app.getSharedPreferences(user, android.content.Context.MODE_PRIVATE).edit().putBoolean("dash_at_start", false).commit();
        // Robolectric does not start bound services by itself; this hands any bindService call for
        // AssetsUpdateService the binder of a real service instance created here, so
        // MainActivity's binding connects.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, AssetsUpdateService.class),
                Robolectric.setupService(AssetsUpdateService.class).onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Empties the intents recorded so far, so a later getNextStartedActivity sees only what
        // the tab starts.
        shadowOf(main).clearNextStartedActivities();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_utilities, 0);
        // The paused main looper runs the drawer action's work only when its clock advances; 300
        // ms also lets delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Fragment utilities = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        TabLayout tabs = utilities.requireView().findViewById(R.id.utilities_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // A tab with no text compares as "null" and so never matches a real title; when no tab
            // matches, the method returns null.
            if (!title.equals(String.valueOf(tabs.getTabAt(i).getText()))) continue;
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            // Assumes the child fragment for tab i is tagged "f" plus i.
            return (T) utilities.getChildFragmentManager().findFragmentByTag("f" + i);
        }
        return null;
    }

    protected static org.robolectric.shadows.ShadowLooper shadowOfMain() {
        return shadowOf(Looper.getMainLooper());
    }

    /** Taps the row at the adapter position as a finger does (down and up on its centre). */
    protected static void tapRow(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is scrolled here, so the row must already be laid out; a position off screen
        // gives a null holder and this line throws.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar on screen, or null. */
    protected String snackbar() {
        TextView text = main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
