/*
 * Fetches a JSON array with a token-authenticated GET on params[0], records the HTTP status in the
 * static sharedStatuscode, and returns the array, or null when any step fails.
 */
package me.automove.partner.Api;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class CallApiService extends AsyncTask<String, String, JSONArray> {


    /**
     * Static and shared by every instance; set only after the body has parsed as an array, so a
     * failed call leaves the previous status in place.
     */
    public static int sharedStatuscode=0;
    String token = null;
    InputStream is = null;


    @Override
    protected JSONArray doInBackground(String ... params) {

        token =params[1];
        StringBuilder stringBuilder = new StringBuilder();
        JSONArray jsonArray = null;

        try {

            URL url = new URL(params[0]);
            HttpURLConnection urlConnectionnew = (HttpURLConnection) url.openConnection();
            urlConnectionnew.setRequestMethod("GET");
            urlConnectionnew.setRequestProperty("Authorization", "Token " + params[1]);

            // For a status of 400 or more getInputStream throws, and the outer catch makes the
            // task return null.
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnectionnew.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }
            jsonArray = new JSONArray(stringBuilder.toString());
            try {
                sharedStatuscode = urlConnectionnew.getResponseCode();
                if (sharedStatuscode == 200) {
                    BufferedReader in2 = new BufferedReader(new InputStreamReader(urlConnectionnew.getInputStream()));
                    String line2;
                    while ((line2 = in2.readLine()) != null) {
                        stringBuilder.append(line2);
                    }
                }
            } catch (Exception e) {}
        } catch (Exception erro) {}
        return jsonArray;
    }

}
