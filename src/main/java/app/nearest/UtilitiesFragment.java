/*
 * Builds the tab list for a ViewPager2 from feature flags and hosts one fragment per tab.
 * onCreateView fills the static title and fragment-class arrays, and onViewCreated then attaches a
 * pager adapter and tab mediator that read them. Pages are created by instantiating the stored
 * classes.
 */
package app.nearest;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.data.AssetRegistry;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renretia.gps.R;

import java.util.Arrays;

public class UtilitiesFragment extends Fragment {

    /**
     * Static, so that the static pager adapter can read them. They must be filled before the
     * adapter is attached.
     */
    public static String[] tabTitles;
    public static Class[] tabFragments;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Removes any items already in the menu, so this screen shows no options.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        AssetRegistry assetRegistry = AssetRegistry.getInstance();

        // Sized for the most tabs possible: two fixed tabs plus three flagged ones.
        String[] titles = new String[5];
        Class[] fragments = new Class[5];
        int i = 0;

        if (assetRegistry.isFlagged(36)) {
            titles[i] = "ASSET INFO";
            fragments[i] = AssetInfoFragment.class;
            i++;
        }

        titles[i] = "ASSET VALIDITY";
        fragments[i] = AssetValidityFragment.class;
        i++;

        if (assetRegistry.isFlagged(32)) {
            titles[i] = "POI";
            fragments[i] = PoiFragment.class;
            i++;
        }

        if (assetRegistry.isFlagged(19)) {
            titles[i] = "SHARE LOCATION";
            fragments[i] = SharedLocationFragment.class;
            i++;
        }

        titles[i] = "NEAREST FINDER";
        fragments[i] = NearestFinderFragment.class;
        i++;

        // Trimmed to the tabs actually added. Example: with only flag 19 set, i is 3 (validity,
        // share location, nearest finder).
        tabTitles = Arrays.copyOf(titles, i);
        tabFragments = Arrays.copyOf(fragments, i);

        return inflater.inflate(R.layout.fragment_utilities, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ViewPager2 utilitiesPager = view.findViewById(R.id.utilities_view_pager);
        utilitiesPager.setAdapter(new UtilitiesPagerAdapter(UtilitiesFragment.this));
        // Swiping is turned off, so pages change only through the tabs.
        utilitiesPager.setUserInputEnabled(false);

        new TabLayoutMediator(view.findViewById(R.id.utilities_tab_layout),
                      utilitiesPager, true, false, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(tabTitles[position]);
            }
        }).attach();
    }

    public static class UtilitiesPagerAdapter extends FragmentStateAdapter {

        public UtilitiesPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @Override
        public int getItemCount() {
            // Tab count follows the trimmed array built in onCreateView.
            return tabFragments.length;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            try {
                // Creates the page through its no-argument constructor.
                return (Fragment) tabFragments[position].newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If creation fails, an empty Fragment fills the page.
            return new Fragment();
        }
    }
}
