/*
 * Bottom sheet listing recharge plans. Tapping or long-pressing a row closes the sheet and asks
 * for confirmation, and the YES button hands the plan and the device selection to
 * RechargeConfirmListener. The plans list and listener come only from the two-argument
 * constructor.
 */
package app.billing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.assets.RecyclerTouchListener;
import app.data.GroupRecord;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renretia.gps.R;

import java.util.ArrayList;

public class RechargePlansDialog extends BottomSheetDialogFragment {
    /**
     * Both the adapter and confirmPlan index this list by row position.
     */
    public final ArrayList<GroupRecord> plans;

    /**
     * Must be a RechargeSelection, because confirmPlan casts it to one.
     */
    public final PlanSelectionListener listener;

    public Context context;

    public RechargePlansDialog(ArrayList<GroupRecord> plans, PlanSelectionListener listener) {
        this.plans = plans;
        this.listener = listener;
    }

    /**
     * Used by the system to recreate the sheet. Its plans and listener are not kept, so the
     * recreated sheet closes.
     */
    public RechargePlansDialog() {
        this(new ArrayList<GroupRecord>(), null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        if (listener == null) {
            // The view is still inflated and returned after dismissing.
            dismiss();
        }
        return inflater.inflate(R.layout.fragment_recharge_plans_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The root of the inflated layout must be the RecyclerView itself, or this cast fails.
        RecyclerView plansRecyclerView = (RecyclerView) view;
        plansRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        plansRecyclerView.setAdapter(new PlansAdapter());
        RecyclerTouchListener plansTouchListener = new RecyclerTouchListener(context,
                new RecyclerTouchListener.ClickListener() {

                    @Override
                    public void onItemClick(View view, int position) {
                        // Tap and long press both lead to the same confirmation.
                        confirmPlan(RechargePlansDialog.this, position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        confirmPlan(RechargePlansDialog.this, position);
                    }
                }
        );
        plansRecyclerView.addOnItemTouchListener(plansTouchListener);
    }

    /**
     * The confirmation dialog is built on the recharge fragment's context rather than the sheet's,
     * so it stays up after the sheet is dismissed on the last line.
     */
    public static void confirmPlan(RechargePlansDialog plansDialog, int position) {
        PlanSelectionListener listener = plansDialog.listener;
        GroupRecord plan = plansDialog.plans.get(position);
        RechargeSelection selection = (RechargeSelection) listener;
        new AlertDialog.Builder(selection.rechargeFragment.context)
                .setTitle("Confirm!")
                .setMessage("Proceed to payment?")
                .setPositiveButton("YES", new RechargeConfirmListener(selection, plan))
                .setNegativeButton("NO", null)
                .create()
                .show();
        plansDialog.dismiss();
    }

    private class PlansAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public int getItemCount() {
            // The item count follows the plans list, which is empty for a sheet built through the
            // no-argument constructor.
            return plans.size();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            GroupRecord plan = plans.get(position);
            holder.planIdView.setText(String.valueOf(plan.label));
            // Shows the amount to two decimals after a currency sign, minCount as validity days
            // and maxCount as history days; DefaultLocale is suppressed, so the decimal separator
            // follows the device locale.
            holder.planDetailsView.setText(String.format("Rate=\u20b9%.2f, Validity=%d days, History=%d days",
                    plan.amount, plan.minCount, plan.maxCount));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView planIdView, planDetailsView;

        public ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.recharge_plans_dialog_list_item, parent, false));
            planIdView = itemView.findViewById(R.id.recharge_plan_id);
            planDetailsView = itemView.findViewById(R.id.recharge_plan_details);
        }
    }

    /**
     * Declares no methods; confirmPlan needs the instance to be a RechargeSelection.
     */
    public interface PlanSelectionListener {
    }
}
