/*
 * Saves a dialog item tap at once, showing its label and storing its index under the owning click
 * listener's key.
 */
package com.renretia.gps.activities;

import android.content.DialogInterface;

public class PopupChoiceSelectListener implements DialogInterface.OnClickListener {

    private final PopupChoiceClickListener clickListener;

    public PopupChoiceSelectListener(PopupChoiceClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.clickListener.valueView.setText(this.clickListener.choices[which]);
        // No confirmation is needed; the dialog stays open after the tap.
        this.clickListener.activity.prefs.edit().putInt(this.clickListener.prefKey, which).apply();
    }
}
