/*
 * Shows the billing screen as a tabbed pager whose four tabs come from one of two parallel title
 * and fragment-class sets, picked by the customer's engineOff flag: the recharge set when it is
 * true, the bills set otherwise. The static customer field is shared by the fragment, the
 * tab-title callback and the static pager adapter, so onViewCreated refreshes it from the registry
 * before it builds the adapter and attaches the tabs. The adapter creates each page by reflection
 * from the chosen class array.
 */
package app.billing;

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

import app.data.AssetInfo;
import app.data.AssetRegistry;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renretia.gps.R;
import com.renretia.gps.fragments.billing.DueBillsFragment;
import com.renretia.gps.fragments.billing.OtherPaymentsFragment;
import com.renretia.gps.fragments.billing.RechargeFragment;

public class BillingFragment extends Fragment {
    /**
     * Index n here is the title for the page built from billsTabFragments[n]; both arrays hold
     * four entries, so change them together.
     */
    public static final String[] billsTabTitles = new String[]{"DUE BILLS", "OTHER PAYMENTS", "BILLS", "TRANSACTIONS"};

    /**
     * Pages are created with Class.newInstance, so every class listed here needs a public
     * no-argument constructor.
     */
    public static final Class<Fragment>[] billsTabFragments = new Class[]{
            DueBillsFragment.class,
            OtherPaymentsFragment.class,
            BillsFragment.class,
            TransactionsFragment.class
    };

    /**
     * Parallel to rechargeTabFragments by index; position 2 shows BillsFragment under the title
     * INVOICES instead of BILLS.
     */
    public static final String[] rechargeTabTitles = new String[]{"RECHARGE", "OTHER PAYMENTS", "INVOICES", "TRANSACTIONS"};

    public static final Class<Fragment>[] rechargeTabFragments = new Class[]{
            RechargeFragment.class,
            OtherPaymentsFragment.class,
            BillsFragment.class,
            TransactionsFragment.class
    };

    /**
     * Read again from the registry in onViewCreated, so the adapter and the tab titles follow the
     * signed-in customer.
     */
    public static AssetInfo customer = AssetRegistry.getInstance().listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this the system never calls onCreateOptionsMenu below, which clears the menu.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_billing, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        customer = AssetRegistry.getInstance().listener;
        view.findViewById(R.id.customer_suspended_warning).setVisibility(
                customer != null && customer.ignitionOff ? View.VISIBLE : View.GONE);
        ViewPager2 billsViewPager = view.findViewById(R.id.billing_view_pager);
        // The adapter reads the static customer set just above, so this must run after that
        // refresh.
        billsViewPager.setAdapter(new BillingPagerAdapter(this));
        TabLayout tabLayout = view.findViewById(R.id.billing_tab_layout);
        new TabLayoutMediator(tabLayout, billsViewPager, (tab, position) ->
                tab.setText(BillingFragment.customer.engineOff ? rechargeTabTitles[position] : billsTabTitles[position])
        ).attach();
    }

    public static class BillingPagerAdapter extends FragmentStateAdapter {
        public BillingPagerAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        @Override
        public int getItemCount() {
            // With no customer the pager has zero pages and the mediator adds no tabs.
            if (customer != null)
                return customer.engineOff ? rechargeTabFragments.length : billsTabFragments.length;
            return 0;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // A reflection failure or a null customer falls through to a blank Fragment, so the
            // pager still gets a page at every position.
            try {
                if (customer != null)
                    return customer.engineOff ?
                            rechargeTabFragments[position].newInstance() :
                            billsTabFragments[position].newInstance();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return new Fragment();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }
}
