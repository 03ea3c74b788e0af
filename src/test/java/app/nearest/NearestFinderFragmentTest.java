/*
 * Tests of the nearest finder tab and its map. A source is chosen in the selector: option 0 is an
 * asset from a list, 1 the device location, 2 a tap on the map. The confirm button asks for the
 * assets ranked by distance, and tapping a ranked row draws the route to it with start and end
 * markers. Rows read as "name : distance KM", and the helpers split them on that form. Other tests
 * cover the location-off dialog, a cleared source, and a source asset that leaves nothing to rank.
 */
package app.nearest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.renretia.gps.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import server.ReplacementServer;

public class NearestFinderFragmentTest extends UtilitiesTabTest {
    private NearestFinderFragment finder;

    @Test
    public void theAssetsNearestToAnAssetAreListedAndTheRouteToOneIsDrawn() {
        open();
        chooseSource(0);
        tapRow(finder.requireView().findViewById(R.id.asset_selector_list), 0);
        assertEquals("DL 01 AB 1234", finder.sourceSelector.getText().toString());
        // With an asset as the source, only the other three are ranked; the location sources below
        // give four rows.
        findNearest(3);
        assertEquals("Field Agent Ravi", name(0));
        assertEquals("DL 5S BK 3030", name(1));
        assertEquals("HR 26 TK 7788", name(2));
        // The expected kilometres come from the test server's own distance function between the
        // source asset and the first ranked asset; 0.01 allows for the rounding in the row text.
        double km = ReplacementServer.metres(28.632, 77.216, 28.7041, 77.1025) / 1000;
        assertEquals(km, distance(0), 0.01);
        assertTrue(distance(0) < distance(1) && distance(1) < distance(2));

        tapRow(finder.assetList, 1);
        // Waits for two polylines; the first holds the two-point route from the source to the
        // tapped asset.
        idleUntil(() -> finder.map.polylines.size() == 2);
        List<LatLng> path = finder.map.polylines.get(0).getPoints();
        assertEquals(2, path.size());
        assertEquals(28.632, path.get(0).latitude, 1e-5);
        assertEquals(77.216, path.get(0).longitude, 1e-5);
        assertEquals(28.5355, path.get(1).latitude, 1e-5);
        assertEquals(77.391, path.get(1).longitude, 1e-5);
        assertEquals(new LatLng(28.5355, 77.391), finder.endMarker.getPosition());
        assertEquals(new LatLng(28.632, 77.216), finder.startMarker.getPosition());
    }

    @Test
    public void theDevicesLocationOrAMapTapIsTheSource() {
        // The permission, an enabled GPS and a last known fix let option 1 take the device
        // position.
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = gps(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.5360);
        here.setLongitude(77.3900);
        here.setTime(System.currentTimeMillis());
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        open();
        chooseSource(1);
        assertEquals(new LatLng(28.5360, 77.3900), finder.sourceMarker.getPosition());
        findNearest(4);
        // The fix lies next to DL 5S BK 3030's position, which therefore ranks first.
        assertEquals("DL 5S BK 3030", name(0));

        chooseSource(2);
        // Option 2 waits for a map tap; calling the click listener directly stands in for it.
        finder.map.onMapClickListener.onMapClick(new LatLng(28.46, 77.03));
        findNearest(4);
        assertEquals("HR 26 TK 7788", name(0));
    }

    @Test
    public void locationOffOrNoSourceGiveTheCodesMessages() {
        gps(false);
        open();
        chooseSource(1);
        AlertDialog enable = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enable Location!", shadowOf(enable).getTitle().toString());
        // With location off no source is set, so the selector keeps its default text.
        assertEquals(app.getString(R.string.select_source), finder.sourceSelector.getText().toString());
        enable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOfMain().idle();
        // The dialog's positive button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());

        chooseSource(2);
        finder.map.onMapClickListener.onMapClick(new LatLng(28.46, 77.03));
        // Opening the selector again and cancelling it clears the map-tap source, so confirm must
        // report that none is chosen.
        finder.sourceSelector.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        finder.confirmButton.performClick();
        idleUntil(() -> "Source location not selected".equals(snackbar()));
    }

    @Test
    public void aRowTappedAfterTheSourceWasClearedAsksForASource() {
        open();
        chooseSource(2);
        finder.map.onMapClickListener.onMapClick(new LatLng(28.46, 77.03));
        findNearest(4);
        finder.sourceSelector.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        // A ranked row tapped after the source was cleared must report the missing source instead
        // of drawing a route.
        tapRow(finder.assetList, 0);
        idleUntil(() -> "Source location not selected".equals(snackbar()));
    }

    @Test
    public void anAccountsOnlyAssetAsSourceLeavesNothingToRank() {
        open("overdue", "overdue123");
        chooseSource(0);
        tapRow(finder.requireView().findViewById(R.id.asset_selector_list), 0);
        finder.confirmButton.performClick();
        // The chosen asset is the only one, so the request fails with a snackbar and the list
        // never gets an adapter.
        idleUntil(() -> "Could not get data".equals(snackbar()));
        assertEquals(null, finder.assetList.getAdapter());
    }

    private void open() {
        open("admin", "admin123");
    }

    private void open(String user, String password) {
        finder = openTab(user, password, "NEAREST FINDER");
        // The map is set up asynchronously, and map taps and routes need it.
        idleUntil(() -> finder.map != null);
    }

    private ShadowLocationManager gps(boolean on) {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return gps;
    }

    private void chooseSource(int option) {
        finder.sourceSelector.performClick();
        // The source dialog's item is picked by index, then the main looper runs what the choice
        // posts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        shadowOfMain().idle();
    }

    private void findNearest(int rows) {
        assertEquals(View.VISIBLE, finder.confirmButton.getVisibility());
        Object before = finder.assetList.getAdapter();
        finder.confirmButton.performClick();
        // Each confirm installs a new adapter, so the wait compares against the previous one by
        // identity; a count check alone could pass on stale rows.
        idleUntil(() -> finder.assetList.getAdapter() != before);
        assertEquals(rows, finder.assetList.getAdapter().getItemCount());
    }

    private String row(int position) {
        shadowOfMain().idle();
        return ((TextView) finder.assetList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.nearest_asset_text)).getText().toString();
    }

    private String name(int position) {
        // For "DL 5S BK 3030 : 12.34 KM" the name is the text before " : ".
        return row(position).split(" : ")[0];
    }

    private double distance(int position) {
        // The same row gives 12.34 once " KM" is dropped from the part after " : ".
        return Double.parseDouble(row(position).split(" : ")[1].replace(" KM", ""));
    }
}
