/*
 * Hosts the app's main screen: a toolbar, a navigation drawer and one fragment container whose
 * content is swapped as drawer items are chosen. onCreate reads the shared AssetRegistry singleton
 * and the app and per-user preferences to decide which drawer items and badges to show, whether to
 * show a billing warning, and which screen to open first. showFragment is the single path that
 * builds a screen, records its id in fragmentHistory and pushes a back-stack entry; the back
 * handler pops both together to keep them aligned. Logout runs in LogoutTask, which deletes the
 * device's push token on the server before logging out and only then returns to LoginActivity.
 * Payment results from Razorpay arrive here and are passed on to whichever listener is registered.
 */
package com.renretia.gps.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.callbacks.NoOpMainClickListener;
import app.fragments.AlertHistoryFragment;
import app.fragments.DashboardFragment;
import app.fragments.GeofenceFragment;
import app.fragments.HelpFragment;
import app.fragments.HomeFragment;
import app.fragments.ReportsFragment;
import app.fragments.ServiceMessagesFragment;
import app.fragments.SettingsFragment;
import app.billing.BillingFragment;
import app.nearest.UtilitiesFragment;
import app.data.AssetInfo;
import app.data.AssetRegistry;
import app.data.ServerClient;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;
import com.renretia.gps.listeners.FragmentPaymentResultListener;
import com.renretia.gps.services.FCMRegistrationService;
import com.razorpay.PaymentData;
import com.razorpay.PaymentResultWithDataListener;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the drawer's item listener and as the Razorpay result receiver, so payment callbacks
 * land on the activity rather than on the billing fragment.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, PaymentResultWithDataListener
{
    /**
     * Set to the activity itself in onCreate, so dialogs built from it get an activity window.
     */
    public Context appContext;
    /**
     * Shared registry that supplies the feature flags, alert and unread counts, billing details
     * and the once-per-session warning marker.
     */
    public AssetRegistry session;
    /**
     * Per-user preferences: the file name is the username stored in the app-wide "RenreTia" file,
     * or "" when none is stored.
     */
    public SharedPreferences prefs;

    public DrawerLayout drawerLayout;
    public NavigationView navView;
    /**
     * True when the billing record's ignitionOff field is set; this hides the main drawer items,
     * forces the billing screen and skips push registration.
     */
    public boolean billingBlocked;
    public Menu navMenu;

    /**
     * Toolbar title for the current screen; set before showFragment runs and kept across
     * recreation through onSaveInstanceState.
     */
    public CharSequence title;

    /**
     * The launch intent; its extras ("track", "asset_id", "fragment_id") select the first screen,
     * and "track" is removed after Home uses it.
     */
    public Intent intent;

    /**
     * Receives forwarded payment results; while it is null the results are dropped.
     */
    public FragmentPaymentResultListener paymentResultListener;

    /**
     * Menu ids of shown screens, pushed once per back-stack entry, so its top matches the visible
     * fragment; it is not saved, so it starts empty after recreation.
     */
    public Stack<Integer> fragmentHistory;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //region Set custom parameters for back button listener
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true)
        {
            // Set by the first back press at the root and cleared 3 seconds later; a second press
            // inside that window finishes the activity.
            public boolean exitArmed = false;

            @Override
            public void handleOnBackPressed()
            {
                // An open drawer is closed first and consumes the press, so back never changes the
                // screen while the drawer is showing.
                DrawerLayout drawerLayout = MainActivity.this.findViewById(R.id.drawer_layout);
                if (drawerLayout.isDrawerOpen(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                    return;
                }

                // One entry is the first screen itself, so popping happens only when more than one
                // entry exists; otherwise back is treated as an exit request.
                int numFragments = MainActivity.this.getSupportFragmentManager().getBackStackEntryCount();
                if (numFragments > 1)
                {
                    MainActivity.this.getSupportFragmentManager().popBackStack();
                    try
                    {
                        // Drops the popped screen's id and re-checks the drawer item underneath;
                        // if the history runs out, for example after recreation, the exception is
                        // only logged.
                        MainActivity.this.fragmentHistory.pop();
                        MainActivity.this.syncNavSelection(MainActivity.this.fragmentHistory.peek());
                    }
                    catch (EmptyStackException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // At the root: if armed, the activity finishes; either way the press re-arms
                    // and shows the hint, and the timer below disarms it.
                    if (exitArmed)
                    {
                        finish();
                    }

                    exitArmed = true;
                    Snackbar.make(navView, "Press BACK again to exit", Snackbar.LENGTH_LONG).show();
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            exitArmed = false;
                        }
                    }, 3000L);
                }
            }
        });
        //endregion


        setContentView(R.layout.activity_main);

        //region setup action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be the action bar before the drawer toggle is built so the toggle's
        // icon appears on it.
        this.setSupportActionBar(toolbar);
        //endregion

        this.appContext = this;
        // Singleton held for the whole process, so counts and the ready marker persist across
        // activity instances.
        this.session = AssetRegistry.getInstance();

        //region Initialization
        this.intent = this.getIntent();
        SharedPreferences appPrefs = this.appContext.getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
        String appUser = appPrefs.getString("username", "");
        // The per-user file holds settings such as dash_at_start and the push-registration markers
        // read later in onCreate.
        this.prefs = MainActivity.this.getSharedPreferences(appUser, Context.MODE_PRIVATE);
        this.fragmentHistory = new Stack<>();
        //endregion

        //region drawer layout instance to toggle the menu icon to open drawer and back button to close drawer
        this.drawerLayout = this.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // register the toggle as a drawer listener and sync its indicator with the drawer state
        this.drawerLayout.addDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        //endregion

        navView = this.findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        this.navMenu = navView.getMenu();
        MenuItem alertsItem = navMenu.findItem(R.id.nav_alerts);
        // Registry flag 194 decides whether the alerts item exists at all; only when it is shown
        // is the unread count badge styled.
        if (!this.session.isFlagged(194))
        {
            alertsItem.setVisible(false);
        }

        else
        {
            TextView alertsBadge = (TextView) alertsItem.getActionView();
            if (this.session.alertCount > 0)
            {
                alertsBadge.setTextColor(getResources().getColor(R.color.red));
                alertsBadge.setGravity(Gravity.CENTER_VERTICAL);
                alertsBadge.setTypeface(null, Typeface.BOLD);
                // Counts up to 99 are shown as digits; 100 or more shows the _100p string, so 42
                // reads "42" and 150 uses the resource.
                if(this.session.alertCount < 100) alertsBadge.setText(String.valueOf(this.session.alertCount));
                else alertsBadge.setText(R.string._100p);
            }
        }
        // Reports and geofences items are hidden unless registry flags 38 and 183 are set.
        if (!this.session.isFlagged(38)) this.navMenu.findItem(R.id.nav_reports).setVisible(false);
        if (!this.session.isFlagged(183)) this.navMenu.findItem(R.id.nav_geofences).setVisible(false);

        //region Fetch and update count of unread service messages
        if(this.session.unreadMessages > 0)
        {
            // The badge is styled here only when there are unread messages; updateMessageBadge
            // fills in its text.
            TextView msgCountBadge = (TextView) this.navMenu.findItem(R.id.nav_messages).getActionView();
            msgCountBadge.setTextColor(getResources().getColor(R.color.red));
            msgCountBadge.setGravity(Gravity.CENTER_VERTICAL);
            msgCountBadge.setTypeface(null, Typeface.BOLD);
            this.updateMessageBadge(msgCountBadge);
        }
        //endregion

        //region update navigation header with user data
        View navHeader = navView.getHeaderView(0);

        // Tapping the header icon opens ProfileActivity on top of this screen.
        View icon = navHeader.findViewById(R.id.nh_icon);
        icon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MainActivity.this.startActivity(new Intent(MainActivity.this.appContext, ProfileActivity.class));
            }
        });

        SharedPreferences sp = this.getSharedPreferences("RenreTia", MODE_PRIVATE);
        String name = sp.getString("user_name", null);
        String initials = null;
        if (name != null)
        {
            // Initials come from the first two space-separated words: "Red Fox" gives "RF", "Red"
            // gives "R"; with a double space the second split is empty, so only one letter is
            // used.
            String[] splits = name.trim().split(" ");

            if (splits.length > 0 && !splits[0].isEmpty())
            {
                initials = splits[0].substring(0, 1) +
                        ((splits.length > 1 && !splits[1].isEmpty()) ? splits[1].charAt(0) : "");
            }

            TextView userName = navHeader.findViewById(R.id.nh_user_name);
            userName.setText(name);
        }

        String username = sp.getString("username", null);
        if (username != null)
        {
            // When no display name gave initials, the first character of the login name is used
            // instead.
            if (initials == null && !username.isEmpty())
            {
                initials = username.substring(0, 1);
            }

            TextView user = navHeader.findViewById(R.id.nh_username);
            user.setText(username);
        }

        if (initials != null)
        {
            TextView profilePic = navHeader.findViewById(R.id.nh_profile_pic_text);
            profilePic.setText(initials);
        }
        //endregion

        //region block user if hardware is OFF due to due/overdue bill amount
        AssetInfo info = this.session.listener;
        // Billing checks run only when the registry holds a billing record.
        if (info != null)
        {
            if(info.name != null)
            {
                // The record's ignitionOff field becomes the billing block that later hides items
                // and opens the billing screen.
                this.billingBlocked = info.ignitionOff;

                //allow access to billing screen
                if (info.engineState >= 2 && this.session.isFlagged(163))
                {
                    // The billing item is revealed when engineState is at least 2 and registry
                    // flag 163 is set.
                    navView.getMenu().findItem(R.id.nav_billing).setVisible(true);
                }
            }

            //region shows due/over due bill warning
            final TextView dueWarning = findViewById(R.id.od_sd_warning);

            String warning = null;

            // A non-negative value here selects the suspension text: 0 gives "...suspended
            // today.", 1 gives "within 1 day", 5 gives "within 5 days"; negative falls through to
            // the overdue count.
            int suspensionDays = info.lastEventId;
            int num_overdue = info.tripCount;
            if (suspensionDays >= 0)
            {
                StringBuilder warning_ = new StringBuilder().append("Due to non-payment of your over due invoices, you account will be suspended ");
                if(suspensionDays <= 0) warning_.append("today.");
                else warning_.append("within ").append(suspensionDays).append(" day").append(suspensionDays > 1? "s":"");
                warning = warning_.toString();
            }
            else if (num_overdue > 0)
            {
                // With no suspension pending but at least one overdue invoice, a fixed overdue
                // string resource is used.
                warning = this.getString(R.string.bill_overdue_warn);
            }

            if(warning != null)
            {
                dueWarning.setText(warning);
                dueWarning.setVisibility(View.VISIBLE);

                // The dialog appears only while the registry's ready marker is false and sets it
                // to true, so it shows once per registry lifetime, not on every recreation.
                if (this.session.ready == false)
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
                    dialogBuilder.setTitle("Attention!");
                    dialogBuilder.setMessage(warning);
                    dialogBuilder.setPositiveButton("Pay Now", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            MainActivity.this.title = "Billing & Payments";
                            // Sets the title before showFragment because showFragment applies the
                            // current title to the toolbar.
                            MainActivity.this.showFragment(R.id.nav_billing);
                        }
                    });
                    dialogBuilder.setNegativeButton("Later", null);
                    dialogBuilder.create().show();
                    session.ready = true;
                }
            }
            else
            {
                dueWarning.setVisibility(View.GONE);
            }
            //endregion
        }

        // Hides the first three drawer items by position and puts the billing id into fragment_id,
        // which overrides the default start screen chosen below.
        if(this.billingBlocked)
        {
            //region hide the first nav menu options and open the billing screen when billing is blocked
            for (int i = 0; i < 3; ++i)
            {
                navView.getMenu().getItem(i).setVisible(false);
            }

            this.intent.putExtra("fragment_id", R.id.nav_billing);
            //endregion
        }
        //endregion

        if (savedInstanceState == null)
        {
            // Default start screen: Home when the intent asks to track, else Dashboard unless the
            // user turned off dash_at_start (default true).
            int id = 0;
            if(intent.getBooleanExtra("track", false)) id = R.id.nav_home;
            else if(this.prefs.getBoolean("dash_at_start", true)) id = R.id.nav_dashboard;
            else id = R.id.nav_home;

            // A fragment_id extra, from the caller or from the billing block above, takes
            // precedence over the default.
            int destId = this.intent.getIntExtra("fragment_id", id);
            this.showFragment(destId);

            // Maps the start screen to its title resource; any other id leaves title_ at 0 and the
            // title becomes "".
            int title_ = 0;
            if (destId == R.id.nav_dashboard) title_ = R.string.dashboard;
            else if (destId == R.id.nav_home) title_ = R.string.home;
            else if (destId == R.id.nav_alerts) title_ = R.string.alerts;
            else if (destId == R.id.nav_reports) title_ = R.string.reports;
            else if (destId == R.id.nav_geofences) title_ = R.string.geofences;
            else if (destId == R.id.nav_utilities) title_ = R.string.utilities;
            else if (destId == R.id.nav_billing) title_ = R.string.billing_n_payments;
            else if (destId == R.id.nav_messages) title_ = R.string.service_messages;
            else if (destId == R.id.nav_settings) title_ = R.string.settings;
            else if (destId == R.id.nav_help) title_ = R.string.help_center;

            this.title = title_ > 0? this.getString(title_): "";
        }
        else
        {
            // On recreation the fragments are restored by the system, so only the saved title is
            // reused and showFragment is not called.
            this.title = savedInstanceState.getCharSequence("actionBarTitle");
        }

        if(this.getSupportActionBar() != null) this.getSupportActionBar().setTitle(this.title);

        //region Register to FCM server to allow notification service
        if (!this.billingBlocked && !prefs.getBoolean("fcm_token_registered", false))
        {
            // Push registration runs when billing is not blocked and this user's prefs do not mark
            // a token as registered; LogoutTask clears that mark.
            Intent notifServiceIntent = null;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                int permissionCheck = this.checkSelfPermission(Manifest.permission.READ_PHONE_STATE);

                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                {
                    // Without READ_PHONE_STATE the service is not started now; request code 999
                    // lets onRequestPermissionsResult start it once the permission is granted.
                    this.requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE }, 999);
                    return;
                }

                notifServiceIntent = new Intent(appContext, FCMRegistrationService.class);
            }
            else
            {
                notifServiceIntent = new Intent(appContext, FCMRegistrationService.class);
            }

            this.startService(notifServiceIntent);
        }
        //endregion
    }

    /**
     * Builds the fragment for a drawer id, records it and swaps it in; logout and unknown ids
     * build no fragment, so nothing is recorded or pushed.
     */
    public final void showFragment(int id)
    {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Fragment fragment = null;

        if(id == R.id.nav_dashboard) fragment = new DashboardFragment();
        else if (id == R.id.nav_home)
        {
            // Passes the asset id extra (-1 when absent) and the track flag to Home.
            fragment = new HomeFragment(this.intent.getIntExtra("asset_id", -1), this.intent.getBooleanExtra("track", false));
            // The asset is tracked once; choosing Home again later shows the list.
            this.intent.removeExtra("track");
        }
        else if (id == R.id.nav_alerts)
        {
            fragment = new AlertHistoryFragment();
            Menu menu = this.navMenu;
            if(menu != null)
            {
                MenuItem alertsMenuItem = menu.findItem(R.id.nav_alerts);
                if (alertsMenuItem != null)
                {
                    // Opening alerts hides the alerts badge.
                    alertsMenuItem.getActionView().setVisibility(View.GONE);
                }
            }
        }
        else if (id == R.id.nav_reports) fragment = new ReportsFragment();
        else if (id == R.id.nav_geofences) fragment = new GeofenceFragment();
        else if (id == R.id.nav_utilities) fragment = new UtilitiesFragment();
        else if (id == R.id.nav_billing) fragment = new BillingFragment();
        else if (id == R.id.nav_messages)
        {
            fragment = new ServiceMessagesFragment();

            Menu menu = this.navMenu;
            if(menu != null)
            {
                MenuItem msgMenuItem = menu.findItem(R.id.nav_messages);
                if (msgMenuItem != null)
                {
                    TextView msgBadge = (TextView) msgMenuItem.getActionView();
                    // Re-applies the unread count to the messages badge, which hides it once the
                    // registry count is zero.
                    this.updateMessageBadge(msgBadge);
                }
            }
        }
        else if (id == R.id.nav_settings) fragment = new SettingsFragment();
        else if (id == R.id.nav_help)
        {
            fragment = new HelpFragment();
        }
        else if (id == R.id.nav_logout)
        {
            // Logout only asks for confirmation here; LogoutTask does the work when Yes is
            // pressed.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appContext);
            dialogBuilder.setMessage("Are you sure want to logout?");
            dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    new LogoutTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
            dialogBuilder.setNegativeButton("No", null);
            dialogBuilder.create().show();
        }

        // History push and back-stack push happen together, once per shown screen, which keeps the
        // back handler's pop and peek in step.
        if (fragment != null)
        {
            this.navView.setCheckedItem(id);
            this.fragmentHistory.add(id);
            if(this.getSupportActionBar() != null) this.getSupportActionBar().setTitle(this.title);

            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            // Each replacement is a back-stack entry, so back returns to the previous screen and
            // the count checked in the back handler grows by one.
            transaction.addToBackStack(null);
            transaction.commit();
        }

        // The drawer is closed for every id, including logout and ids that build no fragment.
        this.drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Zero hides the badge, 1 to 99 shows the number, and 100 or more shows the _100p string;
     * nonzero counts do not change visibility.
     */
    public final void updateMessageBadge(TextView messageCountBadge)
    {
        int numUnread = this.session.unreadMessages;
        if(numUnread == 0)
        {
            messageCountBadge.setVisibility(View.GONE);
        }
        else if(numUnread < 100)
        {
            messageCountBadge.setText(String.valueOf(numUnread));
        }
        else
        {
            messageCountBadge.setText(R.string._100p);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated options menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * this is invoked when user clicks on the menu item
     *
     * @param menuItem is clicked menu item
     * @return boolean indicating success
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem menuItem)
    {
        // Repeat taps on the item already shown are ignored by comparing with the top of
        // fragmentHistory.
        final int id = menuItem.getItemId();
        // Selecting the item already on top does nothing, so repeated taps do not stack duplicate
        // screens. After recreation the history starts empty.
        if (this.fragmentHistory.isEmpty() || this.fragmentHistory.peek() != id)
        {
            try
            {
                // The title is stored first because showFragment reads it; the screen change
                // itself runs 250 ms later on the main thread.
                this.title = menuItem.getTitle();

                (new Handler()).postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        MainActivity.this.showFragment(id);
                    }
                }, 250L);
            }
            catch (Exception e)
            {
                //noinspection StringConcatenationMissingWhitespace
                Toast.makeText(this.appContext, "Error! " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Returning true tells the NavigationView to mark the item as selected.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved under "actionBarTitle", the key onCreate reads on recreation.
        outState.putCharSequence("actionBarTitle", this.title);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPaymentError(int errorCode, String response, PaymentData paymentData)
    {
        // Both payment callbacks are forwarded unchanged to the registered listener, if any.
        if(this.paymentResultListener != null) this.paymentResultListener.onPaymentError(errorCode, response, paymentData);
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID, PaymentData paymentData)
    {
        if(this.paymentResultListener != null) this.paymentResultListener.onPaymentSuccess(razorpayPaymentID, paymentData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the 999 request from onCreate; only a granted first result starts the
        // registration service.
        if (requestCode == 999 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            this.startService(new Intent(this.appContext, FCMRegistrationService.class));
        }
    }

    /**
     * Checks the drawer item for the given id and copies that item's title to the toolbar, used
     * after a back-stack pop.
     */
    public void syncNavSelection(int item)
    {
        this.navView.setCheckedItem(item);
        MenuItem selectedMenuItem = this.navView.getCheckedItem();
        if (selectedMenuItem != null && this.getSupportActionBar() != null)
        {
            this.getSupportActionBar().setTitle(selectedMenuItem.getTitle().toString());
        }
    }

    /**
     * Logs out in two server calls on a thread-pool thread: the token delete must succeed before
     * the logout request is sent.
     */
    public class LogoutTask extends AsyncTask<Void, String, Boolean>
    {
        public ProgressDialog progressDialog;
        public String errorMsg = null;

        @Override
        public void onPreExecute()
        {
            super.onPreExecute();
            // Non-cancelable so the user cannot act on the screen while the requests are in
            // flight.
            this.progressDialog = new ProgressDialog(MainActivity.this.appContext);
            this.progressDialog.setMessage("Logging out...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }

        @Override
        public Boolean doInBackground(Void... voids)
        {
            //region invoke fcm delete device registration request
            SharedPreferences basePrefs = appContext.getSharedPreferences("RenreTia", Context.MODE_PRIVATE);
            // Resolves the same per-user prefs file as onCreate so the push-token markers can be
            // cleared.
            String username = basePrefs.getString("username", "");
            final SharedPreferences userPrefs = appContext.getSharedPreferences(username, Context.MODE_PRIVATE);

            String url = "/json/fcm/delete/";
            ArrayList<Pair<String, String>> params = new ArrayList<>();

            // The device id is sent as the "machine" query parameter so the server can remove this
            // device's token.
            String deviceId = ServerClient.getDeviceId(appContext);
            params.add(new Pair("machine", deviceId));

            JSONObject reply = ServerClient.sendRequest(appContext, "https://tracker-server.example", url, "GET", params);

            // Result codes: 200 success, 1 server error, 2 server error "AUTH", -3 reply not JSON,
            // -4 parse failure, or the HTTP status when it is not 200.
            int tokenDeleteResult = 200;
            try
            {
                int httpResponseCode = reply.getInt("response_code");
                if(httpResponseCode == 200)
                {
                    String contentType = reply.getString("content_type");
                    if(contentType.contains("json"))
                    {
                        JSONObject json = new JSONObject(reply.getString("response"));
                        boolean error = json.getBoolean("error");
                        if(error)
                        {
                            String msg = json.getString("error_msg");
                            // An error flag with any message gives 1, or 2 when the message equals
                            // "AUTH" ignoring case, so the logout step is skipped.
                            tokenDeleteResult = (msg.equalsIgnoreCase("AUTH"))? 2 : 1;
                        }
                    }
                    else
                    {
                        tokenDeleteResult = -3;
                    }
                }
                else
                {
                    tokenDeleteResult = httpResponseCode;
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                tokenDeleteResult = -4;
            }
            //endregion

            //region invoke logout request
            boolean logoutFlag = false;
            // Any result except 200 skips the logout call and reports the token-delete failure.
            if(tokenDeleteResult == 200)
            {
                //remove device token preference marker
                SharedPreferences.Editor editor = userPrefs.edit();
                // Clearing these markers makes the next onCreate register a new push token.
                editor.putBoolean("fcm_token_registered", false);
                editor.putString("fcm_token", null);
                editor.apply();

                //invoke logout request
                JSONObject reply2 = ServerClient.sendRequest(MainActivity.this.appContext, "https://tracker-server.example", "/json/logout/", "GET", null);
                try
                {
                    // Check it received response successfully
                    if (reply2.getInt("response_code") == 200)
                    {
                        String contentType = reply2.getString("content_type");
                        if (contentType.contains("json"))
                        {
                            JSONObject json = new JSONObject(reply2.getString("response"));

                            // Check response for success
                            if (json.getString("result").equals("SUCCESS"))
                            {
                                // Any other reply leaves the flag false with errorMsg still null.
                                logoutFlag = true;
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // A parse failure on the logout reply reports its message as the error.
                    this.errorMsg = "User cannot be logged out! " + e.getMessage();
                }
            }
            else
            {
                // The token was not deleted, so the user stays logged in and is asked to retry.
                this.errorMsg = "Failed to delete token! User cannot be logged out. Please try again";
            }
            //endregion

            return logoutFlag;
        }

        @Override
        public void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            // Runs on the main thread; the progress dialog is dismissed before either outcome is
            // shown.
            progressDialog.dismiss();
            if(success)
            {
                // Removes perms_ts from the user's preferences before leaving.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("perms_ts");
                editor.apply();

                // Clears the registry cache before opening the login screen, then finishes this
                // activity so back does not return here.
                AssetRegistry.clearCache();
                MainActivity.this.startActivity(new Intent(appContext, LoginActivity.class));
                MainActivity.this.finish();
            }
            else
            {
                // Shows errorMsg in a dialog; when the logout reply was not "SUCCESS" the message
                // is null.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this.appContext);
                dialogBuilder.setTitle("Error");
                dialogBuilder.setMessage(errorMsg);
                dialogBuilder.setPositiveButton("OK", new NoOpMainClickListener(this));
                dialogBuilder.create().show();
            }
        }
    }
}
