/*
 * Sends one JSON POST on a background thread and reports the HTTP outcome to a callback on the
 * main thread. doInBackground returns the status code, or null if anything throws. onPostExecute
 * turns that result into exactly one onSuccess or onFailure call.
 */
package com.alvevo.howzatfantasy.audience;

import android.os.AsyncTask;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class PostEventTask extends AsyncTask<String, Void, Integer> {

    // Interface to communicate the result
    public interface PostEventCallback {
        void onSuccess();
        void onFailure(Integer responseCode);
    }

    private final PostEventCallback listener;

    public PostEventTask(PostEventCallback listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {
        try {
            // params must hold URL, JSON body and cookie in that order. Fewer than three throws
            // inside the try and is reported as null.
            String urlString = params[0];
            String jsonPayload = params[1];
            String cookie = params[2]; // cookie value passed to task

            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Cookie", cookie);
            // Enables a request body. The body is written and its stream closed before the
            // response code is read.
            urlConnection.setDoOutput(true);

            // Write JSON payload to the request body
            try (BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream()))) {
                wr.write(jsonPayload);
            }

            urlConnection.connect();

            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                System.out.println("POST request worked");
            } else {
                System.out.println("POST request did not work" + responseCode);
            }

            urlConnection.disconnect();
            return responseCode; // Return the response code
        } catch (Exception e) {
            System.out.println("POST request error ZK");
            e.printStackTrace();

            // Null, rather than a status code, signals that no response was obtained.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        // With a null listener the result is dropped silently.
        if (listener != null) {
            // Only exactly 200 counts as success. For example, 201 or 204 goes to onFailure with
            // that code.
            if (responseCode != null && responseCode == HttpURLConnection.HTTP_OK) {
                listener.onSuccess();
            } else {
                listener.onFailure(responseCode);
            }
        }
    }
}
