/*
 * Lists bills stored in Waypoint objects: name is the bill number, description the date, latitude
 * the total and longitude the amount still owed. When the adapter is a SelectableBillAdapter, rows
 * can show a selection icon in place of the pay button. Otherwise the pay button is relabelled as
 * a download button when each holder is built.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.ServerClient;
import app.data.Waypoint;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.renretia.gps.R;

import java.util.List;

import app.util.StringHelper;

public class BillAdapter extends RecyclerView.Adapter {
    public final List<Waypoint> bills;
    public final Context context;
    /**
     * Switches selectable rows between the check icon and the pay button; a change takes effect
     * only when rows are rebound.
     */
    public boolean selectionEnabled;
    /**
     * Fixed at construction; true only when this instance is a SelectableBillAdapter.
     */
    public final boolean showsSelection;

    public class BillHolder extends RecyclerView.ViewHolder {
        public final ImageView checkIcon;
        public final TextView dateView;
        public final TextView numberView;
        public final ExtendedFloatingActionButton payNowButton;
        public final TextView remainingHeadingView;
        public final TextView remainingView;
        public final TextView totalView;

        public BillHolder(View view) {
            super(view);
            this.numberView = view.findViewById(R.id.bill_number);
            this.dateView = view.findViewById(R.id.bill_date);
            this.totalView = view.findViewById(R.id.bill_total);
            this.remainingHeadingView = view.findViewById(R.id.bill_rem_heading);
            this.remainingView = view.findViewById(R.id.bill_remaining);
            this.checkIcon = view.findViewById(R.id.bill_check);
            this.payNowButton = view.findViewById(R.id.bill_pay_now);
            // Reads showsSelection, which the constructor sets before any holder can be created.
            if (!BillAdapter.this.showsSelection) {
                this.payNowButton.setIcon(ServerClient.getDrawableCompat(BillAdapter.this.context, R.drawable.ic_download_while_24));
                this.payNowButton.setText(BillAdapter.this.context.getString(R.string.dowload));
            }
        }
    }

    public BillAdapter(Context context, List<Waypoint> bills, boolean selectionEnabled) {
        this.context = context;
        this.bills = bills;
        this.selectionEnabled = selectionEnabled;
        this.showsSelection = this instanceof SelectableBillAdapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new BillHolder(StringHelper.inflate(viewGroup, R.layout.bills_list_item, viewGroup, false));
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        BillHolder billHolder = (BillHolder) holder;
        Waypoint waypoint = this.bills.get(i);
        // When showsSelection is false, neither the check icon's nor the pay button's visibility
        // is set here, so the layout's own settings stay.
        if (this.showsSelection) {
            if (this.selectionEnabled) {
                // Checked and enabled gives the red tick, checked and not enabled the green tick,
                // and unchecked the empty radio icon.
                billHolder.checkIcon.setImageDrawable(ServerClient.getDrawableCompat(this.context, waypoint.checked ? waypoint.enabled ? R.drawable.ic_check_circle_red_24 : R.drawable.ic_check_circle_green_24 : R.drawable.ic_radio_button_unchecked_black_24));
                billHolder.checkIcon.setVisibility(View.VISIBLE);
                billHolder.payNowButton.setVisibility(View.GONE);
            } else {
                billHolder.checkIcon.setVisibility(View.GONE);
                billHolder.payNowButton.setVisibility(View.VISIBLE);
            }
        }
        billHolder.numberView.setText(waypoint.name);
        billHolder.dateView.setText(waypoint.description);
        // String.format follows the default locale, hence the lint suppression; a total of 1234.5
        // shows as "₹1234.50".
        billHolder.totalView.setText(String.format("₹%.2f", waypoint.latitude));
        // Any amount above zero is shown as remaining; zero or a negative amount shows the paid
        // label with a blank heading.
        if (waypoint.longitude > 0.0d) {
            billHolder.remainingHeadingView.setText(R.string.remaining);
            billHolder.remainingView.setText(String.format("₹%.2f", waypoint.longitude));
            // Returning keeps the paid branch from overwriting the remaining amount.
            return;
        }
        billHolder.remainingHeadingView.setText("");
        billHolder.remainingView.setText(R.string.paid);
    }

    @Override
    public int getItemCount() {
        return this.bills.size();
    }
}
