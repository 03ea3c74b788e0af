/*
 * Lists NamePair entries as key/value rows. AssetParentAdapter uses it as the horizontal nested
 * list inside each category row. When a parent row is rebound, the parent swaps the public items
 * field and then calls notifyDataSetChanged, so this adapter never builds its own copy of the
 * list.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.NamePair;

import com.renretia.gps.R;

import java.util.ArrayList;

import app.util.StringHelper;

public class AssetChildAdapter extends RecyclerView.Adapter {
    public ArrayList<NamePair> items;

    public class AssetChildHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public TextView valueView;

        public AssetChildHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.title);
            this.valueView = view.findViewById(R.id.value);
        }
    }

    /**
     * The context argument is not kept.
     */
    public AssetChildAdapter(Context context, ArrayList<NamePair> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new AssetChildHolder(StringHelper.inflate(viewGroup, R.layout.asset_status_child_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        AssetChildHolder assetChildHolder = (AssetChildHolder) holder;
        NamePair namePair = this.items.get(i);
        assetChildHolder.titleView.setText(namePair.key);
        assetChildHolder.valueView.setText(namePair.value);
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty rather than failing.
        if (items != null) {
            return items.size();
        }
        return 0;
    }
}
