/*
 * Sends one profile request whose kind is picked by the code in params[2], authenticating with a
 * "Token " header built from params[1]. "GEPR" GETs a JSON array and returns the id of the entry
 * at index params[3], and "POPR" POSTs the profile fields as a URL-encoded body and returns the id
 * from the JSON reply. "PUPR" PUTs the same fields plus an id, and "DEPR" sends a DELETE. The POST
 * and PUT paths store their HTTP status in the static sharedStatusCodeProfile. The returned id is
 * null when nothing was read, including after a successful PUT or DELETE, and empty when POST, PUT
 * or DELETE throws.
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

public class CallApiProfile extends AsyncTask<String, String, CallApiProfile.FinalResults> {

    String logTag = "CallApiRequestProfile";
    /**
     * Static, so every instance writes the same field and the last POST or PUT to get a status
     * wins; GET and DELETE never set it, so after them it still holds an older code.
     */
    public static int sharedStatusCodeProfile=0;
    String StringDadosViagem = null;
    /**
     * Holds the buffered POST reply stream; only the POST branch assigns it.
     */
    InputStream is = null;
    /**
     * The value that ends up in the returned FinalResults; stays null unless the GET or POST
     * branch parses an id.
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
        final String POST = "POPR";
        final String GET = "GEPR";
        final String PUT = "PUPR";
        final String DELETE = "DEPR";
        int metodo;

        // Maps the code to a branch number: "POPR" to 1, "GEPR" to 0, "PUPR" to 2, "DEPR" to 3. A
        // null params[2] makes this string switch throw outside any try, so the exception leaves
        // the task.
        switch (params[2]) {
            case POST:
                metodo = 1;
                break;
            case GET:
                // 0 = urlstring, 1 = token, 2 = GET, 3 = id
                metodo = 0;
                break;
            case PUT:
                metodo = 2;
                break;
            case DELETE:
                // 0 = urlString
                // 1 = token
                // 2 = DELETE
                metodo = 3;
                break;
            default:
                // -1 matches no case below, so no request is sent and the task returns a null id.
                metodo = -1;
                break;
        }

        switch (metodo){
            case 0:
                // Every exception in this branch is discarded. The task then falls through to
                // return resultserver, the id of the entry at index params[3], or null on failure.
                try {
                    //get
                    URL url = new URL(params[0]);
                    HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setRequestProperty("Authorization","Token " + params[1]);

                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    JSONArray jsonArray = new JSONArray(stringBuilder.toString());
                    // params[3] is parsed as a zero-based index, e.g. "0" picks the first object;
                    // a non-number or an index past the end throws and leaves resultserver null.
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
                    urlConnectionSave.setRequestProperty("Authorization","Token " + params[1]);

                    urlConnectionSave.setDoInput(true);
                    urlConnectionSave.setDoOutput(true);

                    List<Pair> postParameterssave = new ArrayList<Pair>();
                    {
                        // place the values in the list as key/value pairs
                        Pair<String, String> getdados = new Pair<String, String>("key", "value");
                        // Body fields follow the params order from index 3 on; a null value makes
                        // getQuery throw when it calls toString, which ends in the empty-id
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
                        // pp_customer_id reads params[15], so a POST needs at least 16 strings;
                        // fewer throws ArrayIndexOutOfBoundsException inside the try and returns
                        // an empty id.
                        postParameterssave.add(new Pair<String, String>("pp_customer_id", params[15]));

                    }

                    OutputStream out2 = urlConnectionSave.getOutputStream();
                    BufferedWriter writer2 = new BufferedWriter(new OutputStreamWriter(out2, "UTF-8"));
                    // getQuery turns the list into one key=value&key=value string, with each key
                    // and value URL-encoded as UTF-8.
                    writer2.write(getQuery(postParameterssave));
                    writer2.flush();
                    writer2.close();
                    // Reading the status sends the written body and waits for the reply. It is
                    // stored before the body is read, so it is set even when the reply later fails
                    // to parse.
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
                    // For a status of 400 or more the getInputStream call above throws, so only a
                    // successful reply reaches this parse; toString turns a numeric id such as 42
                    // into "42".
                    JSONObject jsonObj = new JSONObject(sb.toString());
                    resultserver = jsonObj.get("id").toString();

                } catch (Exception e) {
                    // Failures in the POST, PUT and DELETE branches return an empty id, while a
                    // failed GET returns null.
                    return new FinalResults("");
                }
                break;
            case 2:
                try {
                    //put
                    URL url1 = new URL(params[0]);
                    HttpsURLConnection urlConnectionSave = (HttpsURLConnection) url1.openConnection();
                    urlConnectionSave.setRequestMethod("PUT");
                    urlConnectionSave.setRequestProperty("Authorization","Token " + params[1]);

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
                        // PUT adds id from params[15] and moves pp_customer_id to params[16], so
                        // it needs at least 17 strings.
                        postParameterssave.add(new Pair<String, String>("id", params[15]));
                        postParameterssave.add(new Pair<String, String>("pp_customer_id", params[16]));

                    }

                    OutputStream out2 = urlConnectionSave.getOutputStream();
                    BufferedWriter writer2 = new BufferedWriter(new OutputStreamWriter(out2, "UTF-8"));
                    writer2.write(getQuery(postParameterssave));
                    writer2.flush();
                    writer2.close();
                    // The PUT reply body is never read, so resultserver stays null and a
                    // successful PUT returns a null id; the outcome shows only in
                    // sharedStatusCodeProfile.
                    sharedStatusCodeProfile =urlConnectionSave.getResponseCode();
                    out2.close();

                } catch (Exception e) {
                    return new FinalResults("");
                }

                break;
            case 3:
                try {
                    //DELETE
                    URL url1 = new URL(params[0]);
                    HttpsURLConnection urlConnectionSave = (HttpsURLConnection) url1.openConnection();
                    urlConnectionSave.setRequestMethod("DELETE");
                    urlConnectionSave.setRequestProperty("Authorization","Token " + params[1]);

                    // Reading the status is what sends the DELETE; the value is dropped and a
                    // success returns a null id.
                    urlConnectionSave.getResponseCode();
                } catch (Exception e) {
                    return new FinalResults("");
                }
                break;
        }
        return new FinalResults(resultserver);
    }

    /**
     * Joins the pairs in list order as key=value separated by &, encoding each side with
     * URLEncoder as UTF-8. This turns a space into + and non-ASCII characters into percent-escaped
     * bytes, e.g. (city, "São Paulo") gives city=S%C3%A3o+Paulo. An empty list gives an empty
     * string, and a null key or value throws NullPointerException.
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
     * Does nothing with the result, so the id is only reachable through AsyncTask.get or a
     * subclass that overrides this method.
     */
    @Override
    protected void onPostExecute(CallApiProfile.FinalResults results){
    }

}
