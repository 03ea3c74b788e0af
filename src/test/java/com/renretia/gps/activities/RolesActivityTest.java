/*
 * Tests the roles screen. It covers listing roles in a RecyclerView, expanding a row to list its
 * permissions, adding, editing and deleting roles through a form and a permission picker, loading
 * pages at the list end, and the read-only view of a user who may see roles but not change them.
 * Most helpers come from UsersActivityTest. open signs in, builds the activity and waits for both
 * the expected row count and the permission list. row scrolls a position into view before
 * returning its view. Saved permissions are compared with the JSON the server stores for the role.
 */
package com.renretia.gps.activities;

import static com.renretia.gps.activities.UsersActivityTest.confirm;
import static com.renretia.gps.activities.UsersActivityTest.count;
import static com.renretia.gps.activities.UsersActivityTest.idle;
import static com.renretia.gps.activities.UsersActivityTest.openFromSettings;
import static com.renretia.gps.activities.UsersActivityTest.picker;
import static com.renretia.gps.activities.UsersActivityTest.rowText;
import static com.renretia.gps.activities.UsersActivityTest.awaitSnackbar;
import static com.renretia.gps.activities.UsersActivityTest.freshSnackbars;
import static com.renretia.gps.activities.UsersActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import server.ReplacementServer;

public class RolesActivityTest extends ServerTestBase {

    @Test
    public void settingsOpensRolesAndARowShowsItsPermissions() {
        signIn("admin", "admin123");
        Intent next = openFromSettings(R.id.settings_roles);
        assertEquals(RolesActivity.class.getName(), next.getComponent().getClassName());
        RolesActivity roles = Robolectric.buildActivity(RolesActivity.class, next).setup().get();
        // The server starts with two roles, Manager and Viewer.
        idleUntil(() -> count(roles.rolesList) == 2);
        assertEquals("Manager Edit Delete", rowText(roles.rolesList, 0));
        row(roles, 1).performClick();
        // A collapsed row reads "Viewer Edit Delete", 18 characters, so a length above 20 means
        // the permission list has been appended.
        idleUntil(() -> rowText(roles.rolesList, 1).length() > 20);
        assertEquals("Viewer Edit Delete View shared locations, View asset info, Location history, Trip statistics, Alerts",
                rowText(roles.rolesList, 1));
    }

    @Test
    public void addRoleShowsFieldErrorsThenSaves() throws Exception {
        RolesActivity roles = open("admin", "admin123", 2);
        roles.addButton.performClick();
        // Submitting an empty name is rejected in the form, without a request.
        roles.findViewById(R.id.role_submit).performClick();
        assertEquals("This field is required", roles.roleNameInput.getError());
        roles.roleNameInput.setText("viewer");
        roles.permissionsInput.performClick();
        // Picker rows 0 and 1 are the permissions saved below as ids 19 and 20.
        tapRow(picker(roles), 0);
        tapRow(picker(roles), 1);
        roles.findViewById(R.id.confirm_button).performClick();
        // Picked names are joined, each followed by a space.
        assertEquals("View shared locations Share location ", roles.permissionsInput.getText().toString());
        roles.findViewById(R.id.role_submit).performClick();
        awaitSnackbar(roles, "Please correct the errors");
        // "viewer" differs from the existing Viewer role only in case, yet the server refuses it
        // and the error is placed on the name field.
        assertEquals("A role with this name exists", roles.roleNameInput.getError());

        roles.roleNameInput.setText("Dispatcher");
        roles.findViewById(R.id.role_submit).performClick();
        awaitSnackbar(roles, "Success! data saved");
        // The new role appears at row 2 and is stored with id 3.
        idleUntil(() -> count(roles.rolesList) == 3);
        assertEquals("Dispatcher Edit Delete", rowText(roles.rolesList, 2));
        assertEquals("[19,20]", role(3).getJSONArray("permissions").toString());
    }

    @Test
    public void editRoleKeepsItsPermissionsUnlessPicked() throws Exception {
        RolesActivity roles = open("admin", "admin123", 2);
        row(roles, 1).findViewById(R.id.rl_role_edit).performClick();
        idleUntil(() -> roles.roleNameInput.getText().toString().equals("Viewer"));
        // The edit form is prefilled with the role's name and current permissions.
        assertEquals("View shared locations View asset info Location history Trip statistics Alerts ", roles.permissionsInput.getText().toString());
        roles.roleNameInput.setText("Watcher");
        roles.findViewById(R.id.role_submit).performClick();
        awaitSnackbar(roles, "Success! data saved");
        assertEquals("Watcher Edit Delete", rowText(roles.rolesList, 1));
        assertEquals("Watcher", role(2).getString("name"));
        // Since the picker was never opened, the role keeps all five of its permission ids.
        assertEquals("[19,36,39,140,194]", role(2).getJSONArray("permissions").toString());

        row(roles, 1).findViewById(R.id.rl_role_edit).performClick();
        idleUntil(() -> roles.roleNameInput.getText().toString().equals("Watcher"));
        roles.permissionsInput.performClick();
        // Tapping row 0 again deselects id 19, so only the other four ids are saved.
        tapRow(picker(roles), 0);
        roles.findViewById(R.id.confirm_button).performClick();
        roles.findViewById(R.id.role_submit).performClick();
        idleUntil(() -> "[36,39,140,194]".equals(role(2).optJSONArray("permissions").toString()));
    }

    @Test
    public void editRoleThatClearsEveryPermissionSavesNone() throws Exception {
        RolesActivity roles = open("admin", "admin123", 2);
        row(roles, 1).findViewById(R.id.rl_role_edit).performClick();
        idleUntil(() -> roles.roleNameInput.getText().toString().equals("Viewer"));
        roles.permissionsInput.performClick();
        picker(roles);
        // Select-none followed by confirm saves an empty list, not the unchanged one.
        roles.findViewById(R.id.select_none_button).performClick();
        roles.findViewById(R.id.confirm_button).performClick();
        roles.findViewById(R.id.role_submit).performClick();
        awaitSnackbar(roles, "Success! data saved");
        assertEquals("[]", role(2).getJSONArray("permissions").toString());
    }

    @Test
    public void deleteRole() throws Exception {
        RolesActivity roles = open("admin", "admin123", 2);
        row(roles, 1).findViewById(R.id.rl_role_delete).performClick();
        confirm();
        awaitSnackbar(roles, "Success! Role deleted");
        assertEquals(1, count(roles.rolesList));
        assertEquals(null, role(2));
        synchronized (server) {
            // After the delete, the viewer user has no role: the key is either absent or null.
            assertFalse(server.userNamed("viewer").has("role") && !server.userNamed("viewer").isNull("role"));
        }
    }

    @Test
    public void aRowTappedAsADeleteIsAnsweredIsTheRowShown() throws Exception {
        RolesActivity roles = open("admin", "admin123", 2);
        View viewer = row(roles, 1);
        row(roles, 0).findViewById(R.id.rl_role_delete).performClick();
        synchronized (server) {
            // The confirmation and a zero-length idle run while the test holds the server's lock;
            // the server's answer follows once the block ends.
            confirm();
            idle(0);
        }
        // the answer is read on a worker thread; the tap comes before the UI thread is told
        for (long end = System.currentTimeMillis() + 10_000; roles.roles.size() == 2 && System.currentTimeMillis() < end; ) Thread.sleep(10);
        // This row view was taken while two rows showed, yet roles.roles now holds one; the tap
        // must still select Viewer.
        viewer.performClick();
        assertEquals("Viewer", roles.selectedRole.label);
        awaitSnackbar(roles, "Success! Role deleted");
    }

    @Test
    public void pagesLoadOnceEachAtTheListEnd() {
        synchronized (server) {
            // Thirty more roles for customer 1 make 32 in all.
            for (int i = 1; i <= 30; i++) server.add("roles", ReplacementServer.obj("customer", 1, "name", "Role " + i, "permissions", new JSONArray()));
        }
        // The first page shows 25 rows.
        RolesActivity roles = open("admin", "admin123", 25);
        roles.rolesList.scrollToPosition(24);
        // Scrolling near the end of the first page loads the remaining 7 rows, for 32 in total.
        idleUntil(() -> count(roles.rolesList) == 32 && loaded());   // rows show as they are read: the page is in once "Processing" is gone
        roles.rolesList.scrollToPosition(31);
        // Reaching the end again with everything loaded must not request another page, so the
        // count stays 32.
        idle(500);
        assertEquals(32, count(roles.rolesList));
        assertTrue(roles.rolesAdapter.allLoaded);
        assertEquals("Role 30 Edit Delete", rowText(roles.rolesList, 31));
    }

    @Test
    public void limitedRoleSeesRolesButCannotChangeThem() throws Exception {
        synchronized (server) {
            // Role 2 gets the permission ids that let its users see roles but not change them.
            server.byId("roles", 2).put("permissions", new JSONArray("[23, 149]"));
        }
        RolesActivity roles = open("viewer", "viewer123", 2);
        assertEquals(View.GONE, roles.addButton.getVisibility());
        // The row shows no Edit or Delete buttons for this user.
        assertEquals("Manager", rowText(roles.rolesList, 0));
        row(roles, 0).performClick();
        idleUntil(() -> rowText(roles.rolesList, 0).startsWith("Manager View shared locations"));
    }

    RolesActivity open(String user, String password, int rows) {
        freshSnackbars();
        signIn(user, password);
        RolesActivity roles = Robolectric.buildActivity(RolesActivity.class).setup().get();
        // Waiting for the permission list too ensures forms and pickers have their data before a
        // test uses them.
        idleUntil(() -> count(roles.rolesList) == rows && roles.permissions != null);
        return roles;
    }

    static View row(RolesActivity roles, int position) {
        roles.rolesList.scrollToPosition(position);
        // The 50 ms idle lets the RecyclerView lay out the scrolled position, so
        // findViewByPosition can find it.
        idle(50);
        return roles.rolesList.getLayoutManager().findViewByPosition(position);
    }

    JSONObject role(int id) {
        synchronized (server) {
            // byId gives null for a deleted role, which deleteRole relies on.
            return server.byId("roles", id);
        }
    }
}
