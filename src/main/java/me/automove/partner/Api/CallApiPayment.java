/*
 * Sends card details as JSON in an HTTPS POST authenticated with a Basic header and returns the id
 * that the reply carries, or a FinalResults with a null id when any step throws.
 */
package me.automove.partner.Api;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Posts card data as JSON to params[0]. Other params: 1 account_id, 2 method, 3 test, 4 number, 5
 * verification_value, 6 first_name, 7 last_name, 8 month, 9 year, 10 the gateway's API token, which
 * the caller is handed and the app does not hold.
 */
public class CallApiPayment extends AsyncTask<String, String, CallApiPayment.FinalResults> {

    String gatewayName = "IUGU";


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected FinalResults doInBackground(String ... params) {
        String urlString = params[0]; // URL to call

        StringBuilder result = new StringBuilder();

        try {

            //Connect
            URL obj = new URL(urlString);
            HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("Accept", "application/json");
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod("POST");

            // generate Base64 token
            String userCredentials = params[10];
            // The header is "Basic " followed by the Base64 of params[10] exactly as given;
            // NO_WRAP keeps it on one line.
            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
            con.setRequestProperty ("Authorization", basicAuth);

            //create json body request
            JSONObject bodyrequest = new JSONObject();
            // The card fields go inside a nested "data" object, and every value is a string as
            // passed, so month "7" is sent as "7", not 7.
            JSONObject cartaodecredito = new JSONObject();

            cartaodecredito.put("number", params[4]);
            cartaodecredito.put("verification_value",params[5]);
            cartaodecredito.put("first_name", params[6]);
            cartaodecredito.put("last_name",params[7]);
            cartaodecredito.put("month",params[8]);
            cartaodecredito.put("year",params[9]);

            bodyrequest.put("account_id",params[1]);
            bodyrequest.put("method",params[2]);
            bodyrequest.put("test",params[3]);
            bodyrequest.put("data",  cartaodecredito);

            //write output and close stream
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(bodyrequest.toString());
            writer.flush();
            writer.close();
            os.close();

            // The status value is ignored. The call sends the body and waits, and a status of 400
            // or more makes getInputStream throw, which ends in a null id.
            con.getResponseCode();

            InputStream InputMethod = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(InputMethod, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            JSONObject jsonObj = new JSONObject(result.toString());
            // getString throws when the reply has no id, which also leads to the null-id result.
            return new FinalResults(jsonObj.getString("id"));

        } catch (Exception erro) {
            // On failure id is null; on success it is the gateway's payment token.
            return new FinalResults(null);
        }

    }

    /**
     * Inner holder of the single returned id; null means the request, the read or the parse
     * failed.
     */
    public class FinalResults {
        public String id = null;

        public FinalResults(String id) {
            this.id = id;
        }

        public String getid() {
            return id;
        }
    }
}
