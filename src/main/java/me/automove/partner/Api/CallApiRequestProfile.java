/*
 * Sends one profile request chosen by the code in params[2], with a "Token " header built from
 * params[1]. "GEPR" GETs a JSON array and returns the id at index params[3], "PNUR" POSTs twelve
 * URL-encoded profile fields and returns the id from the JSON reply, "PUPR" PUTs fourteen fields,
 * and "DEPR" sends a DELETE. POST and PUT write their HTTP status to the static
 * sharedStatusCodeProfile. A successful PUT or DELETE, a failed GET and an unknown code return a
 * null id. An exception in POST, PUT or DELETE prints its message and stack trace and returns an
 * empty id.
 */
package me.automove.partner.Api;

import android.os.AsyncTask;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallApiRequestProfile extends AsyncTask<String, String, CallApiRequestProfile.FinalResults> {

    String logTag = "CallApiRequestProfile";
    /**
     * Static and separate from the field of the same name in CallApiProfile; the latest POST or
     * PUT of any instance overwrites it, and GET and DELETE leave the previous value in place.
     */
    public static int sharedStatusCodeProfile=0;
    String StringDadosViagem = null;
    /**
     * Holds the buffered POST reply stream; only the POST branch assigns it.
     */
    InputStream is = null;
    /**
     * The id handed to the returned FinalResults; stays null unless the GET or POST branch parses
     * one.
     */
    String resultserver = null;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected FinalResults doInBackground(String ... params) {

/*        0 = urlString
          1 = token
          2 = method
            Parameters: List item
            0 = urlString
            1 = token
            2 = method
            3 = cpf_cnpj
            4 = name
            5 = ddd
            6 = mobile
            7 = email
            8 = zipcode
            9 = address
            10 = address_number
            11 = address_complement
            12 = city
            13 = state
            14 = user
      If Method is DELETE
            0 = urlString
            1 = token
            2 = method*/

        //define constants for methods
        final String PNUR = "PNUR";
        final String GEPR = "GEPR";
        final String PUPR = "PUPR";
        final String DEPR = "DEPR";

        int metodo;

        // Maps the code to a branch: "PNUR" to 1, "GEPR" to 0, "PUPR" to 2, "DEPR" to 3. A null
        // params[2] throws here, outside any try, so the exception leaves the task.
        switch (params[2]) {
            case PNUR:
                metodo = 1;
                break;
            case GEPR:
                // 0 = urlstring, 1 = token, 2 = GEPR, 3 = id
                metodo = 0;
                break;
            case PUPR:
                metodo = 2;
                break;
            case DEPR:
                // 0 = urlString
                // 1 = token
                // 2 = DEPR
                metodo = 3;
                break;
            default:
                // No case below matches -1, so nothing is sent and the task returns a null id.
                metodo = -1;
                break;
        }

        switch (metodo){
            case 0:
            // Any exception here is swallowed with no output. Execution falls through to return
            // resultserver: the id of the entry at index params[3], or null on failure.
            try {
                //get
                URL url = new URL(params[0]);
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", "Token " + params[1]);

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    stringBuilder.append(line);
                }
                JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                // params[3] is a zero-based index, e.g. "1" picks the second object; a non-number
                // or out-of-range index throws and resultserver stays null.
                JSONObject Resposta = jsonArray.getJSONObject(Integer.valueOf(params[3]));
                resultserver = Resposta.get("id").toString();
                if (urlConnection.getResponseCode() == 200) {
                    BufferedReader in2 = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder2 = new StringBuilder();
                    String line2;
                    while ((line2 = in2.readLine()) != null) {
                        stringBuilder2.append(line2);
                    }
                }
            } catch (Exception erro) {
            }
            break;
            case 1:
                try {
                    //POST
                    URL url1 = new URL(params[0]);
                    HttpsURLConnection urlConnectionSave = (HttpsURLConnection) url1.openConnection();
                    urlConnectionSave.setRequestMethod("POST");
                    urlConnectionSave.setRequestProperty("Authorization", "Token " + params[1]);

                    urlConnectionSave.setDoInput(true);
                    urlConnectionSave.setDoOutput(true);

                    List<Pair> postParameterssave = new ArrayList<Pair>();
                    {
                        // place the values in the list as key/value pairs
                        Pair<String, String> getdados = new Pair<String, String>("key", "value");
                        // POST fields run from params[3] to params[14], so at least 15 strings are
                        // needed; a null value throws inside getQuery and ends in the empty-id
                        // result.
                        postParameterssave.add(new Pair<String, String>("cpf_cnpj", params[3]));
                        postParameterssave.add(new Pair<String, String>("name", params[4]));
                        postParameterssave.add(new Pair<String, String>("ddd", params[5]));
                        postParameterssave.add(new Pair<String, String>("mobile", params[6]));
                        postParameterssave.add(new Pair<String, String>("email", params[7]));
                        postParameterssave.add(new Pair<String, String>("zipcode", params[8]));
                        postParameterssave.add(new Pair<String, String>("address", params[9]));
                        postParameterssave.add(new Pair<String, String>("address_number", params[10]));
                        postParameterssave.add(new Pair<String, String>("address_complement", params[11]));
                        postParameterssave.add(new Pair<String, String>("city", params[12]));
                        postParameterssave.add(new Pair<String, String>("state", params[13]));
                        postParameterssave.add(new Pair<String, String>("user", params[14]));

                    }

                    OutputStream out2 = urlConnectionSave.getOutputStream();
                    BufferedWriter writer2 = new BufferedWriter(new OutputStreamWriter(out2, "UTF-8"));
                    // The body is the pairs joined as key=value&key=value, each side URL-encoded
                    // as UTF-8 by getQuery.
                    writer2.write(getQuery(postParameterssave));
                    writer2.flush();
                    writer2.close();
                    // Reading the status sends the body and waits; it is stored before the reply
                    // is parsed, so it is set even if the parse fails.
                    sharedStatusCodeProfile = urlConnectionSave.getResponseCode();
                    out2.close();

                    urlConnectionSave.connect();
                    is = new BufferedInputStream(urlConnectionSave.getInputStream());
                    //read the data sent by the server
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    // A status of 400 or more already made the getInputStream call above throw, so
                    // only successful replies are parsed; toString turns a numeric id such as 42
                    // into "42".
                    JSONObject jsonObj = new JSONObject(sb.toString());
                    resultserver = jsonObj.get("id").toString();

                } catch (Exception e) {
                    // The message goes to standard output and printStackTrace writes to standard
                    // error; neither uses logTag.
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                    return new FinalResults("");
                }
                break;
            case 2:
                try {
                    //put
                    URL url1 = new URL(params[0]);
                    HttpsURLConnection urlConnectionSave = (HttpsURLConnection) url1.openConnection();
                    urlConnectionSave.setRequestMethod("PUT");
                    urlConnectionSave.setRequestProperty("Authorization", "Token " + params[1]);

                    urlConnectionSave.setDoInput(true);
                    urlConnectionSave.setDoOutput(true);

                    List<Pair> postParameterssave = new ArrayList<Pair>();
                    {
                        // place the values in the list as key/value pairs
                        Pair<String, String> getdados = new Pair<String, String>("key", "value");
                        postParameterssave.add(new Pair<String, String>("cpf_cnpj", params[3]));
                        postParameterssave.add(new Pair<String, String>("name", params[4]));
                        postParameterssave.add(new Pair<String, String>("ddd", params[5]));
                        postParameterssave.add(new Pair<String, String>("mobile", params[6]));
                        postParameterssave.add(new Pair<String, String>("email", params[7]));
                        postParameterssave.add(new Pair<String, String>("zipcode", params[8]));
                        postParameterssave.add(new Pair<String, String>("address", params[9]));
                        postParameterssave.add(new Pair<String, String>("address_number", params[10]));
                        postParameterssave.add(new Pair<String, String>("address_complement", params[11]));
                        postParameterssave.add(new Pair<String, String>("city", params[12]));
                        postParameterssave.add(new Pair<String, String>("state", params[13]));
                        postParameterssave.add(new Pair<String, String>("user", params[14]));
                        // PUT adds id from params[15] and pp_customer_id from params[16], so it
                        // needs at least 17 strings.
                        postParameterssave.add(new Pair<String, String>("id", params[15]));
                        postParameterssave.add(new Pair<String, String>("pp_customer_id", params[16]));

                    }

                    OutputStream out2 = urlConnectionSave.getOutputStream();
                    BufferedWriter writer2 = new BufferedWriter(new OutputStreamWriter(out2, "UTF-8"));
                    writer2.write(getQuery(postParameterssave));
                    writer2.flush();
                    writer2.close();
                    // The PUT reply body is not read, so a successful PUT returns a null id and
                    // its outcome shows only in sharedStatusCodeProfile.
                    sharedStatusCodeProfile =urlConnectionSave.getResponseCode();
                    out2.close();

                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                    return new FinalResults("");
                }

                break;
            case 3:
                try {
                    //DELETE
                    URL url1 = new URL(params[0]);
                    HttpsURLConnection urlConnectionSave = (HttpsURLConnection) url1.openConnection();
                    urlConnectionSave.setRequestMethod("DELETE");
                    urlConnectionSave.setRequestProperty("Authorization", "Token " + params[1]);

                    // Reading the status sends the DELETE; the code is discarded and a success
                    // returns a null id.
                    urlConnectionSave.getResponseCode();
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    e.printStackTrace();
                    return new FinalResults("");
                }
                break;
        }
        return new FinalResults(resultserver);
    }

    /**
     * Joins the pairs in list order with &, URL-encoding each key and value as UTF-8, e.g. (name,
     * "a b") and (state, "SP") give name=a+b&state=SP. An empty list gives an empty string; a null
     * key or value throws NullPointerException.
     */
    private static String getQuery(List<Pair> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params)
        {
            if (first) {
                first = false;
            }else {
                result.append("&");
            }

            result.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Inner holder of the id: a server id, null when none was read, or empty after an exception in
     * POST, PUT or DELETE.
     */
    public class FinalResults {
        public String id = null;

        public FinalResults(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    /**
     * Does nothing with the result, so the id is only reachable through AsyncTask.get or an
     * overriding subclass.
     */
    @Override
    protected void onPostExecute(CallApiRequestProfile.FinalResults results){
    }

}
