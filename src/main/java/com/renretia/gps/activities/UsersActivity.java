/*
 * Shows a paged list of users and a bottom-sheet form to create a user or to edit, reset the
 * password of, change the role of, assign assets to, activate or deactivate, or delete the tapped
 * user, with each action gated by AssetRegistry flags. Row taps and buttons set the selected user
 * and the shared mode, and switch which wraps are visible. The submit handler builds name/value
 * pairs by mode, and SaveUserTask picks the ServerClient call from that same mode. Background
 * tasks make the network calls and update the shared users, roles, page, lastPage and selectedUser
 * fields. Roles and a user's visible assets load lazily on first need.
 */
package com.renretia.gps.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.UserAdapter;
import app.assets.RecyclerTouchListener;
import app.callbacks.ResetUsersTask;
import app.callbacks.ShowFieldErrors;
import app.callbacks.UserSelectionListener;
import app.callbacks.UsersAdapterRunnable;
import app.callbacks.UsersDataRunnable;
import app.callbacks.UsersRefreshCallback;
import app.data.AssetRegistry;
import app.data.AssetSelector;
import app.data.ItemSelector;
import app.data.GroupInfo;
import app.data.ServerClient;
import app.data.User;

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
import org.json.JSONObject;

public class UsersActivity extends AppCompatActivity
{
    /**
     * Holds the activity itself and is set first in onCreate, so the dialogs, tasks and pickers
     * created later share it.
     */
    public Context context;
    /**
     * Maps each posted form name to its input. The new_password names reuse the same two inputs as
     * password1 and password2, so either name leads to the same field.
     */
    public Map<String, EditText> fieldMap = new HashMap<>();
    /**
     * Registry singleton whose isFlagged checks gate every action on this screen. onCreate reads
     * the flags once for the buttons, and each row tap reads them again.
     */
    public AssetRegistry permissions;
    public RecyclerView usersList;
    public UserAdapter usersAdapter;
    public BottomSheetBehavior<View> bottomSheet;
    public FloatingActionButton addButton, deleteButton;
    public ExtendedFloatingActionButton setPasswordButton, submitButton, changeStateButton,
            changeRoleButton, assignAssetsButton;
    public TextView heading;
    public View passwordWrap, groupsWrap, assetsWrap, actionWrap;
    public View nonGroupWrap;
    public EditText usernameField, password1Field, password2Field;
    public EditText firstNameField, lastNameField;
    public EditText emailField, phoneField;
    public EditText groupsField, assetsField;
    /**
     * Null until LoadRolesTask first runs. The group picker returns early while it is null, and
     * the task appends to it rather than replacing it.
     */
    public ArrayList<GroupInfo> roles;
    /**
     * Each task that changes the list swaps in a fresh copy instead of editing it in place, so the
     * adapter's list changes only when the new copy is handed over.
     */
    public ArrayList<User> users;
    /**
     * Set by a row tap. The password, role, assets, state and delete actions read it without a
     * null check, so a row must be tapped before they run.
     */
    public User selectedUser;
    /**
     * Next page to request. It starts at 1 and advances only after a response carries a data
     * array.
     */
    public int page = 1;
    /**
     * Last value of the response's last_page flag, handed to the adapter on creation and after a
     * delete.
     */
    public boolean lastPage;
    public int mode = 0; // 0=nothing, 1=create, 2=edit, 3=password, 4=role, 5=assets, 6=state, 7=delete
    /**
     * Both pickers are kept in fields so a back press can hide whichever one is open before it
     * touches the sheet.
     */
    public AssetSelector assetDialog;
    public ItemSelector groupDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        context = this;
        permissions = AssetRegistry.getInstance();

        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Users");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        usersList = findViewById(R.id.users_list);
        usersList.setLayoutManager(new LinearLayoutManager(context));
        usersList.addOnItemTouchListener(new RecyclerTouchListener(context, new RecyclerTouchListener.ClickListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onItemClick(View view, int position) {
                // Reads the adapter's own list rather than users, because the on-screen positions
                // come from the adapter's list.
                selectedUser = usersAdapter.users.get(position);
                // setEditable(false) reads selectedUser.state to label the state button, so the
                // assignment above must come first.
                setEditable(false);
                nonGroupWrap.setVisibility(View.VISIBLE);
                passwordWrap.setVisibility(View.GONE);
                groupsWrap.setVisibility(View.GONE);
                assetsWrap.setVisibility(View.GONE);
                // Clearing before filling drops the tags left by an earlier form, so a previous
                // role or asset choice is not carried over to this user.
                clearInputs();
                fillField(usernameField, selectedUser.username);
                fillField(firstNameField, selectedUser.firstName);
                fillField(lastNameField, selectedUser.lastName);
                fillField(emailField, selectedUser.email);
                fillField(phoneField, selectedUser.phone);
                // When the user has no role, the group field stays empty and untagged.
                if(selectedUser.role != null) {
                    groupsField.setText(selectedUser.role.label);
                    groupsField.setTag(selectedUser.role);
                }
                heading.setText("Edit " + selectedUser.username);
                // Becomes true only if some action is granted; without one the sheet is left in
                // its current state.
                boolean showBottomSheet = false;

                // 25: edit user
                if(permissions.isFlagged(25)) {
                    showBottomSheet = true;
                    setMode(2);
                } else {
                    nonGroupWrap.setVisibility(View.GONE);
                    // 29: reset password
                    if(permissions.isFlagged(29)) {
                        showBottomSheet = true;
                        setPasswordButton.setVisibility(View.VISIBLE);
                        passwordWrap.setVisibility(View.VISIBLE);
                        setMode(3);
                        heading.setText(selectedUser.username + " - Change Password");
                    } else {
                        // 30: assign role
                        if(permissions.isFlagged(30)) {
                            showBottomSheet = true;
                            groupsWrap.setVisibility(View.VISIBLE);
                            setMode(4);
                            heading.setText(selectedUser.username + " - Change Role");
                        } else {
                            // Reached only without the edit, password or role permission, so the
                            // role button is hidden as well.
                            changeRoleButton.setVisibility(View.GONE);
                            // 27: assign assets
                            if(permissions.isFlagged(27)) {
                                showBottomSheet = true;
                                assetsWrap.setVisibility(View.VISIBLE);
                                setMode(5);
                                heading.setText(selectedUser.username + " - Assign Assets");
                            } else {
                                // With no form permission, submit is hidden and only the delete or
                                // state actions can remain. The add button shows submit again.
                                assetsWrap.setVisibility(View.GONE);
                                submitButton.setVisibility(View.GONE);
                            }
                        }
                    }
                }

                // Both buttons carry the user in their tag, but their click handlers and tasks
                // read selectedUser instead.
                deleteButton.setTag(selectedUser);
                // 26: delete user
                if(permissions.isFlagged(26)) {
                    showBottomSheet = true;
                    deleteButton.setVisibility(View.VISIBLE);
                }

                changeStateButton.setTag(selectedUser);
                // 28: activate / deactivate user
                if(permissions.isFlagged(28)) {
                    showBottomSheet = true;
                    changeStateButton.setVisibility(View.VISIBLE);
                }
                // Example: with only the state flag, the mode is not changed, submit is hidden,
                // the state button shows and the sheet still expands.
                if(showBottomSheet)
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // Starts fetching the first page (page is 1) on the thread pool while the rest of the
        // setup continues.
        new LoadUsersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        nonGroupWrap = findViewById(R.id.non_group_wrap);
        usernameField = findViewById(R.id.user_username);
        passwordWrap = findViewById(R.id.user_password_wrap);
        password1Field = findViewById(R.id.user_password1);
        password2Field = findViewById(R.id.user_password2);
        firstNameField = findViewById(R.id.user_first_name);
        lastNameField = findViewById(R.id.user_last_name);
        emailField = findViewById(R.id.user_email);
        phoneField = findViewById(R.id.user_phone);
        groupsWrap = findViewById(R.id.user_groups_wrap);
        groupsField = findViewById(R.id.user_groups);
        groupsField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(roles == null) return; // Roles not loaded yet
                // Builds the code list the selector shows and a code-to-group lookup, so a picked
                // code maps back to its GroupInfo.
                final ArrayList<Integer> groupIds = new ArrayList<>(roles.size());
                final SparseArray<GroupInfo> groupsById = new SparseArray<>();
                for(GroupInfo group : roles) {
                    groupIds.add(group.code);
                    groupsById.append(group.code, group);
                }
                // Each toggle overwrites the field's text and its GroupInfo tag, and the submit
                // handler reads the groups value from that tag. onConfirm does nothing.
                groupDialog = new ItemSelector(context, getWindow().getDecorView().getRootView(), groupIds, false, new ItemSelector.SelectionCallback() {
                    @Override
                    public void onItemToggled(int selected) {
                        GroupInfo selectedGroup = groupsById.get(selected);
                        groupsField.setText(selectedGroup.label);
                        groupsField.setTag(selectedGroup);
                    }

                    @Override
                    public void onConfirm(ArrayList<Integer> selected) { }
                }, new ItemSelector.LabelProvider() {
                    @Override
                    public String labelFor(int code, boolean limit) {
                        if(limit)
                            return "";
                        return groupsById.get(code).label;
                    }
                });
                groupDialog.show();
            }
        });
        assetsWrap = findViewById(R.id.user_assets_wrap);
        assetsField = findViewById(R.id.user_assets);
        // A selected user's visible asset ids are fetched once. After that the stored list is
        // reused, and LoadVisibleAssetsTask opens the picker itself when its fetch succeeds.
        assetsField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(selectedUser.assets == null) // Visible assets not loaded yet
                    new LoadVisibleAssetsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    showAssetPicker();
            }
        });
        actionWrap = findViewById(R.id.user_action_wrap);

        addButton = findViewById(R.id.user_add);
        // 24: create user
        if(permissions.isFlagged(24)) {
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Roles load in the background while the sheet opens. Until they arrive,
                    // tapping the group field does nothing, because the picker returns early on
                    // null roles.
                    if(roles == null || roles.size() == 0)
                        new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Unlocks the username field and hides the action row, which belongs to an
                    // existing user.
                    setEditable(true);
                    nonGroupWrap.setVisibility(View.VISIBLE);
                    passwordWrap.setVisibility(View.VISIBLE);
                    groupsWrap.setVisibility(View.VISIBLE);
                    // A row tap without any form permission hid submit; the add form needs it.
                    submitButton.setVisibility(View.VISIBLE);
                    // Mode 1 also hides the delete button.
                    setMode(1);
                    heading.setText(R.string.add_new);
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        } else addButton.setVisibility(View.GONE);

        submitButton = findViewById(R.id.users_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Modes other than 1 and 2 require no field, so in mode 3 only the match check
                // below applies.
                EditText[] requiredFields = new EditText[0];
                boolean hasError = false;
                // Validating required fields
                if(mode == 1) {
                    requiredFields = new EditText[]{
                        usernameField, firstNameField, emailField, phoneField,
                        password1Field, password2Field};
                }
                else if(mode == 2) {
                    requiredFields = new EditText[]{
                        usernameField, firstNameField, emailField, phoneField};
                }

                // Stops at the first empty field, so only one error and one focus are set. For
                // example, with first name and email both empty in mode 1, only first name is
                // flagged.
                for(EditText requiredField : requiredFields) {
                    if(requiredField.getText() == null
                        || requiredField.getText().toString().isEmpty()) {
                        requiredField.setError("This field is required");
                        requiredField.requestFocus();
                        hasError = true;
                        break;
                    }
                }
                if(hasError) return;
                // Runs in every mode. In mode 2 the password inputs were emptied by the row tap,
                // so both are empty and equal, and the check passes.
                if(! password1Field.getText().toString()
                        .equals(password2Field.getText().toString())) {
                    password2Field.setError("Both passwords should be same.");
                    password2Field.requestFocus();
                    return;
                }

                // The names posted here are the same keys that fieldMap holds.
                ArrayList<Pair> post = new ArrayList<>();
                if(mode == 1 || mode == 2) {
                    post.add(new Pair<>("username", usernameField.getText().toString()));
                    post.add(new Pair<>("first_name", firstNameField.getText().toString()));
                    post.add(new Pair<>("last_name", lastNameField.getText().toString()));
                    post.add(new Pair<>("email", emailField.getText().toString()));
                    post.add(new Pair<>("phone", phoneField.getText().toString()));
                    if(mode == 1) {
                        post.add(new Pair<>("password1", password1Field.getText().toString()));
                        post.add(new Pair<>("password2", password2Field.getText().toString()));
                    }
                }
                if(mode == 3) {
                    post.add(new Pair<>("new_password1", password1Field.getText().toString()));
                    post.add(new Pair<>("new_password2", password2Field.getText().toString()));
                }
                if(mode == 1 || mode == 4) {
                    // Posts the picked group's numeric code, or an empty string when no group is
                    // tagged.
                    String code = groupsField.getTag() != null ? String.valueOf(((GroupInfo)groupsField.getTag()).code) : "";
                    post.add(new Pair<>("groups", code));
                }
                if(mode == 5) {
                    // Each asset id becomes its own repeated assets pair: a tag of [4, 9] posts
                    // assets=4 and assets=9, and no tag posts none.
                    ArrayList<Integer> assets = assetsField.getTag() != null
                            ? (ArrayList<Integer>) assetsField.getTag() : new ArrayList<Integer>();
                    for(Integer asset : assets)
                        post.add(new Pair<>("assets", asset));
                }

                // The task reads mode again to choose the server call. In modes 0, 6 and 7 it
                // makes no call and reports an invalid request.
                new SaveUserTask(post).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        deleteButton = findViewById(R.id.user_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the delete flag held, mode 7 keeps the delete button visible while the
                // dialog is up.
                setMode(7);
                new AlertDialog.Builder(context)
                    .setTitle("Confirm")
                    .setMessage("Are you sure want to delete?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion starts only from the Yes button; Cancel just closes the
                            // dialog.
                            new DeleteUserTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create().show();
            }
        });

        setPasswordButton = findViewById(R.id.user_set_password);
        if(permissions.isFlagged(29)) {
            setPasswordButton.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
                    // Switches the open sheet to the password form without reloading the user.
                    // clearInputs also empties the user fields, which are now hidden.
                    setMode(3);
                    heading.setText(selectedUser.username + " - Change Password");
                    clearInputs();
                    nonGroupWrap.setVisibility(View.GONE);
                    groupsWrap.setVisibility(View.GONE);
                    assetsWrap.setVisibility(View.GONE);
                    passwordWrap.setVisibility(View.VISIBLE);
                }
            });
        } else setPasswordButton.setVisibility(View.GONE);

        changeStateButton = findViewById(R.id.user_change_state);
        changeStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 6 hides the delete button. The task toggles whichever state selectedUser
                // holds when it runs.
                setMode(6);
                new AlertDialog.Builder(context)
                    .setTitle("Confirm!")
                    .setMessage("Are you sure want to continue?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new ToggleUserStateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .create()
                    .show();
            }
        });

        changeRoleButton = findViewById(R.id.user_change_role);
        if(permissions.isFlagged(30)) {
            changeRoleButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
                    setMode(4);
                    heading.setText(selectedUser.username + " - Change Role");
                    // Roles are fetched on first use. After clearInputs, the user's current role,
                    // if any, is put back into the group field and its tag.
                    if(roles == null || roles.size() == 0)
                        new LoadRolesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    clearInputs();
                    nonGroupWrap.setVisibility(View.GONE);
                    passwordWrap.setVisibility(View.GONE);
                    assetsWrap.setVisibility(View.GONE);
                    if(selectedUser.role != null) {
                        groupsField.setText(selectedUser.role.label);
                        groupsField.setTag(selectedUser.role);
                    }
                    groupsWrap.setVisibility(View.VISIBLE);
                }
            });
        } else changeRoleButton.setVisibility(View.GONE);

        assignAssetsButton = findViewById(R.id.user_assign_assets);
        if(permissions.isFlagged(27)) {
            assignAssetsButton.setOnClickListener(new View.OnClickListener() {
                @SuppressLint("SetTextI18n")
                @Override
                public void onClick(View v) {
                    // Nothing is prefilled here. Tapping the assets field loads
                    // selectedUser.assets or reuses the stored list.
                    setMode(5);
                    heading.setText(selectedUser.username + " - Assign Assets");
                    clearInputs();
                    nonGroupWrap.setVisibility(View.GONE);
                    groupsWrap.setVisibility(View.GONE);
                    passwordWrap.setVisibility(View.GONE);
                    passwordWrap.setVisibility(View.GONE);
                    assetsWrap.setVisibility(View.VISIBLE);
                }
            });
        } else assignAssetsButton.setVisibility(View.GONE);

        heading = findViewById(R.id.heading_users_bs);
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.users_bottom_sheet));
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View bottomSheet, float slideOffset) { }

            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Collapsing resets the sheet. It sets mode 0, hides delete, clears
                // inputs and brings back the add button. Any other state hides the add button.
                if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    setMode(0);
                    deleteButton.setVisibility(View.GONE);
                    clearInputs();
                    addButton.setVisibility(View.VISIBLE);
                } else
                    addButton.setVisibility(View.GONE);
            }
        });

        fieldMap.put("username", usernameField);
        fieldMap.put("first_name", firstNameField);
        fieldMap.put("last_name", lastNameField);
        fieldMap.put("email", emailField);
        fieldMap.put("phone", phoneField);
        fieldMap.put("password1", password1Field);
        fieldMap.put("password2", password2Field);
        fieldMap.put("new_password1", password1Field);
        fieldMap.put("new_password2", password2Field);
        fieldMap.put("groups", groupsField);
        fieldMap.put("assets", assetsField);

        // Back first closes an open asset or group picker, then collapses the sheet, and leaves
        // the screen only when the sheet is already collapsed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if(assetDialog != null && assetDialog.isShowing()) {
                    assetDialog.hide();
                } else if(groupDialog != null && groupDialog.isShowing()) {
                    groupDialog.hide();
                } else {
                    if(bottomSheet.getState() != BottomSheetBehavior.STATE_COLLAPSED)
                        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    else finish();
                }
            }
        });
    }

    /**
     * For modes 2, 3 and 7, delete is shown only when the delete flag is held; every other mode
     * hides it. For example, setMode(0) on collapse and setMode(1) for adding both hide it.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if(mode == 2 || mode == 7 || mode == 3) {
            if(permissions.isFlagged(26))
                deleteButton.setVisibility(View.VISIBLE);
        } else deleteButton.setVisibility(View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up arrow enabled in onCreate closes the screen, just as a final back press does.
        if(itemId == android.R.id.home) {
            finish();
            return(true);
        }

        return(super.onOptionsItemSelected(item));
    }

    /**
     * Locks or unlocks the username field for input. When locked, it shows an edit-off icon at the
     * field's end, shows the action row, and labels the state button deactivate for state 1 and
     * activate otherwise. The locked path needs selectedUser to be set.
     */
    public void setEditable(boolean editable) {
        usernameField.setClickable(editable);
        usernameField.setFocusable(editable);
        usernameField.setFocusableInTouchMode(editable);
        usernameField.setCursorVisible(editable);
        Drawable editableIcon = editable ? null : ServerClient.getDrawable(context, R.drawable.ic_edit_off_24dp);
        if(!editable) {
            changeStateButton.setText(selectedUser.state == 1
                    ? R.string.deactivate : R.string.activate);
            actionWrap.setVisibility(View.VISIBLE);
        } else actionWrap.setVisibility(View.GONE);
        usernameField.setCompoundDrawables(null, null, editableIcon, null);
    }

    public final void fillField(EditText field, String value) {
        // Null values, which toNonBlankString produces for blank JSON, show as empty text.
        field.setText(value == null ? "" : value);
    }

    /**
     * Also clears the tags, because the submit handler reads the group and the assets from the
     * tags rather than from the text.
     */
    public void clearInputs() {
        EditText[] inputs = new EditText[]{usernameField, password1Field,
                password2Field, firstNameField, lastNameField, emailField,
                phoneField, groupsField, assetsField};
        for(EditText input : inputs)
            input.setText("");
        groupsField.setTag(null);
        assetsField.setTag(null);
    }

    /**
     * Opens the asset picker preset with the selected user's loaded ids, handing this activity and
     * the registry to the selection listener. Both callers run it only once those ids are
     * non-null.
     */
    public void showAssetPicker() {
        AssetRegistry registry = AssetRegistry.getInstance();
        assetDialog = new AssetSelector(context, getWindow().getDecorView().getRootView(),
            true, false, selectedUser.assets, new UserSelectionListener(this, registry));
        assetDialog.show();
    }

    /**
     * Maps null, the text "null" and the empty string to null, and anything else to its string
     * form. org.json's optString gives an empty string for a missing key and the text "null" for a
     * JSON null, so {"email": null} ends up as null.
     */
    public String toNonBlankString(Object obj) {
        return obj == null || obj.equals("null") || obj.equals("")
            ? null : String.valueOf(obj);
    }

    /**
     * Fetches the current page, appends its users to a copy of users, advances page, and then
     * gives the result to the adapter through a runnable on the UI thread.
     */
    public class LoadUsersTask extends AsyncTask<Void, Void, String> {
        public final UsersActivity outerActivity = UsersActivity.this;
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... voids) {
            JSONObject response = ServerClient.getUsers(context, page);
            // A server error returns its message for the snackbar and leaves users, page and
            // lastPage untouched.
            if(response.optBoolean("error")) return response.optString("error_msg");
            lastPage = response.optBoolean("last_page");
            final JSONArray dataArray = response.optJSONArray("data");
            // Rows are appended to a copy of the list, which the adapter is given on the UI
            // thread, so each later page extends what is already shown.
            users = users == null ? new ArrayList<User>() : new ArrayList<>(users);
            if(dataArray != null) {
                for(int index = 0; index < dataArray.length(); index++) {
                    JSONObject jsonObject = dataArray.optJSONObject(index);
                    if(jsonObject == null) continue;
                    // A missing id or state defaults to 0, and blank text fields become null
                    // through toNonBlankString.
                    int id = jsonObject.optInt("id", 0);
                    int state = jsonObject.optInt("state", 0);
                    String username = toNonBlankString(jsonObject.optString("username"));
                    String firstName = toNonBlankString(jsonObject.optString("first_name"));
                    String lastName = toNonBlankString(jsonObject.optString("last_name"));
                    String email = toNonBlankString(jsonObject.optString("email"));
                    String phone = toNonBlankString(jsonObject.optString("phone"));
                    JSONObject roleJSON = jsonObject.optJSONObject("role");
                    // A role object becomes a GroupInfo with no assets, and its name may be null.
                    GroupInfo role = roleJSON == null ? null : new GroupInfo(roleJSON.optInt("id"), toNonBlankString(roleJSON.optString("name")), null);
                    users.add(new User(id, state, username, firstName, lastName, email, phone, role));
                }
                // page moves on only when a data array arrived, so a response without one makes
                // the next load request the same page again.
                page++;
                // The first successful load creates the adapter off the UI thread and then posts
                // UsersAdapterRunnable to the UI thread. Later loads post UsersDataRunnable
                // instead.
                if(usersAdapter == null) {
                    usersAdapter = new UserAdapter(context, users, lastPage, new UsersRefreshCallback(this));
                    runOnUiThread(new UsersAdapterRunnable(this));
                }
                else
                    runOnUiThread(new UsersDataRunnable(this));
            }
            // Null means success, including when the data array was missing.
            return null;
        }

        @Override
        public void onPostExecute(String error) {
            progressDialog.dismiss();
            if(error != null)
                Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
        }
    }
    
    /**
     * Sends the submit handler's pairs to the server call chosen by the current mode. A failure
     * returns error_msg and can also send per-field errors to the form.
     */
    public class SaveUserTask extends AsyncTask<Void, Void, String> {
        public final UsersActivity activity = UsersActivity.this;
        public final ProgressDialog progressDialog = new ProgressDialog(context);
        public final List<Pair> pairs;

        public SaveUserTask(List<Pair> pairs) {
            this.pairs = pairs;
        }

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... voids) {
            JSONObject response;
            // Mode 1 posts straight to the add path, while modes 2 to 5 use helpers keyed by the
            // selected user's id.
            if(mode == 1) response = ServerClient.post(context, "/json/user/add/", pairs);
            else if(mode == 2) response = ServerClient.editUser(context, selectedUser.id, pairs);
            else if(mode == 3) response = ServerClient.setUserPassword(context, selectedUser.id, pairs);
            else if(mode == 4) response = ServerClient.assignUserRole(context, selectedUser.id, pairs);
            else if(mode == 5) response = ServerClient.bulkAssignAssetsToUser(context, selectedUser.id, pairs);
            else return("Invalid request, try again!");

            String errorMsg = null;
            // Any response with error set counts as a failure even when error_msg is absent,
            // because optString then yields an empty string, which is not null.
            if(response.optBoolean("error")) {
                JSONObject errors = response.optJSONObject("errors");
                if(errors != null) {
                    // Field errors are handed to the UI thread, because Android views must not be
                    // changed from this background thread.
                    runOnUiThread(new ShowFieldErrors(this, errors));
                }
                errorMsg = response.optString("error_msg");
            }

            return errorMsg;
        }

        @Override
        public void onPostExecute(String error) {
            progressDialog.dismiss();
            boolean succeeded = error == null;
            String message = succeeded ? "Success! user saved" : error;
            if(succeeded) {
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                // Create, edit and role saves reload the list after 1000 ms through a Handler made
                // on the UI thread. An asset save keeps the picked ids on the user, so the next
                // picker opens with them and skips the fetch.
                if(mode == 1 || mode == 2 || mode == 4)
                    new Handler().postDelayed(new ResetUsersTask(this), 1000);
                else if(mode == 5)
                    selectedUser.assets = (ArrayList<Integer>) assetsField.getTag();
            }

            Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes selectedUser on the server and, on success, drops it from a copy of users that the
     * adapter receives afterwards.
     */
    public class DeleteUserTask extends AsyncTask<Void, Void, String> {
        
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... voids) {
            JSONObject response = ServerClient.deleteUser(context, selectedUser.id);
            String errorMsg = null;
            if(response.optBoolean("error"))
                errorMsg = response.optString("error_msg");
            else {
                // A copy loses the row; the adapter keeps reading the old list until onPostExecute.
                users = new ArrayList<>(users);
                // remove drops the first entry equal to selectedUser.
                users.remove(selectedUser);
            }

            return errorMsg;
        }

        @Override
        public void onPostExecute(String error) {
            progressDialog.dismiss();
            boolean succeeded = error == null;
            String message = succeeded ? "Success! User deleted" : error;
            if(succeeded) {
                // The adapter receives the new list and the current lastPage, then redraws.
                usersAdapter.users = users;
                usersAdapter.allLoaded = lastPage;
                usersAdapter.notifyDataSetChanged();
                usersAdapter.notifyDataSetChanged();
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
        }
    }

    public class ToggleUserStateTask extends AsyncTask<Void, Void, String> {
        
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... voids) {
            // State 1 is treated as active: it calls deactivate and becomes 3. Any other state
            // calls activate and becomes 1. Example: state 3 calls activate and becomes 1, and the
            // message reads Activated.
            JSONObject response = selectedUser.state == 1
                    ? ServerClient.deactivateUser(context, selectedUser.id)
                    : ServerClient.activateUser(context, selectedUser.id);
            String errorMsg = null;
            if(response.optBoolean("error"))
                errorMsg = response.optString("error_msg");
            else selectedUser.state = selectedUser.state == 1 ? 3 : 1;

            return errorMsg;
        }

        @Override
        public void onPostExecute(String error) {
            progressDialog.dismiss();
            boolean succeeded = error == null;
            // The wording reads the state already updated in doInBackground.
            String message = succeeded ? "Success! User " + (selectedUser.state == 1 ? "Activated" : "Deactivated") : error;
            if(succeeded) {
                // Only the changed row is redrawn, at the index the user holds in users.
                usersAdapter.notifyItemChanged(users.indexOf(selectedUser));
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            Snackbar.make(addButton, message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches roles in one request and appends them to roles. Callers start it only while roles is
     * null or empty.
     */
    public class LoadRolesTask extends AsyncTask<Void, Void, String> {
        
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... voids) {
            JSONObject response = ServerClient.getRoles(context, 1, 100);
            if(response.optBoolean("error")) return response.optString("error_msg");
            final JSONArray dataArray = response.optJSONArray("data");
            // Created even when the data array is missing, so roles becomes non-null but empty.
            // The add and role buttons start a new fetch while it stays empty.
            if(roles == null) roles = new ArrayList<>();
            if(dataArray != null) for(int index = 0; index < dataArray.length(); index++) {
                JSONObject jsonObject = dataArray.optJSONObject(index);
                if(jsonObject == null) continue;
                int id = jsonObject.optInt("id", 0);
                String name = toNonBlankString(jsonObject.optString("name"));

                roles.add(new GroupInfo(id, name, null)); // Not loading assets
            }
            return null;
        }

        @Override
        public void onPostExecute(String error) {
            progressDialog.dismiss();
            // Only failures are shown, prefixed so they read apart from user errors.
            if(error != null)
                Snackbar.make(addButton, "Role Error: " + error, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the asset ids visible to selectedUser into its assets list and then opens the
     * picker.
     */
    public class LoadVisibleAssetsTask extends AsyncTask<Void, Void, String> {
        
        public final ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        public void onPreExecute() {
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public String doInBackground(Void... voids) {
            JSONObject response = ServerClient.getUserVisibleAssets(context, selectedUser.id);
            String error = null;
            if(response.optBoolean("error")) error = response.optString("error_msg");
            else {
                JSONArray dataArray = response.optJSONArray("data");
                // A missing data array is reported as an error and leaves assets null, so the next
                // tap fetches again.
                if(dataArray == null) error = "Error! could not get data";
                else {
                    selectedUser.assets = new ArrayList<>();
                    for(int i = 0; i < dataArray.length(); i++)
                        selectedUser.assets.add(dataArray.optInt(i));
                }
            }
            return error;
        }

        @Override
        public void onPostExecute(String error) {
            progressDialog.dismiss();
            if(error != null)
                Snackbar.make(addButton, error, Snackbar.LENGTH_LONG).show();
            else showAssetPicker();
        }
    }
}
