/*
 * Binds a list of Category entries to rows that show each entry's name as a caption beside its
 * icon drawable. The items list is public and can be replaced by a caller, as HomeAdapter does
 * when it reuses one of these adapters, and that caller then notifies the adapter itself so the
 * rows redraw.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renretia.gps.R;

import java.util.ArrayList;

import app.data.Category;
import app.util.StringHelper;

public class CaptionListAdapter extends RecyclerView.Adapter {
    /**
     * Read on every bind and every count; a null list shows no rows instead of failing.
     */
    public ArrayList<Category> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CaptionViewHolder holder = (CaptionViewHolder) viewHolder;
        Category category = items.get(position);
        holder.caption.setText(category.name);
        holder.icon.setImageDrawable(category.icon);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = StringHelper.inflate(parent, R.layout.icon_caption_list_item, parent, false);
        return new CaptionViewHolder(v);
    }

    public CaptionListAdapter(Context context, ArrayList<Category> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Finds the caption and icon views once per inflated row, so binding only sets the text and
     * the drawable.
     */
    public class CaptionViewHolder extends RecyclerView.ViewHolder {
        public TextView caption;
        public ImageView icon;

        public CaptionViewHolder(View v) {
            super(v);
            caption = v.findViewById(R.id.caption);
            icon = v.findViewById(R.id.icon);
        }
    }
}
