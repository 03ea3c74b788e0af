/*
 * Shows each Category as a row with its name, its icon and a horizontal nested list of its items.
 * The nested RecyclerView keeps its adapter across recycling. The first bind of a holder creates
 * the layout manager and an AssetChildAdapter. Later binds of that holder reuse the same child
 * adapter, swapping in the new category's items.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.Category;

import com.renretia.gps.R;

import java.util.ArrayList;

import app.util.StringHelper;

public class AssetParentAdapter extends RecyclerView.Adapter {
    /**
     * Kept for building the nested layout managers and child adapters.
     */
    public Context context;
    public ArrayList<Category> groups;

    public class AssetParentHolder extends RecyclerView.ViewHolder {
        public RecyclerView childList;
        public ImageView iconView;
        public TextView titleView;

        public AssetParentHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.title);
            this.iconView = view.findViewById(R.id.icon);
            this.childList = view.findViewById(R.id.child_list);
        }
    }

    public AssetParentAdapter(Context context, ArrayList<Category> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new AssetParentHolder(StringHelper.inflate(viewGroup, R.layout.asset_status_parent_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        AssetParentHolder assetParentHolder = (AssetParentHolder) holder;
        Category category = this.groups.get(i);
        assetParentHolder.titleView.setText(category.name);
        assetParentHolder.iconView.setImageDrawable(category.icon);
        // A holder whose nested list has no adapter yet has never been bound, so it gets its own
        // setup.
        if (assetParentHolder.childList.getAdapter() == null) {
            // Orientation 0 is LinearLayoutManager.HORIZONTAL, and the layout is not reversed.
            assetParentHolder.childList.setLayoutManager(new LinearLayoutManager(this.context, 0, false));
            assetParentHolder.childList.setAdapter(new AssetChildAdapter(this.context, category.items));
            // Returning here skips the refresh below, which the freshly built adapter does not
            // need.
            return;
        }
        AssetChildAdapter assetChildAdapter = (AssetChildAdapter) assetParentHolder.childList.getAdapter();
        // Replacing the list alone would leave the nested rows showing the previous category; the
        // notify call redraws them.
        assetChildAdapter.items = category.items;
        assetChildAdapter.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (groups != null) {
            return groups.size();
        }
        return 0;
    }
}
