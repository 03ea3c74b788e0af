/*
 * Handles the Cancel button of the refresh-interval dialog. Auto refresh stays on with the current
 * interval, and the update service is bound through the fragment's shared connection and then
 * started.
 */
package app.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.renretia.gps.services.AssetsUpdateService;

public class AutoRefreshClickListener implements DialogInterface.OnClickListener {

    public final HomeMapFragment owner;

    public AutoRefreshClickListener(HomeMapFragment homeMapFragment) {
        owner = homeMapFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // AutoRefresh is selected! bind service and start the service
        if (owner.serviceIntent == null) {
            owner.serviceIntent = new Intent(owner.context, AssetsUpdateService.class);
        }

        // Binding leads to onServiceConnected, which registers the fragment's reply messenger with
        // the service.
        owner.context.bindService(owner.serviceIntent, owner.serviceConnection, Context.BIND_AUTO_CREATE);

        owner.context.startService(owner.serviceIntent);
    }
}
