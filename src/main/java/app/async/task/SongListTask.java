/*
 * Loads a song list from AppConfig.baseUrl on a background thread and delivers it to a
 * LatestSongsCallback, with the server's status flag and message. It accepts two reply shapes:
 * songs placed directly in the ONLINE_MP3 array, or songs nested under songs_list in that array's
 * first element. Entries carrying a success key are read as status records instead of songs. onEnd
 * then receives "1" or "0" on the UI thread.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.LatestSongsCallback;
import app.async.model.Song;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongListTask extends AsyncTask<String, String, String> {

    private LatestSongsCallback listener;
    private RequestBody request;
    /**
     * Filled in doInBackground and handed to onEnd. It keeps any songs parsed before a failure.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();
    private String success = "0";
    private String message = "";

    public SongListTask(LatestSongsCallback listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }


    @Override
    protected String doInBackground(String... strings) {
        try {
            String json = HttpClient.execute(AppConfig.baseUrl, request);

            JSONObject mainJson = new JSONObject(json);
            JSONArray jArray = mainJson.getJSONArray("ONLINE_MP3");
            JSONArray arraySong;

            // Only the first element is checked for songs_list. With [{"songs_list":[...]}] the
            // nested array is iterated and any later top-level elements are ignored. For an empty
            // array, or a first element without songs_list, ONLINE_MP3 itself is iterated.
            if (jArray.length() > 0) {
                if(jArray.getJSONObject(0).has("songs_list"))
                    arraySong = jArray.getJSONObject(0).getJSONArray("songs_list");
                else
                    arraySong = jArray;
            }
            else
                arraySong = jArray;

            for (int i = 0; i < arraySong.length(); i++) {
                JSONObject objJson = arraySong.getJSONObject(i);
                // In the nested shape this test applies to the inner entries, so a status record
                // counts only if it sits in the iterated array.
                if (!objJson.has("success")) {
                    String id = objJson.getString("id");
                    String cId = objJson.getString("cat_id");
                    String cName = objJson.getString("category_name");
                    String artist = objJson.getString("mp3_artist");
                    String title = objJson.getString("mp3_title");
                    String url = objJson.getString("mp3_url");
                    String desc = objJson.getString("mp3_description");
                    // Spaces in both thumbnail URLs become %20, as in SearchTask.
                    String imgB = objJson.getString("mp3_thumbnail_b").replace(" ", "%20");
                    String imgS = objJson.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String totalRate = objJson.getString("total_rate");
                    String rateAvg = objJson.getString("rate_avg");
                    String totalViews = objJson.getString("total_views");
                    String totalDownload = objJson.getString("total_download");
                    // getBoolean throws unless is_favourite is a boolean or a "true"/"false"
                    // string, and the task then returns "0" with only the earlier songs kept.
                    Boolean isFav = objJson.getBoolean("is_favourite");

                    Song song = new Song(id, cId, cName, artist, url, imgB, imgS, title, desc, totalRate, rateAvg, totalViews, totalDownload, isFav);
                    songs.add(song);
                }else {
                    success = objJson.getString("success");

                    message = objJson.getString("msg");
                }
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onEnd(s, success, message, songs);
        super.onPostExecute(s);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
