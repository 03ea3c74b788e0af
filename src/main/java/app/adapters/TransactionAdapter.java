/*
 * Shows Contact records as transaction rows in a RecyclerView. Binding picks a status color from
 * the address text, then fills date, amount, mode and details from street, rating, city and zip.
 * The list is held by reference, so its current size sets the row count and outside changes show
 * only after the adapter is notified.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Contact;

import app.util.StringHelper;

import com.google.android.material.textview.MaterialTextView;
import com.renretia.gps.R;

import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final List<Contact> transactions;

    public TransactionAdapter(Context context, List<Contact> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = StringHelper.inflate(parent, R.layout.transactions_list_item,
            parent, false);
        return new TransactionHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        TransactionHolder transactionHolder = (TransactionHolder)holder;
        Contact transaction = transactions.get(pos);

        // Statuses other than the four matched strings stay black. The match is case-sensitive, so
        // "completed" also stays black, and Processing and Pending share orange.
        int statusColor = Color.BLACK;
        switch(transaction.address) {
        case "Completed":
            statusColor = context.getResources().getColor(R.color.colorPrimary);
            break;
        case "Failed":
            statusColor = context.getResources().getColor(R.color.colorAccent);
            break;
        case "Processing":
        case "Pending":
            statusColor = context.getResources().getColor(R.color.orange);
            break;
        }

        transactionHolder.status.setText(transaction.address);
        transactionHolder.status.setTextColor(statusColor);

        transactionHolder.date.setText(transaction.street);
        // Prints rating with two decimals after a rupee sign, so 49.5 becomes ₹49.50. The format
        // uses the default locale, so the decimal separator can differ between devices.
        transactionHolder.amount.setText(String.format("₹%.2f", transaction.rating));

        transactionHolder.mode.setText(transaction.city);

        transactionHolder.details.setText(transaction.zip);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * Caches the five row views, looked up once when the row is inflated.
     */
    public class TransactionHolder extends RecyclerView.ViewHolder {
        public final MaterialTextView status;
        public final TextView date;
        public final TextView amount;
        public final TextView mode;
        public final TextView details;

        public TransactionHolder(View v) {
            super(v);
            status = v.findViewById(R.id.transaction_status);

            date = v.findViewById(R.id.transaction_date);

            amount = v.findViewById(R.id.transaction_amount);

            mode = v.findViewById(R.id.transaction_mode);

            details = v.findViewById(R.id.transaction_details);
        }
    }
}
