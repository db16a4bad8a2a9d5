/*
 * Lists downloaded songs whose files are still in the app's music folder and starts playback when
 * one is tapped. Once write-storage permission is held, either at start or after the permission
 * result, onCreate runs LoadSongsTask. Its onPreExecute clears the list and shows the spinner,
 * doInBackground matches stored download records against files on disk, and onPostExecute builds
 * the adapter and switches between the list and the empty view. A tap copies the list into the
 * shared AppConfig playlist when needed, and the ItemClickListener given to the helper starts
 * PlayerService with a play action.
 */
package com.downloader.myanmarmusic;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import app.adapter.SongAdapter;
import app.async.model.Song;
import app.async.listener.AdapterClickListener;
import app.async.listener.ItemClickListener;

import com.downloader.utils.AppConfig;
import com.downloader.utils.DownloadManager;
import com.downloader.utils.ActivityHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;

public class DownloadActivity extends BaseActivity {

	private SearchView searchView;

	private DownloadManager songRepository;

	private RecyclerView recyclerView;

	private FrameLayout emptyLayout;

	/**
	 * Filled on the background thread and then read on the UI thread in onPostExecute; the adapter
	 * and the shared playlist copy are both built from this same list.
	 */
	private ArrayList<Song> songs;

	private SongAdapter adapter;

	private CircularProgressBar progressBar;

	/**
	 * Set from resources in onCreate and shown by updateEmptyView when no downloaded file matches.
	 */
	private String emptyMessage = "";

	private ActivityHelper playbackHelper;

	/**
	 * Compared with AppConfig.playingListKey so the shared playlist is rebuilt only when playback
	 * switches over from another screen or from an older reading of the downloads.
	 */
	private String sourceTag = "download";

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
		getLayoutInflater().inflate(R.layout.activity_song_by_cat, contentFrameLayout);

		toolbar.setTitle(getString(R.string.downloads));

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

		songRepository = new DownloadManager(this);
		// The click listener here is what starts PlayerService; the playlist state it relies on is
		// set in the adapter's onItemClick before handleClick is called.
		playbackHelper = new ActivityHelper(this, new ItemClickListener() {
			@Override
			public void onItemClick(int position, String type) {
				Intent intent = new Intent(DownloadActivity.this, PlayerService.class);
				intent.setAction("action.ACTION_PLAY");
				startService(intent);
			}
		});

		emptyMessage = getString(R.string.err_no_songs_found);
		songs = new ArrayList<>();

		progressBar = findViewById(R.id.pb_song_by_cat);
		emptyLayout = findViewById(R.id.fl_empty);
		recyclerView = (RecyclerView) findViewById(R.id.rv_song_by_cat);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(llm);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setHasFixedSize(true);

		// Without permission nothing loads here, and loading is retried only from
		// onRequestPermissionsResult when the user grants it.
		if (checkStoragePermission()) {
			new LoadSongsTask().execute();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		MenuItem item = menu.findItem(R.id.menu_search);
		searchView = (SearchView) item.getActionView();
		searchView.setOnQueryTextListener(queryListener);
		return super.onCreateOptionsMenu(menu);
	}

	SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			// The adapter is null until the first load finishes, and filtering only happens while
			// the search box is expanded.
			if (adapter!=null && !searchView.isIconified()) {
				adapter.getFilter().filter(newText);
				adapter.notifyDataSetChanged();
			}
			return true;
		}
	};

	/**
	 * Runs off the UI thread. Each file is checked against the records in order, and the first
	 * record whose name appears anywhere in the file name wins; for example "Song A.mp3" matches a
	 * record named "Song" if that record comes before "Song A". If two files contain the same
	 * name, the same record is added twice with the later path. A missing folder gives null from
	 * listFiles and leaves the list empty; any exception is printed and the songs added so far are
	 * kept.
	 */
	private void loadDownloadedSongs(){
		try {
			ArrayList<Song> downloadedSongs = songRepository.getDownloads();
			File file = new File(Environment.getExternalStorageDirectory()
					+ "/"
					+ getResources().getString(R.string.app_name)
					+ "/musics/");
			File[] filenames = file.listFiles();
			// Keep only stored songs whose file is still in the music folder
			if (filenames != null && filenames.length > 0) {
				for (File musicFile : filenames) {
					for (int j = 0; j < downloadedSongs.size(); j++) {
						if (musicFile.getName().contains(downloadedSongs.get(j).getName())) {
							Song downloadedSong = downloadedSongs.get(j);
							downloadedSong.setFilePath(musicFile.getAbsolutePath());
							songs.add(downloadedSong);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setupAdapter() {

		adapter = new SongAdapter(this, songs, new AdapterClickListener() {
			
			@Override
			public void onClick() {
			}
			
			@Override
			public void onItemClick(int position) {
				AppConfig.isOnline = false;
				// The playlist is rebuilt when it came from another screen or its contents differ
				// element by element from this list, so replaying from an unchanged list keeps the
				// existing playlist and only moves the position.
				if(!AppConfig.playingListKey.equals(sourceTag) || !AppConfig.playingSongs.equals(songs)) {
					AppConfig.playingSongs.clear();
					AppConfig.playingSongs.addAll(songs);
					AppConfig.playingListKey = sourceTag;
					AppConfig.isNewPlayList = true;
				}

				AppConfig.playPosition = position;
				playbackHelper.handleClick(position, "");
			}
		},"downloads");

		recyclerView.setAdapter(adapter);
		updateEmptyView();
	}

	/**
	 * The empty view is rebuilt on every call; removeAllViews stops repeated calls from stacking
	 * several copies of the error layout.
	 */
	public void updateEmptyView() {

		if(songs.size() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
		} else {
			recyclerView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			emptyLayout.removeAllViews();

			LayoutInflater inflater = (LayoutInflater) DownloadActivity.this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_err_nodata, null);

			TextView emptyTextView = view.findViewById(R.id.tv_empty_msg);
			emptyTextView.setText(emptyMessage);

			// Only the music-library button stays visible, and it opens OfflineMusicActivity.
			view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
			view.findViewById(R.id.btn_empty_downloads).setVisibility(View.GONE);
			View musicLibrary = view.findViewById(R.id.btn_empty_music_lib);
			musicLibrary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DownloadActivity.this,OfflineMusicActivity.class);
					startActivity(intent);
				}
			});
			emptyLayout.addView(view);
		}
	}

	@Override
	public Boolean checkStoragePermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						1);
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// An empty result array, as from a cancelled request, counts as denied.
				boolean isGranted = grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED;

				if (isGranted) 
					new LoadSongsTask().execute();
				if (isGranted == false) {
					Toast.makeText(
							this,
							getResources().getString(
									R.string.err_cannot_use_features),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions,
				grantResults);
	}
	
	
	/**
	 * Inner class, so it reads and writes the activity's songs list and views directly.
	 */
	class LoadSongsTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			loadDownloadedSongs();

			return null;
		}
		
		@Override
		protected void onPostExecute(String strFromDoInBg) {
			// The spinner is hidden only after setupAdapter returns; if it throws, the exception
			// is printed and the spinner stays visible.
			try {
				setupAdapter();
				progressBar.setVisibility(View.GONE);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Clearing before each run keeps a second run, such as one after the permission
			// result, from adding songs on top of earlier ones.
			songs.clear();
			emptyLayout.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
	}


}
