/*
 * Shows the home dashboard settings and writes each change straight to the per-user
 * SharedPreferences with apply, so no separate save step exists. onCreate reads each stored value
 * into its control, then attaches a listener that writes it back. Two switches, auto_refresh and
 * dash_wh_chart, are mirrored in fields. Those fields gate the follow-up rows, the refresh
 * interval dialog and the working-hour source picker, and pick those rows' text colours through
 * setAutoRefreshColors and setWorkingSourceColors. The views those helpers colour are looked up
 * before each helper first runs.
 */
package com.renretia.gps.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;

import app.data.AlertConstants;

import com.renretia.gps.R;

public class HomeDashSettingsActivity extends AppCompatActivity {

    public Context context;

    public TextView autoRefreshIntervalDesc;
    public TextView autoRefreshIntervalLabel;
    public TextView workingSourceDesc;
    public TextView workingSourceLabel;

    /**
     * Mirror of the auto_refresh preference. The interval row's click handler reads it and ignores
     * clicks while it is false.
     */
    public boolean  autoRefresh;
    /**
     * Mirror of dash_wh_chart. The working-source row's click handler reads it and ignores clicks
     * while it is false.
     */
    public boolean  dashWorkingHours;
    public SharedPreferences prefs;

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_home_dashboard_settings );

        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayShowHomeEnabled( true );
            getSupportActionBar().setDisplayHomeAsUpEnabled( true );
        }

        context = this;

        SharedPreferences basePrefs = getSharedPreferences("RenreTia", MODE_PRIVATE);
        // This is the same per-user file the other settings screens use, named after the username
        // in the base "RenreTia" file.
        prefs = getSharedPreferences(basePrefs.getString("username", ""), MODE_PRIVATE);

        SwitchCompat switchCompat = findViewById( R.id.hds_dash_as_first_screen_switch );
        // An unset preference shows this switch checked.
        switchCompat.setChecked( prefs.getBoolean( "dash_at_start", true ) );
        switchCompat.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean check ) {
                // apply writes to disk asynchronously and returns at once, so the listener does
                // not block the UI thread.
                prefs.edit().putBoolean( "dash_at_start", check ).apply();
            }
        } );

        autoRefresh = prefs.getBoolean( "auto_refresh", true );
        switchCompat = findViewById( R.id.hds_home_auto_refresh_switch );
        switchCompat.setChecked( autoRefresh );
        switchCompat.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean check ) {
                // The field is updated before saving because the interval row's click handler
                // reads it, not the preference.
                autoRefresh = check;
                prefs.edit().putBoolean( "auto_refresh", autoRefresh ).apply();
                setAutoRefreshColors( autoRefresh );
            }
        } );

        findViewById( R.id.hds_home_auto_refresh_interval_wrap ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // While auto refresh is off, the row stays visible but opens no dialog.
                if ( !autoRefresh ) {
                    return;
                }
                final View view = getLayoutInflater().inflate( R.layout.layout_dialog_input, null );
                final AppCompatEditText input = view.findViewById( R.id.dialog_input_field );
                input.setInputType( InputType.TYPE_CLASS_NUMBER );
                input.setHint( "Auto Refresh Interval (Seconds)" );

                AlertDialog.Builder builder = new AlertDialog.Builder( context );
                builder.setTitle( "Auto Refresh Interval" );
                builder.setView( view );
                builder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        long interval;
                        try {
                            // Seconds typed in the dialog are stored as milliseconds, so "45"
                            // becomes 45000. A long holds the product of any int.
                            interval = Integer.parseInt(input.getText().toString());
                            interval *= 1000;
                        } catch (NullPointerException | NumberFormatException e) {
                            interval = 10 * 1000;
                        }
                        // Values under 10 seconds are raised to it, so "0" or "5" both store 10000
                        // and show "10 seconds".
                        if (interval < 10 * 1000) {
                            interval = 10 * 1000;
                        }
                        prefs.edit().putLong("auto_refresh_interval", interval).apply();
                        // The description comes from the clamped value, not the typed text.
                        autoRefreshIntervalDesc.setText(interval / 1000 + " seconds");
                    }

                } );
                builder.setNegativeButton( "Cancel", null );
                builder.create().show();
            }
        } );

        // Defaults to 10000 ms, which matches the 10-second floor the dialog enforces.
        long autoRefreshInterval = prefs.getLong("auto_refresh_interval", 10000L);

        autoRefreshIntervalLabel = findViewById(R.id.hds_home_auto_refresh_interval_label);

        autoRefreshIntervalDesc = findViewById(R.id.hds_home_auto_refresh_interval_desc);
        // Integer division shows whole seconds; the dialog only ever stores multiples of 1000.
        autoRefreshIntervalDesc.setText(autoRefreshInterval / 1000 + " seconds");

        // Must come after both interval views are looked up, since it sets their colours.
        setAutoRefreshColors(autoRefresh);

        // This switch and the distance and alerts switches only write their own key; no field or
        // other row depends on them.
        switchCompat = findViewById( R.id.hds_home_show_address_switch );
        switchCompat.setChecked( prefs.getBoolean( "show_address", false ) );
        switchCompat.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean check ) {
                prefs.edit().putBoolean( "show_address", check ).apply();
            }
        } );

        switchCompat = findViewById( R.id.hds_dash_distance_switch );
        switchCompat.setChecked( prefs.getBoolean( "dash_dis_chart", false ) );
        switchCompat.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean check ) {
                prefs.edit().putBoolean( "dash_dis_chart", check ).apply();
            }
        } );

        dashWorkingHours = prefs.getBoolean( "dash_wh_chart", false );
        switchCompat = findViewById( R.id.hds_dash_working_switch );
        switchCompat.setChecked( dashWorkingHours );
        switchCompat.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean check ) {
                dashWorkingHours = check;
                prefs.edit().putBoolean( "dash_wh_chart", dashWorkingHours ).apply();
                setWorkingSourceColors( dashWorkingHours );
            }
        } );

        findViewById( R.id.hds_dash_working_source_wrap ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if ( !dashWorkingHours ) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder( context );
                builder.setTitle( "Working Hour Source" );
                // The chosen index is 0-based in sensorNames but stored 1-based, so picking the
                // first name stores 1.
                builder.setItems( AlertConstants.sensorNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialogInterface, int which ) {
                        prefs.edit().putInt( "dash_wh_source", which + 1 ).apply();
                        workingSourceDesc.setText( AlertConstants.sensorNames[ which ] );
                    }
                } );
                builder.setNegativeButton( "Cancel", null );
                builder.create().show();
            }
        } );
        // Default 1 maps back to sensorNames[0]. The -1 below undoes the +1 from the picker, so a
        // stored value must lie between 1 and sensorNames.length.
        final int workingSource = prefs.getInt( "dash_wh_source", 1 );

        workingSourceLabel = findViewById( R.id.hds_dash_working_source_label );
        workingSourceDesc = findViewById( R.id.hds_dash_working_source_desc );
        workingSourceDesc.setText( AlertConstants.sensorNames[ workingSource - 1 ] );

        // Runs only after both working-source views are looked up.
        setWorkingSourceColors( dashWorkingHours );

        switchCompat = findViewById( R.id.hds_dash_alerts_switch );
        switchCompat.setChecked( prefs.getBoolean( "dash_alerts_chart", false ) );
        switchCompat.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton compoundButton, boolean check ) {
                prefs.edit().putBoolean( "dash_alerts_chart", check ).apply();
            }
        } );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Closing needs no save step, because every control has already written its preference on
        // change.
        if ( item.getItemId() == android.R.id.home ) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    /**
     * A checked switch gives the label grey_10 and the description grey_8. An unchecked switch
     * gives both grey_4.
     */
    public final void setAutoRefreshColors(boolean check) {
        final int highlightLabel = check ? R.color.grey_10 : R.color.grey_4;
        final int highlightDesc  = check ? R.color.grey_8  : R.color.grey_4;
        autoRefreshIntervalLabel.setTextColor( getResources().getColor(highlightLabel) );
        autoRefreshIntervalDesc.setTextColor(getResources().getColor(highlightDesc));
    }

    /**
     * Applies the same colour rule as setAutoRefreshColors to the working-hour source row.
     */
    public final void setWorkingSourceColors( boolean check ) {
        final int highlightLabel = check ? R.color.grey_10 : R.color.grey_4;
        final int highlightDesc  = check ? R.color.grey_8  : R.color.grey_4;
        workingSourceLabel.setTextColor( getResources().getColor( highlightLabel ) );
        workingSourceDesc.setTextColor( getResources().getColor( highlightDesc ) );
    }
}
