/*
 * Sends a login request body to AppConfig.baseUrl off the UI thread and gives a LoginListener the
 * server's status plus the user's identity fields. onStart runs before the request. onResult
 * receives "1" for a parsed reply or "0" for any failure, together with success, message and the
 * four user fields. The user fields stay as empty strings unless some element of the reply array
 * carries user_id.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.LoginListener;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginTask2 extends AsyncTask<String, String, String> {

    private String success = "0";
    private String message = "";
    private String userId = "";
    private String userName = "";
    private String email = "";
    private String authId = "";
    private LoginListener listener;
    private RequestBody request;

    public LoginTask2(LoginListener listener, RequestBody request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected String doInBackground(String... strings) {
        // The strings passed to execute are not read; the request body given to the constructor is
        // the only input.
        try {

            String json = HttpClient.execute(AppConfig.baseUrl, request);

            JSONObject mainJson = new JSONObject(json);
            JSONArray jsonArray = mainJson.getJSONArray("ONLINE_MP3");
            JSONObject objJson;

            for (int i = 0; i < jsonArray.length(); i++) {
                objJson = jsonArray.getJSONObject(i);
                success = objJson.getString("success");

                message = objJson.getString("msg");

                // The user fields are read only when user_id is present, so a reply with just
                // success and msg leaves them as "". If user_id exists but name, auth_id or email
                // is missing, the task returns "0", and fields assigned before the missing key
                // keep their values.
                if(objJson.has("user_id")) {
                    userId = objJson.getString("user_id");
                    userName = objJson.getString("name");
                    authId = objJson.getString("auth_id");
                    email = objJson.getString("email");
                }
            }

            return "1";

        } catch (Exception e) {
            e.printStackTrace();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String s) {
        listener.onResult(s, success, message, userId, userName, email, authId);
        super.onPostExecute(s);
    }

    @Override
    protected void onPreExecute() {
        listener.onStart();
        super.onPreExecute();
    }
}
