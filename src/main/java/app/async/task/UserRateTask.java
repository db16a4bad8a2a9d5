/*
 * Fetches the current user's rating in the background and reports it to a RateCallback. onStart is
 * called before the request; onEnd follows with the outcome as "true" or "false", an empty status
 * and message, and the rating as an int. The outcome here is a Boolean rather than a "1"/"0"
 * string.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.RateCallback;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRateTask extends AsyncTask<String, String, Boolean> {
    private RateCallback listener;
    RequestBody params;
    /**
     * Stays "0" when the array is empty, which parses to a rating of 0 with result true.
     */
    private String userRate = "0";
    private int rate;

    public UserRateTask(RateCallback listener, RequestBody params)
    {
        this.listener = listener;
        this.params = params;
    }

    protected void onPreExecute() {
        this.listener.onStart();
        super.onPreExecute();
    }

    protected Boolean doInBackground(String... strings) {
        String jsonDetail = HttpClient.execute(AppConfig.baseUrl,this.params);
        try {
            JSONObject jsonobject = new JSONObject(jsonDetail);
            JSONArray jsonArray = jsonobject.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                // Each element overwrites userRate, so only the last element's user_rate is
                // parsed.
                userRate = jsonObj.getString("user_rate");

            }
            rate = Integer.parseInt(userRate);
            return true;
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void onPostExecute(Boolean result) {
        // Runs on the UI thread; user_rate was parsed in doInBackground, so one that is not a whole
        // number ("4.5" or "") arrives here as a failure (false) with rate 0.
        listener.onEnd(String.valueOf(result),"","",rate);
        super.onPostExecute(result);
    }
}
