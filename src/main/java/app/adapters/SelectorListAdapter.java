/*
 * Shows a list of item ids as rows whose main text, and optional sub text, come from an
 * ItemSelector.LabelProvider, with a tick on rows marked as checked. The checked and positions
 * lists run parallel to itemIds by index. checked drives the tick and is written through
 * setChecked, and getPosition translates a row index through positions. Ticks appear only while
 * selectable is true and a checked list is present.
 */
package app.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ItemSelector;

import com.renretia.gps.R;

import java.util.ArrayList;

import app.util.StringHelper;

public class SelectorListAdapter extends RecyclerView.Adapter {
    // input to adapter
    public ArrayList<Integer> itemIds;
    public final ItemSelector.LabelProvider textFormatter;
    /**
     * Starts false and is set directly by callers; while it is false, the sub text is hidden and
     * its label is never requested.
     */
    public boolean showSubText;
    public ArrayList<Boolean> checked;
    public ArrayList<Integer> positions;

    public boolean selectable;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        SelectorViewHolder holder = (SelectorViewHolder) viewHolder;
        holder.mainText.setText(this.textFormatter.labelFor(itemIds.get(position), false));
        if (showSubText) {
            holder.subText.setText(this.textFormatter.labelFor(itemIds.get(position), true));
        }
        holder.subText.setVisibility(showSubText ? View.VISIBLE : View.GONE);
        // The tick is reset before the check because holders are recycled; INVISIBLE rather than
        // GONE keeps the tick's space in the layout.
        holder.tick.setVisibility(View.INVISIBLE);

        if (selectable && checked != null) {
            if (checked.get(position))
                holder.tick.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = StringHelper.inflate(parent, R.layout.layout_item_selector_list_item,
                parent, false);
        return new SelectorViewHolder(v);
    }

    public SelectorListAdapter(ArrayList<Integer> items, ArrayList<Boolean> assignedItems, ArrayList<Integer> itemPositions,
                               boolean selectable,
                               ItemSelector.LabelProvider formatter) {
        this.itemIds = items;
        this.checked = assignedItems;
        this.positions = itemPositions;
        this.selectable = selectable;
        this.showSubText = false;
        this.textFormatter = formatter;
    }

    @Override
    public int getItemCount() {
        return (itemIds != null) ? itemIds.size() : 0;
    }

    /**
     * Returns the stored position for row p, or -1 when positions is null or p is outside it. With
     * positions [5, 9], getPosition(1) is 9 and getPosition(2) is -1.
     */
    public int getPosition(int p) {
        if (positions != null && p >= 0 && p < positions.size())
            return positions.get(p);
        else
            return -1;
    }

    /**
     * Ignored when the adapter is not selectable. Otherwise checked must be non-null and cover the
     * position, and the caller must notify the adapter to redraw the tick.
     */
    public void setChecked(int position, boolean selected) {
        if (selectable)
            checked.set(position, selected);
    }

    public class SelectorViewHolder extends RecyclerView.ViewHolder {
        public TextView mainText;
        public TextView subText;
        public ImageView tick;

        public SelectorViewHolder(View view) {
            super(view);
            mainText = view.findViewById(R.id.il_main_text);
            subText = view.findViewById(R.id.il_sub_text);
            tick = view.findViewById(R.id.il_tick);
        }
    }
}
