/*
 * Checks the Bluetooth command screen under Robolectric, from the track screen's command dialog
 * through to the result it reports back. Setup signs in and gives the shadow adapter one bonded
 * device. choose drives the dialog and returns the for-result start it caused. The test then
 * builds BluetoothActivity from that intent, picks a tracker from the paired or discovered list,
 * and plays the tracker's side through answer. answer queues a reply on the shadow socket and
 * collects the 16 bytes the app writes. The checks cover the bytes sent, the result code, the MAC
 * remembered in the user's preferences and the track screen's dialog.
 */
package com.renretia.gps.activities;

import static com.renretia.gps.activities.TrackActivityTest.button;
import static com.renretia.gps.activities.TrackActivityTest.click;
import static com.renretia.gps.activities.TrackActivityTest.message;
import static com.renretia.gps.activities.TrackActivityTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;

public class BluetoothActivityTest extends ServerTestBase {
    /**
     * IMMOBILISE and MOBILISE are the 16-byte frames the app must write, and they differ only in
     * their last four bytes; DONE is the 14-byte reply fed back as the tracker's answer.
     */
    static final byte[] IMMOBILISE = {0x46, 0x4D, 0x42, 0x58, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, 0x0, 0x2E, 0x0, 0x2, 0x0, 0x1, 0x0E, (byte) 0xA8};
    static final byte[] MOBILISE = {0x46, 0x4D, 0x42, 0x58, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, 0x0, 0x2E, 0x0, 0x2, 0x0, 0x0, (byte) 0xCE, 0x69};
    static final byte[] DONE = {0x46, 0x4D, 0x42, 0x58, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, 0x0, 0x2F, 0x0, 0x0, (byte) 0xD6, (byte) 0xB1};

    /**
     * Kept as a field so the second half of the first test can replace the bonded set with an
     * empty one.
     */
    ShadowBluetoothAdapter adapter;
    BluetoothDevice paired;

    @Before
    public void tracker() {
        signIn("admin", "admin123");
        adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName("Tracker DL01");
        adapter.setBondedDevices(Collections.singleton(paired));
    }

    /** The command dialog of the track screen, its Bluetooth choice, and the screen it opens for a result. */
    ShadowActivity.IntentForResult choose(TrackActivity track, View fab) {
        track.findViewById(R.id.action_fab).performClick();
        // click comes from TrackActivityTest and returns the dialog fab opens; its positive button
        // confirms the command.
        click(fab).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The start can follow background work, so the main looper is idled until a for-result
        // start is queued; peek leaves it queued, and get then removes it so a later choose sees
        // only its own start.
        idleUntil(() -> shadowOf(track).peekNextStartedActivityForResult() != null);
        return shadowOf(track).getNextStartedActivityForResult();
    }

    /** The tracker's side: its answer is ready when the command arrives; returns what the app sent. */
    static byte[] answer(BluetoothActivity bt, byte[] reply) throws Exception {
        // The reply is queued before the app writes, so it is already waiting when the app reads
        // after sending.
        shadowOf(bt.socket).getInputStreamFeeder().write(reply);
        java.io.InputStream sink = shadowOf(bt.socket).getOutputStreamSink();
        // Polls until exactly 16 bytes have arrived; the IOException is wrapped because the polled
        // lambda cannot throw a checked exception.
        idleUntil(() -> { try { return sink.available() == 16; } catch (java.io.IOException e) { throw new RuntimeException(e); } });
        byte[] sent = new byte[16];
        // One read of the 16 waiting bytes gives the whole frame for assertArrayEquals.
        sink.read(sent);
        return sent;
    }

    @Test
    public void immobiliseWithAPairedTrackerAndMobiliseWithAScannedOne() throws Exception {
        TrackActivity track = TrackActivityTest.start((Application) app, 1);
        ShadowActivity.IntentForResult asked = choose(track, track.immobilizeFab);
        // The request code the track screen used must be 1, and the same intent is later handed
        // back through receiveResult.
        assertEquals(1, asked.requestCode);
        BluetoothActivity bt = Robolectric.buildActivity(BluetoothActivity.class, asked.intent).setup().get();
        RecyclerView pairedList = bt.findViewById(R.id.paired_device_rv);
        // shown renders the list's text, so the first row must begin with the bonded device's
        // name.
        assertTrue(shown(pairedList).startsWith("Tracker DL01|"));
        tap(pairedList, 0);
        assertArrayEquals(IMMOBILISE, answer(bt, DONE));
        idleUntil(bt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bt).getResultCode());
        // The MAC of the tracker just used is remembered under "mac_address1";
        // onlyTheWholeAnswerCounts seeds the same key to get an immediate connection.
        assertEquals("00:11:22:33:44:55", app.getSharedPreferences("admin", Context.MODE_PRIVATE).getString("mac_address1", null));
        // The result is delivered to the track screen by hand, and its dialog then reads
        // "Success".
        shadowOf(track).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("Success", message(org.robolectric.shadows.ShadowDialog.getLatestDialog()));

        // With no bonded devices left, the second tracker can only come from discovery.
        adapter.setBondedDevices(Collections.emptySet());
        asked = choose(track, track.mobilizeFab);
        bt = Robolectric.buildActivity(BluetoothActivity.class, asked.intent).setup().get();
        // The search button must start discovery on the default adapter, as asserted next.
        bt.findViewById(R.id.bt_search_button).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(found).setName("Tracker HR26");
        // The system's ACTION_FOUND broadcast with the device extra is sent so the screen's
        // receiver adds the device.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        RecyclerView foundList = bt.findViewById(R.id.available_device_rv);
        // The receiver and the list update run on the looper, so the test waits for the row to
        // appear before reading it.
        idleUntil(() -> foundList.getChildCount() == 1);
        assertTrue(shown(foundList).startsWith("Tracker HR26|"));
        tap(foundList, 0);
        assertArrayEquals(MOBILISE, answer(bt, DONE));
        BluetoothActivity screen = bt;
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bt).getResultCode());
    }

    @Test
    public void onlyTheWholeAnswerCounts() throws Exception {
        // commit writes synchronously, so the MAC is stored before setup builds the activity.
        app.getSharedPreferences("admin", Context.MODE_PRIVATE).edit().putString("mac_address1", "00:11:22:33:44:55").commit();
        // The screen is started directly, without the track screen, with asset 1 and command 2 as
        // extras.
        Intent intent = new Intent(app, BluetoothActivity.class).putExtra("asset_id", 1).putExtra("cmd", 2);
        BluetoothActivity bt = Robolectric.buildActivity(BluetoothActivity.class, intent).setup().get();
        // the remembered tracker is connected at once; it answers with the first four bytes only
        answer(bt, new byte[] {0x46, 0x4D, 0x42, 0x58});
        // Four bytes are not a whole answer: the screen shows "Command sending failed", stays open
        // and keeps RESULT_CANCELED.
        idleUntil(() -> shown(bt.getWindow().getDecorView()).contains("Command sending failed"));
        assertFalse(bt.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bt).getResultCode());

        // The first socket is kept so the retry can be shown to close it.
        android.bluetooth.BluetoothSocket first = bt.socket;
        ShadowBluetoothDevice.reset();                                       // a new socket for each attempt, as on a device
        tap(bt.findViewById(R.id.paired_device_rv), 0);                      // the user tries again
        answer(bt, DONE);
        assertFalse(first.isConnected());                                    // the first connection is closed
        idleUntil(bt::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bt).getResultCode());
    }
}
