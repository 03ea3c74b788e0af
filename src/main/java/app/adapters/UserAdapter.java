/*
 * Lists User records in a RecyclerView with paging. Each bind sets the username and a full name,
 * hides email, phone and role when they are absent, and shows them otherwise. It renders the state
 * as an Active or Deactivated label with matching text and background colors. When allLoaded is
 * false, binding the last row asks loadMoreListener for the next page, and the caller updates
 * users and allLoaded.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.assets.IndexCallback;
import app.data.User;

import app.util.StringHelper;

import com.renretia.gps.R;

import java.util.ArrayList;

public class UserAdapter extends RecyclerView.Adapter {

    public ArrayList<User> users;
    public final IndexCallback loadMoreListener;
    public final Context context;

    public UserAdapter(Context context, ArrayList<User> users,
                       boolean allLoaded, IndexCallback loadMoreListener) {
        this.context = context;
        this.users = users;
        this.allLoaded = allLoaded;
        this.loadMoreListener = loadMoreListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = StringHelper.inflate(parent, R.layout.layout_users_list_item,
            parent, false);
        return new UserHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        UserHolder userHolder = (UserHolder)holder;

        User user = users.get(pos);

        userHolder.username.setText(user.username);

        // A null lastName adds nothing, so first name A gives "A", while first A and last B give
        // "A B".
        userHolder.name.setText(user.firstName + (user.lastName == null ? "" : " " + user.lastName));

        // Empty strings count as missing, like null. Setting VISIBLE in the else branch restores a
        // row recycled from a user who had no email.
        if(user.email == null || user.email.isEmpty())
            userHolder.email.setVisibility(View.GONE);
        else {
            userHolder.email.setText(user.email);
            userHolder.email.setVisibility(View.VISIBLE);
        }

        if(user.phone == null || user.phone.isEmpty())
            userHolder.phone.setVisibility(View.GONE);
        else {
            userHolder.phone.setText(user.phone);
            userHolder.phone.setVisibility(View.VISIBLE);
        }

        // Only a null role hides the view; any present role shows its label.
        if(user.role == null)
            userHolder.role.setVisibility(View.GONE);
        else {
            userHolder.role.setText(user.role.label);

            userHolder.role.setVisibility(View.VISIBLE);
        }

        int color, backgroundColor;
        String text;
        // Only state 1 counts as active. Any other value, such as 0 or 2, shows as Deactivated in
        // red.
        if(user.state == 1) {
            color = R.color.green;
            backgroundColor = R.color.transparent_green;
            text = "Active";
        } else {
            color = R.color.red;
            backgroundColor = R.color.transparent_red;
            text = "Deactivated";
        }
        userHolder.state.setText(text);
        // color and backgroundColor are resource ids and must be resolved before use.
        userHolder.state.setTextColor(context.getResources().getColor(color));
        userHolder.state.setBackgroundColor(context.getResources().getColor(backgroundColor));

        // Ask for the next page once the last item is bound
        if(!this.allLoaded) {
            // With 10 users, binding position 9 calls the listener with 9, and it fires again if
            // that row is rebound before more users arrive.
            if(pos == users.size() - 1)
                loadMoreListener.onIndexSelected(pos);
        }
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class UserHolder extends RecyclerView.ViewHolder {
        public View rootView;

        public TextView username;

        public TextView state;

        public TextView name;
        public TextView email;
        public TextView phone;

        public TextView role;

        public UserHolder(View view) {
            super(view);

            rootView = view;

            username = rootView.findViewById(R.id.ul_username);

            state = rootView.findViewById(R.id.ul_state);

            name = rootView.findViewById(R.id.ul_name);

            email = rootView.findViewById(R.id.ul_email);

            phone = rootView.findViewById(R.id.ul_phone);

            role = rootView.findViewById(R.id.ul_role);
        }
    }

    /**
     * Set by the constructor and read on every bind; while it is true, no page requests are made.
     */
    public boolean allLoaded;
}
