/*
 * Screen that asks for an email address and posts a password-reset request. onCreate sets up the
 * toolbar, the progress dialog, the helper and the send button. A click checks the network first
 * and then requires a non-blank email before calling sendForgotPasswordRequest. That method runs
 * AltResultMessageTask with a request built by ActivityHelper.getApiRequest, and its listener
 * shows the dialog when the request starts, then dismisses it and shows a toast when it ends.
 */
package com.downloader.myanmarmusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.async.task.AltResultMessageTask;
import app.async.listener.ActionListener;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.SessionHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ForgotPasswordActivity extends AppCompatActivity {

    Toolbar toolbar;
    /**
     * Created once in onCreate and reused for every request; onStart and onEnd depend on it
     * already existing.
     */
    ProgressDialog progressDialog;
    EditText emailField;
    Button sendButton;
    ActivityHelper activityHelper;

    /**
     * Posts a "forgot_pass" request carrying only the email in its positional slot. The other
     * fields are sent empty. The email is sent trimmed, as validation reads it.
     */
    private void sendForgotPasswordRequest() {
        // Both listener callbacks touch the dialog and show toasts, so they are expected to run on
        // the UI thread around the request.
        new AltResultMessageTask(new ActionListener() {
            @Override
            public void onStart() {
                progressDialog.show();
            }

            @Override
            public void onEnd(String status, String success, String message) {
                progressDialog.dismiss();

                // Only status "1" shows the server's result text. Any other status shows a generic
                // server error, and success is never shown.
                if (status.equals("1")) {
                    Toast.makeText(ForgotPasswordActivity.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                }
            }
        }, activityHelper.getApiRequest("forgot_pass",0,"","",
                "","","","","","","",emailField.getText().toString().trim(),"","","","","",null)).execute();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpass);

        toolbar = (Toolbar) findViewById(R.id.toolbar_forgostpass);
        
        // Created before setupWindow and the button background, which both go through it, and kept
        // for the network check and the request builder.
        activityHelper = new ActivityHelper(this);

        activityHelper.setupWindow(this.getWindow());

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(ForgotPasswordActivity.this);
        progressDialog.setMessage(getString(R.string.loading));

        ImageView imageView = findViewById(R.id.iv);
        imageView.setColorFilter(Color.RED);

        TextView textView = findViewById(R.id.tv);
        sendButton = (Button) findViewById(R.id.button_forgot_send);
        emailField = (EditText) findViewById(R.id.et_forgot_email);
        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);

        // The instance is not stored, so only what its constructor does takes effect.
        new SessionHelper(ForgotPasswordActivity.this);

        sendButton.setBackground(activityHelper.createButtonBackground(getResources().getColor(R.color.primary)));
        sendButton.setTypeface(sendButton.getTypeface(), Typeface.BOLD);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network is checked first, so an offline user with a blank email sees the
                // connection message rather than the email prompt.
                if (activityHelper.isNetworkAvailable()) {
                    // Whitespace-only input trims to "" and counts as empty, so a field holding "
                    // " shows the enter-email prompt.
                    if (!emailField.getText().toString().trim().isEmpty()) {
                        sendForgotPasswordRequest();
                    } else {
                        Toast.makeText(ForgotPasswordActivity.this, getString(R.string.enter_email), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ForgotPasswordActivity.this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate is handled as a back press; returning true marks the
        // item as consumed.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
