/*
 * Lists the customer's bills and downloads one as a PDF when its row is tapped. BillsLoadTask
 * fetches the list from the server on the shared thread pool, parses each entry into a Waypoint
 * and installs a BillAdapter; taps that arrive before the load completes are ignored.
 * BillDownloadTask streams the chosen bill to external storage, then offers Open and Share buttons
 * whose listeners reach this fragment's context through the task's outer field. Both tasks build
 * their ProgressDialog from the context field, so they must be created after onCreateView has set
 * it.
 */
package app.billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.BillAdapter;
import app.assets.RecyclerTouchListener;
import app.data.AssetInfo;
import app.data.AssetRegistry;
import app.data.ServerClient;
import app.data.Waypoint;

import com.renretia.gps.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillsFragment extends Fragment {
    /**
     * Null until BillsLoadTask parses the server response; row positions index into this list.
     */
    public ArrayList<Waypoint> bills;
    public Context context;
    public RecyclerView billsList;
    /**
     * Read in onCreateView; BillDownloadTask uses it to word its error message.
     */
    public AssetInfo customer;

    public BillsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bills, container, false);
        context = getActivity();
        customer = AssetRegistry.getInstance().listener;
        // RecyclerView
        billsList = view.findViewById(R.id.bills_list);
        RecyclerTouchListener billTouchListener = new RecyclerTouchListener(context, new RecyclerTouchListener.ClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Guards against taps that arrive before the bill list has loaded.
                if (bills != null) {
                    Waypoint bill = bills.get(position);
                    // Each tap starts its own task on the thread pool, so repeated taps run
                    // downloads side by side.
                    new BillDownloadTask(bill.rank).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });
        billsList.addOnItemTouchListener(billTouchListener);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so context, billsList and the task's ProgressDialog initializer
        // all see values that are already set.
        new BillsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BillsLoadTask extends AsyncTask<Void, Void, JSONObject> {
        private final ProgressDialog progressDialog = new ProgressDialog(context);

        public BillsLoadTask() {
            super();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return ServerClient.getJson(context, "/json/billing/bills/");
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            String error = null;
            // The spinner is dismissed before any error dialog, so the two never show together.
            progressDialog.dismiss();
            try {
                // A missing error key reads as false, so a response without that key is parsed as
                // data.
                if (false == result.optBoolean("error")) {
                    JSONArray billsJson = result.getJSONArray("data");
                    // Assigned before parsing, so if an entry fails, bills keeps the entries
                    // parsed so far while no adapter is set.
                    bills = new ArrayList<>(billsJson.length());
                    for (int i = 0; i < billsJson.length(); i++) {
                        JSONObject billObj = billsJson.getJSONObject(i);
                        int id = billObj.getInt("id");
                        String number = billObj.getString("number");
                        String date = billObj.getString("date");
                        double amount = billObj.getDouble("amount"), remaining = billObj.getDouble("remaining");
                        // over_credit is optional and defaults to false; every other field is
                        // required, and one missing field fails the whole list.
                        boolean overCredit = billObj.optBoolean("over_credit");
                        Waypoint waypoint = new Waypoint(id, number, date, amount, remaining, overCredit);
                        bills.add(waypoint);
                    }
                    billsList.setAdapter(new BillAdapter(context, bills, false));
                } else
                    error = result.getString("error_msg");
            } catch (JSONException ex) {
                ex.printStackTrace();
                // Also covers a missing data array or a missing error_msg key.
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

    public class BillDownloadTask extends AsyncTask<Void, Void, String> {
        public final ProgressDialog progressDialog = new ProgressDialog(context);
        public int billId;
        // Enclosing fragment, read by the dialog button listeners
        public final BillsFragment outer = BillsFragment.this;

        public BillDownloadTask(int billId) {
            this.billId = billId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Returns the saved file path, or null on any failure; onPostExecute picks the success
            // or error dialog from that.
            return downloadPdf(context, billId);
        }

        @Override
        protected void onPostExecute(String result) {
            // Starts as the failure message and is cleared only once the success dialog has been
            // shown; the word invoice or bill follows the customer's engineOff flag, matching the
            // tab titles.
            String error = "Error downloading " + (customer.engineOff ? "invoice" : "bill");
            progressDialog.cancel();
            if (result != null) {
                try {
                    final String filePath = result;
                    // Each button listener keeps this task and the path, so the dialog can open or
                    // share the file after the task has finished.
                    new AlertDialog.Builder(context)
                            .setTitle("Downloaded!")
                            .setMessage("Saved at " + result)
                            .setPositiveButton("Open", new OpenInvoiceListener(this, filePath))
                            .setNegativeButton("Share", new ShareInvoiceListener(this, filePath))
                            .create()
                            .show();
                    error = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (error != null)
                new AlertDialog.Builder(context)
                        .setTitle("Error!")
                        .setMessage(error)
                        .setPositiveButton("OK", null)
                        .create()
                        .show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Downloading...");
            progressDialog.show();
        }

        /**
         * Downloads the bill with a GET request and writes the body to a file, returning its full
         * path, or null for a non-200 status or any exception. The finally block disconnects the
         * connection on every path, including the early return.
         */
        private String downloadPdf(Context context, int billId) {
            String filePath = null;
            InputStream inputStream;
            FileOutputStream outputStream;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(ServerClient.url(context, "https://fleetportal.example/billing/bill/download/" + billId + "/"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Referer", url.toString());
                // Applies only to setting up the connection (15000 ms, that is 15 s); reading the
                // body gets no timeout here.
                connection.setConnectTimeout(15000);
                connection.setDoInput(true);
                connection.connect();
                // The error body is read to its end and discarded, and null sends the caller to
                // its generic error dialog.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                        response.append(line);
                    reader.close();
                    return null;
                } else {
                    String contentDispositionHeader = connection.getHeaderField("Content-Disposition"), fileName;
                    // The text after the first filename= becomes the name, e.g. attachment;
                    // filename=Bill_7.pdf gives Bill_7.pdf; without the header the id is used,
                    // e.g. 42 gives Invoice_42.pdf.
                    if (contentDispositionHeader != null && contentDispositionHeader.contains("filename=")) {
                        String[] split = contentDispositionHeader.split("filename=");
                        fileName = split[1];
                    } else fileName = "Invoice_" + billId + ".pdf";
                    // Keep only the last path segment so the file stays inside the download directory
                    fileName = new File(fileName).getName();
                    File downloadDir = null;
                    // On Android 10 (API 29, Q) and later the app-specific Downloads directory is
                    // used; on older versions a folder named by the app_name string at the root of
                    // external storage.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        downloadDir = new File(Environment.getExternalStorageDirectory(),
                                context.getString(R.string.app_name));
                    }
                    // mkdirs also creates missing parent folders; if it fails, the exception
                    // thrown below is caught and null is returned.
                    if (downloadDir.exists() || downloadDir.mkdirs()) {
                        // Output file
                        filePath = downloadDir.getPath() + File.separator + fileName;
                        // An existing file with the same name is overwritten.
                        outputStream = new FileOutputStream(filePath);

                        // 'inputStream' is used to
                        // read data from the file which
                        // is being downloaded
                        inputStream = connection.getInputStream();

                        // Buffer length
                        int bufferLength = 0;

                        // Copies in 1024-byte chunks until read returns -1 at the end of the body.
                        byte[] buffer = new byte[1024];

                        // Reading from inputStream to fileOutputStream
                        // until no more bytes are read
                        while ((bufferLength = inputStream.read(
                                buffer)) > 0) {

                            // Writing buffer data to file
                            outputStream.write(buffer, 0, bufferLength);
                        }

                        // Closing the output stream
                        outputStream.close();
                    } else
                        throw new Exception("Could not get external storage directory");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Resets the path, so a failure after the file was opened still reports null.
                filePath = null;
            } finally {
                if (connection != null) connection.disconnect();
            }
            return filePath;
        }
    }
}
