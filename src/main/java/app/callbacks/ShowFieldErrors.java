/*
 * Shows server validation errors on the user form. Each key in the error object is matched to an
 * input in the activity's fieldMap, and that input gets the message and the focus.
 */
package app.callbacks;

import android.widget.EditText;

import com.renretia.gps.activities.UsersActivity;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class ShowFieldErrors implements Runnable {
    private final UsersActivity.SaveUserTask task;
    private final JSONObject errors;

    public ShowFieldErrors(UsersActivity.SaveUserTask task, JSONObject errors) {
        this.task = task;
        this.errors = errors;
    }

    @Override
    public void run() {
        // Each key names an input field; its value is the error to show there
        Iterator<String> keys = this.errors.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Read again on each pass; when the map is null, every key is skipped.
            Map<String, EditText> inputs = this.task.activity.fieldMap;
            if (inputs != null) {
                EditText input = inputs.get(key);
                // Keys without a matching input are ignored.
                if (input != null) {
                    input.setError(this.errors.optString(key));
                    // Each matched field takes focus in turn, so the last one in iteration order
                    // keeps it.
                    input.requestFocus();
                }
            }
        }
    }
}
