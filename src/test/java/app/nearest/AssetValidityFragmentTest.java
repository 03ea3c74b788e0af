/*
 * Tests of the asset validity list in the utilities tabs. Each row shows an asset's name and its
 * subscription end from the test server, the list follows whichever user signed in, and a reopened
 * screen's adapter feeds only its own RecyclerView.
 */
package app.nearest;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.AssetRegistry;
import app.data.ServerClient;

import com.renretia.gps.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AssetValidityFragmentTest extends UtilitiesTabTest {
    @Test
    public void eachAssetShowsItsSubscriptionEndOrTheMarkWhenUnset() throws Exception {
        long end;
        synchronized (server) {
            // Removing asset 4's expiry makes its row, the fourth, show the placeholder instead of
            // a date.
            server.byId("assets", 4).remove("expiry");
            end = server.byId("assets", 2).getLong("expiry");
        }
        RecyclerView list = openTab("admin", "admin123", "ASSET VALIDITY").requireView().findViewById(R.id.asset_validity_list);
        shadowOfMain().idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("HR 26 TK 7788 " + ServerClient.formatDate(end), row(list, 1));
        assertEquals("Field Agent Ravi -- -- ----", row(list, 3));
    }

    @Test
    public void aNewSignInShowsTheNewUsersAssets() {
        openTab("admin", "admin123", "ASSET VALIDITY");
        main.finish();
        // Clearing the registry's cache makes the next sign-in fetch the viewer's assets instead
        // of reusing the admin's.
        AssetRegistry.clearCache();
        RecyclerView list = openTab("viewer", "viewer123", "ASSET VALIDITY").requireView().findViewById(R.id.asset_validity_list);
        shadowOfMain().idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // The first 13 characters are the plate; the rest is the validity text.
        assertEquals("DL 01 AB 1234", row(list, 0).substring(0, 13));
    }

    @Test
    public void aReopenedScreensListIsTheOnlyOneItsAdapterFeeds() {
        openTab("admin", "admin123", "ASSET VALIDITY");
        main.finish();
        RecyclerView list = openTab("admin", "admin123", "ASSET VALIDITY").requireView().findViewById(R.id.asset_validity_list);
        // mObservable is RecyclerView.Adapter's private registry of attached lists; exactly one
        // observer means the finished screen's list no longer hangs on this adapter.
        Object observable = ReflectionHelpers.getField(list.getAdapter(), "mObservable");
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(observable, "mObservers")).size());
    }

    private static String row(RecyclerView list, int position) {
        android.view.View v = list.findViewHolderForAdapterPosition(position).itemView;
        // The name and validity texts are joined with a space, the form the assertions compare
        // against.
        return ((TextView) v.findViewById(R.id.avl_name)).getText() + " " + ((TextView) v.findViewById(R.id.avl_validity)).getText();
    }
}
