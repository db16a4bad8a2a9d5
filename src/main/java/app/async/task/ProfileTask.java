package app.async.task;

import android.os.AsyncTask;

import app.async.listener.ActionListener;
import app.async.model.UserProfile;

import com.downloader.utils.c_2;
import com.downloader.utils.h;

import f.a0;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces the UserProfile held in c_2.d with one built from the response; message is never read,
 * so listeners always receive "".
 */
public class ProfileTask extends AsyncTask<String, String, String> {
    private ActionListener listener;
    private a0 params;
    private String success = "0";
    private String message = "";

    public ProfileTask(ActionListener listener, a0 params)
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
            String jsonDetail = h.a(c_2.b,this.params);
            JSONObject jsonobject = new JSONObject(jsonDetail);
            JSONArray jsonArray = jsonobject.getJSONArray("ONLINE_MP3");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                success = jsonObj.getString("success");
                String userId = jsonObj.getString("user_id");
                String name = jsonObj.getString("name");
                String email = jsonObj.getString("email");
                String phone = jsonObj.getString("phone");
                // these two values are carried over from the current profile
                String password = c_2.d.getPassword();
                String address = c_2.d.getAddress();

                // The constructor takes address before password, the reverse of the read order;
                // with several entries the last one is kept.
                c_2.d = new UserProfile(userId,name,email,phone,address,password);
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
