/*
 * Shows a fixed array of text labels, one per row, where each inflated row view is itself the
 * TextView; inside a flexbox-laid-out list every label keeps its own measured width.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.renretia.gps.R;

import app.util.StringHelper;

public class FeedsListAdapter extends RecyclerView.Adapter {
    /**
     * Row position indexes straight into this array, and a null array gives zero rows.
     */
    public final String[] labels;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FeedViewHolder) holder).label.setText(labels[position]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = StringHelper.inflate(parent, R.layout.layout_feeds_list_item, parent, false);
        return new FeedViewHolder(v);
    }

    public FeedsListAdapter(String[] labels) {
        this.labels = labels;
    }

    @Override
    public int getItemCount() {
        return labels == null ? 0 : labels.length;
    }

    public class FeedViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public FeedViewHolder(View view) {
            super(view);
            label = (TextView) view;

            // The params come from inflating against the parent; when they are flexbox params,
            // setting grow and shrink to 0 stops a label from stretching into spare line space or
            // being squeezed when its line is full.
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams instanceof FlexboxLayoutManager.LayoutParams) {
                FlexboxLayoutManager.LayoutParams flexboxLayoutParams = (FlexboxLayoutManager.LayoutParams) layoutParams;
                flexboxLayoutParams.setFlexGrow(0);
                flexboxLayoutParams.setFlexShrink(0);
            }
        }
    }
}
