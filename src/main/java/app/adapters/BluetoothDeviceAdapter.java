/*
 * Shows one row per BluetoothDevice with its name, falling back to the hardware address when the
 * device reports no name. The list is held by reference, so changes to it appear only after a
 * notify call on the adapter.
 */
package app.adapters;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renretia.gps.R;

import java.util.ArrayList;

import app.util.StringHelper;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter {
    public ArrayList<BluetoothDevice> devices;

    public class BluetoothDeviceHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public BluetoothDeviceHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.bt_device_name);
        }
    }

    public BluetoothDeviceAdapter(ArrayList<BluetoothDevice> devices) {
        this.devices = devices;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new BluetoothDeviceHolder(StringHelper.inflate(viewGroup, R.layout.bluetooth_device_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        BluetoothDeviceHolder bluetoothDeviceHolder = (BluetoothDeviceHolder) holder;
        String name = this.devices.get(i).getName();
        // getName returns null when the device's name is not known, so using the address keeps the
        // row from being blank.
        if (name == null) {
            name = this.devices.get(i).getAddress();
        }
        bluetoothDeviceHolder.nameView.setText(name);
    }

    @Override
    public int getItemCount() {
        // The list given to the constructor must not be null, since its size is read directly.
        return this.devices.size();
    }
}
