/*
 * Drives the users screen against the test server. It covers listing, adding with field errors,
 * editing, password and role changes, asset assignment, activation, deletion, paging, and the
 * limits that follow from a role's permissions. open clears leftover snackbars, signs in and waits
 * until the list holds the expected number of rows. tapRow sends real down and up touch events,
 * because the list reacts to touches rather than to clicks. awaitSnackbar waits for a confirmation
 * text and then lets it run out, so a queued one can show next. Server reads and edits happen
 * under the server's monitor.
 */
package com.renretia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import app.data.ServerClient;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ReplacementServer;

public class UsersActivityTest extends ServerTestBase {

    @Test
    public void settingsOpensUsersList() {
        signIn("admin", "admin123");
        // Opens the users screen as the drawer's Settings row would, and takes the intent that row
        // started.
        Intent next = openFromSettings(R.id.settings_users);
        assertEquals(UsersActivity.class.getName(), next.getComponent().getClassName());
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class, next).setup().get();
        // Rows arrive from the server in the background, so the test waits for the count before
        // reading them.
        idleUntil(() -> count(users.usersList) == 2);
        // A row reads as its visible texts joined by spaces, from username to role.
        assertEquals("viewer Active Neha Kapoor neha@example.com 9810000002 Viewer", rowText(users.usersList, 0));
        assertEquals("former Deactivated Vikram Rao vikram@example.com 9810000003 Manager", rowText(users.usersList, 1));
    }

    @Test
    public void addUserShowsFieldErrorsThenSaves() throws Exception {
        UsersActivity users = open("admin", "admin123", 2);
        users.addButton.performClick();
        // Submitting the empty form marks the username as required without a server round trip.
        users.submitButton.performClick();
        assertEquals("This field is required", users.usernameField.getError());
        fill(users.usernameField, "viewer", users.firstNameField, "Ravi", users.emailField, "ravi@example.com",
                users.phoneField, "9810000009", users.password1Field, "secret1", users.password2Field, "secret1");
        // the roles are filled in the background: the whole list is in once their "Processing" is gone
        idleUntil(() -> users.roles != null && loaded());
        users.groupsField.performClick();
        // The first row of the role picker is Manager, and the field shows the chosen name.
        tapRow(picker(users), 0);
        assertEquals("Manager", users.groupsField.getText().toString());
        users.submitButton.performClick();
        // "viewer" already exists, so the server rejects the save, and its message lands on the
        // username field.
        awaitSnackbar(users, "Please correct the errors");
        assertEquals("A user with that username already exists", users.usernameField.getError());

        users.usernameField.setText("ravi");
        users.submitButton.performClick();
        awaitSnackbar(users, "Success! user saved");
        idleUntil(() -> count(users.usersList) == 3);
        assertEquals("ravi Active Ravi ravi@example.com 9810000009 Manager", rowText(users.usersList, 2));
        JSONObject ravi = user("ravi");
        // The test server keeps the password as sent, so it can be compared directly.
        assertEquals("secret1", ravi.getString("password"));
        // The role stored is id 1, the Manager row picked above.
        assertEquals(1, ravi.getInt("role"));
    }

    @Test
    public void editSetPasswordAndChangeRole() throws Exception {
        UsersActivity users = open("admin", "admin123", 2);
        tapRow(users.usersList, 0);
        // Tapping the first row opens the edit form for "viewer".
        assertEquals("Edit viewer", users.heading.getText().toString());
        users.firstNameField.setText("Nisha");
        users.submitButton.performClick();
        awaitSnackbar(users, "Success! user saved");
        idleUntil(() -> rowText(users.usersList, 0).contains("Nisha Kapoor"));

        tapRow(users.usersList, 0);
        users.setPasswordButton.performClick();
        fill(users.password1Field, "newpass", users.password2Field, "newpass");
        users.submitButton.performClick();
        awaitSnackbar(users, "Success! user saved");   // the save's reply is in, as the user waits for it
        assertEquals("newpass", user("viewer").optString("password"));

        tapRow(users.usersList, 0);
        users.changeRoleButton.performClick();
        idleUntil(() -> users.roles != null && loaded());
        // The change-role form starts with the user's current role already chosen.
        assertEquals("Viewer", users.groupsField.getText().toString());
        users.groupsField.performClick();
        tapRow(picker(users), 0);
        users.submitButton.performClick();
        awaitSnackbar(users, "Success! user saved");
        idleUntil(() -> rowText(users.usersList, 0).endsWith("Manager"));
        assertEquals(1, user("viewer").getInt("role"));
    }

    @Test
    public void assignAssets() throws Exception {
        UsersActivity users = open("admin", "admin123", 2);
        tapRow(users.usersList, 0);
        users.assignAssetsButton.performClick();
        users.assetsField.performClick();
        // The asset dialog opens only after its list is ready, so the test waits until it is
        // showing.
        idleUntil(() -> users.assetDialog != null && users.assetDialog.isShowing());
        RecyclerView list = picker(users);
        assertEquals(4, list.getAdapter().getItemCount());
        tapRow(list, 2);
        users.findViewById(R.id.confirm_button).performClick();
        users.submitButton.performClick();
        awaitSnackbar(users, "Success! user saved");
        // After the third row is tapped and confirmed, the saved list holds asset ids 1, 2 and 3.
        assertEquals("[1,2,3]", user("viewer").getJSONArray("assets").toString());
    }

    @Test
    public void deactivateActivateAndDelete() throws Exception {
        UsersActivity users = open("admin", "admin123", 2);
        tapRow(users.usersList, 1);
        // Row 1 is the deactivated user, so its state button offers Activate.
        assertEquals("Activate", users.changeStateButton.getText().toString());
        users.changeStateButton.performClick();
        confirm();
        awaitSnackbar(users, "Success! User Activated");
        // Activation stores state 1; deactivation of "viewer" below stores 3.
        assertEquals(1, user("former").getInt("state"));
        assertTrue(rowText(users.usersList, 1).startsWith("former Active"));

        tapRow(users.usersList, 0);
        users.changeStateButton.performClick();
        confirm();
        awaitSnackbar(users, "Success! User Deactivated");
        assertEquals(3, user("viewer").getInt("state"));

        tapRow(users.usersList, 0);
        users.deleteButton.performClick();
        confirm();
        awaitSnackbar(users, "Success! User deleted");
        // Deleting "viewer" leaves one row, and the server no longer knows the name.
        idleUntil(() -> count(users.usersList) == 1);
        assertNull(server.userNamed("viewer"));
    }

    @Test
    public void aRowTappedAsADeleteIsAnsweredIsTheRowShown() throws Exception {
        UsersActivity users = open("admin", "admin123", 2);
        tapRow(users.usersList, 0);
        users.deleteButton.performClick();
        // Confirm and idle run while the test holds the server's monitor, so any server work that
        // takes that monitor waits until the block ends.
        synchronized (server) {
            confirm();
            idle(0);
        }
        // the answer is read on a worker thread; the tap comes before the UI thread is told
        for (long end = System.currentTimeMillis() + 10_000; users.users.size() == 2 && System.currentTimeMillis() < end; ) Thread.sleep(10);
        // Row 1 is still drawn as "former" while the data list has one entry, and the tap must
        // select the user drawn there.
        View row = users.usersList.getLayoutManager().findViewByPosition(1);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        users.usersList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        users.usersList.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("former", users.selectedUser.username);
        awaitSnackbar(users, "Success! User deleted");
    }

    @Test
    public void pagesLoadOnceEachAtTheListEnd() {
        synchronized (server) {
            // Twelve more users join the two already listed, fourteen rows in all.
            for (int i = 1; i <= 12; i++) server.add("users", ReplacementServer.obj("customer", 1, "state", 1, "username", "driver" + i, "first_name", "Driver"));
        }
        // The first page shows ten rows and does not yet count as fully loaded.
        UsersActivity users = open("admin", "admin123", 10);
        assertFalse(users.usersAdapter.allLoaded);
        // Scrolling to the tenth row reaches the list end and loads the next page.
        users.usersList.scrollToPosition(9);
        idleUntil(() -> count(users.usersList) == 14 && loaded());   // rows show as they are read: the page is in once "Processing" is gone
        users.usersList.scrollToPosition(13);
        // Scrolling to the last row after that loads nothing more: the count stays fourteen and
        // allLoaded is set.
        idle(500);
        assertEquals(14, count(users.usersList));
        assertTrue(users.usersAdapter.allLoaded);
        assertEquals("driver12 Active Driver", rowText(users.usersList, 13));
    }

    @Test
    public void limitedRoleOffersOnlyItsActionsAndCarriesNoRoleToTheNextUser() throws Exception {
        synchronized (server) {
            // Role 2's permission list is replaced, and a user with no role is added.
            server.byId("roles", 2).put("permissions", new JSONArray("[23, 30]"));
            server.add("users", ReplacementServer.obj("customer", 1, "state", 1, "username", "driver", "first_name", "Ravi"));
        }
        UsersActivity users = open("viewer", "viewer123", 3);
        assertEquals(View.GONE, users.addButton.getVisibility());
        tapRow(users.usersList, 1);
        // With this role, a tapped row opens only the change-role form, showing that user's
        // current role.
        assertEquals("former - Change Role", users.heading.getText().toString());
        assertEquals("Manager", users.groupsField.getText().toString());
        for (View action : new View[] {users.deleteButton, users.changeStateButton, users.setPasswordButton, users.assignAssetsButton})
            assertEquals(View.GONE, action.getVisibility());

        tapRow(users.usersList, 2);
        assertEquals("driver - Change Role", users.heading.getText().toString());
        // A user without a role shows an empty field, not the role of the row tapped before.
        assertEquals("", users.groupsField.getText().toString());
        users.changeRoleButton.performClick();
        idleUntil(() -> users.roles != null && loaded());
        users.groupsField.performClick();
        tapRow(picker(users), 1);
        users.submitButton.performClick();
        // Saving sets role 2 on "driver" and leaves "former" on role 1.
        idleUntil(() -> user("driver").optInt("role") == 2);
        assertEquals(1, user("former").getInt("role"));
        // A direct delete request with this role is refused with "Permission denied".
        assertEquals("Permission denied", ServerClient.deleteUser(app, 3).optString("error_msg"));
    }

    @Test
    public void addFormAfterARowTapHasSubmitAndNoRoleOfThatRow() throws Exception {
        synchronized (server) {
            server.byId("roles", 2).put("permissions", new JSONArray("[23, 24, 26]"));
        }
        UsersActivity users = open("viewer", "viewer123", 2);
        tapRow(users.usersList, 1);
        // With these permissions a tapped row offers no submit button.
        assertEquals(View.GONE, users.submitButton.getVisibility());
        users.getOnBackPressedDispatcher().onBackPressed();
        // Back returns the screen to mode 0 before the add button is used.
        idleUntil(() -> users.mode == 0);
        users.addButton.performClick();
        assertEquals(View.VISIBLE, users.submitButton.getVisibility());
        fill(users.usernameField, "ravi", users.firstNameField, "Ravi", users.emailField, "ravi@example.com",
                users.phoneField, "9810000009", users.password1Field, "secret1", users.password2Field, "secret1");
        idleUntil(() -> users.roles != null && loaded());
        users.submitButton.performClick();
        awaitSnackbar(users, "Success! user saved");
        // No role was picked, so the new user is stored with a null role, not the role of the row
        // tapped earlier.
        assertTrue(user("ravi").isNull("role"));
    }

    // ---- helpers, also used by RolesActivityTest ----

    UsersActivity open(String user, String password, int rows) {
        // Snackbars are cleared first, so one left by an earlier test cannot hold back this test's
        // messages.
        freshSnackbars();
        signIn(user, password);
        UsersActivity users = Robolectric.buildActivity(UsersActivity.class).setup().get();
        idleUntil(() -> count(users.usersList) == rows);
        return users;
    }

    /** The drawer's Settings, then a row of the settings screen: the screen that row starts. */
    static Intent openFromSettings(int row) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing Settings in the drawer shows the settings rows, and idling 300 ms lets them
        // appear before the click.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_settings));
        idle(300);
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    JSONObject user(String username) {
        synchronized (server) {
            return server.userNamed(username);
        }
    }

    /** Snackbars queue in a process-wide manager: one left showing by an earlier test would hold back the next. */
    static void freshSnackbars() {
        try {
            // Material's SnackbarManager keeps its single instance in this static field. Setting
            // it to null makes the next snackbar create a new, empty manager.
            java.lang.reflect.Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            manager.setAccessible(true);
            manager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void fill(Object... fieldsAndTexts) {
        // Arguments come in pairs: a field at each even index and its text at the following odd
        // index.
        for (int i = 0; i < fieldsAndTexts.length; i += 2) ((EditText) fieldsAndTexts[i]).setText((String) fieldsAndTexts[i + 1]);
    }

    static RecyclerView picker(Activity a) {
        // The picker's list is read after 50 ms of idle, so a dialog just opened has been laid
        // out.
        idle(50);
        return a.findViewById(R.id.asset_selector_list);
    }

    /** A finger's tap on a list row, as the screens' touch listeners read it. */
    static void tapRow(RecyclerView list, int position) {
        // findViewByPosition gives null for a row with no view, so the list is scrolled and laid
        // out first.
        list.scrollToPosition(position);
        idle(50);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down and up land at the centre of the row, 50 ms apart, which the list's touch listeners
        // read as one short tap.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(50);
    }

    static int count(RecyclerView list) {
        // Before an adapter is set the list counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /**
     * The latest dialog is an android.app.AlertDialog here, and its positive button confirms the
     * action.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The visible texts of a row, joined by spaces. */
    static String rowText(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle(50);
        StringBuilder out = new StringBuilder();
        texts(list.getLayoutManager().findViewByPosition(position), out);
        // Each text is followed by a space, so the trailing one is trimmed; "viewer " and "Active
        // " give "viewer Active".
        return out.toString().trim();
    }

    private static void texts(View v, StringBuilder out) {
        // A hidden view and everything inside it are skipped.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Waits for a snackbar, then lets it run out: one queued behind it is held only weakly by the
     * process-wide manager and may be collected before it shows.
     */
    static void awaitSnackbar(Activity a, String text) {
        idleUntil(() -> text.equals(snackbar(a)));
        // After the text appears, 3.5 s of looper time are idled so this snackbar ends before the
        // next one is awaited.
        idle(3500);
    }

    /** The text of the snackbar shown last, or null. */
    static String snackbar(Activity a) {
        // 300 ms are idled first, so a snackbar just posted has time to be added to the window.
        idle(300);
        View[] found = new View[1];
        find(a.getWindow().getDecorView(), found);
        return found[0] == null ? null : ((TextView) found[0]).getText().toString();
    }

    private static void find(View v, View[] found) {
        // The search visits every view depth-first, so the last snackbar text found is the one
        // returned.
        if (v.getId() == com.google.android.material.R.id.snackbar_text) found[0] = v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), found);
    }
}
