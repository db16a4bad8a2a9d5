/*
 * Edits the signed-in user's name, e-mail, phone and optionally password, then sends them in one
 * update request. The flow is: onCreate prefills the fields from AppConfig.currentUser, the button
 * runs validateInput, then submitProfile checks the network and generateStatusMessageTask builds
 * and starts the request. On success the listener copies the fields into the shared user through
 * saveProfile and sets AppConfig.isProfileUpdated for ProfileActivity. Only then does it close the
 * screen. Password fields are editable only for the "normal" login type.
 */
package com.downloader.myanmarmusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import androidx.core.view.ViewCompat;

import app.async.task.StatusMessageTask;

import app.async.listener.ActionListener;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.SessionHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileEditActivity extends AppCompatActivity {
    /**
     * confirmPasswordField is only compared in validateInput; its text is never sent.
     */
    private EditText nameField, emailField, phoneField, passwordField, confirmPasswordField;
    Toolbar toolbar;
    ActivityHelper activityHelper;
    SessionHelper sessionHelper;
    ProgressDialog progressDialog;

    private void submitProfile() {
        if (activityHelper.isNetworkAvailable()) {
            generateStatusMessageTask();
        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The field values are read when the request is built, so edits typed while it runs are not
     * sent. saveProfile, which runs later, reads the fields again instead.
     */
    private void generateStatusMessageTask() {
        final String JSONMethodName = "user_profile_update";
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String name = nameField.getText().toString();
        String phone = phoneField.getText().toString();
        String user_id = AppConfig.currentUser.getId();
        ActionListener actionListener = new ActionListener() {
            @Override
            public void onEnd(final String event_status, final String event_response_code, final String event_response_message) {

                progressDialog.dismiss();
                Toast toast;
                // Every path that does not return ends with a single toast.show(), so each branch
                // only has to assign the toast.
                if (event_status.equals("1")) {
                    switch (event_response_code) {
                        case "1":
                            // saveProfile runs before the flag is set and before finish, so
                            // ProfileActivity's onResume redraws from the updated user.
                            saveProfile();
                            AppConfig.isProfileUpdated = Boolean.TRUE;
                            // finish does not destroy the activity at once, so the toast made
                            // after it still shows.
                            ProfileEditActivity.this.finish();
                            toast = Toast.makeText(ProfileEditActivity.this, event_response_message, Toast.LENGTH_SHORT);
                            break;
                        // An unauthorized response gets an error dialog and returns early, so no
                        // toast is shown as well.
                        case "-1":
                            activityHelper.showErrorDialog(getString(R.string.error_unauth_access), event_response_message);
                            return;
                        default:
                            // This is a plain substring test on the server's message text. A match
                            // puts the error on the e-mail field instead of a toast, and the rest
                            // of the message text is ignored.
                            if (event_response_message.contains("Email address already used")) {
                                emailField.setError(event_response_message);
                                emailField.requestFocus();
                                return;
                            }
                            toast = Toast.makeText(ProfileEditActivity.this, event_response_message, Toast.LENGTH_SHORT);
                            break;
                    }
                } else {
                    toast = Toast.makeText(ProfileEditActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT);
                }
                toast.show();
            }

            @Override
            public void onStart() {
                progressDialog.show();
            }
        };
        StatusMessageTask task = new StatusMessageTask(actionListener, activityHelper.getApiRequest(JSONMethodName, 0, "", "", "",
                "", "", "", "", "",
                "", email, password, name, phone, user_id,
                "", null));
        task.execute();
    }

    /**
     * Copies the submitted fields into the shared user. A non-empty password turns off remembered
     * login; otherwise a remembered login keeps the new name and e-mail for the next start.
     */
    private void saveProfile() {
        AppConfig.currentUser.setName(nameField.getText().toString());
        AppConfig.currentUser.setEmail(emailField.getText().toString());
        AppConfig.currentUser.setMobile(phoneField.getText().toString());
        if (!passwordField.getText().toString().equals(""))
            sessionHelper.setRememberLogin(Boolean.FALSE);
        else if (sessionHelper.isRememberLogin())
            sessionHelper.saveLogin(AppConfig.currentUser.getId(), AppConfig.currentUser.getName(),
                    AppConfig.currentUser.getEmail(), AppConfig.currentUser.getPassword());
    }

    /**
     * Returns true when the input may be sent. The checks run in order and only the first failure
     * is marked. For example, an empty name with an empty e-mail flags only the name.
     */
    private Boolean validateInput() {
        nameField.setError(null);
        emailField.setError(null);
        confirmPasswordField.setError(null);
        // cancel starts true and becomes false on any failure, so here true means valid.
        Boolean cancel = true;
        View focusView = null;
        if (nameField.getText().toString().trim().isEmpty()) {
            nameField.setError(getString(R.string.cannot_empty));
            focusView = nameField;
            cancel = false;
        } else if (emailField.getText().toString().trim().isEmpty()) {
            emailField.setError(getString(R.string.email_empty));
            focusView = emailField;
            cancel = false;
        } else if (passwordField.getText().toString().endsWith(" ")) {
            passwordField.setError(getString(R.string.pass_end_space));
            focusView = passwordField;
            cancel = false;
        } else if (!passwordField.getText().toString().trim().equals(confirmPasswordField.getText().toString().trim())) {
            confirmPasswordField.setError(getString(R.string.pass_nomatch));
            focusView = confirmPasswordField;
            cancel = false;
        }

        // Every branch that sets cancel to false also sets focusView, so focusView is non-null
        // here.
        if (!cancel) {
            focusView.requestFocus();
        }
        return cancel;
    }

    /**
     * The password fields are not prefilled, so an untouched form sends an empty password.
     * saveProfile then keeps the remembered login instead of clearing it.
     */
    public void populateFields() {
        nameField.setText(AppConfig.currentUser.getName());
        phoneField.setText(AppConfig.currentUser.getMobile());
        emailField.setText(AppConfig.currentUser.getEmail());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);

        // instances
        sessionHelper = new SessionHelper(this);
        activityHelper = new ActivityHelper(this);
        activityHelper.setupWindow(getWindow());

        progressDialog = new ProgressDialog(ProfileEditActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        toolbar = (Toolbar) findViewById(R.id.toolbar_proedit);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppCompatButton button_prof_update = (AppCompatButton) findViewById(R.id.button_prof_update);
        nameField = (EditText) findViewById(R.id.editText_profedit_name);
        emailField = (EditText) findViewById(R.id.editText_profedit_email);
        phoneField = (EditText) findViewById(R.id.editText_profedit_phone);
        passwordField = (EditText) findViewById(R.id.editText_profedit_password);
        confirmPasswordField = (EditText) findViewById(R.id.editText_profedit_cpassword);

        ViewCompat.setBackgroundTintList(nameField, ColorStateList.valueOf(getResources().getColor(R.color.primary)));
        ViewCompat.setBackgroundTintList(emailField, ColorStateList.valueOf(getResources().getColor(R.color.primary)));
        ViewCompat.setBackgroundTintList(phoneField, ColorStateList.valueOf(getResources().getColor(R.color.primary)));
        ViewCompat.setBackgroundTintList(passwordField, ColorStateList.valueOf(getResources().getColor(R.color.primary)));
        ViewCompat.setBackgroundTintList(confirmPasswordField, ColorStateList.valueOf(getResources().getColor(R.color.primary)));

        // For any other login type both password fields are disabled and stay empty, so validation
        // passes and no password is sent.
        if (AppConfig.currentUser.getLoginType().equals("normal")) {//normal type user
            confirmPasswordField.setEnabled(true);
            passwordField.setEnabled(true);
        } else {
            confirmPasswordField.setEnabled(false);
            passwordField.setEnabled(false);
        }

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ll_adView);
        activityHelper.showAdView(adContainer);

        populateFields();

        button_prof_update.setBackground(activityHelper.createButtonBackground(getResources().getColor(R.color.primary)));
        button_prof_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs on the UI thread before any network check; submitProfile then
                // sends nothing when offline and only shows a toast.
                if (validateInput())
                    submitProfile();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
