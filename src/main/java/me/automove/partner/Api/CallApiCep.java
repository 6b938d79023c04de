/*
 * Looks up a postal code on a web service in the background: doInBackground reads the whole reply,
 * parses it as one JSON object and copies four of its fields into a FinalResults, which the caller
 * reads through the getters once the task is done.
 */
package me.automove.partner.Api;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * GETs the postal address of a CEP from params[0]. The result is never null: an unknown CEP, whose
 * reply has no "logradouro", or a failed call gives an empty address.
 */
public class CallApiCep extends AsyncTask<String, String, CallApiCep.FinalResults> {

    @Override
    protected FinalResults doInBackground(String... params) {

        StringBuilder stringBuilder = new StringBuilder();

        try {
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // Lines are appended without separators, which a JSON body tolerates.
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }

            JSONObject json = new JSONObject(stringBuilder.toString());
            // optString gives "" for a missing key, so a reply that is valid JSON but lacks some
            // fields still gives a result, with those fields empty.
            return new FinalResults(json.optString("logradouro"), json.optString("complemento"),
                    json.optString("localidade"), json.optString("uf"));
        } catch (Exception e) {
            return new FinalResults("", "", "", "");
        }
    }

    /**
     * Inner, non-static class, so each instance is tied to a CallApiCep task; the fields are only
     * set by the constructor.
     */
    public class FinalResults {
        String address;
        String addresscomplement;
        String city;
        String state;

        public FinalResults(String address, String addresscomplement, String city, String state) {
            this.address = address;
            this.addresscomplement = addresscomplement;
            this.city = city;
            this.state = state;
        }

        public String getAddress() {
            return address;
        }

        public String getAddresscomplement() {
            return addresscomplement;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }
    }
}
