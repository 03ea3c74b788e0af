/*
 * Lets the user pay a free amount for goods or a service and then has the server verify the
 * payment. The pay button builds a JSON order from the amount, the chosen type and the
 * description. PaymentOrderTask posts that order through ServerClient.requestPayment and opens the
 * Razorpay checkout with the data it gets back. The checkout result comes back through
 * onPaymentSuccess or onPaymentError, because the fragment is MainActivity's paymentResultListener
 * while its view exists. requestId is written by the order task and read by PaymentVerifyTask, so
 * verification refers to the order created last.
 */
package com.renretia.gps.fragments.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.data.ServerClient;

import com.google.android.material.button.MaterialButton;
import com.renretia.gps.R;
import com.renretia.gps.activities.MainActivity;
import com.renretia.gps.listeners.FragmentPaymentResultListener;
import com.razorpay.Checkout;
import com.razorpay.PaymentData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherPaymentsFragment extends Fragment implements FragmentPaymentResultListener {
    /**
     * Value requestId keeps until an order response supplies a request_id.
     */
    public static final int NONE = 0x0000;

    /**
     * The hosting activity, set in onCreateView and used by every dialog and server call, so
     * nothing here may run before the view is created.
     */
    public Context context;
    // 1 = goods, 2 = service
    public int selectedType = 1;
    /**
     * Server id of the current payment request, copied from the order response and sent back with
     * the verification pairs.
     */
    public int requestId = NONE;

    public MaterialButton payButton;
    public TextView goodsTab, serviceTab;
    public EditText amountInput, descriptionInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_other_payments, container, false);

        amountInput = view.findViewById(R.id.other_payments_amount);
        descriptionInput = view.findViewById(R.id.other_payments_description);
        goodsTab = view.findViewById(R.id.other_payments_goods);
        serviceTab = view.findViewById(R.id.other_payments_service);
        payButton = view.findViewById(R.id.other_payments_pay_now);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //Extract receipt details
                    final double amount = Double.parseDouble(amountInput.getText().toString());
                    // A non-numeric or empty amount (NumberFormatException from parseDouble) and
                    // an amount below 50 both end in the catch below with the same message; for
                    // example 49.99 is rejected and 50 is accepted.
                    if (amount < 50) {
                        throw new Exception("Amount less than 50");
                    }
                    String description = descriptionInput.getText().toString();
                    // type carries selectedType as last set by the tabs, 1 or 2; the description
                    // may be empty.
                    JSONObject order = new JSONObject()
                            .put("amount", amount)
                            .put("type", selectedType)
                            .put("description", description);
                    // Runs on the thread pool instead of the default serial executor, so it does
                    // not wait behind other AsyncTasks.
                    new PaymentOrderTask(order).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(context)
                            .setTitle("Error!")
                            .setMessage("Make sure to provide a valid amount. It should be greater than or equal to \u20b950")
                            .setPositiveButton("OK", null)
                            .create().show();
                }
            }
        });

        goodsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedType(OtherPaymentsFragment.this, 1);
            }
        });

        serviceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectedType(OtherPaymentsFragment.this, 2);
            }
        });

        // Preloads the checkout and registers this fragment so MainActivity forwards payment
        // results here; onDestroyView removes the registration again.
        Checkout.preload(context);
        ((MainActivity) getActivity()).paymentResultListener = this;
    }

    @Override
    public void onDestroyView() {
        // Clearing the listener keeps checkout results that arrive after the view is gone from
        // reaching this fragment.
        super.onDestroyView();
        ((MainActivity) getActivity()).paymentResultListener = null;
    }

    /**
     * Stores the type and restyles both tabs: the chosen one gets white text on the primary color,
     * the other gets primary text on white. Any type other than 1 highlights the service tab.
     */
    public static void setSelectedType(OtherPaymentsFragment fragment, int type) {
        TextView selected, unselected;
        fragment.selectedType = type;

        if (fragment.selectedType == 1) {
            selected = fragment.goodsTab;
            unselected = fragment.serviceTab;
        } else {
            selected = fragment.serviceTab;
            unselected = fragment.goodsTab;
        }
        int primaryColor = fragment.getResources().getColor(R.color.colorPrimary);
        selected.setTextColor(Color.WHITE);
        selected.setBackgroundColor(primaryColor);

        unselected.setTextColor(primaryColor);
        unselected.setBackgroundColor(Color.WHITE);
    }

    /**
     * Creates a server-side payment order for orderBody and, when it succeeds, opens the checkout;
     * a progress dialog shows while the request runs.
     */
    public class PaymentOrderTask extends AsyncTask<Void, Void, JSONObject> {
        private final ProgressDialog progressDialog;

        private final JSONObject orderBody;

        public PaymentOrderTask(JSONObject item) {
            this.progressDialog = new ProgressDialog(context);
            this.orderBody = item;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Passes null as the third argument, where the recharge screen passes "recharge".
            return ServerClient.requestPayment(context, orderBody, null);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();
            String errorMessage = "Error initiating payment";

            try {
                // optBoolean returns false when "error" is absent, so such a response is treated
                // as success and must then carry data and request_id.
                if (response.optBoolean("error")) {
                    errorMessage = response.getString("error_msg");
                } else {
                    JSONObject orderData = response.getJSONObject("data");
                    // Kept for PaymentVerifyTask, which sends it with the checkout result.
                    requestId = response.getInt("request_id");

                    JSONObject prefill = orderData.getJSONObject("prefill");
                    // Copies name, email and contact from the nested prefill object into top-level
                    // keys "prefill.name", "prefill.email" and "prefill.contact"; a missing field
                    // throws JSONException and shows "Parsing error".
                    orderData.put("prefill.name", prefill.get("name"))
                            .put("prefill.email", prefill.get("email"))
                            .put("prefill.contact", prefill.get("contact"));
                    // The checkout is opened with every order option except callback_url.
                    orderData.remove("callback_url");

                    ((MainActivity) getActivity()).paymentResultListener = OtherPaymentsFragment.this;
                    // The fragment is registered again just before opening, then the checkout is
                    // opened with the server's key and the rest of orderData as its options.
                    Checkout checkout = new Checkout();
                    checkout.setKeyID(orderData.getString("key"));
                    checkout.open(getActivity(), orderData);
                    // Reached only when open returned without throwing, so no error dialog follows
                    // a started checkout.
                    errorMessage = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Parsing error";
            } catch (Exception e) {
            }
            // An exception other than JSONException leaves errorMessage at its last value, so the
            // default text shows unless error_msg had already been read.
            if (errorMessage != null) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .create().show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }
    }

    /**
     * Sends the checkout result for the order in requestId to the server and shows the server's
     * msg on success, or an error dialog otherwise.
     */
    public class PaymentVerifyTask extends AsyncTask<Void, Void, JSONObject> {
        private final ProgressDialog progressDialog;
        private final List<Pair> pairs;

        public PaymentVerifyTask(List<Pair> pairs) {
            this.progressDialog = new ProgressDialog(context);
            this.pairs = pairs;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return ServerClient.sendPaymentResponse(context, requestId, pairs);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();

            String errorMessage = "Error processing payment";
            try {
                if (response.optBoolean("error")) {
                    errorMessage = response.getString("error_msg");
                } else {
                    new AlertDialog.Builder(context)
                            .setMessage(response.getString("msg"))
                            .setPositiveButton("OK", null)
                            .create().show();
                    errorMessage = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Parsing error";
            } catch (Exception e) {
            }
            if (errorMessage != null) {
                new androidx.appcompat.app.AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(errorMessage)
                        .setPositiveButton("OK", null)
                        .create().show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }
    }

    /**
     * Called through MainActivity after a successful checkout; the order id, payment id and
     * signature from paymentData are posted by PaymentVerifyTask.
     */
    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        List<Pair> pairs = new ArrayList<>();

        pairs.add(new Pair("razorpay_order_id", paymentData.getOrderId()));
        pairs.add(new Pair("razorpay_payment_id", paymentData.getPaymentId()));
        pairs.add(new Pair("razorpay_signature", paymentData.getSignature()));

        new PaymentVerifyTask(pairs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPaymentError(int errorCode, String message, PaymentData paymentData) {
        // A failed checkout only shows its message; requestId stays as it was and nothing is sent
        // to the server.
        new AlertDialog.Builder(context)
                .setTitle("Payment Failed!")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show();
    }
}
