/*
 * Lists GroupInfo roles in a RecyclerView with paging, per-row edit and delete controls, and one
 * expandable row. Binding hides edit and delete unless the AssetRegistry singleton reports the
 * matching flags, and it tags each clickable view with its position. It shows the comma-joined
 * entry labels only on the row at selectedPosition. Clicks on a row, its edit view or its delete
 * view all go to the single clickListener, which can read the position back from the tag.
 * toggleSelection moves the expanded row and redraws the list, and when allLoaded is false,
 * binding the last row calls loadMoreListener.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.assets.IndexCallback;
import app.data.AssetRegistry;
import app.data.GroupInfo;

import app.util.StringHelper;

import com.renretia.gps.R;

import java.util.ArrayList;

public class RoleListAdapter extends RecyclerView.Adapter {

    public ArrayList<GroupInfo> roles;
    public final IndexCallback loadMoreListener;
    public View.OnClickListener clickListener;
    public final AssetRegistry registry;

    /**
     * ctx is not stored; the registry comes from its singleton instead.
     */
    public RoleListAdapter(Context ctx, ArrayList<GroupInfo> roles,
                           boolean allLoaded, IndexCallback loadMoreListener) {
        this.registry = AssetRegistry.getInstance();
        this.roles = roles;
        this.allLoaded = allLoaded;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = StringHelper.inflate(parent, R.layout.layout_roles_list_item,
            parent, false);
        return new RoleHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        RoleHolder roleHolder = (RoleHolder)holder;

        GroupInfo role = roles.get(pos);

        // The root carries its position as the plain tag, while edit and delete store it under
        // their own view ids, so the shared clickListener reads it with the key matching the
        // clicked view.
        roleHolder.rootView.setTag(pos);

        roleHolder.name.setText(role.label);

        roleHolder.edit.setTag(R.id.rl_role_edit, pos);
        if(!registry.isFlagged(151))
            roleHolder.edit.setVisibility(View.GONE);

        roleHolder.delete.setTag(R.id.rl_role_delete, pos);
        if(!registry.isFlagged(152))
            roleHolder.delete.setVisibility(View.GONE);

        // Only the selected row expands, and only when its entries list is present; for example,
        // entries labelled A, B and C show as "A, B, C".
        if(pos == selectedPosition && role.entries != null) {
            StringBuilder builder = new StringBuilder();
            for(int ii = 0; ii < role.entries.size(); ii++) {
                if(ii > 0)
                    builder.append(", ");
                builder.append(role.entries.get(ii).label);
            }
            roleHolder.permissions.setText(builder.toString());
            roleHolder.permissions.setVisibility(View.VISIBLE);
        } else roleHolder.permissions.setVisibility(View.GONE);

        // Ask for the next page once the last item is bound
        if(!this.allLoaded) {
            // With 20 roles loaded, binding position 19 calls the listener with 19, and it fires
            // again whenever that row is rebound; the adapter never sets allLoaded itself.
            if(pos == roles.size() - 1)
                loadMoreListener.onIndexSelected(pos);
        }
    }

    @Override
    public int getItemCount() {
        return roles.size();
    }

    public GroupInfo getRole(int index) {
        return roles.get(index);
    }

    public class RoleHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public TextView name;

        public View edit;
        public View delete;

        public TextView permissions;

        public RoleHolder(View view) {
            super(view);

            rootView = view;

            // The row and both buttons forward to whatever clickListener holds at click time, so
            // it can be assigned after construction but must be set before the first click.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(v);
                }
            });

            name = rootView.findViewById(R.id.rl_role_name);

            edit = rootView.findViewById(R.id.rl_role_edit);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(v);
                }
            });

            delete = rootView.findViewById(R.id.rl_role_delete);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onClick(v);
                }
            });

            permissions = rootView.findViewById(R.id.rl_permissions);
        }
    }

    public boolean allLoaded;
    /**
     * NO_POSITION means no row is expanded.
     */
    public int selectedPosition = RecyclerView.NO_POSITION;

    /**
     * Out-of-range positions are ignored. If selectedPosition is 3, pos 3 collapses it to
     * NO_POSITION and pos 5 moves the expansion to row 5. The whole list is redrawn so the
     * previously expanded row collapses too.
     */
    public void toggleSelection(int pos) {
        if (pos < 0 || pos >= roles.size())
            return;

        selectedPosition = (selectedPosition == pos) ? RecyclerView.NO_POSITION : pos;
        notifyDataSetChanged();
    }
}
