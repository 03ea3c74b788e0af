/*
 * Displays one alert's title, text and formatted time, all read from intent extras, and closes
 * when OK is pressed.
 */
package com.renretia.gps.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.data.ServerClient;

import com.renretia.gps.R;

/**
 * Shows one message or alert: the title, text and time passed as "alert_title", "alert_text" and
 * "timestamp".
 */
public class AlertPopupActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById lookups below. A missing timestamp extra
        // is formatted as 0.
        setContentView(R.layout.activity_alert_popup);

        ((TextView) findViewById(R.id.alert_popup_title)).setText(getIntent().getStringExtra("alert_title"));
        ((TextView) findViewById(R.id.alert_popup_text)).setText(getIntent().getStringExtra("alert_text"));
        ((TextView) findViewById(R.id.alert_popup_time)).setText(ServerClient.formatDateTime(getIntent().getLongExtra("timestamp", 0)));
        // OK only finishes the activity and returns no result to the caller.
        findViewById(R.id.alert_popup_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
