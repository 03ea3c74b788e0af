/*
 * Shows one tracked asset live on a map, with a bottom sheet of status captions, grouped readings
 * and statistics, and offers commands for that asset. onCreate reads the asset from the shared
 * AssetRegistry and the per-user preferences, then wires the action buttons. onStart binds and
 * starts TrackService, which answers through replyMessenger; on each message with what 0,
 * TrackHandler recolours and animates the marker, rebuilds the lists through refreshValues and
 * extends the optional tail. Parking and security changes run as CommandTask requests, and on
 * success they update the registry copy and the button labels. The OTP tasks and dialogs collect a
 * password or OTP and post it to the server. State is kept in public fields shared by the inner
 * classes and by helper listeners that receive the activity itself.
 */
package com.renretia.gps.activities;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.util.Pair;
import android.util.Property;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.AssetParentAdapter;
import app.adapters.CaptionListAdapter;

import app.callbacks.BluetoothCommandClick;
import app.callbacks.LatLngPathEvaluator;
import app.callbacks.NoOpTrackClickListener;
import app.callbacks.NoOpTrackDialogListener;
import app.callbacks.ParkingOffClick;
import app.callbacks.ParkingSnoozeClick;
import app.callbacks.TrackEmptyDialogListener;
import app.callbacks.VerificationConfirmListener;
import app.callbacks.ParkingAlwaysClick;
import app.callbacks.ParkingOnceClick;
import app.callbacks.VerificationMethodClick;

import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.Category;
import app.data.Filler;
import app.data.LatLngInterpolator;
import app.data.MapTypePopup;
import app.data.NamePair;
import app.data.Placeholder;
import app.data.ServerClient;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renretia.gps.R;
import com.renretia.gps.services.TrackService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import static app.data.ServerClient.formatDateTime;
import static app.data.ServerClient.formatDuration;
import static app.data.ServerClient.formatTime;
import static app.data.ServerClient.generateOtp;
import static app.data.ServerClient.getDrawableCompat;
import static app.data.ServerClient.roundTo;
import static app.data.ServerClient.setBottomMarginDp;
import static app.data.ServerClient.statusColor;
import static app.data.ServerClient.statusIconRes;
import static app.data.ServerClient.statusText;

public class TrackActivity extends AppCompatActivity implements OnMapReadyCallback
{
	public static final int DEFAULT_MODE = 0;

	/**
	 * Built on the first tap of the layer button and reused afterwards, so it keeps the googleMap
	 * reference that existed at that first tap.
	 */
	public MapTypePopup mapLayerDialog;
	public ScrollView actionScrollView;
	/**
	 * Rows of the action menu; they stay hidden until the action button expands the menu, and
	 * collapseActions hides them again.
	 */
	public View mapFrame,
			immobilizeWrapper, mobilizeWrapper, shareWrapper, parkingWrapper, historyWrapper,
			securityWrapper;
	public FloatingActionButton immobilizeFab, mobilizeFab, shareFab, parkingFab, historyFab,
			securityFab, mapLayerFab;
	public TextView dateTimeText, addressText, statusText, parkingLabel, securityLabel;
	public RecyclerView booleanList, valuesList, statsList;
	public AppCompatTextView titleText, speedText;
	public GoogleMap googleMap;
	public MapView mapView;
	public Intent serviceIntent;

	/**
	 * Set to the activity itself in onCreate; the inner tasks use it for dialogs, preferences and
	 * requests.
	 */
	public Context context;
	/**
	 * tailEnabled starts from "live_track_tail" and is written back whenever the menu item toggles
	 * it; trafficEnabled comes from "map_traffic" and defaults to true.
	 */
	public boolean tailEnabled, trafficEnabled;
	/**
	 * mapType comes from "map_type" and defaults to the normal map; iconSize is 12 dp converted to
	 * pixels and is used as both width and height of tail icons.
	 */
	public int mapType, iconSize;
	/**
	 * Replaced with a fresh registry copy on each refreshValues call while assetId is above 0.
	 */
	public AssetItem asset;
	public AssetRegistry assetStore;
	public Marker assetMarker;
	/**
	 * Holds one marker per tail point and is null while the tail is off. The newest marker is
	 * added hidden and is made visible only when the next update adds its successor.
	 */
	public ArrayList<Marker> tailMarkers;
	public Polyline tailPolylineThin, tailPolylineThick;
	public ArrayList<Category> booleanItems, valueGroups, statsGroups;
	public int assetId;
	/**
	 * Milliseconds, 10000 by default. It is also the duration of the marker, polyline and camera
	 * animations on each update.
	 */
	public long refreshInterval;
	/**
	 * A single options object that is repositioned and given a new icon and snippet for every tail
	 * marker added.
	 */
	public MarkerOptions tailMarkerOptions;
	/**
	 * Preference file named after the username stored in the shared "RenreTia" file, so each user
	 * keeps separate map and tracking settings.
	 */
	public SharedPreferences preferences;
	/**
	 * firstStart limits the "speed_stats" extra to the first onStart; actionsExpanded records
	 * whether the action menu is open, which the back button also checks.
	 */
	public boolean firstStart = true, actionsExpanded = false;
	/**
	 * Null until the service connects and again after it disconnects.
	 */
	public Messenger serviceMessenger;
	/**
	 * TrackHandler is built with no looper argument, so it uses the thread that constructs the
	 * activity, the main thread, and handleMessage can change views directly.
	 */
	public final Messenger replyMessenger = new Messenger(new TrackHandler());


	public ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			serviceMessenger = new Messenger(service);
			// The message with what 4 is sent first and carries replyTo, so the service has the
			// reply address before the message with what 2 follows.
			Message msg = Message.obtain(null, 4);
			msg.replyTo = replyMessenger;
			try
			{
				serviceMessenger.send(msg);
				serviceMessenger.send(Message.obtain(null, 2));
			}
			catch(RemoteException e)
			{
				// A failed send is only logged; no retry is attempted.
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceMessenger = null;
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track);

		Toolbar toolbar = findViewById(R.id.history_toolbar);
		setSupportActionBar(toolbar);
		// Both calls dereference the support action bar, which exists only because
		// setSupportActionBar was called with the toolbar just above.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		this.context = this;
		this.assetStore = AssetRegistry.getInstance();
		// The username read from the shared "RenreTia" file selects which preference file the rest
		// of the activity uses.
		String username = context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE).getString("username", "");
		this.preferences = context.getSharedPreferences(username, Context.MODE_PRIVATE);
		this.refreshInterval = preferences.getLong("live_track_interval", 10000L);

		// Falls back to -1 when the extra is missing, and the registry lookup below then decides
		// whether the screen continues.
		assetId = getIntent().getIntExtra("asset_id", -1);

		asset = assetStore.getAsset(assetId);
		// On an unknown asset the method stops here, before the map view and the other views are
		// looked up; the null checks on mapView in the lifecycle overrides depend on this.
		if(asset == null) return;

		mapType = preferences.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
		trafficEnabled = preferences.getBoolean("map_traffic", true);
		tailEnabled = preferences.getBoolean("live_track_tail", false);
		iconSize = ServerClient.dpToPx(context, 12);

		mapFrame = findViewById(R.id.track_map_frame);

		mapView = findViewById(R.id.map);
		// MapView needs the activity lifecycle forwarded to it; onCreate is passed here and the
		// other overrides pass start, resume, pause, stop, destroy and low memory.
		mapView.onCreate(savedInstanceState);
		// googleMap stays null until onMapReady runs, which places the asset marker.
		mapView.getMapAsync(this);

		MapsInitializer.initialize(context);

		titleText = findViewById(R.id.track_toolbar_title);
		dateTimeText = findViewById(R.id.track_toolbar_date_time);
		addressText = findViewById(R.id.address);
		statusText = findViewById(R.id.status);
		speedText = findViewById(R.id.speed);
		booleanList = findViewById(R.id.boolean_list);
		valuesList = findViewById(R.id.values_list);
		statsList = findViewById(R.id.stats_list);

		// Get the bottom sheet view
		// Init the behavior of the bottomSheetBehavior
		BottomSheetBehavior behavior = BottomSheetBehavior.from(findViewById(R.id.track_bottom_sheet));
		// The map frame's bottom margin follows the sheet, 68 dp when collapsed and 288 dp when
		// expanded; dragging and the other states leave the margin unchanged.
		behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
		{
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState)
			{
				// React to state change
				switch(newState)
				{
					case BottomSheetBehavior.STATE_COLLAPSED:
						setBottomMarginDp(context, mapFrame, 68);
						break;

					case BottomSheetBehavior.STATE_EXPANDED:
						setBottomMarginDp(context, mapFrame, 288);
						break;
				}
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset)
			{
				// React to dragging events
			}
		});
		behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		// Fills the title, captions and lists once before any service update arrives. It must come
		// after the findViewById calls above, because it writes to those views.
		refreshValues();

		immobilizeWrapper = findViewById(R.id.immobilize_wrapper);
		immobilizeFab = findViewById(R.id.immobilize_fab);
		immobilizeFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The number passed to showCommandDialog, 2 here and 3 for the mobilize button, is
				// handed on unchanged to the Bluetooth and Internet listeners.
				showCommandDialog(TrackActivity.this, 2);
			}
		});

		mobilizeWrapper = findViewById(R.id.mobilize_wrapper);
		mobilizeFab = findViewById(R.id.mobilize_fab);
		mobilizeFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showCommandDialog(TrackActivity.this, 3);
			}
		});

		shareWrapper = findViewById(R.id.share_location_wrapper);
		shareFab = findViewById(R.id.share_location_fab);
		shareFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder build = new AlertDialog.Builder(context);
				build.setMessage("What type of location you want to share?");
				build.setPositiveButton("CURRENT", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						// location_type 1 is sent for the CURRENT choice and 2 for LIVE;
						// ShareLocationActivity receives it with the asset id.
						startShareLocation(TrackActivity.this, 1);
					}
				});
				build.setNegativeButton("LIVE", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						startShareLocation(TrackActivity.this, 2);
					}
				});
				build.show();
			}
		});

		parkingWrapper = findViewById(R.id.parking_wrapper);
		parkingFab = findViewById(R.id.parking_fab);
		parkingFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if(assetId < 0) return;

				// Re-read from the registry on each tap, so the dialog reflects a parkingOn value
				// that CommandTask has just stored.
				AssetItem assignedAsset = assetStore.getAsset(assetId);
				if(assignedAsset == null) return;

				// When parkingOn is false the turn-on choices
				// are offered; when it is true, the turn-off choices.
				if(!assignedAsset.parkingOn)
				{
					AlertDialog.Builder build = new AlertDialog.Builder(context);
					build.setTitle("Set Parking ON");
					build.setMessage("'Always' parking will re-enable automatically after 'Auto Delay Time' " +
							"minutes when asset stops in case of parking violation.");
					build.setNegativeButton("One Time", new ParkingOnceClick(TrackActivity.this));
					build.setPositiveButton("Always", new ParkingAlwaysClick(TrackActivity.this));
					AlertDialog dialog = build.create();
					dialog.show();
				}
				else
				{
					AlertDialog.Builder build = new AlertDialog.Builder(context);
					build.setTitle("Set Parking OFF");
					build.setMessage("'Snooze' will temporarily disable the parking for minimum " +
							"'Auto Time Delay' minutes. It will be re-enabled when asset stops after " +
							"'Auto Time Delay' minutes.");
					build.setNegativeButton("Snooze", new ParkingSnoozeClick(TrackActivity.this));
					build.setPositiveButton("Turn Off", new ParkingOffClick(TrackActivity.this));
					AlertDialog dialog = build.create();
					dialog.show();
				}
			}
		});

		parkingLabel = findViewById(R.id.parking_fab_label);

		securityWrapper = findViewById(R.id.security_wrapper);
		securityFab = findViewById(R.id.security_fab);
		securityFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				if(assetId < 0) return;

				// Re-read for the same reason as in the parking listener, so repeated taps
				// alternate between on and off after each successful command.
				AssetItem assignedAsset = assetStore.getAsset(assetId);
				if(assignedAsset == null) return;

				// The command requests the opposite of securityOn. Type 2
				// selects the security path in CommandTask.
				if(!assignedAsset.securityOn)
					new TrackActivity.CommandTask(2, true, false, false)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					new TrackActivity.CommandTask(2, false, false, false)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		});

		securityLabel = findViewById(R.id.security_fab_label);

		historyWrapper = findViewById(R.id.history_wrapper);
		historyFab = findViewById(R.id.history_fab);
		historyFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// This activity finishes after opening history, so onStop unbinds and stops the
				// tracking service.
				Intent intent = new Intent(context, HistoryActivity.class);
				intent.putExtra("asset_id", assetId);
				startActivity(intent);
				finish();
			}
		});

		actionScrollView = findViewById(R.id.action_scroll_view);
		FloatingActionButton fab = findViewById(R.id.action_fab);
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Expanding enlarges the scroll view to fill its parent, shows each row whose
				// registry flag is set, sets the parking and security labels from the asset's
				// current state and dims the background.
				if(!actionsExpanded)
				{
					actionScrollView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					actionScrollView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

					if(assetStore.isFlagged(39))
						historyWrapper.setVisibility(View.VISIBLE);

					// Parking and security labels
					if(assetId >= 0)
					{
						AssetItem assignedAsset = assetStore.getAsset(assetId);
						if(assignedAsset != null)
						{
							if(assignedAsset.parkingOn)
								parkingLabel.setText(getString(R.string.unpark_asset));
							else
								parkingLabel.setText(getString(R.string.park_asset));

							if(assignedAsset.securityOn)
								securityLabel.setText(getString(R.string.set_security_off));
							else
								securityLabel.setText(getString(R.string.set_security_on));
						}
					}

					// The security row needs both flag 40 and securitySupported, so it never
					// appears without the parking row.
					if(assetStore.isFlagged(40))
					{
						parkingWrapper.setVisibility(View.VISIBLE);
						if(asset.details.securitySupported)
							securityWrapper.setVisibility(View.VISIBLE);
					}

					if(assetStore.isFlagged(20))
						shareWrapper.setVisibility(View.VISIBLE);

					// Immobilize and mobilize rows depend on asset.hasImmobilizer. collapseActions hides
					// them under the same check.
					if(asset.hasImmobilizer && assetStore.isFlagged(139))
					{
						mobilizeWrapper.setVisibility(View.VISIBLE);
						immobilizeWrapper.setVisibility(View.VISIBLE);
					}

					// Dim the background behind the actions
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						findViewById(R.id.fab_layout).setBackgroundColor(
								TrackActivity.this.getColor(R.color.transparent_grey));
					else
						findViewById(R.id.fab_layout).setBackgroundColor(
								getResources().getColor(R.color.transparent_grey));

					actionsExpanded = true;
				}
				else
					collapseActions();
			}
		});

		mapLayerFab = findViewById(R.id.map_layer_button);
		mapLayerFab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// show receives the current mapType and trafficEnabled fields each time, while the
				// popup object and its map reference are kept.
				if(mapLayerDialog == null)
					mapLayerDialog = new MapTypePopup(TrackActivity.this, googleMap, mapLayerFab, preferences);
				mapLayerDialog.show(mapType, trafficEnabled);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Result codes other than RESULT_OK, including a cancel, all show the same error text; any
		// other request code shows nothing.
		if(requestCode == 1 || requestCode == 2)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				AlertDialog.Builder build = new AlertDialog.Builder(context);
				build.setMessage("Success");
				build.setPositiveButton("Ok", null);
				AlertDialog dialog = build.create();
				dialog.show();
			}
			else
			{
				AlertDialog.Builder build = new AlertDialog.Builder(context);
				build.setMessage("Error sending BT command");
				build.setPositiveButton("Ok", null);
				AlertDialog dialog = build.create();
				dialog.show();
			}
		}
	}

	/**
	 * Reverses the expansion: the scroll view returns to 100 by 100 dp, the rows are hidden, the
	 * background becomes fully transparent and actionsExpanded is cleared.
	 */
	public final void collapseActions()
	{
		actionScrollView.getLayoutParams().height = ServerClient.dpToPx(context, 100);
		actionScrollView.getLayoutParams().width = ServerClient.dpToPx(context, 100);
		historyWrapper.setVisibility(View.GONE);
		parkingWrapper.setVisibility(View.GONE);
		securityWrapper.setVisibility(View.GONE);
		shareWrapper.setVisibility(View.GONE);
		if(asset.hasImmobilizer)
		{
			mobilizeWrapper.setVisibility(View.GONE);
			immobilizeWrapper.setVisibility(View.GONE);
		}
		findViewById(R.id.fab_layout).setBackgroundColor(Color.argb(0, 0, 0, 0));
		actionsExpanded = false;
	}

	@Override
	public void onBackPressed()
	{
		// When the menu is open, the first back press only collapses it and a second one leaves
		// the screen.
		if(actionsExpanded)
			collapseActions();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_activity_track, menu);
		return true;
	}

	@Override
	public void onDestroy()
	{
		// mapView is null when onCreate returned early on an unknown asset.
		if(mapView != null) mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		if(mapView != null) mapView.onLowMemory();
	}

	/**
	 * Applies the stored map type and traffic setting, installs the info window, places the asset
	 * marker rotated to its bearing, moves the camera to zoom 14.5 and redraws the tail when it
	 * was left on. It runs only when onCreate reached getMapAsync, so asset is known here.
	 */
	@Override
	public void onMapReady(@NonNull GoogleMap map)
	{
		googleMap = map;

		googleMap.setMapType(mapType);
		googleMap.setTrafficEnabled(trafficEnabled);
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
		{
			@Override
			public View getInfoWindow(Marker marker)
			{
				// Returning null keeps the default window frame and makes the map call
				// getInfoContents for the body.
				return null;
			}

			@Override
			public View getInfoContents(Marker marker)
			{
				// Title and snippet come from the marker, so the multi-line snippets on tail
				// markers appear here.
				View view = getLayoutInflater().inflate(R.layout.info_window_layout, null);
				TextView title = view.findViewById(R.id.marker_title);
				TextView text = view.findViewById(R.id.marker_snippet);
				title.setText(marker.getTitle());
				text.setText(marker.getSnippet());
				return view;
			}
		});
		// The anchor 0.5, 0.75 places the horizontal centre, three quarters down the icon, on the
		// position; flat makes the marker lie on the map so its rotation follows the map.
		MarkerOptions markerOptions = new MarkerOptions()
				.position(assetLatLng())
				.title(asset.assetName)
				.icon(ServerClient.createMarkerDescriptor(context, ServerClient.findMarkerIcon(context,
						asset.location.status, asset.assetClass, asset.typeCode)))
				.rotation((float) asset.location.bearing)
				.anchor(0.5f, 0.75f)
				.flat(true);
		assetMarker = googleMap.addMarker(markerOptions);
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(assetLatLng(), 14.5f));
		if(tailEnabled) drawTrackTail();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Turning the tail off removes both polylines and every tail marker and nulls the list and
		// options, which the handler skips while tailEnabled is false. Turning it on starts a new
		// tail at the current position.
		if(id == R.id.draw_track_tail)
		{
			if(tailEnabled)
			{
				tailEnabled = false;
				tailPolylineThin.remove();
				tailPolylineThick.remove();
				for(Marker m : tailMarkers) m.remove();
				tailMarkers = null;
				tailMarkerOptions = null;
			}
			else
			{
				drawTrackTail();
				// The flag is set only after drawTrackTail has created the list, options and
				// polylines that the handler uses when the flag is true.
				tailEnabled = true;
			}

			item.setChecked(tailEnabled);
			// Saved so that onCreate restores the same choice next time and onMapReady redraws the
			// tail.
			preferences.edit().putBoolean("live_track_tail", tailEnabled).apply();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(mapView != null) mapView.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem trackTail = menu.findItem(R.id.draw_track_tail);
		// Runs each time the menu is shown, so the checkmark matches the current tailEnabled
		// value.
		trackTail.setChecked(tailEnabled);
		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(mapView != null) mapView.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if(mapView != null) mapView.onStart();
		// A new intent is built on every start; only the first one carries "speed_stats", because
		// firstStart is cleared right after.
		serviceIntent = new Intent(context, TrackService.class);
		serviceIntent.putExtra("asset_id", assetId);
		if(firstStart)
		{
			serviceIntent.putExtra("speed_stats", true);
			firstStart = false;
		}
		// The service is both bound and started, and onStop undoes both calls.
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		startService(serviceIntent);
	}

	@Override
	public void onStop()
	{
		// Unbinding comes before stopService, so the service is stopped after this activity stops
		// using it.
		unbindService(serviceConnection);
		stopService(serviceIntent);
		if(mapView != null) mapView.onStop();
		super.onStop();
	}

	/**
	 * Starts a tail at the current position: one hidden marker and two polylines of width 3 and 4,
	 * each holding a single point. Each update then reveals the last marker, adds a new hidden one
	 * and appends the new position to both polylines.
	 */
	public final void drawTrackTail()
	{
		// The time in the snippet follows the same rule as refreshValues: towerTime when a tower
		// position is set, receivedAt otherwise.
		tailMarkerOptions = new MarkerOptions()
				.position(assetLatLng())
				.title(asset.assetName)
				.snippet("Address: " + asset.resolveAddress(context, false) + "\n"
						+ "Status: " + statusText(context, asset.location.status) + "\n"
						+ "Speed: " + asset.location.speed + "\n"
						+ "Date-Time: " + formatDateTime(asset.location.towerPosition == null ?
								asset.location.receivedAt : asset.location.towerTime))
				.icon(ServerClient.createSizedMarkerDescriptor(context,
						statusIconRes(asset.location.status), iconSize, iconSize))
				.anchor(0.5f, 0.75f)
				.flat(true)
				.visible(false);
		tailMarkers = new ArrayList<>();
		tailMarkers.add(googleMap.addMarker(tailMarkerOptions));
		tailPolylineThin = googleMap.addPolyline(new PolylineOptions()
				.width(3)
				.color(Color.argb(255, 1, 179, 255))
				.add(assetLatLng()));
		tailPolylineThick = googleMap.addPolyline(new PolylineOptions()
				.width(4)
				.color(Color.argb(255, 0, 145, 207))
				.add(assetLatLng()));
	}

	@SuppressLint("SetTextI18n")
	public final void refreshValues()
	{
		booleanItems = new ArrayList<>();
		valueGroups = new ArrayList<>();
		statsGroups = new ArrayList<>();

		if(assetId > 0)
		{
			asset = assetStore.getAsset(assetId);
			// Returning here leaves the views with their previous contents, since the new lists
			// have not yet been given to the adapters.
			if(asset == null) return;
		}

		// Set the title
		titleText.setText(asset.assetName);

		// A non-null towerPosition means a tower location without a GPS fix. towerTime then
		// serves as the time, and assetLatLng uses the same position.
		if(asset.location.towerPosition == null)
		{
			dateTimeText.setText(formatDateTime(asset.location.receivedAt));
			addressText.setText(asset.resolveAddress(context, false));
		}
		else
		{
			dateTimeText.setText(formatDateTime(asset.location.towerTime));
			addressText.setText(new StringBuilder()
					.append("'GPS not fixed, showing tower location'\n")
					.append(asset.resolveAddress(context, false)).toString());
		}

		statusText.setTextColor(statusColor(context, asset.location.status));
		// Reads as the status text followed by " since " and the formatted statusSince time.
		statusText.setText(statusText(context, asset.location.status)
				+ " since " + formatDateTime(asset.location.statusSince));

		// Set the speed
		speedText.setText(String.valueOf((int) asset.location.speed));

		// 'Ignition on/off' feature
		if(this.asset.location.status >= 2 && this.asset.location.status < 5)
		{
			booleanItems.add(new Category(getString(R.string.ignition_on),
					getDrawableCompat(context, R.drawable.ic_car_key_green_48dp), null));
		}
		else
		{
			booleanItems.add(new Category(getString(R.string.ignition_off),
					getDrawableCompat(context, R.drawable.ic_car_key_red_48dp), null));
		}

		// 'AC on/off' feature
		if(this.asset.hasAc)
		{
			if(this.asset.acOn)
			{
				booleanItems.add(new Category(getString(R.string.ac_on),
						getDrawableCompat(context, R.drawable.ic_ac_green_32dp), null));
			}
			else
			{
				booleanItems.add(new Category(getString(R.string.ac_off),
						getDrawableCompat(context, R.drawable.ic_ac_red_32dp), null));
			}
		}

		// 'Second Engine on/off' feature
		if(this.asset.hasSecondEngine)
		{
			if(this.asset.secondEngineOn)
			{
				booleanItems.add(new Category(getString(R.string.second_engine_on),
						getDrawableCompat(context, R.drawable.ic_engine_2_green_24), null));
			}
			else
			{
				booleanItems.add(new Category(getString(R.string.second_engine_off),
						getDrawableCompat(context, R.drawable.ic_engine_2_red_24), null));
			}
		}

		// 'Door open/closed' feature
		if(this.asset.hasDoorSensor)
		{
			if(this.asset.doorState == 0)
			{
				booleanItems.add(new Category(getString(R.string.door_closed),
						getDrawableCompat(context, R.drawable.ic_car_closed_door_green_48dp), null));
			}
			else
			{
				booleanItems.add(new Category(getString(R.string.door_open),
						getDrawableCompat(context, R.drawable.ic_car_open_door_red_48dp), null));
			}
		}

		// 'Power connected/disconnected' feature
		if(this.asset.location.ignitionOn)
		{
			booleanItems.add(new Category(getString(R.string.power_connected),
					getDrawableCompat(context, R.drawable.ic_power_green_24dp), null));
		}
		else
		{
			booleanItems.add(new Category(getString(R.string.power_disconnected),
					getDrawableCompat(context, R.drawable.ic_power_red_24dp), null));
		}

		// 'Parking' feature
		if(this.asset.parkingOn)
		{
			booleanItems.add(new Category(getString(R.string.parking_on),
					getDrawableCompat(context, R.drawable.ic_parking_green_24dp), null));
		}
		else
		{
			booleanItems.add(new Category(getString(R.string.parking_off),
					getDrawableCompat(context, R.drawable.ic_parking_red_24dp), null));
		}

		// 'Security' feature
		if(this.asset.details.securitySupported)
		{
			if(this.asset.securityOn)
			{
				booleanItems.add(new Category(getString(R.string.security_on),
						getDrawableCompat(context, R.drawable.ic_security_green_24dp), null));
			}
			else
			{
				booleanItems.add(new Category(getString(R.string.security_off),
						getDrawableCompat(context, R.drawable.ic_security_red_24dp), null));
			}
		}

		// 'GSM Signal' strength
		if(this.asset.gsmSignal >= 0)
		{
			int signalLevel = this.asset.gsmSignal;
			if(signalLevel >= 20)
			{
				booleanItems.add(new Category(getString(R.string.gsm_strong),
						getDrawableCompat(context, R.drawable.ic_gsm_signal_green_24dp), null));
			}
			else if(signalLevel >= 10)
			{
				booleanItems.add(new Category(getString(R.string.gsm_normal),
						getDrawableCompat(context, R.drawable.ic_gsm_signal_orange_24dp), null));
			}
			else
			{
				booleanItems.add(new Category(getString(R.string.gsm_weak),
						getDrawableCompat(context, R.drawable.ic_gsm_signal_red_24dp), null));
			}
		}

		// 'GPS Fixed/Not fixed' feature
		if(this.asset.satellites >= 0)
		{
			int satellitesCount = this.asset.satellites;
			if(satellitesCount > 3)
			{
				booleanItems.add(new Category(getString(R.string.gps_fixed),
						getDrawableCompat(context, R.drawable.ic_gps_fixed_green_24dp), null));
			}
			else
			{
				booleanItems.add(new Category(getString(R.string.gps_not_fixed),
						getDrawableCompat(context, R.drawable.ic_gps_not_fixed_red_24dp), null));
			}
		}

		// Single asset Fuel information
		ArrayList<NamePair> fuelItems = new ArrayList<>();
		// Fuel litres are added before the vehicle check, so non-vehicle assets with fuel still
		// get a fuel group.
		if(this.asset.hasFuel)
			fuelItems.add(new NamePair("Fuel", this.asset.fuelLitres + "ltr"));

		ArrayList<NamePair> speedItems = new ArrayList<>(),
				durationItems = new ArrayList<>(),
				distanceItems = new ArrayList<>(),
				temperatureItems = new ArrayList<>(),
				humidityItems = new ArrayList<>(),
				batteryItems = new ArrayList<>();

		// If we have a vehicle we also have more parameter to show
		if("VHL".equals(this.asset.assetClass))
		{
			if(this.asset.hasImmobilizer)
			{
				if(this.asset.mobilized)
				{
					booleanItems.add(new Category(getString(R.string.mobilized),
							getDrawableCompat(context, R.drawable.ic_unlocked_green_48dp), null));
				}
				else
				{
					booleanItems.add(new Category(getString(R.string.immobilized),
							getDrawableCompat(context, R.drawable.ic_locked_red_48dp), null));
				}
			}

			// Load values group
			ArrayList<NamePair> values = new ArrayList<>();
			if(this.asset.engineLoad >= 0)
				values.add(new NamePair(getString(R.string.engine_load_heading_text), this.asset.engineLoad + "%"));
			if(this.asset.normalLoad >= 0)
				values.add(new NamePair(getString(R.string.normal_load_heading_text), this.asset.normalLoad + "%"));
			// A group is added only when at least one of its readings is 0 or above, so a group
			// with all readings negative never appears.
			if(values.size() > 0)
				valueGroups.add(new Category(getString(R.string.load_heading_text),
						getDrawableCompat(context, R.drawable.ic_load_48dp), values));

			values = new ArrayList<>();
			if(this.asset.engineRpm >= 0)
				values.add(new NamePair(getString(R.string.engine_rpm_heading_text), String.valueOf(this.asset.engineRpm)));
			if(this.asset.throttlePosition >= 0)
				values.add(new NamePair(getString(R.string.throttle_pos_heading_text), this.asset.throttlePosition + "%"));
			if(values.size() > 0)
				valueGroups.add(new Category(getString(R.string.engine_power),
						getDrawableCompat(context, R.drawable.ic_accelaration_48dp), values));


			// Temperature values group
			if(this.asset.hasTemperature)
				temperatureItems.add(new NamePair("", String.valueOf(this.asset.temperature)));
			// Each temperature is shown only at or above -273.15, so lower values act as "absent".
			if(this.asset.coolantTemperature >= -273.15)
				temperatureItems.add(new NamePair(getString(R.string.coolant_temp_heading_text),
						String.valueOf(this.asset.coolantTemperature)));
			if(this.asset.airTemperature >= -273.15)
				temperatureItems.add(new NamePair(getString(R.string.air_temp_heading_text),
						String.valueOf(this.asset.airTemperature)));
			if(this.asset.oilTemperature >= -273.15)
				temperatureItems.add(new NamePair(getString(R.string.engine_oil_temp_heading_text),
						String.valueOf(this.asset.oilTemperature)));


			// Fuel values group
			if(this.asset.fuelPercent >= 0)
				fuelItems.add(new NamePair("%", String.valueOf(this.asset.fuelPercent)));
			if(this.asset.fuelRate >= 0)
				fuelItems.add(new NamePair("Rate", this.asset.fuelRate + "L/h"));


			// Duration values group
			if(this.asset.engineRunTime >= 0)
				durationItems.add(new NamePair(getString(R.string.engine_run_time_heading_text),
						formatDuration(this.asset.engineRunTime * 1000)));


			// Battery and distance values groups
			if(this.asset.batteryLife >= 0)
				batteryItems.add(new NamePair(getString(R.string.batt_rem_life_heading_text),
						String.valueOf(this.asset.batteryLife)));
			if(this.asset.location != null && this.asset.location.odometer >= 0)
				distanceItems.add(new NamePair(getString(R.string.device_odometer_heading),
						String.valueOf(this.asset.location.odometer)));
		}

		// Voltage values group
		ArrayList<NamePair> voltageItems = new ArrayList<>();

		if(this.asset.externalVoltage >= 0)
			voltageItems.add(new NamePair(getString(R.string.external_voltage_heading_text),
					String.valueOf(this.asset.externalVoltage)));
		if(this.asset.batteryVoltage >= 0)
			voltageItems.add(new NamePair(getString(R.string.battery_voltage_heading_text),
					String.valueOf(this.asset.batteryVoltage)));
		// The voltage group is added straight away, so valueGroups always keeps the order load,
		// engine power, voltage, fuel, temperature, humidity, battery, skipping any empty group.
		if(voltageItems.size() > 0)
			valueGroups.add(new Category(getString(R.string.voltage),
					getDrawableCompat(context, R.drawable.ic_plug_voltage_48dp), voltageItems));

		// Additional temperature values
		if(this.asset.hasTemperatureSensors)
		{
			// temperatureSensorCount is used as the entry count, so temperatureLabels and
			// temperatureValues must each hold at least temperatureSensorCount elements.
			for(int i = 0; i < this.asset.temperatureSensorCount; i++)
				temperatureItems.add(new NamePair(this.asset.temperatureLabels[i], String.valueOf(this.asset.temperatureValues[i])));
		}

		// Sensor temperature, humidity and battery values
		if(this.asset.hasTags)
		{
			// tagCount bounds tagNames, tagTemperatures, tagHumidities and tagBatteryLevels. -274
			// and -1 act as the absent markers.
			for(int i = 0; i < this.asset.tagCount; i++)
			{
				if(this.asset.tagTemperatures[i] > -274)
					temperatureItems.add(new NamePair(this.asset.tagNames[i], String.valueOf(this.asset.tagTemperatures[i])));

				if(this.asset.tagHumidities[i] > -1)
					humidityItems.add(new NamePair(this.asset.tagNames[i], String.valueOf(this.asset.tagHumidities[i])));

				if(this.asset.tagBatteryLevels[i] > -1)
					batteryItems.add(new NamePair(this.asset.tagNames[i], this.asset.tagBatteryLevels[i] + "%"));
			}
		}

		// Tank fuel and temperature values
		if(this.asset.tankCount > 0)
		{
			// tankCount bounds tankNames, tankLitres and tankTemperatures. " Fuel" is added unless the name already
			// contains "fuel" in any case. For example, "Tank1" becomes "Tank1 Fuel: " and "Fuel
			// Tank" becomes "Fuel Tank: ".
			for(int i = 0; i < this.asset.tankCount; i++)
			{
				if(this.asset.tankLitres[i] >= 0)
					fuelItems.add(new NamePair((this.asset.tankNames[i].toLowerCase().contains("fuel") ?
							this.asset.tankNames[i] + ": " : this.asset.tankNames[i] + " Fuel: "),
							roundTo(this.asset.tankLitres[i], 3) + " ltr"));

				if(this.asset.tankTemperatures[i] > -274)
					temperatureItems.add(new NamePair(this.asset.tankNames[i],
							String.valueOf(this.asset.tankTemperatures[i])));
			}
		}

		// Statistics feature
		if(assetStore.isFlagged(140)
				&& this.asset.loaded && this.asset.tracking.firstSeen <= this.asset.tracking.lastSeen)
		{
			TextView statsText = findViewById(R.id.stats_head_text);
			statsText.setText("Statistics for " + asset.tracking.text + " till "
					+ formatTime(asset.tracking.lastSeen));

			// rate is shown as the average and offsetValue as the maximum, each passed through
			// roundTo with 2 places and labelled Km/h.
			speedItems.add(new NamePair(getString(R.string.average),
					roundTo(asset.rate, 2) + " Km/h"));
			speedItems.add(new NamePair(getString(R.string.max),
					roundTo(asset.offsetValue, 2) + " Km/h"));

			distanceItems.add(new NamePair(getString(R.string.odometer_heading),
					String.valueOf(asset.tracking.lowest)));
			distanceItems.add(new NamePair(getString(R.string.distance_travelled_heading),
					String.valueOf(asset.tracking.tolerance)));

			// The stop, idle and move rows format tracking.startTime, endTime and lastId
			// respectively as durations.
			durationItems.add(new NamePair(getString(R.string.stop_duration_heading),
					formatDuration(asset.tracking.startTime)));
			durationItems.add(new NamePair(getString(R.string.idle_duration_heading),
					formatDuration(asset.tracking.endTime)));
			durationItems.add(new NamePair(getString(R.string.move_duration_heading),
					formatDuration(asset.tracking.lastId)));
		}

		// Each group is created only when it has entries, so an asset without fuel data gets no
		// fuel group at all.
		if(fuelItems.size() > 0)
		{
			Category fuel = new Category(getString(R.string.fuel),
					getDrawableCompat(context, R.drawable.ic_fuel_pump_48dp), fuelItems);
			valueGroups.add(fuel);
		}

		if(temperatureItems.size() > 0)
		{
			Category temperature = new Category(getString(R.string.temperature),
					getDrawableCompat(context, R.drawable.ic_thermometer_48dp), temperatureItems);
			valueGroups.add(temperature);
		}

		if(humidityItems.size() > 0)
		{
			Category humidity = new Category(getString(R.string.humidity),
					getDrawableCompat(context, R.drawable.ic_humidity_48dp), humidityItems);
			valueGroups.add(humidity);
		}

		if(batteryItems.size() > 0)
		{
			Category battery = new Category(getString(R.string.battery),
					getDrawableCompat(context, R.drawable.ic_battery_voltage_48dp), batteryItems);
			valueGroups.add(battery);
		}

		// The statistics list takes speed, distance and duration in that order. Distance and
		// duration can hold the vehicle odometer and run time even when the statistics block was
		// skipped.
		if(speedItems.size() > 0)
		{
			Category speed = new Category(getString(R.string.speed),
					getDrawableCompat(context, R.drawable.ic_speedometer_48dp), speedItems);
			statsGroups.add(speed);
		}

		if(distanceItems.size() > 0)
		{
			Category distance = new Category(getString(R.string.distance),
					getDrawableCompat(context, R.drawable.ic_distance_48dp), distanceItems);
			statsGroups.add(distance);
		}

		if(durationItems.size() > 0)
		{
			Category duration = new Category(getString(R.string.duration_text),
					getDrawableCompat(context, R.drawable.ic_duration_48dp), durationItems);
			statsGroups.add(duration);
		}


		// Update the adapters for the new data
		if(booleanList.getAdapter() == null)
		{
			booleanList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
			CaptionListAdapter adapter = new CaptionListAdapter(context, booleanItems);
			booleanList.setAdapter(adapter);
		}
		else
		{
			CaptionListAdapter adapter = (CaptionListAdapter) booleanList.getAdapter();
			adapter.items = booleanItems;
			adapter.notifyDataSetChanged();
		}

		if(valuesList.getAdapter() == null)
		{
			valuesList.setLayoutManager(new LinearLayoutManager(context));
			AssetParentAdapter adapter = new AssetParentAdapter(context, valueGroups);
			valuesList.setAdapter(adapter);
		}
		else
		{
			AssetParentAdapter adapter = (AssetParentAdapter) valuesList.getAdapter();
			adapter.groups = valueGroups;
			adapter.notifyDataSetChanged();
		}

		if(statsList.getAdapter() == null)
		{
			statsList.setLayoutManager(new LinearLayoutManager(context));
			AssetParentAdapter adapter = new AssetParentAdapter(context, statsGroups);
			statsList.setAdapter(adapter);
		}
		else
		{
			AssetParentAdapter adapter = (AssetParentAdapter) statsList.getAdapter();
			adapter.groups = statsGroups;
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the tower position when one is set, otherwise the GPS position, so the marker,
	 * camera and tail all use the same point as the address text.
	 */
	public final LatLng assetLatLng()
	{
		LatLng position = this.asset.location.position;
		if(this.asset.location.towerPosition != null)
			position = this.asset.location.towerPosition;
		return position;
	}


	public class TrackHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Only what 0 is handled here; every other code goes to the Handler default.
			switch(msg.what)
			{
				case 0:
					// An update that comes before the map is ready is skipped; onMapReady places the
					// marker where the asset is then.
					if(assetMarker == null) break;

					// Measures how long the icon reset and refreshValues take, so the camera
					// animation can be shortened by that amount.
					long time = System.currentTimeMillis();

					// Reassign proper marker icon
					assetMarker.setIcon(ServerClient.createMarkerDescriptor(context, ServerClient.findMarkerIcon(context,
							asset.location.status, asset.assetClass, asset.typeCode)));

					// Refresh the values
					refreshValues();
					time = System.currentTimeMillis() - time;

					// Animate the movement of the asset marker
					ServerClient.animateMarker(assetMarker, assetLatLng(), (float) asset.location.bearing, refreshInterval,
							new LatLngInterpolator.LinearLatLngInterpolator(), new Filler());

					// Animate the camera position adjustment
					googleMap.animateCamera(CameraUpdateFactory.newLatLng(assetLatLng()), (int) (refreshInterval - time)
							> 0 ? (int) (refreshInterval - time) : 1, null);

					// Animate the movement of the assets polyline
					if(tailEnabled)
					{
						// The marker that was hidden at the previous position becomes visible, and
						// a new hidden marker is added at the current one, so the newest point is
						// never drawn over the asset marker.
						tailMarkers.get(tailMarkers.size() - 1).setVisible(true);
						tailMarkers.add(googleMap.addMarker(tailMarkerOptions
								.position(assetLatLng())
								.icon(ServerClient.createSizedMarkerDescriptor(context,
										statusIconRes(asset.location.status), iconSize, iconSize))
								.snippet("Address: " + asset.resolveAddress(context, false) + "\n"
										+ "Status: " + statusText(context, asset.location.status) + "\n"
										+ "Speed: " + asset.location.speed + "\n"
										+ "Date-Time: " + formatDateTime(asset.location.towerPosition == null ?
											asset.location.receivedAt : asset.location.towerTime))));
						LatLng newPosition = assetLatLng();

						LatLngPathEvaluator evaluator = new LatLngPathEvaluator(TrackActivity.this,
								new LatLngInterpolator.LinearLatLngInterpolator());
						// Property.of finds getPoints and setPoints on Polyline from the name
						// "points"; the evaluator produces the intermediate point lists during the
						// animation.
						Property<Polyline, List> property = Property.of(Polyline.class, List.class, "points");
						// The list returned by getPoints gets the new position appended and is
						// used as the target value. The single-value ofObject takes its start
						// value from getPoints, so the new segment appears to grow towards the new
						// point.
						List<LatLng> positions = tailPolylineThin.getPoints();
						positions.add(newPosition);
						ObjectAnimator animatorThin = ObjectAnimator.ofObject(tailPolylineThin,
								property, evaluator, positions);
						positions = tailPolylineThick.getPoints();
						positions.add(newPosition);
						ObjectAnimator animatorThick = ObjectAnimator.ofObject(tailPolylineThick,
								property, evaluator, positions);

						// Both polylines are animated together over refreshInterval, so the thin
						// and thick lines stay in step.
						AnimatorSet set = new AnimatorSet();
						set.play(animatorThin).with(animatorThick);
						set.setDuration(refreshInterval);
						set.start();
					}
					break;

				default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * Sends one parking command (type 1) or security command (type 2) in the background, then
	 * shows the outcome. On success it updates the asset and the matching menu label.
	 */
	public class CommandTask extends AsyncTask<Void, Void, JSONObject>
	{
		/**
		 * Both fields are filled when the task is constructed. The asset is therefore the registry
		 * copy at that moment, and the success branch changes and stores that same object.
		 */
		public final ProgressDialog progressDialog = new ProgressDialog(context);
		public final AssetItem assetData = assetStore.getAsset(assetId);
		public final int commandType;
		public final boolean turnOn;
		public final boolean autoEnable;
		public final boolean snooze;

		public CommandTask(int type, boolean turnOn, boolean autoEnable, boolean snooze)
		{
			this.commandType = type;
			this.turnOn = turnOn;
			this.autoEnable = autoEnable;
			this.snooze = snooze;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.setMessage("Processing command");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... voids)
		{
			// Defaults to 300000 ms and is sent only with a parking-on command that requests auto
			// re-enable.
			long autoTime = preferences.getLong("parking_auto_time", 300000L);
			int commandAssetId = assetData.assetId;

			// The fallback result returned whenever no JSON body is obtained; it starts with the
			// "Unknown Error" message.
			JSONObject errorResult = new JSONObject();
			try
			{
				errorResult.put("error", true);
				errorResult.put("error_msg", "Unknown Error");
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			// For example, type 1 for asset 57 with turnOn false gives "/json/parking/57/off/";
			// any type other than 2 uses the parking path.
			String path = (commandType == 2 ? "/json/security/" : "/json/parking/") + commandAssetId + "/"
					+ (turnOn ? "on/" : "off/");

			// Parking commands carry the auto re-enable or snooze options
			ArrayList<Pair> params = null;
			// Security commands send null parameters. Parking on adds "auto" and "auto_time" only
			// when autoEnable is set, parking off adds "snooze" only when snooze is set, and
			// otherwise the list is empty.
			if(commandType == 1)
			{
				params = new ArrayList<>();
				if(turnOn)
				{
					if(autoEnable)
					{
						params.add(new Pair("auto", Boolean.TRUE));
						params.add(new Pair<>("auto_time", autoTime));
					}
				}
				else if(snooze)
					params.add(new Pair<>("snooze", Boolean.TRUE));
			}

			JSONObject response = ServerClient.sendRequest(context, "https://tracker.example", path, "GET", params);
			try
			{
				String errorMessage;
				// Only a 200 reply whose content type contains "json" returns the parsed body. A
				// 200 reply of any other type gives "Invalid response type", and any other status
				// uses the raw response text as the message.
				if(response.getInt("response_code") == 200)
				{
					if(response.getString("content_type").contains("json"))
						return new JSONObject(response.getString("response"));
					errorMessage = "Invalid response type";
				}
				else
					errorMessage = response.getString("response");
				errorResult.put("error_msg", errorMessage);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			return errorResult;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);
			// The progress dialog is closed first, so it disappears even when the result below
			// cannot be read.
			progressDialog.cancel();
			String message;
			try
			{
				// Success depends on the body's own "error" field. A body without that field
				// throws JSONException, which is only logged, and no dialog is shown.
				if(!result.getBoolean("error"))
				{
					// Type 1 takes the parking branch; any other type is treated as security.
					if(commandType == 1)
					{
						if(turnOn)
						{
							message = "Parking turned on";
							assetData.parkingOn = true;
							parkingLabel.setText(TrackActivity.this.getString(R.string.unpark_asset));
						}
						else
						{
							message = "Parking turned off";
							assetData.parkingOn = false;
							parkingLabel.setText(TrackActivity.this.getString(R.string.park_asset));
						}
					}
					else
					{
						if(turnOn)
						{
							message = "Security turned on";
							assetData.securityOn = true;
							securityLabel.setText(TrackActivity.this.getString(R.string.set_security_off));
						}
						else
						{
							message = "Security turned off";
							assetData.securityOn = false;
							securityLabel.setText(TrackActivity.this.getString(R.string.set_security_on));
						}
					}

					AlertDialog.Builder build = new AlertDialog.Builder(context);
					build.setTitle("Success!");
					build.setMessage(message);
					build.setPositiveButton("OK", new NoOpTrackDialogListener(this));
					build.create().show();

					// Storing the changed asset back lets refreshValues and later button taps see
					// the new parking or security state.
					assetStore.putAsset(assetData.assetId, assetData);
				}
				else
				{
					AlertDialog.Builder build = new AlertDialog.Builder(context);
					build.setTitle("Failure!");
					message = result.getString("error_msg");
					build.setMessage(message);
					build.create().show();
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Offers Bluetooth or Internet for the given command type. Nothing is shown when assetId is
	 * negative.
	 */
	public static void showCommandDialog(final TrackActivity activity, final int cmdType)
	{
		if(activity.assetId >= 0)
		{
			AlertDialog.Builder build = new AlertDialog.Builder(activity.context);
			build.setMessage("Send command using..");
			build.setPositiveButton("Bluetooth", new BluetoothCommandClick(activity, cmdType));
			build.setNegativeButton("Internet", new VerificationMethodClick(activity, cmdType));
			build.show();
		}
	}

	public static void startShareLocation(TrackActivity activity, int type)
	{
		Intent intent = new Intent(activity.context, ShareLocationActivity.class);
		intent.putExtra("location_type", type);
		intent.putExtra("asset_id", activity.assetId);
		activity.startActivity(intent);
	}

	/**
	 * otpOrPass 0 asks for a hidden text password; any other value asks for a numeric OTP. The OK
	 * listener receives the field, the purpose, the kind of secret and the commands.
	 */
	public static void showOtpDialog(TrackActivity activity, int otpPurpose, int otpOrPass, int[] commands)
	{
		final EditText editText = new EditText(activity.context);
		String title = "Please enter OTP.";
		if(otpOrPass == 0)
		{
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			title = "Please enter security password.";
		}
		else
			editText.setInputType(InputType.TYPE_CLASS_NUMBER);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The margins are raw pixel values, not dp, so their on-screen size changes with screen
		// density.
		lp.setMargins(100, 10, 100, 10);
		editText.setLayoutParams(lp);

		AlertDialog.Builder build = new AlertDialog.Builder(activity.context);
		build.setTitle("Verification");
		build.setMessage(title);
		build.setView(editText);
		build.setPositiveButton("OK", new VerificationConfirmListener(activity, editText, otpPurpose, otpOrPass, commands));
		build.setNegativeButton("Cancel", new TrackEmptyDialogListener(activity));
		build.create().show();
	}

	// Turn parking on
	public static void runParkingOn(TrackActivity activity, boolean autoEnable)
	{
		// activity.new ties the task to the given activity, whose fields and views it reads and
		// updates; autoEnable decides whether the auto re-enable parameters are sent.
		activity.new CommandTask(1, true, autoEnable, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	// Turn parking off
	public static void runParkingOff(TrackActivity activity, boolean snooze)
	{
		// snooze decides whether the snooze parameter is added to the off request.
		activity.new CommandTask(1, false, false, snooze).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Requests an OTP for the given purpose, then opens the entry dialog with the same purpose,
	 * secret kind and commands.
	 */
	public class OtpGenerateTask extends AsyncTask<Void, Void, JSONObject>
	{
		public ProgressDialog progressDialog = new ProgressDialog(context);
		public int otpPurpose, otpOrPass;
		public int[] commands;

		public OtpGenerateTask(int otpPurpose, int otpOrPass, int... commands)
		{
			this.otpPurpose = otpPurpose;
			this.otpOrPass = otpOrPass;
			this.commands = commands;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.setMessage("Generating OTP");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... voids)
		{
			return generateOtp(context, otpPurpose, null);
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);
			progressDialog.cancel();
			try
			{
				// A null result closes the progress dialog and shows nothing else. A server error
				// shows its "error_msg" instead of the entry dialog.
				if(result != null)
					if(!result.getBoolean("error"))
						showOtpDialog(TrackActivity.this, otpPurpose, otpOrPass, commands);
					else
					{
						AlertDialog.Builder build = new AlertDialog.Builder(context);
						build.setTitle("OTP generation Failed!");
						build.setMessage(result.getString("error_msg"));
						build.create().show();
					}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posts the entered password or OTP for the current asset and the given request id, then shows
	 * the server's result.
	 */
	public class OtpVerifyTask extends AsyncTask<Void, Void, JSONObject>
	{
		public ProgressDialog progressDialog = new ProgressDialog(context);
		public String secret;
		public int secretType, requestId;

		public OtpVerifyTask(String secret, int secretType, int requestId)
		{
			this.secret = secret;
			this.secretType = secretType;
			this.requestId = requestId;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			progressDialog.setMessage("Processing command");
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected JSONObject doInBackground(Void... voids)
		{
			// secretType 0 sends the value as "password"; any other type sends it as "otp",
			// matching the input kinds used in showOtpDialog.
			String postParamName = secretType == 0 ? "password" : "otp";

			JSONObject errorResult = new JSONObject();
			try
			{
				errorResult.put("error", true);
				errorResult.put("error_msg", "Unknown Error");
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			// For example, asset 57 and request 9 give "/json/otp/perform/3/57/9/".
			String path = "/json/otp/perform/3/" + assetId + "/" + requestId + "/";
			ArrayList<Pair> params = new ArrayList<>();
			// The CSRF token comes from the shared "RenreTia" preferences, and defaults to an
			// empty value when it is not stored.
			params.add(new Pair("csrfmiddlewaretoken",
					context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE).getString("csrftoken_value", "")));
			params.add(new Pair(postParamName, secret));

			JSONObject response = ServerClient.sendRequest(context, "https://tracker.example", path, "POST", params);
			try
			{
				String errorMessage;
				// The reply is handled as in CommandTask: only a 200 reply with a JSON content
				// type returns the parsed body.
				if(response.getInt("response_code") == 200)
				{
					if(response.getString("content_type").contains("json"))
						return new JSONObject(response.getString("response"));
					errorMessage = "Invalid response type";
				}
				else
					errorMessage = response.getString("response");
				errorResult.put("error_msg", errorMessage);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
			return errorResult;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);
			String message = "";
			try
			{
				// A null result leaves the message empty, so the Result dialog below is shown with
				// no text.
				if(result != null)
					if(!result.getBoolean("error"))
						message = result.getString("result");
					else
					{
						message = result.getString("error_msg");
						// On an error, the entry dialog is reopened with purpose 3 and the same
						// request id so the user can enter the secret again; the Result dialog
						// built below is shown after it.
						showOtpDialog(TrackActivity.this, 3, secretType, new int[]{requestId});
					}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}

			progressDialog.cancel();

			AlertDialog.Builder build = new AlertDialog.Builder(context);
			build.setTitle("Result");
			build.setMessage(message);
			build.setPositiveButton("OK", new NoOpTrackClickListener(this));
			AlertDialog dialog = build.create();
			dialog.show();
		}
	}
}
