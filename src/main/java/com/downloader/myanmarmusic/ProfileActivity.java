/*
 * Shows the signed-in user's profile, fetched through a background request whose listener shows a
 * blocking progress dialog while it runs and redraws the screen when it ends. onCreate builds the
 * views and then either starts the fetch or shows the not-logged-in message. A user counts as
 * logged in when AppConfig.currentUser is non-null and its id is not empty. The same check governs
 * the edit menu item. AppConfig.isProfileUpdated is shared with ProfileEditActivity and makes
 * onResume redraw once after a successful edit.
 */
package com.downloader.myanmarmusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.async.task.ProfileTask;

import app.async.listener.ActionListener;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity {

    /**
     * notLoggedInView carries both the not-logged-in text and the invalid-user text, set through
     * showMessage.
     */
    TextView fullNameView, emailView, mobileView, notLoggedInView;
    LinearLayout phoneLayout;
    View phoneDivider;
    Toolbar toolbar;
    ActivityHelper activityHelper;
    ProgressDialog progressDialog;

    /**
     * Only called from onCreate after the login check, so AppConfig.currentUser is non-null by the
     * time generateProfileTask reads its id.
     */
    private void loadProfile() {
        if (activityHelper.isNetworkAvailable()) {
            generateProfileTask();
        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The listener's onStart shows the progress dialog and onEnd dismisses it first, so the dialog
     * stays up only while the request is running.
     */
    private void generateProfileTask() {
        String JSONMethodName = "user_profile";
        String userId = AppConfig.currentUser.getId();
        ActionListener actionListener = new ActionListener() {
            @Override
            public void onEnd(final String event_status, final String event_response_code, final String event_response_message) {
                progressDialog.dismiss();
                // A status other than "1" skips the response code entirely and shows only the
                // generic server error.
                if (event_status.equals("1")) {
                    switch (event_response_code) {
                        // Code "1" redraws from the shared AppConfig.currentUser object; the
                        // listener passes no profile data of its own.
                        case "1":
                            showProfile();
                            break;
                        case "-2":
                            activityHelper.showInfoDialog(event_response_message);
                            break;
                        // Any code other than "1" or "-2" is treated as an invalid user: the
                        // message is shown and the helper logs the user out.
                        default:
                            showMessage(Boolean.TRUE, getString(R.string.invalid_user));
                            activityHelper.logout(ProfileActivity.this);
                            break;
                    }
                } else {
                    Toast.makeText(ProfileActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onStart() {
                progressDialog.show();
            }
        };
        // The user id goes in the sixteenth argument, the same position ProfileEditActivity and
        // ReportActivity use for it; the other slots stay empty here.
        ProfileTask task = new ProfileTask(actionListener, activityHelper.getApiRequest(JSONMethodName, 0, "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                userId, "", null));
        task.execute();
    }

    public void showMessage(Boolean visible, String message) {
        if (visible) {
            notLoggedInView.setText(message);
            notLoggedInView.setVisibility(View.VISIBLE);
        } else {
            notLoggedInView.setVisibility(View.GONE);
        }
    }

    /**
     * Reads every value from AppConfig.currentUser, so it is used both after a fetch and from
     * onResume after an edit.
     */
    public void showProfile() {
        fullNameView.setText(AppConfig.currentUser.getName());
        mobileView.setText(AppConfig.currentUser.getMobile());
        emailView.setText(AppConfig.currentUser.getEmail());
        // The phone row is only ever made visible here, never hidden. A mobile of "   " trims to
        // empty, so the row keeps whatever visibility it already had.
        if (!AppConfig.currentUser.getMobile().trim().isEmpty()) {
            phoneLayout.setVisibility(View.VISIBLE);
            phoneDivider.setVisibility(View.VISIBLE);
        }
        notLoggedInView.setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // instances
        activityHelper = new ActivityHelper(this);
        activityHelper.setupWindow(getWindow());

        toolbar = (Toolbar) findViewById(R.id.toolbar_pro);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressDialog = new ProgressDialog(ProfileActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);

        fullNameView = (TextView) findViewById(R.id.tv_prof_fname);
        emailView = (TextView) findViewById(R.id.tv_prof_email);
        mobileView = (TextView) findViewById(R.id.tv_prof_mobile);
        notLoggedInView = (TextView) findViewById(R.id.textView_notlog);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_prof_phone);
        phoneDivider = findViewById(R.id.view_prof_phone);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.ll_adView);
        activityHelper.showAdView(adContainer);

        // An empty id is handled the same as no user, so such a user gets the not-logged-in text
        // and no request.
        if (AppConfig.currentUser != null && !AppConfig.currentUser.getId().equals("")) {//user logged in
            loadProfile();
        } else {
            showMessage(Boolean.TRUE, getString(R.string.not_log));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profile, menu);
        MenuItem item;
        // This is checked once, when the menu is built, so the item's visibility reflects the
        // login state at that moment.
        if (AppConfig.currentUser != null && !AppConfig.currentUser.getId().equals("")) {//logged
            item = menu.findItem(R.id.item_profile_edit);
            item.setVisible(true);
        } else {
            item = menu.findItem(R.id.item_profile_edit);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.item_profile_edit:
                // The login is checked again on tap rather than trusting the menu item's
                // visibility.
                if (AppConfig.currentUser != null && !AppConfig.currentUser.getId().equals("")) {
                    Intent i = new Intent(this, ProfileEditActivity.class);
                    startActivity(i);
                } else {
                    Toast.makeText(this, getString(R.string.not_log), Toast.LENGTH_SHORT).show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The flag is cleared before redrawing, so one successful edit causes exactly one redraw
        // here.
        if (AppConfig.isProfileUpdated) {
            AppConfig.isProfileUpdated = Boolean.FALSE;
            showProfile();
        }
        super.onResume();
    }
}
