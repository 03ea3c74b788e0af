/*
 * Lists the user's assets under six status cards that count and filter them, and keeps the list
 * fresh through AssetsUpdateService. onCreateView wires the views, preferences and adapter.
 * onStart binds and starts the service when auto-refresh is on, and onStop unbinds and stops it.
 * Once bound, connection hands the service replyMessenger, and HomeHandler reacts to the replies
 * by redrawing counts, ending the refresh spinner or returning to login. Card clicks, search text
 * and menu toggles each rebuild adapter.assetIds from AssetRegistry.selectedIds.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.adapters.HomeAdapter;
import app.assets.RecyclerTouchListener;
import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.ServerClient;
import app.data.TimeRange;

import com.google.android.material.card.MaterialCardView;
import com.renretia.gps.R;
import com.renretia.gps.activities.LoginActivity;
import com.renretia.gps.activities.MainActivity;
import com.renretia.gps.activities.TrackActivity;
import com.renretia.gps.services.AssetsUpdateService;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment that shows a list of assets and their details
 */
public class HomeFragment extends Fragment {
    /**
     * The three arrays share an index: slot 0 is the all-assets card, and slot i from 1 to 5 is
     * the card whose click sets statusFilter to i.
     */
    public final MaterialCardView[] cards = new MaterialCardView[6];
    public final TextView[] countViews = new TextView[6];
    public final TextView[] labelViews = new TextView[6];
    public Context context;
    public RecyclerView recyclerView;
    /**
     * 0 shows every asset; 1 to 5 keep only assets whose location.status equals this value.
     */
    public int statusFilter = 0;
    public View rootView;
    public HomeAdapter adapter;
    public SharedPreferences prefs;
    public SwipeRefreshLayout swipeRefresh;
    public boolean showAddress, autoRefresh;
    /**
     * Set only by the two-argument constructor; when trackAsset is true and the id is above 0,
     * onStart opens TrackActivity for this asset.
     */
    public int assetId = -1;
    public boolean trackAsset = false;
    /**
     * Stored in milliseconds; the dialog shows and takes seconds, so 10000 appears there as 10.0.
     */
    public long refreshInterval;
    /**
     * Holds the bindService result and is cleared by disconnect; onRefresh, the menu and onStop
     * branch on it.
     */
    public boolean serviceBound;
    public Messenger serviceMessenger;
    /**
     * Passed to the service as replyTo, so the service's replies arrive in
     * HomeHandler.handleMessage.
     */
    public final Messenger replyMessenger = new Messenger(new HomeHandler());
    public AssetRegistry assetStore;
    public ConcurrentHashMap<Integer, AssetItem> assetMap;
    public Intent serviceIntent;
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            // The first message, what 4, carries replyMessenger so the service can answer; the
            // second is 3 when auto-refresh is on and 6 otherwise. A RemoteException only prints
            // its stack trace.
            Message message = Message.obtain(null, 4);
            message.replyTo = replyMessenger;
            try {
                serviceMessenger.send(message);
                message = (autoRefresh) ? Message.obtain(null, 3) : Message.obtain(null, 6);
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Base constructor
     */
    public HomeFragment() {

    }

    public HomeFragment(int assetId, boolean trackAsset) {
        this.assetId = assetId;
        this.trackAsset = trackAsset;
    }

    /**
     * Update all the card's background and text color so that the card which is the current filter is highlighted
     */
    public final void updateCardColors() {
        for (int i = 0; i < cards.length; i++) {
            int textColor;

            // Card 0 uses the app's primary color, and cards 1 to 5 take ServerClient.statusColor
            // for their index.
            if (i == 0) {
                textColor = getResources().getColor(R.color.colorPrimary);
            } else {
                textColor = ServerClient.statusColor(context, i);
            }
            // The selected card is filled with its color and gets white text, while the rest are
            // white with colored text; for example, statusFilter 3 fills card 3 only.
            if (i == statusFilter) {
                cards[i].setCardBackgroundColor(textColor);
                countViews[i].setTextColor(Color.WHITE);
                labelViews[i].setTextColor(Color.WHITE);
            } else {
                cards[i].setCardBackgroundColor(Color.WHITE);
                countViews[i].setTextColor(textColor);
                labelViews[i].setTextColor(textColor);
            }
        }
    }

    /**
     * Update show the number of assets for each status in the card's text area
     */
    public final void updateCounts() {
        TimeRange settings = assetStore.statusCounts;
        int i = 0;
        // Slot 0 shows how many ids are selected, while slots 1 to 5 come from the registry's
        // precomputed statusCounts rather than from counting here.
        countViews[i++].setText(String.valueOf(AssetRegistry.selectedIds.size()));
        countViews[i++].setText(String.valueOf(settings.stopped));
        countViews[i++].setText(String.valueOf(settings.ignitionOn));
        countViews[i++].setText(String.valueOf(settings.engineOn));
        countViews[i++].setText(String.valueOf(settings.moving));
        countViews[i++].setText(String.valueOf(settings.notUpdated));
        // The list is rebuilt from every selected id, so search text typed earlier no longer
        // applies after this call.
        ArrayList<Integer> ids = new ArrayList<>();
        if (adapter != null) {
            for (int assetId : AssetRegistry.selectedIds) {
                AssetItem asset = assetMap.get(assetId);
                // A filter outside 1 to 5, such as 0, keeps every asset; with filter 4 over
                // statuses 4, 1, 4, the first and third are kept.
                if (1 <= statusFilter && statusFilter <= 5) {
                    if (asset.location.status != statusFilter) {
                        continue;
                    }
                }
                ids.add(asset.assetId);
            }
            // The adapter's list is replaced whole and fully redrawn.
            adapter.assetIds = ids;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clearing serviceMessenger and serviceBound makes the next pull-to-refresh bind again instead
     * of sending to the unbound service.
     */
    public final void disconnect(ServiceConnection connection) {
        context.unbindService(connection);
        serviceMessenger = null;
        serviceBound = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A status_filter argument preselects a card; with no arguments, or without that key,
            // all assets show.
            statusFilter = getArguments().getInt("status_filter", 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_home_fragment, menu);
        MenuItem addressMenuItem = menu.findItem(R.id.show_address);
        MenuItem refreshMenuItem = menu.findItem(R.id.auto_refresh);
        // Checked states come from the same preferences and defaults that onCreateView reads.
        addressMenuItem.setChecked(prefs.getBoolean("show_address", false));
        refreshMenuItem.setChecked(prefs.getBoolean("auto_refresh", true));
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ArrayList<Integer> ids = new ArrayList<>();
                if (adapter != null) {
                    // Matching is a case-insensitive substring search on assetName, combined with
                    // the current status filter. An empty query keeps every asset, and "ab"
                    // matches "Cab 1". The length check only skips names shorter than the query.
                    int textLength = newText.length();
                    for (int assetId : AssetRegistry.selectedIds) {
                        AssetItem asset = assetMap.get(assetId);
                        if (textLength <= asset.assetName.length()) {
                            if (asset.assetName.toLowerCase().contains(newText.toLowerCase())) {
                                if (1 <= statusFilter && statusFilter <= 5) {
                                    if (asset.location.status != statusFilter) {
                                        continue;
                                    }
                                }
                                ids.add(asset.assetId);
                            }
                        }
                    }
                    adapter.assetIds = ids;
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        SharedPreferences appPrefs = context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
        // Settings live in a per-user preferences file named by the username saved in the app-wide
        // file.
        prefs = context.getSharedPreferences(appPrefs.getString("username", ""), Context.MODE_PRIVATE);
        showAddress = prefs.getBoolean("show_address", false);
        // The defaults are address hidden, auto-refresh on and a 10000 ms interval.
        autoRefresh = prefs.getBoolean("auto_refresh", true);
        refreshInterval = prefs.getLong("auto_refresh_interval", 10000);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.BLUE, Color.GREEN, Color.CYAN);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // When bound, a refresh sends 5 if auto-refresh is on and 6 otherwise; while the
                // connection is still pending, serviceMessenger is null and nothing is sent. When
                // unbound, binding starts the service, and onServiceConnected then sends its own
                // messages.
                if (serviceBound) {
                    if (serviceMessenger != null) {
                        try {
                            Message message = (autoRefresh) ? Message.obtain(null, 5) : Message.obtain(null, 6);
                            serviceMessenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (serviceIntent == null) {
                        serviceIntent = new Intent(context, AssetsUpdateService.class);
                    }
                    serviceBound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                    context.startService(serviceIntent);
                }
            }
        });
        assetStore = AssetRegistry.getInstance();
        assetMap = assetStore.getAssets();
        // With no assets loaded yet, the spinner runs until HomeHandler receives reply 1 or 2.
        if (assetMap.size() == 0) {
            swipeRefresh.setRefreshing(true);
        }
        countViews[0] = rootView.findViewById(R.id.home_all_count);
        countViews[1] = rootView.findViewById(R.id.home_stop_count);
        countViews[2] = rootView.findViewById(R.id.home_ignition_on_count);
        countViews[3] = rootView.findViewById(R.id.home_engine_on_count);
        countViews[4] = rootView.findViewById(R.id.home_moving_count);
        countViews[5] = rootView.findViewById(R.id.home_not_updated_count);
        labelViews[0] = rootView.findViewById(R.id.home_all_label);
        labelViews[1] = rootView.findViewById(R.id.home_stop_label);
        labelViews[2] = rootView.findViewById(R.id.home_ignition_on_label);
        labelViews[3] = rootView.findViewById(R.id.home_engine_on_label);
        labelViews[4] = rootView.findViewById(R.id.home_moving_label);
        labelViews[5] = rootView.findViewById(R.id.home_not_updated_label);
        cards[0] = rootView.findViewById(R.id.home_all_button);
        cards[1] = rootView.findViewById(R.id.home_stop_button);
        cards[2] = rootView.findViewById(R.id.home_ignition_on_button);
        cards[3] = rootView.findViewById(R.id.home_engine_on_button);
        cards[4] = rootView.findViewById(R.id.home_moving_button);
        cards[5] = rootView.findViewById(R.id.home_not_updated_button);
        updateCardColors();
        for (int i = 0; i < cards.length; i++) {
            // Each listener carries its card index, which becomes statusFilter on click.
            cards[i].setOnClickListener(new CardClickListener(this, i));
        }
        recyclerView = rootView.findViewById(R.id.home_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Row taps go to AssetItemListener, which reads adapter.assetIds, so positions follow
        // whatever list updateCounts or the search last set.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(context, new AssetItemListener(this)));
        // The adapter starts with every selected id; the updateCounts call just below applies any
        // status filter taken from the arguments.
        adapter = new HomeAdapter(context, AssetRegistry.selectedIds, showAddress);
        recyclerView.setAdapter(adapter);
        updateCounts();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.show_map_view) {
            HomeMapFragment fragment = new HomeMapFragment();
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            // The top back-stack entry is popped before the map view is added, so switching views
            // replaces that entry instead of stacking another.
            fragmentManager.popBackStack();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            transaction.addToBackStack(null);
            transaction.commit();
            return true;
        } else if (id == R.id.show_address) {
            // The new value is the inverse of the stored preference, not of the field, and it is
            // saved before the adapter is redrawn with it.
            showAddress = !prefs.getBoolean("show_address", false);
            prefs.edit().putBoolean("show_address", showAddress).apply();
            item.setChecked(showAddress);
            if (adapter != null) {
                adapter.showDetails = showAddress;
                adapter.notifyDataSetChanged();
            }
            return true;
        } else if (id == R.id.auto_refresh) {
            autoRefresh = !prefs.getBoolean("auto_refresh", true);
            prefs.edit().putBoolean("auto_refresh", autoRefresh).apply();
            item.setChecked(autoRefresh);
            // Turning auto-refresh on asks for the interval, and both Set and Cancel then bind and
            // start the service, with Cancel keeping the old interval. Turning it off only unbinds
            // if bound; stopService is not called here.
            if (autoRefresh) {
                final EditText edittext = new EditText(context);
                edittext.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                edittext.setText(String.valueOf((double) refreshInterval / 1000));
                new AlertDialog.Builder(context).setTitle("Refresh Interval(in seconds)").setView(edittext).setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String input = edittext.getText().toString();
                        // Accepts digits with an optional fractional part, so "2.5" becomes 2500
                        // ms, while "", ".5" and "2." are rejected and leave the interval
                        // unchanged.
                        if (!input.matches("\\d+(\\.\\d+)?")) {
                            new AlertDialog.Builder(context).setTitle("Invalid input!").setMessage("Input must be a valid numeric only and should not be blank").create().show();
                        } else {
                            refreshInterval = (long) (Double.parseDouble(input) * 1000);
                            // Saved in milliseconds, the unit onCreateView reads back.
                            prefs.edit().putLong("auto_refresh_interval", refreshInterval).apply();
                            if (serviceIntent == null) {
                                serviceIntent = new Intent(context, AssetsUpdateService.class);
                            }
                            serviceBound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                            context.startService(serviceIntent);
                        }
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (serviceIntent == null) {
                            serviceIntent = new Intent(context, AssetsUpdateService.class);
                        }
                        serviceBound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
                        context.startService(serviceIntent);
                    }
                }).create().show();
            } else if (serviceBound) {
                disconnect(connection);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (autoRefresh) {
            if (serviceIntent == null) {
                serviceIntent = new Intent(context, AssetsUpdateService.class);
            }
            // serviceBound comes from the bindService result, as at the other bind calls.
            serviceBound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            context.startService(serviceIntent);
        }
        // This runs once: trackAsset is cleared so coming back from tracking shows the list.
        if (trackAsset && assetId > 0) {
            trackAsset = false;
            Intent intent = new Intent(context, TrackActivity.class);
            intent.putExtra("asset_id", assetId);
            startActivity(intent);
        }
    }

    @Override
    public void onStop() {
        // Unbinding comes before stopService, and both happen only while serviceBound is set.
        if (serviceBound) {
            disconnect(connection);
            context.stopService(serviceIntent);
        }
        super.onStop();
    }

    /**
     * Handler for update asset list result
     */
    public class HomeHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // Reply -1 opens LoginActivity and finishes the host, 1 recounts, and 2 recounts and
            // unbinds. Any other code goes to Handler and leaves the spinner as it is.
            switch (message.what) {
                case -1:
                    startActivity(new Intent(context, LoginActivity.class));
                    ((MainActivity) context).finish();
                    return;
                case 1:
                    Toast.makeText(context, "Assets updated", Toast.LENGTH_LONG).show();
                    if (adapter != null) {
                        updateCounts();
                    }
                    break;
                case 2:
                    Toast.makeText(context, "Assets updated", Toast.LENGTH_LONG).show();
                    if (adapter != null) {
                        updateCounts();
                    }
                    // After reply 2 the connection is dropped, so the next refresh binds again.
                    disconnect(connection);
                    break;
                default:
                    super.handleMessage(message);
                    return;
            }
            // Reached only after reply 1 or 2, and it ends the pull-to-refresh animation.
            swipeRefresh.setRefreshing(false);
        }
    }
}
