package app.callbacks;

import android.view.View;

import com.renretia.gps.activities.AlertSettingsActivity;

/**
 * On click, opens the fence picker with 16385 and the title for an inside-fence overstay alert.
 */
public final class InsideFenceOverStayClick implements View.OnClickListener {
    private final AlertSettingsActivity activity;

    public InsideFenceOverStayClick(AlertSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        AlertSettingsActivity.openFencePicker(this.activity, 16385, "Set Inside Fence Over Stay Alert");
    }
}
