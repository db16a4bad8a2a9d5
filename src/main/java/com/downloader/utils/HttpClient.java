/*
 * Sends a blocking POST through one shared OkHttpClient and returns the body as a string, with
 * network failures turned into an empty string.
 */
package com.downloader.utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts a request built by ActivityHelper to the server and returns the answer's text.
 */
public class HttpClient {
    private static final OkHttpClient client = new OkHttpClient();

    /** Returns the response body, or "" when the server cannot be reached. */
    public static String execute(String url, RequestBody body) {
        Request request = new Request.Builder().url(url).post(body).build();
        // try-with-resources closes the response and frees its connection; the call blocks the
        // calling thread.
        try (Response response = client.newCall(request).execute()) {
            // The status code is not read, so an error page's body comes back like any other
            // answer.
            return response.body() == null ? "" : response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
