/*
 * Robolectric tests of the service messages section, run as the admin against the test server.
 * They open the list, tap a message into its popup activity, and check that read marks reach the
 * server only when the user leaves the section. They also check the unread counter and the
 * navigation badge. readByAdmin reads the server's message data under the server lock. The tests
 * hold that same lock to keep the server's answers back while the user acts, so requests and
 * navigation can be made to overlap.
 */
package app.fragments;

import static app.fragments.ReportsFragmentTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;
import com.renretia.gps.activities.AlertPopupActivity;
import com.renretia.gps.activities.MainActivity;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.data.AssetRegistry;
import app.data.ServerClient;

public class ServiceMessagesFragmentTest extends ServerTestBase {

    ServiceMessagesFragment openMessages() {
        signIn("admin", "admin123");
        ServiceMessagesFragment messages = open(MainActivity.class, R.id.nav_messages);
        // The list fills asynchronously, so this waits until the adapter is set and at least one
        // row is laid out; a tap before then would find no child view.
        idleUntil(() -> messages.messagesList.getAdapter() != null && messages.messagesList.getChildCount() > 0);
        return messages;
    }

    /** Which messages the server holds as read by the admin (user 1). */
    String readByAdmin() {
        StringBuilder ids = new StringBuilder();
        synchronized (server) {
            JSONArray all = server.data.optJSONArray("messages");
            // A message counts as read when its read_by text contains 1 as a whole number: "[1,3]"
            // matches, "[12]" does not. Ids are appended with no separator, so "13" means messages
            // 1 and 3, and the result reads unambiguously only while ids stay single digits.
            for (int i = 0; i < all.length(); i++)
                if (all.optJSONObject(i).optJSONArray("read_by").toString().matches(".*\\b1\\b.*")) ids.append(all.optJSONObject(i).optInt("id"));
        }
        return ids.toString();
    }

    static TextView badge(MainActivity main) {
        return (TextView) main.navView.getMenu().findItem(R.id.nav_messages).getActionView();
    }

    static void goTo(MainActivity main, int navId) {
        // The 300 ms of main-looper time lets the fragment switch and the callbacks it posts run
        // before the caller looks at the screen.
        main.navView.getMenu().performIdentifierAction(navId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void openedMessageIsMarkedReadOnLeaving() {
        ServiceMessagesFragment messages = openMessages();
        MainActivity main = (MainActivity) messages.requireActivity();
        assertEquals("2", badge(main).getText().toString());
        assertEquals(3, messages.messagesList.getAdapter().getItemCount());

        tap(messages.messagesList, 0);
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(AlertPopupActivity.class.getName(), popup.getComponent().getClassName());
        AlertPopupActivity shown = Robolectric.buildActivity(AlertPopupActivity.class, popup).setup().get();
        assertEquals("Holiday support hours", ((TextView) shown.findViewById(R.id.alert_popup_title)).getText().toString());
        assertEquals("Support answers from 10:00 to 16:00 on public holidays.", ((TextView) shown.findViewById(R.id.alert_popup_text)).getText().toString());
        assertEquals(ServerClient.formatDateTime(messages.adapter.messages.get(0).timestamp), ((TextView) shown.findViewById(R.id.alert_popup_time)).getText().toString());
        // Opening the popup alone leaves the server as it was: only message 1 was read beforehand.
        assertEquals("1", readByAdmin());

        goTo(main, R.id.nav_settings);
        // Leaving sends the mark in the background, so this waits until the server also holds
        // message 3 as read and the local unread count has dropped from 2 to 1.
        idleUntil(() -> readByAdmin().equals("13") && AssetRegistry.getInstance().unreadMessages == 1);
        goTo(main, R.id.nav_messages);
        assertEquals("1", badge(main).getText().toString());
    }

    @Test
    public void leavingBeforeTheListArrivesShowsTheNextSectionInPeace() {
        signIn("admin", "admin123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog loading;
        synchronized (server) {   // the server holds its answer until the user has gone on
            goTo(main, R.id.nav_messages);
            loading = ShadowDialog.getLatestDialog();
            goTo(main, R.id.nav_settings);
            // The admin's sessions end while the list reply is still held, so the answer that
            // comes afterwards meets both a section the user has left and a closed session.
            server.endSessions("admin");
        }
        // The loading dialog must be dismissed even though its section is gone, and Settings must
        // still be the fragment on display.
        idleUntil(() -> !loading.isShowing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
    }

    @Test
    public void readAllAndLeavingAtOnceDropTheBadgeOnce() {
        ServiceMessagesFragment messages = openMessages();
        MainActivity main = (MainActivity) messages.requireActivity();
        synchronized (server) {   // the server holds its answers: "read all" and leaving both go out before either returns
            messages.onOptionsItemSelected(new RoboMenuItem(R.id.smsgs_read_all));
            goTo(main, R.id.nav_settings);
        }
        // Waits until all three messages are read on the server and no thread is still inside a
        // MarkReadRunnable, so the counter is checked only after both requests have been applied.
        idleUntil(() -> readByAdmin().equals("123") && Arrays.stream(Thread.getAllStackTraces().values().toArray(new StackTraceElement[0][]))
                .noneMatch(s -> Arrays.toString(s).contains("MarkReadRunnable")));
        // "Read all" and leaving both report reads, yet the count of 2 unread must end at 0 and
        // not be lowered twice.
        assertEquals(0, AssetRegistry.getInstance().unreadMessages);
        goTo(main, R.id.nav_messages);
        // With nothing unread, the badge is hidden rather than showing 0.
        assertEquals(View.GONE, badge(main).getVisibility());
    }
}
