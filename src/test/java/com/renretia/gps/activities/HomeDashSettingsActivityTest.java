/*
 * Tests the Home and Dashboard settings screen. Its switches and dialogs write to the signed-in
 * user's preferences. A newly built MainActivity reads those preferences: the dashboard fragment
 * for the dashboard options, the home fragment for the home options. Reopening the settings screen
 * shows the stored values. The second test checks the refresh interval's lower limit, its long
 * storage, and that its row opens nothing once auto refresh is off.
 */
package com.renretia.gps.activities;

import static com.renretia.gps.activities.GeneralSettingsActivityTest.enter;
import static com.renretia.gps.activities.GeneralSettingsActivityTest.fromSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.services.AssetsUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import app.fragments.DashboardFragment;
import app.fragments.HomeFragment;

public class HomeDashSettingsActivityTest extends ServerTestBase {

    static String text(HomeDashSettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void choicesAreStoredAndTakeEffect() {
        signIn("admin", "admin123");
        HomeDashSettingsActivity s = fromSettings(R.id.settings_home_and_dash, HomeDashSettingsActivity.class);
        s.findViewById(R.id.hds_dash_distance_switch).performClick();
        s.findViewById(R.id.hds_dash_working_switch).performClick();
        s.findViewById(R.id.hds_dash_working_source_wrap).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("Moving", text(s, R.id.hds_dash_working_source_desc));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The looper is idled so the first fragment has been added before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DashboardFragment dash = (DashboardFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(View.VISIBLE, dash.requireView().findViewById(R.id.dash_distance_wrap).getVisibility());
        assertEquals(View.VISIBLE, dash.requireView().findViewById(R.id.dash_working_hours_wrap).getVisibility());
        // After the two switch taps, the distance and working-hours sections show and the alerts
        // section is hidden.
        assertEquals(View.GONE, dash.requireView().findViewById(R.id.dash_alerts_wrap).getVisibility());
        assertEquals(3, app.getSharedPreferences("admin", Context.MODE_PRIVATE).getInt("dash_wh_source", 0));

        // Turning the dashboard-first switch off makes the next MainActivity open HomeFragment
        // instead.
        s.findViewById(R.id.hds_dash_as_first_screen_switch).performClick();
        s.findViewById(R.id.hds_home_show_address_switch).performClick();
        s.findViewById(R.id.hds_home_auto_refresh_interval_wrap).performClick();
        enter("45");
        assertEquals("45 seconds", text(s, R.id.hds_home_auto_refresh_interval_desc));
        // The home screen binds AssetsUpdateService, so Robolectric is given the service's binder
        // for that bind to connect.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(new ComponentName(app, AssetsUpdateService.class),
                Robolectric.setupService(AssetsUpdateService.class).onBind(null));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(home.showAddress && home.autoRefresh);
        // The interval is stored in milliseconds: 45 seconds becomes 45000.
        assertEquals(45000, home.refreshInterval);

        s.findViewById(R.id.hds_home_auto_refresh_switch).performClick();
        // A fresh screen must show auto refresh off, along with the stored interval and source.
        HomeDashSettingsActivity reopened = Robolectric.buildActivity(HomeDashSettingsActivity.class).setup().get();
        assertFalse(((Checkable) reopened.findViewById(R.id.hds_home_auto_refresh_switch)).isChecked());
        assertEquals("45 seconds", text(reopened, R.id.hds_home_auto_refresh_interval_desc));
        assertEquals("Moving", text(reopened, R.id.hds_dash_working_source_desc));
    }

    @Test
    public void intervalIsAtLeastTenSecondsAndOnlyEditableWithAutoRefresh() {
        signIn("viewer", "viewer123");
        HomeDashSettingsActivity s = fromSettings(R.id.settings_home_and_dash, HomeDashSettingsActivity.class);
        assertEquals("10 seconds", text(s, R.id.hds_home_auto_refresh_interval_desc));
        // Both "3" and an empty entry are raised to the 10-second minimum.
        for (String typed : new String[] {"3", ""}) {
            s.findViewById(R.id.hds_home_auto_refresh_interval_wrap).performClick();
            enter(typed);
            assertEquals("10 seconds", text(s, R.id.hds_home_auto_refresh_interval_desc));
        }
        s.findViewById(R.id.hds_home_auto_refresh_interval_wrap).performClick();
        enter("3000000");
        assertEquals("3000000 seconds", text(s, R.id.hds_home_auto_refresh_interval_desc));
        // 3000000 seconds × 1000 = 3000000000 ms, beyond int range, so it is stored as a long.
        assertEquals(3000000000L, app.getSharedPreferences("viewer", Context.MODE_PRIVATE).getLong("auto_refresh_interval", 0));
        s.findViewById(R.id.hds_home_auto_refresh_switch).performClick();
        Dialog last = ShadowDialog.getLatestDialog();
        s.findViewById(R.id.hds_home_auto_refresh_interval_wrap).performClick();
        s.findViewById(R.id.hds_dash_working_source_wrap).performClick();
        // With auto refresh off, neither row tap opened a dialog, so the latest dialog is still
        // the one from before.
        assertEquals(last, ShadowDialog.getLatestDialog());
    }
}
