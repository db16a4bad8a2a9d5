/*
 * Sends login params to AppConfig.baseUrl in the background and reports to a LoginCallback.
 * onStart is called before the request; onEnd follows with the result code, server status,
 * message, user id and name. doInBackground reads the "ONLINE_MP3" array and takes the user fields
 * only from elements whose success is "1".
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.LoginCallback;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, String, String> {
    private LoginCallback listener;
    private RequestBody params;
    /**
     * Stay "" unless a successful element is parsed, so a rejected login passes an empty id and
     * name.
     */
    private String userId = "";
    private String userName = "";
    private String success = "0";
    private String message = "";

    public LoginTask(LoginCallback listener, RequestBody params)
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
                success = jsonObj.getString("success");
                // For an element like {"success":"0","msg":"..."} no user keys are read, so their
                // absence is not an error; with success "1" they must be present.
                if (success.equals("1")) {
                    userId = jsonObj.getString("user_id");
                    userName = jsonObj.getString("name");
                }
                message = jsonObj.getString("msg");
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        listener.onEnd(result,success,message,userId,userName);
        super.onPostExecute(result);
    }
}
