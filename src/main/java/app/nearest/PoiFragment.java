/*
 * Shows the customer's points of interest in a list and lets the user add, edit or delete them
 * through dialogs that post to the server. onCreateView wires the list to PoiAdapter, which reads
 * the shared pois list, and starts LoadPoisTask, which replaces pois from the server reply and
 * refreshes the adapter. A row tap offers Edit, which opens the same dialog as the add button but
 * prefilled, or Delete. Every save or delete runs SavePoiTask, which on success starts a fresh
 * LoadPoisTask, so the list is always rebuilt from the server and never patched locally.
 */
package app.nearest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.assets.RecyclerTouchListener;
import app.data.NamedPlace;
import app.data.ServerClient;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the customer's points of interest, the named places that positions near them are called
 * by. A POI is added with the button, and edited or deleted from its row.
 */
public class PoiFragment extends Fragment {
    /**
     * Set from getActivity in onCreateView; the dialogs, tasks and snackbars all use it, so none
     * of them can run before the view exists.
     */
    public Context context;
    /**
     * Shared by the adapter and the row click handler. Only LoadPoisTask rewrites it, in
     * onPostExecute on the main thread, so the adapter never sees a half-built list while it
     * binds.
     */
    public ArrayList<NamedPlace> pois = new ArrayList<>();
    public RecyclerView poiList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poi, container, false);
        context = getActivity();
        poiList = view.findViewById(R.id.poi_list);
        poiList.setLayoutManager(new LinearLayoutManager(context));
        // The adapter is attached before the load starts, so an empty list shows until the first
        // reply arrives.
        poiList.setAdapter(new PoiAdapter());
        poiList.addOnItemTouchListener(new RecyclerTouchListener(context, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                // The position indexes pois, the same list the adapter shows, so the tapped row
                // and the chosen POI match.
                final NamedPlace poi = pois.get(position);
                new AlertDialog.Builder(context).setTitle(poi.name).setItems(new CharSequence[]{"Edit", "Delete"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index in the items array: 0 opens the edit dialog and
                        // anything else deletes. A delete sends no params and only the id in the
                        // path.
                        if (which == 0) showPoiDialog(poi);
                        else new SavePoiTask("/json/poi/" + poi.id + "/delete/", null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).create().show();
            }

            // A long press does nothing.
            @Override
            public void onItemLongClick(View v, int position) {
            }
        }));
        view.findViewById(R.id.add_poi_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPoiDialog(null);
            }
        });
        // Runs on the thread pool rather than the serial executor, so the load does not queue
        // behind other AsyncTasks in the app.
        new LoadPoisTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    /**
     * Asks for the name and position of a new POI, or of the given one to edit it.
     */
    public void showPoiDialog(final NamedPlace poi) {
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        // Index 0 is the name, 1 the latitude and 2 the longitude. This order must match both
        // hints and the params built on save.
        final EditText[] inputs = new EditText[3];
        String[] hints = {"Name", "Latitude", "Longitude"};
        for (int i = 0; i < 3; i++) {
            inputs[i] = new EditText(context);
            inputs[i].setHint(hints[i]);
            // Only the coordinate fields get a numeric keyboard, with decimal and sign flags so
            // values such as -33.86 can be typed.
            if (i > 0) inputs[i].setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
            fields.addView(inputs[i]);
        }
        // When editing, the fields are prefilled from the existing POI; when adding, they stay
        // empty and only the hints show.
        if (poi != null) {
            inputs[0].setText(poi.name);
            inputs[1].setText(String.valueOf(poi.position.latitude));
            inputs[2].setText(String.valueOf(poi.position.longitude));
        }
        new AlertDialog.Builder(context).setTitle(poi == null ? "Add POI" : "Edit POI").setView(fields)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The values are sent exactly as typed, with no parsing or checks, so the
                        // server sees raw strings for lat and lng.
                        ArrayList<Pair> params = new ArrayList<>();
                        params.add(new Pair("name", inputs[0].getText().toString()));
                        params.add(new Pair("lat", inputs[1].getText().toString()));
                        params.add(new Pair("lng", inputs[2].getText().toString()));
                        // With a null poi the dialog adds a new POI; otherwise it edits the POI
                        // with the same id, e.g. id 7 posts to /json/poi/7/edit/.
                        new SavePoiTask(poi == null ? "/json/poi/add/" : "/json/poi/" + poi.id + "/edit/", params)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }).setNegativeButton("Cancel", null).create().show();
    }

    public class LoadPoisTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(Void... voids) {
            return ServerClient.getJson(context, "/json/pois/");
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            try {
                // optBoolean is false when the key is absent, so a reply without "error" counts as
                // success. getString throws if error_msg is missing, and the catch below handles
                // it.
                if (result.optBoolean("error")) {
                    Snackbar.make(poiList, "Error! " + result.getString("error_msg"), Snackbar.LENGTH_LONG).show();
                    return;
                }
                JSONArray data = result.getJSONArray("data");
                // The list is cleared only after a successful reply, so an error reply leaves the
                // old rows on screen.
                pois.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject poi = data.getJSONObject(i);
                    pois.add(new NamedPlace(poi.getInt("id"), poi.getString("name"), new LatLng(poi.getDouble("lat"), poi.getDouble("lng")), 0));
                }
                // The whole list is rebuilt, so the whole adapter is refreshed rather than single
                // rows.
                poiList.getAdapter().notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts an add, edit or delete and reloads the list when it succeeds.
     */
    public class SavePoiTask extends AsyncTask<Void, Void, JSONObject> {
        public final String path;
        public final ArrayList<Pair> params;

        /**
         * params is null for a delete; for an add or edit it holds the name, lat and lng pairs.
         */
        public SavePoiTask(String path, ArrayList<Pair> params) {
            this.path = path;
            this.params = params;
        }

        @Override
        protected JSONObject doInBackground(Void... voids) {
            return ServerClient.post(context, path, params);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // On an error the list is not reloaded, so the screen keeps its previous contents.
            if (result.optBoolean("error")) {
                Snackbar.make(poiList, "Error! " + result.optString("error_msg"), Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(poiList, "Success! POI saved.", Snackbar.LENGTH_LONG).show();
                // A reload after every successful add, edit or delete keeps the rows matching the
                // server's current data.
                new LoadPoisTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    public class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.PoiHolder> {
        @Override
        public PoiHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The two-line system layout supplies text1 and text2, which PoiHolder looks up.
            return new PoiHolder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
        }

        @Override
        public void onBindViewHolder(PoiHolder holder, int position) {
            NamedPlace poi = pois.get(position);
            holder.nameView.setText(poi.name);
            // Shown as "lat, lng", e.g. latitude 51.5 and longitude -0.12 give "51.5, -0.12".
            holder.positionView.setText(poi.position.latitude + ", " + poi.position.longitude);
        }

        @Override
        public int getItemCount() {
            return pois.size();
        }

        public class PoiHolder extends RecyclerView.ViewHolder {
            public final TextView nameView, positionView;

            public PoiHolder(View view) {
                super(view);
                nameView = view.findViewById(android.R.id.text1);
                positionView = view.findViewById(android.R.id.text2);
            }
        }
    }
}
