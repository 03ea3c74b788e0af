/*
 * Covers the map view of the home screen, reached from the list by a toolbar item. It reads what
 * the fragment drew from the map's public fields: markers, camera, infoWindow and mapType. openMap
 * waits for two refresh toasts, one from the list and one from the map, then for the map to be
 * ready, and it keeps the activity controller so tests can recreate the activity. The tests check
 * info windows and camera fitting, focusing one asset, the layer dialog, turning auto refresh on
 * and off, and that the map rebuilt after navigation or rotation shows the right markers.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h1500dp")
public class HomeMapFragmentTest extends ServerTestBase {
    private ActivityController<MainActivity> controller;

    private MainActivity openMap() {
        signIn("admin", "admin123");
        HomeFragmentTest.bindableService(app);
        app.getSharedPreferences("admin", Context.MODE_PRIVATE).edit().putBoolean("dash_at_start", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        HomeFragmentTest.updated(0);
        // The count is taken after the list's first toast so that the map's own first refresh can
        // be told apart from it.
        int shown = ShadowToast.shownToastCount();
        HomeFragmentTest.menu(main).performIdentifierAction(R.id.show_map_view, 0);
        HomeFragmentTest.updated(shown);
        // The fragment's map field is filled later, so the test waits for it before anything reads
        // markers.
        idleUntil(() -> map(main).map != null);
        return main;
    }

    static HomeMapFragment map(MainActivity main) {
        androidx.fragment.app.Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Returns null while another fragment, such as the list or settings, is in the container.
        return f instanceof HomeMapFragment ? (HomeMapFragment) f : null;
    }

    static String info(GoogleMap map) {
        // Joins the title and snippet of the open info window with '|', the form the expectations
        // use.
        return ((TextView) map.infoWindow.findViewById(R.id.marker_title)).getText() + "|"
                + ((TextView) map.infoWindow.findViewById(R.id.marker_snippet)).getText();
    }

    @Test
    public void markersInfoWindowsFocusLayersAndBack() {
        MainActivity main = openMap();
        HomeMapFragment fragment = map(main);
        GoogleMap map = fragment.map;
        assertEquals(4, map.markers.size());
        for (Marker m : map.markers) assertNotNull(m.icon);
        Marker first = map.markers.get(0);
        first.showInfoWindow();
        // The snippet lists address, status, speed and a changing date-time, so only its start is
        // compared.
        assertTrue(info(map).startsWith("DL 01 AB 1234|Address: Head Office\nStatus: Moving\nSpeed: 42.0\nDate-Time: "));
        assertEquals(new LatLng(28.5818, 77.2088), map.camera.target);        // all markers in view

        fragment.selectAssetButton.performClick();
        // The layer button is hidden while the asset selector is open and comes back once an asset
        // is picked.
        assertEquals(View.GONE, fragment.layerButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        // Row 1 of the selector is asset 2. Picking it centres the camera on that asset at zoom 16
        // and opens its info window.
        HomeFragmentTest.press(fragment.assetSelector.listView, 1, false);
        assertEquals(2, fragment.focusedAssetId);
        assertEquals(View.VISIBLE, fragment.layerButton.getVisibility());
        assertEquals(new LatLng(28.4595, 77.0266), map.camera.target);
        assertEquals(16f, map.camera.zoom, 0);
        assertTrue(info(map).startsWith("HR 26 TK 7788|Address: "));

        fragment.layerButton.performClick();
        // Satellite switches the map to the hybrid type, stored under map_type in this user's
        // preferences. After the traffic button's click, traffic is off.
        fragment.layerDialog.satelliteButton.performClick();
        fragment.layerDialog.trafficButton.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType);
        assertFalse(map.trafficEnabled);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, app.getSharedPreferences("admin", Context.MODE_PRIVATE).getInt("map_type", 0));

        // Switching back to the list gives a HomeFragment with all four assets.
        HomeFragmentTest.menu(main).performIdentifierAction(R.id.show_list_view, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, HomeFragmentTest.home(main).adapter.getItemCount());
    }

    @Test
    public void markersFollowTheServerAndRefreshCanBeTurnedOff() {
        MainActivity main = openMap();
        HomeMapFragment fragment = map(main);
        // Asset 3 reports a new position and speed 60. Its marker is the third in the list.
        server.report(3, 28.55, 77.4, 4, 60);
        Marker marker = fragment.map.markers.get(2);
        idleUntil(() -> {                                                   // refreshed, then glides there over one interval
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return new LatLng(28.55, 77.4).equals(marker.getPosition());
        });
        marker.showInfoWindow();
        assertTrue(info(fragment.map).contains("\nStatus: Moving\nSpeed: 60.0\n"));

        Menu menu = HomeFragmentTest.menu(main);
        menu.performIdentifierAction(R.id.hmf_auto_refresh, 0);              // off
        assertFalse(fragment.serviceBound);
        menu.performIdentifierAction(R.id.hmf_auto_refresh, 0);              // on: asks for the interval
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("1e3");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Invalid input!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf((Application) app).setUnbindServiceShouldThrowIllegalArgument(true);   // as the system does for an unbound connection
        menu.performIdentifierAction(R.id.hmf_auto_refresh, 0);              // off while unbound
        // Turning refresh off while unbound must get past the unbind error and still leave the
        // item unchecked.
        assertFalse(menu.findItem(R.id.hmf_auto_refresh).isChecked());
    }

    @Test
    public void backFromAnotherSectionShowsAllOnTheNewMap() {
        MainActivity main = openMap();
        HomeMapFragment fragment = map(main);
        GoogleMap first = fragment.map;
        fragment.layerButton.performClick();
        // The layer popup is opened and dismissed before leaving, so the later click checks that
        // it still works on the rebuilt map.
        fragment.layerDialog.popupWindow.dismiss();
        ServiceMessagesFragmentTest.goTo(main, R.id.nav_settings);
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Back from settings keeps this fragment instance but gives it a new map object. The
        // fragment's own marker list must match the new map's.
        assertNotSame(first, fragment.map);
        assertEquals(4, fragment.map.markers.size());
        assertEquals(fragment.map.markers, fragment.markers);
        fragment.layerButton.performClick();
        fragment.layerDialog.satelliteButton.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, fragment.map.mapType);
    }

    @Test
    public void aFocusedAssetGoneFromTheAccountIsNotLookedForAfterARotation() throws Exception {
        MainActivity main = openMap();
        HomeMapFragment fragment = map(main);
        fragment.selectAssetButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        HomeFragmentTest.press(fragment.assetSelector.listView, 1, false);
        assertEquals(2, fragment.focusedAssetId);
        synchronized (server) {
            server.byId("assets", 2).put("customer", 2);                  // moved to another account
        }
        // Waits for the next refresh toast, so the fragment has seen the asset leave before the
        // rotation.
        int shown = ShadowToast.shownToastCount();
        idleUntil(() -> {                                                   // the next refresh
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowToast.shownToastCount() > shown;
        });
        // After recreation the focused asset is gone. The camera therefore fits the three markers
        // that remain, and their centre is checked to within 1e-9.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        GoogleMap map = map(controller.get()).map;
        assertEquals(3, map.markers.size());
        assertEquals(28.6198, map.camera.target.latitude, 1e-9);          // the three left in view
        assertEquals(77.24675, map.camera.target.longitude, 1e-9);
    }

    @Test
    public void turnedTwiceWhileAnotherSectionIsOpenTheMapComesBack() {
        MainActivity main = openMap();
        ServiceMessagesFragmentTest.goTo(main, R.id.nav_settings);
        controller.recreate();
        // Two recreations while settings is shown, followed by back, must still bring back a map
        // with all four markers.
        controller.recreate();
        controller.get().getOnBackPressedDispatcher().onBackPressed();
        idleUntil(() -> map(controller.get()) != null && map(controller.get()).map != null);
        assertEquals(4, map(controller.get()).map.markers.size());
    }
}
