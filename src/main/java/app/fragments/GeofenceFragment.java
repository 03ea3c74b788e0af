/*
 * Lets the user view, add, edit and delete circular geofences on a map. Once the map is ready,
 * LoadFencesTask fetches the fences from the server and drawFence draws each one as a labelled
 * marker whose tag is its circle, and the circle's tag is the fence. Map taps, asset picks, marker
 * drags and the sheet's text fields all act on one shared selection (selectedFence,
 * selectedMarker, selectedCircle), and mode decides what that selection means. SaveFenceTask sends
 * the selection to the server with the action that mode picks. Collapsing the bottom sheet ends
 * each session and puts mode back to 0.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import app.data.AssetRegistry;
import app.data.AssetSelector;
import app.data.MapTypePopup;
import app.data.NamedPlace;
import app.data.ServerClient;

import androidx.activity.OnBackPressedCallback;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows page to create geofences over Google Maps.
 */
public class GeofenceFragment extends Fragment
    implements OnMapReadyCallback {

    /**
     * Set to the host activity in onCreate and used for dialogs, preferences and server calls.
     */
    public Context context;
    public GoogleMap map;
    public MapView mapView;
    /**
     * Per-user preferences file opened in onCreate; MapTypePopup receives it too.
     */
    public SharedPreferences prefs;
    public MapTypePopup mapLayerMenu;
    /**
     * mapType and trafficEnabled are read in onCreate, applied in onMapReady and passed to the
     * layer popup each time it opens.
     */
    public int mapType;
    public boolean trafficEnabled;
    public FloatingActionButton addButton;
    public FloatingActionButton deleteButton;
    public FloatingActionButton mapLayerButton;
    public BottomSheetBehavior<View> sheetBehavior;
    /**
     * In mode 1 these three hold the unsaved marker and circle made by placeFence. In mode 2 they
     * hold the tapped fence's own marker and circle.
     */
    public Marker selectedMarker;
    public Circle selectedCircle;
    public NamedPlace selectedFence;
    public int mode = 0; // 0: bottom sheet closed, 1: add fence, 2: edit fence, 3: delete fence
    public TextView headingView;
    public AppCompatEditText nameInput;
    public AppCompatEditText latInput;
    public AppCompatEditText lngInput;
    public AppCompatEditText radiusInput;
    /**
     * True only inside onMarkerDragEnd, so the latitude and longitude watchers skip the values the
     * drag has just written.
     */
    public boolean updatingFields = false;
    public MaterialButton fromAssetButton;
    public OnBackPressedCallback backCallback;
    /**
     * Shared registry. Its flags 184, 185 and 186 decide whether adding, editing and deleting are
     * offered.
     */
    public AssetRegistry appState;

    /**
     * Acts only in mode 1. Each call replaces selectedFence with a fresh NamedPlace (id 0, no
     * name, radius 50) and reuses the single selection marker and circle.
     */
    public static void placeFence(GeofenceFragment screen, LatLng latLng) {
        if (screen.mode == 1) {
            // mode: new
            screen.selectedFence = new NamedPlace(0, null, latLng, 50.0);

            // Created once per session. The collapse handler sets it back to null, so the next add
            // session makes a fresh marker.
            if (screen.selectedMarker == null) {
                screen.selectedMarker = screen.map.addMarker(new MarkerOptions()
                    .draggable(true)
                    .position(latLng));
            }
            // Moves a marker kept from an earlier tap in the same session to the new point. Right
            // after creation this sets the position it already has.
            if (screen.selectedMarker != null) screen.selectedMarker.setPosition(latLng);

            // Only the centre of a kept circle is updated below. The radius comes back to 50
            // through the radius field's watcher.
            if (screen.selectedCircle == null) {
                screen.selectedCircle = screen.map.addCircle(new CircleOptions()
                    .center(latLng)
                    .radius(screen.selectedFence.radius)
                    .fillColor(Color.parseColor("#33E2332A"))
                    .strokeColor(Color.parseColor("#E2332A"))
                    .strokeWidth(4f)
                    .clickable(true));
            }
            screen.selectedCircle.setCenter(latLng);

            // These writes run the field watchers. The latitude and longitude watchers move the
            // shapes to the point already set. The radius watcher parses "50.0" and sets the
            // circle's radius to 50.
            screen.latInput.setText(String.valueOf(latLng.latitude));
            screen.lngInput.setText(String.valueOf(latLng.longitude));
            screen.radiusInput.setText(String.valueOf(screen.selectedFence.radius));
        }
    }

    /**
     * Draws one saved fence: a marker carrying a bitmap of its name and an edit icon, anchored at
     * its bottom centre, and a circle that is not clickable. onMarkerClick follows the tag chain
     * marker to circle to fence, and the collapse handler reads the fence back from the circle.
     */
    public static void drawFence(GeofenceFragment screen, NamedPlace fence) {

        Marker myMarker = screen.map.addMarker(new MarkerOptions()
                .position(fence.position)
                .icon(BitmapDescriptorFactory.fromBitmap(ServerClient.createMarkerBitmap(screen.context,
                        LayoutInflater.from(screen.context), fence.name, R.drawable.ic_edit_location_36dp, Color.BLACK, 0f)))
                .anchor(.5f, 1f));
        Circle myCircle = screen.map.addCircle(new CircleOptions()
                .center(fence.position)
                .radius(fence.radius)
                .fillColor(Color.parseColor("#330078AC"))
                .strokeColor(Color.parseColor("#006D9D"))
                .strokeWidth(4f));

        // Without a marker the fence cannot be tapped, so the tags are left unset.
        if (myMarker != null) {
            myMarker.setTag(myCircle);
            myCircle.setTag(fence);
        }
    }

    /**
     * The lifecycle overrides below forward each call to mapView, which a Maps MapView requires of
     * its host. A fragment restored on the back stack has no mapView until its view is made.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) mapView.onDestroy();
        backCallback.remove();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mapView != null) mapView.onSaveInstanceState(savedInstanceState);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While the sheet is not collapsed the press only collapses it. Otherwise the callback is
        // disabled before the press is re-sent to the activity.
        backCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    return;
                }
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        };
        // With this fragment as lifecycle owner, the dispatcher calls the callback only while the
        // fragment is started, and removes it when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backCallback);

        this.context = requireActivity();
        this.appState = AssetRegistry.getInstance();
        // Map settings live in a file named after the username read from the shared "RenreTia"
        // file, so each user keeps a separate map type and traffic setting.
        prefs = context.getSharedPreferences(
                context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE)
                        .getString("username", ""), Context.MODE_PRIVATE);
        // Defaults apply when the user has no saved value: the normal map type with traffic shown.
        mapType = prefs.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
        trafficEnabled = prefs.getBoolean("map_traffic", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        //setup menu
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_geofences, container, false);

        mapView = view.findViewById(R.id.geofences_map);
        // onMapReady runs later on the main thread. The map listeners and the first fence load are
        // set up there, not here.
        mapView.getMapAsync(this);
        MapsInitializer.initialize(context);

        //find bottom sheet
        View sheet = view.findViewById(R.id.geofences_bottom_sheet);
        sheetBehavior = BottomSheetBehavior.from(sheet);
        sheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                // Collapse ends every add, edit and delete session, both by the user and after a
                // successful save.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    deleteButton.setVisibility(View.GONE);
                    addButton.setVisibility(View.VISIBLE);
                    // In edit mode the circle's tag is the fence as last saved or loaded, so those
                    // are the values restored here.
                    if (mode == 2) { // mode: edit
                        NamedPlace oldFence = (NamedPlace) selectedCircle.getTag();
                        if (oldFence != null) {
                            selectedMarker.setPosition(oldFence.position);
                            selectedCircle.setCenter(oldFence.position);
                            selectedCircle.setRadius(oldFence.radius);
                        }
                        // The edited fence keeps its marker and circle but returns them to a
                        // fixed, unclickable state.
                        selectedMarker.setDraggable(false);
                        selectedCircle.setClickable(false);
                    } else if (mode == 1 || mode == 3) {
                        // In mode 1 these are the unsaved draft. After a successful create,
                        // drawFence has already drawn the saved copy. In mode 3 the fence was just
                        // deleted on the server.
                        if (selectedMarker != null) selectedMarker.remove();
                        if (selectedCircle != null) selectedCircle.remove();
                    }
                    // With selectedFence null, the field watchers stop moving shapes until the
                    // next selection.
                    selectedFence = null;
                    selectedMarker = null;
                    selectedCircle = null;
                    mode = 0; // mode: default
                } else if (newState == BottomSheetBehavior.STATE_HALF_EXPANDED || newState == BottomSheetBehavior.STATE_EXPANDED) {
                    // The add button stays hidden while the sheet is open, so a new session cannot
                    // start on top of the current one.
                    addButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(View view, float v) {
            }
        });
        // The sheet starts collapsed. Any callback this causes finds mode 0 and only clears the
        // already empty selection.
        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        //find sheet contents
        headingView = view.findViewById(R.id.heading_fence_bs);
        nameInput = view.findViewById(R.id.fence_name);
        latInput = view.findViewById(R.id.fence_center_lat);
        latInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Skipped while the drag handler fills the fields, and while the text is blank or
                // only a sign or a point, so that a new value can be typed from there.
                if (updatingFields || editable.toString().matches("-?\\.?")) return;
                // Text typed before a tap or an asset pick has no shapes to move. It is still read
                // when the form is submitted.
                if (selectedFence != null) {
                    double lat = selectedFence.position.latitude;
                    // Other non-numeric text keeps the current latitude, shows a notice and
                    // rewrites the field, which runs this watcher again with a valid number.
                    try {
                        // Each keystroke is applied at once. Typing "-1.5" skips "-", then parses
                        // -1 and then -1.5, moving the marker each time.
                        lat = Double.parseDouble(editable.toString());
                    } catch (Exception ex) {
                        Snackbar.make(headingView, "Please enter a valid value!", Snackbar.LENGTH_LONG).show();
                        latInput.setText(String.valueOf(lat));
                    }
                    // Only the marker and circle move. selectedFence is not changed here, and the
                    // typed values reach the server through the submit handler.
                    LatLng latLng = new LatLng(lat, selectedFence.position.longitude);

                    selectedMarker.setPosition(latLng);
                    selectedCircle.setCenter(latLng);
                }
            }
        });
        lngInput = view.findViewById(R.id.fence_center_lng);
        lngInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Works like the latitude watcher, but keeps the latitude and replaces the
                // longitude.
                if (updatingFields || editable.toString().matches("-?\\.?")) return;
                if (selectedFence != null) {
                    double lng = selectedFence.position.longitude;
                    try {
                        lng = Double.parseDouble(editable.toString());
                    } catch (Exception ex) {
                        Snackbar.make(headingView, "Please enter a valid value!", Snackbar.LENGTH_LONG).show();
                        lngInput.setText(String.valueOf(lng));
                    }
                    LatLng latLng = new LatLng(selectedFence.position.latitude, lng);

                    selectedMarker.setPosition(latLng);
                    selectedCircle.setCenter(latLng);
                }
            }
        });
        final AssetSelector selector = new AssetSelector(context, view, false, false, new AssetSelector.SelectorCallback() {
            @Override
            public void onItemToggled(int assetId) {
                // The asset's last known position becomes the draft centre. placeFence ignores it
                // outside mode 1, but the camera still moves.
                LatLng latLng = AssetRegistry.getInstance().getAsset(assetId).location.position;
                placeFence(GeofenceFragment.this, latLng);
                // Zoom level 13 shows the surroundings of the picked asset.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13f));
            }

            @Override
            public void onSelectionConfirmed(ArrayList<Integer> assetIds) {

            }
        });
        fromAssetButton = view.findViewById(R.id.fence_center_from_asset);
        fromAssetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selector.show();
            }
        });
        radiusInput = view.findViewById(R.id.fence_radius);
        radiusInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Has no updatingFields check, because the drag handler never writes the radius
                // field.
                if (editable.toString().matches("-?\\.?")) return;
                if (selectedFence != null) {
                    double r = selectedFence.radius;
                    try {
                        r = Double.parseDouble(editable.toString());
                    } catch (Exception ex) {
                        Snackbar.make(headingView, "Please enter a valid value!", Snackbar.LENGTH_LONG).show();
                        radiusInput.setText(String.valueOf(r));
                    }

                    // The Maps API takes a circle's radius in metres, so the field is read as
                    // metres.
                    selectedCircle.setRadius(r);
                }
            }
        });

        //find add fence button
        addButton = view.findViewById(R.id.add_geofence_button);
        // Without flag 184 the button gets no click listener and is hidden here.
        if (appState.isFlagged(184)) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the fields runs their watchers, which return at once because the
                    // text is empty.
                    headingView.setText(R.string.add_new);
                    nameInput.setText("");
                    latInput.setText("");
                    lngInput.setText("");
                    radiusInput.setText("");

                    mode = 1; // new
                    // Picking an asset as the centre is offered only when adding. The edit path
                    // hides this button.
                    fromAssetButton.setVisibility(View.VISIBLE);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
        }

        //find map layer selector
        mapLayerButton = view.findViewById(R.id.map_layer_button);
        mapLayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is built on first use with whatever map is set at that moment, and
                // again after onMapReady brings a new map.
                if (mapLayerMenu == null)
                    mapLayerMenu = new MapTypePopup(getActivity(), map, mapLayerButton, prefs);
                mapLayerMenu.show(mapType, trafficEnabled);
            }
        });

        //create fence
        view.findViewById(R.id.geofence_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name;
                double lat, lng, radius;
                try {
                    name = nameInput.getText().toString();
                    // An empty name is turned into an exception so that it gets the same notice as
                    // a bad number. For example, a latitude of "abc" fails parseDouble, and
                    // nothing is sent.
                    if (name.isEmpty()) throw new Exception("Name is null");
                    lat = Double.parseDouble(latInput.getText().toString());
                    lng = Double.parseDouble(lngInput.getText().toString());
                    radius = Double.parseDouble(radiusInput.getText().toString());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Snackbar.make(headingView, "Please provide valid inputs!", Snackbar.LENGTH_LONG).show();
                    return;
                }

                // SaveFenceTask reads these fields on a worker thread, so they must be written
                // before it starts; a new object keeps the drawn fence as saved until success. A fence
                // typed in without a tap or pick has no selection yet and is new (id 0).
                selectedFence = new NamedPlace(selectedFence == null ? 0 : selectedFence.id, name, new LatLng(lat, lng), radius);

                // The thread pool executor lets the task run alongside others instead of queuing
                // it behind them.
                new SaveFenceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        //delete fence
        deleteButton = view.findViewById(R.id.delete_geofence_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delete button is shown only from the edit path, so selectedFence is the
                // tapped fence here.
                new AlertDialog.Builder(context)
                        .setTitle("Confirm!")
                        .setMessage(new StringBuilder("Are you sure want to delete ")
                                .append(selectedFence.name)
                                .append("?")
                                .toString())
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Mode is set before the task starts, because doInBackground picks
                                // the delete request from it and the collapse handler then removes
                                // the shapes.
                                mode = 3; // delete
                                new SaveFenceTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        })
                        .setNegativeButton("No", null)
                        .create()
                        .show();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Forwarded here because mapView only exists after onCreateView has run.
        mapView.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu removes the activity's items while this page is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("PotentialBehaviorOverride")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // A view made again brings a new map, so the layer popup of the last one is dropped.
        mapLayerMenu = null;
        // Applies the saved settings. MapTypePopup may change them afterwards.
        map.setMapType(mapType);
        map.setTrafficEnabled(trafficEnabled);

        // Taps on empty map reach placeFence in every mode, but it only acts in mode 1.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                placeFence(GeofenceFragment.this, latLng);
            }
        });
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The draft marker from placeFence has no tag, so tapping it does not start an
                // edit. Without flag 185 no fence can be edited.
                if (appState.isFlagged(185) && marker.getTag() instanceof Circle) {
                    // only fence markers carry their circle as tag
                    marker.setDraggable(true);
                    Circle circle = (Circle) marker.getTag();
                    circle.setClickable(true);
                    NamedPlace geofence = (NamedPlace) circle.getTag();
                    selectedFence = geofence;
                    selectedMarker = marker;
                    selectedCircle = circle;

                    // The typed fields are filled from the fence, so later edits start from its
                    // saved values.
                    if (selectedFence != null) {
                        headingView.setText(new StringBuilder("Edit ")
                                .append(selectedFence.name)
                                .toString());
                        nameInput.setText(selectedFence.name);
                        latInput.setText(String.valueOf(selectedFence.position.latitude));
                        lngInput.setText(String.valueOf(selectedFence.position.longitude));
                        radiusInput.setText(String.valueOf(selectedFence.radius));
                    }

                    mode = 2; // edit
                    fromAssetButton.setVisibility(View.GONE);
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);

                    // The delete button appears only when flag 186 is set. Collapsing the sheet
                    // hides it again.
                    if (appState.isFlagged(186)) {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                }
                // Returning false keeps the map's default marker-click behaviour, which centres
                // the camera and shows the info window.
                return false;
            }
        });
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // The flag is set before the field writes and cleared after them. The circle is
                // moved directly instead, because in edit mode only the marker is draggable and
                // the circle follows it here.
                updatingFields = true;
                if (mode == 1 || mode == 2) {
                    latInput.setText(String.valueOf(marker.getPosition().latitude));
                    lngInput.setText(String.valueOf(marker.getPosition().longitude));
                    selectedCircle.setCenter(marker.getPosition());
                }
                updatingFields = false;
            }
        });

        // Fences are loaded only after the map exists, because drawFence adds them to it.
        new LoadFencesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches all fences once per map, draws them, and fits the camera to their centres. It runs
     * on the main thread apart from doInBackground.
     */
    public class LoadFencesTask extends AsyncTask<Void, Void, JSONObject> {
        public ProgressDialog progressDialog;

        LoadFencesTask() {
            // The dialog is built in the constructor, which runs on the calling main thread before
            // the task starts.
            progressDialog = new ProgressDialog(context);
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            // The result starts as an error. Only a 200 response with a JSON content type replaces
            // it with the server's parsed body.
            JSONObject result = new JSONObject();
            try {
                result.put("error", true);
                result.put("error_msg", "Unknown Error");
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            JSONObject response = ServerClient.sendRequest(context, "https://tracker.example", "/json/geofences/", "GET", null);
            try {
                String errorMsg;
                // For example, a 500 status copies the response text into error_msg, and a 200
                // with an HTML type gives "Invalid response type".
                if (response.getInt("response_code") == 200) {
                    if (response.getString("content_type").contains("json")) {
                        return new JSONObject(response.getString("response"));
                    }
                    errorMsg = "Invalid response type";
                } else {
                    errorMsg = response.getString("response");
                }
                result.put("error_msg", errorMsg);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Fetching data");
            progressDialog.show();
        }

        @Override
        public void onPostExecute(JSONObject result) {
            progressDialog.dismiss();
            // A server body without an "error" key counts as success here.
            boolean error = result.optBoolean("error");
            if (!error) {
                JSONArray array = result.optJSONArray("data");
                if (array != null) {
                    // With no fences the method returns before building bounds, so the camera
                    // stays where it is.
                    if (array.length() == 0)
                        return;

                    // Each extreme starts at the opposite end of its range, so the first fence
                    // sets all four values.
                    double maxLat = -90, minLat = 90,
                            maxLng = -180, minLng = 180;

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject fenceObj = array.optJSONObject(i);
                        // Entries that are not objects, or that have no centre object, are
                        // skipped, and none of them is drawn.
                        if (fenceObj == null) continue;
                        JSONObject centerObj = fenceObj.optJSONObject("center");
                        if (centerObj == null) continue;

                        NamedPlace fence = new NamedPlace(fenceObj.optInt("id"), fenceObj.optString("name"),
                                new LatLng(centerObj.optDouble("lat"), centerObj.optDouble("lng")), fenceObj.optDouble("radius"));
                        drawFence(GeofenceFragment.this, fence);

                        LatLng latLng = fence.position;
                        if (maxLat < latLng.latitude) maxLat = latLng.latitude;
                        if (minLat > latLng.latitude) minLat = latLng.latitude;
                        if (maxLng < latLng.longitude) maxLng = latLng.longitude;
                        if (minLng > latLng.longitude) minLng = latLng.longitude;
                    }

                    // For example, centres (10, 20) and (12, 25) give a south-west corner of (10,
                    // 20) and a north-east corner of (12, 25). Only centres count, so the edges of
                    // a circle may fall outside the view.
                    LatLngBounds bounds = new LatLngBounds(new LatLng(minLat, minLng), new LatLng(maxLat, maxLng));
                    // The view keeps 64 pixels of padding around the bounds.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 64));
                }
            } else {
                // The error_msg text is not shown. The user sees only this general notice.
                Snackbar.make(mapLayerButton, "Error getting data!", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends the current selection to the server. Mode picks the request: 1 adds, 2 edits and 3
     * deletes. doInBackground reads mode and selectedFence on a worker thread, so both must be set
     * before execute.
     */
    public class SaveFenceTask extends AsyncTask<Void, Void, JSONObject> {
        public ProgressDialog progressDialog;

        SaveFenceTask() {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            JSONObject result;
            if (mode == 1) {
                result = ServerClient.createGeofence(context, "/json/geofence/add/", selectedFence.name, selectedFence.position, selectedFence.radius);
            } else if (mode == 2) {
                // The placeholder is replaced with the fence id. An id of 7, for example, gives
                // "/json/geofence/7/edit/".
                result = ServerClient.createGeofence(context, "/json/geofence/__ph__/edit/".replace("__ph__", String.valueOf(selectedFence.id)), selectedFence.name, selectedFence.position, selectedFence.radius);
            } else {
                // A delete needs only the id in its path, so no body is sent.
                result = ServerClient.postRequest(context, "/json/geofence/__ph__/delete/".replace("__ph__", String.valueOf(selectedFence.id)), null);
            }
            return result;
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public void onPostExecute(JSONObject result) {
            String msg;
            // On error the sheet and selection stay as they were, so the same form can be
            // submitted again; a failed delete returns to edit mode, so a collapse keeps the fence.
            if (result.optBoolean("error")) {
                if (mode == 3) mode = 2;
                msg = "Error! operation failed.";
            } else {
                if (mode == 1) {
                    // The server's id is stored so the fence can be addressed later. drawFence
                    // then draws the saved copy, and the collapse below removes the draft shapes.
                    selectedFence.id = result.optInt("id");
                    drawFence(GeofenceFragment.this, selectedFence);

                    msg = "Success! Fence created.";
                } else if (mode == 2) {
                    // The circle's tag becomes the saved fence, so a later collapse restores these
                    // values instead of the old ones.
                    selectedCircle.setTag(selectedFence);
                    msg = "Success! Fence updated.";
                } else if (mode == 3) {
                    msg = "Success! Fence removed.";
                } else {
                    msg = "Success! ";
                }
                // Collapsing runs the sheet callback while mode still shows the finished action,
                // and that callback resets the selection and mode.
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
            progressDialog.dismiss();
            Snackbar.make(mapLayerButton, msg, Snackbar.LENGTH_LONG).show();
        }
    }
}
