/*
 * Shows the customer's payment transactions in a list. TransactionsLoadTask sends a GET request to
 * the transactions endpoint on the shared thread pool and turns any failure into an error object
 * shaped like a server reply. On the main thread it then builds one Contact per entry for a
 * TransactionAdapter, or shows the error message in a dialog. The task's ProgressDialog uses the
 * context field, so the task must be created after onCreateView sets it.
 */
package app.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.TransactionAdapter;
import app.data.Contact;
import app.data.ServerClient;

import com.renretia.gps.R;

import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionsFragment extends Fragment {

    public Context context;
    /**
     * Null until a load succeeds.
     */
    public ArrayList<Contact> transactions;
    public RecyclerView transactionsList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_transactions, container, false);
        // RecyclerView
        transactionsList = view.findViewById(R.id.transactions_list);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Get transactions data
        new TransactionsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    private class TransactionsLoadTask extends AsyncTask<Void, Void, JSONObject> {

        private final ProgressDialog progressDialog = new ProgressDialog(context);

        public TransactionsLoadTask() {
            super();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            // Fallback reply returned whenever the server body is not used: error is true and
            // error_msg is Unknown Error, replaced below when a reason is known.
            JSONObject errorJson = new JSONObject();
            try {
                errorJson.put("error", true);
                errorJson.put("error_msg", "Unknown Error");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            // The reply is read as a wrapper holding response_code, content_type and the raw
            // response text.
            JSONObject response = ServerClient.sendRequest(context, "https://fleetportal.example", "/json/billing/transactions/",
                    "GET", null);
            try {
                String error = "";
                // Only a 200 reply whose content type contains json is parsed; a body that is not
                // valid JSON throws and leaves Unknown Error as the message.
                if (response.getInt("response_code") == HttpsURLConnection.HTTP_OK) {
                    String contentType = response.getString("content_type");
                    if (contentType.contains("json")) {
                        return new JSONObject(response.getString("response"));
                    } else error = "Invalid response type";
                } else error = response.getString("response");
                // Reached for an HTTP error, where the raw body becomes the message, or for a
                // non-JSON content type.
                errorJson.put("error_msg", error);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return errorJson;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String error = null;
            progressDialog.dismiss();
            try {
                // A parsed body without an error key counts as success.
                if (false == result.optBoolean("error")) {
                    JSONArray transactionsJson = result.getJSONArray("data");
                    transactions = new ArrayList<>(transactionsJson.length());
                    for (int i = 0; i < transactionsJson.length(); i++) {
                        JSONObject transactionObj = transactionsJson.getJSONObject(i);
                        // All five fields are required; one missing field ends parsing with
                        // Parsing error, and no adapter is set.
                        String date = transactionObj.getString("date"),
                                status = transactionObj.getString("status"),
                                mode = transactionObj.getString("mode"),
                                details = transactionObj.getString("details");
                        double amount = transactionObj.getDouble("amount");
                        Contact transaction = new Contact(date, status, mode, details, amount);
                        transactions.add(transaction);
                    }
                    // The adapter is set only after the whole array has parsed.
                    transactionsList.setAdapter(new TransactionAdapter(context, transactions));
                } else
                    error = result.getString("error_msg");
            } catch (JSONException ex) {
                ex.printStackTrace();
                error = "Parsing error";
            }
            if (error != null) {
                new AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(error)
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading data");
            progressDialog.show();
        }
    }
}
