/*
 * Shows a list of past alerts, one row per PlaceInfo, with a formatted time, a message built from
 * the alert type and payload, and a fixed "see location on map" label. Binding also drives paging:
 * when the last row is bound, loadMoreListener receives that row's position unless loading is
 * true. The alerts list is read in place, so code that changes it must also notify the adapter.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.assets.IndexCallback;
import app.data.AlertConstants;
import app.data.PlaceInfo;
import app.data.ServerClient;

import com.renretia.gps.R;

import java.util.ArrayList;

import org.json.JSONException;

import app.util.StringHelper;

public class AlertHistoryAdapter extends RecyclerView.Adapter {
    public ArrayList<PlaceInfo> alerts;
    public final IndexCallback loadMoreListener;
    /**
     * Only read here: while it is true, reaching the last row does not ask for more data.
     */
    public boolean loading;

    public class AlertHistoryHolder extends RecyclerView.ViewHolder {
        public TextView addressView;
        public TextView dateTimeView;
        public TextView textView;

        public AlertHistoryHolder(View view) {
            super(view);
            dateTimeView = view.findViewById(R.id.alert_history_date_time);
            textView = view.findViewById(R.id.alert_history_text);
            addressView = view.findViewById(R.id.alert_history_address);
        }
    }

    /**
     * The context argument is not kept.
     */
    public AlertHistoryAdapter(Context context, ArrayList<PlaceInfo> alerts, IndexCallback loadMoreListener) {
        this.alerts = alerts;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new AlertHistoryHolder(StringHelper.inflate(viewGroup, R.layout.layout_alerts_history_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        AlertHistoryHolder alertHistoryHolder = (AlertHistoryHolder) holder;
        PlaceInfo placeInfo = this.alerts.get(i);
        alertHistoryHolder.dateTimeView.setText(ServerClient.formatDateTime(placeInfo.timestamp));
        // Base message for this type, extended below for some type codes.
        String alertText = AlertConstants.alertMessages.get(placeInfo.type);
        try {
            int type = placeInfo.type;
            if (type == 32 || type == 32768 || type == 65536 || type == 131072) {
                // Integer division by 3600000 drops the remainder, so a status_time of 5400000
                // shows as "... for 1hour(s)".
                alertText = new StringBuilder().append(alertText).append(" for ").append(placeInfo.payload.getInt("status_time") / 3600000).append("hour(s)").toString();
            } else if (type == 256) {
                alertText = new StringBuilder().append(alertText).append(" for ").append(placeInfo.payload.getInt("stay_time") / 3600000).append("hour(s)").toString();
            } else if (type == 4096 || type == 8192) {
                alertText = new StringBuilder().append(alertText).append(" ").append(placeInfo.payload.getString("fence_name")).toString();
            } else if (type == 16384) {
                // If fence_name is read but stay_time then throws, the catch leaves this partial
                // text with only the fence name added.
                alertText = alertText + " " + placeInfo.payload.getString("fence_name");
                alertText = new StringBuilder().append(alertText).append(" for ").append(placeInfo.payload.getInt("stay_time") / 3600000).append("hour(s)").toString();
            } else if (type == 262144) {
                // The distance value is appended straight after the base text, with a "km/h"
                // suffix and no separator.
                alertText = new StringBuilder().append(alertText).append(placeInfo.distance).append("km/h").toString();
            }
        } catch (JSONException e) {
            // On a missing or mistyped payload key the row still binds, using whatever text was
            // built before the failure.
            e.printStackTrace();
        }

        alertHistoryHolder.textView.setText(placeInfo.title + " " + alertText);
        alertHistoryHolder.addressView.setText(R.string.see_location_on_map);
        // Fires only for the last position, so the next page is requested each time that row is
        // bound while loading is false.
        if (this.loadMoreListener != null && !this.loading && i == this.alerts.size() - 1) {
            this.loadMoreListener.onIndexSelected(i);
        }
    }

    @Override
    public int getItemCount() {
        if (alerts != null) {
            return alerts.size();
        }
        return 0;
    }
}
