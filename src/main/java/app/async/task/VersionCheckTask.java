/*
 * Runs one app_details request off the main thread and reports to an UpdateCheckListener: onStart
 * before the request and onEnd after it. The request body is built in the constructor, so it
 * carries the user id current at construction, not at execute time. The parsed values go straight
 * into AppConfig's static fields from the background thread, before onEnd runs on the main thread.
 */
package app.async.task;

import android.content.Context;
import android.os.AsyncTask;

import app.async.listener.UpdateCheckListener;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for the app's version details and keeps them in AppConfig (latest version code,
 * whether updates are on, the update message). The listener gets "1" when the answer parsed, with
 * the server's app_version ("-1" unauthorised, "-2" notice) and its msg; "0" and "" otherwise.
 */
public class VersionCheckTask extends AsyncTask<String, String, String> {
    private UpdateCheckListener listener;
    private RequestBody params;
    /**
     * Assigned only after every key has parsed, so a single missing key leaves both of these empty
     * for onEnd.
     */
    private String appVersion = "";
    private String releaseNote = "";

    public VersionCheckTask(Context context, UpdateCheckListener listener)
    {
        this.listener = listener;
        this.params = new ActivityHelper(context).getApiRequest("app_details", 0, "", "", "",
                "", "", "", "", "",
                "", "", "", "", "",
                AppConfig.currentUser.getId(), "", null);
    }

    protected void onPreExecute() {
        this.listener.onStart();
        super.onPreExecute();
    }

    protected String doInBackground(String... strings) {
        try {
            String jsonDetail = HttpClient.execute(AppConfig.baseUrl, this.params);
            JSONObject jsonobject = new JSONObject(jsonDetail);
            JSONArray jsonArray = jsonobject.getJSONArray("ONLINE_MP3");
            // Only the first element of ONLINE_MP3 is read. An empty array throws here, and the
            // task then reports "0".
            JSONObject jsonObj = jsonArray.getJSONObject(0);
            String version = jsonObj.getString("app_version");
            String updateEnabled = jsonObj.getString("update_enabled");
            String updateMessage = jsonObj.getString("update_message");
            String msg = jsonObj.getString("msg");

            AppConfig.latestVersionCode = version;
            // Only the exact lowercase string "true" enables updates; any other value, "True"
            // included, turns them off.
            AppConfig.isUpdateEnabled = updateEnabled.equals("true");
            AppConfig.updateMessage = updateMessage;
            appVersion = version;
            releaseNote = msg;
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and swallowed, so the listener's onEnd still runs, with
            // "0".
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        listener.onEnd(result, appVersion, releaseNote);
        super.onPostExecute(result);
    }
}
