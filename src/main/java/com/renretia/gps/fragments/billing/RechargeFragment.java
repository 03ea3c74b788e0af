/*
 * Lists the user's assets that are due for recharge, lets the user pick one or several of them
 * with a prepaid plan, and runs the payment for that choice. When the view is created,
 * LoadAssetsTask builds assets from AssetRegistry while LoadPlansTask fetches the plans into
 * plans, both in parallel on the thread pool. Row taps and the multi-select button open
 * RechargePlansDialog with the chosen asset codes. PaymentOrderTask and PaymentVerifyTask run the
 * checkout and its server-side verification and share requestId; the OK button of the verify
 * result hands the task to RechargeStartListener. A back-press callback leaves selection mode
 * before it lets back navigation through.
 */
package com.renretia.gps.fragments.billing;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.RechargeAssetAdapter;
import app.assets.RecyclerTouchListener;
import app.billing.RechargePlansDialog;
import app.billing.RechargeSelection;
import app.billing.RechargeStartListener;
import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.GroupRecord;
import app.data.Record;
import app.data.ServerClient;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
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

public class RechargeFragment extends Fragment implements FragmentPaymentResultListener {
    /**
     * Value requestId keeps until an order response supplies a request_id.
     */
    public static final int NONE = 0x0000;

    public Context context;
    /**
     * selectedCount is raised and lowered by toggleSelection; the multi-select button needs it
     * above zero before it opens the plan dialog.
     */
    public int requestId = NONE, selectedCount = 0;
    /**
     * Filled by LoadAssetsTask on a background thread; stays null until the first load finishes,
     * which row taps check for.
     */
    public ArrayList<Record> assets;
    /**
     * Filled by LoadPlansTask.onPostExecute and passed as it is to RechargePlansDialog; stays null
     * if no plan load has succeeded.
     */
    public ArrayList<GroupRecord> plans;

    /**
     * Created only once assets have loaded, so the back callback and the multi-select button test
     * it for null.
     */
    public RechargeAssetAdapter adapter;
    public RecyclerView planList;
    public ExtendedFloatingActionButton multiSelectButton;
    /**
     * The latest load of each kind; onDestroyView cancels it and closes its dialog.
     */
    public LoadAssetsTask assetsTask;
    public LoadPlansTask plansTask;

    /**
     * Flips one record's selected flag and moves selectedCount by one in the same direction, so
     * selecting and then deselecting a row leaves the count where it was; only that row is
     * redrawn.
     */
    public static void toggleSelection(RechargeFragment fragment, int position) {
        Record record = fragment.assets.get(position);
        record.selected = !record.selected;
        fragment.selectedCount += (record.selected) ? 1 : -1;

        fragment.adapter.notifyItemRangeChanged(position, 1);
    }

    /**
     * Shows the selection UI on every row and turns the button into the plan-selection action; the
     * back callback undoes both.
     */
    public static void enterSelectionMode(RechargeFragment fragment) {
        fragment.adapter.selectable = true;
        fragment.adapter.notifyDataSetChanged();

        fragment.multiSelectButton.setIcon(ServerClient.getDrawableCompat(fragment.context, R.drawable.ic_pay_now_24));
        fragment.multiSelectButton.setText(R.string.select_plan);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Flags are 0x01 when no adapter exists yet, 0x02 when the adapter is in selection
                // mode, and 0x00 otherwise. Only 0x02 gets its own branch, and 0x00 and 0x01 both
                // take the default.
                byte hasSelectable = 0x00;
                if (adapter == null) {
                    hasSelectable = (byte) (hasSelectable | 0x01);
                } else if (adapter.selectable) {
                    hasSelectable = (byte) (hasSelectable | 0x02);
                }

                switch (hasSelectable) {
                    case 0x02:
                        // Leaves selection mode and restores the multi-select icon and label; the
                        // rows keep their selected flags and selectedCount is unchanged.
                        adapter.selectable = false;
                        adapter.notifyDataSetChanged();

                        multiSelectButton.setIcon(ServerClient.getDrawableCompat(context, R.drawable.ic_check_green_32dp));
                        multiSelectButton.setText(getString(R.string.select_multiple));
                        break;
                    default:
                        // setEnabled(false) must come before onBackPressed. While enabled, this
                        // callback would receive the re-dispatched back press again instead of
                        // letting it reach the next handler. Enabled again after it, so a later
                        // back still leaves selection mode.
                        setEnabled(false);
                        requireActivity().onBackPressed();
                        setEnabled(true);
                        break;
                }
            }
        };
        // With this fragment as lifecycle owner, the callback takes part only while the fragment
        // is at least started, and it is removed when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recharge, container, false);
        // context is set after inflating but before the touch listener below, which needs it.
        context = getActivity();

        planList = view.findViewById(R.id.recharge_asset_list);
        planList.addOnItemTouchListener(new RecyclerTouchListener(context, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Taps are ignored until the first asset load has set assets.
                if (assets != null) {
                    if (adapter.selectable) {
                        toggleSelection(RechargeFragment.this, position);
                    } else {
                        // A plain tap recharges only that asset: a one-element list with its code
                        // goes to the plan dialog.
                        ArrayList<Integer> assetIds = new ArrayList<>(1);
                        assetIds.add(assets.get(position).code);

                        new RechargePlansDialog(plans, new RechargeSelection(RechargeFragment.this, assetIds))
                                .show(getChildFragmentManager(), "Select Plan");
                    }
                }
            }

            @Override
            public void onItemLongClick(View v, int position) {
                // A long press enters selection mode without selecting the pressed row; once in
                // selection mode it toggles the row just as a tap does.
                if (!adapter.selectable) {
                    enterSelectionMode(RechargeFragment.this);
                } else {
                    toggleSelection(RechargeFragment.this, position);
                }
            }
        }));

        multiSelectButton = view.findViewById(R.id.recharge_multi_select_button);
        multiSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the assets have loaded.
                if (adapter == null) {
                    return;
                }
                if (!adapter.selectable) {
                    enterSelectionMode(RechargeFragment.this);
                } else {
                    if (selectedCount <= 0) {
                        new androidx.appcompat.app.AlertDialog.Builder(context)
                                .setTitle("Error!")
                                .setMessage("Select at least one asset to recharge")
                                .setPositiveButton("OK", null)
                                .create().show();
                    } else {
                        // Collects the codes of the selected records in list order; for example,
                        // rows 0 and 2 selected give the codes of those two rows in that order.
                        ArrayList<Integer> assetIds = new ArrayList<>();
                        for (Record record : assets) {
                            if (record.selected) {
                                assetIds.add(record.code);
                            }
                        }

                        new RechargePlansDialog(plans, new RechargeSelection(RechargeFragment.this, assetIds))
                                .show(getChildFragmentManager(), "Select Plan");
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Both loads run in parallel, and each constructor stores itself in assetsTask or
        // plansTask for onDestroyView; false skips the customer-info refresh.
        new LoadAssetsTask(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadPlansTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Preloads the checkout and registers this fragment for payment results; onDestroyView
        // removes the registration.
        Checkout.preload(context);
        ((MainActivity) getActivity()).paymentResultListener = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).paymentResultListener = null;
        // A load still running must not reach the destroyed view, nor leave its dialog on the
        // activity. The next view starts both loads again.
        assetsTask.cancel(false);
        assetsTask.progressDialog.dismiss();
        plansTask.cancel(false);
        plansTask.progressDialog.dismiss();
    }

    /**
     * Builds assets from the registry's selected ids on a background thread, then installs a new
     * adapter on the UI thread.
     */
    public class LoadAssetsTask extends AsyncTask<Void, Void, Void> {
        private final ProgressDialog progressDialog;
        private final boolean loadAll;

        /**
         * The constructor runs on the calling thread, so assetsTask points at the newest instance
         * from the moment it is built.
         */
        public LoadAssetsTask(boolean all) {
            this.progressDialog = new ProgressDialog(context);
            this.loadAll = all;
            assetsTask = this;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (loadAll) {
                // With loadAll, customer info is fetched from the server before the registry is
                // read.
                ServerClient.loadCustomerInfo(context);
            }

            AssetRegistry registry = AssetRegistry.getInstance();

            // Only ids in AssetRegistry.selectedIds are considered, in that order.
            ArrayList<Integer> selectedIds = AssetRegistry.selectedIds;
            assets = new ArrayList<>(selectedIds.size());
            for (Integer selectedId : selectedIds) {
                AssetItem device = registry.getAsset(selectedId);
                AssetItem.Details current = device.details;
                // A negative details.time skips the asset whether or not it is pinned.
                if (current.time < 0L) {
                    continue;
                }
                // Whole days from now until updatedAt; pinned assets are listed regardless
                final long daysLeft = (device.updatedAt - System.currentTimeMillis()) / 86400000L;
                // Listed when pinned, or when daysLeft is 0 to 6. Division truncates toward zero:
                // updatedAt 3.5 days ahead gives 3 and is listed, 7 days ahead gives 7 and is not,
                // and anything under a day in the past still gives 0.
                if (device.pinned || (0L <= daysLeft && daysLeft < 7L)) {
                    // Rate is shown in rupees with two decimals; validity and history are shown in
                    // days.
                    String description = String.format("Rate=\u20B9%.2f, Validity=%d days, History=%d days",
                            current.sample.rate,
                            current.sample.validity,
                            current.sample.history);
                    assets.add(new Record(current.code, device.assetName, current.sample.planId,
                            description,
                            ServerClient.formatDate(device.updatedAt)));
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            // Replaces any earlier adapter with one over the newly built assets list.
            adapter = new RechargeAssetAdapter(context, assets);
            planList.setAdapter(adapter);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading data");
            progressDialog.show();
        }
    }

    /**
     * Fetches the prepaid plans and parses them into plans; a response flagged as an error leaves
     * plans unchanged and shows its message.
     */
    public class LoadPlansTask extends AsyncTask<Void, Void, JSONObject> {
        private final ProgressDialog progressDialog;

        public LoadPlansTask() {
            this.progressDialog = new ProgressDialog(context);
            plansTask = this;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            String path = "/json/billing/prepaid-plans/";

            // Fallback result with error set to true; below, its message is replaced by the
            // server's text or "Invalid response type".
            JSONObject unknownError = new JSONObject();
            try {
                unknownError.put("error", true);
                unknownError.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final JSONObject response = ServerClient.sendRequest(context, "https://billing-server.example", path, "GET", null);
            try {
                String errorMessage = "Invalid response type";
                // Only a 200 with a JSON content type returns the parsed body. A 200 of any other
                // type keeps "Invalid response type", and any other code uses the response text as
                // the message.
                if (response.getInt("response_code") == 200) {
                    if (response.getString("content_type").contains("json")) {
                        return new JSONObject(response.getString("response"));
                    }
                } else {
                    errorMessage = response.getString("response");
                }
                unknownError.put("error_msg", errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return unknownError;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();

            String errorMessage = "Parsing error";
            try {
                // optBoolean is false when "error" is absent, so such a response must carry a data
                // array.
                if (response.optBoolean("error")) {
                    errorMessage = response.getString("error_msg");
                } else {
                    errorMessage = null;

                    final JSONArray data = response.getJSONArray("data");
                    // plans is replaced before the loop, so a parse error part way through leaves
                    // only the entries read so far.
                    plans = new ArrayList<>(data.length());

                    JSONObject current;
                    for (int i = 0, length = data.length(); i < length; i++) {
                        current = data.getJSONObject(i);

                        // Each entry maps id, plan_id, rate, validity and history to a
                        // GroupRecord; a missing field throws and shows "Parsing error".
                        plans.add(new GroupRecord(
                                current.getInt("id"),
                                current.getString("plan_id"),
                                current.getDouble("rate"),
                                current.getInt("validity"),
                                current.getInt("history")
                        ));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Parsing error";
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
            progressDialog.setMessage("Loading data");
            progressDialog.show();
        }
    }

    /**
     * Creates a payment order for orderBody with the "recharge" argument and opens the checkout
     * with the returned options; a progress dialog shows while it runs.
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
            return ServerClient.requestPayment(context, orderBody, "recharge");
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            progressDialog.dismiss();
            String errorMessage = "Error initiating payment";

            try {
                if (response.optBoolean("error")) {
                    errorMessage = response.getString("error_msg");
                } else {
                    JSONObject orderData = response.getJSONObject("data");
                    // Stored for PaymentVerifyTask, which sends it with the checkout pairs.
                    requestId = response.getInt("request_id");

                    JSONObject prefill = orderData.getJSONObject("prefill");
                    // Copies the nested prefill fields into top-level dotted keys; a missing one
                    // ends in "Parsing error".
                    orderData.put("prefill.name", prefill.get("name"))
                            .put("prefill.email", prefill.get("email"))
                            .put("prefill.contact", prefill.get("contact"));
                    // The checkout is opened with every order option except callback_url.
                    orderData.remove("callback_url");

                    ((MainActivity) getActivity()).paymentResultListener = RechargeFragment.this;
                    // The fragment is registered again just before opening, so the checkout result
                    // reaches this fragment.
                    Checkout checkout = new Checkout();
                    checkout.setKeyID(orderData.getString("key"));
                    checkout.open(getActivity(), orderData);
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

    public class PaymentVerifyTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Exposes the enclosing fragment to code that holds this task; the success dialog below
         * passes the task to RechargeStartListener.
         */
        public final RechargeFragment outer = RechargeFragment.this;
        private final ProgressDialog progressDialog;
        private final List<Pair> pairs;

        public PaymentVerifyTask(List<Pair> pairs) {
            this.progressDialog = new ProgressDialog(context);
            this.pairs = pairs;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Sends requestId as left by the last order response, together with the three checkout
            // pairs.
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
                    // On success, the OK button hands this task to RechargeStartListener; the
                    // error dialog below has no such action.
                    new AlertDialog.Builder(context)
                            .setMessage(response.getString("msg"))
                            .setPositiveButton("OK", new RechargeStartListener(this))
                            .create().show();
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

    @Override
    public void onPaymentSuccess(String razorpayPaymentId, PaymentData paymentData) {
        List<Pair> pairs = new ArrayList<>();

        // The pairs carry the order id, payment id and signature reported by the checkout.
        pairs.add(new Pair("razorpay_order_id", paymentData.getOrderId()));
        pairs.add(new Pair("razorpay_payment_id", paymentData.getPaymentId()));
        pairs.add(new Pair("razorpay_signature", paymentData.getSignature()));

        new PaymentVerifyTask(pairs).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onPaymentError(int errorCode, String message, PaymentData paymentData) {
        // A failed checkout only shows its message; nothing is sent to the server and requestId is
        // kept.
        new AlertDialog.Builder(context)
                .setTitle("Payment Failed!")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create().show();
    }
}
