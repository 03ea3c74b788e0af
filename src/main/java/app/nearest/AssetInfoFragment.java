/*
 * Lets a user pick one asset, loads its vehicle, document and maintenance details from the server
 * into a form, and saves edits back after a verification step. Picking an asset in the selector
 * records its id and runs FetchAssetTask, whose result fills the fields. The save button validates
 * the form, packs it into a list of key/value pairs and asks for a verification method. The chosen
 * method is kept in verificationMethod and decides both the code dialog shown and the key under
 * which the entered code joins the pairs before SubmitAssetTask posts them.
 */
package app.nearest;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import app.data.AssetRegistry;
import app.data.AssetSelector;
import app.data.ServerClient;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state that its inner tasks and the listener classes in this package reach
 * directly, through its public fields and static dialog helpers.
 */
public class AssetInfoFragment extends Fragment {

    /**
     * The activity, captured in onCreate; dialogs, progress dialogs and server calls all use it,
     * so it is null until onCreate has run.
     */
    public Context context;
    public OnBackPressedCallback backCallback;
    /**
     * Created in onCreateView and checked by the back callback, so an open selector is closed
     * before the screen is left.
     */
    public AssetSelector assetSelector;
    public TextView assetSelectorView;
    public AssetRegistry assetStore;
    /**
     * Id from the last toggle in the selector; it starts at 0, fills the placeholder in both the
     * fetch and submit paths, and is sent as the "asset" pair.
     */
    public int selectedAssetId;
    /**
     * Form fields, all bound in onCreateView; the four date fields open a picker when clicked.
     */
    public AppCompatEditText odometerInput;
    public AppCompatEditText brandInput;
    public AppCompatEditText modelInput;
    public AppCompatEditText mfgYearInput;
    public AppCompatEditText regDateInput;
    public AppCompatEditText rcNumberInput;
    public AppCompatEditText chassisNumberInput;
    public AppCompatEditText engineNumberInput;
    public AppCompatEditText roadPermitExpiryInput;
    public AppCompatEditText pollutionExpiryInput;
    public AppCompatEditText insuranceValidityInput;
    public AppCompatEditText driverNameInput;
    public AppCompatEditText driverMobileInput;
    public AppCompatEditText driverLicenseInput;
    public AppCompatEditText frontTyreChangeInput;
    public AppCompatEditText rearTyreChangeInput;
    public AppCompatEditText engineOilChangeInput;
    public AppCompatEditText serviceAfterInput;
    // 0 = security password, 1 = OTP
    public int verificationMethod = 0;

    /**
     * Seeds the picker with the field's own date when it has text, otherwise with today, and gives
     * the dialog a listener that writes the chosen date back into that same field.
     */
    public static void showDatePicker(AssetInfoFragment fragment, AppCompatEditText input) {
        Calendar calendar = Calendar.getInstance();
        if (input.getText() != null && !input.getText().toString().isEmpty()) {
            // Dates are shown as day/month/year
            String [] dateParts = input.getText().toString().split("/");
            // Parts are read as day, month, year; Calendar months are zero-based, so a month part
            // of 4 is stored as index 3.
            calendar.set(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[0]));
        }
        // The listener receives this same Calendar and updates it in place on each pick.
        DatePickerDialog dialog = new DatePickerDialog(fragment.context, new ValidityDateSetListener(fragment, calendar, input),
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The field's hint doubles as the title, so each picker names the field it fills.
        dialog.setTitle(input.getHint());
        dialog.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        assetStore = AssetRegistry.getInstance();

        // Registered as enabled, so while the selector is open a back press only hides it.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (assetSelector.isShowing()) {
                    assetSelector.hide();
                    return;
                }
                // Disabling itself before re-dispatching lets the press reach the next handler;
                // left enabled, the dispatcher would route it back here. It is never re-enabled,
                // so later presses skip the selector check.
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        };

        // Added without a lifecycle owner, so it stays on the activity's dispatcher until
        // onDestroy removes it.
        requireActivity().getOnBackPressedDispatcher().addCallback(backCallback);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_asset_info, container, false);

        odometerInput = rootView.findViewById(R.id.ai_odometer);
        brandInput = rootView.findViewById(R.id.ai_brand);
        modelInput = rootView.findViewById(R.id.ai_model);
        mfgYearInput = rootView.findViewById(R.id.ai_mfg_year);
        regDateInput = rootView.findViewById(R.id.ai_reg_date);
        // Each date field opens the shared picker helper for itself.
        regDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssetInfoFragment.showDatePicker(AssetInfoFragment.this, regDateInput);
            }
        });
        rcNumberInput = rootView.findViewById(R.id.ai_rc_number);
        chassisNumberInput = rootView.findViewById(R.id.ai_chassis_number);
        engineNumberInput = rootView.findViewById(R.id.ai_engine_number);
        roadPermitExpiryInput = rootView.findViewById(R.id.ai_road_permit_expiry);
        roadPermitExpiryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssetInfoFragment.showDatePicker(AssetInfoFragment.this, roadPermitExpiryInput);
            }
        });
        pollutionExpiryInput = rootView.findViewById(R.id.ai_pollution_expiry);
        pollutionExpiryInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssetInfoFragment.showDatePicker(AssetInfoFragment.this, pollutionExpiryInput);
            }
        });
        insuranceValidityInput = rootView.findViewById(R.id.ai_insurance_validity);
        insuranceValidityInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AssetInfoFragment.showDatePicker(AssetInfoFragment.this, insuranceValidityInput);
            }
        });
        driverNameInput = rootView.findViewById(R.id.ai_driver_name);
        driverMobileInput = rootView.findViewById(R.id.ai_driver_mobile);
        driverLicenseInput = rootView.findViewById(R.id.ai_driver_license);
        frontTyreChangeInput = rootView.findViewById(R.id.ai_front_tyre_change);
        rearTyreChangeInput = rootView.findViewById(R.id.ai_rear_tyre_change);
        engineOilChangeInput = rootView.findViewById(R.id.ai_engine_oil_change);
        serviceAfterInput = rootView.findViewById(R.id.ai_service_after);

        assetSelectorView = rootView.findViewById(R.id.ai_asset_selector);
        // The listener reads assetSelector at click time, so building the selector after this line
        // still works.
        assetSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                assetSelector.show();
            }
        });

        // Selection works through onItemToggled: each toggle records the id, shows the asset's
        // name in the label and starts a fetch that overwrites the form. Confirmation does nothing
        // here.
        assetSelector = new AssetSelector(context, rootView, false, false, new AssetSelector.SelectorCallback() {
            @Override
            public void onSelectionConfirmed(ArrayList<Integer> selectedIds) {}

            @Override
            public void onItemToggled(int id) {
                selectedAssetId = id;
                assetSelectorView.setText(assetStore.getAsset(id).assetName);
                FetchAssetTask fetchAssetTask = new FetchAssetTask();
                // Runs on the thread pool instead of AsyncTask's default serial executor, so it
                // does not queue behind other tasks.
                fetchAssetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        ExtendedFloatingActionButton saveButton = rootView.findViewById(R.id.asset_info_submit);
        // The save button gets a handler only when the registry reports flag 37; otherwise it is
        // hidden and the form cannot be submitted.
        if (assetStore.isFlagged(37)) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Required fields are checked in this order; the first empty one gets an error
                    // and focus, and the save stops. Fields outside this list may stay empty.
                    EditText [] rList = new EditText[] { odometerInput, regDateInput, roadPermitExpiryInput, pollutionExpiryInput,
                            insuranceValidityInput, frontTyreChangeInput, rearTyreChangeInput, engineOilChangeInput, serviceAfterInput };
                    EditText next;
                    for (int i=0; rList.length > i; i++) {
                        next = rList[i];
                        if (next.getText() == null || next.getText().toString().isEmpty()) {
                            next.setError("Required field");
                            next.requestFocus();
                            return;
                        }
                    }

                    // The list opens with the asset id; raw Pair lets string, int and double
                    // values share one list.
                    ArrayList<Pair> params = new ArrayList<>();
                    params.add( new Pair<>("asset", selectedAssetId) );

                    // stringKeys and inputList are parallel, twelve entries each: index i of one
                    // names the value at index i of the other, so both must change together.
                    String[] stringKeys = new String[] { "brand", "model", "regDate", "rcNumber", "chassisNumber",
                            "engineNumber", "roadPermitExpiry", "pollutionValidity", "insuranceValidity", "driverName", "driverMobile", "driverLicense" };
                    EditText [] inputList = new EditText[] { brandInput, modelInput, regDateInput, rcNumberInput, chassisNumberInput,
                            engineNumberInput, roadPermitExpiryInput, pollutionExpiryInput, insuranceValidityInput,
                            driverNameInput, driverMobileInput, driverLicenseInput };
                    for (int i=0; i < inputList.length; i++) {
                        params.add(new Pair<>(stringKeys[i], inputList[i].getText().toString()));
                    }

                    double val;
                    // doubleKeys pairs with the rList below in the same way; each value goes out
                    // as parsed, so the text "123.456" is sent as 123.456.
                    String[] doubleKeys = new String[] { "odometer", "frontTyreDueKm", "rearTyreDueKm", "engineOilDueKm", "serviceDueKm" };
                    rList = new EditText[] { odometerInput, frontTyreChangeInput, rearTyreChangeInput, engineOilChangeInput, serviceAfterInput };
                    for (int i=0; rList.length > i; i++) {
                        next = rList[i];
                        // Unparsable text is flagged on the field, which gets focus, and the save
                        // stops there.
                        val = 0;
                        try {
                            val = Double.parseDouble(next.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            next.setError("Please enter a valid value");
                            next.requestFocus();
                            return;
                        }
                        params.add( new Pair<>(doubleKeys[i], val) );
                    }

                    // An empty year is sent as an empty string, any other text as an int.
                    if (mfgYearInput.getText() == null || mfgYearInput.getText().toString().isEmpty()) {
                        params.add( new Pair<>("mfgYear", "") );
                    } else {
                        params.add( new Pair<>("mfgYear", Integer.parseInt(mfgYearInput.getText().toString())) );
                    }

                    // The item index picked here becomes verificationMethod, so this order must
                    // stay password first, OTP second.
                    CharSequence[] choices = new CharSequence[] { "Enter Security Password", "Generate OTP" };
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Chose Verification Method!");
                    // The listener carries params on to either the code dialog or OTP generation.
                    builder.setItems(choices, new VerificationChoiceListener(AssetInfoFragment.this, params));
                    builder.create().show();
                }
            });
        } else {
            saveButton.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this the callback would stay on the activity's dispatcher after the fragment is
        // gone.
        backCallback.remove();
    }

    /**
     * Asks for the code that matches verificationMethod: masked text for 0, numeric input for
     * anything else. OK passes the field and pairs to VerificationInputListener, which reads the
     * text only when pressed; Cancel ends the save.
     */
    public static void showVerificationDialog(AssetInfoFragment fragment, List pairs) {
        // Inflated without a parent because the dialog supplies one through setView.
        View rootView = fragment.getLayoutInflater().inflate(R.layout.layout_dialog_input, null);
        AppCompatEditText input = rootView.findViewById(R.id.dialog_input_field);
        String msg;
        if (fragment.verificationMethod == 0) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setHint("Security password");
            msg = "Please enter security password.";
        } else {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setHint("OTP");
            msg = "Please enter OTP.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
        builder.setTitle("Verification");
        builder.setMessage(msg);
        builder.setView(rootView);
        builder.setPositiveButton("OK", new VerificationInputListener(fragment, input, pairs));
        builder.setNegativeButton("Cancel", null);
        builder.create().show();
    }

    /**
     * Loads the details of selectedAssetId in the background and fills the form on the main
     * thread.
     */
    public class FetchAssetTask extends AsyncTask<Void, Void, JSONObject> {

        public ProgressDialog progressDialog;

        public FetchAssetTask() {
            // The progress dialog is built here on the calling thread with the fragment's context,
            // so the task must be created after onCreate.
            progressDialog = new ProgressDialog(context);
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Fetching data");
            progressDialog.show();
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            // Returned as is when the request fails
            JSONObject result = new JSONObject();
            try {
                result.put("error", true);
                result.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The id replaces the path placeholder, so asset 12 requests /json/asset/info/12/.
            JSONObject response = ServerClient.request(context, "https://tracking.example",
                    "/json/asset/info/__ph__/".replace("__ph__", String.valueOf(selectedAssetId)), "GET", null);
            try {
                String msg;
                // Only a 200 with a JSON content type returns the server body; another status puts
                // the response text into error_msg, and a body that fails to parse falls through
                // to the default error object.
                if (response.getInt("response_code") == 200) {
                    if (response.getString("content_type").contains("json")) {
                        return new JSONObject(response.getString("response"));
                    }
                    msg = "Invalid response type";
                } else {
                    msg = response.getString("response");
                }
                result.put("error_msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(JSONObject response) {
            String msg;
            // Any error shows one generic message; error_msg is not displayed here.
            if (response.optBoolean("error")) {
                msg = "Error! Failed to get data.";
            } else {
                try {
                    // asset_info, vehicle, odometer, brand and the four due values are read with
                    // get methods and must be present; a missing one throws, stops filling, and
                    // leaves fields already set with their new text.
                    JSONObject assetInfo = response.getJSONObject("asset_info");
                    // Server distances are divided by 1000 before ServerClient.roundTo with 3, so
                    // 123456 is shown as 123.456.
                    odometerInput.setText(String.valueOf(ServerClient.roundTo(assetInfo.getDouble("odometer") / 1000, 3)));

                    JSONObject vehicleInfo = assetInfo.getJSONObject("vehicle");
                    brandInput.setText(valueOrEmpty(vehicleInfo.getString("brand")));
                    modelInput.setText(valueOrEmpty(vehicleInfo.optString("model", "")));
                    mfgYearInput.setText(valueOrEmpty(vehicleInfo.optInt("mfg_year")));

                    regDateInput.setText(valueOrEmpty(vehicleInfo.optString("reg_date", "")));
                    rcNumberInput.setText(valueOrEmpty(vehicleInfo.optString("rc_number", "")));
                    chassisNumberInput.setText(valueOrEmpty(vehicleInfo.optString("chassis_number", "")));
                    engineNumberInput.setText(valueOrEmpty(vehicleInfo.optString("engine_number", "")));

                    roadPermitExpiryInput.setText(valueOrEmpty(vehicleInfo.optString("road_permit_expiry", "")));
                    pollutionExpiryInput.setText(valueOrEmpty(vehicleInfo.optString("pollution_expiry", "")));
                    insuranceValidityInput.setText(valueOrEmpty(vehicleInfo.optString("insurance_validity", "")));

                    driverNameInput.setText(valueOrEmpty(vehicleInfo.optString("driver_name", "")));
                    driverMobileInput.setText(valueOrEmpty(vehicleInfo.optString("driver_mobile", "")));
                    driverLicenseInput.setText(valueOrEmpty(vehicleInfo.optString("driver_license", "")));

                    frontTyreChangeInput.setText(String.valueOf(ServerClient.roundTo(vehicleInfo.getDouble("front_tyre_due") / 1000, 3)));
                    rearTyreChangeInput.setText(String.valueOf(ServerClient.roundTo(vehicleInfo.getDouble("rear_tyre_due") / 1000, 3)));
                    engineOilChangeInput.setText(String.valueOf(ServerClient.roundTo(vehicleInfo.getDouble("engine_oil_due") / 1000, 3)));
                    serviceAfterInput.setText(String.valueOf(ServerClient.roundTo(vehicleInfo.getDouble("service_due") / 1000, 3)));
                    msg = "Data populated";
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg = "Error! parsing failed.";
                }
            }
            // The progress dialog is dismissed on every path before the message shows.
            progressDialog.dismiss();
            Snackbar.make(assetSelectorView, msg, Snackbar.LENGTH_LONG).show();
        }

        /**
         * Turns null and the text "null" into an empty string; org.json's optString returns "null"
         * for a JSON null, so such values leave the field empty.
         */
        public final String valueOrEmpty(Object value) {
            return value != null && !value.equals("null") ? String.valueOf(value) : "";
        }
    }

    /**
     * Posts the collected pairs, verification code included, for selectedAssetId and reports the
     * outcome in a snackbar.
     */
    public class SubmitAssetTask extends AsyncTask<Void, Void, JSONObject> {

        public ProgressDialog progressDialog;
        public List<Pair> params;

        public SubmitAssetTask(List<Pair> pairs) {
            progressDialog = new ProgressDialog(context);
            params = pairs;
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            // Returned as is when the request fails
            JSONObject result = new JSONObject();
            try {
                result.put("error", true);
                result.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Same id substitution as the fetch; the pairs travel as the request's parameters.
            JSONObject response = ServerClient.request(context, "https://tracking.example",
                    "/json/otp/perform/4/__ph__/".replace("__ph__", String.valueOf(selectedAssetId)), "POST", params);
            try {
                String msg;
                if (response.getInt("response_code") == 200) {
                    if (response.getString("content_type").contains("json")) {
                        return new JSONObject(response.getString("response"));
                    }
                    msg = "Invalid response type";
                } else {
                    msg = response.getString("response");
                }
                result.put("error_msg", msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(JSONObject response) {
            String msg;
            // Unlike the fetch, the error text is shown, whether it came from the server body, a
            // non-200 response text or the default "Unknown Error".
            if (response.optBoolean("error")) {
                msg = "Error! " + response.optString("error_msg");
            } else {
                msg = "Success! data saved.";
            }
            progressDialog.dismiss();
            Snackbar.make(assetSelectorView, msg, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Requests an OTP and, on success, opens the code dialog with the pairs carried over from the
     * save.
     */
    public class GenerateOtpTask extends AsyncTask<Void, Void, JSONObject> {

        public ProgressDialog progressDialog;
        public List<Pair> params;

        public GenerateOtpTask(List<Pair> pairs) {
            progressDialog = new ProgressDialog(context);
            params = pairs;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Generating OTP");
            // Non-cancelable, so the user cannot dismiss it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            // Passes 4, the same value that appears in the submit path.
            return ServerClient.generateOtp(context, 4, null);
        }

        @Override
        public void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            progressDialog.cancel();

            // A null result, or one without an error key, ends here with only the progress dialog
            // closed.
            if (result != null) {
                try {
                    if (!result.getBoolean("error")) {
                        // The same pairs flow on, so the submit sends the fields as they were when
                        // Save was pressed.
                        showVerificationDialog(AssetInfoFragment.this, params);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("OTP generation Failed!");
                        String msg = result.getString("error_msg");
                        builder.setMessage(msg);
                        builder.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
