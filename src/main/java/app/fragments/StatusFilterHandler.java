package app.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

/**
 * Handles selection of status filter and opens home fragment
 */
public class StatusFilterHandler implements OnChartValueSelectedListener {

    public final DashboardFragment screen;

    public StatusFilterHandler(DashboardFragment screen) {
        this.screen = screen;
    }

    @Override
    public void onNothingSelected() {
    }

    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {
        Bundle bundle = new Bundle();
        // The slice's data object (its status number) is handed to a new HomeFragment as its
        // "status_filter" argument.
        bundle.putInt("status_filter", (int) entry.getData());
        Fragment f = new HomeFragment();
        f.setArguments(bundle);
        DashboardFragment.openFragment(screen, f);
    }
}
