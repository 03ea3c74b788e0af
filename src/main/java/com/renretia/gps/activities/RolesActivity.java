/*
 * Shows a paged list of roles fetched from the server and lets the user add, edit, delete or
 * select them, with a bottom-sheet form for adding and editing. The int field mode records which
 * action is in progress: 1 add, 2 edit, 3 delete and 4 row toggle, with 0 set when the sheet
 * collapses. The background tasks read mode together with selectedRole to choose the request and
 * the follow-up. onCreate starts loading the permission catalogue and the first roles page, while
 * a role's own permissions are fetched only the first time it is edited or toggled. Results reach
 * the screen through the shared roles list, the permission lookups and the adapter.
 */
package com.renretia.gps.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.RoleNameProvider;
import app.callbacks.RoleSelectionListener;
import app.callbacks.RolesAdapterRunnable;
import app.callbacks.RolesDataRunnable;
import app.callbacks.RolesErrorRunnable;
import app.callbacks.RolesRefreshCallback;
import app.callbacks.RolesResetRunnable;
import app.adapters.RoleListAdapter;
import app.data.AssetRegistry;
import app.data.ItemSelector;
import app.data.CodeLabel;
import app.data.GroupInfo;
import app.data.ServerClient;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RolesActivity extends AppCompatActivity {

    /**
     * Keys match the parameter names SaveRoleTask posts, "roleName" and "permissions", so each
     * name maps to its input.
     */
    public final Map<String, EditText> fieldViews = new HashMap<>();
    /**
     * page is the next page number to request; it starts at 1 and advances only after a page that
     * carried a data array.
     */
    public int page = 1, mode = 0;
    /**
     * Copied from the server's last_page flag on each roles load and handed to the adapter.
     */
    public boolean lastPage;

    public Context context;
    public TextView headingView;
    public RecyclerView rolesList;
    public RoleListAdapter rolesAdapter;
    public FloatingActionButton addButton;
    public BottomSheetBehavior<View> sheetBehavior;
    public EditText roleNameInput, permissionsInput;
    /**
     * Replaced by a fresh copy on every load or delete rather than changed in place.
     */
    public ArrayList<GroupInfo> roles;
    public ArrayList<CodeLabel> permissions;
    public GroupInfo selectedRole;
    /**
     * Ids in catalogue order, given to the permission picker as its full set of choices.
     */
    public ArrayList<Integer> permissionIds;
    /**
     * Lookup from permission id to catalogue entry, used after an edit to rebuild the role's
     * entries from chosen ids.
     */
    public SparseArray<CodeLabel> permissionsById;

    public View.OnClickListener rowClickListener;
    public ItemSelector permissionPicker;
    public AssetRegistry permissionChecker;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_roles);
        context = this;
        permissionChecker = AssetRegistry.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Roles");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        rolesList = findViewById(R.id.roles_list);
        rolesList.setLayoutManager(new LinearLayoutManager(context));
        // Which tag is set on the clicked view picks the action: the edit tag first, then the
        // delete tag, otherwise the view's plain tag holds the row position.
        rowClickListener = new View.OnClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onClick(View currentRow) {
                if (currentRow.getTag(R.id.rl_role_edit) != null) {
                    int position = (int) currentRow.getTag(R.id.rl_role_edit);
                    selectedRole = rolesAdapter.getRole(position);
                    headingView.setText("Edit " + selectedRole.label);
                    mode = 2;
                    // Null entries mean this role's permissions were never fetched; the task
                    // fetches them and, since mode is 2, opens the sheet in its onPostExecute.
                    if (selectedRole.entries == null) {
                        new LoadRolePermissionsTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        openSheet(RolesActivity.this);
                    }
                } else if (currentRow.getTag(R.id.rl_role_delete) != null) {
                    int position = (int) currentRow.getTag(R.id.rl_role_delete);
                    selectedRole = rolesAdapter.getRole(position);
                    // Mode and selectedRole are set before the user confirms; Cancel leaves both
                    // as they are.
                    mode = 3;
                    new AlertDialog.Builder(context)
                            .setTitle("Confirm")
                            .setMessage("Are you sure want to delete?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new DeleteRoleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            })
                            .setNegativeButton("Cancel", null).create().show();
                } else {
                    // Neither action tag is set, so this branch treats the click as a plain row
                    // selection.
                    int position = (int) currentRow.getTag();
                    selectedRole = rolesAdapter.getRole(position);
                    mode = 4;
                    // Selecting also needs the role's permissions first; with mode 4 the task
                    // toggles the row once they arrive.
                    if (selectedRole.entries == null) {
                        new LoadRolePermissionsTask(position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        rolesAdapter.toggleSelection(position);
                    }
                }
            }
        };
        // Both loads run in parallel on the thread pool. Until the catalogue arrives, permissions
        // stays null and openSheet refuses with a snackbar.
        new LoadPermissionsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        roleNameInput = findViewById(R.id.role_name);
        permissionsInput = findViewById(R.id.role_perms);
        permissionsInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listData stays null when adding, so nothing is preselected. When editing, the
                // role's stored permission codes are preselected.
                ArrayList<Integer> listData = null;
                if (mode == 2) {
                    listData = new ArrayList<>(selectedRole.entries.size());
                    for (CodeLabel row : selectedRole.entries) {
                        listData.add(row.code);
                    }
                }
                // A new picker is built on each tap and kept in the field so the back handler can
                // hide it.
                permissionPicker = new ItemSelector(context,
                        getWindow().getDecorView().getRootView(), permissionIds,
                        true, listData, new RoleSelectionListener(RolesActivity.this),
                        new RoleNameProvider(RolesActivity.this));
                permissionPicker.show();
            }
        });
        addButton = findViewById(R.id.role_add);
        // The add button is wired only when the registry reports this flag; otherwise it is
        // hidden.
        if (permissionChecker.isFlagged(150)) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mode = 1;
                    headingView.setText(R.string.add_new);
                    RolesActivity.openSheet(RolesActivity.this);
                }
            });
        } else {
            addButton.setVisibility(View.GONE);
        }
        ExtendedFloatingActionButton buttonSubmit = findViewById(R.id.role_submit);
        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (roleNameInput.getText() == null || roleNameInput.getText().toString().isEmpty()) {
                    roleNameInput.setError("This field is required");
                    roleNameInput.requestFocus();
                } else {
                    // The tag holds the chosen permission ids. No tag counts as an empty
                    // selection when adding, and keeps an edited role's current permissions.
                    ArrayList<Integer> selectedIds = permissionsInput.getTag() != null ?
                            (ArrayList<Integer>) permissionsInput.getTag() : new ArrayList<Integer>();
                    // Example: editing a role whose entries have codes 3 and 7, with no tag set,
                    // gives selectedIds [3, 7].
                    if (permissionsInput.getTag() == null && mode == 2 && selectedRole.entries != null) {
                        for (CodeLabel row : selectedRole.entries) {
                            selectedIds.add(row.code);
                        }
                    }
                    // Each permission id becomes its own "permissions" pair. For name "Ops" with
                    // ids 3 and 7 the request carries roleName=Ops, permissions=3, permissions=7.
                    ArrayList<Pair> roleParams = new ArrayList<>();
                    roleParams.add(new Pair<Object, Object>("roleName", roleNameInput.getText().toString()));
                    for (int perm : selectedIds) {
                        roleParams.add(new Pair<Object, Object>("permissions", perm));
                    }
                    new SaveRoleTask(roleParams).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
        // The listeners above only read headingView when clicked, after onCreate has assigned it
        // here.
        headingView = findViewById(R.id.heading_roles_bs);
        sheetBehavior = BottomSheetBehavior.from(findViewById(R.id.roles_bottom_sheet));
        BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                // Collapsing clears mode, selectedRole, both inputs and the permissions tag, so
                // the next open starts from an empty form. Any other state hides the add button.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    mode = 0;
                    selectedRole = null;
                    roleNameInput.setText("");
                    permissionsInput.setText("");
                    permissionsInput.setTag(null);
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onSlide(View v, float offset) {
            }
        };
        // register the state callback only once
        sheetBehavior.addBottomSheetCallback(sheetCallback);
        fieldViews.put("roleName", roleNameInput);
        fieldViews.put("permissions", permissionsInput);
        // Back first hides an open picker, then collapses an open sheet, and only then closes the
        // screen.
        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (permissionPicker != null && permissionPicker.isShowing()) {
                    permissionPicker.hide();
                } else if (sheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                } else {
                    finish();
                }
            }
        });
    }

    /**
     * Fetches the roles page numbered by page, 25 rows at a time, and builds or refreshes the
     * adapter from the background thread.
     */
    public class LoadRolesTask extends AsyncTask<Void, Void, String> {
        public final RolesActivity outerActivity = RolesActivity.this;
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        public String doInBackground(Void... params) {
            // The response is read only with opt methods, so missing keys give defaults rather
            // than exceptions.
            JSONObject response = ServerClient.fetchRoles(context, page, 25);
            String errorMessage = null;
            if (response.optBoolean("error")) {
                errorMessage = response.optString("error_msg");
            } else {
                lastPage = response.optBoolean("last_page");
                JSONArray data = response.optJSONArray("data");
                // Each page is appended to a copy of the list, which the adapter is given on the
                // UI thread.
                if (roles == null) {
                    roles = new ArrayList<>();
                } else {
                    roles = new ArrayList<>(roles);
                }
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.optJSONObject(i);
                        if (item != null) {
                            int id = item.optInt("id", 0);
                            // Turns an empty name or the text "null" into a real null.
                            String name = nullIfEmpty(RolesActivity.this, item.optString("name"));
                            roles.add(new GroupInfo(id, name, null));
                        }
                    }
                    // page advances only here, so a failed request leaves it unchanged and the
                    // same page is asked for again.
                    page += 1;
                    Runnable runnable;
                    // The first page creates the adapter with the row click listener attached.
                    // Later pages post a different runnable. Either way the UI work runs through
                    // runOnUiThread.
                    if (rolesAdapter == null) {
                        rolesAdapter = new RoleListAdapter(context, roles, lastPage,
                                new RolesRefreshCallback(this));
                        rolesAdapter.clickListener = rowClickListener;
                        runnable = new RolesAdapterRunnable(this);
                    } else {
                        runnable = new RolesDataRunnable(this);
                    }
                    runOnUiThread(runnable);
                }
            }
            return errorMessage;
        }

        /**
         * Runs on the UI thread after the fetch, dismissing the progress dialog and showing any
         * error text.
         */
        public void onPostExecute(String error) {
            progressDialog.dismiss();
            if (error != null) {
                Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Loads the full permission catalogue once, without a progress dialog, filling permissions,
     * permissionIds and permissionsById.
     */
    public class LoadPermissionsTask extends AsyncTask<Void, Void, String> {

        public String doInBackground(Void... params) {
            // The response starts as an error reading "Unknown Error", so any path that does not
            // replace it reports that message. For example, a JSONException thrown by getInt
            // leaves it in place.
            JSONObject response = new JSONObject();
            try {
                response.put("error", true);
                response.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String errorMessage = null;
            JSONObject rawResponse = ServerClient.sendRequest(context, "https://tracking.example",
                    "/json/permissions/", "GET", null);
            // unwrap the raw HTTP result into the API response
            try {
                // Status 200 with a JSON content type is parsed as the API response. A non-JSON
                // type reports "Invalid response type", and any other status uses the body text as
                // the message.
                if (rawResponse.getInt("response_code") == 200) {
                    if (rawResponse.getString("content_type").contains("json")) {
                        response = new JSONObject(rawResponse.getString("response"));
                    } else {
                        response.put("error_msg", "Invalid response type");
                    }
                } else {
                    response.put("error_msg", rawResponse.getString("response"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (response.optBoolean("error")) {
                errorMessage = response.optString("error_msg");
            } else {
                JSONArray data = response.optJSONArray("data");
                // The three collections are created only on the first run.
                if (permissions == null) {
                    permissions = new ArrayList<>();
                    permissionIds = new ArrayList<>(permissions.size());
                    permissionsById = new SparseArray<>(permissions.size());
                }
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.optJSONObject(i);
                        if (item != null) {
                            int id = item.optInt("id", 0);
                            String name = nullIfEmpty(RolesActivity.this, item.optString("name"));
                            permissions.add(new CodeLabel(id, name));
                        }
                    }
                    // A second pass fills the id list and the lookup in catalogue order. If two
                    // entries share an id, the lookup keeps the later one.
                    for (CodeLabel label : permissions) {
                        permissionIds.add(label.code);
                        permissionsById.put(label.code, label);
                    }
                }
            }
            return errorMessage;
        }

        public void onPostExecute(String error) {
            if (error != null) {
                Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns null for null, the text "null" or an empty string, and otherwise
     * String.valueOf(text). For example "Admin" gives "Admin" and "" gives null.
     */
    public static String nullIfEmpty(RolesActivity activity, Object text) {
        return (text == null || text.equals("null") || text.equals("")) ? null : String.valueOf(text);
    }

    /**
     * Opens the form sheet for the current mode and needs the permission catalogue loaded first.
     */
    public static void openSheet(RolesActivity activity) {
        if (activity.permissions == null) {
            Snackbar.make(activity.addButton, "Missing data, try reopening!", Snackbar.LENGTH_LONG).show();
        } else {
            // In edit mode, a role with no fetched entries starts the fetch and returns without
            // expanding. That task's onPostExecute calls openSheet again once entries are set. Add
            // mode expands straight away with the empty form.
            if (activity.mode == 2) {
                if (activity.selectedRole.entries == null) {
                    activity.new LoadRolePermissionsTask(-1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    return;
                } else {
                    activity.populateForm(activity.selectedRole);
                }
            }
            activity.sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Fetches the permissions of whichever role selectedRole holds when doInBackground runs and
     * stores them in its entries.
     */
    public class LoadRolePermissionsTask extends AsyncTask<Void, Void, String> {

        public final ProgressDialog progressDialog = new ProgressDialog(context);

        public final int position;

        /**
         * position is a row's adapter position. It is used only for the mode 4 toggle, so
         * openSheet passes -1.
         */
        public LoadRolePermissionsTask(int position) {
            this.position = position;
        }

        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        public String doInBackground(Void... params) {
            JSONObject response = ServerClient.postFormResult(context,
                    "/json/role/__ph__/permissions/".replace("__ph__", String.valueOf(selectedRole.code)), null);
            String errorMessage = null;
            if (response.optBoolean("error")) {
                errorMessage = response.optString("error_msg");
            } else {
                JSONArray data = response.optJSONArray("data");
                // Without a data array, entries stays null, so the next click on the row fetches
                // again.
                if (data == null) {
                    errorMessage = "Error! could not get data";
                } else {
                    selectedRole.entries = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject item = data.optJSONObject(i);
                        if (item != null) {
                            selectedRole.entries.add(new CodeLabel(item.optInt("id"),
                                    item.optString("name")));
                        }
                    }
                }
            }
            return errorMessage;
        }

        public void onPostExecute(String error) {
            progressDialog.dismiss();
            if (error != null) {
                Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
            } else {
                // Mode 4 toggles the row whose position was captured at the click. Otherwise the
                // form is filled and the sheet opened.
                if (mode == 4) {
                    rolesAdapter.toggleSelection(position);
                } else {
                    populateForm(selectedRole);
                    RolesActivity.openSheet(RolesActivity.this);
                }
            }
        }
    }

    /**
     * Fills the form from a role: a null label gives an empty name. Permission labels are joined
     * with a trailing space each, so labels Read and Write show as "Read Write ".
     */
    public final void populateForm(GroupInfo role) {
        roleNameInput.setText(role.label == null ? "" : role.label);
        StringBuilder perms = new StringBuilder();
        if (role.entries != null) {
            for (CodeLabel label : role.entries) {
                perms.append(label.label).append(" ");
            }
        }
        permissionsInput.setText(perms.toString());
    }

    /**
     * Posts the form parameters to the add or edit endpoint chosen by mode, then updates local
     * state on success.
     */
    public class SaveRoleTask extends AsyncTask<Void, Void, String> {
        public final RolesActivity outerActivity = RolesActivity.this;
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        public final List<Pair> roleParams;

        public SaveRoleTask(List<Pair> parameters) {
            roleParams = parameters;
        }

        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        public String doInBackground(Void... params) {
            JSONObject response;
            // Mode 1 adds, mode 2 edits selectedRole, and any other mode returns an error without
            // sending a request.
            if (mode == 1) {
                response = ServerClient.postFormResult(context,
                        "/json/role/add/", roleParams);
            } else if (mode == 2) {
                response = ServerClient.postFormResult(context,
                        "/json/role/__ph__/edit/".replace("__ph__", String.valueOf(selectedRole.code)), roleParams);
            } else {
                return "Invalid request, try again!";
            }
            String errorMessage = null;
            if (response.optBoolean("error")) {
                // Per-field errors are handed to the UI thread, while error_msg is still returned
                // for the snackbar.
                JSONObject errors = response.optJSONObject("errors");
                if (errors != null) {
                    runOnUiThread(new RolesErrorRunnable(this, errors));
                }
                errorMessage = response.optString("error_msg");
            }
            return errorMessage;
        }

        public void onPostExecute(String error) {
            progressDialog.dismiss();
            if (error == null) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                if (mode == 1) {
                    // After an add, the runnable is posted on the UI thread's Handler to run one
                    // second later.
                    new Handler().postDelayed(new RolesResetRunnable(this), 1000);
                } else if (mode == 2) {
                    selectedRole.label = roleNameInput.getText().toString();
                    ArrayList<CodeLabel> newEntries = null;
                    // The role's entries are rebuilt from the chosen ids through permissionsById,
                    // and ids missing from the catalogue are dropped. For example, tag [3, 99]
                    // with 99 unknown gives only the entry for 3. With no tag, entries becomes
                    // null, so the next edit fetches them again.
                    if (permissionsInput.getTag() != null) {
                        ArrayList<Integer> selected = (ArrayList<Integer>) permissionsInput.getTag();
                        newEntries = new ArrayList<>(selected.size());
                        for (int id : selected) {
                            if (permissionsById.get(id) != null) {
                                newEntries.add(permissionsById.get(id));
                            }
                        }
                        selectedRole.entries = newEntries;
                    } else {
                        selectedRole.entries = newEntries;
                    }
                    rolesAdapter.notifyDataSetChanged();
                }
                // On success the error variable is reused to carry the confirmation text for the
                // single snackbar below.
                error = "Success! data saved";
            }
            Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes selectedRole on the server and then drops it from the local list.
     */
    public class DeleteRoleTask extends AsyncTask<Void, Void, String> {

        public final ProgressDialog progressDialog = new ProgressDialog(context);

        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        public String doInBackground(Void... params) {
            JSONObject response = ServerClient.postFormResult(context,
                    "/json/role/__ph__/delete/".replace("__ph__", String.valueOf(selectedRole.code)), null);
            String errorMessage = null;
            if (response.optBoolean("error")) {
                errorMessage = response.optString("error_msg");
            } else {
                // The local list changes only after the server confirms the delete. A copy loses
                // the row; the adapter keeps reading the old list until onPostExecute.
                roles = new ArrayList<>(roles);
                // Removal relies on GroupInfo equality and takes out at most the first matching
                // row.
                roles.remove(selectedRole);
            }
            return errorMessage;
        }

        public void onPostExecute(String error) {
            progressDialog.dismiss();
            if (error == null) {
                // The adapter is pointed at the changed list before it is redrawn.
                rolesAdapter.roles = roles;
                // The adapter's loaded-all flag is refreshed from lastPage together with its list.
                rolesAdapter.allLoaded = lastPage;
                rolesAdapter.notifyDataSetChanged();
                rolesAdapter.notifyDataSetChanged();
                error = "Success! Role deleted";
            }
            Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up button closes the screen, matching the final step of the back
        // handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
