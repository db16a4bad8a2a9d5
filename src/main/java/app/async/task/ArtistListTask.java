/*
 * Loads an artist list in the background for an ArtistListCallback. onStart runs on the UI thread,
 * then doInBackground posts params to AppConfig.baseUrl and sorts each "ONLINE_MP3" element into
 * an Artist or a status pair. onPostExecute delivers the result code, status and list through
 * onResult. Fields are written on the worker thread and read only once it has finished.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.ArtistListCallback;
import app.async.model.Artist;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArtistListTask extends AsyncTask<String, String, String> {
    private ArtistListCallback listener;
    private RequestBody params;
    /**
     * Keeps artists in response order; a failure partway leaves the earlier ones in the list that
     * onResult receives.
     */
    private ArrayList<Artist> artists = new ArrayList<>();
    private String success = "0";
    private String message = "";

    public ArtistListTask(ArtistListCallback listener, RequestBody params)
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
            String jsonDetail = HttpClient.execute(AppConfig.baseUrl,this.params);
            JSONObject jsonobject = new JSONObject(jsonDetail);
            JSONArray jsonArray = jsonobject.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                // Elements without "success" must have all four artist keys or the whole parse
                // stops with "0"; status elements overwrite success and message, so the last one
                // counts.
                if (!jsonObj.has("success"))
                {
                    String id = jsonObj.getString("id");
                    String artist_name = jsonObj.getString("artist_name");
                    String artist_image = jsonObj.getString("artist_image");
                    String artist_image_thumb = jsonObj.getString("artist_image_thumb");
                    Artist artist = new Artist(id,artist_name,artist_image,artist_image_thumb);
                    artists.add(artist);
                }
                else
                {
                    success = jsonObj.getString("success");
                    message = jsonObj.getString("msg");
                }
            }
            // "1" means the response was read to the end; a lone element
            // {"success":"0","msg":"none"} gives "1", "0", "none" and an empty list.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        listener.onResult(result,success,message, artists);
        super.onPostExecute(result);
    }
}
