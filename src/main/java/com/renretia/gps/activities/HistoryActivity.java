/*
 * Shows one asset's recorded positions for a chosen time range on a Google map and replays them
 * step by step. The start or play button runs a FetchHistoryTask. Its background thread requests
 * the range from the tracking service only when no points are loaded, turns the reply into
 * HistoryPoint objects through handleHistoryResponse, and then stays in playRoute for the whole
 * playback. The UI thread and that thread share points, currentIndex, the playing and paused flags
 * and playDelay, with lock held around posting each playback step and around seek-bar jumps.
 * redrawRoute rebuilds the map from the first currentIndex points, and the loaded points, camera
 * and flags are written to the saved state and read back in onCreate so playback can go on after
 * recreation.
 */
package com.renretia.gps.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import app.callbacks.AddMapOverlaysTask;
import app.callbacks.HistoryCancelRunnable;
import app.callbacks.HistoryDateSetListener;
import app.callbacks.HistoryPlaybackRunnable;
import app.callbacks.ShowErrorDialog;
import app.callbacks.UpdateHistoryView;

import app.data.AssetItem;
import app.data.AssetRegistry;
import app.data.MapTypePopup;
import app.data.ServerClient;
import app.data.TrackPoint;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.renretia.gps.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * map stays null until onMapReady, so handleHistoryResponse and the stop button check it, and a
 * route restored in onCreate waits on needsRedraw until the map arrives.
 */
public class HistoryActivity extends AppCompatActivity
implements OnMapReadyCallback {
   public static final int defaultIndex = 0;
   public GoogleMap map;
   public MapView mapView;
   public CameraPosition cameraPosition;
   public ArrayList<Marker> markers;
   public ArrayList<Marker> stopMarkers;
   public ArrayList<Marker> idleMarkers;
   public Polyline primaryRoute;
   public Polyline secondaryRoute;
   public PolylineOptions primaryRouteOptions;
   public PolylineOptions secondaryRouteOptions;
   /**
    * Map type and traffic setting are read from the per-user preferences in onCreate, applied in
    * onMapReady and handed to the layer picker when it is shown.
    */
   public int mapType;
   public boolean trafficEnabled;
   public MapTypePopup mapLayerPicker;
   public FloatingActionButton mapLayerButton;
   public Marker startMarker;
   public Marker endMarker;
   public LatLngBounds routeBounds;
   public SeekBar progressControl;
   public AppCompatTextView playPauseButton;
   public AppCompatTextView stopButton;
   public AppCompatTextView slowButton;
   public AppCompatTextView fastButton;
   public AppCompatTextView durationText;
   public AppCompatTextView assetNameText;
   public AppCompatTextView dateTimeText;
   public AppCompatTextView speedText;
   public AppCompatTextView avgSpeedText;
   public AppCompatTextView maxSpeedText;
   public AppCompatTextView distanceText;
   public AppCompatTextView totalDistanceText;
   public AppCompatTextView addressText;
   public SwitchCompat singleStopSwitch;
   public SwitchCompat routeMapSwitch;
   public View time1hButton;
   public View time6hButton;
   public View time12hButton;
   public View time1dButton;
   public View time2dButton;
   public View timeCustomButton;
   public View historyDataWrapper;
   public View historyControlWrap;
   public ExtendedFloatingActionButton startButton;
   public Context context;
   public int assetId;
   public AssetItem asset;
   public long startTime;
   /**
    * Loaded route in server order. It is null before any load and after the stop button, and the
    * fetch task requests data only while it is null or empty, so a new time range takes effect
    * only after a stop.
    */
   public ArrayList<HistoryPoint> points;
   public long endTime;
   public FetchHistoryTask fetchTask;
   /**
    * Seek-bar position kept across recreation: it is saved, restored and set on the seek bar in
    * onCreate.
    */
   public int progress;
   /**
    * Number of points redrawRoute draws, from 0 up to points.size(); the seek bar sets it, and the
    * playback loop stops once it reaches the point count.
    */
   public int currentIndex;
   public int smallIconPx;
   public int largeIconPx;
   /**
    * Small flat marker icons indexed by point status; onCreate fills indexes 0 to 4.
    */
   public BitmapDescriptor[] markerIcons;
   /**
    * True from the start of the fetch task's background work until playback ends or the stop
    * button is tapped; a cancel from onStop leaves it true so that onStart can resume.
    */
   public boolean playing = false;
   /**
    * While true, the playback loop keeps polling without posting steps; onPause sets it and
    * onResume recomputes it from resumeWhenVisible.
    */
   public boolean paused = false;
   /**
    * The user's own play or pause choice, kept apart from paused so that returning to the screen
    * restores that choice rather than the pause that onPause forced.
    */
   public boolean resumeWhenVisible = true;
   /**
    * Milliseconds the playback loop sleeps after each step. The fast and slow buttons halve or
    * double it, so from 1024 it moves through powers of two between 32 and 32768.
    */
   public int playDelay = 1024;
   /**
    * Held by the playback loop while it posts a step, and by the seek-bar listener while it moves
    * currentIndex and redraws.
    */
   public final Object lock = new Object();
   /**
    * Set in onCreate when points were restored, because the map does not exist yet; onMapReady
    * redraws and then clears it.
    */
   public boolean needsRedraw = false;
   /**
    * Integer speed figures from the latest fetch: the mean over points with a speed above zero,
    * and the highest speed, both truncated.
    */
   public int avgSpeed = 0;
   public int maxSpeed = 0;
   /**
    * Baselines that buildSnippet subtracts from a point's stop, idle and moving counters.
    * buildSnippet overwrites them on each call but sometimes keeps an earlier value, so a snippet
    * depends on the order of calls.
    */
   public long stopTimeOffset = 0L;
   public long idleTimeOffset = 0L;
   public long movingTimeOffset = 0L;

   /**
    * Runs on the fetch task's background thread with the normalised reply from doInBackground, and
    * a null reply does nothing. Code 200 appends one HistoryPoint per record to context.points and
    * tracks the bounding box and speeds. With the single-stop switch on, it also collapses each
    * run of halt records at one spot into one point with a numbered STOP or IDLE marker. Map work
    * is posted to the UI thread, and code 2 and other failures post an error dialog.
    */
   public static void handleHistoryResponse(HistoryActivity context, JSONObject jsonResponse) throws JSONException {
      if (jsonResponse != null) {
         if (jsonResponse.getInt("response_code") == 200) {
            ArrayList stopMarkers = new ArrayList();
            ArrayList idleMarkers = new ArrayList();
            // Each extreme starts at the opposite limit, so the first point sets all four.
            double maxLat = -90.0D;
            double maxLng = -180.0D;
            double minLat = 90.0D;
            double minLng = 180.0D;
            JSONArray locationData = jsonResponse.getJSONArray("data");
            int activeCount = 0;
            int stopCount = 0;
            int idleCount = 0;
            // Each fetch's speeds come from its own points only.
            context.avgSpeed = 0;
            context.maxSpeed = 0;

            for(int i = 0; i < locationData.length(); ++i) {
               JSONObject d = locationData.getJSONObject(i);
               // HistoryPoint is an inner class, so it is created through the activity instance.
               HistoryPoint p = context.new HistoryPoint();
               JSONObject latlng = d.getJSONObject("latlng");
               double lat = latlng.getDouble("lat");
               double lng = latlng.getDouble("lng");
               // A missing status counts as 0, which none of the halt branches below matches.
               if (d.has("status")) {
                  p.status = d.getInt("status");
               } else {
                  p.status = 0;
               }

               p.position = new LatLng(lat, lng);
               p.address = d.optString("address", "");
               // Timestamps arrive in seconds and are kept in milliseconds, e.g. 1700 becomes
               // 1700000.
               p.receivedAt = d.getLong("timestamp") * 1000L;
               p.bearing = d.getDouble("course");
               p.speed = d.getDouble("speed");
               // power, idle, stop, move and dis are optional; an absent key leaves that field as
               // the new point had it.
               if (d.has("power")) {
                  p.ignitionOn = d.getBoolean("power");
               }

               if (d.has("idle")) {
                  p.idleTime = d.getLong("idle");
               }

               if (d.has("stop")) {
                  p.stopTime = d.getLong("stop");
               }

               if (d.has("move")) {
                  p.movingTime = d.getLong("move");
               }

               if (d.has("dis")) {
                  p.distanceTravelled = d.getDouble("dis");
               }

               context.points.add(p);
               if (maxLat < p.position.latitude) {
                  maxLat = p.position.latitude;
               }

               if (minLat > p.position.latitude) {
                  minLat = p.position.latitude;
               }

               if (maxLng < p.position.longitude) {
                  maxLng = p.position.longitude;
               }

               if (minLng > p.position.longitude) {
                  minLng = p.position.longitude;
               }

               // Only moving points enter the average. The running sum is cut to int on every add,
               // e.g. 10 plus 2.7 stores 12, and it is divided by activeCount after the loop.
               if (p.speed > 0.0D) {
                  context.avgSpeed = (int)(context.avgSpeed + p.speed);
                  ++activeCount;
               }

               // The comparison uses the double, but the value stored is truncated, so 80.9 is
               // kept as 80.
               if (context.maxSpeed < p.speed) {
                  context.maxSpeed = (int)p.speed;
               }

               // In route-map mode the whole route goes into the polyline options here; the merged
               // records skipped below share this position, so the line loses no shape.
               if (context.routeMapSwitch.isChecked()) {
                  context.primaryRouteOptions.add(p.position);
                  context.secondaryRouteOptions.add(p.position);
               }

               // Without the single-stop switch, every record stays a plain point and no halt
               // markers are made.
               if (!context.singleStopSwitch.isChecked()) {
                  continue;
               }

               // Only statuses 1 to 3 are halts: 1 is a stop, and 2 and 3 are idle.
               if (1 > p.status || p.status > 3) {
                  continue;
               }

               // Skip the following records of the same halt at the same position; the outer loop continues after them.
               ++i;
               JSONObject ds;
               // The run goes on while the next record has the same halt kind, stop with stop or
               // idle with idle, where 2 and 3 count as one kind, and exactly the same latitude
               // and longitude as p. A missing status reads as 0 and ends the run.
               for(; i < locationData.length(); ++i) {
                  ds = locationData.getJSONObject(i);
                  int status = ds.optInt("status", 0);
                  if (p.status < 1 || p.status == 1 && p.status != status || p.status > 3 || 2 <= p.status && p.status <= 3 && (status < 2 || 3 < status) || lat != ds.getJSONObject("latlng").getDouble("lat") || lng != ds.getJSONObject("latlng").getDouble("lng")) {
                     break;
                  }
               }

               // Steps back to the last record of the run, so ds is that record and the outer ++i
               // resumes at the record that broke the run. For example, with records 4 to 6 a stop
               // at one spot and record 7 elsewhere, the inner loop breaks at 7, i becomes 6 and
               // the outer loop next reads 7. If p is the last record, ds is p itself and the
               // durations come out 0.
               --i;
               ds = locationData.getJSONObject(i);
               // p is already appended, so the point before it is second from the end; this is
               // null when p is the first point.
               HistoryPoint previousPoint = null;
               if (context.points.size() > 1) {
                  previousPoint = context.points.get(context.points.size() - 2);
               }

               if (p.status == 1) {
                  // The stop length is the stop counter of the run's last record minus p's own. A
                  // missing counter falls back to p's, giving 0. For example, 1200 on p and 1500
                  // on the last record give 300.
                  p.stopDuration = ds.optLong("stop", p.stopTime) - p.stopTime;
                  // A stop is marked only when it lasted and p is not the first point; stopCount
                  // numbers the markers from 1.
                  if (p.stopDuration > 0L && context.points.size() > 1) {
                     ++stopCount;
                     p.stopLabel = stopCount;
                     String title = "STOP-" + stopCount;
                     String markerSnippet = context.buildSnippet(previousPoint, p);
                     MarkerOptions options = (new MarkerOptions()).title(title).position(p.position).anchor(0.5F, 1.0F).snippet(markerSnippet).icon(BitmapDescriptorFactory.fromBitmap(context.createHistoryMarkerBitmap(p)));
                     stopMarkers.add(options);
                  }
               } else {
                  // An idle run is marked only when its length exceeds 60000, and unlike stops
                  // this also holds for the first point.
                  p.idleDuration = ds.optLong("idle", p.idleTime) - p.idleTime;
                  if (p.idleDuration > 60000L) {
                     // Increments the count and stores the new value as p's label in one step.
                     idleCount = p.idleLabel = idleCount + 1;
                     String title = "IDLE-" + idleCount;
                     String markerSnippet = context.buildSnippet(previousPoint, p);
                     MarkerOptions options = (new MarkerOptions()).title(title).position(p.position).anchor(0.5F, 1.0F).snippet(markerSnippet).icon(BitmapDescriptorFactory.fromBitmap(context.createHistoryMarkerBitmap(p)));
                     idleMarkers.add(options);
                  }
               }
            }

            if (context.points.size() > 0) {
               // The last point gets the end marker instead of a halt marker.
               HistoryPoint point = context.points.get(context.points.size() - 1);
               // Labels are set only when a marker is added, and the last point's marker is the
               // last one added to its list, so removing the tail drops exactly that marker.
               if (point.stopLabel > 0) {
                  stopMarkers.remove(stopMarkers.size() - 1);
               }

               if (point.idleLabel > 0) {
                  idleMarkers.remove(idleMarkers.size() - 1);
               }

               point.idleLabel = 0;
               point.stopLabel = 0;
               LatLng southwest = new LatLng(minLat, minLng);
               LatLng northeast = new LatLng(maxLat, maxLng);
               // routeBounds is set only when at least one point arrived.
               context.routeBounds = new LatLngBounds(southwest, northeast);
            }

            if (activeCount > 0) {
               // Integer division, e.g. a sum of 125 over 4 moving points gives 31.
               context.avgSpeed /= activeCount;
            }

            // These halt MarkerOptions are used only in route-map mode and only once the map
            // exists; otherwise redrawRoute shows halts through each point's labels.
            if (context.routeMapSwitch.isChecked() && context.map != null && context.points.size() > 0) {
               context.runOnUiThread(new AddMapOverlaysTask(context, stopMarkers, idleMarkers));
            }
         } else if (jsonResponse.getInt("response_code") == 2) {
            // Code 2 is what doInBackground sets when the server reports an AUTH error.
            context.runOnUiThread(new ShowErrorDialog(context, "Authentication failed! Login again."));
         } else {
            // getString throws JSONException if error_msg is absent, and the caller catches and
            // logs it.
            String msg = jsonResponse.getString("error_msg");
            context.runOnUiThread(new ShowErrorDialog(context, msg));
         }
      }

   }

   /**
    * Runs on the fetch task's background thread and blocks it for the whole playback. Each step is
    * posted to the UI thread, and the loop ends when playing turns false, the index reaches the
    * end or the task is cancelled.
    */
   public static void playRoute(HistoryActivity context) {
      try {
         Thread.sleep(1000L);
      } catch (InterruptedException e) {
         // cancel(true), from the stop button or onStop, ends the playback here and in the loop,
         // leaving playing as it is: onStart plays on from currentIndex.
         e.printStackTrace();
         return;
      }

      // No points, e.g. after a failed or empty fetch, skips the loop and goes straight to
      // clearing playing.
      if (context.points != null && context.points.size() != 0) {
         context.runOnUiThread(new UpdateHistoryView(context));

         // This loop never changes currentIndex itself, so it runs until currentIndex reaches the
         // point count, playing is cleared or an interrupt arrives.
         while(context.playing && context.currentIndex < context.points.size()) {
            try {
               // While paused, the loop polls every 500 ms, so a resume takes effect within half a
               // second.
               if (context.paused) {
                  Thread.sleep(500L);
               } else {
                  synchronized(context.lock) {
                     context.runOnUiThread(new HistoryPlaybackRunnable(context));
                  }

                  // playDelay is read anew for every step, so the fast and slow buttons change the
                  // pace from the next step on.
                  Thread.sleep(context.playDelay);
               }
            } catch (Exception e) {
               // Any exception here is logged, and the loop carries on unless it is an interrupt.
               e.printStackTrace();
               if (e instanceof InterruptedException) {
                  return;
               }
            }
         }

         int index = context.currentIndex;
         if (index > 0) {
            context.currentIndex = index - 1;
         } else {
            index = 0;
         }

         context.currentIndex = index;
      }

      // Reached on every path but a cancel, so a finished or empty playback always leaves playing
      // false.
      context.playing = false;
   }

   /**
    * which selects the field: 0 opens on startTime and any other value on endTime. Both are in
    * seconds while the calendar takes milliseconds. show returns at once, and the chosen date
    * reaches HistoryDateSetListener later.
    */
   public static void showDatePicker(HistoryActivity activity, int which) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis((which == 0 ? activity.startTime : activity.endTime) * 1000L);
      DatePickerDialog dialog = new DatePickerDialog(activity.context, new HistoryDateSetListener(activity, which), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
      dialog.setTitle(which == 0 ? "Start Date" : "End Date");
      dialog.show();
   }

   /**
    * Both icon helpers set the text and the top drawable together, so the button's label and
    * picture change as one.
    */
   public final void showPauseIcon() {
      this.playPauseButton.setText(this.getString(R.string.pause));
      this.playPauseButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this.context, R.drawable.ic_pause_circle_filled_blue_24dp), null, null);
   }

   public final void showPlayIcon() {
      this.playPauseButton.setText(this.getString(R.string.play));
      this.playPauseButton.setCompoundDrawablesWithIntrinsicBounds(null, AppCompatResources.getDrawable(this.context, R.drawable.ic_play_circle_filled_blue_24dp), null, null);
   }

   /**
    * Renders a halt marker. The layout is inflated with a background chosen by status and a label
    * of stopLabel for status 1, idleLabel otherwise. measure(0, 0) passes an unspecified size so
    * the view takes its natural size, and the view is laid out at that size and captured through
    * the drawing cache.
    */
   public final Bitmap createHistoryMarkerBitmap(HistoryPoint p) {
      View markerView = this.getLayoutInflater().inflate(R.layout.custom_history_marker, null);
      markerView.setBackground(ServerClient.getDrawableCompat(this.context, ServerClient.statusIconRes(p.status)));
      TextView label = markerView.findViewById(R.id.custom_history_marker_text);
      label.setText(String.valueOf(p.status == 1 ? p.stopLabel : p.idleLabel));
      markerView.measure(0, 0);
      markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
      markerView.setDrawingCacheEnabled(true);
      markerView.buildDrawingCache();
      return markerView.getDrawingCache();
   }

   /**
    * Builds the info-window text for p, using refPoint, the point before it, to find where the
    * current halt or movement began. When p's status differs from refPoint's, the baseline for p's
    * kind is refPoint's counter; when they match, the baseline from an earlier call is kept. The
    * other two baselines are set to p's own counters, so those phases read as zero. For example, a
    * moving refPoint with stopTime 1000 and a stop p with stopTime 1300 and no stored stopDuration
    * give a stoppage of 300.
    */
   public final String buildSnippet(HistoryPoint refPoint, HistoryPoint p) {
      if (refPoint != null) {
         if (p.status == 1) {
            if (refPoint.status != 1) {
               this.stopTimeOffset = refPoint.stopTime;
            }

            this.idleTimeOffset = p.idleTime;
            this.movingTimeOffset = p.movingTime;
         } else if (p.status == 2 || p.status == 3) {
            if (refPoint.status != 2 && refPoint.status != 3) {
               this.idleTimeOffset = refPoint.idleTime;
            }

            this.stopTimeOffset = p.stopTime;
            this.movingTimeOffset = p.movingTime;
         } else if (p.status == 4) {
            if (refPoint.status != 4) {
               this.movingTimeOffset = refPoint.movingTime;
            }

            this.stopTimeOffset = p.stopTime;
            this.idleTimeOffset = p.idleTime;
         } else {
            this.stopTimeOffset = p.stopTime;
            this.idleTimeOffset = p.idleTime;
            this.movingTimeOffset = p.movingTime;
         }
      } else {
         this.stopTimeOffset = p.stopTime;
         this.idleTimeOffset = p.idleTime;
         this.movingTimeOffset = p.movingTime;
      }

      // A merged halt length from handleHistoryResponse takes precedence; the counter difference
      // is used only when none was stored.
      long stopDuration = p.stopDuration;
      long idleDuration = p.idleDuration;
      if (stopDuration == 0L) {
         stopDuration = p.stopTime - this.stopTimeOffset;
      }

      if (idleDuration == 0L) {
         idleDuration = p.idleTime - this.idleTimeOffset;
      }

      String snippet = "Date-Time: " + ServerClient.formatDateTime(p.receivedAt);
      snippet += "\nSpeed: " + p.speed;
      snippet += "\nAddress: " + p.address;
      // Distance counts from the first loaded point, so points must not be empty. The difference
      // is divided by 1000 and rounded to 3 places, e.g. 12000 and 15500 give 3.5.
      snippet += "\nDistance Traveled: " + ServerClient.roundTo((p.distanceTravelled - this.points.get(0).distanceTravelled) / 1000.0D, 3) + " Km";
      // Each duration line appears only when it is positive.
      if (stopDuration > 0L) {
         snippet += "\n\nStoppage Duration: " + ServerClient.formatDuration(stopDuration);
      }

      if (idleDuration > 0L) {
         snippet += "\n\nIdle Duration: " + ServerClient.formatDuration(idleDuration);
      }

      if (p.movingTime - this.movingTimeOffset > 0L) {
         snippet += "\n\nMoving Duration: " + ServerClient.formatDuration(p.movingTime - this.movingTimeOffset);
      }

      // Totals count from the first point and add any merged halt length, since merging kept only
      // the first record's counters. For example, first 1000, p.stopTime 5000 and p.stopDuration
      // 600 give 4600.
      snippet += "\nTotal Stop Time: " + ServerClient.formatDuration(p.stopTime - this.points.get(0).stopTime + p.stopDuration);
      snippet += "\nTotal Idle Time: " + ServerClient.formatDuration(p.idleTime - this.points.get(0).idleTime + p.idleDuration);
      snippet += "\nTotal Moving Time: " + ServerClient.formatDuration(p.movingTime - this.points.get(0).movingTime);
      return snippet;
   }

   /**
    * A PolylineOptions keeps every point added to it, so each redraw and each stop starts from
    * fresh options, or the new line would repeat the old points. Two lines of width 4 and 3, in
    * two blues, trace the same points.
    */
   public final void initRouteOptions() {
      this.primaryRouteOptions = new PolylineOptions().width(4.0F).color(Color.argb(255, 0, 145, 207));
      this.secondaryRouteOptions = new PolylineOptions().width(3.0F).color(Color.argb(255, 1, 179, 255));
   }

   /**
    * Rebuilds the map for the first currentIndex points. It needs points, an asset and a
    * currentIndex no larger than the point count, and it clears the whole map first, so every
    * marker and line shown comes from this call. Point 0 uses the start marker, and the last
    * point, once reached, uses the end marker.
    */
   public final void redrawRoute() {
      if (this.points.size() != 0 && this.points.size() >= this.currentIndex && this.asset != null) {
         this.map.clear();
         if (this.secondaryRoute != null) {
            this.secondaryRoute.remove();
            this.primaryRoute.remove();
         }

         if (this.markers != null) {
            Iterator<Marker> iterator = this.markers.iterator();

            while(iterator.hasNext()) {
               Marker m = iterator.next();
               m.remove();
            }
         }

         this.initRouteOptions();
         this.startMarker = this.addStartMarker();
         this.endMarker = this.addEndMarker();
         this.markers = new ArrayList<>();

         // markers is filled in point order, so markers.get(i) belongs to points.get(i).
         for(int i = 0; i < this.currentIndex; ++i) {
            HistoryPoint p = this.points.get(i);
            HistoryPoint q = null;
            if (i > 0) {
               q = this.points.get(i - 1);
            }

            // Outside route-map mode the line covers only the points played so far; in route-map
            // mode the full route is added after this loop instead.
            if (!this.routeMapSwitch.isChecked()) {
               this.secondaryRouteOptions.add(p.position);
               this.primaryRouteOptions.add(p.position);
            }

            Marker m;
            if (i == 0) {
               m = this.startMarker;
            } else if (i == this.points.size() - 1) {
               m = this.endMarker;
            } else {
               // The snippet is built with q, the previous point, and buildSnippet's baselines
               // carry from one iteration to the next.
               MarkerOptions markerOptions = (new MarkerOptions()).position(p.position).title(this.asset.assetName).snippet(this.buildSnippet(q, p)).icon(this.markerIcons[p.status]).anchor(0.5F, 0.5F).flat(true);
               m = this.map.addMarker(markerOptions);
               // Halt points swap the small flat status dot for their numbered bitmap, upright and
               // unrotated.
               if (p.stopLabel > 0 || p.idleLabel > 0) {
                  BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(this.createHistoryMarkerBitmap(p));
                  m.setIcon(icon);
                  m.setFlat(false);
                  m.setRotation(0.0F);
               }
            }

            this.markers.add(i, m);
         }

         if (this.routeMapSwitch.isChecked()) {
            Iterator<HistoryPoint> iterator = this.points.iterator();

            while(iterator.hasNext()) {
               TrackPoint p = iterator.next();
               this.secondaryRouteOptions.add(p.position);
               this.primaryRouteOptions.add(p.position);
            }
         }

         this.primaryRoute = this.map.addPolyline(this.primaryRouteOptions);
         this.secondaryRoute = this.map.addPolyline(this.secondaryRouteOptions);
         this.mapView.invalidate();
      }
   }

   /**
    * A positive duration in seconds sets the range to end now; zero or less keeps the current
    * times and only refreshes the text and the highlight. For example, 3600 with a clock of 10000
    * seconds gives 6400 to 10000. Every range button is greyed before the tapped view is
    * highlighted.
    */
   @SuppressLint({"SetTextI18n"})
   public final void selectTimeRange(long duration, View view) {
      if (duration > 0L) {
         this.endTime = System.currentTimeMillis() / 1000L;
         this.startTime = this.endTime - duration;
      }

      this.durationText.setText("From " + ServerClient.formatDateTime(this.startTime * 1000L) + " to " + ServerClient.formatDateTime(this.endTime * 1000L));
      this.time1hButton.setBackground(ServerClient.getDrawableCompat(this.context, R.drawable.bg_rounded_box_grey));
      this.time6hButton.setBackground(ServerClient.getDrawableCompat(this.context, R.drawable.bg_rounded_box_grey));
      this.time12hButton.setBackground(ServerClient.getDrawableCompat(this.context, R.drawable.bg_rounded_box_grey));
      this.time1dButton.setBackground(ServerClient.getDrawableCompat(this.context, R.drawable.bg_rounded_box_grey));
      this.time2dButton.setBackground(ServerClient.getDrawableCompat(this.context, R.drawable.bg_rounded_box_grey));
      this.timeCustomButton.setBackground(ServerClient.getDrawableCompat(this.context, R.drawable.bg_rounded_box_grey));
      view.setBackground(ServerClient.getDrawableCompat(this.context, R.drawable.bg_rounded_box_primary));
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_history);
      this.context = this;
      this.smallIconPx = ServerClient.dpToPx(this, 8);
      this.largeIconPx = ServerClient.dpToPx(this.context, 32);
      this.markerIcons = new BitmapDescriptor[6];

      for(int status = 0; status < 5; ++status) {
         this.markerIcons[status] = ServerClient.createSizedMarkerDescriptor(this.context, ServerClient.statusIconRes(status), this.smallIconPx, this.smallIconPx);
      }

      this.markers = new ArrayList<>();
      this.stopMarkers = new ArrayList<>();
      this.idleMarkers = new ArrayList<>();
      this.initRouteOptions();
      // A pending task is ready so that onStart can start playback right after a restore.
      this.fetchTask = new FetchHistoryTask();
      BottomSheetBehavior.from(this.findViewById(R.id.history_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
      this.historyDataWrapper = this.findViewById(R.id.history_data_wrapper);
      this.assetNameText = this.findViewById(R.id.asset_name);
      this.dateTimeText = this.findViewById(R.id.date_time);
      this.speedText = this.findViewById(R.id.history_speed);
      this.avgSpeedText = this.findViewById(R.id.history_avg_speed);
      this.maxSpeedText = this.findViewById(R.id.history_max_speed);
      this.distanceText = this.findViewById(R.id.history_distance);
      this.totalDistanceText = this.findViewById(R.id.history_total_distance);
      this.addressText = this.findViewById(R.id.history_address);
      this.historyControlWrap = this.findViewById(R.id.history_control_wrap);
      this.singleStopSwitch = this.findViewById(R.id.single_stop_control);
      this.routeMapSwitch = this.findViewById(R.id.route_map_control);
      // Restoring: every field written in onSaveInstanceState is read back under the same key, and
      // point fields come as parallel arrays indexed by point.
      if (savedInstanceState != null) {
         this.assetId = savedInstanceState.getInt("asset_id");
         this.startTime = savedInstanceState.getLong("startDateTime");
         this.endTime = savedInstanceState.getLong("endDateTime");
         if (savedInstanceState.getBoolean("locations_saved")) {
            this.points = new ArrayList<>();
            long[] timestamps = savedInstanceState.getLongArray("locations.timestamps");
            double[] lats = savedInstanceState.getDoubleArray("locations.lats");
            double[] lngs = savedInstanceState.getDoubleArray("locations.lngs");
            int[] statuses = savedInstanceState.getIntArray("locations.statuses");
            double[] courses = savedInstanceState.getDoubleArray("locations.courses");
            boolean[] powers = savedInstanceState.getBooleanArray("locations.powers");
            double[] speeds = savedInstanceState.getDoubleArray("locations.speeds");
            String[] addresses = savedInstanceState.getStringArray("locations.addresses");
            long[] idleTimes = savedInstanceState.getLongArray("locations.idleTimes");
            long[] stopTimes = savedInstanceState.getLongArray("locations.stopTimes");
            long[] movingTimes = savedInstanceState.getLongArray("locations.workingTimes");
            long[] stopDurations = savedInstanceState.getLongArray("locations.stopTimeDeltas");
            long[] idleDurations = savedInstanceState.getLongArray("locations.idleTimeDeltas");
            int[] stopLabels = savedInstanceState.getIntArray("locations.stopHaltCounts");
            int[] idleLabels = savedInstanceState.getIntArray("locations.idleHaltCounts");
            double[] distancesTravelled = savedInstanceState.getDoubleArray("locations.distancesTraveled");

            // A missing timestamp array gives an empty but non-null list, and each other missing
            // array falls back to zero, false or null for its field.
            for(int i = 0; i < (timestamps != null ? timestamps.length : 0); ++i) {
               HistoryPoint p = new HistoryPoint();
               p.receivedAt = timestamps[i];
               p.position = new LatLng(lats != null ? lats[i] : 0.0D, lngs != null ? lngs[i] : 0.0D);
               p.status = statuses != null ? statuses[i] : 0;
               p.bearing = courses != null ? courses[i] : 0.0D;
               p.ignitionOn = powers != null && powers[i];
               p.speed = speeds != null ? speeds[i] : 0.0D;
               p.address = addresses != null ? addresses[i] : null;
               p.idleTime = idleTimes != null ? idleTimes[i] : 0L;
               p.stopTime = stopTimes != null ? stopTimes[i] : 0L;
               p.movingTime = movingTimes != null ? movingTimes[i] : 0L;
               p.stopDuration = stopDurations != null ? stopDurations[i] : 0L;
               p.idleDuration = idleDurations != null ? idleDurations[i] : 0L;
               p.stopLabel = stopLabels != null ? stopLabels[i] : 0;
               p.idleLabel = idleLabels != null ? idleLabels[i] : 0;
               p.distanceTravelled = distancesTravelled != null ? distancesTravelled[i] : 0.0D;
               this.points.add(p);
               // Bounds are rebuilt from the points, for the route map once playback resumes.
               this.routeBounds = i == 0 ? new LatLngBounds(p.position, p.position) : this.routeBounds.including(p.position);
            }
         }

         // Camera keys are absent when the map was not ready at save time, and the defaults then
         // give a camera at 0, 0 with zoom 0.
         float bearing = savedInstanceState.getFloat("cameraPosition.bearing", 0.0F);
         double lat = savedInstanceState.getDouble("cameraPosition.lat", 0.0D);
         double lng = savedInstanceState.getDouble("cameraPosition.lng", 0.0D);
         float tilt = savedInstanceState.getFloat("cameraPosition.tilt", 0.0F);
         float zoom = savedInstanceState.getFloat("cameraPosition.zoom", 0.0F);
         LatLng target = new LatLng(lat, lng);
         this.cameraPosition = CameraPosition.builder().bearing(bearing).target(target).tilt(tilt).zoom(zoom).build();
         // Playback state comes back as saved, so onStart can resume a playback that was running.
         this.currentIndex = savedInstanceState.getInt("current");
         this.playing = savedInstanceState.getBoolean("is_playing");
         this.resumeWhenVisible = savedInstanceState.getBoolean("resume_paused");
         this.progress = savedInstanceState.getInt("progress");
         this.playDelay = savedInstanceState.getInt("play_delay");
         this.avgSpeed = savedInstanceState.getInt("avgSpeed");
         this.maxSpeed = savedInstanceState.getInt("maxSpeed");
         this.singleStopSwitch.setChecked(savedInstanceState.getBoolean("singleStop"));
         this.routeMapSwitch.setChecked(savedInstanceState.getBoolean("routeMap"));
         // The map is not ready yet, so loaded points are redrawn in onMapReady.
         this.needsRedraw = this.points != null;
      } else {
         // Without an asset_id extra the id is -1 and asset stays null, which keeps redrawRoute
         // from drawing.
         this.assetId = this.getIntent().getIntExtra("asset_id", -1);
         // Both ends start at now, in seconds; the selectTimeRange call below turns that into the
         // last hour.
         this.endTime = this.startTime = System.currentTimeMillis() / 1000L;
         this.progress = 0;
      }

      if (this.assetId >= 0) {
         this.asset = AssetRegistry.getInstance().getAsset(this.assetId);
      }

      this.time1hButton = this.findViewById(R.id.history_time_1h);
      this.time1hButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            HistoryActivity.this.selectTimeRange(3600L, view);
         }
      });
      this.time6hButton = this.findViewById(R.id.history_time_6h);
      this.time6hButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            HistoryActivity.this.selectTimeRange(21600L, view);
         }
      });
      this.time12hButton = this.findViewById(R.id.history_time_12h);
      this.time12hButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            HistoryActivity.this.selectTimeRange(43200L, view);
         }
      });
      this.time1dButton = this.findViewById(R.id.history_time_1d);
      this.time1dButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            HistoryActivity.this.selectTimeRange(86400L, view);
         }
      });
      this.time2dButton = this.findViewById(R.id.history_time_2d);
      this.time2dButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            HistoryActivity.this.selectTimeRange(172800L, view);
         }
      });
      this.timeCustomButton = this.findViewById(R.id.history_time_custom);
      this.timeCustomButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // show does not block, so both selectTimeRange calls keep the current times and run
            // before any date is picked; they refresh the text and highlight the custom button.
            HistoryActivity.this.selectTimeRange(0L, view);
            HistoryActivity.showDatePicker(HistoryActivity.this, 0);
            HistoryActivity.this.selectTimeRange(-1L, view);
         }
      });
      this.durationText = this.findViewById(R.id.history_duration_text);
      // A new screen defaults to the last hour; a restored one keeps its saved times, but the 1h
      // button is the one highlighted.
      this.selectTimeRange(savedInstanceState == null ? 3600L : 0L, this.time1hButton);
      this.startButton = this.findViewById(R.id.history_start);
      this.startButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            HistoryActivity activity = HistoryActivity.this;
            // An AsyncTask can execute only once, so a finished task is replaced before starting
            // and a tap while it still runs is ignored.
            if (activity.fetchTask == null || activity.fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
               activity.fetchTask = activity.new FetchHistoryTask();
            } else if (activity.fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
               return;
            }

            // In route-map mode the fetched route is shown whole, so playback starts paused with
            // the play icon, and resumeWhenVisible is false so that onResume keeps it paused.
            if (activity.routeMapSwitch.isChecked()) {
               activity.paused = true;
               activity.resumeWhenVisible = false;
               activity.showPlayIcon();
            }

            // The pool executor is used because this task blocks its thread for the whole
            // playback.
            activity.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         }
      });
      this.progressControl = this.findViewById(R.id.progress_control);
      this.progressControl.setThumb(AppCompatResources.getDrawable(this.context, R.drawable.ic_radio_button_checked_blue_24dp));
      this.progressControl.setProgress(this.progress);
      this.progressControl.invalidate();
      this.progressControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekbar, int progress, boolean userInitiated) {
            HistoryActivity activity = HistoryActivity.this;
            // Only user drags move the playback; progress set from code, as by the stop button, is
            // ignored.
            if (userInitiated && activity.points != null) {
               synchronized(activity.lock) {
                  // Progress is read as parts of 10000 of the last index, with integer division.
                  // For example, 21 points at progress 5000 give 20 * 5000 / 10000 = 10.
                  activity.currentIndex = (activity.points.size() - 1) * progress / 10000;
                  activity.redrawRoute();
               }
            }

         }

         @Override
         public void onStartTrackingTouch(SeekBar seekbar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekbar) {
         }
      });
      this.playPauseButton = this.findViewById(R.id.history_play_pause);
      // After a restore the icon follows the saved playing and resumeWhenVisible; a fresh screen
      // has playing false and shows play.
      if (this.playing && this.resumeWhenVisible) {
         this.paused = false;
         this.showPauseIcon();
      } else {
         this.showPlayIcon();
      }

      this.playPauseButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            HistoryActivity activity = HistoryActivity.this;
            // The task fetches only when no points are loaded; otherwise it replays the loaded points.
            if (!activity.playing) {
               // A finished task is replaced, while a pending one, such as the one made in
               // onCreate, is started as it is.
               if (activity.fetchTask == null || activity.fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
                  activity.fetchTask = activity.new FetchHistoryTask();
               } else if (activity.fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
                  // A task still running, e.g. one just stopped, cannot be executed again.
                  return;
               }

               activity.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
               activity.showPauseIcon();
            } else {
               // While playing, the button only toggles pause, and resumeWhenVisible records that
               // choice for onResume.
               activity.paused = !activity.paused;
               activity.resumeWhenVisible = !activity.paused;
               if (activity.paused) {
                  activity.showPlayIcon();
                  return;
               }

               activity.showPauseIcon();
            }

         }
      });
      this.stopButton = this.findViewById(R.id.history_stop);
      this.stopButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            HistoryActivity activity = HistoryActivity.this;
            // Cancelling interrupts the background thread, which ends playRoute.
            if (activity.fetchTask != null && activity.fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
               activity.fetchTask.cancel(true);
            }

            activity.historyDataWrapper.setVisibility(View.GONE);
            activity.historyControlWrap.setVisibility(View.VISIBLE);
            // Clearing points makes the next play or start fetch again, and resetting currentIndex
            // and the seek bar starts any new playback from the first point.
            activity.playing = false;
            activity.paused = false;
            activity.resumeWhenVisible = true;
            activity.points = null;
            activity.currentIndex = 0;
            activity.progressControl.setProgress(0);
            activity.progressControl.invalidate();
            activity.showPlayIcon();
            // Map overlays can exist only once the map is ready.
            if (activity.map != null) {
               activity.map.clear();
               if (activity.secondaryRoute != null) {
                  activity.secondaryRoute.remove();
                  activity.primaryRoute.remove();
               }

               if (activity.startMarker != null) {
                  activity.startMarker.remove();
                  activity.startMarker = null;
               }

               if (activity.endMarker != null) {
                  activity.endMarker.remove();
                  activity.endMarker = null;
               }

               Iterator<Marker> iterator = activity.markers.iterator();

               while(iterator.hasNext()) {
                  Marker m = iterator.next();
                  m.remove();
               }

               activity.stopMarkers = new ArrayList<>();
               activity.idleMarkers = new ArrayList<>();
               activity.mapView.invalidate();
            }

            activity.initRouteOptions();
         }
      });
      this.fastButton = this.findViewById(R.id.history_fast);
      this.fastButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Halves the delay down to 32 ms; from 1024 that takes five taps.
            if (HistoryActivity.this.playDelay > 32) {
               HistoryActivity.this.playDelay >>= 1;
            }

         }
      });
      this.slowButton = this.findViewById(R.id.history_slow);
      this.slowButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Doubles the delay up to 32768 ms; from 1024 that takes five taps.
            if (HistoryActivity.this.playDelay < 32768) {
               HistoryActivity.this.playDelay <<= 1;
            }

         }
      });
      // Map settings are stored per user, in preferences named after the logged-in user.
      SharedPreferences prefs = this.context.getSharedPreferences(this.context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE).getString("username", ""), Context.MODE_PRIVATE);
      this.mapType = prefs.getInt("map_type", GoogleMap.MAP_TYPE_NORMAL);
      this.trafficEnabled = prefs.getBoolean("map_traffic", false);
      this.mapView = this.findViewById(R.id.history_map);
      // MapView must receive the activity lifecycle calls, here onCreate and in the lifecycle
      // methods below, and getMapAsync delivers the map to onMapReady.
      this.mapView.onCreate(savedInstanceState);
      this.mapView.getMapAsync(this);
      MapsInitializer.initialize(this.context);
      this.mapLayerButton = this.findViewById(R.id.map_layer_button);
      this.mapLayerButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            HistoryActivity activity = HistoryActivity.this;
            // The picker is built on the first tap and reused, with the map and preferences it got
            // then.
            if (activity.mapLayerPicker == null) {
               activity.mapLayerPicker = new MapTypePopup(activity, activity.map, activity.mapLayerButton, prefs);
            }

            activity.mapLayerPicker.show(activity.mapType, activity.trafficEnabled);
         }
      });
   }

   /**
    * Inflates the history menu; returning true makes it show.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      super.onCreateOptionsMenu(menu);
      this.getMenuInflater().inflate(R.menu.menu_activity_history, menu);
      return true;
   }

   /**
    * Keeps the first map it receives, applies the stored type and traffic setting, and shows each
    * marker's title and multi-line snippet in its own layout. A route restored in onCreate is
    * drawn here, before the saved camera is applied.
    */
   @Override
   public void onMapReady(GoogleMap googleMap) {
      if (this.map == null) {
         this.map = googleMap;
      }

      this.map.setMapType(this.mapType);
      this.map.setTrafficEnabled(this.trafficEnabled);
      this.map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
         @Override
         public View getInfoContents(Marker marker) {
            View v = HistoryActivity.this.getLayoutInflater().inflate(R.layout.info_window_layout, null);
            TextView title = v.findViewById(R.id.marker_title);
            TextView snippet = v.findViewById(R.id.marker_snippet);
            title.setText(marker.getTitle());
            snippet.setText(marker.getSnippet());
            return v;
         }

         @Override
         public View getInfoWindow(Marker marker) {
            // Returning null keeps the default window frame and uses getInfoContents for the
            // inside.
            return null;
         }
      });
      if (this.needsRedraw) {
         this.redrawRoute();
         this.needsRedraw = false;
      }

      if (this.map != null && this.cameraPosition != null) {
         CameraUpdate camera = CameraUpdateFactory.newCameraPosition(this.cameraPosition);
         this.map.moveCamera(camera);
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      return super.onOptionsItemSelected(item);
   }

   /**
    * Leaving the screen pauses a running playback without touching resumeWhenVisible.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.mapView.onPause();
      if (this.playing) {
         this.paused = true;
      }

   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Coming back resumes playback only if the user had not paused it.
    */
   @Override
   public void onResume() {
      super.onResume();
      this.mapView.onResume();
      if (this.playing) {
         this.paused = !this.resumeWhenVisible;
      }

   }

   /**
    * Saves everything that onCreate reads back. Camera keys are written only when the map exists,
    * and point arrays only when points is not null, with locations_saved marking that they are
    * present.
    */
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      this.mapView.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putInt("asset_id", this.assetId);
      savedInstanceState.putLong("startDateTime", this.startTime);
      savedInstanceState.putLong("endDateTime", this.endTime);
      if (this.map != null) {
         this.cameraPosition = this.map.getCameraPosition();
         savedInstanceState.putFloat("cameraPosition.bearing", this.cameraPosition.bearing);
         savedInstanceState.putDouble("cameraPosition.lat", this.cameraPosition.target.latitude);
         savedInstanceState.putDouble("cameraPosition.lng", this.cameraPosition.target.longitude);
         savedInstanceState.putFloat("cameraPosition.tilt", this.cameraPosition.tilt);
         savedInstanceState.putFloat("cameraPosition.zoom", this.cameraPosition.zoom);
      }

      if (this.points != null) {
         long[] timestamps = new long[this.points.size()];
         double[] lats = new double[this.points.size()];
         double[] lngs = new double[this.points.size()];
         int[] statuses = new int[this.points.size()];
         double[] courses = new double[this.points.size()];
         boolean[] powers = new boolean[this.points.size()];
         double[] speeds = new double[this.points.size()];
         String[] addresses = new String[this.points.size()];
         long[] idleTimes = new long[this.points.size()];
         long[] stopTimes = new long[this.points.size()];
         long[] movingTimes = new long[this.points.size()];
         long[] stopDurations = new long[this.points.size()];
         long[] idleDurations = new long[this.points.size()];
         int[] stopLabels = new int[this.points.size()];
         int[] idleLabels = new int[this.points.size()];
         double[] distancesTravelled = new double[this.points.size()];

         // Every array shares index i with the point list, which the restore loop in onCreate
         // relies on.
         for(int i = 0; i < this.points.size(); ++i) {
            HistoryPoint p = this.points.get(i);
            timestamps[i] = p.receivedAt;
            lats[i] = p.position.latitude;
            lngs[i] = p.position.longitude;
            statuses[i] = p.status;
            courses[i] = p.bearing;
            powers[i] = p.ignitionOn;
            speeds[i] = p.speed;
            addresses[i] = p.address;
            idleTimes[i] = p.idleTime;
            stopTimes[i] = p.stopTime;
            movingTimes[i] = p.movingTime;
            stopDurations[i] = p.stopDuration;
            idleDurations[i] = p.idleDuration;
            stopLabels[i] = p.stopLabel;
            idleLabels[i] = p.idleLabel;
            distancesTravelled[i] = p.distanceTravelled;
         }

         savedInstanceState.putBoolean("locations_saved", true);
         savedInstanceState.putLongArray("locations.timestamps", timestamps);
         savedInstanceState.putDoubleArray("locations.lats", lats);
         savedInstanceState.putDoubleArray("locations.lngs", lngs);
         savedInstanceState.putIntArray("locations.statuses", statuses);
         savedInstanceState.putDoubleArray("locations.courses", courses);
         savedInstanceState.putBooleanArray("locations.powers", powers);
         savedInstanceState.putDoubleArray("locations.speeds", speeds);
         savedInstanceState.putStringArray("locations.addresses", addresses);
         savedInstanceState.putLongArray("locations.idleTimes", idleTimes);
         savedInstanceState.putLongArray("locations.stopTimes", stopTimes);
         savedInstanceState.putLongArray("locations.workingTimes", movingTimes);
         savedInstanceState.putLongArray("locations.stopTimeDeltas", stopDurations);
         savedInstanceState.putLongArray("locations.idleTimeDeltas", idleDurations);
         savedInstanceState.putIntArray("locations.stopHaltCounts", stopLabels);
         savedInstanceState.putIntArray("locations.idleHaltCounts", idleLabels);
         savedInstanceState.putDoubleArray("locations.distancesTraveled", distancesTravelled);
      }

      savedInstanceState.putInt("current", this.currentIndex);
      savedInstanceState.putInt("progress", this.progress);
      savedInstanceState.putInt("play_delay", this.playDelay);
      savedInstanceState.putInt("avgSpeed", this.avgSpeed);
      savedInstanceState.putInt("maxSpeed", this.maxSpeed);
      savedInstanceState.putBoolean("singleStop", this.singleStopSwitch.isChecked());
      savedInstanceState.putBoolean("routeMap", this.routeMapSwitch.isChecked());
      savedInstanceState.putBoolean("is_playing", this.playing);
      savedInstanceState.putBoolean("resume_paused", this.resumeWhenVisible);
   }

   @Override
   public void onStart() {
      super.onStart();
      this.mapView.onStart();
      // After a restore, playing is true and fetchTask is a fresh PENDING task. Starting it here
      // resumes playback over the restored points without fetching. A task that onStop cancelled
      // has ended and is replaced by a fresh one in the same way.
      if (this.playing && this.fetchTask != null) {
         // paused is recomputed the same way onResume does it.
         this.paused = !this.resumeWhenVisible;
         if (this.fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
            this.fetchTask = new FetchHistoryTask();
         }

         if (this.fetchTask.getStatus() == AsyncTask.Status.PENDING) {
            this.fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         }
      }

   }

   /**
    * Only a running task is cancelled; a pending one, such as the one made in onCreate, is left
    * for onStart.
    */
   @Override
   public void onStop() {
      super.onStop();
      this.mapView.onStop();
      if (this.fetchTask != null && this.fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
         this.fetchTask.cancel(true);
      }

   }

   /**
    * Adds a large marker anchored at its bottom centre for p; its snippet goes through
    * buildSnippet, so it also moves the shared baselines.
    */
   public final Marker createPointMarker(HistoryPoint p, HistoryPoint prevPoint, String title, int resId) {
      String snippet = this.buildSnippet(prevPoint, p);
      return this.map.addMarker(((new MarkerOptions()).position(p.position).title(title).snippet(snippet).icon(ServerClient.createSizedMarkerDescriptor(this.context, resId, this.largeIconPx, this.largeIconPx))).anchor(0.5F, 1.0F));
   }

   /**
    * End marker for the last point, with the point before it as reference, or no reference when
    * there is only one point; points must not be empty.
    */
   public final Marker addEndMarker() {
      HistoryPoint refPoint = null;
      if (this.points.size() > 1) {
         refPoint = this.points.get(this.points.size() - 2);
      }

      return this.createPointMarker(this.points.get(this.points.size() - 1), refPoint, "End", R.drawable.ic_stop_marker_icon_32dp);
   }

   /**
    * buildSnippet with no reference point sets all three baselines to the first point's counters.
    */
   public final Marker addStartMarker() {
      return this.createPointMarker(this.points.get(0), null, "Start", R.drawable.ic_go_marker_icon_32dp);
   }

   /**
    * A loaded point plus the halt data from handleHistoryResponse. stopDuration and idleDuration
    * hold the merged length of a halt, and stopLabel and idleLabel its marker number from 1, with
    * 0 meaning no marker. As an inner class, each instance is tied to its activity.
    */
   public class HistoryPoint extends TrackPoint {
      public long stopDuration = 0L;
      public long idleDuration = 0L;
      public int stopLabel = 0;
      public int idleLabel = 0;
   }

   /**
    * Like any AsyncTask, each instance runs only once. onPreExecute shows a progress dialog on the
    * UI thread, doInBackground fetches if needed and then plays, and onPostExecute, which a
    * cancelled task does not receive, restores the play icon.
    */
   public class FetchHistoryTask extends AsyncTask {
      public ProgressDialog progressDialog;

      @Override
      public Object doInBackground(Object[] parameters) {
         // Set before fetching, so the play button's pause-toggle branch is used while the fetch
         // runs.
         HistoryActivity.this.playing = true;
         // Existing points, from a restore or an earlier load, are replayed without a request.
         if (HistoryActivity.this.points == null || HistoryActivity.this.points.isEmpty()) {
            HistoryActivity.this.points = new ArrayList<>();
            ArrayList params = new ArrayList();
            params.add(new Pair("start", HistoryActivity.this.startTime));
            params.add(new Pair("end", HistoryActivity.this.endTime));
            // start and end are sent as seconds.
            JSONObject response = ServerClient.sendRequest(HistoryActivity.this.context, "https://tracking-service.example", "/json/history/location/" + HistoryActivity.this.assetId + "/", "GET", params);
            JSONObject result = null;

            try {
               // The reply is normalised for handleHistoryResponse: 200 with data, 2 for an AUTH
               // error, 1 with the server's message, -3 when the content is not JSON, or the HTTP
               // code with the raw response as message.
               if (response.getInt("response_code") == 200) {
                  if (response.getString("content_type").contains("json")) {
                     JSONObject json = new JSONObject(response.getString("response"));
                     if (!json.getBoolean("error")) {
                        result = new JSONObject();
                        result.put("response_code", 200);
                        result.put("data", json.getJSONArray("data"));
                     } else {
                        result = new JSONObject();
                        if (json.getString("error_msg").equalsIgnoreCase("AUTH")) {
                           result.put("response_code", 2);
                        } else {
                           result.put("response_code", 1);
                           result.put("error_msg", json.getString("error_msg"));
                        }
                     }
                  } else {
                     result = new JSONObject();
                     result.put("response_code", -3);
                     result.put("error_msg", "Invalid data received");
                  }
               } else {
                  result = new JSONObject();
                  result.put("response_code", response.getInt("response_code"));
                  result.put("error_msg", "Server error: " + response.getString("response"));
               }
            } catch (JSONException e) {
               e.printStackTrace();
            }

            try {
               HistoryActivity.handleHistoryResponse(HistoryActivity.this, result);
            } catch (JSONException e) {
               e.printStackTrace();
            }
         }

         HistoryActivity.this.runOnUiThread(new HistoryCancelRunnable(this));

         try {
            // Blocks this thread until playback ends or the task is cancelled.
            HistoryActivity.playRoute(HistoryActivity.this);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return null;
      }

      @Override
      public void onPostExecute(Object parameters) {
         super.onPostExecute(parameters);
         // After a normal end playRoute has cleared playing, so the button returns to play.
         if (!HistoryActivity.this.playing) {
            HistoryActivity.this.showPlayIcon();
         }

      }

      @Override
      public void onPreExecute() {
         super.onPreExecute();
         // Shown on the UI thread before doInBackground starts.
         this.progressDialog = new ProgressDialog(HistoryActivity.this.context);
         this.progressDialog.setMessage("Fetching history");
         this.progressDialog.show();
      }
   }
}
