/*
 * Lists assets with their distance. Each entry pairs an asset id with a pair whose first value is
 * the distance, shown in kilometres. The asset name is looked up in the AssetRegistry at bind
 * time, and the row at selectedPosition is drawn in the primary colour with white text.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.renretia.gps.R;

import java.util.ArrayList;

import app.data.AssetItem;
import app.data.AssetRegistry;
import app.util.StringHelper;

public class NearestAssetAdapter extends RecyclerView.Adapter {
    /**
     * In each entry, first is the id passed to deviceStore.getAsset and second.first is the
     * distance printed in the row.
     */
    public ArrayList<Pair<Integer, Pair<Double, Long>>> distances;
    public final Context context;
    public final AssetRegistry deviceStore;
    /**
     * A value of -1 highlights no row. A change only reaches rows bound afterwards, so the caller
     * must notify the adapter for both the old and the new position.
     */
    public int selectedPosition = -1;

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        NearestAssetViewHolder holder = (NearestAssetViewHolder) viewHolder;
        Pair<Integer, Pair<Double, Long>> entry = distances.get(position);
        AssetItem item = deviceStore.getAsset(entry.first);

        Pair<Double, Long> distance = entry.second;
        // The Double is concatenated as is, so 2.5 shows as "Truck : 2.5 KM" with no rounding.
        holder.text.setText(item.assetName + " : " + distance.first + " KM");

        // Both branches set the background and text colour, so a recycled holder drops an earlier
        // highlight.
        if (selectedPosition == position) {
            holder.text.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            holder.text.setTextColor(Color.WHITE);
        } else {
            holder.text.setBackgroundColor(Color.WHITE);
            holder.text.setTextColor(Color.BLACK);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = StringHelper.inflate(parent, R.layout.layout_nearest_asset_list_item, parent, false);
        return new NearestAssetViewHolder(v);
    }
    public NearestAssetAdapter(Context context, ArrayList<Pair<Integer, Pair<Double, Long>>> distances) {
        this.context = context;
        this.deviceStore = AssetRegistry.getInstance();
        this.distances = distances;
    }

    @Override
    public int getItemCount() {
        return distances.size();
    }

    public class NearestAssetViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public NearestAssetViewHolder(View view) {
            // The cast requires the inflated layout's root to be a MaterialCardView; any other
            // root fails here with a ClassCastException.
            super((MaterialCardView) view);
            text = view.findViewById(R.id.nearest_asset_text);
        }
    }
}
