/*
 * Sends a rating in the background and reports the server's success, message and average rating to
 * a RateCallback, calling onStart before the request and onEnd after it on the UI thread.
 * doInBackground reads the "ONLINE_MP3" array, where each element overwrites the status fields.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.RateCallback;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class RateTask extends AsyncTask<String, String, String> {
    private RateCallback listener;
    private RequestBody params;

    private String message = "";
    private String success = "0";
    /**
     * Holds "0" until an element supplies rate_avg, so a response without that key reports an
     * average of 0.
     */
    private String rateAvg = "0";

    public RateTask(RateCallback listener, RequestBody params)
    {
        this.listener = listener;
        this.params = params;
    }

    protected void onPreExecute() {
        this.listener.onStart();
        super.onPreExecute();
    }

    protected String doInBackground(String... strings) {
        // The request runs before the try block, so only the parsing below is covered by the
        // catch.
        String jsonDetail = HttpClient.execute(AppConfig.baseUrl,this.params);
        try {
            JSONObject jsonobject = new JSONObject(jsonDetail);
            JSONArray jsonArray = jsonobject.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                success = jsonObj.getString("success");
                message =jsonObj.getString("msg");
                if (jsonObj.has("rate_avg")) {
                    rateAvg = jsonObj.getString("rate_avg");
                }
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
        }

        protected void onPostExecute(String result) {
            // rateAvg is converted here on the UI thread; a value of "3" becomes 3.
            listener.onEnd(result,success,message, Integer.parseInt(rateAvg));
            super.onPostExecute(result);
        }
}
