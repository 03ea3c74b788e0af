/*
 * Tests of the share location tab, which lists current and live shares chosen by two type buttons.
 * It loads the live list in pages and offers per-row options to open the tracking link or delete
 * the share. Several tests hold the server lock so a request waits inside the server while the
 * user switches type, taps a row or asks again; they then check that each page lands once and
 * under the right type. idleUntilServerBusy confirms the request has arrived before the test acts,
 * and loaded() together with the row count marks a finished load.
 */
package app.nearest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.renretia.gps.R;
import com.renretia.gps.activities.ShareLocationActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import server.ReplacementServer;

public class SharedLocationFragmentTest extends UtilitiesTabTest {
    private SharedLocationFragment shares;

    @Test
    public void sharesAreListedALiveLinkOpensAndStopsAndANewShareStarts() {
        open("admin", "admin123");
        assertEquals("DL 5S BK 3030 9810044444", row(0, R.id.sli_asset_name, R.id.sli_recipient_phone));
        assertEquals("DL 01 AB 1234 Rahul", row(1, R.id.sli_asset_name, R.id.sli_recipient_name));

        showLive(2);
        assertEquals("HR 26 TK 7788 ONGOING", row(0, R.id.sli_asset_name, R.id.sli_status));
        assertEquals("DL 01 AB 1234 EXPIRED", row(1, R.id.sli_asset_name, R.id.sli_status));

        tapRow(shares.locationsList, 0);
        ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The admin gets both options; the viewer test shows Delete withheld without the
        // permission.
        assertEquals("[Open Tracking Link, Delete]", Arrays.toString(options.getItems()));
        options.clickOnItem(0);
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The tracking link is the server address followed by the share's token path.
        assertEquals(server.baseUrl() + "/shared/location/a1b2c3d4e5f6/", link.getDataString());

        tapRow(shares.locationsList, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Deleting row 1 removes its share on the server, looked up below by token, and drops it
        // from the list.
        idleUntil(() -> "Success! stopped shared location".equals(snackbar()));
        assertEquals(1, shares.adapter.getItemCount());
        synchronized (server) {
            assertTrue(server.find("shares", s -> s.optString("token").equals("0f9e8d7c6b5a")).isEmpty());
        }

        shares.requireView().findViewById(R.id.share_location_button).performClick();
        Intent start = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareLocationActivity.class.getName(), start.getComponent().getClassName());
        // A new share starts the share activity with no extras.
        assertNull(start.getExtras());
    }

    @Test
    public void theLiveListIsPagedUntilTheFinalPage() {
        // Eleven extra live shares plus the two already on the server make 13, more than the first
        // page's 10 rows.
        addLiveShares(11);
        open("admin", "admin123");
        showLive(10);
        assertFalse(shares.liveFinalPage);
        // Scrolling to the last loaded row asks for the next page.
        shares.locationsList.scrollToPosition(9);
        idleUntil(() -> shares.adapter.getItemCount() == 13 && loaded());   // rows show as they are read: the page is in once "Processing" is gone
        assertTrue(shares.liveFinalPage);
        // Scrolling to the end after the final page must not ask for more, so the page counter
        // stays at 3.
        shares.locationsList.scrollToPosition(12);
        shadowOfMain().idle();
        assertEquals(3, shares.livePage);
        assertEquals("Client 0", row(12, R.id.sli_recipient_name));
    }

    @Test
    public void aTypeTappedAgainWhileItsPageLoadsLoadsThatPageOnce() {
        addLiveShares(11);
        open("admin", "admin123");
        // Tapping Live twice while the first page is held must request it once; a second request
        // would duplicate rows.
        synchronized (server) {
            shares.liveTypeButton.performClick();
            idleUntilServerBusy();
            shares.liveTypeButton.performClick();
        }
        showLive(10);
        // Page 2 is held while the user leaves for Current and returns to Live; returning must not
        // fetch it again, so the list ends at 13 rows, not more.
        synchronized (server) {
            shares.locationsList.scrollToPosition(9);
            shadowOfMain().idle();
            idleUntilServerBusy();   // page 2 is asked for
            shares.currentTypeButton.performClick();
            shares.liveTypeButton.performClick();
            shadowOfMain().idle();
        }
        // Once every dialog is closed, no load is still running.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(13, shares.liveLocations.size());
        assertEquals(3, shares.livePage);
    }

    @Test
    public void aTypeWithoutSharesIsNotLoadedAgainWhenChosenAgain() {
        synchronized (server) {
            // With no current shares the tab opens on an empty list, so the wait below does not
            // ask for the two rows open() expects.
            server.remove("shares", s -> s.optString("type").equals("current"));
        }
        shares = openTab("admin", "admin123", "SHARE LOCATION");
        idleUntil(() -> shares.adapter != null && loaded());
        showLive(2);
        shares.currentTypeButton.performClick();
        // Choosing the empty type again shows its empty list at once, without a new load.
        assertTrue(loaded());
        assertEquals(0, shares.adapter.getItemCount());
    }

    @Test
    public void withoutTheSharePermissionsThereIsNoNewShareNorStop() {
        open("viewer", "viewer123");
        // Without the permissions the new-share button is gone.
        assertEquals(View.GONE, shares.requireView().findViewById(R.id.share_location_button).getVisibility());
        showLive(2);
        tapRow(shares.locationsList, 0);
        assertEquals("[Open Tracking Link]", Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    @Test
    public void switchingBackWhileTheLiveListLoadsFilesItUnderLive() {
        open("admin", "admin123");
        synchronized (server) {
            shares.liveTypeButton.performClick();
            // the live request has reached the server (which waits for this lock) before the user switches back
            idleUntilServerBusy();
            shares.currentTypeButton.performClick();
        }
        idleUntil(() -> shares.liveLocations != null && loaded());   // the whole page is in
        // The live page was filed under live although the user had switched back, and the current
        // list kept its two rows and stays on screen.
        assertEquals(2, shares.liveLocations.size());
        assertEquals(2, shares.currentLocations.size());
        assertEquals("DL 5S BK 3030", row(0, R.id.sli_asset_name));
        shares.liveTypeButton.performClick();
        // Live now shows from what was already loaded.
        assertEquals("HR 26 TK 7788 ONGOING", row(0, R.id.sli_asset_name, R.id.sli_status));
    }

    @Test
    public void aCurrentRowTappedWhileTheLiveListLoadsOpensNoLiveOptions() {
        open("admin", "admin123");
        synchronized (server) {
            shares.liveTypeButton.performClick();
            idleUntilServerBusy();
            tapRow(shares.locationsList, 0);
        }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);   // no options dialog after the live list's "Processing"
        // Lets the live load finish so no request is left in flight when the test ends.
        idleUntil(() -> shares.liveLocations != null && loaded());
    }

    private void addLiveShares(int n) {
        synchronized (server) {
            for (int i = 0; i < n; i++)
                server.add("shares", ReplacementServer.obj("customer", 1, "asset", 4, "type", "live", "token", "t" + i, "shared", 1000L + i,
                        "start", 1000L, "validity", ReplacementServer.now() + 3600000, "name", "Client " + i, "email", null, "mobile", null));
        }
    }

    private void open(String user, String password) {
        shares = openTab(user, password, "SHARE LOCATION");
        // The test data's current list has two rows, which marks the first load as done.
        idleUntil(() -> shares.adapter != null && shares.adapter.getItemCount() == 2);
    }

    private void showLive(int rows) {
        shares.liveTypeButton.performClick();
        // the live list is filled in the background while the current one still shows: the page is in once "Processing" is gone
        idleUntil(() -> shares.liveLocations != null && loaded() && shares.adapter.getItemCount() == rows);
    }

    private String row(int position, int... ids) {
        shadowOfMain().idle();
        View v = shares.locationsList.findViewHolderForAdapterPosition(position).itemView;
        StringBuilder out = new StringBuilder();
        // Joins the texts of the given views with single spaces, so name and status give "HR 26 TK
        // 7788 ONGOING".
        for (int id : ids) out.append(out.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
        return out.toString();
    }

    private static void idleUntilServerBusy() {
        long end = System.currentTimeMillis() + 10_000;
        // A blocked thread whose name starts with HTTP is a request waiting on the server lock the
        // test holds; this spins without sleeping and gives up after 10 s of real time.
        while (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getState() == Thread.State.BLOCKED && t.getName().startsWith("HTTP")))
            if (System.currentTimeMillis() > end) throw new AssertionError("no request reached the server");
    }
}
