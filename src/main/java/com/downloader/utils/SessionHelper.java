/*
 * Wraps the private "settings" preferences file. The constructor copies the saved server address,
 * or the string resource's default, into AppConfig.baseUrl. When no one is logged in and
 * remember_login is set, it also rebuilds AppConfig.currentUser from the saved fields and marks
 * the session as logged in. Setters write with apply(), and setServerUrl updates AppConfig too, so
 * the new address is in place without building another helper.
 */
package com.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.downloader.myanmarmusic.R;

import app.async.model.UserProfile;

/**
 * The settings kept on the device: the server address and the remembered login. Building one
 * points AppConfig at the server and, on a fresh start, logs the remembered user in.
 */
public class SessionHelper {
    private static final String PREFS = "settings";
    private static final String KEY_SERVER = "server_url";
    private static final String KEY_REMEMBER = "remember_login";
    private static final String KEY_ID = "user_id";
    private static final String KEY_NAME = "user_name";
    private static final String KEY_EMAIL = "user_email";
    private static final String KEY_PASSWORD = "user_password";

    private final SharedPreferences prefs;

    public SessionHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AppConfig.baseUrl = prefs.getString(KEY_SERVER, context.getString(R.string.server_url));
        // The isLogged test keeps a live session from being replaced each time a helper is built.
        if (!AppConfig.isLogged && isRememberLogin()) {
            // Keys that were never saved read as empty strings, and the two middle profile fields
            // are always empty here.
            AppConfig.currentUser = new UserProfile(prefs.getString(KEY_ID, ""), prefs.getString(KEY_NAME, ""),
                    prefs.getString(KEY_EMAIL, ""), "", "", prefs.getString(KEY_PASSWORD, ""));
            AppConfig.isLogged = true;
        }
    }

    public String getServerUrl() {
        return AppConfig.baseUrl;
    }

    public void setServerUrl(String url) {
        // apply() writes to disk in the background, but the in-memory preferences see the new
        // value at once.
        prefs.edit().putString(KEY_SERVER, url).apply();
        AppConfig.baseUrl = url;
    }

    public Boolean isRememberLogin() {
        // Boxed, but never null here, since getBoolean falls back to false.
        return prefs.getBoolean(KEY_REMEMBER, false);
    }

    public void setRememberLogin(Boolean remember) {
        prefs.edit().putBoolean(KEY_REMEMBER, remember).apply();
    }

    /** Remembers a successful login, so that the next start is logged in. */
    public void saveLogin(String id, String name, String email, String password) {
        // Saving a login also turns remember_login on, which is what the constructor checks on the
        // next start.
        prefs.edit().putString(KEY_ID, id).putString(KEY_NAME, name).putString(KEY_EMAIL, email)
                .putString(KEY_PASSWORD, password).putBoolean(KEY_REMEMBER, true).apply();
    }
}
