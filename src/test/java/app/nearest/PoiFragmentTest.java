/*
 * Tests of the POI tab against the test server. The admin's two points of interest are listed, one
 * is added through the dialog, and one is renamed and one deleted through a row's option list,
 * after which the server's records are checked. A nameless POI is refused, and the viewer gets no
 * POI tab at all.
 */
package app.nearest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renretia.gps.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PoiFragmentTest extends UtilitiesTabTest {
    @Test
    public void poisAreListedAddedEditedAndDeleted() throws Exception {
        PoiFragment poi = openTab("admin", "admin123", "POI");
        idleUntil(() -> poi.pois.size() == 2);
        assertEquals("India Gate", rowText(poi, 0));

        poi.requireView().findViewById(R.id.add_poi_button).performClick();
        fill("Kashmere Gate ISBT", "28.6675", "77.2280");
        idleUntil(() -> poi.pois.size() == 3);
        assertEquals("Kashmere Gate ISBT", rowText(poi, 2));

        tapRow(poi.poiList, 0);
        // Option 0 of the row's list edits the POI.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        // Only the name changes; the nulls keep the latitude and longitude already in the dialog.
        fill("India Gate Lawns", null, null);
        idleUntil(() -> "India Gate Lawns".equals(rowText(poi, 0)));

        tapRow(poi.poiList, 1);
        // Option 1 deletes; the tapped row 1 is the POI with id 2.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        idleUntil(() -> poi.pois.size() == 2);
        synchronized (server) {
            // Of the customer's POIs, the renamed first one and the added one remain.
            assertEquals(2, server.find("pois", p -> p.optInt("customer") == 1).size());
            assertNull(server.byId("pois", 2));
        }
    }

    @Test
    public void aPoiWithoutANameIsRefusedAndTheViewerHasNoPoiTab() {
        PoiFragment poi = openTab("admin", "admin123", "POI");
        idleUntil(() -> poi.pois.size() == 2);
        poi.requireView().findViewById(R.id.add_poi_button).performClick();
        fill("", "28.6", "77.2");
        idleUntil(() -> "Error! Name is required".equals(snackbar()));
        assertEquals(2, poi.pois.size());

        main.finish();
        // The viewer has no POI tab, so opening it by title yields null.
        assertNull(openTab("viewer", "viewer123", "POI"));
    }

    /** Types into the POI dialog's name, latitude and longitude (null keeps the text) and taps Save. */
    private void fill(String... values) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        // The dialog's view is a LinearLayout whose first three children are the name, latitude
        // and longitude fields, in that order.
        for (int i = 0; i < 3; i++) if (values[i] != null) ((EditText) fields.getChildAt(i)).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String rowText(PoiFragment poi, int position) {
        shadowOfMain().idle();
        // Rows use the platform's text1 view; the idle lays the rows out before they are looked
        // up.
        return ((TextView) poi.poiList.findViewHolderForAdapterPosition(position).itemView.findViewById(android.R.id.text1)).getText().toString();
    }
}
