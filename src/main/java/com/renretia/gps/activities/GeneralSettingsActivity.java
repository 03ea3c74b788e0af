/*
 * Loads a JSON settings object from the server, lets the user change a POI enabled flag and a
 * local parking auto-delay time, and posts the settings back. onCreate sets context and the
 * per-user prefs, wires the views, then starts LoadSettingsTask on the thread pool. That task
 * replaces the shared settings field and hands its poi object to ApplyEnabledState on the UI
 * thread. The POI switch edits settings in place, and the save button runs SaveSettingsTask, which
 * sends settings as text, then writes parkingAutoTime to prefs. Both tasks report through a
 * Snackbar anchored on saveButton: the load only on failure, the save always.
 */
package com.renretia.gps.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import app.callbacks.ApplyEnabledState;
import app.callbacks.IntervalInputClick;
import app.data.AssetRegistry;
import app.data.ServerClient;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralSettingsActivity extends AppCompatActivity {

    public final static int NONE = 0;

    /**
     * Shared by three users: the load task replaces it on a pool thread, the POI switch listener
     * edits it on the UI thread, and the save task serialises it. It starts empty, so a save
     * before any load sends {}.
     */
    public JSONObject    settings = new JSONObject();
    public SwitchCompat  poiSwitch;
    /**
     * Delay in milliseconds; 300000 is five minutes, the same as the default onCreate reads from
     * prefs. The label shows it in whole minutes, and the save button stores it under
     * parking_auto_time.
     */
    public long          parkingAutoTime = 300000L;
    public Context       context;
    public TextView      autoTimeValueView;
    public SharedPreferences prefs;
	public ExtendedFloatingActionButton saveButton;

	/**
	 * Fetches the settings while a progress dialog is shown. doInBackground returns null on
	 * success and an error message otherwise, and onPostExecute shows a Snackbar only in the error
	 * case.
	 */
	public class LoadSettingsTask extends AsyncTask<Void, Void, String> {
        public final GeneralSettingsActivity activity = GeneralSettingsActivity.this;
        @SuppressLint("StaticFieldLeak")
        public final ProgressDialog progressDialog = new ProgressDialog( context );

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage( "Processing" );
            progressDialog.show();
        }

        @Override
        public String doInBackground( Void... values )
        {
            // The returned object is read for response_code, content_type and response. A missing
            // key makes the get call throw JSONException, which leaves the default error below in
            // place.
            JSONObject response = ServerClient.sendRequest( context, "https://fleet-portal.example", "/json/customer/settings/", "GET", null );
            JSONObject data = new JSONObject();
            try
            {
                // Starts as an error, so any path that does not replace data ends as a failure
                // with at least "Unknown Error". Such paths are a non-JSON reply or a thrown
                // JSONException.
                data.put( "error", true );
                data.put( "error_msg", "Unknown Error" );

                if ( response.getInt( "response_code" ) == 200 )
                {
                    if ( !response.getString( "content_type" ).contains( "json" ) )
                    {
                        data.put( "error_msg", "Invalid response type" );
                    }
                    else
                    {
                        // On a JSON 200 reply the body itself decides the outcome: its own "error"
                        // flag is used, and optBoolean treats a body without one as success.
                        data = new JSONObject( response.getString( "response" ) );
                    }
                }
                else
                {
                    // A non-200 reply keeps error true and uses the raw body text as the message
                    // shown to the user.
                    data.put( "error_msg", response.getString( "response" ) );
                }
            }
            catch ( JSONException e )
            {
                // If parsing the body throws, the assignment never happens and data is still the
                // default error object, so the user sees "Unknown Error".
                e.printStackTrace();
            }
            String errorMsg = null;
            if ( data.optBoolean( "error" ) )
            {
                errorMsg = data.optString( "error_msg" );
            }
            else
            {
                // A missing "data" object becomes an empty one. It is built aside, so a save
                // running alongside never reads a null settings.
                JSONObject loaded = data.optJSONObject( "data" );
                if ( loaded == null )
                {
	                loaded = new JSONObject();
                }
                settings = loaded;

                final JSONObject poi = settings.optJSONObject( "poi" );
                if ( poi != null )
                {
	                // doInBackground runs on a pool thread, so runOnUiThread queues
	                // ApplyEnabledState on the main thread, passing it this task and the poi
	                // object. Nothing is posted when the loaded settings have no poi object.
	                runOnUiThread( new ApplyEnabledState( this, poi ) );
                }
            }
            return errorMsg;
        }

        @Override
        public void onPostExecute( String errorMsg )
        {
            // Dismissed on every outcome. On success errorMsg is null, so nothing else is shown.
            progressDialog.dismiss();
            if (errorMsg != null) {
                Snackbar.make(saveButton, errorMsg, Snackbar.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Posts the current settings to the save endpoint and always shows a Snackbar: the error
     * message on failure, or a fixed success text.
     */
    public class SaveSettingsTask extends AsyncTask<Void, Void, String> {
        @SuppressLint("StaticFieldLeak")
        public final ProgressDialog progressDialog = new ProgressDialog( context );

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            progressDialog.setMessage( "Processing" );
            progressDialog.show();
        }

        @Override
        public String doInBackground( Void... values )
        {
            ArrayList<Pair> params = new ArrayList<>();
            // The whole settings object travels as one "data" parameter holding its JSON text, for
            // example {"poi":{"enabled":true}}.
            params.add( new Pair( "data", settings.toString() ) );
            JSONObject response = ServerClient.sendRequest( context, "https://fleet-portal.example", "/json/customer/settings/save/", "POST", params );
            JSONObject data = new JSONObject();
            try
            {
                // Same default-error pattern as the load task: only a JSON 200 body whose "error"
                // is false or absent counts as saved.
                data.put( "error", true );
                data.put( "error_msg", "Unknown Error" );

                if ( response.getInt( "response_code" ) == 200 )
                {
                    if ( !response.getString( "content_type" ).contains( "json" ) )
                    {
                        data.put( "error_msg", "Invalid response type" );
                    }
                    else
                    {
                        data = new JSONObject( response.getString( "response" ) );
                    }
                }
                else
                {
                    data.put( "error_msg", response.getString( "response" ) );
                }
            }
            catch ( JSONException e )
            {
                e.printStackTrace();
            }
            return data.optBoolean( "error" ) ? data.optString( "error_msg" ) : "Success! Settings saved";
        }

        @Override
        public void onPostExecute( String msg )
        {
            progressDialog.dismiss();
            Snackbar.make(saveButton, msg, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_general_settings);
		// Must be set before either task is constructed, because their ProgressDialog fields are
		// built from context at construction time.
		context = this;

		final AssetRegistry assetRegistry = AssetRegistry.getInstance();

		SharedPreferences basePrefs = getSharedPreferences("RenreTia", MODE_PRIVATE);
		// Settings are kept per user: the preference file is named after the username saved in the
		// base "RenreTia" file.
		prefs = getSharedPreferences(basePrefs.getString("username", ""), MODE_PRIVATE);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle("General Settings");
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		poiSwitch = findViewById(R.id.gs_poi_enable_switch);
		// Without this flag the POI row is hidden and the switch gets no listener, so this screen
		// never changes settings.poi.
		if (assetRegistry.isFlagged(32)) {
			poiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
					// Follows the dotted path through the settings and sets its last key
					String[] path = "poi.enabled".split("\\.");
					JSONObject target = settings;
					int index;
					// The loop stops before the last segment. With "poi.enabled" it runs once for
					// "poi" and leaves index at 1 for the put below. Starting from {}, a check
					// yields {"poi":{"enabled":true}}; an existing poi object is edited in place
					// and keeps its other keys.
					for (index = 0; index < path.length - 1; index++) {
						JSONObject parent = target;
						target = target.optJSONObject(path[index]);
						if (target == null) {
							// A missing level is added to the settings, so the flag is saved with them.
							target = new JSONObject();
							try {
								parent.put(path[index], target);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					try {
						target.put(path[index], isChecked);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			findViewById(R.id.gs_poi).setVisibility(View.GONE);
		}

		saveButton = findViewById(R.id.gs_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The local write does not wait for the task, so parking_auto_time is stored
				// whatever the server replies.
				new SaveSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				prefs.edit().putLong("parking_auto_time",parkingAutoTime).apply();
			}
		});



		// executeOnExecutor with THREAD_POOL_EXECUTOR lets this load and a save run at the same
		// time. Plain execute would queue them one after another on the serial executor.
		new LoadSettingsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		// Parking Auto Time
		findViewById(R.id.gs_parking_auto_time_wrap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View view = getLayoutInflater().inflate(R.layout.layout_dialog_input, null);
				final AppCompatEditText input = view.findViewById(R.id.dialog_input_field);
				input.setInputType(InputType.TYPE_CLASS_NUMBER);
				input.setHint("Auto Delay Time (Minutes)");

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Auto Delay Time");
				builder.setMessage("Asset parking will be re-enabled after 'Auto Delay Time' minutes in case of snooze or parking violation in 'Always' parking on case (minimum value 1 minute).");
				builder.setView(view);
				// IntervalInputClick receives this activity and the input field and handles the OK
				// press.
				builder.setPositiveButton("OK", new IntervalInputClick(GeneralSettingsActivity.this,input));
				builder.setNegativeButton("Cancel", null);
				builder.create().show();
			}
		});

		// Looked up before updateAutoTimeLabel below, which writes into it.
		autoTimeValueView = findViewById(R.id.gs_parking_auto_time_val);

		// Replaces the field default with the stored value. The fallback 5*60*1000 is the same
		// five minutes.
		parkingAutoTime = prefs.getLong("parking_auto_time",5*60*1000);
		updateAutoTimeLabel();

	}

	@Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        // The Up arrow enabled in onCreate simply closes this screen.
        if ( item.getItemId() == android.R.id.home )
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

	@SuppressLint("SetTextI18n")
	public final void updateAutoTimeLabel() {
		// Integer division drops partial minutes: 300000 gives 5 and "5 Minutes", while 90000
		// gives 1 and "1 Minute". The plural s is added only above one.
		final long minutes = parkingAutoTime/(60*1000);
		autoTimeValueView.setText(""+minutes+" Minute"+(minutes > 1 ? "s" : ""));
	}
}
