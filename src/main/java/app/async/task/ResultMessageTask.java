/*
 * Runs one request against AppConfig.baseUrl in the background and passes the outcome to an
 * ActionListener: onStart before the request, then onEnd with the result code and the server's
 * "success" and "msg", both on the UI thread.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.ActionListener;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultMessageTask extends AsyncTask<String, String, String> {
    private ActionListener listener;
    private RequestBody params;
    private String success = "0";
    private String message = "";

    public ResultMessageTask(ActionListener listener, RequestBody params)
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
            // Each element overwrites both fields, so with several elements only the last is
            // reported; no elements leaves success "0" and message "".
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);

                success = jsonObj.getString("success");
                message = jsonObj.getString("msg");
            }
            // "1" marks a parsed response, even when the server's success is not "1".
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        listener.onEnd(result,success,message);
        super.onPostExecute(result);
    }
}
