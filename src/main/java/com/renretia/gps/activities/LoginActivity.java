/*
 * Signs a user in with a password or a one-time code, and resets a password through a one-time
 * code. The int field mode (0 password, 1 code login, 2 reset) is shared by every click handler
 * and background task, and setMode switches which views are shown. Each button checks its inputs,
 * shows the spinner through showProgress, then starts an AsyncTask that posts to the server and
 * updates the form in onPostExecute. A successful login stores user data, then PostLoginTask syncs
 * customer data and opens MainActivity. onCreate must bind every view before any handler or
 * setMode runs, because they all use these fields.
 */
package com.renretia.gps.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.data.AssetInfo;
import app.data.AssetRegistry;
import app.data.ServerClient;

import app.util.StringHelper;

import com.renretia.gps.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    public static final int REQUEST_CODE = 0;

    /**
     * Set to this activity in onCreate; the tasks use it for server calls and dialogs.
     */
    public Context context;
    /**
     * The "RenreTia" preferences file, read for the CSRF token and written with the last username
     * and the server's user_name.
     */
    public SharedPreferences prefs;

    public EditText userIdField;
    public EditText passwordField;
    public EditText otpField;
    public EditText newPassword1Field;
    public EditText newPassword2Field;

    /**
     * Container views whose visibility is switched together with the fields inside them.
     */
    public View otpWrap;
    public View passwordWrap;
    public View newPassword1Wrap;
    public View newPassword2Wrap;
    public TextView passwordLoginLink;
    public TextView otpLoginLink;
    public TextView forgotPasswordLink;

    public Button signInButton;
    public Button generateOtpButton;
    public Button resetPasswordButton;

    /**
     * showProgress swaps these two views, so the form is hidden while a request is running.
     */
    public View loginFormView;
    public View progressView;

    // 0 - password, 1 - otp, 2 - forgot password
    public int mode = 0;

    /**
     * Non-null only while a login request is running; the sign-in handler returns early while it
     * is set, and onPostExecute and onCancelled reset it to null.
     */
    public LoginTask loginTask = null;

    /**
     * Finds every view and wires the handlers; mode keeps its field value of 0 until a link is
     * tapped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        // MODE_PRIVATE keeps the file private to this app; LoginTask and ChangePasswordTask read
        // the same file.
        prefs = getSharedPreferences("RenreTia", Context.MODE_PRIVATE);

        userIdField = findViewById(R.id.user_id);
        passwordField = findViewById(R.id.password);
        otpField = findViewById(R.id.otp);
        newPassword1Field =  findViewById(R.id.new_password1);
        newPassword2Field =  findViewById(R.id.new_password2);

        passwordWrap = findViewById(R.id.login_pass_wrap);
        otpWrap = findViewById(R.id.login_otp_wrap);
        newPassword1Wrap = findViewById(R.id.new_pass1_wrap);
        newPassword2Wrap = findViewById(R.id.new_pass2_wrap);

        passwordLoginLink = findViewById(R.id.password_login);
        // The three links only change mode; a code-based login needs a code to be generated before
        // the sign-in button appears again.
        passwordLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(LoginActivity.this, 0);
            }
        });

        otpLoginLink = findViewById(R.id.otp_login);
        otpLoginLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(LoginActivity.this, 1);
            }
        });

        forgotPasswordLink = findViewById(R.id.forgot_pass);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setMode(LoginActivity.this, 2);
            }
        });

        signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blocks a second tap from starting a parallel login while one is still running.
                if (loginTask != null) {
                    return;
                }

                // Reset errors.
                userIdField.setError(null);
                passwordField.setError(null);
                otpField.setError(null);

                // Store values at the time of the login attempt.
                String username = userIdField.getText().toString();
                String password = passwordField.getText().toString();
                String otp = otpField.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check that a user ID was entered.
                if (TextUtils.isEmpty(username)) {
                    userIdField.setError(getString(R.string.error_field_required));
                    focusView = userIdField;
                    cancel = true;
                } else if (mode == 0 && TextUtils.isEmpty(password)) {
                    passwordField.setError(getString(R.string.error_field_required));
                    focusView = passwordField;
                    cancel = true;
                } else if (mode == 1 && TextUtils.isEmpty(otp)) {
                    otpField.setError(getString(R.string.error_field_required));
                    focusView = otpField;
                    cancel = true;
                }

                // Every branch that sets cancel also sets focusView, so focusView is non-null
                // here.
                if (cancel) {
                    // There was an error; don't attempt login and focus the first form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner, and kick off a background task to perform the user login attempt.
                    showProgress(true);
                    // The typed values are captured now, but mode is read from the field when the
                    // task runs in the background.
                    loginTask = new LoginTask(username, password, otp);
                    loginTask.execute((Void) null);
                }
            }
        });

        generateOtpButton = findViewById(R.id.generate_otp_button);
        generateOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userIdField.setError(null);

                boolean cancel = false;
                View focusView = null;

                String username = userIdField.getText().toString();

                // Check that a user ID was entered.
                if (TextUtils.isEmpty(username)) {
                    userIdField.setError(getString(R.string.error_field_required));
                    focusView = userIdField;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt login and focus the first form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner, and kick off a background task to generate otp.
                    showProgress(true);
                    // This task is not stored, so unlike loginTask there is no guard against
                    // starting it twice.
                    new GenerateOtpTask(username).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        resetPasswordButton = findViewById(R.id.password_reset_button);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                userIdField.setError(null);
                otpField.setError(null);
                newPassword1Field.setError(null);
                newPassword2Field.setError(null);

                boolean cancel = false;
                View focusView = null;

                String username = userIdField.getText().toString();
                String otp = otpField.getText().toString();
                String password1 = newPassword1Field.getText().toString();
                String password2 = newPassword2Field.getText().toString();

                // Fields are checked in screen order, and only the first empty one gets an error.
                if (TextUtils.isEmpty(username)) {
                    userIdField.setError(getString(R.string.error_field_required));
                    focusView = userIdField;
                    cancel = true;
                } else if (TextUtils.isEmpty(otp)) {
                    otpField.setError(getString(R.string.error_field_required));
                    focusView = otpField;
                    cancel = true;
                } else if (TextUtils.isEmpty(password1)) {
                    newPassword1Field.setError(getString(R.string.error_field_required));
                    focusView = newPassword1Field;
                    cancel = true;
                } else if (TextUtils.isEmpty(password2)) {
                    newPassword2Field.setError(getString(R.string.error_field_required));
                    focusView = newPassword2Field;
                    cancel = true;
                }

                // The match check runs only when all four fields are filled, so "abc" and "abd"
                // flag the second field with the mismatch message.
                if (!cancel && !password1.equals(password2)) {
                    newPassword2Field.setError(getString(R.string.error_password_mismatch));
                    focusView = newPassword2Field;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt login and focus the first form field with an error.
                    focusView.requestFocus();
                } else {
                    // Show a progress spinner, and kick off a background task to reset password.
                    showProgress(true);
                    // Both passwords are sent, so the server receives the confirmation as well.
                    new ChangePasswordTask(username, otp, password1, password2)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        loginFormView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }

    /**
     * Mode 0 shows the password field and the sign-in button. Modes 1 and 2 show the same layout:
     * user ID, the generate-code button and the password-login link. The code field stays hidden
     * until GenerateOtpTask succeeds. Any other value updates mode but changes no visibility,
     * because the switch has no default branch.
     */
    public static void setMode(LoginActivity activity, int mode) {
        activity.mode = mode;
        // The user ID field is shown in every mode, and its text is kept across mode changes.
        activity.userIdField.setVisibility(View.VISIBLE);

        switch (mode) {
            case 0:
                activity.otpLoginLink.setVisibility(View.VISIBLE);
                activity.passwordField.setVisibility(View.VISIBLE);
                activity.passwordWrap.setVisibility(View.VISIBLE);
                activity.signInButton.setVisibility(View.VISIBLE);

                // clearField empties and hides each field, and the matching wrap is hidden as
                // well, so leftover text from another mode is never sent.
                activity.passwordLoginLink.setVisibility(View.GONE);
                activity.clearField(activity.otpField);
                activity.otpWrap.setVisibility(View.GONE);
                activity.clearField(activity.newPassword1Field);
                activity.newPassword1Wrap.setVisibility(View.GONE);
                activity.clearField(activity.newPassword2Field);
                activity.newPassword2Wrap.setVisibility(View.GONE);

                activity.generateOtpButton.setVisibility(View.GONE);
                activity.resetPasswordButton.setVisibility(View.GONE);
                break;

            // Modes 1 and 2 differ only after a code is generated, when GenerateOtpTask shows
            // either the sign-in button or the reset fields.
            case 1:
            case 2:
                activity.generateOtpButton.setVisibility(View.VISIBLE);
                activity.passwordLoginLink.setVisibility(View.VISIBLE);
                activity.otpLoginLink.setVisibility(View.GONE);
                activity.clearField(activity.otpField);
                activity.otpWrap.setVisibility(View.GONE);
                activity.clearField(activity.passwordField);
                activity.passwordWrap.setVisibility(View.GONE);
                activity.clearField(activity.newPassword1Field);
                activity.newPassword1Wrap.setVisibility(View.GONE);
                activity.clearField(activity.newPassword2Field);
                activity.newPassword2Wrap.setVisibility(View.GONE);

                activity.signInButton.setVisibility(View.GONE);
                activity.resetPasswordButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * setText(null) leaves the field empty; it is also hidden, and callers hide its wrap
     * separately.
     */
    public final void clearField(EditText editText) {
        editText.setText(null);
        editText.setVisibility(View.GONE);
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    public final void showProgress(final boolean show) {
        // The fade uses the platform's short animation duration resource.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set before the fade and set again in the end listener, so each view
        // finishes in the state that show asks for.
        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        loginFormView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Represents an asynchronous login task used to authenticate the user.
     */
    public class LoginTask extends AsyncTask<Void, Void, Integer> {
        /**
         * The task is an inner class, so it reads mode, prefs and context from the activity and
         * sets loginTask.
         */
        public final LoginActivity activity = LoginActivity.this;
        public final String username;
        public final String password;
        public final String otp;
        /**
         * Replaced only when the server returns a non-200 code other than -1 and -2. That code is
         * then the task's result, and onPostExecute shows this text.
         */
        public String errorMessage = "Unknown Error";

        public LoginTask(String username, String password, String otp) {
            this.username = username;
            this.password = password;
            this.otp = otp;
        }

        @Override
        public Integer doInBackground(Void... params) {
            // The body is the CSRF token (an empty string if none is stored), the username, the
            // password or the code depending on mode, and a login entry added through
            // StringHelper.
            ArrayList<Pair<String, String>> postData = new ArrayList<>();
            postData.add(new Pair<>("csrfmiddlewaretoken",
                    prefs.getString("csrftoken_value", "")));
            postData.add(new Pair<>("username", username));

            String loginUrl;
            // Mode 0 posts the password to the login endpoint; any other mode posts the code to
            // the code endpoint.
            if (mode == 0) {
                postData.add(new Pair<>("password", password));
                loginUrl = "/json/login/";
            } else {
                postData.add(new Pair<>("otp", otp));
                loginUrl = "/json/otp/perform/1/";
            }
            StringHelper.addPair("login", "Login", postData);

            // The result is read below through its response_code, response and content_type keys.
            JSONObject postResult = ServerClient.sendRequest(context, "https://tracking.example", loginUrl, "POST", postData);
            try {
                // Codes -1 and -2 pass through unchanged, and onPostExecute turns them into
                // dialogs. A missing key throws JSONException, which ends in result 1.
                int responseCode = postResult.getInt("response_code");
                if (responseCode != 200) {
                    if (responseCode == -1)
                        return -1;
                    if (responseCode == -2)
                        return -2;

                    // For example, response_code 500 with response "Server Error" gives the
                    // message "500: Server Error" and returns 500.
                    errorMessage = responseCode + ": " + postResult.getString("response");
                    return responseCode;
                }

                String contentType = postResult.getString("content_type");
                // A 200 response that is not JSON skips this block and falls through to return 1.
                if (contentType.contains("json")) {
                    JSONObject jObj = new JSONObject(postResult.getString("response"));
                    // In password mode the "login" value decides: SUCCESS gives 0, UNAUTH gives 2,
                    // and anything else gives 1. In code mode, "error" false gives 0, otherwise 1.
                    if (mode == 0) {
                        if(jObj.getString("login").equals("SUCCESS")){
                            AssetRegistry registry = AssetRegistry.getInstance();
                            JSONObject customer = jObj.getJSONObject("customer");
                            // Required customer keys throw if absent, so the registry is not
                            // updated. od defaults to 0 and sd to -1 when missing.
                            registry.listener = new AssetInfo(customer.getInt("id"), customer.getString("name"),
                                    customer.getInt("ent_state"), customer.getInt("b_mode"),
                                    customer.optInt("od", 0), customer.optInt("sd", -1));
                            // optString passes an empty string when "perms" is absent.
                            ServerClient.savePermissions(context, jObj.optString("perms"));
                            if (jObj.has("user_name")) {
                                String userName = jObj.getString("user_name");
                                // Stored under "user_name", separate from the "username" key that
                                // holds the typed login name.
                                prefs.edit().putString("user_name", userName).apply();
                            }
                            return 0;
                        } else if(jObj.getString("login").equals("UNAUTH")){
                            return 2;
                        }
                    } else if (!jObj.getBoolean("error")) {
                        return 0;
                    }
                    return 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 1;
        }

        @Override
        public void onPostExecute(Integer loginResult) {
            // Cleared first so a new attempt can start, whatever the outcome.
            loginTask = null;

            boolean showDialog = false;
            String dialogTitle = "";
            String dialogText = "";
            // Result codes: 0 success, 1 rejected credentials or an unreadable reply, 2
            // unauthorized, -1 and -2 connection failures, and any other value an HTTP status with
            // errorMessage.
            if (loginResult == 0) {
                // The last successful username is kept in the shared "RenreTia" preferences.
                prefs.edit().putString("username", username).apply();
                // The per-user preferences file is named after the typed username. The token and
                // perms_ts keys are removed from it on every successful login.
                SharedPreferences userPrefs = getSharedPreferences(username, Context.MODE_PRIVATE);
                userPrefs.edit().remove("fcm_token").remove("fcm_token_registered")
                        .remove("perms_ts").apply();

                // Finish login in the background, then open the main screen
                new PostLoginTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // The spinner stays on screen only on success, until MainActivity opens.
                showProgress(false);
                // The unauthorized message goes on the password field even in code mode.
                if (loginResult == 2) {
                    passwordField.setError(getString(R.string.error_unauthorized_access));
                    passwordField.requestFocus();
                } else if (loginResult == 1) {
                    // Result 1 points to whichever field was used, so the code field in mode 1 and
                    // the password field otherwise.
                    if (mode != 0) {
                        otpField.setError(getString(R.string.error_invalid_otp));
                        otpField.requestFocus();
                    } else {
                        passwordField.setError(getString(R.string.error_incorrect_credentials));
                        passwordField.requestFocus();
                    }
                } else {
                    if (loginResult == -1) {
                        showDialog = true;
                        dialogTitle = "Connection Error!";
                        dialogText = "Could not connect to server. It could be due to slow internet connection. Try closing and re-opening the app";
                    } else if (loginResult == -2) {
                        showDialog = true;
                        dialogTitle = "No Internet!";
                        dialogText = "Not connected to internet. Please check your internet connection.";
                    } else {
                        // Shows the status-prefixed text built in doInBackground, for example
                        // "500: Server Error".
                        passwordField.setError(errorMessage);
                        passwordField.requestFocus();
                    }
                }
            }

            // The dialog cannot be dismissed by tapping outside it. Exit calls finishAffinity to
            // close this task's activities. Try Again clears the errors and returns focus to the
            // user ID, with the form already visible.
            if (showDialog) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(dialogTitle)
                        .setMessage(dialogText)
                        .setCancelable(false)
                        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                LoginActivity.this.finishAffinity();
                            }
                        })
                        .setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                userIdField.setError(null);
                                passwordField.setError(null);
                                otpField.setError(null);
                                userIdField.requestFocus();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        /**
         * A cancelled task never reaches onPostExecute, so the guard and spinner are reset here
         * instead.
         */
        @Override
        public void onCancelled() {
            loginTask = null;
            showProgress(false);
        }
    }

    /**
     * Runs the customer and permission sync off the main thread. It then opens MainActivity and
     * finishes this activity, so Back does not return to the login screen.
     */
    public class PostLoginTask extends AsyncTask<Void, Void, Void> {
        @Override
        public Void doInBackground(Void... params) {
            ServerClient.syncCustomerInfoWithPerms(context);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Navigate to main activity
            Intent intent = new Intent(context, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public class GenerateOtpTask extends AsyncTask<Void, Void, JSONObject> {
        public String username;

        public GenerateOtpTask(String username) {
            this.username = username;
        }

        @Override
        public JSONObject doInBackground(Void... params) {
            // Sends the mode read when the task runs, together with the username captured at the
            // click.
            return ServerClient.generateOtp(context, mode, username);
        }

        @Override
        public void onPostExecute(JSONObject jObj) {
            super.onPostExecute(jObj);
            showProgress(false);
            // A null result only hides the spinner and shows no message.
            if (jObj != null) {
                try {
                    // On success the code field appears. Mode 1 then shows the sign-in button, and
                    // any other mode shows the new-password fields and the reset button. The
                    // generate button is hidden until setMode shows it again.
                    if (!jObj.getBoolean("error")) {
                        otpField.setVisibility(View.VISIBLE);
                        otpWrap.setVisibility(View.VISIBLE);
                        // setError is used here to show an information message next to the code
                        // field.
                        otpField.setError("Login OTP generated. It's valid for 5 minutes.");
                        otpField.requestFocus();

                        if (mode == 1) {
                            signInButton.setVisibility(View.VISIBLE);
                        } else {
                            newPassword1Field.setVisibility(View.VISIBLE);
                            newPassword1Wrap.setVisibility(View.VISIBLE);
                            newPassword2Field.setVisibility(View.VISIBLE);
                            newPassword2Wrap.setVisibility(View.VISIBLE);
                            resetPasswordButton.setVisibility(View.VISIBLE);
                        }
                        generateOtpButton.setVisibility(View.GONE);
                    } else {
                        // If "error_msg" is missing, getString throws, and the exception is only
                        // printed.
                        userIdField.setError(jObj.getString("error_msg"));
                        userIdField.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class ChangePasswordTask extends AsyncTask<Void, Void, JSONObject> {
        public String username;
        public String otp;
        public String password1;
        public String password2;

        public ChangePasswordTask(String username, String otp, String password1, String password2) {
            this.username = username;
            this.otp = otp;
            this.password1 = password1;
            this.password2 = password2;
        }

        @Override
        public JSONObject doInBackground(Void... params) {
            // Starts as an error with "Unknown Error", so every failed path below still returns an
            // object that has "error" set.
            JSONObject result = new JSONObject();
            try {
                result.put("error", true);
                result.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<Pair<String, String>> postData = new ArrayList<>();
            // Reads the same "RenreTia" file as prefs, directly through the context.
            postData.add(new Pair<>("csrfmiddlewaretoken",
                    context.getSharedPreferences("RenreTia", Context.MODE_PRIVATE).getString("csrftoken_value", "")));
            postData.add(new Pair<>("username", username));
            postData.add(new Pair<>("otp", otp));
            postData.add(new Pair<>("password1", password1));
            StringHelper.addPair("password2", password2, postData);
            JSONObject postResult = ServerClient.sendRequest(context, "https://tracking.example", "/json/otp/perform/2/", "POST", postData);
            try {
                String errorMessage;
                // A 200 JSON reply is returned as the server sent it, so it needs a boolean
                // "error" key for onPostExecute to read. A non-JSON reply gives "Invalid response
                // type". Any other code uses the raw response text, with no status prefix unlike
                // LoginTask.
                if (postResult.getInt("response_code") == 200) {
                    if (postResult.getString("content_type").contains("json")) {
                        // A body that is not valid JSON throws here. It is caught, and result
                        // keeps "Unknown Error".
                        return new JSONObject(postResult.getString("response"));
                    }
                    errorMessage = "Invalid response type";
                } else {
                    errorMessage = postResult.getString("response");
                }
                result.put("error_msg", errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPostExecute(JSONObject jObj) {
            super.onPostExecute(jObj);
            showProgress(false);
            if (jObj != null) {
                try {
                    if (!jObj.getBoolean("error")) {
                        // Returning to mode 0 clears and hides the code and new-password fields
                        // before the success dialog is shown.
                        setMode(LoginActivity.this, 0);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("Success!")
                                .setMessage("Password changed successfully.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        // Every reset error is shown on the confirmation field, whichever input
                        // caused it.
                        newPassword2Field.setError(jObj.getString("error_msg"));
                        newPassword2Field.requestFocus();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
