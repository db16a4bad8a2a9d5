/*
 * Fetches categories in the background for a CategoryListCallback, calling onStart before the
 * request and, after it, onEnd with the result code, status fields and list, both on the UI
 * thread. doInBackground posts params to AppConfig.baseUrl and reads the "ONLINE_MP3" array. Plain
 * elements become Category objects, and "success"/"msg" are taken from any element that has them.
 */
package app.async.task;

import android.os.AsyncTask;

import app.async.listener.CategoryListCallback;
import app.async.model.Category;

import com.downloader.utils.AppConfig;
import com.downloader.utils.HttpClient;

import okhttp3.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryListTask extends AsyncTask<String, String, String> {
    private CategoryListCallback listener;
    private RequestBody params;
    /**
     * Built in response order and passed as is to onEnd; after a failure it holds only the
     * categories parsed before it.
     */
    private ArrayList<Category> categories = new ArrayList<>();
    private String success = "0";
    private String message = "";

    public CategoryListTask(CategoryListCallback listener, RequestBody params)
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

                // Each category needs only three keys (cid, category_name, category_image); a
                // missing one throws and ends the parse.
                if (!jsonObj.has("success"))
                {
                    String cid = jsonObj.getString("cid");
                    String category_name = jsonObj.getString("category_name");
                    String category_image = jsonObj.getString("category_image");
                    Category category = new Category(cid,category_name,category_image);
                    categories.add(category);
                }
                else
                {
                    success = jsonObj.getString("success");
                    message = jsonObj.getString("msg");
                }
            }
            return "1";
        } catch (Exception e) {
            e.printStackTrace();
            // Any thrown exception, such as a missing "ONLINE_MP3" key or a non-array value under
            // it, ends the parse with "0".
            return "0";
        }
    }

    protected void onPostExecute(String result) {
        listener.onEnd(result,success,message, categories);
        super.onPostExecute(result);
    }
}
