/*
 * Lets the user type a suggestion and send it to the server. A tap on the send button first checks
 * the field and then the network, and only then does sendSuggestion post the form through
 * ResultMessageTask. A non-cancelable progress dialog covers the time between the listener's
 * onStart and onEnd. The screen closes itself only when the server reports success; otherwise it
 * stays open with the text kept, so the user can send again.
 */
package com.downloader.myanmarmusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.async.listener.ActionListener;
import app.async.task.ResultMessageTask;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Sends the user's suggestion to the server ("user_suggestion", the text in the report field,
 * with the current user's id, name and e-mail, empty when logged out). Blank text is refused.
 */
public class SuggestionActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText suggestionField;
    Button sendButton;
    ProgressDialog progressDialog;
    ActivityHelper activityHelper;

    /**
     * The positional arguments map onto getApiRequest's fields: method_name "user_suggestion",
     * page 0, email, name and user_id from AppConfig.currentUser, report from the field, and every
     * other field empty; no file is given, so a plain form is sent.
     */
    private void sendSuggestion() {
        new ResultMessageTask(new ActionListener() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onEnd(String status, String success, String message) {
                progressDialog.dismiss();
                // Any status other than "1" shows the generic server error and ignores both
                // success and message.
                if (!status.equals("1")) {
                    Toast.makeText(SuggestionActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                    return;
                }
                // With status "1" the server's own message is shown either way; only success "1"
                // also closes the screen, so a refused suggestion leaves the text in place.
                Toast.makeText(SuggestionActivity.this, message, Toast.LENGTH_SHORT).show();
                if (success.equals("1")) {
                    finish();
                }
            }
        }, activityHelper.getApiRequest("user_suggestion", 0, "", "", "", "", "", "", "", "", "",
                AppConfig.currentUser.getEmail(), "", AppConfig.currentUser.getName(), "",
                AppConfig.currentUser.getId(), suggestionField.getText().toString(), null)).execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // screen inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestion);

        activityHelper = new ActivityHelper(this);
        activityHelper.setupWindow(getWindow());

        toolbar = (Toolbar) findViewById(R.id.toolbar_suggestion);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.account_suggestion));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(SuggestionActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        // Not cancelable, so the user cannot dismiss it while the request runs; onEnd is what
        // dismisses it.
        progressDialog.setCancelable(false);

        suggestionField = (EditText) findViewById(R.id.et_suggestion);
        sendButton = (Button) findViewById(R.id.button_suggestion_send);

        sendButton.setBackground(activityHelper.createButtonBackground(getResources().getColor(R.color.primary)));
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears an error left by an earlier tap before checking again.
                suggestionField.setError(null);
                // The text is trimmed first, so text made only of spaces counts as empty and is
                // not sent.
                if (suggestionField.getText().toString().trim().isEmpty()) {
                    suggestionField.setError(getString(R.string.account_suggestion_empty));
                    suggestionField.requestFocus();
                } else if (activityHelper.isNetworkAvailable()) {
                    sendSuggestion();
                } else {
                    Toast.makeText(SuggestionActivity.this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate arrives here as android.R.id.home and acts like Back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
