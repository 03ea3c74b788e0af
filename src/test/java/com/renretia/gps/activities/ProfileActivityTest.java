/*
 * Tests the profile screen. It covers reaching the screen from the drawer header or from settings,
 * loading the user's fields, saving edits, and changing the login or security password in a bottom
 * sheet using either the old password or a one-time code. Results are judged by the snackbar text,
 * read through ReportsFragmentTest.snackbar, and by the user records in the test server's data.
 * Every wait requires both loaded() and a filled username field, so no test edits a form the
 * server has not filled yet. answered also lets each snackbar time out before the next action.
 */
package com.renretia.gps.activities;

import static app.fragments.ReportsFragmentTest.click;
import static app.fragments.ReportsFragmentTest.snackbar;
import static com.renretia.gps.activities.GeneralSettingsActivityTest.fromSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class ProfileActivityTest extends ServerTestBase {

    ProfileActivity openProfile(String user, String password) {
        signIn(user, password);
        ProfileActivity profile = fromSettings(R.id.settings_profile, ProfileActivity.class);
        // Both conditions are needed, so the fields edited next already hold the server's values.
        idleUntil(() -> loaded() && profile.usernameField.length() > 0);
        return profile;
    }

    static String text(EditText field) {
        return field.getText().toString();
    }

    JSONObject user(int id) {
        synchronized (server) {
            // Users are read by position id - 1, which relies on ids 1, 2, … matching their order
            // in the users array.
            return server.data.optJSONArray("users").optJSONObject(id - 1);
        }
    }

    /** Fills the password sheet and submits it; waits for the answer. */
    static void submit(ProfileActivity p, String old, String otp, String new1, String new2) {
        (old != null ? p.oldPasswordField : p.otpField).setText(old != null ? old : otp);
        // The line above fills the old-password field, or the OTP field when old is null. Both
        // new-password fields are then set, and a mismatch between them is reported on submit
        // without any wait.
        p.newPasswordField.setText(new1);
        p.confirmPasswordField.setText(new2);
        click(p.findViewById(R.id.profile_pass_submit));
    }

    /**
     * The answer is shown, and then its snackbar runs its time out, as while the user reads it: a snackbar asked for
     * while another still shows waits in SnackbarManager's queue, held only weakly, and a GC there loses it.
     */
    static boolean answered(ProfileActivity p, String message) {
        // Returning false keeps idleUntil polling until this exact message shows and loading has
        // finished.
        if (!message.equals(snackbar(p)) || !loaded()) return false;
        // Idling four seconds lets this snackbar leave before the caller triggers the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return true;
    }

    @Test
    public void profileIsShownFromTheDrawerHeaderAndUpdated() {
        signIn("viewer", "viewer123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the activities started during setup, so the next started activity is the one the
        // header tap launches.
        shadowOf(main).clearNextStartedActivities();
        main.navView.getHeaderView(0).findViewById(R.id.nh_icon).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
        idleUntil(() -> loaded() && p.usernameField.length() > 0);
        assertEquals("viewer", text(p.usernameField));
        assertEquals("Neha", text(p.firstNameField));
        assertEquals("neha@example.com", text(p.emailField));
        // The avatar shows the initials of the first and last names; after the edit below, a last
        // name of "" leaves only "N".
        assertEquals("NK", p.avatarText.getText().toString());

        p.firstNameField.setText("N");
        p.lastNameField.setText("");
        p.phoneField.setText("9899000002");
        click(p.findViewById(R.id.profile_update));
        idleUntil(() -> answered(p, "Success! Profile updated"));
        // The saved phone and first name reach the server's record for user 2.
        assertEquals("9899000002", user(2).optString("phone"));
        assertEquals("N", user(2).optString("first_name"));

        // A fresh screen loads the saved values back from the server.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        idleUntil(() -> loaded() && again.usernameField.length() > 0);
        assertEquals("N", again.avatarText.getText().toString());
        assertEquals("9899000002", text(again.phoneField));
    }

    @Test
    public void profileMistakesAreShown() {
        ProfileActivity p = openProfile("admin", "admin123");
        assertEquals("AS", p.avatarText.getText().toString());
        p.phoneField.setText("");
        click(p.findViewById(R.id.profile_update));
        // An empty phone is flagged locally, before any request.
        assertEquals("This field is required", p.phoneField.getError().toString());
        p.phoneField.setText("9810000001");
        p.usernameField.setText("viewer");
        click(p.findViewById(R.id.profile_update));
        idleUntil(() -> answered(p, "Error! Username already taken"));
        // Taking another user's username is refused by the server, and the stored record keeps
        // "admin".
        assertEquals("admin", user(1).optString("username"));
    }

    @Test
    public void loginPasswordChangeNeedsTheOldOne() {
        ProfileActivity p = openProfile("admin", "admin123");
        click(p.findViewById(R.id.profile_change_password));
        // The login-password sheet opens expanded and hides the OTP button, so only the old
        // password can authorize it.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, p.bottomSheet.getState());
        assertEquals(View.GONE, p.generateOtpButton.getVisibility());
        submit(p, "admin123", null, "secret99", "secret98");
        // Mismatched new passwords are caught locally, so no answer needs to be waited for.
        assertEquals("It should be same as new password", p.confirmPasswordField.getError().toString());
        submit(p, "wrong", null, "secret99", "secret99");
        idleUntil(() -> answered(p, "Error! Old password is incorrect"));
        submit(p, "admin123", null, "secret99", "secret99");
        idleUntil(() -> answered(p, "Success! Password updated"));
        assertEquals("secret99", user(1).optString("password"));
        // After success the sheet collapses and the old-password field is cleared.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, p.bottomSheet.getState());
        assertEquals("", text(p.oldPasswordField));
    }

    @Test
    public void securityPasswordIsSetWithTheOldOneOrAnOtp() {
        ProfileActivity p = openProfile("admin", "admin123");
        click(p.findViewById(R.id.profile_update_security_password));
        // The security password is first changed using the current one, "4321".
        submit(p, "4321", null, "5678", "5678");
        idleUntil(() -> answered(p, "Success! Password updated"));
        assertEquals("5678", user(1).optString("sec_password"));

        click(p.findViewById(R.id.profile_update_security_password));
        click(p.generateOtpButton);
        idleUntil(() -> answered(p, "OTP generated"));
        // Asking for a code switches the sheet from the old-password field to the OTP field.
        assertEquals(View.VISIBLE, p.otpWrap.getVisibility());
        assertEquals(View.GONE, p.oldPasswordWrap.getVisibility());
        // Picks a code that surely differs from the real one: "111111" when the real code is
        // "000000", otherwise "000000".
        submit(p, null, "000000".equals(server.lastOtp("admin")) ? "111111" : "000000", "9999", "9999");
        idleUntil(() -> answered(p, "Error! Invalid OTP"));
        submit(p, null, server.lastOtp("admin"), "9999", "9999");
        idleUntil(() -> answered(p, "Success! Password updated"));
        assertEquals("9999", user(1).optString("sec_password"));
    }

    @Test
    public void loadingDialogLeavesNoWindow() {
        openProfile("viewer", "viewer123");
        // The dialog shown while the profile loads must be dismissed once loading ends, leaving
        // its window detached.
        assertFalse(ShadowDialog.getLatestDialog().getWindow().getDecorView().isAttachedToWindow());
    }

    @Test
    public void withoutTheSecurityPasswordPermissionItsButtonIsHidden() {
        ProfileActivity p = openProfile("viewer", "viewer123");
        assertFalse(p.findViewById(R.id.profile_update_security_password).isShown());
        assertTrue(p.findViewById(R.id.profile_change_password).isShown());
        // A user without that permission gets no snackbar at all on opening the screen.
        assertNull(snackbar(p));
    }
}
