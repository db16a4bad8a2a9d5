/*
 * Hosts the bottom navigation bar and swaps the content area between the home, recent, categories
 * and latest screens. onCreateView adds four bar items in order, shows the home screen first, and
 * maps each tapped index to a new fragment and title. The centre button opens the offline music
 * screen. showFragment replaces the content, except for the search tag, which is stacked on top
 * and added to the back stack; in both cases it sets the action bar title to the tag.
 */
package app.browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.downloader.myanmarmusic.MainActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.utils.ActivityHelper;
import com.irfaan008.irbottomnavigation.SpaceNavigationView;
import com.irfaan008.irbottomnavigation.SpaceItem;
import com.irfaan008.irbottomnavigation.SpaceOnClickListener;

public class DashboardFragment extends Fragment
{
    /**
     * Static, so it holds the view of the most recently created instance until that view goes.
     */
    static   SpaceNavigationView navigationView;
    /**
     * Set in onCreateView, so showFragment cannot run before the view is created.
     */
    private FragmentManager      fragmentManager;
    ActivityHelper         musicManager;

    public DashboardFragment()
    {
    }

    /**
     * The tag serves as the fragment tag, the back stack name and the action bar title. The cast
     * requires the host activity to be MainActivity.
     */
    public void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        transaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_OPEN );
        // the search screen is stacked over the current one instead of replacing it
        if (tag.equals(getString(R.string.search))) {
            // This hides the fragment whose index in getFragments() equals the back stack size.
            // With nothing stacked, that is index 0.
            transaction.hide(this.fragmentManager.getFragments().get(this.fragmentManager.getBackStackEntryCount()));
            transaction.add(R.id.fragment_dash, fragment, tag);
            transaction.addToBackStack(tag);
        } else {
            transaction.replace(R.id.fragment_dash, fragment, tag);
        }
        transaction.commit();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle( tag );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_dashboard, container, false );
        setHasOptionsMenu(true);
        this.fragmentManager = this.getFragmentManager();
        this.musicManager = new ActivityHelper(getActivity());
        this.navigationView = (SpaceNavigationView) view.findViewById(R.id.space);
        this.navigationView.initWithSaveInstanceState(savedInstanceState);
        // Item indices follow the order of these calls (0 home, 1 recent, 2 categories, 3 latest),
        // and the click switch below relies on that order.
        this.navigationView.addSpaceItem(new SpaceItem(getString(R.string.home), R.mipmap.ic_home_bottom));
        this.navigationView.addSpaceItem(new SpaceItem(getString(R.string.recent), R.mipmap.ic_recent));
        this.navigationView.addSpaceItem(new SpaceItem(getString(R.string.categories), R.mipmap.ic_categories));
        this.navigationView.addSpaceItem(new SpaceItem(getString(R.string.latest), R.mipmap.ic_latest));

        if( this.musicManager.shouldHideView() ) {
            view.findViewById( R.id.view1 ).setVisibility( View.GONE );
        }

        // Home is shown every time the view is created, so returning to this fragment starts again
        // on home.
        showFragment(new HomeFragment(), getString(R.string.home));
        this.navigationView.setSpaceOnClickListener(new SpaceOnClickListener() {
            public void onItemClick(int index, String name) {
                Fragment fragment;
                String tag;
                switch (index) {
                    case 0:
                        fragment = new HomeFragment();
                        tag = DashboardFragment.this.getString(R.string.home);
                        break;
                    case 1:
                        fragment = new RecentFragment();
                        // The recent screen's title uses recently_played rather than the recent
                        // label shown on the bar.
                        tag = DashboardFragment.this.getString(R.string.recently_played);
                        break;
                    case 2:
                        fragment = new CategoriesFragment2();
                        tag = DashboardFragment.this.getString(R.string.categories);
                        break;
                    // Any index outside 0 to 3 returns without changing the screen.
                    default:
                        if (index == 3) {
                            fragment = new LatestFragment2();
                            tag = DashboardFragment.this.getString(R.string.latest);
                            break;
                        }
                        return;
                }
                DashboardFragment.this.showFragment(fragment, tag);
            }

            public void onCentreButtonClick() {
                Intent intent = new Intent(DashboardFragment.this.getActivity(), OfflineMusicActivity.class);
                DashboardFragment.this.startActivity(intent);
            }

            // Tapping the current item again does nothing, so the screen is not rebuilt.
            public void onItemReselected(int index, String name) {
            }
        });
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // A newer dashboard may have set its own bar already; only this view's bar is let go.
        if( navigationView == getView().findViewById( R.id.space ) ) {
            navigationView = null;
        }
        super.onDestroyView();
    }
}
