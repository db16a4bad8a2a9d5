/*
 * Loads the home screen in one request. doInBackground posts params to AppConfig.baseUrl and reads
 * the "ONLINE_MP3" object, whose four arrays fill banners (each with its own song list), artists,
 * albums and trending songs. onStart runs on the UI thread before the request, and onEnd receives
 * the result code and all four lists after it. Sections are parsed strictly in order, so a failure
 * in one leaves the later lists empty while earlier ones keep what was read. No success or message
 * status is read here.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.HomeCallback;
import app.async.model.Album;
import app.async.model.Artist;
import app.async.model.Banner;
import app.async.model.Song;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeDataTask extends AsyncTask<String, String, String> {
    private HomeCallback listener;
    private RequestBody params;

    /**
     * Each list starts empty, so even a failed request hands onEnd four non-null lists.
     */
    private ArrayList<Banner> banners = new ArrayList<>();
    private ArrayList<Album> albums = new ArrayList<>();
    private ArrayList<Artist> artists = new ArrayList<>();
    private ArrayList<Song> songs = new ArrayList<>();

    public HomeDataTask(HomeCallback listener, RequestBody params)
    {
        this.listener = listener;
        this.params = params;
    }

    protected void onPreExecute() {
        this.listener.onStart();
        super.onPreExecute();
    }

    protected String doInBackground(String... strings) {
        try {
            String jsonDetail = HttpClient.execute(AppConfig.baseUrl, this.params);
            JSONObject jsonobject = new JSONObject(jsonDetail);
            // Here "ONLINE_MP3" must be an object, not an array; an array value throws and the
            // result is "0".
            JSONObject homeData = jsonobject.getJSONObject("ONLINE_MP3");
            JSONArray bannerList = homeData.getJSONArray("home_banner");
            for (int i = 0; i < bannerList.length(); i++) {
                JSONObject jsonObj = bannerList.getJSONObject(i);
                String id = jsonObj.getString("bid");
                String title = jsonObj.getString("banner_title");
                String sort_info = jsonObj.getString("banner_sort_info");
                String image = jsonObj.getString("banner_image");
                // total_songs is kept as the server's string and is not checked against the length
                // of songs_list.
                String total_songs = jsonObj.getString("total_songs");

                JSONArray songList = jsonObj.getJSONArray("songs_list");

                // A fresh list for each banner, so each Banner owns its own songs; reusing one
                // list would mix songs across banners.
                ArrayList<Song> mySongs = new ArrayList<>();
                for (int j = 0; j < songList.length(); j++) {
                    JSONObject jsonObject = songList.getJSONObject(j);
                    String songId = jsonObject.getString("id");
                    String categoryId = jsonObject.getString("cat_id");
                    String categoryName = jsonObject.getString("category_name");
                    String Mp3_artist = jsonObject.getString("mp3_artist");
                    String Mp3_title = jsonObject.getString("mp3_title");
                    String Mp3_url = jsonObject.getString("mp3_url");
                    String Mp3_description = jsonObject.getString("mp3_description");
                    // Spaces in thumbnail paths are percent-encoded, so "img/my song.jpg" becomes
                    // "img/my%20song.jpg"; other characters are left as they are.
                    String thumbnail_b = jsonObject.getString("mp3_thumbnail_b").replace(" ", "%20");
                    String thumbnail_s = jsonObject.getString("mp3_thumbnail_s").replace(" ", "%20");
                    String total_rate = jsonObject.getString("total_rate");
                    String rate_avg = jsonObject.getString("rate_avg");
                    String total_views = jsonObject.getString("total_views");
                    String total_download = jsonObject.getString("total_download");
                    // getBoolean accepts a JSON boolean or the strings "true"/"false" and throws
                    // on anything else, which fails the whole load.
                    Boolean is_favourite = jsonObject.getBoolean("is_favourite");

                    // Arguments follow Song's constructor order, which differs from the order the
                    // keys are read; keep them aligned when adding a field.
                    Song song = new Song(songId, categoryId,categoryName, Mp3_artist, Mp3_url,thumbnail_b, thumbnail_s, Mp3_title, Mp3_description,total_rate,rate_avg,total_views,total_download,is_favourite);
                    mySongs.add(song);
                }

                Banner banner = new Banner(id,title,image,sort_info, total_songs, mySongs);
                banners.add(banner);
            }


            // Artists come from "latest_artist" and albums from "latest_album"; album ids use the
            // "aid" key, while artist ids use "id".
            JSONArray homeFeatured_Artist = homeData.getJSONArray("latest_artist");
            for (int i = 0; i < homeFeatured_Artist.length(); i++) {
                JSONObject jsonObj = homeFeatured_Artist.getJSONObject(i);
                String id = jsonObj.getString("id");
                String artist_name = jsonObj.getString("artist_name");
                String artist_image = jsonObj.getString("artist_image");
                String artist_image_thumb = jsonObj.getString("artist_image_thumb");
                Artist artist = new Artist(id,artist_name,artist_image,artist_image_thumb);
                artists.add(artist);
            }

            JSONArray homeFeatured_album = homeData.getJSONArray("latest_album");
            for (int i = 0; i < homeFeatured_album.length(); i++) {
                JSONObject jsonObj = homeFeatured_album.getJSONObject(i);
                String id = jsonObj.getString("aid");
                String album_name = jsonObj.getString("album_name");
                String album_image = jsonObj.getString("album_image");
                String album_image_thumb = jsonObj.getString("album_image_thumb");
                Album album = new Album(id,album_name,album_image,album_image_thumb);
                albums.add(album);
            }

            // Trending songs use the same keys and thumbnail encoding as banner songs but go into
            // the top-level songs list.
            JSONArray trendingList = homeData.getJSONArray("trending_songs");
            for (int i = 0; i < trendingList.length(); i++) {
                JSONObject jsonObject = trendingList.getJSONObject(i);
                String songId = jsonObject.getString("id");
                String categoryId = jsonObject.getString("cat_id");
                String categoryName = jsonObject.getString("category_name");
                String Mp3_artist = jsonObject.getString("mp3_artist");
                String Mp3_title = jsonObject.getString("mp3_title");
                String Mp3_url = jsonObject.getString("mp3_url");
                String Mp3_description = jsonObject.getString("mp3_description");
                String thumbnail_b = jsonObject.getString("mp3_thumbnail_b").replace(" ", "%20");
                String thumbnail_s = jsonObject.getString("mp3_thumbnail_s").replace(" ", "%20");
                String total_rate = jsonObject.getString("total_rate");
                String rate_avg = jsonObject.getString("rate_avg");
                String total_views = jsonObject.getString("total_views");
                String total_download = jsonObject.getString("total_download");
                Boolean is_favourite = jsonObject.getBoolean("is_favourite");

                Song song = new Song(songId, categoryId,categoryName, Mp3_artist, Mp3_url,thumbnail_b, thumbnail_s, Mp3_title, Mp3_description,total_rate,rate_avg,total_views,total_download,is_favourite);
                songs.add(song);
            }

            return "1";
        } catch (Exception e) {e.printStackTrace();}
        return "0";
    }

    protected void onPostExecute(String result) {
        // Albums are passed before artists, the reverse of the parse order.
        listener.onEnd(result,banners,albums,artists, songs);
        super.onPostExecute(result);
    }
}
