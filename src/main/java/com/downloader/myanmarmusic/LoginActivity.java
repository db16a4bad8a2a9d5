/*
 * Checks the form, sends a "user_login" request through LoginTask, and reacts to the callback
 * LoginTask gives when the request starts and ends. A tap on the button runs validateInput, then
 * checks the network, then calls login. The callback reports two flags. status tells whether the
 * server answered; success tells whether it accepted the login. The user is saved only when both
 * are "1". The progress dialog is shared by onStart and onEnd, and nothing else can close it.
 */
package com.downloader.myanmarmusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.async.listener.LoginCallback;
import app.async.model.UserProfile;
import app.async.task.LoginTask;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.SessionHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Logs the user in with e-mail and password. A successful login becomes AppConfig.currentUser
 * and is remembered through SessionHelper, so the next start is logged in; the screen then
 * closes and MainActivity.onResume updates the drawer.
 */
public class LoginActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText emailField, passwordField;
    Button loginButton;
    TextView forgotPasswordView;
    /**
     * Set to not cancelable in onCreate, so it stays up for the whole request and only onEnd
     * closes it.
     */
    ProgressDialog progressDialog;
    ActivityHelper activityHelper;
    SessionHelper sessionHelper;

    /**
     * Refuses a blank e-mail or password, marking the first blank field.
     */
    private Boolean validateInput() {
        // Old errors are cleared first, so a field the user has corrected stops showing its
        // earlier message.
        emailField.setError(null);
        passwordField.setError(null);
        // The e-mail is checked before the password, so only the first blank field is marked and
        // focused. Text made only of spaces counts as blank.
        if (emailField.getText().toString().trim().isEmpty()) {
            emailField.setError(getString(R.string.email_empty));
            emailField.requestFocus();
            return false;
        }
        if (passwordField.getText().toString().trim().isEmpty()) {
            passwordField.setError(getString(R.string.account_password_empty));
            passwordField.requestFocus();
            return false;
        }
        return true;
    }

    private void login() {
        // The e-mail is trimmed but the password is not. A password with leading or trailing
        // spaces is sent and saved exactly as typed. Validation only refuses a password that is
        // nothing but spaces.
        final String email = emailField.getText().toString().trim();
        final String password = passwordField.getText().toString();
        new LoginTask(new LoginCallback() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onEnd(String status, String success, String message, String userId, String userName) {
                progressDialog.dismiss();
                // When status is not "1", the server's message is not shown. The user sees only
                // the generic server error, and nothing is logged in.
                if (!status.equals("1")) {
                    Toast.makeText(LoginActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The server's message is shown either way; only success "1" logs in.
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                if (success.equals("1")) {
                    // The id and name come from the response, while the e-mail and password are
                    // the ones typed. The two empty strings are fields the login answer does not
                    // fill.
                    AppConfig.currentUser = new UserProfile(userId, userName, email, "", "", password);
                    AppConfig.isLogged = true;
                    sessionHelper.saveLogin(userId, userName, email, password);
                    // finish runs only after AppConfig and the session are updated, so the screen
                    // underneath sees the new login when it resumes.
                    finish();
                }
            }
        }, activityHelper.getApiRequest("user_login", 0, "", "", "", "", "", "", "", "", "",
                email, password, "", "", "", "", null)).execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the Calligraphy fonts apply to the views this screen inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        activityHelper = new ActivityHelper(this);
        activityHelper.setupWindow(getWindow());
        sessionHelper = new SessionHelper(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar_login);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.login));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);

        emailField = (EditText) findViewById(R.id.et_login_email);
        passwordField = (EditText) findViewById(R.id.et_login_password);
        loginButton = (Button) findViewById(R.id.button_login);
        forgotPasswordView = (TextView) findViewById(R.id.tv_login_forgot);

        loginButton.setBackground(activityHelper.createButtonBackground(getResources().getColor(R.color.primary)));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: blank fields are reported before the network state, and login
                // runs only when both checks pass.
                if (validateInput()) {
                    if (activityHelper.isNetworkAvailable()) {
                        login();
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reset screen opens on top, so going back from it returns here with the typed
                // fields kept.
                startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as back and closes the screen without logging in.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
