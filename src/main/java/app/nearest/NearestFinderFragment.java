/*
 * Lets the user pick a source point, ranks the selected assets by driving distance from it, and
 * draws a route to the asset they tap. The source comes from an asset picker, the device's current
 * location, or a tap on the map, and each path sets selectedLatLng and shows the confirm button.
 * Confirm runs MatrixTask, which sends one request and fills the horizontal list with sorted (id,
 * (distance, duration)) pairs. Tapping an entry runs RouteTask, which places start and end
 * markers, fits the camera and draws the decoded path. The map arrives through onMapReady, and the
 * MapView receives the fragment's lifecycle calls.
 */
package app.nearest;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.NearestAssetAdapter;
import app.assets.RecyclerTouchListener;
import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.AssetSelector;
import app.data.MapTypePopup;
import app.data.ServerClient;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearestFinderFragment extends Fragment implements OnMapReadyCallback {
    // Context
    public Context context;
    /**
     * Per-user preferences, opened in onCreate under the stored username. They supply the saved
     * map type and traffic flag and are handed to MapTypePopup.
     */
    public SharedPreferences prefs;

    // Layout
    public MapView mapView;
    /**
     * Stays null until onMapReady runs, and the current-location option checks it before asking
     * for a location.
     */
    public GoogleMap map;
    public FloatingActionButton layerButton;
    public MapTypePopup layerDialog;
    public TextView sourceSelector;
    public RecyclerView assetList;
    /**
     * Replaced on each MatrixTask run in the background and attached to assetList only in
     * onPostExecute. Its selectedPosition tracks the tapped entry.
     */
    public NearestAssetAdapter distanceAdapter;
    public ExtendedFloatingActionButton confirmButton;

    // Asset Stores
    public AssetRegistry locationStore;

    // Asset Selectors
    public AssetSelector locationPicker;

    // Location
    public LatLng selectedLatLng;

    // Markers
    public Marker sourceMarker, startMarker, endMarker;

    // Route Path
    public Polyline routeLine, routeOutline;

    // Other
    public int mapType;
    public boolean showTraffic;
    /**
     * Id of the asset used as source. That asset is left out of the distance matrix.
     */
    public int sourceAssetId;
    /**
     * Set only by the Choose on Map option and cleared on each new source selection. Map taps
     * change the source only while it is true.
     */
    public boolean pickingOnMap = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nearest_finder, container, false);

        // Map
        mapView = view.findViewById(R.id.nearest_finder_map);
        // The map is delivered later through onMapReady, and until then map stays null. context is
        // already set because onCreate runs before onCreateView.
        mapView.getMapAsync(this);
        MapsInitializer.initialize(context);

        // Source Selector
        sourceSelector = view.findViewById(R.id.nf_source_selector);
        sourceSelector.setOnClickListener(v -> {
            // Every tap on the selector clears the previous source first. Closing the dialog
            // without a choice therefore leaves no source, and a list tap then only shows a
            // message.
            sourceAssetId = 0;
            selectedLatLng = null;

            if (sourceMarker != null) {
                sourceMarker.remove();
            }
            sourceMarker = null;
            pickingOnMap = false;

            CharSequence[] options = {"Asset Location", "Current Location", "Choose on Map"};
            AlertDialog.Builder sourceSelectDialog = new AlertDialog.Builder(context);
            sourceSelectDialog.setTitle("Select Source");
            sourceSelectDialog.setItems(options, (dialog, which) -> {
                // which is the index into options: 0 is asset, 1 is current location, 2 is map
                // tap. The label shows the choice at once, and the disabled-GPS branch puts the
                // default text back.
                sourceSelector.setText(options[which]);
                switch (which) {
                    case 0:
                        // Source location selector
                        locationPicker.show();
                        break;
                    case 1:
                        // Current device location as source
                        if (map == null) {
                            Snackbar.make(sourceSelector, "Map not initialized", Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                            // Only the GPS provider is checked. If it is off, no location is
                            // requested and the user is offered the location settings screen
                            // instead.
                            boolean isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            if (!isEnabled) {
                                sourceSelector.setText(R.string.select_source);
                                AlertDialog.Builder locationSetting = new AlertDialog.Builder(context);
                                locationSetting.setTitle("Enable Location!");
                                // Enable opens the system settings through SettingsDialogListener,
                                // and Cancel just closes the dialog, leaving the source unset.
                                locationSetting.setMessage("Location service is disabled, please enable it.")
                                        .setPositiveButton("Enable", new SettingsDialogListener(NearestFinderFragment.this))
                                        .setNegativeButton("Cancel", null).show();
                                return;
                            }
                            FusedLocationProviderClient currentLocationClient = LocationServices.getFusedLocationProviderClient(context);
                            // Asks once for a high-accuracy location. Success goes to
                            // SourceLocationListener and failure to LocationFailureListener; the
                            // new token source is never cancelled, so the request runs to
                            // completion.
                            currentLocationClient.getCurrentLocation(
                                    LocationRequest.PRIORITY_HIGH_ACCURACY, new CancellationTokenSource().getToken())
                                    .addOnCompleteListener(new SourceLocationListener(NearestFinderFragment.this))
                                    .addOnFailureListener(new LocationFailureListener(NearestFinderFragment.this));
                        } catch (SecurityException e) {
                            // Thrown when location permission has not been granted.
                            Snackbar.make(sourceSelector, "Failed to get location", Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    // The point itself is taken in onMapClick, which reacts only while
                    // pickingOnMap is set.
                    case 2:
                        // User picks a place on map
                        pickingOnMap = true;
                        break;
                }
            });
            AlertDialog sourceSelectorDialog = sourceSelectDialog.create();
            sourceSelectorDialog.show();
        });

        // Source Location Selector
        locationPicker = new AssetSelector(context, view, false, false, new AssetSelector.SelectorCallback() {
            @Override
            public void onItemToggled(int assetId) {
                // Keep the id so MatrixTask can exclude the source asset from the destinations.
                sourceAssetId = assetId;
                // The asset's stored position becomes the source, and setSourceLocation then
                // replaces the marker and centres the camera there.
                selectedLatLng = locationStore.getAsset(assetId).location.position;
                setSourceLocation(NearestFinderFragment.this, selectedLatLng);
                sourceSelector.setText(locationStore.getAsset(assetId).assetName);
                // On all three source paths, confirm appears only once a source exists.
                confirmButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSelectionConfirmed(ArrayList<Integer> selectedAssetIndexes) {

            }
        });

        // Confirm Selection Button
        confirmButton = view.findViewById(R.id.nf_confirm);
        // MatrixTask runs on the thread pool and reads selectedLatLng and sourceAssetId in
        // doInBackground. The clean-up below runs alongside it and touches neither value.
        confirmButton.setOnClickListener(v -> {
            // Begin Distance Matrix Request Task
            new MatrixTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Hide Confirm Button
            confirmButton.setVisibility(View.GONE);

            // Remove Source Marker
            if (sourceMarker != null) {
                // Only the marker is removed. selectedLatLng is kept because later list taps pass
                // it to RouteTask as the origin.
                sourceMarker.remove();
                sourceMarker = null;
            }

            // Remove Old Markers
            if (startMarker != null) {
                // The start marker, end marker and route lines belong to the previous destination,
                // and they are cleared because the list is about to be replaced.
                startMarker.remove();
                startMarker = null;
            }
            if (endMarker != null) {
                endMarker.remove();
                endMarker = null;
            }

            // Remove Old Route
            if (routeOutline != null) {
                routeOutline.remove();
                routeOutline = null;
            }
            if (routeLine != null) {
                routeLine.remove();
                routeLine = null;
            }
        });

        // Asset Adapter
        assetList = view.findViewById(R.id.nf_asset_list);
        assetList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        assetList.addOnItemTouchListener(new RecyclerTouchListener(context, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Update Adapter
                distanceAdapter.notifyItemChanged(distanceAdapter.selectedPosition);
                // The previously selected row is redrawn before selectedPosition moves, then the
                // new row, so both rows rebind with the new selection.
                distanceAdapter.selectedPosition = position;
                distanceAdapter.notifyItemRangeChanged(position, 1);

                // Generate Route
                int selectedPosition = distanceAdapter.selectedPosition;
                // distances holds (asset id, (distance, duration)) pairs sorted by distance.
                // The list position maps back to an asset id through first.
                AssetItem selectedAsset = selectedPosition >= 0
                        ? distanceAdapter.deviceStore.getAsset(distanceAdapter.distances.get(selectedPosition).first) : null;
                if (selectedLatLng == null) {
                    // Reached when the selector was reopened and no source was completed
                    // afterwards.
                    Snackbar.make(sourceSelector, "Source location not selected", Snackbar.LENGTH_LONG).show();
                } else new RouteTask(selectedLatLng, selectedAsset).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // Map Layer Button
        layerButton = view.findViewById(R.id.map_layer_button);
        layerButton.setOnClickListener(v -> {
            // The popup is built on the first tap with the map held at that moment, then reused.
            // show receives the current type and traffic values.
            if (layerDialog == null) {
                layerDialog = new MapTypePopup(getActivity(), map, layerButton, prefs);
            }
            layerDialog.show(mapType, showTraffic);
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MapView needs the fragment's lifecycle calls. onCreate is forwarded here, after
        // onCreateView has created the view, and the overrides below forward the rest.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context
        context = getActivity();

        // Stores
        locationStore = AssetRegistry.getInstance();

        // Preferences
        SharedPreferences renreTiaPrefs = context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
        // The logged-in username, read from the shared app preferences, names the per-user
        // preferences opened next.
        String loggedInUser = renreTiaPrefs.getString("username", "");
        prefs = context.getSharedPreferences(loggedInUser, Context.MODE_PRIVATE);
        // Defaults apply when the user has never saved a map type (1) or a traffic setting (on).
        mapType = prefs.getInt("map_type", 1);
        showTraffic = prefs.getBoolean("map_traffic", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @SuppressLint("PotentialBehaviorOverride")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The stored map type and traffic flag are applied as soon as the map exists. The built-in
        // my-location button is hidden, so the source is chosen through the selector.
        map = googleMap;
        map.setMapType(mapType);
        map.setTrafficEnabled(showTraffic);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                if (pickingOnMap) {
                    selectedLatLng = latLng;
                    // A marker is added only on the first tap while picking, but each tap still
                    // updates selectedLatLng and shows confirm.
                    if (sourceMarker == null) {
                        sourceMarker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(latLng).draggable(true));
                    }
                    confirmButton.setVisibility(View.VISIBLE);
                }
            }
        });
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker marker) { }

            @Override
            public void onMarkerDrag(Marker marker) { }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The draggable source marker, whichever path created it, moves the source when a
                // drag ends; intermediate drag events are ignored.
                selectedLatLng = marker.getPosition();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pause, resume and state saving are forwarded to keep the MapView in step with the
        // fragment.
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Static helper called by the asset picker callback and by SourceLocationListener. It needs
     * map to be non-null, so it must follow onMapReady.
     */
    public static void setSourceLocation(NearestFinderFragment fragment, LatLng location) {
        if (fragment.sourceMarker != null) {
            fragment.sourceMarker.remove();
        }
        fragment.sourceMarker = fragment.map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(location).draggable(true));
        // Jumps without animation to zoom 13, with no tilt and north-up bearing.
        fragment.map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(location, 13f, 0f, 0f)));
    }

    /**
     * Sends one driving distance-matrix request from the source to every selected asset except the
     * source asset, then sorts the results by distance. doInBackground returns null on success, or
     * a message that onPostExecute shows.
     */
    public class MatrixTask extends AsyncTask<Void, Void, String> {
        public ProgressDialog progress;

        MatrixTask() {
            // The dialog is created in the constructor because the confirm handler constructs the
            // task on the UI thread.
            progress = new ProgressDialog(context);
        }

        @Override
        public void onPreExecute() {
            progress.setMessage("Processing");
            progress.show();
        }

        @Override
        public String doInBackground(Void... params) {
            String result = null;
            // The source can be cleared after confirm appeared, by reopening the selector, so it
            // is checked again here.
            if (selectedLatLng == null) {
                result = "Source location not selected";
            } else {
                // Build Matrix Request
                AssetRegistry registry = AssetRegistry.getInstance();
                JSONObject matrixRequest = new JSONObject();
                try {
                    JSONArray locations = new JSONArray();
                    // Index 0 of locations is the source, and each point is written as [longitude,
                    // latitude].
                    locations.put(new JSONArray().put(selectedLatLng.longitude).put(selectedLatLng.latitude));
                    // Destinations follow the iteration order of AssetRegistry.selectedIds,
                    // skipping sourceAssetId. The parse loop below relies on the same order and
                    // the same skip.
                    for (int assetId : AssetRegistry.selectedIds) {
                        if (assetId != sourceAssetId) {
                            LatLng assetLatLng = registry.getAsset(assetId).location.position;
                            locations.put(new JSONArray().put(assetLatLng.longitude).put(assetLatLng.latitude));
                        }
                    }
                    matrixRequest.put("locations", locations);
                    // Only the source row is requested, so only distances[0] and durations[0] are
                    // read below.
                    matrixRequest.put("sources", new JSONArray().put(0));
                    matrixRequest.put("units", "km");
                    matrixRequest.put("metrics", new JSONArray().put("distance").put("duration"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JSONObject matrixJson = ServerClient.requestRoute(context, "/v2/matrix/driving-car", matrixRequest);
                // Any response without a distances key, including an error reply, ends with a
                // message instead of a list.
                if (!matrixJson.has("distances")) {
                    result = "Could not get data";
                } else {
                    JSONArray dist;
                    JSONArray time;
                    // Both arrays must be present; if either is missing or is not an array,
                    // nothing is parsed.
                    if ((dist = matrixJson.optJSONArray("distances")) != null && (time = matrixJson.optJSONArray("durations")) != null) {
                        // Parse Data
                        JSONArray distanceData = dist.optJSONArray(0);
                        JSONArray timeData = time.optJSONArray(0);
                        ArrayList<Pair<Integer, Pair<Double, Long>>> distanceList = new ArrayList<>();
                        // j starts at 1 because column 0 is the source measured against itself.
                        // Example: selectedIds 4, 7, 9 with source 7 sends [source, 4, 9], so
                        // column 1 pairs with 4 and column 2 with 9.
                        int j = 1;
                        for (int assetId : AssetRegistry.selectedIds) {
                            if (assetId != sourceAssetId) {
                                // optDouble and optLong return NaN and 0 for a missing column
                                // instead of throwing.
                                distanceList.add(new Pair<>(
                                        assetId, new Pair<>(distanceData.optDouble(j), timeData.optLong(j))
                                ));
                                j++;
                            }
                        }
                        // Sorted nearest first with PairDistanceComparator. The new adapter is
                        // built here but attached to the list only on the UI thread in
                        // onPostExecute.
                        Collections.sort(distanceList, new PairDistanceComparator());

                        // Update Asset List
                        distanceAdapter = new NearestAssetAdapter(context, distanceList);
                    } else {
                        result = "Invalid data received";
                    }
                }
            }
            return result;
        }

        @Override
        public void onPostExecute(String result) {
            progress.dismiss();
            if (result != null) {
                Snackbar.make(sourceSelector, result, Snackbar.LENGTH_LONG).show();
            } else {
                // A null result marks success, and the list gets the adapter built in
                // doInBackground.
                assetList.setAdapter(distanceAdapter);
            }
        }
    }

    /**
     * Requests a driving route between a fixed origin and one asset. It then shows start and end
     * markers, fits the camera around them and draws the returned path.
     */
    public class RouteTask extends AsyncTask<Void, Void, JSONObject> {
        public final ProgressDialog progress;
        public final LatLng origin;
        public final AssetItem destination;

        public RouteTask(LatLng origin, AssetItem destination) {
            progress = new ProgressDialog(context);
            this.origin = origin;
            this.destination = destination;
        }

        @Override
        public void onPreExecute() {
            progress.setMessage("Processing");
            progress.show();
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            // Build Route Request
            LatLng destinationLatLng = destination.location.position;
            JSONObject routeRequest = new JSONObject();
            try {
                JSONArray coordinates = new JSONArray();
                // Origin first, then destination, each as [longitude, latitude], the same order
                // used for the matrix.
                coordinates.put(new JSONArray().put(origin.longitude).put(origin.latitude));
                coordinates.put(new JSONArray().put(destinationLatLng.longitude).put(destinationLatLng.latitude));
                routeRequest.put("coordinates", coordinates);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The response is passed unchanged to onPostExecute, which handles every outcome,
            // including the error case.
            return ServerClient.requestRoute(context, "/v2/directions/driving-car/", routeRequest);
        }

        @Override
        public void onPostExecute(JSONObject result) {
            // Markers
            if (startMarker != null) {
                startMarker.remove();
            }
            // Markers are replaced before the result is checked, so they appear even when the
            // directions request failed.
            startMarker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(origin).icon(
                    BitmapDescriptorFactory.fromBitmap(ServerClient.createMarkerBitmap(
                            context, getLayoutInflater(), "Start", R.drawable.ic_go_marker_icon_32dp, Color.BLACK, 0f))
            ).anchor(0.5f, 1f));
            if (endMarker != null) {
                endMarker.remove();
            }
            // The end marker uses the asset's name, status icon, status colour and bearing. It is
            // anchored at three quarters of its height, while the start marker is anchored at its
            // bottom centre.
            endMarker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions().position(destination.location.position).icon(
                    BitmapDescriptorFactory.fromBitmap(ServerClient.createMarkerBitmap(
                            context, getLayoutInflater(), destination.assetName,
                            ServerClient.findMarkerIcon(context, destination.location.status, destination.assetClass, destination.typeCode),
                            ServerClient.statusColor(context, destination.location.status), (float) destination.location.bearing)
                    )).anchor(0.5f, 0.75f)
            );

            // The dialog is dismissed before parsing, so a parse error is reported by Snackbar
            // with no progress dialog still on screen.
            progress.dismiss();

            // Handle Directions Result
            double minLat, maxLat, minLng, maxLng;
            // The limits start inverted, so the first point replaces all four. Example: origin
            // (10, 20) and end (12, 18) give south-west (10, 18) and north-east (12, 20).
            minLat = 90; // South
            maxLat = -90; // North
            minLng = 180; // West
            maxLng = -180; // East

            // Start Marker Bounds
            if (origin.latitude < minLat) {
                minLat = origin.latitude;
            }
            if (origin.latitude > maxLat) {
                maxLat = origin.latitude;
            }
            if (origin.longitude < minLng) {
                minLng = origin.longitude;
            }
            if (origin.longitude > maxLng) {
                maxLng = origin.longitude;
            }

            // End Marker Bounds
            LatLng endLatLng = endMarker.getPosition();
            if (endLatLng.latitude < minLat) {
                minLat = endLatLng.latitude;
            }
            if (endLatLng.latitude > maxLat) {
                maxLat = endLatLng.latitude;
            }
            if (endLatLng.longitude < minLng) {
                minLng = endLatLng.longitude;
            }
            if (endLatLng.longitude > maxLng) {
                maxLng = endLatLng.longitude;
            }

            // Set Polyline Coordinate Bounds and Zoom to Fit
            LatLng southWest = new LatLng(minLat, minLng);
            LatLng northEast = new LatLng(maxLat, maxLng);
            LatLngBounds cameraBounds = new LatLngBounds(southWest, northEast);
            // Fits both markers with 64 pixels of padding. Only the two endpoints set the view,
            // not the route points.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(cameraBounds, 64));

            // Old route lines are removed before the result is read, so a failed or empty response
            // leaves no route on the map.
            if (routeOutline != null) {
                routeOutline.remove();
            }
            if (routeLine != null) {
                routeLine.remove();
            }
            try {
                // optBoolean is false when the key is absent, so a reply without an error flag
                // goes on to read routes.
                if (result.optBoolean("error")) {
                    Snackbar.make(sourceSelector, "Failed to get directions", Snackbar.LENGTH_LONG).show();
                } else {
                    // Read Directions
                    JSONArray routes = result.getJSONArray("routes");
                    if (routes.length() == 0) {
                        Snackbar.make(sourceSelector, "Invalid directions data", Snackbar.LENGTH_LONG).show();
                    } else {
                        JSONObject route = routes.getJSONObject(0);
                        // The first route's geometry is an encoded polyline string with a
                        // precision of five decimal places.
                        String encodedPath = route.getString("geometry");

                        // Decode Path Coordinates
                        int len = encodedPath.length(), index = 0, shift, chr, lat = 0, lng = 0, value;
                        List<LatLng> decodedPath = new ArrayList<>();
                        // Each pass reads one latitude delta and then one longitude delta, and lat
                        // and lng keep the running sums.
                        while (index < len) {
                            shift = 0;
                            value = 1;
                            do {
                                // Each character minus 64 gives a chunk, and a chunk of 0x1f or
                                // more means another follows. Example: '@' gives chunk 0, so value
                                // becomes 1 and that single character ends the number.
                                value += (chr = encodedPath.charAt(index++) - 63 - 1) << shift;
                                shift += 5;
                            } while (chr >= 0x1f);
                            // The low bit carries the sign: value 1 becomes ~0 = -1, value 2
                            // becomes 1, and value 0 stays 0.
                            lat += (value & 1) != 0 ? ~(value >> 1) : (value >> 1);

                            shift = 0;
                            value = 1;
                            do {
                                value += (chr = encodedPath.charAt(index++) - 63 - 1) << shift;
                                shift += 5;
                            } while (chr >= 0x1f);
                            lng += (value & 1) != 0 ? ~(value >> 1) : (value >> 1);

                            // The sums are in units of 1e-5 degrees, so a running latitude of
                            // 4000000 gives 40.0.
                            decodedPath.add(new LatLng(lat * 1e-5, lng * 1e-5));
                        }

                        // Path Data
                        PolylineOptions polyLineOptions = new PolylineOptions().addAll(decodedPath).width(12f);

                        // The same options object is used twice. The first line is added at width
                        // 12; then the colour and width are changed and a second, 10-wide line is
                        // added from it.
                        polyLineOptions.color(Color.parseColor("#1c6ed9"));
                        routeLine = map.addPolyline(polyLineOptions);

                        polyLineOptions.color(Color.parseColor("#25ace6")).width(10f);
                        routeOutline = map.addPolyline(polyLineOptions);
                    }
                }
            } catch (JSONException e) {
                // getJSONArray, getJSONObject and getString throw for a missing or mistyped key,
                // and that ends here with an error message.
                e.printStackTrace();
                Snackbar.make(sourceSelector, "Error parsing directions data", Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
