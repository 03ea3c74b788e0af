/*
 * Lets the user review per-asset alert settings, edit them, and send only the differences to the
 * server. LoadSettingsTask fetches the settings and builds an asset index. It also fills two
 * copies of every alert map: a loaded baseline (assetAlertsByType, fenceAlertsByType) and an
 * editable copy (defaultAlertsByType, fenceAlertsByTypeSelected). Alert rows open an asset picker,
 * either directly through openAlertPicker or after openFencePicker's fence list, and the bottom
 * sheet's confirm button writes one config for each picked asset into the editable maps. Saving
 * runs SendAlertsTask, which diffs the edited maps against the baseline into add, update and
 * delete lists. When SMS or email delivery is involved it asks for a password or OTP first, then
 * SaveAlertsTask posts the result and reloads.
 */
package com.renretia.gps.activities;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import app.util.StringHelper;
import app.callbacks.AcOffAlertClickListener;
import app.callbacks.AcOnAlertClickListener;
import app.callbacks.AcOverStayAlertClickListener;
import app.callbacks.AlertFenceSelectionListener;
import app.callbacks.AlertSaveClickListener;
import app.callbacks.AlertSettingsDismissListener;
import app.callbacks.AlertSettingsEmptyListener;
import app.callbacks.AlertSettingsSaveListener;
import app.callbacks.AlertTimePickerListener;
import app.callbacks.AlertTypeClickListener;
import app.callbacks.BatteryLowAlertClick;
import app.callbacks.ChargingDisconnectAlertClick;
import app.callbacks.ClearTimeLimitListener;
import app.callbacks.DoorOpenAlertClickListener;
import app.callbacks.FenceInAlertClickListener;
import app.callbacks.FenceNameProvider;
import app.callbacks.FenceOutAlertClick;
import app.callbacks.FuelDrainageAlertClickListener;
import app.callbacks.FuelRefillAlertClickListener;
import app.callbacks.HarshBreakAlertClick;
import app.callbacks.IgnitionOffAlertListener;
import app.callbacks.IgnitionOffOvertimeClickListener;
import app.callbacks.IgnitionOnOvertimeClickListener;
import app.callbacks.IgnitionOnAlertListener;
import app.callbacks.InsideFenceOverStayClick;
import app.callbacks.LowFuelAlertClickListener;
import app.callbacks.NoOpDialogClick;
import app.callbacks.OverSpeedingAlertClickListener;
import app.callbacks.SavePreferencesClick;
import app.callbacks.SecondEngineOffClick;
import app.callbacks.SecondEngineOnClick;
import app.callbacks.SecondEngineOvertimeClick;
import app.callbacks.SosAlertClick;
import app.callbacks.TemperatureAlertClick;
import app.callbacks.VehicleInfoAlertClick;
import app.data.AlertConstants;
import app.data.AssetRegistry;
import app.data.ItemSelector;
import app.data.ServerClient;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.renretia.gps.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertSettingsActivity extends AppCompatActivity {

    public static final int DEFAULT_MODE = 0;

    /**
     * Set to this activity in onCreate. The static helpers and the inner tasks use it as the
     * Context for dialogs, preferences and requests.
     */
    public Context context;
    /**
     * Shared registry that applySettings reads to get each asset's fuel capacity.
     */
    public AssetRegistry assetStore;

    /**
     * Sheet for editing one alert for the picked assets. The asset picker's confirm expands it;
     * the confirm button, a JSON failure or Back collapses it.
     */
    public BottomSheetBehavior<View> bottomSheet;
    public TextView headingText;
    /**
     * Master switch mirrored into AlertConfig.enabled. The channel listener keeps it checked while
     * at least one delivery channel is on.
     */
    public SwitchCompat setAlertSwitch;
    public SwitchCompat gcmAlertSwitch;
    public SwitchCompat smsAlertSwitch;
    public SwitchCompat emailAlertSwitch;
    public SwitchCompat immobilizeSwitch;
    public EditText mobileInput;
    public EditText emailInput;
    /**
     * Holds the single time limit, or the low limit for alert ids listed in temperatureOffsets.
     * The sheet hides its wrap when neither kind applies.
     */
    public EditText lowLimitInput;
    public EditText highLimitInput;
    public TextInputLayout lowLimitWrap;
    public TextInputLayout highLimitWrap;
    /**
     * Its tag carries the alert id that the sheet is editing. onConfirm in showAssetAlertPicker
     * sets it just before expanding the sheet.
     */
    public MaterialButton confirmButton;
    public MaterialButton saveButton;

    /**
     * Both pickers are kept as fields so that onBackPressed can close whichever list is showing
     * before it touches the sheet.
     */
    public ItemSelector fencePicker;
    public ItemSelector assetPicker;

    /**
     * Asset list from the settings response, each entry given a supportedFunctions bitmask by
     * applySettings. Positions in this array are the slots used by every AlertConfig[] in the maps
     * below.
     */
    public JSONArray assets;
    /**
     * Maps an asset id to its position in assets, so that an id can index any per-asset
     * AlertConfig[].
     */
    public SparseIntArray assetIndexById;
    /**
     * Fence list from the response. Each entry carries the fenceId that is used as a key in the
     * fence maps.
     */
    public JSONArray geofences;
    /**
     * Alert group codes from the response's support_list, plus 65536 when any asset has fuel
     * capacity. bindAlertControls decides from it which rows to show.
     */
    public ArrayList<Integer> supportedAlertTypes;
    /**
     * Asset ids confirmed in the asset picker. storeAlert writes one slot per id. openAlertPicker
     * and openFencePicker reset it to null.
     */
    public ArrayList<Integer> selectedAssetIds;
    /**
     * Fence ids chosen before the asset picker. Null means default mode, which sends the confirm
     * button's config to defaultAlertsByType instead of the fence map.
     */
    public ArrayList<Integer> selectedFenceIds;

    /**
     * Baseline as loaded from the server, keyed by alert id. Only createPostStringData reads it,
     * as the current side of the diff, so the screen never edits it.
     */
    public SparseArray<AlertConfig[]> assetAlertsByType; // per asset
    /**
     * Editable copy of the baseline, read by the asset picker and written by storeAlert. Its
     * configs hold their own options objects, so edits leave the baseline unchanged.
     */
    public SparseArray<AlertConfig[]> defaultAlertsByType; // default mode

    /**
     * Loaded fence baseline: alert id, then fence id, then one config slot per asset.
     */
    public SparseArray<SparseArray<AlertConfig[]>> fenceAlertsByType;
    /**
     * Editable fence map of the same shape. The confirm button writes it in fence mode, and saving
     * diffs it against fenceAlertsByType.
     */
    public SparseArray<SparseArray<AlertConfig[]>> fenceAlertsByTypeSelected;

    /**
     * Maps a fence id to its position in geofences. It is rebuilt on every load.
     */
    public SparseIntArray fenceIndexById;

    /**
     * Starts the settings load before the views are wired. This order works because onPostExecute
     * is posted to the main thread, so it cannot run until onCreate has finished assigning every
     * view field the load results touch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_settings);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Must be assigned before the task starts, because LoadSettingsTask.onPreExecute runs
        // synchronously inside executeOnExecutor and builds its ProgressDialog from context.
        context = this;
        assetStore = AssetRegistry.getInstance();
        // THREAD_POOL_EXECUTOR lets this task run alongside other tasks instead of waiting in
        // AsyncTask's serial queue.
        new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        View bottomSheetLayout = findViewById(R.id.alert_settings_bottom_sheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetLayout);

        headingText = findViewById(R.id.alert_settings_bs_heading);
        immobilizeSwitch = findViewById(R.id.immobilize_switch);

        lowLimitWrap = findViewById(R.id.low_limit_wrap);
        highLimitWrap = findViewById(R.id.high_limit_wrap);
        // These wraps become the tags of the SMS and email switches, so toggling a switch shows or
        // hides its contact field.
        TextInputLayout mobileWrap = findViewById(R.id.mobile_input_wrap);
        TextInputLayout emailWrap = findViewById(R.id.email_input_wrap);

        lowLimitInput = findViewById(R.id.low_limit_input);
        highLimitInput = findViewById(R.id.high_limit_input);
        mobileInput = findViewById(R.id.mobile_input);
        emailInput = findViewById(R.id.email_input);

        setAlertSwitch = findViewById(R.id.set_alert_switch);
        // Turning the master on with neither SMS nor email checked turns on app delivery, so an
        // enabled alert has at least one channel. Turning it off unchecks all three channels.
        setAlertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!smsAlertSwitch.isChecked() && !emailAlertSwitch.isChecked()) {
                        gcmAlertSwitch.setChecked(true);
                    }
                } else {
                    gcmAlertSwitch.setChecked(false);
                    smsAlertSwitch.setChecked(false);
                    emailAlertSwitch.setChecked(false);
                }
            }
        });

        // Shared by the three channel switches. It shows or hides the contact field stored as the
        // switch's tag, then sets the master to whether any channel is on. Fields are read when it
        // fires, so assigning the switches afterwards is fine.
        CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView.getTag() != null) {
                    (((View) buttonView.getTag())).setVisibility(isChecked ? View.VISIBLE : View.GONE);
                }
                setAlertSwitch.setChecked(gcmAlertSwitch.isChecked() || smsAlertSwitch.isChecked() || emailAlertSwitch.isChecked());
            }
        };

        // The app switch has no tag, so for it the listener only resyncs the master switch.
        gcmAlertSwitch = findViewById(R.id.set_gcm_alert_switch);
        gcmAlertSwitch.setOnCheckedChangeListener(checkedChangeListener);
        smsAlertSwitch = findViewById(R.id.set_sms_alert_switch);
        smsAlertSwitch.setTag(mobileWrap);
        smsAlertSwitch.setOnCheckedChangeListener(checkedChangeListener);
        emailAlertSwitch = findViewById(R.id.set_email_alert_switch);
        emailAlertSwitch.setTag(emailWrap);
        emailAlertSwitch.setOnCheckedChangeListener(checkedChangeListener);

        confirmButton = findViewById(R.id.as_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is always set in onConfirm before the sheet expands. Tapping confirm on
                // a sheet that was never opened would find no tag.
                int alertId = ((Integer) v.getTag());
                // Delivery bits are 1 for app, 2 for SMS and 4 for email. Example: app and email
                // checked gives 1 | 4 = 5.
                int deliveryMode = (gcmAlertSwitch.isChecked() ? 1 : 0) | (smsAlertSwitch.isChecked() ? 2 : 0) | (emailAlertSwitch.isChecked() ? 4 : 0);
                // Empty or missing text is stored as an empty string, so the diff can compare
                // contacts with equals without null checks.
                String mobile = (mobileInput.getText() != null && !mobileInput.getText().toString().isEmpty() ? mobileInput.getText().toString() : "");
                String email = (emailInput.getText() != null && !emailInput.getText().toString().isEmpty() ? emailInput.getText().toString() : "");

                JSONObject options = new JSONObject();
                try {
                    // An id with an alertTimeLimits entry gets one limit from the low field, and
                    // an id with a temperatureOffsets entry gets low and high limits.
                    // Integer.MIN_VALUE is the absent-key sentinel. A blank or non-numeric field
                    // falls back to the constant.
                    if (AlertConstants.alertTimeLimits.get(alertId, Integer.MIN_VALUE) > Integer.MIN_VALUE) {
                        options.put("limit", parseIntOr(lowLimitInput, AlertConstants.alertTimeLimits.get(alertId)));
                    } else if (AlertConstants.temperatureOffsets.get(alertId, Integer.MIN_VALUE) > Integer.MIN_VALUE) {
                        options.put("low_limit", parseIntOr(lowLimitInput, AlertConstants.temperatureOffsets.get(alertId)));
                        options.put("high_limit", parseIntOr(highLimitInput, AlertConstants.temperatureDefaults.get(alertId)));
                    }
                    // Alerts flagged in alertEnabledLimits also record the immobilize switch as
                    // fuel_cut. The sheet only shows that switch for the same ids.
                    if (AlertConstants.alertEnabledLimits.get(alertId)) {
                        options.put("fuel_cut", immobilizeSwitch.isChecked());
                    }
                } catch (JSONException e) {
                    // On a JSON failure nothing is stored and the sheet closes, so the edited maps
                    // stay as they were.
                    Snackbar.make(saveButton, "Failed to set alert", Snackbar.LENGTH_LONG).show();
                    bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    return;
                }

                // enabled comes from the master switch. Confirming with everything off stores a
                // disabled config, which the diff treats as removing an enabled baseline alert.
                final AlertConfig data = new AlertConfig(
                        setAlertSwitch.isChecked(),
                        deliveryMode,
                        mobile,
                        email,
                        options
                );

                // A non-null selectedFenceIds means the sheet was opened in fence mode. The config
                // is then stored per alert and per selected fence id into the edited fence map.
                // Otherwise it goes into the edited default map.
                if (selectedFenceIds != null) {
                    // Reuses this alert's per-fence map when one exists, so configs for fences not
                    // selected now survive. storeAlert then overwrites only the picked assets'
                    // slots in each selected fence.
                    SparseArray<AlertConfig[]> fenceIdToAlerts = fenceAlertsByTypeSelected.get(alertId);
                    if (fenceIdToAlerts == null) {
                        fenceIdToAlerts = new SparseArray<>(geofences.length());
                    }
                    for (int fenceId : selectedFenceIds) {
                        storeAlert(fenceIdToAlerts, fenceId, data);
                    }
                    fenceAlertsByTypeSelected.put(alertId, fenceIdToAlerts);

                } else {
                    // Default mode writes straight into defaultAlertsByType and overwrites only
                    // the slots of the picked assets.
                    storeAlert(defaultAlertsByType, alertId, data);
                }

                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        saveButton = findViewById(R.id.alert_save_settings);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The diff is built on a pool thread by SendAlertsTask, which reads the activity's
                // maps directly.
                new SendAlertsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_activity_alert_settings, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen. The time-limited action opens one of two dialogs, chosen by a
        // flag in the user's preferences file.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_time_limited_alerts:
                // The stored username names a second preferences file that holds this user's
                // time-limited alert range.
                String username = context.getSharedPreferences("RenreTia", MODE_PRIVATE).getString("username", "");

                final SharedPreferences alertPreferences = getSharedPreferences(username, MODE_PRIVATE);

                AlertDialog dialog;
                if (alertPreferences.getBoolean("time_limited_alerts_set", false)) {
                    // Start and end default to 0 when missing, and ServerClient.formatTime renders
                    // them.
                    String start = ServerClient.formatTime(alertPreferences.getLong("time_limited_alerts_start", 0));
                    String end = ServerClient.formatTime(alertPreferences.getLong("time_limited_alerts_end", 0));

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Turn Off/Edit Range");
                    builder.setMessage("'Limited Time Alerts' functionality is ON. Current time range is '" + start + " - " + end + "'.");
                    // With a range set, the dialog offers turn off, cancel or edit; the listeners
                    // receive the activity and this preferences file.
                    builder.setPositiveButton("Turn Off", new ClearTimeLimitListener(this, alertPreferences));
                    builder.setNegativeButton("Cancel", new AlertSettingsEmptyListener(this));
                    builder.setNeutralButton("Edit Range", new SavePreferencesClick(this, alertPreferences));
                    dialog = builder.create();
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Turn On");
                    builder.setMessage("'Limited Time Alerts' functionality is OFF. If you want to turn it on, set time range for alerts.");
                    // With no range set, only set range or cancel are offered.
                    builder.setPositiveButton("Set Range", new AlertSettingsSaveListener(this, alertPreferences));
                    builder.setNegativeButton("Cancel", new AlertSettingsDismissListener(this));
                    dialog = builder.create();
                }

                dialog.show();
                break;
        }
        // Every item, handled or not, still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the innermost layer first. assetPicker is the asset list opened by
        // showAssetAlertPicker, then fencePicker, the fence list opened by openFencePicker, then
        // an uncollapsed sheet. Only after that does it leave.
        if (assetPicker != null && assetPicker.isShowing()) {
            assetPicker.hide();

        } else if (fencePicker != null && fencePicker.isShowing()) {
            fencePicker.hide();

        } else if (bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns defaultValue when the field has no text, is empty, or does not parse as an int,
     * including values beyond int range. Example: "15" gives 15, while "abc" or "99999999999"
     * gives defaultValue.
     */
    public final int parseIntOr(EditText input, int defaultValue) {
        int value = defaultValue;
        try {
            if (input.getText() != null && !input.getText().toString().isEmpty()) {
                value = Integer.parseInt(input.getText().toString());
            }
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    /**
     * Stores alert into specified map
     *
     * @param data       alert data
     * @param map        map to store data into
     * @param alertIndex index number for the map
     */
    public final void storeAlert(SparseArray<AlertConfig[]> map, int alertIndex, AlertConfig data) {

        // The per-asset array is created on the first write for this key and sized to
        // assets.length(), so every asset index fits.
        AlertConfig[] alertData = map.get(alertIndex);
        if (alertData == null) {
            alertData = new AlertConfig[assets.length()];
        }

        AlertConfig copiedAlert;
        // Writes a separate deep copy of data for each id in selectedAssetIds, at the index
        // assetIndexById gives for that id, so editing one entry later leaves the others
        // untouched. selectedAssetIds must be non-null here. A copy that fails to parse leaves
        // null, which the diff treats as unset.
        for (int i = 0; i < selectedAssetIds.size(); i++) {
            try {
                copiedAlert = new AlertConfig(data.enabled, data.deliveryMode, data.mobile, data.email, new JSONObject(data.options.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
                copiedAlert = null;
            }

            // SparseIntArray.get returns 0 for an unknown id, so each selected id is expected to
            // come from the asset list; otherwise the first slot is overwritten.
            alertData[assetIndexById.get(selectedAssetIds.get(i))] = copiedAlert;
        }

        // Needed when the array was just created. For an existing array it stores the same
        // reference again.
        map.put(alertIndex, alertData);
    }

    /**
     * Reveals the engine-on row and the engine-on overtime row with their dividers, and wires each
     * one to open the asset picker in default mode. Both pass 2 as the function filter, so only
     * assets whose supportedFunctions includes bit 2 are listed.
     */
    public final void showEngineAlerts() {

        View engineOnLabelDivider;
        View engineOnLabel;
        View engineOnOffDivider;
        View engineOverTimeOn;

        engineOnLabelDivider = findViewById(R.id.alert_ignition_engine_divider);
        engineOnLabelDivider.setVisibility(View.VISIBLE);

        engineOnLabel = findViewById(R.id.alert_engine_on);
        engineOnLabel.setVisibility(View.VISIBLE);

        engineOnLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlertPicker(AlertSettingsActivity.this, 4, 2, "Set Engine On Alerts");
            }
        });

        engineOnOffDivider = findViewById(R.id.alert_overtime_ignition_engine_divider);
        engineOnOffDivider.setVisibility(View.VISIBLE);

        engineOverTimeOn = findViewById(R.id.alert_overtime_engine_on);
        engineOverTimeOn.setVisibility(View.VISIBLE);

        engineOverTimeOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlertPicker(AlertSettingsActivity.this, 131072, 2, "Set Engine On Overtime Alerts");
            }
        });
    }

    /**
     * Lists the assets whose supportedFunctions shares a bit with supportedFunctions (0 lists
     * every asset) in a multi-select picker. Its label provider summarises existing configs. On
     * confirm it stores the picked ids, fills the sheet from the current config when one asset is
     * picked, and expands the sheet. selectedFenceIds decides between default and fence mode.
     */
    public final void showAssetAlertPicker(final int alertId, final int supportedFunctions, final String heading) {

        try {
            JSONArray filteredAssets = new JSONArray();
            ArrayList<Integer> filteredAssetIds = new ArrayList<>();

            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                // Example: an asset with supportedFunctions 3 matches filter 2, because 3 & 2 = 2,
                // but not filter 4, because 3 & 4 = 0.
                if (supportedFunctions == 0 || (asset.getInt("supportedFunctions") & supportedFunctions) != 0) {
                    filteredAssets.put(asset);
                    filteredAssetIds.add(asset.getInt("id"));
                }
            }

            AlertConfig[] configs = null;
            boolean isDefault = false;
            final boolean showAll;
            // Existing configs are shown only in default mode, or in fence mode when exactly one
            // fence was chosen. With several fences, configs stays null and showAll is false.
            if (selectedFenceIds != null) {
                if (selectedFenceIds.size() == 1) {
                    SparseArray<AlertConfig[]> fenceIdToAlerts = fenceAlertsByTypeSelected.get(alertId);
                    isDefault = true;
                    if (fenceIdToAlerts != null) {
                        configs = fenceIdToAlerts.get(selectedFenceIds.get(0));
                    }
                }
                showAll = isDefault;
            } else {
                configs = defaultAlertsByType.get(alertId);
                showAll = true;
            }
            // Copied into a final local so the anonymous label provider can capture it. The labels
            // read the array when they are drawn.
            final AlertConfig[] finalConfigs = configs;

            assetPicker = new ItemSelector(
                    context,
                    getWindow().getDecorView().getRootView(),
                    filteredAssetIds,
                    true,
                    null,
                    new ItemSelector.SelectionCallback() {
                        @Override
                        public void onItemToggled(int position) {
                        }

                        @Override
                        public void onConfirm(ArrayList<Integer> selectedAssets) {

                            // An empty confirmation does nothing, so the sheet and the previous
                            // selection stay as they were.
                            if (selectedAssets.size() > 0) {
                                selectedAssetIds = selectedAssets;
                                headingText.setText(heading);

                                // The sheet is prefilled only when exactly one asset is picked.
                                // Any failed lookup, such as a missing map entry, is swallowed,
                                // leaves alertData null, and the sheet shows blank defaults.
                                AlertConfig alertData = null;
                                try {
                                    if (selectedAssetIds.size() == 1) {
                                        // Ids with any bit of 0x7000 set are read from the edited
                                        // fence map for the single selected fence, and other ids
                                        // from the edited default map. Example: 0x1000 & 0x7000 =
                                        // 0x1000, which is above 0, so the fence path is used.
                                        if ((alertId & 0x7000) > 0) {
                                            if (selectedFenceIds.size() == 1 && selectedAssetIds.size() == 1) {
                                                alertData = fenceAlertsByTypeSelected.get(alertId).get(selectedFenceIds.get(0))[assetIndexById.get(selectedAssetIds.get(0))];
                                            }
                                        } else if (selectedAssetIds.size() == 1) {
                                            alertData = defaultAlertsByType.get(alertId)[assetIndexById.get(selectedAssetIds.get(0))];
                                        }
                                    }
                                } catch (Exception ignored) {
                                }

                                // Starts from the constants, where MIN_VALUE marks a limit kind
                                // that does not apply. Options stored in alertData then override
                                // these defaults key by key.
                                int alertLimit = AlertConstants.alertTimeLimits.get(alertId, Integer.MIN_VALUE);
                                int lowTemperatureLimit = AlertConstants.temperatureOffsets.get(alertId, Integer.MIN_VALUE);
                                int highTemperatureLimit = AlertConstants.temperatureDefaults.get(alertId, Integer.MIN_VALUE);
                                boolean gcmAlertEnabled, smsAlertEnabled, emailAlertEnabled;
                                boolean fuelCutEnabled = false;
                                String mobile, email;

                                if (alertData != null) {
                                    gcmAlertEnabled = (alertData.deliveryMode & 1) > 0;
                                    smsAlertEnabled = (alertData.deliveryMode & 2) > 0;
                                    emailAlertEnabled = (alertData.deliveryMode & 4) > 0;
                                    mobile = alertData.mobile;
                                    email = alertData.email;
                                    alertLimit = alertData.options.optInt("limit", alertLimit);
                                    lowTemperatureLimit = alertData.options.optInt("low_limit", lowTemperatureLimit);
                                    highTemperatureLimit = alertData.options.optInt("high_limit", highTemperatureLimit);
                                    // optBoolean yields false when fuel_cut is absent, so the
                                    // immobilize switch starts off.
                                    fuelCutEnabled = alertData.options.optBoolean("fuel_cut");
                                } else {
                                    mobile = email = "";
                                    gcmAlertEnabled = smsAlertEnabled = emailAlertEnabled = false;
                                }

                                // Each setChecked fires the shared channel listener, which shows
                                // the matching contact fields and resyncs the master switch.
                                gcmAlertSwitch.setChecked(gcmAlertEnabled);
                                smsAlertSwitch.setChecked(smsAlertEnabled);
                                emailAlertSwitch.setChecked(emailAlertEnabled);
                                mobileInput.setText(mobile);
                                emailInput.setText(email);

                                // Exactly one layout is used: a single limit field, a low and high
                                // pair, or neither. If an id had both kinds of limit, the time
                                // limit would win, matching the order the confirm button uses.
                                if (alertLimit > Integer.MIN_VALUE) {
                                    lowLimitInput.setText(String.valueOf(alertLimit));
                                    lowLimitWrap.setHint(AlertConstants.alertLimitLabels.get(alertId));
                                    lowLimitWrap.setVisibility(View.VISIBLE);
                                    highLimitInput.setText("");
                                    highLimitWrap.setVisibility(View.GONE);
                                } else if (lowTemperatureLimit > Integer.MIN_VALUE) {
                                    lowLimitInput.setText(String.valueOf(lowTemperatureLimit));
                                    lowLimitWrap.setHint(AlertConstants.lowTemperatureLabels.get(alertId));
                                    lowLimitWrap.setVisibility(View.VISIBLE);
                                    highLimitInput.setText(String.valueOf(highTemperatureLimit));
                                    highLimitWrap.setHint(AlertConstants.highTemperatureLabels.get(alertId));
                                    highLimitWrap.setVisibility(View.VISIBLE);
                                } else {
                                    lowLimitInput.setText("");
                                    lowLimitWrap.setVisibility(View.GONE);
                                    highLimitInput.setText("");
                                    highLimitWrap.setVisibility(View.GONE);
                                }

                                immobilizeSwitch.setChecked(fuelCutEnabled);
                                // The immobilize switch is shown only for ids flagged in
                                // alertEnabledLimits. Otherwise it stays hidden but still holds
                                // the value set just above.
                                immobilizeSwitch.setVisibility(AlertConstants.alertEnabledLimits.get(alertId) ? View.VISIBLE : View.GONE);

                                // The confirm button reads this tag back, which ties the sheet's
                                // values to this alert id.
                                confirmButton.setTag(alertId);
                                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        }
                    },
                    new ItemSelector.LabelProvider() {
                        // Returns a summary for enabled rows and the asset name otherwise. The
                        // value passed as position is looked up in assetIndexById, so it is
                        // treated as an asset id.
                        @Override
                        public String labelFor(int position, boolean enabled) {
                            String label = "";
                            if (enabled) {
                                // With no configs, as in fence mode with several fences, every
                                // enabled row reads "Alert not set".
                                if (finalConfigs == null) {
                                    return "Alert not set";
                                }
                                try {
                                    AlertConfig data = finalConfigs[assetIndexById.get(position)];
                                    StringBuilder labelBuilder = new StringBuilder();

                                    if (data != null && data.enabled) {
                                        // Example for app plus SMS with a limit of 10: "Alert
                                        // Method: |App|SMS|, " followed by the limit label, ":
                                        // 10", then the mobile and email when present.
                                        labelBuilder.append("Alert Method: |");
                                        if ((data.deliveryMode & 1) > 0) { // GCM
                                            labelBuilder.append("App|");
                                        }
                                        if ((data.deliveryMode & 2) > 0) { // SMS
                                            labelBuilder.append("SMS|");
                                        }
                                        if ((data.deliveryMode & 4) > 0) { // Email
                                            labelBuilder.append("Email|");
                                        }

                                        if (AlertConstants.alertTimeLimits.get(alertId, Integer.MIN_VALUE) > Integer.MIN_VALUE) {
                                            labelBuilder.append(", ").append(AlertConstants.alertLimitLabels.get(alertId)).append(": ");
                                            labelBuilder.append(data.options.optInt("limit", AlertConstants.alertTimeLimits.get(alertId)));
                                        } else if (AlertConstants.temperatureOffsets.get(alertId, Integer.MIN_VALUE) > Integer.MIN_VALUE) {
                                            labelBuilder.append(", ").append(AlertConstants.lowTemperatureLabels.get(alertId)).append(": ");
                                            labelBuilder.append(data.options.optInt("low_limit", AlertConstants.temperatureOffsets.get(alertId)));
                                            labelBuilder.append(", ").append(AlertConstants.highTemperatureLabels.get(alertId)).append(": ");
                                            labelBuilder.append(data.options.optInt("high_limit", AlertConstants.temperatureDefaults.get(alertId)));
                                        }

                                        if (data.mobile != null && !data.mobile.isEmpty()) {
                                            labelBuilder.append(", Mobile: ").append(data.mobile);
                                        }

                                        if (data.email != null && !data.email.isEmpty()) {
                                            labelBuilder.append(", Email: ").append(data.email);
                                        }

                                        label = labelBuilder.toString();

                                    } else {
                                        label = "Alert not set";
                                    }
                                } catch (Exception e) {
                                }

                            } else {
                                // optJSONObject returns null for an index outside the array, which
                                // leaves the label empty. Any exception in the enabled branch also
                                // leaves it empty.
                                JSONObject asset = assets.optJSONObject(assetIndexById.get(position));
                                if (asset != null) {
                                    label = asset.optString("name", "");
                                }
                            }
                            return label;
                        }
                    }
            );

            // showAll is set after construction and before show. It is true in default mode and
            // with a single fence, the same cases that load existing configs.
            assetPicker.showAll = showAll;
            assetPicker.show();

        } catch (JSONException e) {
            // A malformed asset entry aborts before a new picker is built, so assetPicker keeps
            // whatever it held before.
            Snackbar.make(saveButton, "Failed to set alerts", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Entry point for default-mode alerts. Clearing both selections makes the confirm button store
     * into defaultAlertsByType, and filterFunction limits the listed assets by their
     * supportedFunctions bits.
     */
    public static void openAlertPicker(AlertSettingsActivity activity, final int alertId, int filterFunction, final String heading) {
        activity.selectedFenceIds = null;
        activity.selectedAssetIds = null;

        activity.showAssetAlertPicker(alertId, filterFunction, heading);
    }

    /**
     * Entry point for fence-based alerts. It clears both selections, then lists every geofence by
     * fenceId with names from FenceNameProvider. AlertFenceSelectionListener receives the choice
     * together with the alert id and heading. showAssetAlertPicker decides fence mode only from
     * selectedFenceIds.
     */
    public static void openFencePicker(AlertSettingsActivity activity, final int alertId, final String heading) {
        activity.selectedFenceIds = null;
        activity.selectedAssetIds = null;

        try {
            ArrayList<Integer> fenceIds = new ArrayList<>();
            for (int i = 0; i < activity.geofences.length(); i++) {
                JSONObject fenceObj = activity.geofences.getJSONObject(i);
                // A fence entry without fenceId throws, which shows the failure message instead of
                // a partial list.
                fenceIds.add(fenceObj.getInt("fenceId"));
            }

            activity.fencePicker = new ItemSelector(
                    activity.context,
                    activity.getWindow().getDecorView().getRootView(),
                    fenceIds,
                    true,
                    new AlertFenceSelectionListener(
                            activity,
                            alertId,
                            heading
                    ),
                    new FenceNameProvider(activity)
            );
            activity.fencePicker.show();

        } catch (JSONException e) {
            Snackbar.make(activity.saveButton, "Failed to set alerts", Snackbar.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Opens a 12-hour time picker that starts at 00:00. AlertTimePickerListener receives the
     * picked time along with the preferences file.
     */
    public static void showTimePicker(AlertSettingsActivity activity, SharedPreferences preferences) {
        new TimePickerDialog(activity.context, new AlertTimePickerListener(activity, preferences), 0, 0, false).show();
    }

    // Shows and wires only the alert groups supported by the account's devices
    public static void bindAlertControls(AlertSettingsActivity activity) {
        // Does nothing until supportedAlertTypes is loaded. With code 1 the full ignition block is
        // wired. Without 1, code 2 keeps only the ignition-off rows and adds the engine rows, and
        // with neither code the ignition and status-overtime layouts are hidden.
        ArrayList<Integer> supportedTypes = activity.supportedAlertTypes;
        if (supportedTypes != null) {
            if (!supportedTypes.contains(1)) {
                View hiddenView;
                if (!activity.supportedAlertTypes.contains(2)) {
                    activity.findViewById(R.id.layout_ignition_alerts).setVisibility(View.GONE);
                    hiddenView = activity.findViewById(R.id.layout_status_overtime_alerts);
                } else {
                    activity.showEngineAlerts();
                    activity.findViewById(R.id.alert_ignition_label_off_divider).setVisibility(View.GONE);
                    activity.findViewById(R.id.alert_ignition_on).setVisibility(View.GONE);
                    activity.findViewById(R.id.alert_ignition_off)
                            .setOnClickListener(new IgnitionOffAlertListener(activity));
                    activity.findViewById(R.id.alert_overtime_ignition_off)
                            .setOnClickListener(new IgnitionOffOvertimeClickListener(activity));
                    activity.findViewById(R.id.alert_overtime_ignition_off_on_divider).setVisibility(View.GONE);
                    hiddenView = activity.findViewById(R.id.alert_overtime_ignition_on);
                }
                hiddenView.setVisibility(View.GONE);
            } else {
                activity.findViewById(R.id.alert_ignition_on)
                        .setOnClickListener(new IgnitionOnAlertListener(activity));
                activity.findViewById(R.id.alert_ignition_off)
                        .setOnClickListener(new IgnitionOffAlertListener(activity));
                if (activity.supportedAlertTypes.contains(2)) {
                    activity.showEngineAlerts();
                }
                activity.findViewById(R.id.alert_overtime_ignition_off)
                        .setOnClickListener(new IgnitionOffOvertimeClickListener(activity));
                activity.findViewById(R.id.alert_overtime_ignition_on)
                        .setOnClickListener(new IgnitionOnOvertimeClickListener(activity));
            }
            // Over-speeding, geofence, device power, battery and vehicle-information rows are
            // wired for every account. Each other group becomes visible only when its code is
            // listed.
            activity.findViewById(R.id.alert_over_speeding)
                    .setOnClickListener(new OverSpeedingAlertClickListener(activity));
            if (activity.supportedAlertTypes.contains(4)) {
                activity.findViewById(R.id.layout_ac_alerts).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.alert_ac_on).setOnClickListener(new AcOnAlertClickListener(activity));
                activity.findViewById(R.id.alert_ac_off).setOnClickListener(new AcOffAlertClickListener(activity));
                activity.findViewById(R.id.alert_ac_over_stay)
                        .setOnClickListener(new AcOverStayAlertClickListener(activity));
            }
            // Any one of five codes reveals the single door-open row.
            if (activity.supportedAlertTypes.contains(8) || activity.supportedAlertTypes.contains(16)
                    || activity.supportedAlertTypes.contains(32) || activity.supportedAlertTypes.contains(64)
                    || activity.supportedAlertTypes.contains(128)) {
                activity.findViewById(R.id.layout_door_alerts).setVisibility(View.VISIBLE);
                View doorOpen = activity.findViewById(R.id.alert_door_open);
                doorOpen.setVisibility(View.VISIBLE);
                doorOpen.setOnClickListener(new DoorOpenAlertClickListener(activity));
            }
            if (activity.supportedAlertTypes.contains(65536)) {
                // 65536 can come from applySettings' fuel-capacity check as well as from the
                // server list.
                activity.findViewById(R.id.layout_fuel_alerts).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.alert_low_fuel).setOnClickListener(new LowFuelAlertClickListener(activity));
                activity.findViewById(R.id.layout_fuel_alerts).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.alert_fuel_drainage)
                        .setOnClickListener(new FuelDrainageAlertClickListener(activity));
                activity.findViewById(R.id.alert_fuel_refill)
                        .setOnClickListener(new FuelRefillAlertClickListener(activity));
            }
            activity.findViewById(R.id.alert_geo_fence_in).setOnClickListener(new FenceInAlertClickListener(activity));
            activity.findViewById(R.id.alert_geo_fence_out).setOnClickListener(new FenceOutAlertClick(activity));
            activity.findViewById(R.id.alert_fence_in_over_stay)
                    .setOnClickListener(new InsideFenceOverStayClick(activity));
            if (activity.supportedAlertTypes.contains(256)) {
                activity.findViewById(R.id.layout_second_engine_alerts).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.alert_second_engine_on).setOnClickListener(new SecondEngineOnClick(activity));
                activity.findViewById(R.id.alert_second_engine_off).setOnClickListener(new SecondEngineOffClick(activity));
                activity.findViewById(R.id.alert_se_overtime).setOnClickListener(new SecondEngineOvertimeClick(activity));
            }
            if (activity.supportedAlertTypes.contains(131072)) {
                activity.findViewById(R.id.layout_temperature_alerts).setVisibility(View.VISIBLE);
                activity.findViewById(R.id.alert_temperature_limit_crossed)
                        .setOnClickListener(new TemperatureAlertClick(activity));
            }
            // The SOS and harsh-break rows each show a divider alongside the row itself.
            if (activity.supportedAlertTypes.contains(512)) {
                activity.findViewById(R.id.alert_misc_label_sos_divider).setVisibility(View.VISIBLE);
                View sos = activity.findViewById(R.id.alert_sos);
                sos.setVisibility(View.VISIBLE);
                sos.setOnClickListener(new SosAlertClick(activity));
            }
            if (activity.supportedAlertTypes.contains(1024)) {
                activity.findViewById(R.id.alert_misc_sos_break_divider).setVisibility(View.VISIBLE);
                View harshBreak = activity.findViewById(R.id.alert_harsh_break);
                harshBreak.setVisibility(View.VISIBLE);
                harshBreak.setOnClickListener(new HarshBreakAlertClick(activity));
            }
            activity.findViewById(R.id.alert_device_power_disconnected)
                    .setOnClickListener(new ChargingDisconnectAlertClick(activity));
            activity.findViewById(R.id.alert_device_battery_low).setOnClickListener(new BatteryLowAlertClick(activity));
            activity.findViewById(R.id.alert_vehicle_information)
                    .setOnClickListener(new VehicleInfoAlertClick(activity));
        }
    }

    /**
     * One alert setting for one asset: the enabled flag, the delivery bitmask (1 app, 2 SMS, 4
     * email), contact strings, and options that can hold limit, low_limit, high_limit or fuel_cut.
     * The loader builds instances with enabled true; disabled ones come from the bottom sheet.
     */
    public static class AlertConfig {

        public boolean enabled;
        public int deliveryMode;
        public JSONObject options;
        public String mobile;
        public String email;

        public AlertConfig(boolean enabled, int deliveryMode, String mobile, String email, JSONObject options) {

            this.enabled = enabled;
            this.deliveryMode = deliveryMode;
            this.mobile = mobile;
            this.email = email;
            this.options = options;
        }

        /**
         * Builds the server record for this alert and asset. The mobile string is sent as a
         * number. An empty or non-numeric value fails to parse and leaves null, and JSONObject.put
         * with null removes the key, so such a record has no mobile field.
         */
        public JSONObject toJson(int alertId, int assetId) throws JSONException {
            Long mobileNumber = null;
            try {
                mobileNumber = Long.parseLong(this.mobile);
            } catch (Exception ignored) {
            }

            return new JSONObject()
                    .put("alert", alertId)
                    .put("asset", assetId)
                    .put("mode", deliveryMode)
                    .put("data", options)
                    .put("email", email)
                    .put("mobile", mobileNumber);
        }
    }

    /**
     * optString returns the text "null" for a JSON null, so both a Java null and that text become
     * an empty string.
     */
    public static String nullToEmpty(AlertSettingsActivity activity, String input) {
        return (input == null || input.equals("null") ? "" : input);
    }

    /**
     * Fetches the alert settings and rebuilds every data field from the response. It runs on start
     * and again after each successful save. applySettings replaces every map object, so edits made
     * before it finishes are dropped.
     */
    public class LoadSettingsTask extends AsyncTask {

        public ProgressDialog progressDialog;

        /**
         * The progress dialog cannot be cancelled, so the screen stays blocked until onPostExecute
         * closes it.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Getting data");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Object doInBackground(Object[] params) {
            // Error result returned when the request fails or the reply cannot be read. error_msg
            // keeps "Unknown Error" unless a more specific message is found below.
            JSONObject error = new JSONObject();
            try {
                error.put("error", true);
                error.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONObject responseJson = ServerClient.sendRequest(
                    AlertSettingsActivity.this.context,
                    "https://tracker.example",
                    "/json/alerts/settings/",
                    "GET",
                    null);

            try {
                String errorMessage;
                // Only a 200 reply with a JSON content type returns the parsed body. Other codes
                // put the raw response text into error_msg, and a body that fails to parse falls
                // back to the error result.
                if (responseJson.getInt("response_code") == 200) {
                    if (responseJson.getString("content_type").contains("json")) {
                        return new JSONObject(responseJson.getString("response"));
                    }
                    errorMessage = "Invalid response type";
                } else {
                    errorMessage = responseJson.getString("response");
                }
                error.put("error_msg", errorMessage);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return error;
        }

        /**
         * Rebuilds every data field in a fixed order: support list, assets with supportedFunctions
         * and the asset index, alert maps, geofences with their index, then fence maps. The alert
         * maps need assetIndexById and assets.length(), so the asset loop must run first. A
         * missing key throws JSONException, which onPostExecute reports.
         */
        public final void applySettings(JSONObject response) throws JSONException {
            JSONArray assetData = response.getJSONArray("devices");
            final JSONArray supportList = response.getJSONArray("support_list");
            supportedAlertTypes = new ArrayList<>();
            for (int i = 0; i < supportList.length(); i++) {
                supportedAlertTypes.add(supportList.getInt(i));
            }

            assetIndexById = new SparseIntArray();
            assets = response.getJSONArray("assets");
            // With no assets, a dialog that cannot be cancelled finishes the activity when
            // dismissed. Parsing continues meanwhile and builds empty maps.
            if (assets.length() < 1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Oops!");
                builder.setMessage("There is no asset in your account");
                builder.setCancelable(false);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertSettingsActivity.this.finish();
                    }
                });
                builder.create().show();
            }

            JSONArray fenceAlertList = response.getJSONArray("fence_alerts");
            JSONArray alerts = response.getJSONArray("alerts");

            for (int i = 0; i < assets.length(); i++) {
                // devices is expected to line up with assets by position, so the first check is
                // positional. When the ids differ, the whole list is searched, and an asset with
                // no device keeps supportedFunctions 0.
                JSONObject deviceObject = assetData.getJSONObject(i);
                JSONObject asset = assets.getJSONObject(i);

                int supportedFunctions = 0;
                if (deviceObject.getInt("assetId") == asset.getInt("id")) {
                    supportedFunctions = deviceObject.getInt("supportedFunctions");

                } else {
                    for (int j = 0; j < assetData.length(); j++) {
                        deviceObject = assetData.getJSONObject(j);
                        if (deviceObject.getInt("assetId") == asset.getInt("id")) {
                            supportedFunctions = deviceObject.getInt("supportedFunctions");
                            break;
                        }
                    }
                }

                int assetId = asset.getInt("id");
                // An asset with fuel capacity gains bit 0x10000 (65536) and makes the fuel alert
                // group visible, even when the server did not list it.
                if (assetStore.getAsset(assetId).fuelCapacity > 0) {
                    supportedFunctions |= 0x10000;
                    if (!supportedAlertTypes.contains(65536)) {
                        supportedAlertTypes.add(65536);
                    }
                }

                // Written back into the asset object, which showAssetAlertPicker filters on.
                asset.put("supportedFunctions", supportedFunctions);
                assets.put(i, asset);
                // append is tuned for keys in ascending order but still places out-of-order keys
                // correctly.
                assetIndexById.append(assetId, i);
            }

            assetAlertsByType = new SparseArray<>();
            defaultAlertsByType = new SparseArray<>();
            for (int i = 0; i < alerts.length(); i++) {
                JSONObject alert = alerts.getJSONObject(i);
                int alertId = alert.getInt("alertType");
                int assetId = alert.getInt("asset");
                // A missing deliveryMethod defaults to 1, app only.
                int mode = alert.optInt("deliveryMethod", 1);
                String mobile = nullToEmpty(AlertSettingsActivity.this, alert.optString("mobile"));
                String email = nullToEmpty(AlertSettingsActivity.this, alert.optString("email"));
                JSONObject data = alert.getJSONObject("data");

                // Each row fills one slot in both the baseline and the editable array. The
                // editable entry gets its own options copy, so edits never reach the baseline.
                // Rows for assets missing from the list are skipped.
                AlertConfig[] loadedAlerts = assetAlertsByType.get(alertId);
                AlertConfig[] defaultValues = defaultAlertsByType.get(alertId);
                if (assetIndexById.get(assetId, -1) > -1) {
                    if (loadedAlerts == null) {
                        loadedAlerts = new AlertConfig[assets.length()];
                        defaultValues = new AlertConfig[assets.length()];
                    }

                    loadedAlerts[assetIndexById.get(assetId)] = new AlertConfig(true, mode, mobile, email, data);
                    defaultValues[assetIndexById.get(assetId)] = new AlertConfig(true, mode, mobile, email, new JSONObject(data.toString()));
                }

                // Runs even for a skipped row, storing whatever arrays exist for this key,
                // possibly null. The diff produces nothing for a key where both sides are null.
                assetAlertsByType.put(alertId, loadedAlerts);
                defaultAlertsByType.put(alertId, defaultValues);
            }

            fenceIndexById = new SparseIntArray();
            geofences = response.getJSONArray("geofences");
            for (int i = 0; i < geofences.length(); i++) {
                fenceIndexById.put(geofences.getJSONObject(i).getInt("fenceId"), i);
            }

            fenceAlertsByType = new SparseArray<>();
            fenceAlertsByTypeSelected = new SparseArray<>();

            // Same two-copy build as the asset alerts, one level deeper: alert id, then fence id,
            // then asset slot. The fence arrays for a key are created only when the first accepted
            // row for that alert arrives.
            for (int i = 0; i < fenceAlertList.length(); i++) {
                JSONObject alert = fenceAlertList.getJSONObject(i);
                int alertId = alert.getInt("alertType");
                int fenceId = alert.getInt("fence");
                int assetId = alert.getInt("asset");
                int mode = alert.optInt("deliveryMethod", 1);
                String mobile = nullToEmpty(AlertSettingsActivity.this, alert.optString("mobile"));
                String email = nullToEmpty(AlertSettingsActivity.this, alert.optString("email"));
                JSONObject data = alert.getJSONObject("data");

                SparseArray<AlertConfig[]> assetAlerts = fenceAlertsByType.get(alertId, null);
                SparseArray<AlertConfig[]> assetAlertsSelected = fenceAlertsByTypeSelected.get(alertId, null);
                if (assetIndexById.get(assetId, -1) > -1) {
                    if (assetAlerts == null) {
                        assetAlerts = new SparseArray<>();
                        assetAlertsSelected = new SparseArray<>();
                    }

                    AlertConfig[] fenceAlerts = assetAlerts.get(fenceId);
                    AlertConfig[] fenceAlertsSelected = assetAlertsSelected.get(fenceId);

                    if (fenceAlerts == null) {
                        fenceAlerts = new AlertConfig[assets.length()];
                        fenceAlertsSelected = new AlertConfig[assets.length()];
                    }

                    // The baseline keeps the response's data object, while the editable copy gets
                    // a separate copy parsed from its text.
                    fenceAlerts[assetIndexById.get(assetId)] = new AlertConfig(true, mode, mobile, email, data);
                    fenceAlertsSelected[assetIndexById.get(assetId)] = new AlertConfig(true, mode, mobile, email, new JSONObject(data.toString()));

                    assetAlerts.put(fenceId, fenceAlerts);
                    assetAlertsSelected.put(fenceId, fenceAlertsSelected);
                }

                fenceAlertsByType.put(alertId, assetAlerts);
                fenceAlertsByTypeSelected.put(alertId, assetAlertsSelected);
            }
        }

        /**
         * On success the data is applied before bindAlertControls, which reads
         * supportedAlertTypes. An error reply hides the settings container and shows the message,
         * leaving only the menu and Back.
         */
        @Override
        public void onPostExecute(Object response) {
            super.onPostExecute(response);

            try {
                JSONObject responseJson = (JSONObject) response;

                if (!responseJson.getBoolean("error")) {
                    applySettings(responseJson);
                    bindAlertControls(AlertSettingsActivity.this);

                    progressDialog.cancel();
                } else {
                    progressDialog.cancel();

                    findViewById(R.id.alert_settings_container).setVisibility(View.GONE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("Error!");
                    String errorMessage = responseJson.getString("error_msg");
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton("OK", null);
                    builder.create().show();
                }
            } catch (JSONException e) {
                // A reply that cannot be read, or that lacks a field applySettings needs, ends
                // here.
                e.printStackTrace();
                // A response that cannot be read fails like an error response.
                progressDialog.cancel();
                findViewById(R.id.alert_settings_container).setVisibility(View.GONE);
                new AlertDialog.Builder(context).setTitle("Error!").setMessage("Unknown Error").setPositiveButton("OK", null).create().show();
            }
        }
    }

    /**
     * Builds the save payload on a pool thread, then either saves directly or asks for
     * verification first. needsVerification becomes true during diffing when any change touches
     * SMS or email delivery or contact details.
     */
    public class SendAlertsTask extends AsyncTask {
        /**
         * Created when the task object is built, which happens on the main thread inside the save
         * button's click handler.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        public boolean needsVerification = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public Object doInBackground(Object[] params) {
            JSONObject data;
            try {
                data = createPostStringData(); // Creates data to be added or updated or removed
            } catch (JSONException e) {
                data = null;
                e.printStackTrace();
            }

            return data;
        }

        @Override
        public void onPostExecute(Object data) {
            JSONObject payload = (JSONObject) data;
            progressDialog.cancel();

            if (payload == null) {
                Snackbar.make(saveButton, "Failed to create sending packet", Snackbar.LENGTH_LONG).show();
            }

            // The flag set during diffing chooses between the verification chooser and an
            // immediate save with neither password nor OTP.
            if (needsVerification) {
                choseVerification(payload);
            } else {
                new SaveAlertsTask(payload, null, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Compares each edited map with its baseline and returns alerts and fence_alerts sections,
         * each with add, update and del. add and update hold full toJson records, while del holds
         * separate de-duplicated id lists rather than pairs. Example: removing alert 4 from asset
         * 7 and alert 9 from asset 8 gives del.alerts [4, 9] and del.assets [7, 8].
         */
        public final JSONObject createPostStringData() throws JSONException {

            JSONObject alertsOverall = new JSONObject();

            // Collect data for default assets
            JSONArray defaultAlertsToBeSent = new JSONArray();
            JSONArray defaultAlertsToBeUpdated = new JSONArray();
            ArrayList<Integer> assetIdsToBeRemoved = new ArrayList<>();
            ArrayList<Integer> alertIdsToBeRemoved = new ArrayList<>();

            // Iterate through all the alerts set in default mode
            for (int i = 0; i < AlertSettingsActivity.this.defaultAlertsByType.size(); i++) {
                // Only keys of the edited map are visited. The loader gives both maps the same
                // keys and storeAlert only adds keys, so every baseline key is covered.
                int alertId = AlertSettingsActivity.this.defaultAlertsByType.keyAt(i);
                AlertConfig[] defaultValues = AlertSettingsActivity.this.defaultAlertsByType.valueAt(i);
                AlertConfig[] currentAlerts = AlertSettingsActivity.this.assetAlertsByType.get(alertId);

                if (currentAlerts != null && defaultValues != null) {
                    // iterate through all assets
                    for (int j = 0; j < AlertSettingsActivity.this.assets.length(); j++) {
                        // Both arrays are indexed by position in assets, so slot j belongs to the
                        // asset at position j.
                        JSONObject asset = AlertSettingsActivity.this.assets.getJSONObject(j);
                        int assetId = asset.getInt("id");

                        AlertConfig currentValue = currentAlerts[j];
                        AlertConfig newValue = defaultValues[j];

                        // A slot that is null or disabled on both sides, or disabled on one side
                        // and missing on the other, produces no entry.
                        if (currentValue == null && newValue != null && newValue.enabled) {

                            // a. New value added-and-enabled
                            appendAlert(alertId, assetId, defaultAlertsToBeSent, newValue);

                        } else if (currentValue != null && currentValue.enabled && newValue == null) { // b. Old alert removed

                            recordRemoval(alertId, assetId, currentValue, alertIdsToBeRemoved, assetIdsToBeRemoved);

                        } else if (currentValue != null && !currentValue.enabled && newValue != null && newValue.enabled) { // c. Old alert enabled from disabled

                            // Append if value changed from disabled to enabled
                            appendAlert(alertId, assetId, defaultAlertsToBeSent, newValue);

                        } else if (currentValue != null && currentValue.enabled && newValue != null && !newValue.enabled) { // d. Old alert disabled

                            // Remove if changed from enabled to disabled
                            recordRemoval(alertId, assetId, currentValue, alertIdsToBeRemoved, assetIdsToBeRemoved);

                        } else if (currentValue != null && currentValue.enabled && newValue != null && newValue.enabled) { // e. Old alert updated

                            // XOR keeps the delivery bits that changed, and a result above 1 means
                            // SMS or email changed. Example: going from 1 to 3 gives 1 ^ 3 = 2,
                            // which needs verification; going from 3 to 2 gives 1, which only
                            // updates.
                            boolean needsUpdate = false;

                            // current value enabled and new value enabled
                            if (currentValue.deliveryMode != newValue.deliveryMode) {
                                // add if delivery mode changed
                                if ((currentValue.deliveryMode ^ newValue.deliveryMode) > 1) {
                                    // needs verification
                                    needsVerification = true;
                                }
                                needsUpdate = true;
                            }

                            // The loader and the sheet both store empty strings instead of null
                            // for missing contacts, so equals is called directly. Any contact
                            // change needs verification.
                            if (!currentValue.mobile.equals(newValue.mobile) || !currentValue.email.equals(newValue.email)) {
                                // add if credentials changed
                                needsVerification = true;
                                needsUpdate = true;
                            }

                            if (!needsUpdate) {
                                // Options are compared only when mode and contacts match, and in
                                // both directions, so a key present on only one side counts as a
                                // change. The opt lookup on the other side returns null for a
                                // missing key, which equals no stored value.
                                Iterator<String> iterator = currentValue.options.keys();
                                // check if current values not set
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    if (!currentValue.options.get(key).equals(newValue.options.opt(key))) {
                                        needsUpdate = true;
                                    }
                                }

                                iterator = newValue.options.keys();
                                // check if default values not set
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    if (!newValue.options.get(key).equals(currentValue.options.opt(key))) {
                                        needsUpdate = true;
                                    }
                                }
                            }

                            if (needsUpdate) {
                                // finally add to list if needs update
                                JSONObject alert = newValue.toJson(alertId, assetId);
                                defaultAlertsToBeUpdated.put(alert);
                            }
                        }
                    }

                } else if (currentAlerts == null && defaultValues != null) {

                    // new alert set
                    for (int k = 0; k < defaultValues.length; k++) {
                        // Reached for alert ids first configured in this session, since storeAlert
                        // creates arrays only in the edited map. Every enabled slot is sent as
                        // new.
                        AlertConfig alertObj = defaultValues[k];
                        if (alertObj != null && alertObj.enabled) {

                            appendAlert(alertId, assets.getJSONObject(k).getInt("id"), defaultAlertsToBeSent, alertObj);
                        }
                    }
                } else if (currentAlerts != null) { // defaultValues == null

                    // old alert set removed
                    for (int k = 0; k < currentAlerts.length; k++) {
                        // Every enabled loaded slot under this key is reported for removal.
                        AlertConfig alertObj = currentAlerts[k];
                        if (alertObj != null && alertObj.enabled) {

                            recordRemoval(alertId, assets.getJSONObject(k).getInt("id"), alertObj, alertIdsToBeRemoved, assetIdsToBeRemoved);
                        }
                    }
                }
            }

            // The id lists are copied into JSONArrays of plain ints for the request.
            JSONArray assetIdsToBeRemovedJson = new JSONArray();
            for (Integer aid : assetIdsToBeRemoved) {
                assetIdsToBeRemovedJson.put(aid.intValue());
            }

            JSONArray alertIdsToBeRemovedJson = new JSONArray();
            for (Integer aid : alertIdsToBeRemoved) {
                alertIdsToBeRemovedJson.put(aid.intValue());
            }

            JSONObject defaultAlertsParam = new JSONObject()
                    .put("add", defaultAlertsToBeSent)
                    .put("update", defaultAlertsToBeUpdated)
                    .put("del", new JSONObject()
                            .put("assets", assetIdsToBeRemovedJson)
                            .put("alerts", alertIdsToBeRemovedJson));

            // Collect data for fenced assets
            JSONArray fenceAlertsToBeSent = new JSONArray();
            JSONArray fenceAlertsToBeUpdated = new JSONArray();

            // Fence removals are reported in their own del block, so new lists are started after
            // the default ones have been copied out.
            assetIdsToBeRemoved = new ArrayList<>();
            alertIdsToBeRemoved = new ArrayList<>();
            ArrayList<Integer> fenceIdsToBeRemoved = new ArrayList<>();
            // Visits each alert id in the edited fence map, then every fence, then every asset.
            // The outer cases mirror the default diff: only edited, only loaded, or both present.
            for (int i = 0; i < AlertSettingsActivity.this.fenceAlertsByTypeSelected.size(); i++) {
                int alertId = AlertSettingsActivity.this.fenceAlertsByTypeSelected.keyAt(i);
                SparseArray<AlertConfig[]> editedByFence = AlertSettingsActivity.this.fenceAlertsByTypeSelected.get(alertId);
                SparseArray<AlertConfig[]> loadedByFence = AlertSettingsActivity.this.fenceAlertsByType.get(alertId);

                // iterate through all fences
                for (int k = 0; k < geofences.length(); k++) {
                    // Fences are taken from geofences, so a fence id that appears only in the maps
                    // is never diffed.
                    JSONObject geofence = geofences.getJSONObject(k);
                    int fenceId = geofence.getInt("fenceId");

                    // iterate through all assets
                    for (int j = 0; j < AlertSettingsActivity.this.assets.length(); j++) {
                        JSONObject asset = AlertSettingsActivity.this.assets.getJSONObject(j);
                        int assetId = asset.getInt("id");

                        AlertConfig currentValue;
                        AlertConfig newValue;

                        // No baseline for this alert at all: each enabled edited slot in each
                        // fence is sent as new.
                        if (loadedByFence == null && editedByFence != null) {
                            AlertConfig[] fenceAlerts = editedByFence.get(fenceId);
                            if (fenceAlerts == null) {
                                continue;
                            }
                            newValue = fenceAlerts[j];

                            // a new alert set
                            if (newValue != null && newValue.enabled) {

                                appendFenceAlert(alertId, fenceId, assetId, fenceAlertsToBeSent, newValue);
                            }

                        } else if (loadedByFence != null && editedByFence == null) {
                            // Baseline present but no edited map for this alert: each enabled
                            // loaded slot is reported for removal.
                            AlertConfig[] fenceAlerts = loadedByFence.get(fenceId);
                            if (fenceAlerts == null) {
                                continue;
                            }
                            currentValue = fenceAlerts[j];

                            // an old alert removed
                            if (currentValue != null && currentValue.enabled) {

                                recordFenceRemoval(alertId, fenceId, assetId, currentValue, alertIdsToBeRemoved, fenceIdsToBeRemoved, assetIdsToBeRemoved);
                            }

                        } else if (loadedByFence != null && editedByFence != null) {
                            // Per fence the same split repeats. A fence present in only one map is
                            // wholly added or removed, and a fence present in both is compared
                            // slot by slot with cases a to e.
                            AlertConfig[] fenceAlerts = loadedByFence.get(fenceId);
                            AlertConfig[] fenceAlertsSelected = editedByFence.get(fenceId);

                            if (fenceAlerts == null && fenceAlertsSelected != null) {
                                newValue = fenceAlertsSelected[j];

                                // a new alert set
                                if (newValue != null && newValue.enabled) {

                                    appendFenceAlert(alertId, fenceId, assetId, fenceAlertsToBeSent, newValue);
                                }

                            } else if (fenceAlerts != null && fenceAlertsSelected == null) {
                                currentValue = fenceAlerts[j];

                                // an old alert removed
                                if (currentValue != null && currentValue.enabled) {

                                    recordFenceRemoval(alertId, fenceId, assetId, currentValue, alertIdsToBeRemoved, fenceIdsToBeRemoved, assetIdsToBeRemoved);
                                }

                            } else if (fenceAlerts != null && fenceAlertsSelected != null) { // both alert sets present
                                currentValue = fenceAlerts[j];
                                newValue = fenceAlertsSelected[j];

                                if (currentValue == null && newValue != null && newValue.enabled) { // a. New alert added-and-enabled

                                    appendFenceAlert(alertId, fenceId, assetId, fenceAlertsToBeSent, newValue);

                                } else if (currentValue != null && currentValue.enabled && newValue == null) { // b. Old alert removed

                                    recordFenceRemoval(alertId, fenceId, assetId, currentValue, alertIdsToBeRemoved, fenceIdsToBeRemoved, assetIdsToBeRemoved);

                                } else if (currentValue != null && !currentValue.enabled && newValue != null && newValue.enabled) { // c. Old alert enabled from disabled

                                    appendFenceAlert(alertId, fenceId, assetId, fenceAlertsToBeSent, newValue);

                                } else if (currentValue != null && currentValue.enabled && newValue != null && !newValue.enabled) { // d. Old alert disabled

                                    recordFenceRemoval(alertId, fenceId, assetId, currentValue, alertIdsToBeRemoved, fenceIdsToBeRemoved, assetIdsToBeRemoved);

                                } else if (currentValue != null && currentValue.enabled && newValue != null && newValue.enabled) { // e. Old alert updated

                                    // Unlike the default diff, options are compared here even
                                    // after mode or contact changes have already required an
                                    // update. The result is the same, because needsUpdate only
                                    // goes from false to true.
                                    boolean needsUpdate = false;

                                    // current value enabled and new value enabled
                                    if (currentValue.deliveryMode != newValue.deliveryMode) {
                                        // add if delivery mode changed
                                        if ((currentValue.deliveryMode ^ newValue.deliveryMode) > 1) {
                                            // needs verification
                                            needsVerification = true;
                                        }
                                        needsUpdate = true;
                                    }

                                    if (!currentValue.mobile.equals(newValue.mobile) || !currentValue.email.equals(newValue.email)) {
                                        // add if credentials changed
                                        needsVerification = true;
                                        needsUpdate = true;
                                    }

                                    // check if current values not set
                                    Iterator<String> iterator = currentValue.options.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        if (!currentValue.options.get(key).equals(newValue.options.opt(key))) {
                                            needsUpdate = true;
                                        }
                                    }

                                    // check if default values not set
                                    iterator = newValue.options.keys();
                                    while (iterator.hasNext()) {
                                        String key = iterator.next();
                                        if (!newValue.options.get(key).equals(currentValue.options.opt(key))) {
                                            needsUpdate = true;
                                        }
                                    }

                                    if (needsUpdate) {
                                        // finally add to list if needs update
                                        JSONObject alert = newValue.toJson(alertId, assetId);
                                        // Fence records carry the fence id next to the alert and
                                        // asset ids.
                                        alert.put("fence", fenceId);
                                        fenceAlertsToBeUpdated.put(alert);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            JSONArray fenceAlertIdsToBeRemovedJson = new JSONArray();
            for (Integer aid : alertIdsToBeRemoved) {
                fenceAlertIdsToBeRemovedJson.put(aid.intValue());
            }

            JSONArray fenceAssetIdsToBeRemovedJson = new JSONArray();
            for (Integer aid : assetIdsToBeRemoved) {
                fenceAssetIdsToBeRemovedJson.put(aid.intValue());
            }

            JSONArray fenceIdsToBeRemovedJson = new JSONArray();
            for (Integer aid : fenceIdsToBeRemoved) {
                fenceIdsToBeRemovedJson.put(aid.intValue());
            }

            // Besides assets and alerts, the fence del block lists fence ids, each also
            // de-duplicated.
            JSONObject fenceAlertsParam = new JSONObject()
                    .put("add", fenceAlertsToBeSent)
                    .put("update", fenceAlertsToBeUpdated)
                    .put("del", new JSONObject()
                            .put("assets", fenceAssetIdsToBeRemovedJson)
                            .put("alerts", fenceAlertIdsToBeRemovedJson)
                            .put("fences", fenceIdsToBeRemovedJson));

            // Both sections are always present, even when all their lists are empty.
            alertsOverall
                    .put("alerts", defaultAlertsParam)
                    .put("fence_alerts", fenceAlertsParam);

            return alertsOverall;
        }

        /**
         * Adds the record and flags verification when any bit above 1 is set. Example: mode 5 (app
         * and email) flags it, while mode 1 does not.
         */
        public final void appendAlert(int alertId, int assetId, JSONArray alertsList, AlertConfig alertObj) throws JSONException {
            alertsList.put(alertObj.toJson(alertId, assetId));
            if (alertObj.deliveryMode > 1) {
                needsVerification = true;
            }
        }

        /**
         * Adds the alert and asset ids only when absent, so each list holds every id once.
         * Removing an alert that used SMS or email also needs verification.
         */
        public final void recordRemoval(int alertId, int assetId, AlertConfig alertObj, ArrayList<Integer> alertIdsToBeRemoved, ArrayList<Integer> assetIdsToBeRemoved) {
            if (!alertIdsToBeRemoved.contains(alertId)) {
                alertIdsToBeRemoved.add(alertId);
            }
            if (!assetIdsToBeRemoved.contains(assetId)) {
                assetIdsToBeRemoved.add(assetId);
            }
            if (alertObj.deliveryMode > 1) {
                needsVerification = true;
            }
        }

        /**
         * Same as appendAlert, with the fence id added to the record.
         */
        public final void appendFenceAlert(int alertId, int fenceId, int assetId, JSONArray alertsList, AlertConfig alertObj) throws JSONException {
            JSONObject alert = alertObj.toJson(alertId, assetId);
            alert.put("fence", fenceId);
            alertsList.put(alert);
            if (alertObj.deliveryMode > 1) {
                needsVerification = true;
            }
        }

        /**
         * Same as recordRemoval, also keeping a de-duplicated list of fence ids.
         */
        public final void recordFenceRemoval(int alertId, int fenceId, int assetId, AlertConfig alertObj, ArrayList<Integer> alertIdsToBeRemoved, ArrayList<Integer> fenceIdsToBeRemoved, ArrayList<Integer> assetIdsToBeRemoved) {
            if (!alertIdsToBeRemoved.contains(alertId)) {
                alertIdsToBeRemoved.add(alertId);
            }
            if (!assetIdsToBeRemoved.contains(assetId)) {
                assetIdsToBeRemoved.add(assetId);
            }
            if (!fenceIdsToBeRemoved.contains(fenceId)) {
                fenceIdsToBeRemoved.add(fenceId);
            }
            if (alertObj.deliveryMode > 1) {
                needsVerification = true;
            }
        }
    }

    /**
     * Posts the payload and reports the outcome. A password or OTP is attached only when the
     * verification flow supplied one.
     */
    public class SaveAlertsTask extends AsyncTask {

        public final JSONObject alertData;
        public final String password;
        public final String otp;
        public final ProgressDialog progressDialog;

        public SaveAlertsTask(JSONObject alertData, String password, String otp) {
            this.progressDialog = new ProgressDialog(AlertSettingsActivity.this.context);
            this.alertData = alertData;
            this.password = password;
            this.otp = otp;
        }

        @Override
        public Object doInBackground(Object[] params) {
            JSONObject error = new JSONObject();
            try {
                error.put("error", true);
                error.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<Pair> requestParams = new ArrayList<>();
            // The whole diff travels as one JSON string under the data key. Credentials are added
            // through StringHelper.addPair only when they are not null.
            requestParams.add(new Pair("data", alertData.toString()));
            if (password != null) {
                StringHelper.addPair("password", password, requestParams);
            }
            if (otp != null) {
                StringHelper.addPair("otp", otp, requestParams);
            }

            JSONObject responseJson = ServerClient.sendRequest(context, "https://tracker.example",
                    "/json/alerts/settings/save/", "POST", requestParams);
            try {
                String errorMessage;
                // Same reply handling as the load: a 200 JSON body is returned parsed, and
                // anything else becomes the error result with the best message found.
                if (responseJson.getInt("response_code") == 200) {
                    if (responseJson.getString("content_type").contains("json")) {
                        return new JSONObject(responseJson.getString("response"));
                    }
                    errorMessage = "Invalid response type";
                } else {
                    errorMessage = responseJson.getString("response");
                }
                error.put("error_msg", errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return error;
        }

        @Override
        public void onPostExecute(Object response) {
            super.onPostExecute(response);
            // The progress dialog closes first, then a dialog shows either the fixed success text
            // or the server's error text.
            progressDialog.cancel();

            try {
                JSONObject responseJson = (JSONObject) response;
                String msg;
                String title;
                if (!responseJson.getBoolean("error")) {
                    msg = "Alert settings saved successfully";
                    title = "Success!";
                    // The saved settings become the baseline the next save is diffed against.
                    new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    msg = responseJson.getString("error_msg");
                    title = "Failure!";
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title);
                builder.setMessage(msg);
                builder.setPositiveButton("OK", new NoOpDialogClick(this));
                builder.create().show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }
    }

    /**
     * verificationMode is compared against this value; any other value selects OTP in
     * showVerificationDialog.
     */
    private static final int PASSWORD = 0;
    public int verificationMode = PASSWORD;

    /**
     * Offers password entry first and OTP second. AlertTypeClickListener receives the tapped index
     * together with the pending payload.
     */
    private void choseVerification(final JSONObject data) {
        CharSequence[] verificationMethods = {
                "Enter Security Password",
                "Generate OTP"
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Chose Verification Method!");
        builder.setItems(verificationMethods, new AlertTypeClickListener(this, data));
        builder.create().show();
    }

    /**
     * Requests an OTP in the background. On success it opens the verification dialog for the
     * pending payload, and on failure it shows the server's error message. A null result only
     * closes the progress dialog.
     */
    public class OtpRequestTask extends AsyncTask {
        public final ProgressDialog progressDialog;
        public final JSONObject pendingData;

        public OtpRequestTask(JSONObject pendingData) {
            this.progressDialog = new ProgressDialog(context);
            this.pendingData = pendingData;
        }

        @Override
        public Object doInBackground(Object[] params) {
            return ServerClient.generateOtp(context, 4, null);
        }

        @Override
        public void onPostExecute(Object response) {
            super.onPostExecute(response);
            progressDialog.cancel();

            JSONObject result = (JSONObject) response;
            if (result != null) {
                try {
                    if (!result.getBoolean("error")) {
                        showVerificationDialog(AlertSettingsActivity.this, pendingData);

                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                context);
                        alertDialogBuilder.setTitle("OTP generation Failed!");
                        alertDialogBuilder.setMessage(result.getString("error_msg"));

                        alertDialogBuilder.create().show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * The progress dialog cannot be cancelled while the OTP request runs.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Generating OTP");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Builds an input dialog whose field follows verificationMode: masked text for a password,
     * digits for an OTP. OK hands the field and payload to AlertSaveClickListener, while Cancel
     * closes without sending anything.
     */
    public static void showVerificationDialog(AlertSettingsActivity activity, final JSONObject data) {
        LayoutInflater li = activity.getLayoutInflater();
        View dialogView = li.inflate(R.layout.layout_dialog_input, null);
        final AppCompatEditText input = dialogView.findViewById(R.id.dialog_input_field);
        String message = "";
        if (activity.verificationMode == PASSWORD) {
            // TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD makes the field mask its
            // characters.
            input.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            input.setHint("Security password");
            message = "Please enter security password.";
        } else {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setHint("OTP");
            message = "Please enter OTP.";
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity.context);
        b.setTitle("Verification");
        b.setMessage(message);
        b.setView(dialogView);
        b.setPositiveButton("OK", new AlertSaveClickListener(activity, input, data));
        b.setNegativeButton("Cancel", null);
        b.create().show();
    }
}
