/*
 * Builds a form to share one asset's location and posts it to the server. onCreate fills the asset
 * spinner from the asset registry in the same order as assetIds, so the spinner's selected index
 * maps straight to an id. It also preselects the asset and type from the intent and wires the
 * expiry pickers, which write the chosen time into expiry. Submit starts ShareTask, which shows a
 * blocking progress dialog, posts the form fields, and then shows either the returned link or the
 * error message.
 */
package com.renretia.gps.activities;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;

import app.callbacks.ShareDateSetListener;
import app.callbacks.ShareTimeSetListener;
import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.ServerClient;

import com.renretia.gps.R;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Shares the current (type 1) or live (type 2) location of one asset with a recipient until the
 * picked expiry. Started from TrackActivity with "location_type" and "asset_id", or with no extras
 * from the shared locations list, where asset and type are chosen here.
 */
public class ShareLocationActivity extends AppCompatActivity {

    public Context context;
    /**
     * Parallel to the spinner's names: index i in the spinner is the asset with id
     * assetIds.get(i).
     */
    public ArrayList<Integer> assetIds;
    public Spinner assetSpinner;
    public RadioGroup typeGroup;
    public EditText nameInput, emailInput, mobileInput;
    public TextView expiryText;
    /**
     * Expiry in epoch ms, 0 until picked.
     */
    public long expiry;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_location);
        getSupportActionBar().setTitle("Share Location");

        context = this;
        // The id is -1 when the extra is absent, and then no preselection happens unless an asset
        // actually has that id.
        int assetId = getIntent().getIntExtra("asset_id", -1);
        int type = getIntent().getIntExtra("location_type", 1);

        assetIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Ids and names are filled in the same loop, which keeps the two lists aligned by index.
        for (AssetItem item : AssetRegistry.getInstance().getAssets().values()) {
            assetIds.add(item.assetId);
            names.add(item.assetName);
        }
        assetSpinner = findViewById(R.id.share_asset);
        assetSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, names));
        // When the id is not found, the spinner stays on its first entry.
        if (assetIds.contains(assetId)) {
            assetSpinner.setSelection(assetIds.indexOf(assetId));
        }

        typeGroup = findViewById(R.id.share_type);
        // Any type other than 2, including the default of 1, selects current location.
        typeGroup.check(type == 2 ? R.id.share_type_live : R.id.share_type_current);

        nameInput = findViewById(R.id.share_name);
        emailInput = findViewById(R.id.share_email);
        mobileInput = findViewById(R.id.share_mobile);

        expiryText = findViewById(R.id.share_expiry);
        expiryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both pickers open at the current date and time.
                Calendar calendar = Calendar.getInstance();
                // This one-element array is passed to both listeners as a shared holder for the
                // picked time.
                long[] millis = new long[1];
                // false makes the time picker use a 12-hour view. Only the date dialog is shown
                // here; the time dialog is handed to the date listener.
                TimePickerDialog timeDialog = new TimePickerDialog(context, new ShareTimeSetListener(ShareLocationActivity.this,
                        millis, calendar, new Consumer<Long>() {
                    @Override
                    public void accept(Long value) {
                        // Runs when the picker listener reports a final time; it stores the value
                        // and shows it formatted.
                        expiry = value;
                        expiryText.setText(ServerClient.formatDateTime(value));
                    }
                }), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                new DatePickerDialog(context, new ShareDateSetListener(ShareLocationActivity.this, millis, timeDialog),
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        findViewById(R.id.share_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no assets, submit does nothing, since get(0) on an empty list would throw.
                if (!assetIds.isEmpty()) {
                    // The live radio button maps to type 2 and anything else to type 1.
                    new ShareTask(assetIds.get(assetSpinner.getSelectedItemPosition()),
                            typeGroup.getCheckedRadioButtonId() == R.id.share_type_live ? 2 : 1)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Stores the share on the server, which answers with the link for the recipient.
     */
    public class ShareTask extends AsyncTask<Void, Void, JSONObject> {
        public final ProgressDialog progressDialog = new ProgressDialog(context);
        public final int shareAssetId, shareType;

        public ShareTask(int assetId, int type) {
            this.shareAssetId = assetId;
            this.shareType = type;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Sharing location");
            // The dialog cannot be dismissed, so the user cannot act on the form while the post is
            // in flight.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            ArrayList<Pair> params = new ArrayList<>();
            params.add(new Pair("asset", shareAssetId));
            params.add(new Pair("type", shareType));
            params.add(new Pair("name", nameInput.getText().toString()));
            params.add(new Pair("email", emailInput.getText().toString()));
            params.add(new Pair("mobile", mobileInput.getText().toString()));
            // The expiry in epoch ms, sent as 0 when no date was picked.
            params.add(new Pair("validity", expiry));

            return ServerClient.post(context, "/json/shared/location/add/", params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // The progress dialog is removed before the result dialog appears.
            progressDialog.cancel();

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // On success, OK closes the activity. On failure, OK only dismisses the dialog, so the
            // form stays open to try again.
            if (!result.optBoolean("error")) {
                builder.setTitle("Success!");
                builder.setMessage("Location shared: " + result.optString("link"));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                builder.setTitle("Failure!");
                builder.setMessage(result.optString("error_msg"));
                builder.setPositiveButton("OK", null);
            }
            builder.create().show();
        }
    }
}
