package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DashboardFragmentTest extends ServerTestBase {
    private MainActivity open() {
        signIn("admin", "admin123");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void statusPieAndTotal() {
        MainActivity main = open();
        idleUntil(() -> shown(main) instanceof DashboardFragment && ((DashboardFragment) shown(main)).totalAssets.length() > 0);
        DashboardFragment dash = (DashboardFragment) shown(main);
        assertEquals("4", dash.totalAssets.getText().toString());
        assertEquals(4, dash.pieChart.getData().getDataSets().get(0).getEntryCount());
    }
}
