/*
 * Signs in, opens the messages screen from MainActivity's drawer, taps the second message and
 * feeds the intent that tap starts into AlertPopupActivity. The popup must show that message's
 * title, text and time, and its OK button must finish it.
 */
package com.renretia.gps.activities;

import static app.fragments.AlertHistoryFragmentTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.data.ServerClient;

public class AlertPopupActivityTest extends ServerTestBase {
    @Test
    public void showsTheTappedMessagesTitleTextAndTime() {
        signIn("admin", "admin123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.navView.getMenu().performIdentifierAction(R.id.nav_messages, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        RecyclerView list = main.findViewById(R.id.service_msgs_list);
        // The adapter arrives after a background load; waiting for exactly three items means the
        // load has finished, not merely begun.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        tapRow(list, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        long time;
        // server.data is read under the server's own monitor, the same lock the other tests take
        // before touching it.
        synchronized (server) {
            time = server.data.optJSONArray("messages").optJSONObject(1).optLong("time");
        }

        AlertPopupActivity popup = Robolectric.buildActivity(AlertPopupActivity.class, intent).setup().get();
        assertEquals("Live location sharing", ((TextView) popup.findViewById(R.id.alert_popup_title)).getText().toString());
        assertEquals("Share a live link of any asset from its tracking screen.", ((TextView) popup.findViewById(R.id.alert_popup_text)).getText().toString());
        // The expected time is formatted by the app's own ServerClient.formatDateTime, so the
        // check does not depend on time zone or format.
        assertEquals(ServerClient.formatDateTime(time), ((TextView) popup.findViewById(R.id.alert_popup_time)).getText().toString());
        popup.findViewById(R.id.alert_popup_ok).performClick();
        assertTrue(popup.isFinishing());
    }
}
