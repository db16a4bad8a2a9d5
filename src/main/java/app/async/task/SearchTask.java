/*
 * Runs a search request against AppConfig.baseUrl off the UI thread and turns the reply into lists
 * of albums, artists and songs for a SearchListener. Here ONLINE_MP3 is an object, not an array.
 * It holds search_album, search_artist and search_songs arrays, which are parsed in that order.
 * onPreExecute calls onStart, and onPostExecute passes "1" or "0" and the three lists to
 * onSearchResult. No success flag or message is read from this reply.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.SearchListener;
import app.async.model.Album;
import app.async.model.Artist;
import app.async.model.Song;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTask extends AsyncTask<String, String, String> {

    private SearchListener listener;
    private RequestBody request;
    private ArrayList<Song> songs = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();

    public SearchTask(SearchListener listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            String json = HttpClient.execute(AppConfig.baseUrl, request);

            JSONObject mainJson = new JSONObject(json);
            // getJSONObject throws if ONLINE_MP3 is missing or is not an object. That ends in "0"
            // with all three lists empty.
            JSONObject jsonObj = mainJson.getJSONObject("ONLINE_MP3");
            JSONArray jsonArray = jsonObj.getJSONArray("search_album");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);

                String id = obj.getString("aid");
                String name = obj.getString("album_name");
                String img = obj.getString("album_image");
                String imgThumb = obj.getString("album_image_thumb");

                Album album = new Album(id, name, img, imgThumb);
                albums.add(album);
            }

            // Artist ids come from the id key, whereas albums above use aid.
            JSONArray jArray = jsonObj.getJSONArray("search_artist");

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);

                String id = obj.getString("id");
                String name = obj.getString("artist_name");
                String img = obj.getString("artist_image");
                String imgThumb = obj.getString("artist_image_thumb");

                Artist artist = new Artist(id, name, img, imgThumb);
                artists.add(artist);
            }

            JSONArray arraySong = jsonObj.getJSONArray("search_songs");

            for (int i = 0; i < arraySong.length(); i++) {
                JSONObject objJson = arraySong.getJSONObject(i);
                String id = objJson.getString("id");
                String cId = objJson.getString("cat_id");
                String cName = objJson.getString("category_name");
                String artist = objJson.getString("mp3_artist");
                String title = objJson.getString("mp3_title");
                String url = objJson.getString("mp3_url");
                String desc = objJson.getString("mp3_description");
                // Only spaces in the thumbnail URLs are encoded, so "a b.jpg" becomes "a%20b.jpg";
                // other characters pass through unchanged.
                String imgB = objJson.getString("mp3_thumbnail_b").replace(" ", "%20");
                String imgS = objJson.getString("mp3_thumbnail_s").replace(" ", "%20");
                String totalRate = objJson.getString("total_rate");
                String rateAvg = objJson.getString("rate_avg");
                String totalViews = objJson.getString("total_views");
                String totalDownload = objJson.getString("total_download");
                // org.json's getBoolean accepts a JSON boolean or the string "true" or "false" in
                // any case, and throws on any other value, which fails the whole task.
                Boolean isFav = objJson.getBoolean("is_favourite");

                Song song = new Song(id, cId, cName, artist, url, imgB, imgS, title, desc, totalRate, rateAvg, totalViews, totalDownload, isFav);
                songs.add(song);
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onSearchResult(s, songs, artists, albums);
        super.onPostExecute(s);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
