package app.callbacks;

import android.content.DialogInterface;

import com.renretia.gps.activities.StartActivity;

/**
 * Install button of the downloaded-update prompt. It only calls a() on the update manager, and the
 * activity is not kept.
 */
public final class InstallUpdateClick implements DialogInterface.OnClickListener {
    private final c.c.a.d.a.a.b_2 updateManager;

    public InstallUpdateClick(StartActivity activity, c.c.a.d.a.a.b_2 updateManager) {
        this.updateManager = updateManager;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int which) {
        this.updateManager.a();
    }
}
