package app.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Handles selection of status filter and opens home fragment
 */
public class StatusFilterHandler implements c.b.a.a.i.d_2 {

    public final DashboardFragment screen;

    public StatusFilterHandler(DashboardFragment screen) {
        this.screen = screen;
    }

    @Override
    public void b() {
    }

    @Override
    public void a(c.b.a.a.e.i entry, c.b.a.a.g.c_2 highlight) {
        Bundle bundle = new Bundle();
        // The entry's c_4 value is truncated to an int and handed to a new HomeFragment as its
        // "status_filter" argument.
        bundle.putInt("status_filter", (int) entry.c_4);
        Fragment f = new HomeFragment();
        f.setArguments(bundle);
        DashboardFragment.openFragment(screen, f);
    }
}
