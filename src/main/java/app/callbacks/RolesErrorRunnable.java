/*
 * Shows field errors returned by a save: each key in the errors object is matched by name to an
 * input in the activity's fieldViews map.
 */
package app.callbacks;

import android.widget.EditText;

import com.renretia.gps.activities.RolesActivity;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RolesErrorRunnable implements Runnable {
    public final JSONObject errors;
    public final RolesActivity.SaveRoleTask task;

    public RolesErrorRunnable(RolesActivity.SaveRoleTask task, JSONObject errors) {
        this.task = task;
        this.errors = errors;
    }

    @Override
    public void run() {
        Iterator<String> iterator = errors.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Map<String, EditText> fieldViews = this.task.outerActivity.fieldViews;
            // Keys with no map or no matching input are skipped; since every match requests focus,
            // the last matched key in iteration order ends up focused.
            if (fieldViews != null) {
                EditText input = fieldViews.get(key);
                if (input != null) {
                    input.setError(errors.optString(key));
                    input.requestFocus();
                }
            }
        }
    }
}
