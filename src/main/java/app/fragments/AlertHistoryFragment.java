package app.fragments;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AlertHistoryAdapter;
import app.assets.RecyclerTouchListener;
import app.data.AlertConstants;
import app.data.AssetRegistry;
import app.data.AssetSelector;
import app.data.ItemSelector;
import app.data.PlaceInfo;
import app.data.ServerClient;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.button.MaterialButton;
import com.renretia.gps.R;
import com.renretia.gps.activities.AlertSettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert history screen. In preset mode it pages backwards through time windows for every
 * registered asset. In custom mode it fetches one picked range for the selected assets and alert
 * types.
 */
public class AlertHistoryFragment extends Fragment {

    // Creating our default check settings
    public static final int defaultAlertType = 0;
    /**
     * Oldest time preset paging reaches, in seconds: 90 days of 86400 s before the class was
     * loaded. It is fixed for the life of the process.
     */
    public static final long defaultFromTime = System.currentTimeMillis() / 1000 - 86400 * 90;

    // Creating the context for this class
    public Context context;

    // All the asset selectors and alert selectors
    public AssetSelector assetSelector;
    public ItemSelector alertTypeSelector;

    // Selected parameters
    public ArrayList<Integer> selectedAssetIds;
    /**
     * Bitmask of alert types. 0 sends no type filter.
     */
    public int selectedAlertTypes = 0;
    /**
     * Unix seconds. In preset mode, a toTime of 0 means no window has been fetched yet.
     */
    public long fromTime = 0, toTime = 0;

    // All the views which are going to be used across the methods
    public View historyConfigWrap;
    public View rootView;
    public View alertSelectorLayout;

    public OnBackPressedCallback backCallback;
    /**
     * Length in seconds of the next preset window. It starts at one day and is resized after each
     * response.
     */
    public int windowSeconds;

    // Creating the adapter for all the alerts
    public RecyclerView alertsList;
    public AlertHistoryAdapter adapter;
    public TextView fromDateText, toDateText;
    /**
     * True for preset paging, false for a custom range. The menu check mark shows its negation.
     */
    public boolean isPresetRange;
    /**
     * Counts empty preset responses since the last reset. Only one automatic re-fetch is made.
     */
    public int retryCount;

    public AssetRegistry assetStore;

    // ================================================================================================================================ //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts in preset mode with no window fetched, so the first window ends at the current
        // time.
        this.isPresetRange = true;
        this.fromTime = this.toTime = 0;
        this.windowSeconds = 24 * 3600;
        this.retryCount = 0;

        // Allowing us to capture back button press so we don't lose state of this activity
        this.backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // If the asset selector is visible, we just hide it, on back-press
                if (assetSelector.isShowing()) assetSelector.hide();
                    // Else if the alert selector is visible, we just hide it, on back-press
                else if (alertTypeSelector.isShowing()) alertTypeSelector.hide();
                    // Else we pass the call on to the activity
                else {
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }

                return;
            }
        };

        this.requireActivity().getOnBackPressedDispatcher().addCallback(this, this.backCallback);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);

        // Setting up the view for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_alerts, container, false);

        // Fetching the context for this fragment
        this.context = this.getActivity();

        // Fetching the asset registry, which gives the asset names
        this.assetStore = AssetRegistry.getInstance();

        // Fetching the alert selector, history config, from and to text selector
        this.alertSelectorLayout = this.rootView.findViewById(R.id.alert_selector_layout);
        this.historyConfigWrap = this.rootView.findViewById(R.id.alert_history_config_wrap);
        this.fromDateText = this.rootView.findViewById(R.id.from_date_selector_value);
        this.toDateText = this.rootView.findViewById(R.id.to_date_selector_value);

        // Fetching the button which when clicked shows the asset selector
        MaterialButton selectAsset = this.rootView.findViewById(R.id.alert_history_asset_selector);

        // Configure Asset Selector
        this.assetSelector = new AssetSelector(this.context, this.rootView, true, false, new AssetSelector.SelectorCallback() {
            @Override
            public void onItemToggled(int assetId) {

            }

            @Override
            public void onSelectionConfirmed(ArrayList<Integer> assetIds) {
                // Only a confirmed selection replaces the asset list; toggling alone changes
                // nothing here.
                AlertHistoryFragment.this.selectedAssetIds = assetIds;
            }
        });

        // Show asset selector when asset selector button is clicked, and also show the history config layout
        selectAsset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertHistoryFragment.this.assetSelector.show();
                AlertHistoryFragment.this.historyConfigWrap.setVisibility(View.VISIBLE);
            }
        });

        // Fetching alert types button (alert constants)
        MaterialButton selectAlertTypes = this.rootView.findViewById(R.id.alert_history_alert_types);
        // Fetch the Alert types ready to be consumed by the Alert Selector
        ArrayList<Integer> alertTypes = new ArrayList<>(AlertConstants.alertLabels.size());
        // The keys of the label map are the alert type values offered. Their labels come from
        // AlertTypeLabelProvider.
        for (int index = 0; index < AlertConstants.alertLabels.size(); index++) alertTypes.add(AlertConstants.alertLabels.keyAt(index));

        this.alertTypeSelector = new ItemSelector(this.context, this.rootView, alertTypes, true, new AlertTypeSelectionListener(this), new AlertTypeLabelProvider(this));

        // Show alert type selector when alert type selector button is clicked
        selectAlertTypes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertHistoryFragment.this.alertTypeSelector.show();
            }
        });

        // Setting a drawable for the from date selector and its associated click listener
        AppCompatTextView fromDateSelector = this.rootView.findViewById(R.id.from_date_selector_label);
        fromDateSelector.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(this.context, R.drawable.ic_date_range_blue_36dp), null);

        // Creating a click listener for the from text view, displaying a date selector, followed by an immediate time selector and recording the input date time
        fromDateSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                TimePickerDialog timePicker = new TimePickerDialog(AlertHistoryFragment.this.context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                        Calendar c = Calendar.getInstance();
                        // The picked time of day becomes seconds.
                        c.setTimeInMillis((hours * 3600 + minutes * 60) * 1000L);
                        // Adds rather than assigns, because the date listener has just set
                        // fromTime to that day's midnight.
                        AlertHistoryFragment.this.fromTime += c.getTimeInMillis() / 1000;
                        AlertHistoryFragment.this.fromDateText.setText(ServerClient.formatDateTime(AlertHistoryFragment.this.fromTime * 1000));
                        return;
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);

                // Displaying the datepicker and then the timepicker
                new DatePickerDialog(AlertHistoryFragment.this.context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, day, 0, 0, 0);
                        // Midnight of the picked day in the device time zone. The milliseconds
                        // left from getInstance are dropped by the division.
                        AlertHistoryFragment.this.fromTime = c.getTimeInMillis() / 1000;
                        // The time dialog opens only after a date is set, so cancelling the date
                        // leaves fromTime unchanged.
                        timePicker.show();
                        return;
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();

                return;
            }
        });

        // Setting a drawable for the to date selector
        AppCompatTextView toDateSelector = this.rootView.findViewById(R.id.to_date_selector_label);
        toDateSelector.setCompoundDrawablesWithIntrinsicBounds(null, null, AppCompatResources.getDrawable(this.context, R.drawable.ic_date_range_blue_36dp), null);

        // Creating a click listener for the to text view, displaying a date selector, followed by an immediate time selector and recording the input date time
        toDateSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar now = Calendar.getInstance();
                TimePickerDialog timePicker = new TimePickerDialog(AlertHistoryFragment.this.context, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis((hours * 3600 + minutes * 60) * 1000L);
                        // Adds onto the midnight stored by the date listener below, which always
                        // runs first.
                        AlertHistoryFragment.this.toTime += c.getTimeInMillis() / 1000;
                        c.setTimeInMillis(AlertHistoryFragment.this.toTime * 1000);
                        AlertHistoryFragment.this.toDateText.setText(ServerClient.formatDateTime(AlertHistoryFragment.this.toTime * 1000));
                        return;
                    }
                }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), false);

                // Displaying the datepicker and then the timepicker
                new DatePickerDialog(AlertHistoryFragment.this.context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Calendar c = Calendar.getInstance();
                        c.set(year, month, day, 0, 0, 0);
                        // Midnight of the picked day; the time picker then adds the time of day.
                        AlertHistoryFragment.this.toTime = c.getTimeInMillis() / 1000;
                        timePicker.show();
                        return;
                    }
                }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show();

                return;
            }
        });

        // Fetching the button which gets the required alerts and adding a click listener to the same
        MaterialButton getAlerts = this.rootView.findViewById(R.id.alert_history_getter);
        getAlerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchAlerts();
                return;
            }
        });

        // Returning the view back to the calling method
        return this.rootView;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items from the host or other fragments, so only this fragment's
        // menu shows.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_fragment_alerts, menu);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list and its adapter belong to the view now gone. The next view starts over as
        // onCreate left the screen, and its first fetch binds them again.
        this.alertsList = null;
        this.adapter = null;
        this.isPresetRange = true;
        this.fromTime = this.toTime = 0;
        this.windowSeconds = 24 * 3600;
        this.retryCount = 0;
        return;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.backCallback.remove();
        return;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tapping a checkable item does not toggle it by itself. Its state is still the negated
        // isPresetRange set in onPrepareOptionsMenu, so reading it flips the mode.
        int itemId = item.getItemId();

        if (itemId == R.id.alert_settings) {
            // Starting the alert settings activity
            Intent alertSettings = new Intent(AlertHistoryFragment.this.context, AlertSettingsActivity.class);
            this.startActivity(alertSettings);
            return true;
        }
        else if (itemId == R.id.alert_custom) {
            // Taking the preset range flag from the item's checked state
            this.isPresetRange = item.isChecked();

            // Showing and hiding the date selector
            this.alertSelectorLayout.setVisibility(this.isPresetRange ? View.GONE : View.VISIBLE);

            // Dropping the adapter makes the next populate build a new one instead of appending to
            // or replacing the old list.
            this.adapter = null;

            if (this.isPresetRange) {
                // Restarts paging: the next window ends now, is one day long, and retries are
                // allowed again.
                this.fromTime = this.toTime = 0;
                this.retryCount = 0;
                this.windowSeconds = 24 * 3600;
                this.fetchAlerts();
            }
            // Autofilling the custom range with timestamp pairs
            else {
                // Prefills the last 12 hours (43200 s) ending now. Nothing is fetched until the
                // get button is pressed.
                this.toTime = System.currentTimeMillis() / 1000;
                this.fromTime = this.toTime - 43200;
                this.fromDateText.setText(ServerClient.formatDateTime(this.fromTime * 1000));
                this.toDateText.setText(ServerClient.formatDateTime(this.toTime * 1000));
            }
        }

        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem customSearch = menu.findItem(R.id.alert_custom);
        // Null when the menu has no such item.
        if (customSearch != null) customSearch.setChecked(!this.isPresetRange);

        return;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetches the first preset window as soon as the view exists. The views populateAlerts
        // uses were bound in onCreateView, which ran earlier.
        this.fetchAlerts();

        return;
    }

    // ================================================================================================================================ //

    /**
     * Merges the per-asset alert arrays of the response, newest first, and shows them in the alerts list
     */
    public static void populateAlerts(AlertHistoryFragment instance, JSONObject response) {
        // Hiding the history config
        instance.historyConfigWrap.setVisibility(View.GONE);

        // Declaring our result ArrayList
        ArrayList<PlaceInfo> results = new ArrayList<>();

        try {
            // Declaring the array which store the invalid assets and the asset ids iterator
            ArrayList<String> invalidAssets = new ArrayList<>();
            // Keys are asset IDs as decimal strings, each mapped to that asset's alert array.
            Iterator<String> assetIds = response.keys();

            // Sum of alerts across all assets.
            int totalAlerts = 0;

            // Looping through all the asset IDs
            while (assetIds.hasNext()) {
                // Fetching the current asset ID from the iterator and fetching all the alerts for this asset ID
                String assetId = assetIds.next();
                JSONArray assetAlerts = response.getJSONArray(assetId);

                // If there aren't any alerts
                if (assetAlerts.length() == 0) invalidAssets.add(assetId);
                    // Else we add to the total alerts count
                else totalAlerts += assetAlerts.length();
            }

            // If we've less than 10 count of alerts, we widen the time window to a week
            if (totalAlerts < 10) instance.windowSeconds = 86400 * 7;
                // Else if we've more than 100 alerts, we narrow the time window to a day
            else if (totalAlerts > 100) {
                // Between 10 and 100 alerts the window keeps its size. Any new size applies from
                // the next fetch.
                instance.windowSeconds = 86400;
            }

            // If we've got no result and we're using time ranges, we retry once with the previous time window
            if (totalAlerts == 0) {
                // In preset mode an empty window triggers one fetch of the window before it, then
                // stops; the list is left as it was. A custom range falls through and shows an
                // empty list.
                if (instance.isPresetRange) {
                    instance.retryCount++;
                    if (instance.retryCount < 2) instance.fetchAlerts();
                    return;
                }
            }

            // Looping through the invalid assets to remove them from the response json
            for (String invalidAsset : invalidAssets) response.remove(invalidAsset);

            // We now create arrays to store the index and its associated json array and asset name
            ArrayList<Integer> currentPositions = new ArrayList<>();
            ArrayList<JSONArray> assetAlertList = new ArrayList<>();
            ArrayList<String> assetNames = new ArrayList<>();

            // Iterating over all the asset IDs again and filling the arrays
            assetIds = response.keys();
            // Empty arrays were removed above, so every array has an element at position 0 when
            // the merge first reads it.
            while (assetIds.hasNext()) {
                String assetKey = assetIds.next();
                currentPositions.add(0);
                assetAlertList.add(response.getJSONArray(assetKey));
                // The asset must exist in the registry; its name becomes the alert title.
                assetNames.add(instance.assetStore.getAsset(Integer.parseInt(assetKey)).assetName);
            }

            // Merging the arrays, always taking the newest remaining alert
            while (currentPositions.size() > 0) {
                // Finding the array whose next alert has the largest timestamp
                int largestTimestampIndex = 0;
                // Starting at 0 means that if every head timestamp is 0 or less, index 0 is taken.
                long largestTimestamp = 0;
                JSONArray currentAlertArray;

                // Takes the newest head among all arrays, so the result is newest first only if
                // each asset's array is already newest first. Example: heads 500 and 700 give 700.
                for (int index = 0; index < currentPositions.size(); index++) {
                    currentAlertArray = assetAlertList.get(index);
                    long alertTimestamp = currentAlertArray.getJSONObject(currentPositions.get(index)).getLong("timestamp");
                    if (alertTimestamp > largestTimestamp) {
                        largestTimestamp = alertTimestamp;
                        largestTimestampIndex = index;
                    }
                }

                // We fetch this position, alert array & asset ID
                int currentPosition = currentPositions.get(largestTimestampIndex);
                JSONArray assetAlerts = assetAlertList.get(largestTimestampIndex);
                JSONObject currentAlert = assetAlerts.getJSONObject(currentPosition);

                // We fill the PlaceInfo with the required data from the alerts
                PlaceInfo alert = new PlaceInfo();
                alert.type = currentAlert.getInt("alert_type");
                // Server timestamps are seconds; PlaceInfo holds milliseconds.
                alert.timestamp = currentAlert.getLong("timestamp") * 1000;

                alert.title = assetNames.get(largestTimestampIndex);
                JSONObject alertPositionRaw = currentAlert.getJSONObject("latlng");
                alert.position = new LatLng(alertPositionRaw.getDouble("lat"), alertPositionRaw.getDouble("lng"));
                alert.distance = currentAlert.getDouble("speed");
                currentAlert.getDouble("course");
                alert.payload = currentAlert.getJSONObject("extra");

                if (currentAlert.has("address")) currentAlert.getString("address");

                // Adding alert to the results
                results.add(alert);

                // Incrementing the position
                currentPosition++;
                currentPositions.set(largestTimestampIndex, currentPosition);

                // If this was the end of this array, we gotta squash it
                if (currentPosition >= assetAlertList.get(largestTimestampIndex).length()) {
                    // Exhausted arrays are removed at the same index from all three parallel lists
                    // to keep them aligned. The loop ends when none remain.
                    currentPositions.remove(largestTimestampIndex);
                    assetAlertList.remove(largestTimestampIndex);
                    assetNames.remove(largestTimestampIndex);
                }
            }
        }
        catch (JSONException e) {
            // On a parse failure, the alerts merged so far are still shown.
            e.printStackTrace();
        }

        // Configuring the recycler view here
        if (instance.alertsList == null) {
            // Fetching and fixing the recycler view
            instance.alertsList = instance.rootView.findViewById(R.id.alerts_list);
            // Created once per view. The touch listener reads the list of the adapter shown.
            instance.alertsList.setLayoutManager(new LinearLayoutManager(instance.context));

            // Adding a touch listener which opens the clicked alert's position in maps
            instance.alertsList.addOnItemTouchListener(new RecyclerTouchListener(instance.context, new AlertItemClickListener(instance, results)));
        }

        // If the alerts adapter hasn't been started
        if (instance.adapter == null) {
            // Starting our adapter
            instance.adapter = new AlertHistoryAdapter(instance.context, results, instance.isPresetRange ? new LoadMoreListener(instance) : null);
            // In preset mode the adapter gets the load-more listener, which fetches the next older
            // window.
            instance.alertsList.setAdapter(instance.adapter);
        }
        // Else if we're using the preset range
        else if (instance.isPresetRange) {
            // Once the time window reaches the oldest allowed time, we flag it on the adapter
            if (instance.fromTime <= defaultFromTime) instance.adapter.loading = true;

            // And then we append our arrays to this
            instance.adapter.alerts.addAll(results);

            // Position from which the new alerts are reported as inserted
            int currentIndex = instance.adapter.alerts.size() - results.size();

            // Notifying the adapter on the same
            instance.adapter.notifyItemRangeInserted(currentIndex, results.size());
        }
        // Else if we're using the custom range
        else {
            // We set our adapter here
            instance.adapter.alerts = results;

            // Notifying the adapter of the change
            instance.adapter.notifyDataSetChanged();
        }

        return;
    }

    // ================================================================================================================================ //

    /**
     * Validates the selected range (custom range) or moves the time window back (preset range) and starts the history fetch
     */
    public final void fetchAlerts() {
        // If we're using custom ranges we 1st check if the user has entered values in proper manner
        if (!this.isPresetRange) {
            // Zero means nothing was picked, since onCreate and the preset reset both set 0.
            if (this.fromTime <= 0 || this.toTime <= 0) {
                // Each check shows one dialog and stops, so only the first failing check is
                // reported.
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle("Invalid Input Values");
                builder.setMessage("Please select FROM and TO date-time");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // We don't do anything, so no implementation
                    }
                });
                builder.create().show();

                // We don't proceed, so returning
                return;
            }
            // Else if from time is greater than to time
            else if (this.fromTime > this.toTime) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle("Invalid Input Values");
                builder.setMessage("TO date-time should be greater than FROM");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // We don't do anything, so no implementation
                    }
                });
                builder.create().show();

                // We don't proceed, so returning
                return;
            }
            // The from and to dates have to be lower than current timestamp
            else if (this.fromTime > System.currentTimeMillis() / 1000 || this.toTime > System.currentTimeMillis() / 1000) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle("Invalid Input Values");
                builder.setMessage("FROM and TO date-time should be less than the current date-time");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // We don't do anything, so no implementation
                    }
                });
                builder.create().show();

                // We don't proceed, so returning
                return;
            }
            // If there aren't any selected assets we can't proceed ahead
            else if (this.selectedAssetIds == null || this.selectedAssetIds.size() == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                builder.setTitle("Select Assets");
                builder.setMessage("Please select at least one asset");
                // No listener; the button only closes the dialog.
                builder.setPositiveButton("OK", null);
                builder.create().show();

                // We don't proceed, so returning
                return;
            }
        }
        // Else if we're looking for a set of alerts in the preset range
        else {
            // If the to time is zero, we take it to be system time
            if (this.toTime == 0) this.toTime = System.currentTimeMillis() / 1000;
            else this.toTime = this.fromTime - 1;
            // The next window ends one second before the previous one began, so windows never
            // overlap. Example: a previous fromTime of 1000 with a one-day window gives to 999 and
            // from 999 − 86400.
            this.fromTime = this.toTime - this.windowSeconds;

            // Fetching all the permitted assets define the selectedAssetIds and alert type value
            this.selectedAssetIds = AssetRegistry.assetIds;
            // Preset mode always covers every registered asset and every alert type, replacing any
            // selector choices.
            this.selectedAlertTypes = defaultAlertType;
        }

        // We then start the history fetch task
        new AlertHistoryFragment.HistoryFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return;
    }

    // ================================================================================================================================ //

    /**
     * AsyncTask which sends a request to the server to get a set of alerts asynchronously so as to avoid blocking the main thread
     */
    public class HistoryFetchTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Shown from before the request until the response is handled.
         */
        public ProgressDialog progressDialog;

        // ---------------------------------------------------------------------------------------------------------------------------------------- //

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Configuring our progress dialog up here
            this.progressDialog = new ProgressDialog(AlertHistoryFragment.this.context);
            this.progressDialog.setMessage("Retrieving history");
            this.progressDialog.show();
        }

        // ---------------------------------------------------------------------------------------------------------------------------------------- //

        @Override
        public JSONObject doInBackground(Void... parameters) {
            // Fields are read once here, so changes made while the request runs do not affect it.
            Context context = AlertHistoryFragment.this.context;
            ArrayList<Integer> assetIds = AlertHistoryFragment.this.selectedAssetIds;
            long fromTime = AlertHistoryFragment.this.fromTime;
            long toTime = AlertHistoryFragment.this.toTime;
            int alertTypes = AlertHistoryFragment.this.selectedAlertTypes;

            // Default response, returned when the request doesn't succeed
            JSONObject errorResponse = new JSONObject();
            // Returned unless a 200 JSON response arrives. Its error_msg is then replaced with the
            // server text or a type error.
            try {
                errorResponse.put("error", true);
                errorResponse.put("error_msg", "Unknown Error");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            // Building the request parameters
            ArrayList<Pair> requestParams = new ArrayList<>();
            requestParams.add(new Pair("start", fromTime));
            requestParams.add(new Pair("end", toTime));
            // Omitted when 0, so all alert types are returned.
            if (alertTypes > 0) requestParams.add(new Pair("alerts", alertTypes));

            // The assets are sent as a JSON style list
            if (assetIds != null && assetIds.size() > 0) {
                // Sent as a list such as "[3,7]" for IDs 3 and 7.
                StringBuilder assetList = new StringBuilder("[");
                for (int index = 0; index < assetIds.size(); index++) {
                    if (index > 0) assetList.append(",");
                    assetList.append(assetIds.get(index));
                }
                assetList.append(']');
                requestParams.add(new Pair("assets", assetList.toString()));
            }

            // Blocking call; this method runs off the main thread.
            JSONObject result = ServerClient.sendRequest(context, "https://tracking.example", "/json/history/alert/", "GET", requestParams);

            try {
                String errorMessage;
                if (result.getInt("response_code") == 200) {
                    // A 200 JSON body is returned as parsed. It must carry an "error" flag and,
                    // when that is false, a "data" object.
                    if (result.getString("content_type").contains("json")) return new JSONObject(result.getString("response"));
                    errorMessage = "Invalid response type";
                }
                else errorMessage = result.getString("response");
                errorResponse.put("error_msg", errorMessage);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return errorResponse;
        }

        // ---------------------------------------------------------------------------------------------------------------------------------------- //

        @Override
        public void onPostExecute(JSONObject response) {
            super.onPostExecute(response);

            try {
                // If there is an error
                if (response.getBoolean("error")) {
                    // A failed preset window is asked for again by the next load-more.
                    if (AlertHistoryFragment.this.isPresetRange) AlertHistoryFragment.this.fromTime = AlertHistoryFragment.this.toTime + 1;
                    // Hidden before the error dialog so the two are not shown together.
                    this.progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(AlertHistoryFragment.this.context);
                    builder.setTitle("Error");
                    String errorMessage = response.getString("error_msg");
                    builder.setMessage(errorMessage);
                    builder.setPositiveButton("OK", new OkDismissListener(this));
                    builder.create().show();
                }
                else {
                    // We've completed loading up the history so we can hide the progress bar
                    AlertHistoryFragment.populateAlerts(AlertHistoryFragment.this, response.getJSONObject("data"));
                    // Hidden only after populating, so the dialog stays up during the merge.
                    this.progressDialog.dismiss();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return;
        }

    }

}
