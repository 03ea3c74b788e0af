/*
 * Shows asset positions on a Google map and keeps them current from a bound update service.
 * onCreate reads per-user preferences and the shared asset registry. onCreateView wires the layer,
 * asset-selector and back buttons, and onMapReady builds one marker per asset in registry order.
 * onStart binds and starts AssetsUpdateService when auto refresh is on, onServiceConnected
 * registers replyMessenger, and HomeMapMessageHandler calls refreshMarkers on update replies. The
 * options menu toggles auto refresh, with RefreshIntervalClickListener and
 * AutoRefreshClickListener rebinding the service, and onStop unbinds and stops it.
 */
package app.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Property;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.AssetSelector;
import app.data.LatLngEvaluator;
import app.data.LatLngInterpolator;
import app.data.MapTypePopup;
import app.data.ServerClient;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renretia.gps.R;
import com.renretia.gps.activities.LoginActivity;
import com.renretia.gps.activities.MainActivity;
import com.renretia.gps.services.AssetsUpdateService;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map screen showing one marker per asset from AssetRegistry. Markers are created in onMapReady
 * for each map and then updated in place by refreshMarkers whenever AssetsUpdateService reports new
 * data.
 */
public class HomeMapFragment extends Fragment implements OnMapReadyCallback {
    public MapView mapView;
    public Intent serviceIntent;
    /**
     * Set in onServiceConnected and cleared by unbindAssetsService, so it is non-null only between
     * a connection and the next unbind.
     */
    public Messenger serviceMessenger;
    /**
     * Guards every unbind in this class, so unbindAssetsService runs only after a connection has
     * come in.
     */
    public boolean serviceBound;
    /**
     * Holds markers in the order of assetStore.getAssetIds() at the time onMapReady ran.
     * refreshMarkers matches them to assets by index, so that order must stay stable between the
     * two calls.
     */
    public ArrayList<Marker> markers;
    /**
     * selectAssetView is set by the select-asset button click. onItemToggled and the back handler
     * show it again, and they can only run after the selector was opened by that button.
     */
    public View rootView, selectAssetView;
    public boolean autoRefresh;
    /**
     * Measured in milliseconds, with 10000 by default. It also sets the length of each marker and
     * camera animation in refreshMarkers.
     */
    public long refreshInterval;
    public SharedPreferences prefs;
    public GoogleMap map;
    public Context context;
    public FloatingActionButton layerButton, selectAssetButton;
    public AssetSelector assetSelector;
    public OnBackPressedCallback backPressedCallback;
    public MapTypePopup layerDialog;
    public LayoutInflater inflater;
    public AssetRegistry assetStore;
    public ConcurrentHashMap<Integer, AssetItem> assetsById;
    public CameraPosition cameraPosition;
    public int mapType;
    public boolean trafficEnabled;
    /**
     * Marker of focusedAssetId, or null when no listed asset has that id.
     */
    public Marker focusedMarker;
    /**
     * Zoom used when centring on the focused asset. It is reset to 16 on each new selection and
     * then follows the user's zoom through the camera-move listener.
     */
    public float zoomLevel = 16f;
    /**
     * A value of 0 means no asset is focused; any other value is an asset id.
     */
    public int focusedAssetId = 0;
    /**
     * When true, refreshMarkers animates markers and camera over the refresh interval. A new
     * selection sets it false for one refresh so the marker jumps at once, and refreshMarkers sets
     * it back to true at its end.
     */
    public boolean followCamera = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for the info-window adapter and refreshMarkers, which inflate views outside this
        // call.
        this.inflater = inflater;

        rootView = inflater.inflate(R.layout.fragment_home_map, container, false);

        // ProgressBar
        ProgressBar progressBar = rootView.findViewById(R.id.progress_home_map);

        // inflating the MapView from the layout
        mapView = rootView.findViewById(R.id.home_map);

        // starting the map update
        mapView.getMapAsync(this);

        // initializing the MapsInitializer Class
        MapsInitializer.initialize(getActivity());

        // the map layer button
        layerButton = rootView.findViewById(R.id.map_layer_button);

        // Settting the onClick Listener for the button
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built on the first click for the map set at that moment; later clicks reuse it
                // until onMapReady brings a new map.
                if (layerDialog == null)
                    layerDialog = new MapTypePopup(getActivity(), map, layerButton, prefs);

                layerDialog.show(mapType, trafficEnabled);
            }
        });

        // Uses context, which onCreate has already set because onCreate runs before onCreateView.
        // Toggling an asset focuses it: the buttons hidden by the select button come back, zoom
        // resets, and refreshMarkers runs at once with followCamera off, so the marker jumps and
        // the camera pans over 2000 ms.
        assetSelector = new AssetSelector(context, rootView, false, true, new AssetSelector.SelectorCallback() {
            @Override
            public void onItemToggled(int assetId) {
                focusedAssetId = assetId;
                selectAssetView.setVisibility(View.VISIBLE);
                layerButton.setVisibility(View.VISIBLE);
                zoomLevel = 16f;
                followCamera = false;
                refreshMarkers(HomeMapFragment.this);
            }

            // A confirmed multi-selection is ignored; this screen reacts only to single toggles.
            @Override
            public void onSelectionConfirmed(ArrayList<Integer> selectedAssetIds) {

            }

        });

        selectAssetButton = rootView.findViewById(R.id.select_asset_button);
        selectAssetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered so the selector callback and the back handler can show this button
                // again.
                selectAssetView = v;
                v.setVisibility(View.GONE);
                layerButton.setVisibility(View.GONE);
                assetSelector.show();
            }
        });
        // returning the rootView
        return rootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The activity context is used for services, preferences and dialogs for the whole
        // fragment lifetime.
        context = getActivity();

        // Map settings live in a preferences file named after the username stored in
        // "RenreTia", so each user keeps their own map type, traffic and refresh settings.
        prefs = context.getSharedPreferences(context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE)
                .getString("username", ""), Context.MODE_PRIVATE);

        // For a user with no saved settings, auto refresh defaults to on and the interval to 10 s.
        autoRefresh = prefs.getBoolean("auto_refresh", true);
        refreshInterval = prefs.getLong("auto_refresh_interval", 10000);

        assetStore = AssetRegistry.getInstance();

        assetsById = assetStore.getAssets();

        markers = new ArrayList<>();

        inflater = getActivity().getLayoutInflater();

        mapType = prefs.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
        trafficEnabled = prefs.getBoolean("map_traffic", true);

        // adding a backpress to trap this event
        backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // While the selector is open, a back press only closes it and restores both
                // buttons instead of leaving the screen.
                if (assetSelector.isShowing()) {
                    assetSelector.hide();
                    selectAssetView.setVisibility(View.VISIBLE);
                    layerButton.setVisibility(View.VISIBLE);
                    return;
                }
                // disable this callback so the activity handles the back press
                setEnabled(false);

                // Pop the current fragment out of stack and show the previous one

                requireActivity().onBackPressed();

            }
        };

        // Tied to this fragment's lifecycle as owner, and also removed by hand in onDestroy.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // starting up the map
        mapView.onCreate(savedInstanceState);

        // setting fragment menu active
        setHasOptionsMenu(true);

        // Only the focused asset is read back on recreation. A missing key gives 0, which means no
        // focus. onMapReady reads this value to choose between centring on that asset and fitting
        // all markers.
        if (savedInstanceState != null) {
            focusedAssetId = savedInstanceState.getInt("focusedAssetId");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {

        // Cleared first so items already in the menu do not stay alongside this screen's items.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);

        // Inflate menu
        inflater.inflate(R.menu.menu_home_map_fragment, menu);

        // setting checked status for refresh button
        menu.findItem(R.id.hmf_auto_refresh).setChecked(prefs.getBoolean("auto_refresh", true));
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Swaps to the list screen. The current back-stack entry is popped, then the list
            // fragment replaces the container and is pushed, so the stack holds the list in place
            // of this map.
            case R.id.show_list_view:
                HomeFragment homeFragment = new HomeFragment();
                FragmentManager parentFragmentManager = getActivity().getSupportFragmentManager();
                parentFragmentManager.popBackStack();
                FragmentTransaction transaction = parentFragmentManager.beginTransaction();
                transaction.replace(R.id.fragment_container, homeFragment);
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            case R.id.hmf_auto_refresh:
                // The new state is the inverse of the stored preference, not of the field. It is
                // saved before any dialog opens, so it stays on even when the dialog is only
                // dismissed.
                autoRefresh = !prefs.getBoolean("auto_refresh", true);
                prefs.edit().putBoolean("auto_refresh", autoRefresh).apply();
                item.setChecked(autoRefresh);
                if (autoRefresh) {
                    // The field is prefilled in seconds, so 10000 ms shows as 10.0. Set parses and
                    // saves a new interval and rebinds; Cancel rebinds with the current interval.
                    EditText editText = new EditText(context);
                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    editText.setText(String.valueOf(refreshInterval / 1000.0));
                    new AlertDialog.Builder(context)
                            .setTitle("Refresh Interval(in seconds)")
                            .setView(editText)
                            .setPositiveButton("Set", new RefreshIntervalClickListener(this, editText))
                            .setNegativeButton("Cancel", new AutoRefreshClickListener(this))
                            .create()
                            .show();
                } else if (serviceBound) {
                    // Turning auto refresh off unbinds, which clears serviceBound.
                    unbindAssetsService(serviceConnection);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Handed to the service as replyTo in onServiceConnected. Its handler uses the no-argument
     * Handler constructor, so replies are handled on the looper of the thread that builds the
     * fragment.
     */
    public final Messenger replyMessenger = new Messenger(new HomeMapMessageHandler());

    public class HomeMapMessageHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Reply codes: 1 refreshes the markers, 2 refreshes and then unbinds, and -1 leaves
            // for the login screen. Any other code goes to the base Handler.
            switch (msg.what) {
                case 2:
                    Toast.makeText(context, "Assets updated", Toast.LENGTH_LONG).show();
                    refreshMarkers(HomeMapFragment.this);
                    unbindAssetsService(serviceConnection);
                    break;
                case 1:
                    Toast.makeText(context, "Assets updated", Toast.LENGTH_LONG).show();
                    refreshMarkers(HomeMapFragment.this);
                    break;
                case -1:
                    // session no longer valid: back to the login screen
                    startActivity(new Intent(context, LoginActivity.class));
                    ((MainActivity) context).finish();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /**
     * Clears the messenger and the flag together, so later serviceBound checks in onStop and the
     * menu do not unbind a second time.
     */
    public final void unbindAssetsService(ServiceConnection serviceConnection) {
        context.unbindService(serviceConnection);
        serviceMessenger = null;
        serviceBound = false;
    }

    /**
     * The same connection object serves every bind, from onStart and from both dialog listeners,
     * so unbindService always matches the connection used to bind.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            serviceBound = true;
            // register the reply messenger with the service
            Message request = Message.obtain(null, 4);
            // The first message, code 4, carries replyMessenger so the service knows where to
            // answer. The next message is code 3 when auto refresh is on and code 6 otherwise.
            request.replyTo = replyMessenger;
            try {
                serviceMessenger.send(request);
                if (autoRefresh) {
                    serviceMessenger.send(Message.obtain(null, 3));
                } else {
                    serviceMessenger.send(Message.obtain(null, 6));
                }
            } catch (RemoteException e) {
                // A failed send is only logged. serviceBound stays true, so a later unbind still
                // runs.
                e.printStackTrace();
            }
        }

        // Nothing is reset here, so serviceBound keeps its value until unbindAssetsService runs.
        public void onServiceDisconnected(ComponentName className) {

        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // Bind to the assets update service
        if (autoRefresh) {

            // The intent is built once and reused, so onStop stops the same service that was
            // started.
            if (serviceIntent == null) {
                serviceIntent = new Intent(context, AssetsUpdateService.class);
            }

            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            // The service is started as well as bound; onStop both unbinds and stops it.
            context.startService(serviceIntent);

        }

    }

    @Override
    public void onStop() {
        // Unbind from the service if bounded
        if (serviceBound) {
            unbindAssetsService(serviceConnection);
            // The service is stopped here only while a binding exists.
            context.stopService(serviceIntent);
        }

        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A view made again brings a new map, so the markers, focus and layer popup of the last one
        // are dropped.
        map = googleMap;
        markers.clear();
        focusedMarker = null;
        layerDialog = null;

        // Setting the map type from the choices of the user
        map.setMapType(mapType);
        map.setTrafficEnabled(trafficEnabled);

        // Monitor camera move
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {
                cameraPosition = googleMap.getCameraPosition();

                // While an asset is focused, the user's zoom is kept, so the next refresh
                // re-centres at that zoom instead of 16.
                if (focusedAssetId != 0 && zoomLevel != cameraPosition.zoom)
                    zoomLevel = cameraPosition.zoom;
            }
        });

        // Setting InfoWindowAdapter to build the info window contents
        map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame and takes only the inner contents
                // from getInfoContents.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                // Custom contents are used so the multi-line snippet built below shows with its
                // line breaks.
                View view = inflater.inflate(R.layout.info_window_layout, null);

                TextView markerTitle = view.findViewById(R.id.marker_title);
                TextView markerSnippet = view.findViewById(R.id.marker_snippet);
                markerTitle.setText(marker.getTitle());
                markerSnippet.setText(marker.getSnippet());

                return view;
            }
        });

        // adding markers to the map with initial locations if available
        if (map != null) {

            // Asset ids set the marker order: markers[i] belongs to assetIds[i], and
            // refreshMarkers relies on that.
            ArrayList<Integer> assetIds = assetStore.getAssetIds();

            if (assetIds != null && assetIds.size() > 0) {

                // The start values lie outside valid latitude and longitude, so the first asset
                // replaces all four. For example, assets at (10, 20) and (12, 18) give bounds from
                // (10, 18) to (12, 20).
                double highestLat = -200;
                double lowestLat = 200;
                double highestLong = -200;
                double lowestLong = 200;

                for (int i = 0; i < assetIds.size(); i++) {
                    // Each listed id must map to an asset that has a location here.
                    AssetItem asset = assetsById.get(assetIds.get(i));

                    LatLng currentLatLng = asset.getLocation().getLatLng();

                    Marker assetMarker;

                    // The icon bitmap is drawn from the asset's name, its status icon and colour,
                    // and its reported bearing. The anchor sits at 75% of the height rather than
                    // at the bottom edge.
                    assetMarker = map.addMarker(new MarkerOptions().position(currentLatLng)
                            .title(asset.getAssetName())
                            .icon(BitmapDescriptorFactory.fromBitmap(ServerClient.createMarkerBitmap(context, getLayoutInflater(), asset.getAssetName(),
                                    ServerClient.findMarkerIcon(context, asset.getLocation().getStatus(),
                                            asset.getAssetClass(), asset.getTypeCode()),
                                    ServerClient.statusColor(context, asset.getLocation().getStatus()),
                                    (float) asset.getLocation().getBearing())))
                            .anchor(0.5f, 0.75f)
                            .flat(true)
                            .snippet(new StringBuilder("Address: ")
                                    .append(asset.resolveAddress(context, false))
                                    .append("\nStatus: ")
                                    .append(ServerClient.statusText(context, asset.getLocation().getStatus()))
                                    .append("\nSpeed: ")
                                    .append(asset.getLocation().getSpeed())
                                    .append("\nDate-Time: ")
                                    .append(ServerClient.formatDateTime(asset.getLocation().getDateTime()))
                                    .toString()));

                    markers.add(assetMarker);                                         // caching all the markers in this arraylist

                    // Remembers the focused asset's marker for the camera step below.
                    if (focusedAssetId == assetIds.get(i).intValue()) {
                        focusedMarker = assetMarker;
                    }

                    double currentLatitude = currentLatLng.latitude;
                    double currentLongitude = currentLatLng.longitude;

                    if (highestLat < currentLatitude) highestLat = currentLatitude;
                    if (lowestLat > currentLatitude) lowestLat = currentLatitude;

                    if (highestLong < currentLongitude) highestLong = currentLongitude;
                    if (lowestLong > currentLongitude) lowestLong = currentLongitude;

                }

                // Built from the extremes found above; with a single asset both corners are the
                // same point.
                LatLng southWest = new LatLng(lowestLat, lowestLong);
                LatLng northEast = new LatLng(highestLat, highestLong);
                LatLngBounds cameraBounds = new LatLngBounds(southWest, northEast);

                // Without a focus, or with one no longer listed, the camera fits all markers with
                // 30 px padding. Otherwise it centres on the focused marker at zoomLevel and opens
                // its info window.
                if (focusedAssetId == 0 || focusedMarker == null)
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(cameraBounds, 30));
                else {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(focusedMarker.getPosition(), zoomLevel));
                    focusedMarker.showInfoWindow();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fragment restored on the back stack has no view, and so no MapView, until it is shown.
        if (mapView != null) mapView.onDestroy();
        backPressedCallback.remove();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Camera and focus are saved only once a map exists; of these, onActivityCreated reads
        // back focusedAssetId.
        if (map != null) {
            outState.putInt("focusedAssetId", focusedAssetId);
            cameraPosition = map.getCameraPosition();
            outState.putFloat("cameraPosition.bearing", cameraPosition.bearing);
            outState.putDouble("cameraPosition.lat", cameraPosition.target.latitude);
            outState.putDouble("cameraPosition.long", cameraPosition.target.longitude);
            outState.putFloat("cameraPosition.tilt", cameraPosition.tilt);
            outState.putFloat("cameraPosition.zoom", cameraPosition.zoom);
        }

        // Each marker's position, title and snippet go into parallel arrays of equal length,
        // indexed like markers. markers_present records whether the arrays were written.
        if (markers.size() != 0) {
            outState.putBoolean("markers_present", true);
            double markersLatitudes[] = new double[markers.size()];
            double markersLongitudes[] = new double[markers.size()];
            String markersTitle[] = new String[markers.size()];
            String markersSnippet[] = new String[markers.size()];


            for (int i = 0; i < markersLatitudes.length; i++) {
                markersLatitudes[i] = markers.get(i).getPosition().latitude;
                markersLongitudes[i] = markers.get(i).getPosition().longitude;
                markersTitle[i] = markers.get(i).getTitle();
                markersSnippet[i] = markers.get(i).getSnippet();
            }
            outState.putDoubleArray("markers.latitudes", markersLatitudes);
            outState.putDoubleArray("markers.longitudes", markersLongitudes);
            outState.putStringArray("markers.titles", markersTitle);
            outState.putStringArray("markers.snippets", markersSnippet);
            outState.putByteArray("markers.markerStatus", null);
        } else outState.putBoolean("markers_present", false);

        // The MapView stores its own state in the same bundle, which it reads back in
        // mapView.onCreate.
        if (mapView != null) mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // MapView needs the fragment's lifecycle events forwarded by hand, here and in onPause and
        // onResume.
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Static and given the fragment, so the message handler and the selector callback can both
     * call it. It rebuilds each marker's icon, title and snippet in place, moves the marker to its
     * asset's new location, and keeps the focused asset centred. followCamera is reset to true on
     * every call, even when there is no map or no assets.
     */
    public static void refreshMarkers(HomeMapFragment fragment) {
        if (fragment.map != null) {
            ArrayList<Integer> assetIds = fragment.assetStore.getAssetIds();

            if (assetIds != null && assetIds.size() > 0) {

                // The start time lets each animation end near the next refresh. With a 10000 ms
                // interval and 40 ms already spent, a marker animates over 9960 ms.
                long startTime = System.currentTimeMillis();

                float bearing;
                // updating the cached markers

                for (int i = 0; i < assetIds.size() && i < fragment.markers.size(); i++) {
                    // Pairs assets with markers by index from onMapReady. The loop stops at the
                    // shorter list, so assets added later get no marker until a new map is built.
                    AssetItem asset = fragment.assetsById.get(assetIds.get(i));

                    // building the marker view
                    LinearLayout view = (LinearLayout) fragment.inflater.inflate(R.layout.layout_map_marker_with_asset_name, null);
                    TextView markerLabel = view.findViewById(R.id.map_marker_text);
                    ImageView markerIcon = view.findViewById(R.id.map_marker_icon);
                    markerLabel.setText(asset.getAssetName());
                    markerLabel.setTextColor(ServerClient.statusColor(fragment.context, asset.getLocation().getStatus()));
                    // Picks the icon from the same status, class and type code that onMapReady
                    // uses. Context.getDrawable(int) exists only from API 21, so older devices go
                    // through Resources.
                    markerIcon.setImageDrawable(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ?
                            fragment.context.getDrawable(ServerClient.findMarkerIcon(fragment.context, asset.getLocation().getStatus(), asset.getAssetClass(),
                                    asset.getTypeCode()))
                            : fragment.context.getResources().getDrawable(ServerClient.findMarkerIcon(fragment.context, asset.getLocation().getStatus(),
                            asset.getAssetClass(), asset.getTypeCode())));


                    Marker marker = fragment.markers.get(i);

                    Location previousMarkerLoc = new Location("old");
                    previousMarkerLoc.setLatitude(marker.getPosition().latitude);
                    previousMarkerLoc.setLongitude(marker.getPosition().longitude);

                    Location currentMarkerLoc = new Location("new");
                    currentMarkerLoc.setLatitude(asset.getLocation().getLatLng().latitude);
                    currentMarkerLoc.setLongitude(asset.getLocation().getLatLng().longitude);

                    // Bearing from the marker's last shown position to the new location. Identical
                    // points, or a due-north move, give 0, and then the asset's reported bearing
                    // is used instead.
                    bearing = previousMarkerLoc.bearingTo(currentMarkerLoc);

                    markerIcon.setRotation(bearing == 0f ? (float) asset.getLocation().getBearing() : bearing);

                    // A view that is not attached has no size. It is measured with UNSPECIFIED to
                    // take its natural size and laid out before its drawing cache becomes the
                    // marker bitmap.
                    view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

                    view.setDrawingCacheEnabled(true);
                    view.buildDrawingCache();

                    marker.setTitle(asset.getAssetName());
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(view.getDrawingCache()));

                    marker.setSnippet("Address: " + asset.resolveAddress(fragment.context, false) + "\n"
                            + "Status: "
                            + ServerClient.statusText(fragment.context, asset.getLocation().getStatus())
                            + "\n"
                            + "Speed: "
                            + asset.getLocation().getSpeed()
                            + "\n"
                            + "Date-Time: "
                            + ServerClient.formatDateTime(asset.getLocation().getDateTime()));

                    // An open info window is a rendered image, so hiding and showing it again
                    // redraws it with the new snippet.
                    if (marker.isInfoWindowShown()) {
                        marker.hideInfoWindow();
                        marker.showInfoWindow();
                    }

                    long currentTime = System.currentTimeMillis();
                    long timeDiff = currentTime - startTime;

                    // With followCamera on, the marker slides linearly to the new position over
                    // what remains of the interval, clamped to at least 1 ms. Otherwise it jumps
                    // straight there.
                    if (fragment.followCamera) {
                        LatLng endLocation = asset.getLocation().getLatLng();
                        long duration = fragment.refreshInterval - timeDiff;
                        duration = duration < 1 ? 1 : duration;

                        ObjectAnimator markerAnimator = ObjectAnimator.ofObject(marker,
                                Property.of(Marker.class, LatLng.class, "position"),
                                new LatLngEvaluator(new LatLngInterpolator.LinearLatLngInterpolator()),
                                endLocation);
                        markerAnimator.setDuration(duration);
                        markerAnimator.start();
                    } else marker.setPosition(asset.getLocation().getLatLng());

                    // For the focused asset, the info window opens and the camera animates to it
                    // at zoomLevel. The animation runs over the remaining interval when following,
                    // or 2000 ms right after a new selection.
                    if (asset.getAssetId() == fragment.focusedAssetId) {
                        fragment.focusedMarker = marker;
                        marker.showInfoWindow();
                        int duration = fragment.followCamera ? (int) (fragment.refreshInterval - timeDiff) : 2000;
                        duration = duration < 1 ? 1 : duration;
                        fragment.map.animateCamera(CameraUpdateFactory.newLatLngZoom(asset.getLocation().getLatLng(),
                                fragment.zoomLevel), duration, null);
                        fragment.focusedMarker.showInfoWindow();
                    }

                }

                fragment.mapView.invalidate();
            }
        }
        // Reset after every call, so a selection's immediate jump applies to one refresh only.
        fragment.followCamera = true;
    }
}
