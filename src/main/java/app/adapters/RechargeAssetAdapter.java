/*
 * Displays a list of Record items as rows in a RecyclerView. onCreateViewHolder inflates a row
 * layout and caches its child views in a RechargeAssetHolder, and onBindViewHolder fills those
 * views from the Record at the bound position. The public selectable flag is shared by every row
 * and decides whether a row shows a check icon reflecting Record.selected or the extended action
 * button. The constructor stores the caller's list reference, so later changes to that list show
 * only after the caller notifies the adapter.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Record;
import app.data.ServerClient;

import app.util.StringHelper;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.renretia.gps.R;

import java.util.List;

public class RechargeAssetAdapter extends RecyclerView.Adapter {

    public final Context context;
    /**
     * Held by reference, so its current size is the row count and binding reads it directly.
     */
    public final List<Record> assets;

    public RechargeAssetAdapter(Context context, List<Record> assets) {
        this.context = context;
        this.assets = assets;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = StringHelper.inflate(parent, R.layout.recharge_asset_list_item,
            parent, false);
        return new RechargeAssetHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        // The cast holds because onCreateViewHolder only ever creates RechargeAssetHolder
        // instances for this adapter.
        RechargeAssetHolder assetHolder = (RechargeAssetHolder)holder;
        Record record = assets.get(pos);

        // Each branch sets the visibility of both check and nowButton, so a recycled holder never
        // keeps the other mode's state.
        if(selectable) {
            int drawable = R.drawable.ic_radio_button_unchecked_black_24;
            // Selected records get the green check drawable, and all others keep the empty radio
            // outline.
            if(record.selected) drawable = R.drawable.ic_check_circle_green_24;
            assetHolder.check.setImageDrawable(ServerClient.getDrawableCompat(context, drawable));
            assetHolder.check.setVisibility(View.VISIBLE);

            assetHolder.nowButton.setVisibility(View.GONE);
        } else {
            assetHolder.check.setVisibility(View.GONE);
            assetHolder.nowButton.setVisibility(View.VISIBLE);
        }

        assetHolder.name.setText(record.title);

        assetHolder.plan.setText(record.subtitle);
        assetHolder.planDetails.setText(record.url);
        assetHolder.expiry.setText(record.imageUrl);
    }

    @Override
    public int getItemCount() {
        return assets.size();
    }

    /**
     * Looks up each child view once per inflated row, so binding does no repeated findViewById
     * calls.
     */
    public class RechargeAssetHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView plan;
        public final TextView planDetails;
        public final TextView expiry;
        public final ImageView check;
        public final ExtendedFloatingActionButton nowButton;

        public RechargeAssetHolder(View v) {
            super(v);
            name = v.findViewById(R.id.recharge_asset_name);

            plan = v.findViewById(R.id.current_plan);

            planDetails = v.findViewById(R.id.current_plan_details);

            expiry = v.findViewById(R.id.recharge_expiry);

            check = v.findViewById(R.id.recharge_asset_check);

            nowButton = v.findViewById(R.id.recharge_now_button);
        }
    }

    /**
     * Read on every bind, so rows already on screen change mode only when they are rebound, for
     * example after notifyDataSetChanged.
     */
    public boolean selectable;
}
