/*
 * Lets each status card set HomeFragment's filter to the card's own index, then recolors the cards
 * and rebuilds the counts and the list.
 */
package app.fragments;

import android.view.View;

/**
 * Click Listener for the status cards
 */
public class CardClickListener implements View.OnClickListener {
    public final HomeFragment homeFragment;
    public final int index;

    public CardClickListener(HomeFragment homeFragment, int index) {
        this.homeFragment = homeFragment;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        homeFragment.statusFilter = index;
        homeFragment.updateCardColors();
        homeFragment.updateCounts();
    }
}
