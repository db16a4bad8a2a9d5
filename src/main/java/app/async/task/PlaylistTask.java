/*
 * Fetches playlists from AppConfig.baseUrl on a background thread and hands them to a
 * PlaylistFetchListener, with the server's status flag and message. Each element of the ONLINE_MP3
 * array is either a playlist or, when it has a success key, a status record. Playlists are
 * appended in reply order to the list that onEnd receives on the UI thread.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.PlaylistFetchListener;
import app.async.model.Playlist2;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistTask extends AsyncTask<String, String, String> {

    private PlaylistFetchListener listener;
    private RequestBody request;
    /**
     * Filled in doInBackground and passed to onEnd. It is empty when the reply holds no playlist
     * elements or parsing fails before the first one.
     */
    private ArrayList<Playlist2> playlists = new ArrayList<>();
    private String success = "0";
    private String message = "";

    public PlaylistTask(PlaylistFetchListener listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {

            String json = HttpClient.execute(AppConfig.baseUrl, request);

            JSONObject mainJson = new JSONObject(json);
            JSONArray jsonArray = mainJson.getJSONArray("ONLINE_MP3");
            JSONObject objJson;

            for (int i = 0; i < jsonArray.length(); i++) {
                objJson = jsonArray.getJSONObject(i);
                // Elements with a success key are status entries rather than playlists. For
                // example, a reply of [{"success":"0","msg":"..."}] yields an empty list with
                // success "0".
                if (!objJson.has("success")) {
                    String id = objJson.getString("pid");
                    String name = objJson.getString("playlist_name");
                    String img = objJson.getString("playlist_image");
                    String imgThumb = objJson.getString("playlist_image_thumb");

                    Playlist2 playlist = new Playlist2(id, name, img, imgThumb);
                    playlists.add(playlist);
                } else {
                    success = objJson.getString("success");

                    message = objJson.getString("msg");
                }
            }

            return "1";

        } catch (Exception e) {
            // Playlists parsed before the exception stay in the list and still reach onEnd,
            // alongside "0".
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onEnd(s, success, message, playlists);
        super.onPostExecute(s);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
