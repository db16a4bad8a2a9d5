/*
 * Bundles helpers that each screen creates with itself as the context. getApiRequest turns named
 * arguments into the form body the async tasks post, and isNetworkAvailable gates those requests.
 * The dialog builders all pass through show, so a BaseActivity can track the open dialog. Login
 * state is read from and reset in AppConfig, and SessionHelper's remembered login is switched off
 * on logout. The optional ItemClickListener is set only by the two-argument constructor, and
 * handleClick does nothing without it.
 */
package com.downloader.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.downloader.myanmarmusic.BaseActivity;
import com.downloader.myanmarmusic.LoginActivity;
import com.downloader.myanmarmusic.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.Locale;

import app.async.listener.ItemClickListener;
import app.async.model.UserProfile;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * What the screens share: the network check, the server request, the click dispatch to the
 * screen's ItemClickListener, the dialogs, the ads, the window style and the login.
 */
public class ActivityHelper {
    /**
     * The screen that owns this helper; clickLogin casts it to Activity, so it must be one
     * whenever the user is logged in.
     */
    private final Context context;
    private ItemClickListener itemClickListener;

    public ActivityHelper(Context context) {
        this.context = context;
    }

    public ActivityHelper(Context context, ItemClickListener itemClickListener) {
        this.context = context;
        this.itemClickListener = itemClickListener;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Builds the form the server reads; a file, when given, is sent with it as "image".
     */
    public RequestBody getApiRequest(String methodName, int page, String postId, String id, String searchText,
                                     String type, String catId, String albumId, String artistName,
                                     String playlistId, String rate, String email, String password, String name,
                                     String phone, String userId, String report, File file) {
        // keys and values are parallel arrays: the value at index i is sent under keys[i], so a
        // new field must go at the same position in both arrays and also become a parameter.
        String[] keys = {"method_name", "page", "post_id", "id", "search_text", "type", "cat_id", "album_id",
                "artist_name", "playlist_id", "rate", "email", "password", "name", "phone", "user_id", "report"};
        // page is the only number and is sent as text, e.g. 0 becomes "0".
        String[] values = {methodName, String.valueOf(page), postId, id, searchText, type, catId, albumId,
                artistName, playlistId, rate, email, password, name, phone, userId, report};
        if (file == null) {
            FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i < keys.length; i++) {
                // A null value is sent as an empty string, so every key is always present in the
                // form.
                form.add(keys[i], values[i] == null ? "" : values[i]);
            }
            return form.build();
        }
        // With a file, the same fields go as multipart form parts, which is what lets the binary
        // file travel alongside them.
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < keys.length; i++) {
            multipart.addFormDataPart(keys[i], values[i] == null ? "" : values[i]);
        }
        // The part carries the file's own name and a generic binary type, whatever the file holds.
        multipart.addFormDataPart("image", file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        return multipart.build();
    }

    /** Hands a tap on a list item to the screen's ItemClickListener. */
    public void handleClick(int position, String type) {
        // Without a listener the tap is ignored silently.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(position, type);
        }
    }

    public void showErrorDialog(String title, String message) {
        show(new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), null));
    }

    public void showInfoDialog(String message) {
        show(new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setTitle(context.getString(R.string.app_name))
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), null));
    }

    /** Offers the newer version in the store. */
    public void showUpdateAlert(String message) {
        // Not cancelable, so the dialog goes away only through Update or Cancel.
        show(new AlertDialog.Builder(context, R.style.ThemeDialog)
                .setTitle(context.getString(R.string.update))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNegativeButton(context.getString(R.string.cancel), null));
    }

    /** The dialog on screen is kept in the activity, so that Back closes it first. */
    private void show(AlertDialog.Builder builder) {
        Dialog dialog = builder.show();
        // Only a BaseActivity records the dialog; any other context just shows it.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).dialog = dialog;
        }
    }

    /** Adds a banner ad to its row. */
    public void showAdView(LinearLayout adLayout) {
        // The ad unit id comes from AppConfig.nativeAdId; the view is added to the layout first
        // and then asked to load a fresh request.
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(AppConfig.nativeAdId);
        adLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    /** Colours the status bar with the app's dark primary colour. */
    public void setupWindow(Window window) {
        // Older versions keep the system's status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(context, R.color.primary_dark));
        }
    }

    /** The toolbar's shadow view is needed only where views have no elevation. */
    public boolean shouldHideView() {
        // True from Lollipop on, where views have elevation and the shadow view can be hidden.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** The drawer's Login item: logs out when logged in, else opens the login screen. */
    public void clickLogin() {
        if (AppConfig.isLogged) {
            // Casts the context to Activity, because logout needs one for the session helper and
            // the toast.
            logout((Activity) context);
        } else {
            openLogin();
        }
    }

    public void openLogin() {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public void logout(Activity activity) {
        // Forgotten first: a SessionHelper built while logged out restores a remembered login.
        new SessionHelper(activity).setRememberLogin(false);
        // Replacing the user with an empty profile gives an empty id, the logged-out marker
        // AppConfig documents.
        AppConfig.currentUser = new UserProfile("", "", "", "", "", "");
        AppConfig.isLogged = false;
        Toast.makeText(activity, activity.getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
    }

    public Drawable createButtonBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // density times 20 gives a 20dp radius in pixels, e.g. 40px on a screen of density 2.0.
        drawable.setCornerRadius(context.getResources().getDisplayMetrics().density * 20);
        drawable.setColor(color);
        return drawable;
    }

    /** 950 stays "950", 1200 becomes "1.2K", 3400000 becomes "3.4M". */
    public String formatNumber(Double number) {
        // Values below 1000 are truncated, not rounded: 999.9 gives "999". Negatives always take
        // this branch, e.g. -5000 gives "-5000".
        if (number < 1000) {
            return String.valueOf(number.longValue());
        }
        String[] units = {"K", "M", "B"};
        int unit = -1;
        double value = number;
        // Divides by 1000 per unit but stops at B, so larger values stay in billions:
        // 5,000,000,000,000 gives 5000.0B.
        while (value >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device language; the single decimal
        // is rounded, e.g. 1250 gives 1.3K.
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
