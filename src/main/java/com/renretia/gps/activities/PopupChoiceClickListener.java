/*
 * Opens a single-choice dialog over the given labels, preselecting the index stored under prefKey
 * in the activity's per-user prefs, or defaultIndex when none is stored.
 */
package com.renretia.gps.activities;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

public class PopupChoiceClickListener implements View.OnClickListener {

    public final NotificationsSettingsActivity activity;
    public final String prefKey;
    public final int defaultIndex;
    public final String[] choices;
    public final TextView valueView;

    public PopupChoiceClickListener(NotificationsSettingsActivity activity, String prefKey, int defaultIndex, String[] choices, TextView valueView) {
        this.activity = activity;
        this.prefKey = prefKey;
        this.defaultIndex = defaultIndex;
        this.choices = choices;
        this.valueView = valueView;
    }

    @Override
    public void onClick(View view) {
        // Read on every click, so a choice saved by PopupChoiceSelectListener shows the next time
        // the dialog opens.
        final int value = this.activity.prefs.getInt(this.prefKey, this.defaultIndex);

        AlertDialog alertDialog = new AlertDialog.Builder(activity.context)
                .setSingleChoiceItems(this.choices, value, new PopupChoiceSelectListener(this))
                .setPositiveButton("Ok", null)
                .create();

        // Ok only closes the dialog; each item tap is already saved.
        alertDialog.show();
    }
}
