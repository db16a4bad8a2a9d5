/*
 * Lets a logged-in user send a free-text report about the song chosen through the shared AppConfig
 * play state. onCreate reads that song once into songInfo, fills the song card, and wires the
 * submit button. The button then rejects blank text, sends a user who is not logged in to login,
 * and otherwise calls sendReport. That method posts one request whose listener shows and then
 * dismisses the progress dialog. Only a success code closes the screen.
 */
package com.downloader.myanmarmusic;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.async.task.ActionTask;

import app.async.listener.ActionListener;
import app.async.model.Song;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Reports the song selected in AppConfig.playingSongs at AppConfig.playPosition. Both must be set
 * before this activity starts.
 */
public class ReportActivity extends AppCompatActivity {
    EditText reportText;
    Button submitButton;
    ProgressDialog progressDialog;
    /**
     * Read once in onCreate; later changes to AppConfig.playPosition do not affect which song is
     * reported.
     */
    Song songInfo;
    Toolbar toolbar;
    ActivityHelper activityHelper;
    TextView songNameView, songCategoryView, songRateView, songViewsView,
            songDownloadsView;
    ImageView songImageView;
    RatingBar ratingBar;

    /**
     * web part
     */
    public void sendReport() {
        if (activityHelper.isNetworkAvailable()) {
            // The song id goes in the fourth argument and the report text in the seventeenth; the
            // user id shares the sixteenth slot with the profile requests.
            new ActionTask(new ActionListener() {
                @Override
                public void onEnd(final String event_status, final String event_response_code, final String event_response_message) {
                    progressDialog.dismiss();
                    Toast toast;
                    // Only status "1" with code "1" closes the screen, and its toast shows the
                    // server's own message.
                    if (event_status.equals("1")) {
                        switch (event_response_code) {
                            case "1":
                                finish();
                                toast = Toast.makeText(ReportActivity.this, event_response_message, Toast.LENGTH_SHORT);
                                break;
                            // Any other code returns before a toast is assigned, so the user sees
                            // only the dialog close and the form stays open.
                            default:
                                return;
                        }
                    } else {
                        toast = Toast.makeText(ReportActivity.this, getString(R.string.err_server), Toast.LENGTH_SHORT);
                    }
                    toast.show();
                }

                @Override
                public void onStart() {
                    progressDialog.show();
                }
            }, activityHelper.getApiRequest("song_report", 0, "", songInfo.getId(), "", "",
                    "", "", "", "", "",
                    "", "", "", "",
                    AppConfig.currentUser.getId(), reportText.getText().toString(), null)).execute();
        } else {
            Toast.makeText(this, getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        // get throws if AppConfig.playPosition is outside AppConfig.playingSongs, before any view
        // is set up.
        songInfo = AppConfig.playingSongs.get(AppConfig.playPosition);
        // instances
        activityHelper = new ActivityHelper(this);
        activityHelper.setupWindow(getWindow());

        // Unlike the profile screens, this dialog keeps its default cancelable setting.
        progressDialog = new ProgressDialog(ReportActivity.this);
        progressDialog.setMessage(getString(R.string.loading));

        toolbar = (Toolbar) findViewById(R.id.toolbar_about);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        submitButton = (Button) findViewById(R.id.button_report_submit);

        reportText = (EditText) findViewById(R.id.et_report);
        songViewsView = (TextView) findViewById(R.id.tv_report_song_views);
        songDownloadsView = (TextView) findViewById(R.id.tv_report_song_downloads);
        songNameView = (TextView) findViewById(R.id.tv_report_song_name);
        songRateView = (TextView) findViewById(R.id.tv_report_song_avg_rate);
        songCategoryView = (TextView) findViewById(R.id.tv_report_song_cat);
        songImageView = (ImageView) findViewById(R.id.iv_report_song);
        ratingBar = (RatingBar) findViewById(R.id.rb_report_song);

        submitButton.setBackground(activityHelper.createButtonBackground(getResources().getColor(R.color.primary)));

        // Views and downloads come as strings and must parse as numbers, otherwise Double.valueOf
        // throws a NumberFormatException here.
        songViewsView.setText(activityHelper.formatNumber(Double.valueOf(songInfo.getViews())));
        songDownloadsView.setText(activityHelper.formatNumber(Double.valueOf(songInfo.getDownloads())));
        songNameView.setText(songInfo.getName());
        RequestCreator requestCreator = Picasso.get().load(songInfo.getImage());
        requestCreator.placeholder(R.drawable.placeholder_song);
        requestCreator.into(songImageView);
        songRateView.setTypeface(songRateView.getTypeface(), Typeface.BOLD);
        songRateView.setText(songInfo.getAverageRating());
        // The rating string is shown as text and also parsed for the bar. For example, "4.5" gives
        // 4.5 stars, while a non-numeric string throws.
        ratingBar.setRating(Float.parseFloat(songInfo.getAverageRating()));

        // A song with no category name shows its album name in the same view.
        if (null != songInfo.getCategoryName()) {
            songCategoryView.setText(songInfo.getCategoryName());
        } else {
            songCategoryView.setText(songInfo.getAlbumName());
        }
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed only for this test, so "  x " is accepted and sent
                // untrimmed.
                if (reportText.getText().toString().trim().isEmpty()) {
                    Toast.makeText(ReportActivity.this, getString(R.string.enter_report), Toast.LENGTH_SHORT).show();
                } else {
                    // Login is judged by AppConfig.isLogged here, not by the currentUser id check
                    // the profile screens use.
                    if (AppConfig.isLogged) {

                        sendReport();

                    } else {
                        activityHelper.openLogin();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // A report still in flight must not leave its progress dialog on a closed window.
        progressDialog.dismiss();
        super.onDestroy();
    }
}
