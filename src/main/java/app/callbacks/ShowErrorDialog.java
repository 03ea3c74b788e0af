package app.callbacks;

import androidx.appcompat.app.AlertController;

import com.renretia.gps.activities.HistoryActivity;

/**
 * Shows the message under the title Error with no buttons set. Dialogs must be shown on the main
 * thread.
 */
public final class ShowErrorDialog implements Runnable {
    private final HistoryActivity activity;
    private final String message;

    public ShowErrorDialog(HistoryActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override // java.lang.Runnable
    public void run() {
        b.b.b.i.a_2 builder = new b.b.b.i.a_2(this.activity.context);
        AlertController.b_2 params = builder.a;
        params.d = "Error";
        params.f = this.message;
        builder.a().show();
    }
}
