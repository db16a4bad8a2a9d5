/*
 * onCreate fills the field and the box from SessionHelper and AppConfig. save checks the address
 * with OkHttp's HttpUrl.parse and stores it. When logged in, save then writes or drops the
 * remembered login, and finally closes the screen.
 */
package com.downloader.myanmarmusic;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.SessionHelper;

import okhttp3.HttpUrl;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The settings the app keeps: the server address and the remembered login. Remembering needs a
 * login, so the box is enabled only while logged in; ticking it stores the current user.
 */
public class SettingActivity extends AppCompatActivity {
    Toolbar toolbar;
    EditText serverField;
    CheckBox rememberBox;
    Button saveButton;
    ActivityHelper activityHelper;
    SessionHelper sessionHelper;

    private void save() {
        String url = serverField.getText().toString().trim();
        serverField.setError(null);
        // The tasks post to this address, so it must be an http(s) address.
        if (HttpUrl.parse(url) == null) {
            serverField.setError(getString(R.string.account_server_invalid));
            serverField.requestFocus();
            return;
        }
        // The address is stored even when nobody is logged in. Login handling comes after it.
        sessionHelper.setServerUrl(url);
        // When logged out, the box is disabled and the remembered login is left as it was.
        if (AppConfig.isLogged) {
            if (rememberBox.isChecked()) {
                // Ticking stores the same four values that a login saves.
                sessionHelper.saveLogin(AppConfig.currentUser.getId(), AppConfig.currentUser.getName(),
                        AppConfig.currentUser.getEmail(), AppConfig.currentUser.getPassword());
            } else {
                // Unticking only turns the flag off.
                sessionHelper.setRememberLogin(false);
            }
        }
        Toast.makeText(this, getString(R.string.account_saved), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        activityHelper = new ActivityHelper(this);
        activityHelper.setupWindow(getWindow());
        sessionHelper = new SessionHelper(this);

        toolbar = (Toolbar) findViewById(R.id.toolbar_setting);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.account_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        serverField = (EditText) findViewById(R.id.et_setting_server);
        rememberBox = (CheckBox) findViewById(R.id.cb_setting_remember);
        saveButton = (Button) findViewById(R.id.button_setting_save);

        serverField.setText(sessionHelper.getServerUrl());
        // The box shows ticked only while logged in and remembering. After logging out it shows
        // unticked even if a login is still stored.
        rememberBox.setChecked(AppConfig.isLogged && sessionHelper.isRememberLogin());
        rememberBox.setEnabled(AppConfig.isLogged);

        saveButton.setBackground(activityHelper.createButtonBackground(getResources().getColor(R.color.primary)));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going back skips save, so edits are discarded.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
