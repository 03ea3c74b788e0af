/*
 * Shows a list of assets looked up by id in the AssetRegistry singleton. Each row can be coloured
 * by the asset's status and can carry a tick. Three parallel lists describe each row: items holds
 * the asset ids, checkStates the tick state, and indexes a source position that getSourceIndex
 * reads back. setChecked changes a state but does not redraw, so the row shows the change on its
 * next bind.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.ServerClient;

import com.renretia.gps.R;

import java.util.ArrayList;

import app.util.StringHelper;

public class SelectorAdapter extends RecyclerView.Adapter {
    public final Context context;
    public boolean checkable;
    public ArrayList<Boolean> checkStates;
    public boolean coloredLabels;
    public ArrayList<Integer> indexes;
    public ArrayList<Integer> items;
    public AssetRegistry repository;

    public class SelectorHolder extends RecyclerView.ViewHolder {
        public TextView labelView;
        public ImageView tickView;

        public SelectorHolder(View view) {
            super(view);
            labelView = view.findViewById(R.id.il_main_text);
            tickView = view.findViewById(R.id.il_tick);
        }
    }

    public SelectorAdapter(Context context, ArrayList<Integer> items, ArrayList<Boolean> checkStates, ArrayList<Integer> indexes, boolean checkable, boolean coloredLabels) {
        this.context = context;
        this.items = items;
        this.checkStates = checkStates;
        this.indexes = indexes;
        this.checkable = checkable;
        this.coloredLabels = coloredLabels;
        this.repository = AssetRegistry.getInstance();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new SelectorHolder(StringHelper.inflate(viewGroup, R.layout.layout_item_selector_list_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        SelectorHolder selectorHolder = (SelectorHolder) holder;
        // Each row's id is looked up afresh on every bind, so the registry must hold an asset for
        // every id in items.
        AssetItem asset = this.repository.getAsset(this.items.get(i));
        selectorHolder.labelView.setText(asset.assetName);
        if (this.coloredLabels) {
            // The text colour is set only when coloredLabels is true.
            selectorHolder.labelView.setTextColor(ServerClient.statusColor(this.context, asset.location.status));
        }
        // Holders are recycled, so the tick is hidden on every bind. It is shown only when
        // checkable and this row's state is true.
        selectorHolder.tickView.setVisibility(View.GONE);
        if (this.checkable && this.checkStates != null && this.checkStates.get(i)) {
            selectorHolder.tickView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    /**
     * Maps a row to its stored source position, or to -1 when there is no list or i is out of
     * range; with indexes [4, 7, 9], row 1 gives 7 and row 3 gives -1.
     */
    public int getSourceIndex(int i) {
        if (this.indexes == null || i < 0 || i >= this.indexes.size()) {
            return -1;
        }
        return this.indexes.get(i);
    }

    public void setChecked(int i, boolean checked) {
        // Ignored when the adapter is not checkable; otherwise checkStates must already have an
        // entry at i, since set does not grow the list.
        if (this.checkable) {
            this.checkStates.set(i, checked);
        }
    }
}
