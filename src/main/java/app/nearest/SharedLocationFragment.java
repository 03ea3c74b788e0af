/*
 * Shows two paged lists of shared locations, type 1 ("current") and type 2 ("live"), and lets the
 * user switch between them with two buttons. Each type keeps its own list, next page number,
 * final-page flag and loading flag in fields of the fragment. LoadLocationsTask fetches one page
 * per run in the background and appends the rows to that type's list. A RecyclerView adapter is
 * created after the first successful load and is then refreshed by both tasks and by selectType.
 * RemoveLocationTask deletes a live entry on the server and then drops it from the local list.
 */
package app.nearest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.SharedLocationAdapter;
import app.assets.RecyclerTouchListener;
import app.data.AssetRegistry;
import app.data.Attribute;
import app.data.ServerClient;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;
import com.renretia.gps.activities.ShareLocationActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringHelper;

public class SharedLocationFragment extends Fragment {
    public static final int NONE = 0;

    public Context context;
    public AssetRegistry featureFlags;
    public SharedLocationAdapter adapter;

    public RecyclerView locationsList;

    /**
     * 1 selects the current list and 2 the live list; the type buttons pass only these two values.
     */
    public int selectedType = 1;
    /**
     * Number of the next page to request for each type; it is advanced only after a page parses
     * successfully.
     */
    public int currentPage = 1;
    public int livePage = 1;

    /**
     * Each list stays null until the first page of its type loads, and every later page is
     * appended to it.
     */
    public ArrayList<Attribute> currentLocations, liveLocations;
    /**
     * Copied from the response's "final_page" field and handed to the adapter together with the
     * list.
     */
    public boolean currentFinalPage, liveFinalPage;
    // Set while a page of that type loads, so a second tap or bind does not request it again
    public boolean currentLoading, liveLoading;

    public TextView currentTypeButton, liveTypeButton;

    /**
     * Loads the next page of the type selected when the task is constructed. It returns null on
     * success or an error text on failure, which onPostExecute shows in a Snackbar.
     */
    public class LoadLocationsTask extends AsyncTask<Void, Void, String> {
        /**
         * Built from the context field at construction, so a task must not be created before
         * onCreate has set it.
         */
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        // Owning fragment, used by ReloadCallback to start the next page load
        final SharedLocationFragment fragment = SharedLocationFragment.this;
        // Taken when the load starts, so a later switch of type does not change what it loads
        final int type = selectedType;

        @Override
        public void onPreExecute() {
            // Marks the type as loading before the request starts, so selectType and
            // ReloadCallback do not start a second load of the same type.
            if (type == 1) currentLoading = true; else liveLoading = true;
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... voids) {
            // The counter is read again here, so two loads of the same type would ask for the same
            // page; the loading flag prevents that.
            int page = type == 1 ? currentPage : livePage;

            // Default reply, kept whenever the server answer cannot be read, so such a failure
            // shows up as "Unknown Error".
            JSONObject response = new JSONObject();
            try {
                response.put("error", true);
                response.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            ArrayList<Pair> params = new ArrayList<>();
            params.add(new Pair("page", page));
            JSONObject result = ServerClient.request(context, "https://tracking.example",
                    type == 1 ? "/json/shared-locations/current/" : "/json/shared-locations/live/", "GET", params);
            try {
                // Only a 200 answer with a JSON content type replaces the default. A non-200
                // answer puts its body in error_msg, and a wrong content type gives "Invalid
                // response type".
                if (result.getInt("response_code") == 200) {
                    if (result.getString("content_type").contains("json")) {
                        response = new JSONObject(result.getString("response"));
                    } else response.put("error_msg", "Invalid response type");
                } else response.put("error_msg", result.getString("response"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String error = null;
            // A parsed body without an "error" field counts as success and moves on to reading
            // "data".
            if (response.optBoolean("error")) error = response.optString("error_msg");
            else {
                try {
                    JSONArray dataArray = response.getJSONArray("data");

                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject dataObject = dataArray.getJSONObject(i);
                        String asset = dataObject.getString("asset");
                        long date = dataObject.getLong("shared_on");

                        JSONObject recipientObject = dataObject.getJSONObject("recipient");
                        // A recipient field whose text is empty or the literal "null" is stored as
                        // null.
                        String recipientName = nonEmptyString(recipientObject.getString("name"));
                        String recipientEmail = nonEmptyString(recipientObject.getString("email"));
                        String recipientMobile = nonEmptyString(recipientObject.getString("mobile"));

                        Attribute attribute;
                        // Current rows carry an int id. Live rows carry a string id, used later as
                        // the share id in links and removals, plus start and validity times.
                        if (type == 1) {
                            int id = dataObject.getInt("id");
                            attribute = new Attribute.Basic(
                                    id, asset, date, recipientName, recipientEmail, recipientMobile
                            );

                            if (currentLocations == null) currentLocations = new ArrayList<>();
                            currentLocations.add(attribute);
                        } else {
                            String id = dataObject.getString("id");
                            long startDate = dataObject.getLong("start");
                            long validity = dataObject.getLong("validity");

                            attribute = new Attribute.Extended(
                                    id, asset, date, startDate, validity, recipientName,
                                    recipientEmail, recipientMobile
                            );

                            if (liveLocations == null) liveLocations = new ArrayList<>();
                            liveLocations.add(attribute);
                        }
                    }

                    boolean finalPage = response.optBoolean("final_page");
                    // A first page without rows still marks the type as loaded.
                    if (type == 1) {
                        if (currentLocations == null) currentLocations = new ArrayList<>();
                        // Example: currentPage 1 requests page=1; after the page parses,
                        // currentPage becomes 2 for the next call.
                        currentPage++;
                        currentFinalPage = finalPage;
                    } else {
                        if (liveLocations == null) liveLocations = new ArrayList<>();
                        livePage++;
                        liveFinalPage = finalPage;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing field aborts the page. Rows appended before it stay in the list,
                    // and the page counter is not advanced.
                    error = "Invalid data received";
                }
            }
            return error;
        }

        /**
         * Maps null, the text "null" and the empty string to null, and any other value to its
         * string form.
         */
        public final String nonEmptyString(Object object) {
            return (object == null || object.equals("null") || object.equals("")) ?
                    null : String.valueOf(object);
        }

        @Override
        public void onPostExecute(String error) {
            // Clears the flag of the type this task loaded, which may differ from the type now
            // selected.
            if (type == 1) currentLoading = false; else liveLoading = false;
            progressDialog.dismiss();
            if (error != null) Snackbar.make(locationsList, error, Snackbar.LENGTH_LONG).show();
            else {
                ArrayList<Attribute> items;
                boolean finalPage;

                // Shows the type selected now, not the type just loaded. A switch made during the
                // load therefore displays the chosen list.
                if (selectedType == 1) {
                    items = currentLocations;
                    finalPage = currentFinalPage;
                } else {
                    items = liveLocations;
                    finalPage = liveFinalPage;
                }

                // The adapter is created once, with a ReloadCallback bound to this first task.
                // Each later page is requested through a fresh task started by that callback.
                if (adapter == null) {
                    adapter = new SharedLocationAdapter(context, items, finalPage, new ReloadCallback(this));
                    locationsList.setAdapter(adapter);
                } else adapter.updateItems(items, finalPage);
            }
        }
    }

    /**
     * Removes the live share at list position locationIndex, with the server first and then in the
     * local list.
     */
    public class RemoveLocationTask extends AsyncTask<Void, Void, JSONObject> {
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        public final int locationIndex;
        public final String shareId;

        public RemoveLocationTask(int locationIndex, String shareId) {
            this.locationIndex = locationIndex;
            this.shareId = shareId;
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            JSONObject response = new JSONObject();
            try {
                response.put("error", true);
                response.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The share id is put into the path in place of the "__ph__" marker.
            JSONObject result = ServerClient.request(context, "https://tracking.example",
                    "/json/shared/location/remove/__ph__/".replace("__ph__", shareId), "GET", null);
            try {
                String message;
                if (result.getInt("response_code") == 200) {
                    if (result.getString("content_type").contains("json")) {
                        // A 200 JSON answer is returned as the server sent it, so its own "error"
                        // field decides the result.
                        return new JSONObject(result.getString("response"));
                    }
                    message = "Invalid response type";
                } else {
                    message = result.getString("response");
                }
                // Error text for a non-JSON or non-200 answer. A reply that cannot be read keeps
                // "Unknown Error".
                response.put("error_msg", message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        public void onPostExecute(JSONObject response) {
            progressDialog.dismiss();

            String message;
            if (response.optBoolean("error")) {
                message = response.optString("error_msg");
            } else {
                // Uses the position captured when the dialog opened, so it removes the row that
                // was tapped as long as the list has not changed since.
                liveLocations.remove(locationIndex);
                adapter.updateItems(liveLocations, liveFinalPage);

                message = "Success! stopped shared location";
            }

            Snackbar.make(locationsList, message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context and registry are taken here because the tasks and view setup read them.
        this.context = getActivity();
        this.featureFlags = AssetRegistry.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share_location, container, false);

        currentTypeButton = rootView.findViewById(R.id.sl_type_current);
        currentTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectType(1);
            }
        });

        liveTypeButton = rootView.findViewById(R.id.sl_type_live);
        liveTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectType(2);
            }
        });

        locationsList = rootView.findViewById(R.id.shared_locations_list);
        locationsList.setLayoutManager(new LinearLayoutManager(context));
        locationsList.addOnItemTouchListener(new RecyclerTouchListener(context, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
            }

            @Override
            public void onItemClick(View view, final int position) {
                // Only live-list rows open the options dialog; tapping a current-list row does
                // nothing, also while the live list's first page loads and current rows still show.
                if (selectedType == 2 && adapter.items == liveLocations) {
                    // The "Delete" option is offered only when flag 22 is set. Without it, the
                    // dialog has only "Open Tracking Link", so which can never be 1.
                    CharSequence[] options = featureFlags.isFlagged(22) ?
                            new CharSequence[]{"Open Tracking Link", "Delete"} :
                            new CharSequence[]{"Open Tracking Link"};

                    new AlertDialog.Builder(context).setItems(
                            options, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Attribute.Extended locationEntry =
                                            (Attribute.Extended) adapter.items.get(position);

                                    switch (which) {
                                        case 0:
                                            // Builds the link from the server base URL plus the
                                            // entry's id, and opens it with a view intent.
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                                     Uri.parse(
                                                                             StringHelper.newBuilder(ServerClient.url(context, "https://tracking.example"))
                                                                                         .append("/shared/location/__ph__/"
                                                                                                         .replace("__ph__", locationEntry.extra))
                                                                                         .toString())));
                                            break;
                                        case 1:
                                            new RemoveLocationTask(position, locationEntry.extra)
                                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            break;
                                    }
                                }
                            }
                    ).create().show();
                }
            }
        }));

        ExtendedFloatingActionButton shareLocationButton =
                rootView.findViewById(R.id.share_location_button);
        // The share button works only when flag 20 is set; otherwise it is hidden.
        if (featureFlags.isFlagged(20)) {
            shareLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(context, ShareLocationActivity.class));
                }
            });
        } else shareLocationButton.setVisibility(View.GONE);

        // Applies the initial type, which starts the first load and colours the buttons.
        selectType(selectedType);
        return rootView;
    }

    /**
     * Switches the shown type. It starts a load only if that type has no list yet and none is in
     * progress; otherwise it reuses the loaded list through the adapter.
     */
    public final void selectType(int type) {
        selectedType = type;

        TextView selectedButton, nonSelectedButton;
        ArrayList<Attribute> items;
        boolean finalPage;

        if (type == 1) {
            selectedButton = currentTypeButton;
            nonSelectedButton = liveTypeButton;

            items = currentLocations;
            finalPage = currentFinalPage;
        } else {
            selectedButton = liveTypeButton;
            nonSelectedButton = currentTypeButton;

            items = liveLocations;
            finalPage = liveFinalPage;
        }

        if (items == null) {
            if (!(type == 1 ? currentLoading : liveLoading)) new LoadLocationsTask()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else adapter.updateItems(items, finalPage);

        // The selected button gets white text on the primary colour, and the other button gets the
        // reverse.
        selectedButton.setTextColor(Color.WHITE);
        selectedButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        nonSelectedButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        nonSelectedButton.setBackgroundColor(Color.WHITE);
    }
}
