/*
 * Drives the sign-in screen with Robolectric against the test server that ServerTestBase provides,
 * covering password sign-in, one-time-code sign-in and a password reset by one-time code. Each
 * test types into the screen's fields and presses its buttons through click, which first asserts
 * the button is visible in the current mode. It then waits with idleUntil until either a field
 * shows an error or the activity finishes. Success is judged by the next started activity being
 * MainActivity and by what ends up in shared preferences, the AssetRegistry singleton and the
 * server's session map.
 */
package com.renretia.gps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.data.AssetRegistry;
import com.renretia.gps.R;
import com.renretia.gps.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LoginActivityTest extends ServerTestBase {
    /**
     * The activity under test, rebuilt by openSignIn before every test so no screen state carries
     * over between tests.
     */
    private LoginActivity login;

    @Before
    public void openSignIn() {
        // setup() runs the activity through create, start and resume, so its views exist and can
        // be typed into at once.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void click(int id) {
        // Checking visibility first means a test cannot press a button hidden by the current mode
        // (password, OTP or reset), which performClick would otherwise accept without complaint.
        assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        login.findViewById(id).performClick();
    }

    /** Clicks the button, then waits until the field shows an answer and returns it. */
    private String answer(int button, EditText field) {
        // Clearing the error first matters when two attempts give the same message, as the
        // wrong-password and unknown-user cases do: without it the wait below would end at once on
        // the old error.
        field.setError(null);
        click(button);
        // The wait also ends if the activity finishes, so a sign-in that succeeds stops the wait
        // instead of letting it run out.
        idleUntil(() -> field.getError() != null || login.isFinishing());
        return field.getError().toString();
    }

    /**
     * Shared success path: it asserts that the screen closed itself and started MainActivity.
     */
    private void signInHere(String user, String password) {
        type(R.id.user_id, user);
        type(R.id.password, password);
        click(R.id.sign_in_button);
        idleUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordSignIn() {
        type(R.id.user_id, "admin");
        click(R.id.sign_in_button);
        // An empty password is caught on the click itself, before any server call, so no waiting
        // is needed.
        assertEquals("This field is required", login.passwordField.getError().toString());
        type(R.id.password, "wrong");
        // The wrong password and the unknown user produce the same message; a known but refused
        // account gets its own message.
        assertEquals("Incorrect username or password", answer(R.id.sign_in_button, login.passwordField));
        type(R.id.user_id, "nobody");
        assertEquals("Incorrect username or password", answer(R.id.sign_in_button, login.passwordField));
        type(R.id.user_id, "former");
        type(R.id.password, "former123");
        assertEquals("Access not allowed for this account", answer(R.id.sign_in_button, login.passwordField));

        signInHere("admin", "admin123");
        // After a successful sign-in the username and display name are kept in the default
        // preferences, and the server holds a session for user id 1.
        assertEquals("admin", prefs().getString("username", ""));
        assertEquals("Arjun Sharma", prefs().getString("user_name", ""));
        // The listener name comes from the customer data loaded during sign-in.
        assertEquals("Sharma Logistics", AssetRegistry.getInstance().listener.name);
        assertTrue(server.sessions.containsValue(1));
    }

    @Test
    public void otpSignIn() {
        // A display name stored beforehand shows that the OTP sign-in overwrites it with the one
        // the server returns.
        prefs().edit().putString("user_name", "Arjun Sharma").commit(); // left by the user before
        click(R.id.otp_login);
        type(R.id.user_id, "viewer");
        assertEquals("Login OTP generated. It's valid for 5 minutes.", answer(R.id.generate_otp_button, login.otpField));
        // Appending a digit gives a code one character longer than the real one, so it can never
        // match.
        type(R.id.otp, server.lastOtp("viewer") + "9");
        assertEquals("Invalid OTP", answer(R.id.sign_in_button, login.otpField));
        type(R.id.otp, server.lastOtp("viewer"));
        click(R.id.sign_in_button);
        idleUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.sessions.containsValue(2));
        // 194 is one of the viewer role's permission ids, so this shows the role's permissions
        // were loaded on the OTP path too.
        assertTrue(AssetRegistry.getInstance().isFlagged(194));
        assertEquals("Neha Kapoor", prefs().getString("user_name", ""));
    }

    @Test
    public void forgottenPasswordResetByOtp() {
        // Opens a session for user 2 under the old password; the reset is expected to end it.
        super.signIn("viewer", "viewer123"); // a session of the old password, e.g. on another phone
        click(R.id.forgot_pass);
        type(R.id.user_id, "viewer");
        // The returned text is not checked here; the call only waits until the code exists, so
        // lastOtp can read it.
        answer(R.id.generate_otp_button, login.otpField);
        type(R.id.otp, server.lastOtp("viewer"));
        type(R.id.new_password1, "fresh456");
        type(R.id.new_password2, "fresh456");
        click(R.id.password_reset_button);
        // The success dialog only appears after a server round trip, so it is waited for rather
        // than read at once.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Password changed successfully.", ((TextView) done.findViewById(android.R.id.message)).getText().toString());
        // Dismissing the dialog returns to the sign-in form used for the checks that follow.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(server.sessions.containsValue(2)); // the reset ended it

        type(R.id.user_id, "viewer");
        type(R.id.password, "viewer123");
        // The old password is now refused, and signInHere proves the new one works.
        assertEquals("Incorrect username or password", answer(R.id.sign_in_button, login.passwordField));
        signInHere("viewer", "fresh456");
    }
}
