/*
 * Lets the user pick a Bluetooth device for the asset named in the starting intent, connect to it
 * over an RFCOMM socket and send one fixed command packet. The activity finishes with RESULT_OK
 * only when the device answers with the expected reply. onCreate wires the discovery list, then
 * either asks to enable Bluetooth, which comes back through onActivityResult, or loads the bonded
 * devices. A tap on any listed device, or a bonded device whose address was saved for this asset,
 * goes to connectToDevice. That runs DeviceConnectTask and, on success, CommandSendTask; both
 * tasks share the activity's socket field, and a successful connection stores the device address
 * under a per-asset key.
 */
package com.renretia.gps.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.adapters.BluetoothDeviceAdapter;
import app.assets.RecyclerTouchListener;
import app.data.AssetItem;
import app.data.AssetRegistry;

import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BluetoothActivity extends AppCompatActivity {

    private static final String TAG = "BluetoothActivity";
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord each time a connection task builds
     * its socket.
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public BluetoothAdapter bluetoothAdapter;
    public Context context;
    /**
     * Per-user store, named after the username kept in the shared RenreTia preferences; it holds
     * the last connected address for each asset under mac_address plus the asset id.
     */
    public SharedPreferences preferences;

    public AssetItem asset;
    /**
     * Command code from the cmd extra, -1 when absent; of all values only 2 changes the packet
     * CommandSendTask writes.
     */
    public int command;

    /**
     * Replaced by each DeviceConnectTask constructor, then read by both background tasks and by
     * onDestroy.
     */
    public BluetoothSocket socket;

    public BluetoothDeviceAdapter deviceAdapter;
    public ContentLoadingProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bluetooth);
        // Starts as cancelled, so leaving by back or by any error path reports failure; only
        // CommandSendTask switches it to RESULT_OK.
        setResult(RESULT_CANCELED);

        context = this;

        // Obtain bluetooth progress bar
        progressBar = findViewById(R.id.bt_progress);
        progressBar.hide();

        // Open preferences
        SharedPreferences settings = getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
        // Two-level lookup: the shared file gives the username, and the username names the file
        // that holds the per-asset addresses.
        preferences = getSharedPreferences(settings.getString("username", ""), Context.MODE_PRIVATE);

        // Obtain asset id
        Intent intent = getIntent();
        if (intent != null) {

            int assetId = intent.getIntExtra("asset_id", -1);
            // Ids of zero or below, including the -1 default, end the activity before any
            // Bluetooth work is done.
            if (assetId <= 0) {
                finish();
                return;
            }

            asset = AssetRegistry.getInstance().getAsset(assetId);
            command = intent.getIntExtra("cmd", -1);

            // Set toolbar title
            getSupportActionBar().setTitle(asset.assetName);
        }

        // Obtain bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without an adapter gets a blocking dialog. Returning here leaves the search
        // button, the receiver and the lists unset, so onDestroy relies on its catch when
        // unregistering.
        if (bluetoothAdapter == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage("Bluetooth is not supported on this device");
            alert.setCancelable(false); // not cancelable

            alert.setPositiveButton("Return", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            alert.show();
            return;
        }

        // Initialize Bluetooth Search button
        findViewById(R.id.bt_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Show progress after a short delay
                progressBar.show();

                // A second tap during a running scan only shows the bar. A new scan replaces the
                // found list with an empty one so that repeated scans do not stack results.
                if (!bluetoothAdapter.isDiscovering()) {
                    bluetoothAdapter.startDiscovery();

                    // Clear list view
                    deviceAdapter.devices = new ArrayList<>();
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });

        // Register for discovery broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before deviceAdapter exists, but broadcasts arrive on the main thread, so
        // none is handled until onCreate has finished and the adapter is set.
        registerReceiver(discoveryReceiver, filter);

        // Initialize device list
        ArrayList<BluetoothDevice> deviceList = new ArrayList<>();
        deviceAdapter = new BluetoothDeviceAdapter(deviceList);

        RecyclerView recyclerView = findViewById(R.id.available_device_rv);
        recyclerView.setAdapter(deviceAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context,
                new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Positions index into deviceAdapter.devices, the list that
                        // discoveryReceiver fills.
                        connectToDevice(deviceAdapter.devices.get(position));
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

        // Ask about bluetooth
        if(!bluetoothAdapter.isEnabled()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage("Bluetooth is not enabled");
            alert.setCancelable(false); // not cancelable

            alert.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Enable bluetooth
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 1 is the one onActivityResult checks before loading the bonded
                    // devices.
                    startActivityForResult(enableBtIntent, 1);
                }
            });

            alert.setNegativeButton("Return", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Return to activity
                    finish();
                }
            });

            alert.show();
        }

        else
            loadPairedDevices();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1 with RESULT_OK moves on to the bonded list. Any other result shows a
        // dialog that either repeats the same enable request or finishes, so the user stays in
        // this loop until Bluetooth is on or they leave.
        super.onActivityResult(requestCode, resultCode, data);

        // Paired devices
        if (requestCode == 1 && resultCode == RESULT_OK)
            loadPairedDevices();

        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setMessage("Bluetooth should be enabled");
            alert.setCancelable(false); // not cancelable

            alert.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Enable bluetooth
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                }
            });

            alert.setNegativeButton("Return", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            alert.show();
        }
    }

    /**
     * Shows the bonded devices in the second list and connects at once to the one whose address
     * equals the address saved for this asset; with no saved address or no match, it waits for a
     * tap.
     */
    public final void loadPairedDevices() {

        // Obtain mac address
        BluetoothDevice device = null;
        // The key is mac_address followed by the asset id, so asset 7 reads mac_address7, the same
        // key that DeviceConnectTask.onPostExecute writes after a successful connect.
        String macAddress = preferences.getString("mac_address" + asset.assetId, null);

        // Parse paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice item : pairedDevices) {

            // Check if device was connected before
            if (macAddress != null && item.getAddress().equals(macAddress))
                device = item;
        }

        // Populate list view
        final BluetoothDeviceAdapter adapter = new BluetoothDeviceAdapter(new ArrayList<>(bluetoothAdapter.getBondedDevices()));
        // The adapter gets the bonded set copied into a list, giving the click handler below fixed
        // positions to index.
        RecyclerView recyclerView = findViewById(R.id.paired_device_rv);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context,
                new RecyclerTouchListener.ClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        connectToDevice(adapter.devices.get(position));
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                }));

        // Connect if device is found
        if (device != null)
            connectToDevice(device);
    }

    /**
     * Each call registers pairingReceiver and starts a new DeviceConnectTask; that task's
     * onPostExecute unregisters the receiver again.
     */
    public final void connectToDevice(BluetoothDevice device) {
        // Check sdk
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KitKat no connection is attempted and the activity closes with the
            // RESULT_CANCELED set in onCreate.
            finish();
            return;
        }

        // Register for pairing requests
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        // The task constructor runs here on the main thread, so the socket swap is done before the
        // background connect starts; the thread pool executor lets it run beside other AsyncTasks.
        registerReceiver(pairingReceiver, filter);

        // Create task to connect
        new DeviceConnectTask(device).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            // Throws IllegalArgumentException when onCreate returned before registering, for
            // example after a bad asset id; the catch absorbs that.
            unregisterReceiver(discoveryReceiver);
        }

        catch (IllegalArgumentException e) {
            // Receiver was never registered
        }

        // Only a connected socket is closed here; a socket left by a failed connect was already
        // closed in doInBackground.
        if (socket != null && socket.isConnected()) {
            try {
                socket.close();
            }

            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Helper class to connect to a bluetooth device
     */
    public class DeviceConnectTask extends AsyncTask<Void, Void, Boolean> {

        public final ProgressDialog progressDialog;
        public final BluetoothDevice device;

        /**
         * The socket is created on the UI thread and replaces the activity's socket field, which
         * is closed first. If creation fails the field becomes null and doInBackground reports
         * failure without connecting.
         */
        public DeviceConnectTask(BluetoothDevice device) {
            this.device = device;

            // Not cancellable, so the user waits until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Connecting");
            progressDialog.setCancelable(false);

            BluetoothSocket tmp = null;

            try {
                tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
            }

            catch (IOException e) {
                Log.e(TAG, "Socket's create() method failed", e);
            }

            // A retry after a failed command replaces a socket that is still connected.
            if (socket != null) {
                try {
                    socket.close();
                }

                catch (IOException e) {
                    e.printStackTrace();
                }
            }

            socket = tmp;
        }

        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.show();
        }

        /**
         * Runs on a pool thread. Any scan started by the search button is cancelled first. The
         * method returns true only if connect completes; it returns false when the socket is null
         * or connect throws, and in that case the socket is closed but left in the field.
         */
        public Boolean doInBackground(Void... voids) {

            // Attempt to connect to the device
            if (socket != null) {

                // Cancel discovery before connecting
                bluetoothAdapter.cancelDiscovery();

                try {
                    // Connect to the remote device through the socket
                    // This call blocks until it succeeds or throws an exception
                    socket.connect();
                    return true;
                }

                catch (IOException e) {
                    e.printStackTrace();
                    try {
                        socket.close();
                    }

                    catch (IOException e1) {
                        e1.printStackTrace();
                        Log.e(TAG, "Could not close the client socket", e1);
                    }
                }
            }

            return false;
        }

        /**
         * Runs on the main thread. On success it saves the address under mac_address plus the
         * asset id, so loadPairedDevices reconnects on the next visit, then chains CommandSendTask
         * on the connected socket. On failure only a snackbar appears, and the user can tap a
         * device again.
         */
        public void onPostExecute(Boolean result) {

            super.onPostExecute(result);
            progressDialog.cancel();

            if (result) {
                StringBuilder builder = new StringBuilder("mac_address");
                builder.append(asset.assetId);

                preferences.edit()
                        .putString(builder.toString(), device.getAddress())
                        .apply();

                new CommandSendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            else
                Snackbar.make(findViewById(R.id.scan_wrap), "Connection failed", Snackbar.LENGTH_SHORT).show();

            // Un-register pairing broadcasts
            unregisterReceiver(pairingReceiver);
        }
    }

    /**
     * Helper class to send a command to a bluetooth device
     */
    public class CommandSendTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Created in onPreExecute, so onPostExecute depends on that call order.
         */
        public ProgressDialog progressDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Sending command");
            progressDialog.show();
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            try {
                InputStream inputStream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();

                // Expected response bytes
                byte[] expected = new byte[]{0x46, 0x4D, 0x42, 0x58, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, 0x0, 0x2F,
                        0x0, 0x0, (byte)0xD6, (byte)0xB1};

                // Command packet
                byte[] buffer = new byte[]{0x46, 0x4D, 0x42, 0x58, (byte)0xAA, (byte)0xAA, (byte)0xAA, (byte)0xAA, 0x0, 0x2E,
                        0x0, 0x2, 0x0, 0x0, (byte)0xCE, (byte)0x69};

                // Alternate payload for command 2
                if (command == 2) {
                    // Command 2 rewrites only the last three bytes, so the packet ends 0x00 0x01
                    // 0x0E 0xA8 instead of 0x00 0x00 0xCE 0x69; any other value, including the -1
                    // default, sends the packet unchanged.
                    buffer[13] = 1;
                    buffer[14] = (byte)0x0E;
                    buffer[15] = (byte)0xA8;
                }

                outputStream.write(buffer);

                // Read the response
                buffer = new byte[128];

                // Polls at most ten times, with c running from 10 down to 1, and sleeps one second
                // after each empty check, so a silent device gives false after about ten seconds.
                int c = 10;
                while (c-- > 0) {

                    try {
                        if (inputStream.available() > 0) {

                            // Read bytes
                            int length = inputStream.read(buffer);
                            if (length > 0) {

                                // Only the first chunk read decides the result: it must be the
                                // 14 expected bytes, compared byte by byte.
                                boolean same = length == expected.length;
                                // Any length other than 14 yields false: shorter reads start with
                                // same already false, and reads past 14 bytes reach the outer
                                // catch.
                                for (int i = length - 1; i >= 0; --i) {

                                    if (buffer[i] != expected[i]) {
                                        same = false;
                                        break;
                                    }
                                }

                                return same;
                            }
                        }

                        Thread.sleep(1000);
                    }

                    catch (IOException e) {
                        // A disconnected stream leaves the loop, and the method returns false.
                        Log.d(TAG, "Input stream was disconnected", e);
                        break;
                    }
                }
            }

            catch (Exception e) {
                // Also catches an interrupted sleep and a null or closed socket; each of these
                // reports failure.
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            progressDialog.cancel();

            if (success) {
                setResult(RESULT_OK);
                finish();
            }

            else
                Snackbar.make(findViewById(R.id.scan_wrap), "Command sending failed", Snackbar.LENGTH_LONG).show();
        }
    }

    /*
     * Receiver for discovery broadcasts.
     */
    public final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        // Appends each found device without checking for duplicates; the list is only reset when
        // the search button starts a new scan.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null)
                    return;

                // Add the available device to the list
                deviceAdapter.devices.add(device);
                deviceAdapter.notifyDataSetChanged();
            }

            // When discovery is finished, hide the progress bar
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                progressBar.hide();
            }
        }
    };

    /**
     * Bluetooth pairing broadcast receiver.
     */
    public BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Active only between connectToDevice and DeviceConnectTask.onPostExecute; for a
            // pairing request it sets the fixed PIN bytes on the device and starts bonding.
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if (device != null) {

                    // Try to pair with the pin value "2345"
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        device.setPin("2345".getBytes());
                        device.createBond();
                    }
                }
            }
        }
    };
}
