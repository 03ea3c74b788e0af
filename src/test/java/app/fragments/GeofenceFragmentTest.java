/*
 * Drives the geofence screen against the test server's fence list. Helpers open the screen and
 * wait for both saved circles, find a fence's marker through the marker's tagged circle, read
 * fences back from the server's data, submit the form, and confirm a delete. `snackbar` scans the
 * window for the newest snackbar text and then waits for it to leave, so the next message can be
 * read. The tests cover showing fences, device turns while loading or while another section is
 * open, adding by map tap, asset or typed centre, editing by drag and fields, rejecting bad input,
 * failed saves that leave the map unchanged, and the map layer menu after returning.
 */
package app.fragments;

import static app.fragments.AlertHistoryFragmentTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.MainActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class GeofenceFragmentTest extends ServerTestBase {
    private MainActivity main;

    private GeofenceFragment openFences() {
        signIn("admin", "admin123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navView.getMenu().performIdentifierAction(R.id.nav_geofences, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        GeofenceFragment f = (GeofenceFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The screen is ready only once a map exists and both server fences have been drawn as
        // circles.
        idleUntil(() -> f.map != null && f.map.circles.size() == 2);
        return f;
    }

    /** The text of the newest snackbar on the screen; then lets it time out, as a snackbar shown meanwhile waits in a queue that holds it only weakly. */
    private String snackbar() {
        // Lets the last action's snackbar appear before the view tree is searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        TextView[] last = {null};
        find(main.getWindow().getDecorView(), last);
        if (last[0] == null) return null;
        // Waits at most 20 × 250 ms = 5 s for the snackbar to detach. Returns its text even if it
        // is still attached after that.
        for (int i = 0; i < 20 && last[0].isAttachedToWindow(); i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return last[0].getText().toString();
    }

    /**
     * Depth-first walk of the whole tree. A later match in tree order replaces an earlier one, so
     * the snackbar added last wins. The one-element array carries the result out of the recursion.
     */
    private static void find(View v, TextView[] last) {
        if (v.getId() == com.google.android.material.R.id.snackbar_text) last[0] = (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), last);
    }

    private static Marker marker(GeofenceFragment f, String name) {
        for (Marker m : f.map.markers)
            if (m.getTag() instanceof Circle && name.equals(((app.data.NamedPlace) ((Circle) m.getTag()).getTag()).name)) return m;
        return null;
    }

    /**
     * Returns the server's own JSON object for the fence, or null when no fence has that name.
     * Reads are done under the server's lock.
     */
    private JSONObject fence(String name) {
        synchronized (server) {
            for (int i = 0; i < server.data.optJSONArray("geofences").length(); i++)
                if (server.data.optJSONArray("geofences").optJSONObject(i).optString("name").equals(name)) return server.data.optJSONArray("geofences").optJSONObject(i);
        }
        return null;
    }

    private void submit(GeofenceFragment f) {
        f.getView().findViewById(R.id.geofence_submit).performClick();
        // Waits until the newest dialog, which must be the progress dialog the submit shows, has
        // closed. Any other dialog being newest makes the cast throw.
        idleUntil(() -> !((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    private void confirmDelete(GeofenceFragment f) {
        f.deleteButton.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure want to delete " + f.selectedFence.name + "?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a dialog newer than the confirmation, the progress shown by the delete, to
        // close.
        idleUntil(() -> ShadowDialog.getLatestDialog() != confirm && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsTheServersFencesWithTheirCircles() {
        GeofenceFragment f = openFences();
        assertEquals(2, f.map.markers.size());
        assertEquals(300, ((Circle) marker(f, "Head Office").getTag()).radius, 0);
        assertEquals(500, ((Circle) marker(f, "Gurgaon Depot").getTag()).radius, 0);
        assertEquals(new LatLng(28.4595, 77.0266), ((Circle) marker(f, "Gurgaon Depot").getTag()).center);
        // the camera fits both centres
        LatLng target = f.map.getCameraPosition().target;
        // Only the latitude is checked: with both fences in view, the camera's centre lies between
        // their latitudes.
        assertTrue(target.latitude > 28.4595 && target.latitude < 28.6315);
    }

    @Test
    public void aTurnOfTheDeviceWhileTheFencesLoadShowsThemOnTheNewScreen() {
        signIn("admin", "admin123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        android.app.Dialog loading;
        // Holding the server's lock stops its data from being read until the activity has been
        // recreated. The loading dialog is captured first so the test can check that it closes on
        // the new screen.
        synchronized (server) {                                              // the list is still on its way
            controller.get().navView.getMenu().performIdentifierAction(R.id.nav_geofences, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            loading = ShadowDialog.getLatestDialog();
            controller.recreate();
        }
        GeofenceFragment f = (GeofenceFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        idleUntil(() -> !loading.isShowing() && f.map != null && f.map.circles.size() == 2 && loaded());
    }

    @Test
    public void turnedTwiceWhileAnotherSectionIsOpenTheFencesComeBack() {
        signIn("admin", "admin123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceMessagesFragmentTest.goTo(controller.get(), R.id.nav_geofences);
        ServiceMessagesFragmentTest.goTo(controller.get(), R.id.nav_settings);
        // Two recreations while settings is on top. Back must still bring the geofence screen
        // back, with its circles reloaded.
        controller.recreate();
        controller.recreate();
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idleUntil(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof GeofenceFragment);
        GeofenceFragment f = (GeofenceFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        idleUntil(() -> f.map != null && f.map.circles.size() == 2 && loaded());
    }

    @Test
    public void addByMapTapOrAssetPositionThenEditOrDeleteAtOnce() {
        GeofenceFragment f = openFences();
        f.addButton.performClick();
        // Calls the map's click listener directly, as a tap on the map would. The new fence's
        // radius field starts at 50.
        f.map.onMapClickListener.onMapClick(new LatLng(28.5, 77.1));
        assertEquals("50.0", f.radiusInput.getText().toString());
        // an empty name is refused by the app's own check
        f.getView().findViewById(R.id.geofence_submit).performClick();
        assertEquals("Please provide valid inputs!", snackbar());

        // the centre taken from an asset's position instead
        f.getView().findViewById(R.id.fence_center_from_asset).performClick();
        // Picking row 1 of the asset list copies that asset's position into the centre fields. Its
        // latitude equals the depot fence's centre.
        tapRow(f.getView().findViewById(R.id.asset_selector_list), 1);
        assertEquals("28.4595", f.latInput.getText().toString());
        f.nameInput.setText("Gurgaon Gate");
        f.radiusInput.setText("120");
        submit(f);
        assertEquals("Success! Fence created.", snackbar());
        JSONObject saved = fence("Gurgaon Gate");
        assertEquals(120, saved.optDouble("radius"), 0);
        assertEquals(77.0266, saved.optDouble("lng"), 0);
        // The created fence is drawn at once, making three circles.
        assertEquals(3, f.map.circles.size());

        // the new fence is edited and deleted under the id the server gave it
        f.map.onMarkerClickListener.onMarkerClick(marker(f, "Gurgaon Gate"));
        assertEquals("Edit Gurgaon Gate", f.headingView.getText().toString());
        f.radiusInput.setText("150");
        submit(f);
        assertEquals("Success! Fence updated.", snackbar());
        assertEquals(150, fence("Gurgaon Gate").optDouble("radius"), 0);
        f.map.onMarkerClickListener.onMarkerClick(marker(f, "Gurgaon Gate"));
        confirmDelete(f);
        assertEquals("Success! Fence removed.", snackbar());
        assertNull(fence("Gurgaon Gate"));
        assertNull(marker(f, "Gurgaon Gate"));
        assertEquals(2, f.map.circles.size());

        // After a delete the add form takes a typed centre. The saved coordinates and the new
        // circle's centre must both match the typed values.
        f.addButton.performClick();                                          // the centre typed in
        f.nameInput.setText("Typed Gate");
        f.latInput.setText("28.6");
        f.lngInput.setText("77.2");
        f.radiusInput.setText("80");
        submit(f);
        assertEquals("Success! Fence created.", snackbar());
        assertEquals(28.6, fence("Typed Gate").optDouble("lat"), 0);
        assertEquals(new LatLng(28.6, 77.2), ((Circle) marker(f, "Typed Gate").getTag()).center);
    }

    @Test
    public void editByMarkerTapDragAndFields() {
        GeofenceFragment f = openFences();
        Marker office = marker(f, "Head Office");
        f.map.onMarkerClickListener.onMarkerClick(office);
        // Selecting a fence makes its marker draggable and fills the form.
        assertTrue(office.draggable);
        assertEquals("Head Office", f.nameInput.getText().toString());
        office.setPosition(new LatLng(28.64, 77.22));
        // The end of a drag copies the marker's position into the fields and moves the circle's
        // centre.
        f.map.onMarkerDragListener.onMarkerDragEnd(office);
        assertEquals("28.64", f.latInput.getText().toString());
        assertEquals(new LatLng(28.64, 77.22), ((Circle) office.getTag()).center);
        // a bad number is refused and the field restored
        f.radiusInput.setText("abc");
        assertEquals("Please enter a valid value!", snackbar());
        assertEquals("300.0", f.radiusInput.getText().toString());
        f.nameInput.setText("Head Office East");
        f.radiusInput.setText("350");
        submit(f);
        assertEquals("Success! Fence updated.", snackbar());
        JSONObject saved = fence("Head Office East");
        assertEquals(28.64, saved.optDouble("lat"), 0);
        assertEquals(350, saved.optDouble("radius"), 0);
        assertEquals(350, ((Circle) office.getTag()).radius, 0);
        assertEquals(new LatLng(28.64, 77.22), office.getPosition());
    }

    @Test
    public void aFieldCanBeClearedAndANegativeCoordinateTyped() {
        GeofenceFragment f = openFences();
        Marker depot = marker(f, "Gurgaon Depot");
        f.map.onMarkerClickListener.onMarkerClick(depot);
        // Emptying a field is allowed and is not restored, so a user can clear it and type again.
        f.lngInput.setText("");
        f.radiusInput.setText("");
        assertEquals("", f.radiusInput.getText().toString());
        // Keys are appended one by one, so the check also sees the lone "-" on the way. The marker
        // follows each accepted value and ends at -77.5.
        for (char key : "-77.5".toCharArray()) f.lngInput.append(String.valueOf(key));
        assertEquals("-77.5", f.lngInput.getText().toString());
        assertEquals(new LatLng(28.4595, -77.5), depot.getPosition());
    }

    @Test
    public void failedEditOrDeleteLeavesTheSavedFenceOnTheMap() {
        GeofenceFragment f = openFences();
        Marker depot = marker(f, "Gurgaon Depot");
        f.map.onMarkerClickListener.onMarkerClick(depot);
        // A radius of 0 passes the form's own check, but the update fails with an error.
        f.radiusInput.setText("0");
        submit(f);
        assertEquals("Error! operation failed.", snackbar());
        // Leaving the edit puts the circle back to its saved radius of 500.
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(500, ((Circle) depot.getTag()).radius, 0);

        // With the session ended, the delete fails. The marker and both circles must stay.
        server.endSessions("admin");
        f.map.onMarkerClickListener.onMarkerClick(depot);
        confirmDelete(f);
        assertEquals("Error! operation failed.", snackbar());
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(f.map.markers.contains(depot));
        assertEquals(2, f.map.circles.size());
    }

    @Test
    public void backFromAnotherSectionTheLayersChangeTheNewMap() {
        GeofenceFragment f = openFences();
        GoogleMap first = f.map;
        f.mapLayerButton.performClick();
        // The popup is closed before leaving, so that only the layer menu on the returned screen
        // is used below.
        f.mapLayerMenu.popupWindow.dismiss();
        ServiceMessagesFragmentTest.goTo(main, R.id.nav_settings);
        main.getOnBackPressedDispatcher().onBackPressed();
        // Coming back builds a new map. The layer button must act on it, and satellite sets the
        // hybrid map type.
        idleUntil(() -> f.map != first && f.map.circles.size() == 2);
        f.mapLayerButton.performClick();
        f.mapLayerMenu.satelliteButton.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, f.map.mapType);
    }
}
