/*
 * Shows a three-column grid of categories fetched page by page from the server, with a search box
 * that filters the adapter and an empty-state panel for errors. onCreateView builds the views and
 * the helper, then calls loadCategories for page 1, and the scroll listener calls it again for
 * later pages while the loading and endReached flags hold back overlapping or useless requests.
 * Each non-empty reply appends to categories and advances page, while an empty reply sets
 * endReached. showEmptyState picks one of three error layouts by comparing errorMessage with
 * string resources, so errorMessage must be set before it runs with an empty list.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoriesAdapter;
import app.async.task.CategoryListTask;
import app.async.listener.CategoryListCallback;
import app.async.listener.ItemClickListener;
import app.async.model.Category;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByCatActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.EndlessScrollListener;
import com.downloader.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class CategoriesFragment2 extends Fragment
{
    /**
     * Null until the first page arrives. The search listener checks it for null, while item clicks
     * and the span lookup read through it directly.
     */
    private CategoriesAdapter      adapter;
    /**
     * Holds every page fetched so far. The adapter is built over this same list, so appending here
     * and calling notifyDataSetChanged shows the new rows.
     */
    private ArrayList<Category>    categories;
    private ActivityHelper         musicManager;
    private GridLayoutManager      layoutManager;
    private RecyclerView           categoriesList;
    private CircularProgressBar    progressBar;
    private FrameLayout            emptyView;
    private String                 errorMessage;
    /**
     * Set true by the scroll listener before a load is posted, and reset at the end of the load
     * callback or in the offline branch, so scroll-triggered requests do not overlap.
     */
    private Boolean                loading       = false;
    /**
     * The page number sent with the next request. It starts at 1 and rises only after a non-empty
     * reply, so a failed or empty page is requested again on retry.
     */
    private int                    page          = 1;
    /**
     * Set once the server returns an empty page. After that, scrolling only hides the adapter
     * footer.
     */
    private Boolean                endReached    = false;
    /**
     * False until the scroll listener first runs. showCategories uses it to choose between
     * building a new adapter and notifying the existing one.
     */
    private Boolean                refreshing    = false;
    private SearchView             searchView;
    /**
     * Filters only while the search view is expanded, so a collapsed view never filters. Returning
     * false on submit leaves submit to the search view's default handling.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextChange( String newText )
        {
            if( adapter != null ) {
                if( !searchView.isIconified() ) {
                    adapter.getFilter().filter( newText );
                    adapter.notifyDataSetChanged();
                }
            }

            return true;
        }

        @Override
        public boolean onQueryTextSubmit( String query )
        {
            return false;
        }
    };

    public CategoriesFragment2()
    {

    }

    /**
     * Requests the current page when the network is up, building the request with the cat_list
     * action and page and also passing page as the task argument. Offline, it sets the no-internet
     * message and shows the empty state instead.
     */
    private void loadCategories() {
        if( musicManager.isNetworkAvailable() ) {
            CategoryListTask task = new CategoryListTask( new CategoryListCallback() {
                @Override
                public void onStart() {
                    // The spinner replaces the grid only while nothing has loaded yet. Later pages
                    // keep the grid visible during the request.
                    if(categories.size() == 0) {
                        categories.clear();
                        emptyView.setVisibility( View.GONE );
                        categoriesList.setVisibility( View.GONE );
                        progressBar.setVisibility( View.VISIBLE );
                    }
                }

                @Override
                public void onEnd( String result, String code, String msg, ArrayList<Category> categories ) {
                    // The callback can arrive after the fragment is gone. Returning here when getActivity()
                    // is null avoids getString and view calls that need an attached fragment.
                    if( getActivity() == null ) return;

                    // A result of 1 means a reply came back, and code -1 inside it means
                    // unauthorized access: a dialog is shown and neither page nor the list
                    // changes. Any other result is treated as a server error.
                    if( result.equals( "1" ) ) {
                        if( code.equals( "-1" ) ) {
                            musicManager.showErrorDialog( getString( R.string.error_unauth_access ), msg );
                        }
                        else {
                            // Example: after page 1 returns 20 items, page becomes 2, and the next
                            // scroll-triggered load asks for page 2.
                            if( categories.size() != 0 ) {
                                page++;
                                CategoriesFragment2.this.categories.addAll( categories );
                                showCategories();
                            }
                            else {
                                endReached = true;
                                errorMessage = getString( R.string.err_no_cat_found );
                                showEmptyState();
                            }
                        }
                    }
                    else {
                        errorMessage = getString( R.string.err_server );
                        showEmptyState();
                    }


                    // Reached on every outcome while attached, so the spinner hides and the next
                    // scroll can load again.
                    progressBar.setVisibility( View.GONE );
                    loading = false;
                }
            },musicManager.getApiRequest( "cat_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null ));


            task.execute( String.valueOf( page ) );
        }
        else {
            // loading is cleared here too, otherwise the scroll listener would never start another
            // request.
            errorMessage = getString( R.string.err_internet_not_conn );
            showEmptyState();
            loading = false;
        }
    }

    /**
     * The adapter is created only on the first delivery. Later pages call adapter.notifyDataSetChanged() on the
     * existing one.
     */
    private void showCategories() {
        if( !refreshing ) {
            adapter = new CategoriesAdapter( getActivity(), categories );
            categoriesList.setAdapter( adapter );

            // The list is non-empty whenever this runs, so this call only swaps the spinner state
            // for the visible grid.
            showEmptyState();
        }
        else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the grid when there is data. Otherwise it rebuilds the empty panel, wiring retry to
     * loadCategories and two buttons that open the downloads and offline music screens.
     */
    public void showEmptyState() {
        if( categories.size() > 0 ) {
            categoriesList.setVisibility( View.VISIBLE );
            emptyView.setVisibility( View.GONE );
        }
        else {
            categoriesList.setVisibility( View.GONE );
            emptyView.setVisibility( View.VISIBLE );

            // Clearing the old children first keeps repeated failures from stacking panels on top
            // of each other.
            emptyView.removeAllViews();

            LayoutInflater inflater = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );

            View view = null;

            // the error message decides which empty layout is shown
            if( errorMessage.equals( getString( R.string.err_no_cat_found ) ) ) {
                view = inflater.inflate( R.layout.layout_err_nodata, null );
            }
            else if( errorMessage.equals( getString( R.string.err_internet_not_conn ) ) ) {
                view = inflater.inflate( R.layout.layout_err_internet, null );
            }
            else if( errorMessage.equals( getString( R.string.err_server ) ) ) {
                view = inflater.inflate( R.layout.layout_err_server, null );
            }

            TextView tvMsg = ( TextView ) view.findViewById( R.id.tv_empty_msg );
            tvMsg.setText( errorMessage );

            // Retry asks for the same page again, since page advances only after a non-empty
            // reply.
            view.findViewById( R.id.btn_empty_try ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    loadCategories();
                }
            } );

            view.findViewById( R.id.btn_empty_downloads ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Intent intent = new Intent( getActivity(), DownloadActivity.class );
                    startActivity( intent );
                }
            } );

            view.findViewById( R.id.btn_empty_music_lib ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Intent intent = new Intent( getActivity(), OfflineMusicActivity.class );
                    startActivity( intent );
                }
            } );

            emptyView.addView( view );
        }
    }

    /**
     * Replaces any existing menu items with the search menu and hooks queryListener to its action
     * view. searchView is assigned only here, and the listener reads it once text changes.
     */
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        menu.clear();
        inflater.inflate( R.menu.menu_search, menu );

        MenuItem menuItem = menu.findItem( R.id.menu_search );
        MenuItemCompat.setShowAsAction( menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW );

        searchView = ( SearchView ) menu.findItem( R.id.menu_search ).getActionView();
        searchView.setOnQueryTextListener( queryListener );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_categories, container, false );

        // The helper's callback opens the songs of the tapped category, passing the category title
        // as type plus the item's id and name. Positions reach it through handleClick in the touch
        // listener below.
        musicManager = new ActivityHelper( getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent( getActivity(), SongByCatActivity.class );
                intent.putExtra( "type", getString( R.string.categories ) );
                intent.putExtra( "id", adapter.getItem( position ).getId() );
                intent.putExtra( "name", adapter.getItem( position ).getName() );

                startActivity( intent );
            }
        } );

        categories = new ArrayList<>();

        progressBar = ( CircularProgressBar ) view.findViewById( R.id.pb_cat );
        emptyView = ( FrameLayout ) view.findViewById( R.id.fl_empty );
        categoriesList = ( RecyclerView ) view.findViewById( R.id.rv_cat );

        // Three columns. The span lookup makes footer rows span all three.
        layoutManager = new GridLayoutManager( getActivity(), 3 );
        layoutManager.setSpanSizeLookup( new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize( int i ) {
                // footer items take the whole row
                return ( adapter.isFooter( i ) ? layoutManager.getSpanCount() : 1 );
            }
        } );
        categoriesList.setLayoutManager( layoutManager );
        categoriesList.setItemAnimator( new DefaultItemAnimator() );
        categoriesList.setHasFixedSize( true );

        categoriesList.addOnItemTouchListener( new RecyclerItemClickListener( getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick( View childView, int position ) {
                musicManager.handleClick( position, "" );
            }
        } ) );

        // The listener's own page argument is ignored, and the field page decides what is
        // requested. Posting with zero delay runs the load on a later main-thread turn, not inside
        // the scroll callback.
        categoriesList.addOnScrollListener( new EndlessScrollListener( layoutManager ) {
            @Override
            public void onLoadMore( int page, int totalItemsCount ) {
                if( !endReached ) {
                    if( !loading ) {
                        loading = true;

                        new Handler().postDelayed( new Runnable() {
                            @Override
                            public void run() {
                                refreshing = true;
                                loadCategories();
                            }
                        }, 0 );
                    }
                }
                else {
                    adapter.hideFooter();
                }
            }
        } );

        // The first page load. refreshing is still false here, so its reply creates the adapter.
        loadCategories();
        setHasOptionsMenu( true );
        return view;
    }
}
