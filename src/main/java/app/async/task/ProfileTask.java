/*
 * Refreshes the signed-in profile in the background. The request posts params to
 * AppConfig.baseUrl, each "ONLINE_MP3" element rebuilds AppConfig.currentUser, and the
 * ActionListener's onEnd then receives the result code and the last element's success. onStart is
 * called on the UI thread before any of this.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.ActionListener;
import app.async.model.UserProfile;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces the UserProfile held in AppConfig.currentUser with one built from the response; message is never read,
 * so listeners always receive "".
 */
public class ProfileTask extends AsyncTask<String, String, String> {
    private ActionListener listener;
    private RequestBody params;
    private String success = "0";
    private String message = "";

    public ProfileTask(ActionListener listener, RequestBody params)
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
                // Every element must carry user_id, name, email and phone whatever its success
                // value; a missing key stops the loop with "0", leaving currentUser as the last
                // completed element set it.
                success = jsonObj.getString("success");
                String userId = jsonObj.getString("user_id");
                String name = jsonObj.getString("name");
                String email = jsonObj.getString("email");
                String phone = jsonObj.getString("phone");
                // these two values are carried over from the current profile
                String password = AppConfig.currentUser.getPassword();
                String address = AppConfig.currentUser.getAddress();

                // Assigned on the worker thread before onEnd runs; with several elements, the last
                // one becomes the current user.
                AppConfig.currentUser = new UserProfile(userId,name,email,phone,address,password);
            }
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
