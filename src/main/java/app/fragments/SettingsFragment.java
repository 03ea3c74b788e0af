package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.data.AssetRegistry;

import com.renretia.gps.R;
import com.renretia.gps.activities.GeneralSettingsActivity;
import com.renretia.gps.activities.HomeDashSettingsActivity;
import com.renretia.gps.activities.NotificationsSettingsActivity;
import com.renretia.gps.activities.ProfileActivity;
import com.renretia.gps.activities.RolesActivity;
import com.renretia.gps.activities.UsersActivity;

/**
 * Settings screen. Each row opens its own settings activity; the users and roles rows depend on
 * the account's permission flags.
 */
public class SettingsFragment extends Fragment {

    // Context used to start the settings activities
    public Context activity;

    // ================================================================================================================================ //

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored once here, so the row click listeners rely on the fragment being attached to an
        // activity before onCreate runs.
        this.activity = this.getActivity();
        return;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items the host activity or other fragments put in the shared
        // menu. This fragment adds none, so the bar stays empty.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        return;
    }

    // ---------------------------------------------------------------------------------------------------------------------------------------- //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the menu is not cleared.
        this.setHasOptionsMenu(true);

        AssetRegistry permissions = AssetRegistry.getInstance();

        // Inflating this fragment's layout
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Setting a click listener for the home and dashboard settings view
        rootView.findViewById(R.id.settings_home_and_dash).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent home = new Intent(SettingsFragment.this.activity, HomeDashSettingsActivity.class);
                startActivity(home);
                return;
            }
        });

        // Setting a click listener for the notifications settings view
        rootView.findViewById(R.id.settings_notifications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent notifications = new Intent(SettingsFragment.this.activity, NotificationsSettingsActivity.class);
                startActivity(notifications);
                return;
            }
        });

        // Setting a click listener for the profile settings view
        rootView.findViewById(R.id.settings_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profile = new Intent(SettingsFragment.this.activity, ProfileActivity.class);
                startActivity(profile);
                return;
            }
        });

        // Setting a click listener for the general settings view
        rootView.findViewById(R.id.settings_general).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent general = new Intent(SettingsFragment.this.activity, GeneralSettingsActivity.class);
                startActivity(general);
                return;
            }
        });

        // If we've permission to manage users and roles
        if (permissions.isFlagged(23) || permissions.isFlagged(149)) {
            // Fetching the view elements for users and roles
            View users_view = rootView.findViewById(R.id.settings_users);
            // Both rows sit in one section. When only one flag is set, only the other row is
            // hidden, and its click listener is never attached.
            View roles_view = rootView.findViewById(R.id.settings_roles);

            // If we've permission to user manager
            if (permissions.isFlagged(23)) {
                // Set the click listener for the same
                rootView.findViewById(R.id.settings_users).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent users = new Intent(SettingsFragment.this.activity, UsersActivity.class);
                        startActivity(users);
                    }
                });
            }
            else
                users_view.setVisibility(View.GONE);

            // If we've permission to roles manager
            if (permissions.isFlagged(149)) {
                // Set the click listener for the same
                rootView.findViewById(R.id.settings_roles).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent roles = new Intent(SettingsFragment.this.activity, RolesActivity.class);
                        startActivity(roles);
                        return;
                    }
                });
            }
            else
                roles_view.setVisibility(View.GONE);
        }
        else {
            // Hiding the users and roles barrier and their parent layout
            rootView.findViewById(R.id.users_and_perms_barrier).setVisibility(View.GONE);
            // When neither flag is set, the whole section and its barrier are hidden rather than
            // just the two rows, so no empty section is left.
            rootView.findViewById(R.id.users_and_perms_wrap).setVisibility(View.GONE);
        }

        // Returning the root view of this fragment back to the calling method
        return rootView;
    }

    // ================================================================================================================================ //

}
