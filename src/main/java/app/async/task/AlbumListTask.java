/*
 * Fetches an album list off the UI thread and hands it to an AlbumListCallback. onStart fires
 * first on the UI thread. doInBackground then posts params to AppConfig.baseUrl and splits the
 * "ONLINE_MP3" array into Album rows and status rows. onPostExecute passes the outcome code, the
 * status fields and the gathered albums to onResult. The fields are written only on the worker
 * thread and read only afterwards in onPostExecute.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.AlbumListCallback;
import app.async.model.Album;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumListTask extends AsyncTask<String, String, String> {
    private AlbumListCallback listener;
    private RequestBody params;
    /**
     * Filled in response order; after a parse failure it keeps the albums added before the failing
     * element.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    /**
     * Stays "0", and message stays "", unless a status element arrives; an empty "ONLINE_MP3"
     * array gives result "1", success "0" and message "".
     */
    private String success = "0";
    private String message = "";

    public AlbumListTask(AlbumListCallback listener, RequestBody params)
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

                // An element carrying "success" is a status row, not an album; if several appear,
                // the last one's values win.
                if (!jsonObj.has("success"))
                {
                    String aid = jsonObj.getString("aid");
                    String album_name = jsonObj.getString("album_name");
                    String album_image = jsonObj.getString("album_image");
                    String album_image_thumb = jsonObj.getString("album_image_thumb");
                    Album album = new Album(aid,album_name,album_image,album_image_thumb);
                    albums.add(album);
                }
                else
                {
                    success = jsonObj.getString("success");
                    message = jsonObj.getString("msg");
                }
            }
            // "1" only says the response was parsed to the end; whether the server reported
            // success is held in success.
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        listener.onResult(result,success,message, albums);
        super.onPostExecute(result);
    }
}
