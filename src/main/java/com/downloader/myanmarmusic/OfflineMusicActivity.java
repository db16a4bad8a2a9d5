/*
 * Puts its own layout into BaseActivity's content frame, locks the drawer closed and gives the
 * toolbar a back arrow. The three tabs come from a FragmentPagerAdapter tied to a TabLayout. Each
 * page is created by its position and given that position. A fragment lifecycle callback sends the
 * visible hint again once a page's view exists, because the page fragments load their data from
 * that hint.
 */
package com.downloader.myanmarmusic;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.browse.AlbumsFragment2;
import app.browse.ArtistsFragment;
import app.browse.PlaylistsFragment;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The device's music library: tabs for its albums, its artists and the device playlists.
 */
public class OfflineMusicActivity extends BaseActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar used below is inherited from BaseActivity, and this screen's layout is
        // inflated into that activity's frame.
        FrameLayout contentFrame = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_offline_music, contentFrame);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        toolbar.setTitle(getString(R.string.lib_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

        // A tab loads its list when the pager shows it (setUserVisibleHint). The first page is
        // shown before its view exists, so it is shown again once the view is there.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // Only the page already marked visible is hinted again. The other pages wait until
                // the pager shows them. The false passed at registration limits this to top-level
                // fragments, not their children.
                if (f.getUserVisibleHint()) {
                    f.setUserVisibleHint(true);
                }
            }
        }, false);

        // The order of the titles must match the branches in getItem. getCount uses this array's
        // length, so adding a tab needs both a title and a branch.
        final String[] titles = {getString(R.string.lib_tab_albums), getString(R.string.lib_tab_artists),
                getString(R.string.lib_tab_playlists)};
        ViewPager viewPager = findViewById(R.id.vp_offline);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 gives albums and 1 gives artists. Every other position gives
                // playlists.
                if (position == 0) {
                    return AlbumsFragment2.newInstance(position);
                } else if (position == 1) {
                    return ArtistsFragment.newInstance(position);
                }
                return PlaylistsFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) findViewById(R.id.tabs_offline)).setupWithViewPager(viewPager);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
