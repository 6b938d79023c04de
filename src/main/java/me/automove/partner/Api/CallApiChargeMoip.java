/*
 * Charges an order through an HTTPS JSON POST and turns the JSON reply into a FinalResults.
 * doInBackground builds the body from its string params and authenticates with a Basic header made
 * from params[1]. It writes the body, records the HTTP status in lastResponseCode, then reads the
 * reply and copies its success, message, invoice_id, url and pdf values. Any exception along the
 * way yields a FinalResults with empty strings, the exception message in error, and whatever
 * status was recorded before the failure.
 */
package me.automove.partner.Api;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class CallApiChargeMoip extends AsyncTask<String, String, CallApiChargeMoip.FinalResults> {

    String logTag = "MOIP";
    /**
     * Set only once a status line has been read; if the connection or the write fails first, it
     * stays null and the error result carries null as its code.
     */
    Integer lastResponseCode = null;


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


    @Override
    protected FinalResults doInBackground(String ... params) {

        String urlString = params[0]; // URL to call

        String MOIP_SUCCESS = null;
        String MOIP_URL = null;
        String MOIP_INVOICE = null;
        String MOIP_PDF = null;
        String MOIP_MESSAGE = null;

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
            String userCredentials = params[1];
            // NO_WRAP keeps the encoded value on one line, as a header value needs; getBytes uses
            // the platform default charset.
            String basicAuth = "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP);
            con.setRequestProperty ("Authorization", basicAuth);

            // create json body request
            JSONObject bodyrequest = new JSONObject();
            bodyrequest.put("ownId", params[7]);

            JSONObject dadosItems = new JSONObject();
            dadosItems.put("product", params[4]);
            dadosItems.put("quantity", params[5]);
            dadosItems.put("price", params[6]);

            // items is a single nested object, not an array, and each value keeps the string type
            // it was passed in, e.g. quantity "2" is sent as the JSON string "2".
            bodyrequest.put("items", dadosItems);
            bodyrequest.put("customer", params[7]);
            bodyrequest.put("payments", params[3]);
            bodyrequest.put("email", params[2]);

            //write output and close stream
            OutputStream os = con.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(bodyrequest.toString());
            writer.flush();
            writer.close();
            os.close();

            // Reading the status sends the finished body and waits for the reply, so it must come
            // after the writer is closed.
            lastResponseCode = con.getResponseCode();
            String lastResponseMessage = con.getResponseMessage();

            Log.d(logTag, "MOIP Enviado: " + bodyrequest.toString());
            Log.d(logTag, "MOIP responsecode " + lastResponseCode);
            Log.d(logTag, "MOIP responsemessage " + lastResponseMessage);

            StringBuilder result = new StringBuilder();
            // For a status of 400 or more getInputStream throws, so error replies land in the
            // catch with lastResponseCode already set.
            BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line);
            }

            JSONObject jsonObj = new JSONObject(result.toString());
            Log.d(logTag, "MOIP JSON RETURNED " + result.toString());

            // get throws when a key is absent, so a reply missing any of these five keys goes to
            // the error result; toString turns a boolean true into "true".
            MOIP_SUCCESS = jsonObj.get("success").toString();
            MOIP_MESSAGE = jsonObj.get("message").toString();
            MOIP_INVOICE = jsonObj.get("invoice_id").toString();
            MOIP_URL = jsonObj.get("url").toString();
            MOIP_PDF = jsonObj.get("pdf").toString();

            Log.d(logTag, "MOIP Charge:" + MOIP_SUCCESS + MOIP_MESSAGE + MOIP_INVOICE);

        } catch (Exception erro) {
            System.out.println("MOIP ERROGRAVE " + erro.getMessage());
            erro.printStackTrace();
            return new FinalResults("", "", "", "","", erro.getMessage(), lastResponseCode);
        }

        // Arguments follow the constructor order url, invoice, pdf, message, success; error is
        // null here, whereas the catch path passes the exception message.
        return new CallApiChargeMoip.FinalResults(MOIP_URL, MOIP_INVOICE, MOIP_PDF, MOIP_MESSAGE,MOIP_SUCCESS, null, lastResponseCode);
    }

    /**
     * Non-static inner class, so an instance exists only alongside a CallApiChargeMoip; all fields
     * are public and are the same values the getters return.
     */
    public class FinalResults {
        public String pp_url;
        public String pp_invoice;
        public String pp_pdf;
        public String pp_message;
        public String pp_success;
        public String error;
        public Integer responseCode;

        public FinalResults(String url,
                            String invoice,
                            String pdf,
                            String pp_message,
                            String success,
                            String error,
                            Integer responseCode) {
            this.pp_url= url;
            this.pp_invoice= invoice;
            this.pp_pdf= pdf;
            this.pp_message= pp_message;
            this.pp_success = success;
            this.error = error;
            this.responseCode = responseCode;
        }

        public String getUrl() {
            return this.pp_url;
        }
        public String getInvoice() {
            return this.pp_invoice;
        }
        public String getPdf() {
            return this.pp_pdf;
        }
        public String getMessage() {
            return this.pp_message;
        }
        public String getSucess() {
            return this.pp_success;
        }
        public String getError() {
            return this.error;
        }
        public Integer getResponseCode() {
            return this.responseCode;
        }
    }
}
