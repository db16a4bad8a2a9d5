/*
 * Hosts the app's main screen. A navigation drawer either swaps browse fragments into one
 * container or launches other activities, a sliding player panel sits alongside, and the login and
 * profile menu entries follow AppConfig.isLogged. onCreate inflates the content and wires the
 * drawer, then runs a version check that leads to online loading, or starts offline loading when
 * there is no network, and always shows the dashboard. Every fragment switch goes through
 * replaceFragment, which empties the back stack first, and onBackPressed unwinds the drawer,
 * dialog, panel and stack in that order before offering to exit.
 */
package com.downloader.myanmarmusic;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import androidx.core.content.ContextCompat;

import app.browse.AlbumsFragment;
import app.browse.AllSongsFragment;
import app.browse.CategoriesFragment;
import app.browse.DashboardFragment;
import app.browse.LatestFragment;
import app.browse.MyPlaylistFragment;
import app.browse.ServerPlaylistFragment;
import app.browse.SongByCatFragment;
import app.async.task.VersionCheckTask;

import app.async.listener.CompletionListener;
import app.async.listener.UpdateCheckListener;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.NetworkHelper;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import java.util.EventListener;

/**
 * java.util.EventListener is a marker interface with no methods, so implementing it adds nothing
 * to call.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        EventListener {

    /**
     * Handles login toggling, window setup, the network check and the info, error and update
     * dialogs.
     */
    ActivityHelper sessionManager;
    FragmentManager fragmentManager;
    /**
     * Started after a version check that shows no dialog, or at once when offline; its completion
     * callback does nothing.
     */
    NetworkHelper networkHelper;

    /**
     * Looked up from the drawer menu in onCreate; updateLoginMenu checks only loginMenuItem for
     * null and expects profileMenuItem to be found with it.
     */
    MenuItem loginMenuItem, profileMenuItem;

    /**
     * Shows the profile entry and a logout title and icon while logged in, and hides profile with
     * a login title and icon otherwise; it runs from onCreate, onResume and after the login item
     * is tapped, so the drawer tracks the current session.
     */
    private void updateLoginMenu() {

        if (loginMenuItem != null) {
            if (AppConfig.isLogged) {
                profileMenuItem.setVisible(true);
                loginMenuItem.setTitle(getResources().getString(R.string.logout));
                loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.logout));
            } else {
                profileMenuItem.setVisible(false);
                loginMenuItem.setTitle(getResources().getString(R.string.login));
                loginMenuItem.setIcon(getResources().getDrawable(R.mipmap.login));
            }
        }
    }

    /**
     * Reached only from onBackPressed once the drawer, dialog and panel are closed and the back
     * stack is empty; Exit finishes the activity and Cancel just closes the dialog.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder;
        // The themed dialog style is used from Lollipop on; older versions get the default
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.ThemeDialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle(getString(R.string.exit));
        builder.setMessage(getString(R.string.sure_exit));
        builder.setPositiveButton(getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Passing the dashboard title makes replaceFragment use replace with no back-stack entry, so
     * the dashboard is the base screen; the home item is checked to match.
     */
    private void showDashboard() {
        DashboardFragment fragment = new DashboardFragment();
        replaceFragment(fragment, getResources().getString(R.string.dashboard), fragmentManager);
        navigationView.setCheckedItem(R.id.nav_home);
    }

    /**
     * Returns true only when write storage is already granted. Otherwise it returns false and, on
     * API 23 and up, requests write storage and phone state with request code 1, which
     * onRequestPermissionsResult handles.
     */
    @Override
    public Boolean checkStoragePermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE}, 1);
            }
            return false;
        } else
            return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with Calligraphy lets its font settings apply to views
        // inflated by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Intent intent;
        // Fragment items pass their title to replaceFragment, where it becomes both the fragment
        // tag and the back-stack name; the settings, suggestion, profile and music library items
        // start activities instead. Every path then closes the drawer and returns true.
        switch (item.getItemId()) {
            case R.id.nav_home:
                replaceFragment(new DashboardFragment(),
                        getString(R.string.dashboard), fragmentManager);
                break;
            case R.id.nav_favourite:
                replaceFragment(new LatestFragment(), getString(R.string.favourite), fragmentManager);
                break;
            case R.id.nav_albums:
                replaceFragment(new AlbumsFragment(), getString(R.string.albums), fragmentManager);
                break;
            case R.id.nav_artist:
                replaceFragment(new CategoriesFragment(), getString(R.string.artist), fragmentManager);
                break;
            case R.id.nav_allsongs:
                replaceFragment(new AllSongsFragment(), getString(R.string.all_songs), fragmentManager);
                break;
            case R.id.nav_downloads:
                // Downloads opens at once only if permission is already held; otherwise the
                // permission result callback opens it after a grant.
                if(checkStoragePermission())
                replaceFragment(new SongByCatFragment(), getString(R.string.downloads), fragmentManager);
                break;
            case R.id.nav_playlist:
                replaceFragment(new ServerPlaylistFragment(), getString(R.string.playlist), fragmentManager);
                break;
            case R.id.nav_myplaylist:
                replaceFragment(new MyPlaylistFragment(), getString(R.string.myplaylist), fragmentManager);
                break;
            case R.id.nav_settings:
                intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_suggest:
                intent = new Intent(this, SuggestionActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_login:
                // The menu is refreshed right after the login click so the title, icon and profile
                // entry follow the new state.
                sessionManager.clickLogin();
                updateLoginMenu();
                break;
            case R.id.nav_profile:
                intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_music_library:
                intent = new Intent(this, OfflineMusicActivity.class);
                startActivity(intent);
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Each press undoes one layer: an open drawer, then a showing dialog, then an expanded
        // player panel, and only then the fragment stack or the exit prompt.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (fragmentManager.getBackStackEntryCount() != 0) {
                // With the dashboard at index 0 and no entry of its own, and one fragment added
                // per entry, the index equal to the entry count is the most recently added
                // fragment, and its tag is the title it was opened with.
                String backStateName = fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()).getTag();
                if (backStateName.equals(getString(R.string.dashboard)) ||
                        backStateName.equals(getString(R.string.home)) ||
                        backStateName.equals(getString(R.string.categories))
                        || backStateName.equals(getString(R.string.latest))) {
                    navigationView.setCheckedItem(R.id.nav_home);
                }
                getSupportActionBar().setTitle(backStateName);
                super.onBackPressed();
            } else {
                showExitDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content frame comes from the layout set up in super.onCreate, so the inflate must
        // follow that call.
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.content_main, frameLayout);

        // The menu items are looked up before updateLoginMenu runs; otherwise its null check would
        // skip the first update.
        Menu menu = getNavigationMenu();

        loginMenuItem = menu.findItem(R.id.nav_login);
        profileMenuItem = menu.findItem(R.id.nav_profile);
        MenuItem suggestMenuItem = menu.findItem(R.id.nav_suggest);

        updateLoginMenu();

        // Set here and cleared in onDestroy, so it is true only while this activity is alive.
        AppConfig.isAppOpen = true;
        sessionManager = new ActivityHelper(this);
        sessionManager.setupWindow(getWindow());

        fragmentManager = getSupportFragmentManager();
        navigationView.setNavigationItemSelectedListener(this);

        networkHelper = new NetworkHelper(this, new CompletionListener() {
            @Override
            public void onComplete() {
            }
        });

        // Online, data loading waits for the version check callback; offline, the network helper
        // starts, offline data loads and the offline UI is shown right away.
        if (sessionManager.isNetworkAvailable()) {
            checkForUpdate();
        } else {

            networkHelper.start();

            dataLoader.loadOffline();

            setupOfflineMode();

            showOfflineContent();
        }

        // The dashboard is shown in both branches, without waiting for the version check to
        // finish.
        showDashboard();
    }

    private Menu getNavigationMenu() {
        return navigationView.getMenu();
    }

    @Override
    protected void onDestroy() {
        AppConfig.isAppOpen = false;
        if (PlayerService.player != null) {
            // ACTION_STOP is sent only when a player exists and isPlaying() returns false. Otherwise the
            // service is left as it is.
            if (!PlayerService.player.isPlaying()) {
                Intent intent = new Intent(getApplicationContext(), PlayerService.class);
                intent.setAction("action.ACTION_STOP");
                startService(intent);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 1 matches checkStoragePermission. Only the first result, write storage, decides the
        // outcome, and a grant opens the downloads screen.
        switch (requestCode) {
            case 1: {
                boolean perm_status = false;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    perm_status = true;
                    replaceFragment(new SongByCatFragment(), getString(R.string.downloads), fragmentManager);
                }

                if (!perm_status)
                    Toast.makeText(this, getResources().getString(R.string.err_cannot_use_features),
                            Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        // Refreshing on resume picks up login changes made while another activity was in front.
        updateLoginMenu();
        super.onResume();
    }

    /**
     * Runs VersionCheckTask and decides in onEnd whether to show a dialog or start online loading;
     * onStart does nothing.
     */
    public void checkForUpdate() {
        VersionCheckTask versionCheckTask = new VersionCheckTask(this, new
                UpdateCheckListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onEnd(String status, String appVersion,String releaseNote) {
                        // An appVersion of "-2" shows the release note as an info dialog and "-1"
                        // shows an unauthorized-access error; in both cases no data loading
                        // starts.
                        if (appVersion.equals("-1") || appVersion.equals("-2")) {
                            if (appVersion.equals("-2")) {
                                sessionManager.showInfoDialog(releaseNote);
                            } else {
                                sessionManager.showErrorDialog(getString(R.string.error_unauth_access), releaseNote);
                            }
                        } else {
                            PackageManager manager = getPackageManager();
                            String cAppName = getPackageName(), cVersion = "";
                            try {
                                // The installed versionCode is turned into a string so it can be
                                // compared with AppConfig.latestVersionCode, which is a string.
                                PackageInfo info = manager.getPackageInfo(cAppName, 0);
                                cVersion = String.valueOf(info.versionCode);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            // Loading starts only when no update alert is shown, that is when
                            // updates are disabled or the installed code equals the latest.
                            // Example: installed 12, latest "13" and updates enabled shows the
                            // alert and loads nothing.
                            if (AppConfig.isUpdateEnabled && !(AppConfig.latestVersionCode.equals(cVersion))) {
                                sessionManager.showUpdateAlert(AppConfig.updateMessage);
                            } else {
                                networkHelper.start();

                                dataLoader.loadOnline();
                            }
                        }
                    }
                });
        versionCheckTask.execute();
    }

    /**
     * Empties the back stack, then shows the fragment. The dashboard replaces the container's
     * content, while any other screen is added on top of the hidden current one with a back-stack
     * entry named by its title, so Back returns to the dashboard.
     */
    public void replaceFragment(Fragment fragment, String title, FragmentManager fragmentManager) {

        // clear all back stack
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
            fragmentManager.popBackStack();
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (!title.equals(getString(R.string.dashboard))) {

            // The fragment at the index equal to the current entry count is hidden rather than
            // removed, so it stays in memory and reappears when this entry is popped.
            fragmentTransaction.hide(fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount()));
            fragmentTransaction.add(R.id.fragment, fragment, title);
            fragmentTransaction.addToBackStack(title);
        } else
            fragmentTransaction.replace(R.id.fragment, fragment, title);
        fragmentTransaction.commit();
        // The action bar shows the new title, and an expanded player panel is collapsed so the new
        // screen can be seen.
        getSupportActionBar().setTitle(title);
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }
}
