/*
 * Loading, ordering and verification each run as an AsyncTask on the thread pool, showing a
 * progress dialog and reporting failures through showError. The selection lives in the checked
 * flags of the Waypoint list that LoadBillsTask builds and the adapter shows, and the pay button
 * sums the checked entries into the order body. PaymentOrderTask stores the order's request_id in
 * requestId and registers the fragment as MainActivity's paymentResultListener before opening
 * Checkout, so the result arrives at onPaymentSuccess or onPaymentError. PayConfirmation later
 * sends requestId with the signed payment data. Every task builds its progress dialog from context
 * when it is constructed, so onCreateView must have set context first.
 */
package com.renretia.gps.fragments.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SelectableBillAdapter;
import app.assets.RecyclerTouchListener;
import app.billing.DueBillsPayListener;
import app.data.ServerClient;
import app.data.Waypoint;

import com.renretia.gps.R;
import com.renretia.gps.activities.MainActivity;
import com.renretia.gps.listeners.FragmentPaymentResultListener;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the bills with an amount remaining. The user picks the bills to pay (bills over the credit
 * limit stay picked), an order for their total is created and paid through Checkout, and the
 * payment is verified before the list is reloaded.
 */
public class DueBillsFragment extends Fragment implements FragmentPaymentResultListener {
    public Context context;
    /**
     * Set from each created order and read by PayConfirmation; it stays 0 until an order succeeds,
     * and each later order overwrites it.
     */
    public int requestId = 0;
    /**
     * Null until LoadBillsTask finishes, which the click handlers check for; each reload replaces
     * the list rather than clearing it.
     */
    public ArrayList<Waypoint> bills;
    public RecyclerView billsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_due_bills, container, false);
        context = getActivity();
        billsList = view.findViewById(R.id.due_bills_list);
        billsList.setLayoutManager(new LinearLayoutManager(context));
        // A tap flips the bill's checked flag and redraws only that row; for example, tapping row
        // 2 while its bill is checked unchecks it.
        billsList.addOnItemTouchListener(new RecyclerTouchListener(context, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Bills over the credit limit (enabled) cannot be left out.
                if (bills != null && !bills.get(position).enabled) {
                    bills.get(position).checked = !bills.get(position).checked;
                    billsList.getAdapter().notifyItemChanged(position);
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {
            }
        }));
        view.findViewById(R.id.due_bills_pay_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects the rank values of the checked bills and adds up their longitude
                // values; for example, two checked bills with 500.0 and 1200.5 give an amount of
                // 1700.5 and an ids array of two entries.
                JSONArray ids = new JSONArray();
                double amount = 0;
                for (int i = 0; bills != null && i < bills.size(); i++) {
                    if (bills.get(i).checked) {
                        ids.put(bills.get(i).rank);
                        amount += bills.get(i).longitude;
                    }
                }
                // With nothing checked, including before the bills have loaded, no order is
                // requested.
                if (ids.length() == 0) {
                    showError("Select at least one bill to pay");
                    return;
                }
                try {
                    // The body has the form {"amount": total, "bills": [...]} and goes to
                    // ServerClient.requestPayment with the "bills" kind.
                    new PaymentOrderTask(new JSONObject().put("amount", amount).put("bills", ids))
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts only once the view exists, because the task's onPostExecute sets the
        // adapter on billsList; Checkout.preload is called ahead of the first payment.
        new LoadBillsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        Checkout.preload(context);
    }

    @Override
    public void onDestroyView() {
        // Once the view is gone, MainActivity no longer holds this fragment as its payment
        // listener; it is registered again only when an order opens Checkout.
        super.onDestroyView();
        ((MainActivity) getActivity()).paymentResultListener = null;
    }

    public void showError(String message) {
        new AlertDialog.Builder(context)
                .setTitle("Error!")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show();
    }

    /**
     * Loads the bills and keeps those with an amount remaining.
     */
    public class LoadBillsTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Created together with the task, so context must already be set.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading data");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return ServerClient.getJson(context, "/json/billing/bills/");
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progressDialog.dismiss();
            try {
                // A server error shows error_msg and leaves any earlier list and adapter on
                // screen.
                if (result.optBoolean("error")) {
                    showError(result.getString("error_msg"));
                    return;
                }
                JSONArray data = result.getJSONArray("data");
                bills = new ArrayList<>();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject bill = data.getJSONObject(i);
                    // Bills with a remaining amount of 0 or less are dropped, so 0.0 is left out
                    // and 0.01 is listed; over_credit defaults to false when it is missing.
                    if (bill.getDouble("remaining") > 0) {
                        bills.add(new Waypoint(bill.getInt("id"), bill.getString("number"), bill.getString("date"),
                                bill.getDouble("amount"), bill.getDouble("remaining"), bill.optBoolean("over_credit")));
                    }
                }
                // A new adapter over the new list replaces any earlier one, so earlier selections
                // are lost on reload.
                billsList.setAdapter(new SelectableBillAdapter(context, bills, true));
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing key or a wrong type shows a generic message instead of crashing.
                showError("Parsing error");
            }
        }
    }

    public class PaymentOrderTask extends AsyncTask<Void, Void, JSONObject> {
        private final ProgressDialog progressDialog = new ProgressDialog(context);
        private final JSONObject orderBody;

        public PaymentOrderTask(JSONObject orderBody) {
            this.orderBody = orderBody;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return ServerClient.requestPayment(context, orderBody, "bills");
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();
            try {
                if (response.optBoolean("error")) {
                    showError(response.getString("error_msg"));
                    return;
                }
                JSONObject orderData = response.getJSONObject("data");
                // Kept for PayConfirmation, which can only run after this order exists.
                requestId = response.getInt("request_id");
                JSONObject prefill = orderData.getJSONObject("prefill");
                // Copies the nested prefill's name, email and contact to dotted top-level keys of
                // the options given to Checkout; the nested object stays as well.
                orderData.put("prefill.name", prefill.get("name"))
                        .put("prefill.email", prefill.get("email"))
                        .put("prefill.contact", prefill.get("contact"));
                // The options carry no callback URL; the outcome is taken from onPaymentSuccess
                // and onPaymentError instead.
                orderData.remove("callback_url");

                ((MainActivity) getActivity()).paymentResultListener = DueBillsFragment.this;
                // The fragment is registered just before opening, so the result MainActivity
                // receives is routed here; the key comes from the order response.
                Checkout checkout = new Checkout();
                checkout.setKeyID(orderData.getString("key"));
                checkout.open(getActivity(), orderData);
            } catch (JSONException e) {
                e.printStackTrace();
                showError("Parsing error");
            }
        }
    }

    /**
     * Verifies a completed payment; confirming its message reloads the bills through
     * DueBillsPayListener.
     */
    public class PayConfirmation extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Public so that code handed this task, such as DueBillsPayListener, can reach the
         * fragment.
         */
        public final DueBillsFragment outer = DueBillsFragment.this;
        private final ProgressDialog progressDialog = new ProgressDialog(context);
        private final List<Pair> pairs;

        public PayConfirmation(List<Pair> pairs) {
            this.pairs = pairs;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Sends the id of the most recently created order together with the three signed
            // values from Checkout.
            return ServerClient.sendPaymentResponse(context, requestId, pairs);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();
            try {
                // An error response stops here, and the list stays as it was.
                if (response.optBoolean("error")) {
                    showError(response.getString("error_msg"));
                    return;
                }
                new AlertDialog.Builder(context)
                        .setMessage(response.getString("msg"))
                        .setPositiveButton("OK", new DueBillsPayListener(this))
                        .create().show();
            } catch (JSONException e) {
                e.printStackTrace();
                showError("Parsing error");
            }
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        // Order id, payment id and signature are all read from paymentData and sent as name/value
        // pairs under the razorpay_ names.
        List<Pair> pairs = new ArrayList<>();
        pairs.add(new Pair("razorpay_order_id", paymentData.getOrderId()));
        pairs.add(new Pair("razorpay_payment_id", paymentData.getPaymentId()));
        pairs.add(new Pair("razorpay_signature", paymentData.getSignature()));
        new PayConfirmation(pairs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPaymentError(int errorCode, String message, PaymentData paymentData) {
        // A failed payment only shows Checkout's message; no verification runs and requestId is
        // left as it was.
        new AlertDialog.Builder(context)
                .setTitle("Payment Failed!")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show();
    }
}
