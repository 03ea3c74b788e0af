package app.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.adapters.AlertHistoryAdapter;
import app.assets.RecyclerTouchListener;
import app.data.PlaceInfo;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class AlertItemClickListener implements RecyclerTouchListener.ClickListener {

    public final ArrayList<PlaceInfo> alerts;
    public final AlertHistoryFragment fragment;

    public AlertItemClickListener(AlertHistoryFragment fragment, ArrayList<PlaceInfo> alerts) {
        this.fragment = fragment;
        this.alerts = alerts;
    }

    /**
     * Opens the tapped alert in Google Maps as ".../place/latitude,longitude". Position indexes
     * the list of the adapter the alerts list shows, which a mode switch does not drop.
     */
    @Override
    public void onItemClick(View view, int position) {
        // Fetching the alert and its corresponding coords
        PlaceInfo alert = ((AlertHistoryAdapter) this.fragment.alertsList.getAdapter()).alerts.get(position);
        LatLng alertCoords = alert.position;

        // Launching google maps here
        this.fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/place/" + alertCoords.latitude + "," + alertCoords.longitude)));
        return;
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

}
