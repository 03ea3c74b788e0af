package app.fragments;

import android.view.View;

/**
 * Opens the home fragment when clicked on view
 */
public class NavigateClickListener implements View.OnClickListener {

    public final DashboardFragment screen;

    public NavigateClickListener(DashboardFragment screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        // Opens a fresh HomeFragment with no arguments, unlike the status filter handler.
        DashboardFragment.openFragment(screen, new HomeFragment());
    }
}
