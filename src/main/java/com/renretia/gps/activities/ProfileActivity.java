/*
 * Loads profile data from the server into editable fields, sends edits back, and runs a bottom
 * sheet for changing either the password or the security password. onCreate binds the views and
 * click handlers and starts the first load. Each network call runs in an inner AsyncTask that
 * shows a progress dialog, makes the request off the main thread, and reports the outcome in a
 * Snackbar. The passwordMode field is shared state: the two buttons that open the sheet set it,
 * the sheet callback and the submit handler read it, and collapsing the sheet resets it to 0. The
 * old password and an OTP are alternatives, and the sheet switches between them when an OTP is
 * generated or the use-old button is pressed.
 */
package com.renretia.gps.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.data.AssetRegistry;
import app.data.ServerClient;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.renretia.gps.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends androidx.appcompat.app.AppCompatActivity {
    private final static int BS_OLD_PASS_REQUIRED = 1;
    private final static int BS_NEW_PASS_REQUIRED = 2;

    /**
     * Assigned in onCreate before any task is built, because every task creates its ProgressDialog
     * from this field in a field initializer.
     */
    public Context context;
    public TextView avatarText, headingText;
    public EditText usernameField, firstNameField, lastNameField, emailField, phoneField, oldPasswordField,
            otpField, newPasswordField, confirmPasswordField;
    public BottomSheetBehavior<View> bottomSheet;
    public View oldPasswordWrap, otpWrap, generateOtpButton, useOldPasswordButton;

    // 0 = bottom sheet closed, otherwise BS_OLD_PASS_REQUIRED or BS_NEW_PASS_REQUIRED
    public int passwordMode = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        context = this;

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Profile");
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        avatarText = findViewById(R.id.profile_pic_text);
        usernameField = findViewById(R.id.profile_username);
        firstNameField = findViewById(R.id.profile_first_name);
        lastNameField = findViewById(R.id.profile_last_name);
        emailField = findViewById(R.id.profile_email);
        phoneField = findViewById(R.id.profile_phone);
        // This starts while the rest of onCreate is still binding views, but onPostExecute runs on
        // the main thread and so only runs after onCreate returns.
        new LoadProfileTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        findViewById(R.id.profile_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only username, first name and phone are required, and only when visible. Last
                // name and email may be sent empty. The loop stops at the first empty field, so
                // that field alone gets the error and focus.
                for (EditText field : new EditText[] { usernameField, firstNameField, phoneField }) {
                    if (field.getVisibility() == View.VISIBLE && validateRequired(field)) {
                        return;
                    }
                }

                List<Pair> params = new ArrayList<>();
                params.add(new Pair<>("username", usernameField.getText().toString()));
                params.add(new Pair<>("first_name", firstNameField.getText().toString()));
                params.add(new Pair<>("last_name", lastNameField.getText().toString()));
                params.add(new Pair<>("email", emailField.getText().toString()));
                params.add(new Pair<>("phone", phoneField.getText().toString()));
                new UpdateProfileTask(params)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        findViewById(R.id.profile_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode must be set before expanding, because the sheet callback reads it on
                // STATE_EXPANDED to decide whether to show the OTP button.
                passwordMode = BS_OLD_PASS_REQUIRED;
                headingText.setText("Change Password");
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        View updateSecurityPassButton = findViewById(R.id.profile_update_security_password);
        // The security-password button is wired only when this registry flag is set. Otherwise it
        // is removed from the layout, so BS_NEW_PASS_REQUIRED is never set.
        if (AssetRegistry.getInstance().isFlagged(127)) {
            updateSecurityPassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    passwordMode = BS_NEW_PASS_REQUIRED;
                    headingText.setText("Update Security Password");
                    bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });
        } else {
            updateSecurityPassButton.setVisibility(View.GONE);
        }
        oldPasswordWrap = findViewById(R.id.profile_old_password_wrap);
        oldPasswordField = findViewById(R.id.profile_old_password);
        otpWrap = findViewById(R.id.profile_otp_wrap);
        otpField = findViewById(R.id.profile_otp);
        newPasswordField = findViewById(R.id.profile_password1);
        confirmPasswordField = findViewById(R.id.profile_password2);
        generateOtpButton = findViewById(R.id.profile_pass_generate_otp);
        generateOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new GenerateOtpTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        useOldPasswordButton = findViewById(R.id.profile_pass_use_old);
        useOldPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns the sheet to old-password input and clears the OTP, so a stale code is
                // not sent together with the old password.
                otpWrap.setVisibility(View.GONE);
                otpField.setText("");
                useOldPasswordButton.setVisibility(View.GONE);
                oldPasswordWrap.setVisibility(View.VISIBLE);
                generateOtpButton.setVisibility(View.VISIBLE);
            }
        });

        // Bound after the click handlers that use it. This works because those handlers only run
        // after onCreate has finished.
        headingText = findViewById(R.id.heading_profile_bs);
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.profile_bottom_sheet));
        BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                // On expand, only the security-password mode reveals the generate-OTP button. The
                // change-password mode starts with it hidden, as the last collapse left it.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    if (passwordMode == BS_NEW_PASS_REQUIRED) {
                        generateOtpButton.setVisibility(View.VISIBLE);
                    }
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    // Collapsing is the single reset point: inputs return to old-password mode,
                    // all four fields are cleared and passwordMode returns to 0. This happens
                    // whether the user closes the sheet or a change succeeds.
                    oldPasswordWrap.setVisibility(View.VISIBLE);
                    otpWrap.setVisibility(View.GONE);
                    useOldPasswordButton.setVisibility(View.GONE);
                    generateOtpButton.setVisibility(View.GONE);
                    for (EditText field : new EditText[] { oldPasswordField, otpField, newPasswordField, confirmPasswordField }) {
                        field.setText("");
                    }
                    passwordMode = 0;
                }
            }

            @Override
            public void onSlide(View view, float v) {

            }
        };
        bottomSheet.addBottomSheetCallback(sheetCallback);
        findViewById(R.id.profile_pass_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first required field follows whichever input is showing. With old-password
                // mode visible it checks oldPasswordField; after an OTP was generated it checks
                // otpField instead.
                EditText[] fields = new EditText[] { oldPasswordWrap.getVisibility() == View.VISIBLE ? oldPasswordField : otpField, newPasswordField, confirmPasswordField };
                for (EditText field : fields) {
                    if (validateRequired(field)) {
                        return;
                    }
                }

                if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                    confirmPasswordField.setError("It should be same as new password");
                    confirmPasswordField.requestFocus();
                } else {

                    List<Pair> params = new ArrayList<>();
                    // Both old_password and otp are always sent. Switching modes clears the hidden
                    // one, so exactly one of them normally holds text.
                    params.add(new Pair<>("old_password", oldPasswordField.getText().toString()));
                    params.add(new Pair<>("otp", otpField.getText().toString()));
                    String newPasswordKey, confirmPasswordKey;
                    // The key names differ by mode. For example, change-password mode sends
                    // new_password1 and new_password2, while security-password mode sends
                    // password1 and password2.
                    if (passwordMode == BS_OLD_PASS_REQUIRED) {
                        newPasswordKey = "new_password1";
                        confirmPasswordKey = "new_password2";
                    } else {
                        newPasswordKey = "password1";
                        confirmPasswordKey = "password2";
                    }
                    params.add(new Pair<>(newPasswordKey, newPasswordField.getText().toString()));
                    params.add(new Pair<>(confirmPasswordKey, newPasswordField.getText().toString()));

                    new ChangePasswordTask(params)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        getOnBackPressedDispatcher().addCallback(this,
                new androidx.activity.OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back closes the activity only when the sheet is already collapsed.
                        // Otherwise the first press collapses the sheet, which also resets the
                        // password inputs through the callback.
                        if (bottomSheet.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
                            finish();
                        } else {
                            bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's up arrow closes the activity just like finish in the back handler.
            // It does not go through the sheet check.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The return value is inverted: true means the field is empty and has been flagged with an
     * error and focus, so callers stop on true.
     */
    public final boolean validateRequired(EditText field) {
        if (field.getText() == null || field.getText().toString().isEmpty()) {
            field.setError("This field is required");
            field.requestFocus();
            return true;
        }
        return false;
    }

    public class LoadProfileTask extends AsyncTask<Void, Void, JSONObject> {
        public ProgressDialog progressDialog = new ProgressDialog(context);

        @Override
        public JSONObject doInBackground(Void... params) {
            // Starts as an error with "Unknown Error" so that any JSONException while reading the
            // response still yields an error result.
            JSONObject result = new JSONObject();
            try {
                result.put("error", true);
                result.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject response = ServerClient.sendRequest(context, "https://server.example",
                    "/json/profile/info/", "GET", null);
            try {
                String errorMessage;
                // A 200 reply with a JSON content type is parsed and returned as is. Its own
                // "error" and "data" keys then drive onPostExecute. Any other status puts the raw
                // response text in error_msg.
                if (response.getInt("response_code") == 200) {
                    if (response.getString("content_type").contains("json")) {
                        return new JSONObject(response.getString("response"));
                    }
                    errorMessage = "Invalid response type";
                } else {
                    errorMessage = response.getString("response");
                }
                result.put("error_msg", errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public void onPostExecute(JSONObject resp) {
            String errorMessage = null;

            // optBoolean returns false when "error" is missing, so a parsed reply without that key
            // counts as success.
            if (!resp.optBoolean("error")) {
                JSONObject data = resp.optJSONObject("data");
                if (data != null) {
                    String username = stringOrEmpty(data.optString("username"));
                    String firstName = stringOrEmpty(data.optString("first_name"));
                    String lastName = stringOrEmpty(data.optString("last_name"));
                    String initials = null;

                    usernameField.setText(username);
                    firstNameField.setText(firstName);
                    lastNameField.setText(lastName);
                    emailField.setText(stringOrEmpty(data.optString("email")));
                    phoneField.setText(stringOrEmpty(data.optString("phone")));
                    // Initials take the first letter of the first name plus the first letter of
                    // the last name. For example, "Abc" and "Xy" give "AX". With no last name, the
                    // second letter of the first name is used: "Abc" gives "Ab", and "A" gives
                    // just "A". With no first name, the first two characters of the username are
                    // used.
                    if (!firstName.isEmpty()) {
                        initials = firstName.substring(0, 1) +
                                (!lastName.isEmpty() ? lastName.charAt(0) : firstName.substring(1, Math.min(2, firstName.length())));
                    } else {
                        initials = username.substring(0, 2);
                    }

                    avatarText.setText(initials);
                } else {
                    errorMessage = "No data received";
                }
            } else {
                errorMessage = "Error! " + resp.optString("error_msg");
            }
            // The dialog is dismissed before the error Snackbar is shown. A successful load shows
            // no message.
            progressDialog.cancel();

            if (errorMessage != null) {
                Snackbar.make(avatarText,
                        errorMessage, Snackbar.LENGTH_LONG).show();
            }
        }

        /**
         * Turns null or the literal text "null" into an empty string, so a JSON null is not shown
         * as the word null in a field.
         */
        public final String stringOrEmpty(Object o) {
            if (o == null || o.equals("null")) {
                return "";
            } else {
                return String.valueOf(o);
            }
        }
    }

    public class ChangePasswordTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Captured when the submit handler runs, so edits made during the request are not sent.
         */
        public final List<Pair> params;

        public ProgressDialog progressDialog = new ProgressDialog(context);

        public ChangePasswordTask(List<Pair> params) {
            this.params = params;
        }

        @Override
        public JSONObject doInBackground(Void... params) {
            // passwordMode is read on the worker thread when the task runs, and it chooses the
            // endpoint. Change-password mode posts to changepass, and any other mode posts to
            // changesecpass.
            return passwordMode == BS_OLD_PASS_REQUIRED ?
                    ServerClient.postFormSimple(context, "/json/profile/changepass/", this.params) :
                    ServerClient.postFormSimple(context, "/json/profile/changesecpass/", this.params);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public void onPostExecute(JSONObject resp) {
            progressDialog.cancel();

            String msg;
            if (!resp.optBoolean("error")) {
                // On success the sheet collapses, which makes the callback clear every password
                // field and reset passwordMode. On failure the sheet stays open with the input
                // intact.
                bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                msg = "Success! Password updated";
            } else {
                msg = "Error! " + resp.optString("error_msg");
            }

            Snackbar.make(avatarText,
                    msg, Snackbar.LENGTH_LONG).show();
        }
    }

    public class UpdateProfileTask extends AsyncTask<Void, Void, JSONObject> {
        public final List<Pair> params;

        public ProgressDialog progressDialog = new ProgressDialog(context);

        public UpdateProfileTask(List<Pair> params) {
            this.params = params;
        }

        @Override
        public JSONObject doInBackground(Void... params) {
            // Same reply handling as LoadProfileTask. Only a 200 JSON body is passed through, and
            // everything else becomes an error result with a message.
            JSONObject result = new JSONObject();
            try {
                result.put("error", true);
                result.put("error_msg", "Unknown Error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject response = ServerClient.sendRequest(context, "https://server.example",
                    "/json/profile/update/", "POST", this.params);
            try {
                String errorMessage;
                if (response.getInt("response_code") == 200) {
                    if (response.getString("content_type").contains("json")) {
                        return new JSONObject(response.getString("response"));
                    }
                    errorMessage = "Invalid response type";
                } else {
                    errorMessage = response.getString("response");
                }
                result.put("error_msg", errorMessage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Processing");
            progressDialog.show();
        }

        @Override
        public void onPostExecute(JSONObject resp) {
            // The fields are not reloaded after a successful update. They keep what the user
            // typed.
            progressDialog.cancel();

            String msg;
            if (!resp.optBoolean("error")) {
                msg = "Success! Profile updated";
            } else {
                msg = "Error! " + resp.optString("error_msg");
            }

            Snackbar.make(avatarText,
                    msg, Snackbar.LENGTH_LONG).show();
        }
    }

    public class GenerateOtpTask extends AsyncTask<Void, Void, JSONObject> {
        public ProgressDialog progressDialog = new ProgressDialog(context);

        /**
         * The result is only checked for its "error" flag, and nothing from it is shown to the
         * user.
         */
        @Override
        public JSONObject doInBackground(Void... params) {
            return ServerClient.generateOtp(context, 6, null);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Generating OTP");
            // Not cancelable, so the user cannot close the dialog and change the sheet while the
            // request is pending.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public void onPostExecute(JSONObject resp) {
            progressDialog.cancel();

            boolean otpGenerated = false;
            try {
                // A null reply, or a reply without a boolean "error" (getBoolean throws), leaves
                // otpGenerated false and is reported as a failure.
                otpGenerated = (resp != null && !resp.getBoolean("error"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (otpGenerated) {
                // Switches the sheet to OTP input and clears the old password. The submit handler
                // then validates otpField, because oldPasswordWrap is no longer visible.
                oldPasswordWrap.setVisibility(View.GONE);
                oldPasswordField.setText("");
                generateOtpButton.setVisibility(View.GONE);
                otpWrap.setVisibility(View.VISIBLE);
                useOldPasswordButton.setVisibility(View.VISIBLE);

                Snackbar.make(avatarText, "OTP generated",
                        Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(avatarText, "OTP generation failed!",
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }
}
