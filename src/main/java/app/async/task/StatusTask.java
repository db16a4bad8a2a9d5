/*
 * Sends a request body to AppConfig.baseUrl off the UI thread and reports the outcome to an
 * ActionListener. onStart is called before the request, and onEnd afterwards with "1" or "0" plus
 * the server's success flag and message. Every element of the ONLINE_MP3 array must carry success
 * and msg.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.ActionListener;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusTask extends AsyncTask<String, String, String> {

    private String success = "0";
    private String message = "";
    private ActionListener listener;
    private RequestBody request;

    public StatusTask(ActionListener listener, RequestBody request) {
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

            // The last element's values win. If an element lacks success or msg the task returns
            // "0", and any field assigned before the missing key keeps that value.
            for (int i = 0; i < jsonArray.length(); i++) {
                objJson = jsonArray.getJSONObject(i);
                success = objJson.getString("success");

                message = objJson.getString("msg");
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onEnd(s, success, message);
        super.onPostExecute(s);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
