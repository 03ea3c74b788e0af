/*
 * Shows Attribute records as shared-location rows with paging. The constructor and updateItems
 * replace a null list with an empty one, so binding and getItemCount use items without a null
 * check. Each bind fills the name and creation time, then shows a recipient block built from path,
 * owner and note. For type 2 records, which are cast to Attribute.Extended, it also shows start
 * and end times and a status computed against the current clock. When allLoaded is false, binding
 * the last row asks loadMoreListener for the next page.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.assets.IndexCallback;
import app.data.Attribute;
import app.data.ServerClient;

import app.util.StringHelper;

import com.renretia.gps.R;

import java.util.ArrayList;

public class SharedLocationAdapter extends RecyclerView.Adapter {

    /**
     * Never null after the constructor or updateItems, and updateItems may replace it with a new
     * list.
     */
    public ArrayList<Attribute> items;
    public final IndexCallback loadMoreListener;
    public final Context context;

    public SharedLocationAdapter(Context context, ArrayList<Attribute> items,
                                 boolean allLoaded, IndexCallback loadMoreListener) {
        this.context = context;

        if(items != null) this.items = items;
        else this.items = new ArrayList<>();

        this.allLoaded = allLoaded;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = StringHelper.inflate(parent, R.layout.layout_shared_location_list_item, parent, false);
        return new SharedLocationHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        SharedLocationHolder slHolder = (SharedLocationHolder)holder;

        Attribute item = items.get(pos);

        slHolder.assetName.setText(item.name);
        slHolder.sharedOn.setText(ServerClient.formatDateTime(item.createdAt));

        // The whole recipient block hides when all three fields are null. Otherwise each present
        // field is shown and each null one hidden, so a recycled row shows nothing left over from
        // an earlier item.
        if(item.path == null && item.owner == null && item.note == null)
            slHolder.recipientWrap.setVisibility(View.GONE);
        else {
            if(item.path != null) {
                slHolder.recipientName.setText(item.path);
                slHolder.recipientName.setVisibility(View.VISIBLE);
            } else slHolder.recipientName.setVisibility(View.GONE);

            if(item.owner != null) {
                slHolder.recipientEmail.setText(item.owner);
                slHolder.recipientEmail.setVisibility(View.VISIBLE);
            } else slHolder.recipientEmail.setVisibility(View.GONE);

            if(item.note != null) {
                slHolder.recipientPhone.setText(item.note);
                slHolder.recipientPhone.setVisibility(View.VISIBLE);
            } else slHolder.recipientPhone.setVisibility(View.GONE);

            slHolder.recipientWrap.setVisibility(View.VISIBLE);
        }

        // The cast relies on every type 2 item being an Attribute.Extended instance.
        if(item.type == 2) {
            Attribute.Extended extended = (Attribute.Extended)item;

            slHolder.startDate.setText(ServerClient.formatDateTime(extended.start));
            slHolder.validity.setText(ServerClient.formatDateTime(extended.end));

            slHolder.startWrap.setVisibility(View.VISIBLE);
            slHolder.validityWrap.setVisibility(View.VISIBLE);

            // Status compares start and end with the device clock in milliseconds. With start 1000
            // and end 5000, now 6000 gives EXPIRED, now 500 gives PENDING, and now 3000 or exactly
            // 5000 gives ONGOING. The end check runs first, so a past end wins even if start is
            // later.
            long curTime = System.currentTimeMillis();
            if(extended.end < curTime) {
                slHolder.status.setText("EXPIRED");
                slHolder.status.setTextColor(context.getResources().getColor(R.color.colorAccent));
            } else if(curTime < extended.start) {
                slHolder.status.setText("PENDING");
                slHolder.status.setTextColor(context.getResources().getColor(R.color.orange));
            } else {
                slHolder.status.setText("ONGOING");
                slHolder.status.setTextColor(context.getResources().getColor(R.color.green));
            }

            slHolder.status.setVisibility(View.VISIBLE);
        } else {
            // Non-extended rows hide the date and status views, so a row recycled from an extended
            // item shows none of them.
            slHolder.startWrap.setVisibility(View.GONE);
            slHolder.validityWrap.setVisibility(View.GONE);

            slHolder.status.setVisibility(View.GONE);
        }

        // Ask for the next page once the last item is bound
        if(!this.allLoaded) {
            // With 10 items, binding position 9 calls the listener with 9, and this repeats
            // whenever that row is rebound until the caller sets allLoaded.
            if(pos == items.size() - 1)
                loadMoreListener.onIndexSelected(pos);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SharedLocationHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public TextView assetName;
        public TextView status;
        public TextView sharedOn;
        public View startWrap;
        public TextView startDate;
        public View validityWrap;
        public TextView validity;

        public View recipientWrap;
        public TextView recipientName;
        public TextView recipientEmail;
        public TextView recipientPhone;

        public SharedLocationHolder(View root) {
            super(root);
            rootView = root;

            assetName = rootView.findViewById(R.id.sli_asset_name);
            status = rootView.findViewById(R.id.sli_status);
            sharedOn = rootView.findViewById(R.id.sli_shared_on);

            startWrap = rootView.findViewById(R.id.sli_start_wrap);
            startDate = rootView.findViewById(R.id.sli_start);

            validityWrap = rootView.findViewById(R.id.sli_validity_wrap);
            validity = rootView.findViewById(R.id.sli_validity);

            recipientWrap = rootView.findViewById(R.id.sli_recipient_wrap);
            recipientName = rootView.findViewById(R.id.sli_recipient_name);
            recipientEmail = rootView.findViewById(R.id.sli_recipient_email);
            recipientPhone = rootView.findViewById(R.id.sli_recipient_phone);
        }
    }

    public boolean allLoaded;

    /**
     * Swaps in a new list and paging state and redraws every row. A null list becomes empty, so no
     * row binds and no page request fires until new items arrive.
     */
    public void updateItems(ArrayList<Attribute> items, boolean allLoaded) {
        this.items = (items == null) ? new ArrayList<>() : items;
        this.allLoaded = allLoaded;
        notifyDataSetChanged();
    }
}
