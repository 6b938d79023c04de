/*
 * Runs one backend operation per task execution, chosen by a four-letter code in the second
 * argument. The auth, ticket-creation and availability calls send form-encoded HTTPS requests, the
 * ticket and payment updates send JSON PATCH requests through OkHttp, and the two socket codes
 * open a WebSocket. doInBackground packs what it got into a FinalResults, and onPostExecute then
 * sends a local broadcast on the RECEIVE_JSON action. Static fields hold status codes and the
 * Context captured in onPreExecute, and every task and socket listener shares them. The socket
 * listener relays text frames as broadcasts, sends the partner's location when the server socket
 * answers a ping, and reconnects dropped sockets on a sleep-driven backoff.
 */
package me.automove.partner;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import me.automove.partner.Services.SyncRestarterBroadcastReceiver;
import me.automove.partner.Services.SyncService;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CallAPI extends AsyncTask<String,String,CallAPI.FinalResults> {
    /**
     * HTTP status of the last AUPR request, read from the connection before the body is touched,
     * so it holds the code even when that branch then fails. It is static, so every instance
     * shares it and the last task to write it wins.
     */
    public static int sharedStatuscode = 0;
    /**
     * HTTP status of the last AUTN request, written before the response body is opened, so callers
     * can read it even when the task returns an error.
     */
    public static int sharedStatuscodeAUTN = 0;
    /**
     * HTTP status of the last AUTL request, written before the JSON body is parsed.
     */
    public static int sharedStatuscodeAUTL = 0;
    /**
     * Response message of the last AUPR or AUTN request; both branches overwrite the same field.
     */
    public static String sharedStatusmessage = "";
    /**
     * Static Context used for every local broadcast, including those from socket listeners of
     * earlier tasks, and by startAlarm. It is null until some task has passed through
     * onPreExecute.
     */
    private static Context appContext;
    /**
     * Incremented once per disconnect callback on any socket opened by this task; nothing here
     * resets it.
     */
    public Integer countErrors = 0;
    /**
     * Countdown of 5-second sleeps before the next reconnect attempt in onDisconnected; a negative
     * value triggers an attempt.
     */
    private Integer retryCounter = 1;
    /**
     * Step added to the retry countdown after each reconnect attempt, so the gaps between attempts
     * keep growing; onConnected sets it back to 1.
     */
    private Integer backoffSeconds = 1;


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The socket listener's broadcasts go through the partner screen's context.
        appContext = LoginActivityAdditional.mContext;
    }

    @Override
    protected FinalResults doInBackground(String... operation) {
        // Argument layout common to all codes: [0] is the URL, [1] the operation code and [2] the
        // access token, except that AUPR, AUTN and AUTL put an e-mail address there.
        String url = operation[0];
        String op = operation[1];
        String accessToken = operation[2];
        // These defaults are what the success path returns for any field a branch does not fill
        // in, so most operations report only responseCode and an empty error.
        String token = null;
        String channel = null;
        String error = "";
        String userid = null;
        WebSocket ws = null;
        Integer responseCode = 0;
        JSONObject jsonResponse = null;
        int operationInt = 0;
        // Maps the code to a case number. Any unknown code becomes -1, matches no case below and
        // yields a result with responseCode 0 and everything else null.
        switch(op) {
            case "AUTS":
                operationInt = 1;
                break;
            case "AUTN":
                operationInt = 2;
                break;
            case "AUTC":
                operationInt = 3;
                break;
            case "AUTL":
                operationInt = 4;
                break;
            case "TICO":
                operationInt = 5;
                break;
            case "WSOS":
                operationInt = 7;
                break;
            case "WSOC":
                operationInt = 6;
                break;
            case "AVAW":
                operationInt = 8;
                break;
            case "TICC":
                operationInt = 9;
                break;
            case "PACS":
                operationInt = 10;
                break;
            case "AUPR":
                operationInt = 0;
                break;
            default:
                operationInt = -1;
                break;
        }
        // Every branch catches any exception and returns early with the exception message as
        // error, empty token and channel, and the status read so far (0 if none). The two socket
        // branches report 500 instead.
        switch (operationInt) {
            case 0: // AUPR
                try {
                    // Sends operation[2] as the e-mail field. getResponseCode performs the
                    // request, so both shared fields are set before getInputStream, which throws
                    // for statuses of 400 and above and sends the task to the error path.
                    URL myUrl = new URL(url);
                    HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    List<Pair> nameValuePairs = new ArrayList<Pair>();
                    nameValuePairs.add(new Pair<String, String>("email", operation[2]));
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(buildQueryString(nameValuePairs));
                    writer.flush();
                    writer.close();
                    sharedStatuscode = conn.getResponseCode();
                    sharedStatusmessage = conn.getResponseMessage();
                    responseCode = sharedStatuscode;
                    os.close();
                    conn.connect();
                    new BufferedInputStream(conn.getInputStream());
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, responseCode, null);
                }
                break;
            case 1:// AUTS - Authentication Sync
                try {
                    // Posts the access token together with a fixed code value; only the status
                    // code is returned.
                    URL myUrl = new URL(url);
                    HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    List<Pair> nameValuePairs = new ArrayList<Pair>();
                    nameValuePairs.add(new Pair<String, String>("access_token", accessToken));
                    nameValuePairs.add(new Pair<String, String>("code", "teste"));
                    OutputStream os = null;
                    os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(buildQueryString(nameValuePairs));
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                    responseCode = conn.getResponseCode();
                    new BufferedInputStream(conn.getInputStream());
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, responseCode, null);
                }
                break;
            case 2: // AUTN - Register new user
                try {
                    // operation[2] serves as both username and email, and operation[3] fills both
                    // password fields, so the two always match.
                    URL myUrl = new URL(url);
                    HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    List<Pair> nameValuePairs = new ArrayList<Pair>();
                    nameValuePairs.add(new Pair<String, String>("username", operation[2]));
                    nameValuePairs.add(new Pair<String, String>("password1", operation[3]));
                    nameValuePairs.add(new Pair<String, String>("password2", operation[3]));
                    nameValuePairs.add(new Pair<String, String>("email", operation[2]));
                    OutputStream os = null;
                    os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(buildQueryString(nameValuePairs));
                    writer.flush();
                    writer.close();
                    os.close();
                    sharedStatuscodeAUTN = conn.getResponseCode();
                    sharedStatusmessage = conn.getResponseMessage();
                    conn.connect();
                    responseCode = conn.getResponseCode();
                    new BufferedInputStream(conn.getInputStream());
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, responseCode, null);
                }
                break;
            case 3: // AUTC - Register new customer
                try {
                    // PUT authenticated with "Token " plus operation[2]; operation[3] is used as
                    // both username and email, and [4] and [5] are the first and last names.
                    URL myUrl = new URL(url);
                    HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
                    conn.setRequestMethod("PUT");
                    conn.setRequestProperty("Authorization", "Token " + operation[2]);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    List<Pair> nameValuePairs = new ArrayList<Pair>();
                    nameValuePairs.add(new Pair<String, String>("username", operation[3]));
                    nameValuePairs.add(new Pair<String, String>("first_name", operation[4]));
                    nameValuePairs.add(new Pair<String, String>("last_name", operation[5]));
                    nameValuePairs.add(new Pair<String, String>("email", operation[3]));
                    OutputStream os = null;
                    os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(buildQueryString(nameValuePairs));
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                    responseCode = conn.getResponseCode();
                    new BufferedInputStream(conn.getInputStream());
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, responseCode, null);
                }
                break;
            case 4: // AUTL - Login
                try {
                    // operation[2] is sent as username and email and operation[3] as the password.
                    // On success the body must be JSON with "key" and "id", which become token and
                    // userid.
                    URL myUrl = new URL(url);
                    HttpsURLConnection conn = null;
                    conn = (HttpsURLConnection) myUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    List<Pair> nameValuePairs = new ArrayList<Pair>();
                    nameValuePairs.add(new Pair<String, String>("username", operation[2]));
                    nameValuePairs.add(new Pair<String, String>("password", operation[3]));
                    nameValuePairs.add(new Pair<String, String>("email", operation[2]));
                    OutputStream outputStream = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(outputStream, "UTF-8"));
                    writer.write(buildQueryString(nameValuePairs));
                    writer.flush();
                    writer.close();
                    // Reading the status first means responseCode and sharedStatuscodeAUTL are
                    // already set if the body read or parse below throws.
                    responseCode = conn.getResponseCode();
                    outputStream.close();
                    sharedStatuscodeAUTL = conn.getResponseCode();
                    conn.getResponseMessage();
                    conn.connect();
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String inputStr;
                    // readLine drops line breaks, which leaves a JSON body intact when the lines
                    // are joined.
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);

                    // The whole parsed object is returned as json alongside the extracted token
                    // and id, and a missing "key" or "id" throws and lands in the error path.
                    JSONObject responseRaw = new JSONObject(responseStrBuilder.toString());
                    jsonResponse = responseRaw;
                    token = responseRaw.get("key").toString();
                    userid = responseRaw.get("id").toString();
                } catch (Exception e) {
                    System.out.println("ERROGRAVE");
                    return new FinalResults("", "", e.getMessage(), null, null, responseCode, null);
                }
                break;
            case 5: // TICO - Create ticket
                try {
                    // Authenticated with operation[2]; operation[3] to [7] become the name,
                    // description, origin latitude, longitude and address fields.
                    URL myUrl = new URL(url);
                    HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Authorization", "Token " + operation[2]);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    List<Pair> nameValuePairs = new ArrayList<Pair>();
                    nameValuePairs.add(new Pair<String, String>("name", operation[3]));
                    nameValuePairs.add(new Pair<String, String>("description", operation[4]));
                    nameValuePairs.add(new Pair<String, String>("origin_lat", operation[5]));
                    nameValuePairs.add(new Pair<String, String>("origin_long", operation[6]));
                    nameValuePairs.add(new Pair<String, String>("origin_address", operation[7]));
                    OutputStream os = null;
                    os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(buildQueryString(nameValuePairs));
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                    responseCode = conn.getResponseCode();
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String inputStr;
                    while ((inputStr = streamReader.readLine()) != null)
                        responseStrBuilder.append(inputStr);
                    JSONObject responseRaw = new JSONObject(responseStrBuilder.toString());
                    // The nested links object is reparsed from its string form, and its channel
                    // value is returned for the caller to subscribe to.
                    channel = new JSONObject(responseRaw.get("links").toString()).get("channel").toString();
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, responseCode, null);
                }
                break;
            case 6: // WSOC - Open Client Websocket
                try {
                    // Only the URL in operation[0] is used. Because connect blocks until the
                    // handshake finishes, 200 is reported here only for an open socket.
                    ws = openWebSocket(operation[0]);
                    responseCode = 200;
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, 500, null);
                }
                break;
            case 7: // WSOS - Open Secure Websocket
                try {
                    // Same as WSOC; the two codes differ only in the case number they map to.
                    ws = openWebSocket(operation[0]);
                    responseCode = 200;
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, 500, null);
                }
                break;
            case 8: // AVAW - Availability mark
                try {
                    // Authenticated with operation[2]; operation[3] is not sent. Latitude and
                    // longitude come from [4] and [5].
                    URL myUrl = new URL(url);
                    HttpsURLConnection conn = (HttpsURLConnection) myUrl.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Authorization", "Token " + operation[2]);
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    List<Pair> nameValuePairs = new ArrayList<Pair>();
                    // Coordinates formatted in a comma-decimal locale are normalised, for example
                    // "-23,55" becomes "-23.55".
                    nameValuePairs.add(new Pair<String, String>("origin_lat", operation[4].replace(",",".")));
                    nameValuePairs.add(new Pair<String, String>("origin_long", operation[5].replace(",",".")));
                    OutputStream os = null;
                    os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(buildQueryString(nameValuePairs));
                    writer.flush();
                    writer.close();
                    responseCode = conn.getResponseCode();
                    os.close();
                    // Opening the input stream throws for error statuses, so only 2xx responses
                    // reach the check below.
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    conn.connect();
                    // Only a 201 body is parsed. The returned responseCode is then replaced by
                    // links.status from the body, so a body with status "2" makes the caller see 2
                    // rather than 201.
                    if (responseCode == 201){
                        BufferedReader streamReader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                        StringBuilder responseStrBuilder = new StringBuilder();
                        String inputStr;
                        while ((inputStr = streamReader.readLine()) != null)
                            responseStrBuilder.append(inputStr);
                        JSONObject responseRaw = new JSONObject(responseStrBuilder.toString());
                        JSONObject linksRaw = new JSONObject(responseRaw.get("links").toString());
                        channel = linksRaw.get("channel").toString();
                        responseCode = Integer.valueOf(linksRaw.get("status").toString());
                    }
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, responseCode, null);
                }
                break;
            case 9: // TICC - Close the order ticket
                try {
                    // Array positions used: [2] token, [4] status, [5] partner user, [6] payment
                    // total, [14] date flag, [15] installment value, [16] to [18] payment URL, PDF
                    // and invoice id, and [19] ticket session. At least 16 entries are always
                    // read, and a short array throws and is reported as an error.
                    String dtStart = "";
                    // The stamp is formatted in GMT; the process's default time zone stays.
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT")); // This converts to UTC GMT;
                    SimpleDateFormat sfd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                    sfd.setTimeZone(TimeZone.getTimeZone("GMT"));
                    // The stamp has the shape yyyy-MM-ddTHH:mm:ss in GMT; the fixed ".000000Z"
                    // appended below gives a UTC time with six fractional digits.
                    dtStart = sfd.format(c.getTime());
                    JSONObject postBody = new JSONObject();
                    postBody.put("status", operation[4]);
                    postBody.put("partner_user", operation[5]);
                    // statuses 5 and 6 also send the ticket session
                    if (operation[4].equals("5") || operation[4].equals("6")) {
                        postBody.put("ticket_session", operation[19]);
                    }
                    // "u" stamps the service start, "e" the closing date, with the current time
                    if ("u".equals(operation[14])) {
                        postBody.put("start_service_date", dtStart + ".000000Z");
                    } else if ("e".equals(operation[14])) {
                        postBody.put("closed_date", dtStart + ".000000Z");
                    }
                    // An empty installment value skips all the payment-document fields; when it is
                    // present, pp_invoice_id is sent even if the URL is empty.
                    if (!"".equals(operation[15])) {
                        postBody.put("installment_value", operation[15]);
                        if (!operation[16].equals("") && !operation[16].equals(null)) {
                            postBody.put("pp_url", operation[16]);
                            postBody.put("pp_pdf", operation[17]);
                        }
                        postBody.put("pp_invoice_id", operation[18]);
                    }
                    // An empty payment total is left out of the PATCH body rather than sent as an
                    // empty string.
                    if (!operation[6].equals("")) {
                        postBody.put("payment_total", operation[6]);
                    }
                    // These timeouts (10 s connect, 30 s read, 20 s write) apply to this call
                    // only; PACS uses a client with default settings.
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(10, TimeUnit.SECONDS);
                    builder.readTimeout(30, TimeUnit.SECONDS);//30 seconds
                    builder.writeTimeout(20, TimeUnit.SECONDS);
                    OkHttpClient client = builder.build();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(JSON, postBody.toString());
                    Request request = new Request.Builder().url(url).patch(body)
                            .addHeader("Authorization", "Token " + operation[2])
                            .build();
                    // The call runs synchronously on the task's background thread. Non-2xx
                    // statuses do not throw and are returned as they are, and closing the response
                    // frees the connection without reading the body.
                    Response response = client.newCall(request).execute();
                    responseCode = response.code();
                    response.close();
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, responseCode, null);
                }
                break;
            case 10: // PACS - Partner payment update
                try {
                    // operation[4] and [5] carry the date and status fields, and the token comes
                    // from [2] as in the other branches.
                    JSONObject postBody = new JSONObject();
                    postBody.put("cc_date", operation[4]);
                    postBody.put("cc_status", operation[5]);
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(JSON, postBody.toString());
                    Request request = new Request.Builder().url(url).patch(body)
                            .addHeader("Authorization", "Token " + operation[2])
                            .build();
                    Response response = client.newCall(request).execute();
                    responseCode = response.code();
                    response.close();
                } catch (Exception e) {
                    return new FinalResults("", "", e.getMessage(), null, null, responseCode, null);
                }
                break;
        }
        // Success path: error stays "", and ws is non-null only for the socket codes.
        return new FinalResults(token, channel, error, ws, userid, responseCode, jsonResponse);
    }

    /**
     * Builds an application/x-www-form-urlencoded body by joining UTF-8-encoded name=value pairs
     * with "&". For example ("email","a b@c") gives "email=a+b%40c", and an empty list gives "". A
     * null value fails in toString, and the calling branch reports that as an error.
     */
    private static String buildQueryString(List<Pair> nameValuePairs) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(Pair pair : nameValuePairs){
            if(first) first=false;
            else sb.append("&");
            sb.append(URLEncoder.encode(pair.first.toString(),"UTF-8"));
            sb.append("=");
            sb.append(URLEncoder.encode(pair.second.toString(),"UTF-8"));
        }
        return sb.toString();
    }

    @Override
    protected void onPostExecute(FinalResults finalResults) {
        // here you have to trigger an intent
        System.out.println("intent Received");
        try {
            Intent i = new Intent("me.automove.automoveme.RECEIVE_JSON");
            i.putExtra("json", "teste");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
        } catch (Exception e) {
        }
    }

    /**
     * Non-static inner class, so each result keeps a reference to the task that made it. Fields
     * are public, and the getters return the same values.
     */
    public class FinalResults {
        public String token;
        public String channel;
        public String error;
        public WebSocket ws;
        public String userid;
        public Integer responseCode;
        public JSONObject json;

        public FinalResults(String token, String channel, String error, WebSocket ws, String userid, Integer responseCode, JSONObject json) {
            this.token = token;
            this.channel = channel;
            this.error = error;
            this.ws = ws;
            this.userid = userid;
            this.responseCode = responseCode;
            this.json = json;
        }

        public String getToken() {
            return this.token;
        }

        public String getChannel() {
            return this.channel;
        }

        public String getError() {
            return this.error;
        }

        public WebSocket getWebSocket() {
            return this.ws;
        }

        public String getUserid() {
            return this.userid;
        }

        public Integer getResponseCode() {
            return this.responseCode;
        }

        public JSONObject getJson() {
            return this.json;
        }
    }

    /**
     * Connects with a 30-second timeout and requests the permessage-deflate extension. connect
     * blocks until the handshake completes or throws, and failure goes to the caller's catch. The
     * listener belongs to this task instance, so every socket it opens shares retryCounter,
     * backoffSeconds and countErrors.
     */
    private WebSocket openWebSocket(String... operation) throws IOException, WebSocketException {
        return new WebSocketFactory()
                .setConnectionTimeout(30 * 1000)
                .createSocket(operation[0])
                .addListener(new WebSocketAdapter() {
                    @Override
                    public final void onTextMessage(WebSocket websocket, String message) throws URISyntaxException {
                        Intent i = new Intent("me.automove.automoveme.RECEIVE_JSON");
                        i.putExtra("json", message);
                        LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
                    }

                    @Override
                    public final void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
                        // For the socket registered as the server socket, each pong triggers an
                        // "LPS#" message carrying the partner's latitude, longitude and service
                        // list, then a "PSC" broadcast. Pings then slow to 250 s, so after a
                        // reconnect sets a 1-second interval, the first pong sends the location
                        // and slows the pings back down.
                        if (SyncService.mSigWsServer.equals(websocket)) {
                            JSONObject postObject = new JSONObject();
                            try {
                                // FORMAT_DEGREES gives decimal degrees, and the locale's decimal
                                // comma is replaced, so -23.5 is always sent as "-23.5".
                                postObject.put("lat", Location.convert(LoginActivityAdditional.lat_part, Location.FORMAT_DEGREES).replace(",", "."));
                                postObject.put("long", Location.convert(LoginActivityAdditional.long_part, Location.FORMAT_DEGREES).replace(",", "."));
                                postObject.put("service_list", LoginActivityAdditional.service_list_partner);
                            } catch (JSONException jsonException) {
                            }
                            websocket.sendText("LPS#" + postObject.toString());
                            // send an intent and update the status
                            Intent i = new Intent("me.automove.automoveme.RECEIVE_JSON");
                            i.putExtra("json", "PSC");
                            LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
                            SyncService.mSigWsServer.setPingInterval(250 * 1000L);
                        } else {
                            // A pong from any other socket makes that socket the registered server
                            // socket, after pings on the previous one are stopped.
                            SyncService.mSigWsServer.setPingInterval(0L);
                            SyncService.mSigWsServer = websocket;
                            websocket.flush();
                            SyncService.mSigWsServer.setPingInterval(250 * 1000L);
                            System.out.println("ZZ:" + "pong else");
                        }
                    }

                    @Override
                    public final void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
                        // Restarts the backoff growth at 1 after a successful connection.
                        backoffSeconds=1;
                        retryCounter=-1;
                    }

                    @Override
                    public final void onDisconnected(WebSocket websocket,
                                                     WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame,
                                                     boolean closedByServer) throws Exception {
                        countErrors++;
                        System.out.println("AA:" + "DESCONECTADO:" + websocket.isOpen()+"CLOSED BY:"+closedByServer+"defcon:"+LoginActivityAdditional.defCon);
                        // Reconnection runs only while one of these two flags is set; otherwise
                        // the else branch just decrements the counter.
                        if (LoginActivityAdditional.defCon==true || LoginActivityAdditional.serverActive.equals(true)){
                            retryCounter = 1;
                            // The loop runs on the listener's callback thread and blocks it with
                            // sleeps until a reconnect replaces websocket with an open socket or
                            // the loop breaks. Starting from 1, two 5-second sleeps bring the
                            // counter to -1, so the first attempt comes after 10 s. With
                            // backoffSeconds at 1, a failed attempt sets it to 6 and the counter
                            // to 5, so the next attempt waits 30 s, then 55 s, and each later gap
                            // grows by 25 s.
                            while (!websocket.isOpen()) {
                                if (retryCounter < 0) {
                                    backoffSeconds = backoffSeconds + 5;
                                    retryCounter += backoffSeconds;
                                    try {

                                        // With no server socket registered, the reconnected socket
                                        // becomes it. Pings are reset to 1 s so a pong arrives
                                        // soon and drives the location send in onPongFrame.
                                        if (SyncService.mSigWsServer == null) {
                                            System.out.println("AA:" + "DESCONECTADO:" + websocket.isOpen() + "VVV");
                                            websocket=websocket.recreate().connect();
                                            SyncService.mSigWsServer=websocket;SyncService.mSigWsServer.flush();
                                            SyncService.mSigWsServer.setPingInterval(0L);
                                            SyncService.mSigWsServer.setPingInterval(1000L);
                                        } else if (SyncService.mSigWsServer.equals(websocket)) {
                                            // The registered server socket dropped, so "PSD" is
                                            // broadcast before reconnecting and re-registering the
                                            // new socket.
                                            System.out.println("AA:" + "DESCONECTADO:" + websocket.isOpen() + "UUU");
                                            // send a broadcast to disable the online button at client
                                            try {
                                                Intent i = new Intent("me.automove.automoveme.RECEIVE_JSON");
                                                i.putExtra("json", "PSD");
                                                LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
                                                System.out.println("AA:" + "DESCONECTADO:" + closedByServer);
                                                websocket=websocket.recreate().connect();
                                                SyncService.mSigWsServer=websocket;SyncService.mSigWsServer.flush();
                                                SyncService.mSigWsServer.setPingInterval(0L);
                                                SyncService.mSigWsServer.setPingInterval(1000L);
                                            } catch (Exception e) {

                                            }
                                            if (SyncService.mSigWsServer.equals(websocket)) {
                                                SyncService.mSigWsServer = websocket;
                                            }
                                        } else {
                                            // Stays false when no client socket is registered,
                                            // because the equals call on null throws and is
                                            // caught.
                                            Boolean isClient = false;
                                            try {
                                                isClient = SyncService.mSigWsClient.equals(websocket);
                                            } catch (Exception e) {
                                            }
                                            // While the client flag is set, a dropped client
                                            // socket is reconnected and re-registered. A
                                            // reconnected existing client socket also sends
                                            // "WWP#WPW".
                                            if (LoginActivityAdditional.clientActive.equals(true)) {
                                                if (SyncService.mSigWsClient == null) {
                                                    System.out.println("AAC:" + "DESCONECTADO:" + websocket.isOpen() + "VVV");
                                                    websocket=websocket.recreate().connect();
                                                    SyncService.mSigWsClient=websocket;SyncService.mSigWsClient.flush();
                                                } else if (isClient.equals(true)) {
                                                    System.out.println("AAC:" + "DESCONECTADO:" + websocket.isOpen() + "UUU");
                                                    System.out.println("AAC:" + "DESCONECTADO:" + closedByServer);
                                                    websocket=websocket.recreate().connect();
                                                    SyncService.mSigWsClient=websocket;SyncService.mSigWsClient.flush();
                                                    SyncService.mSigWsClient.sendText("WWP#WPW");
                                                }
                                            } else {
                                                // With the client flag off, a socket that is not the
                                                // client socket is handled as the server socket:
                                                // "PSD" is broadcast, then it is reconnected and
                                                // registered with 1-second pings.
                                                if (isClient.equals(false)) {
                                                    System.out.println("AA:" + "DESCONECTADO:" + websocket.isOpen() + "xxx");
                                                    // send a broadcast to disable the online button at client
                                                    Intent i = new Intent("me.automove.automoveme.RECEIVE_JSON");
                                                    i.putExtra("json", "PSD");
                                                    LocalBroadcastManager.getInstance(appContext).sendBroadcast(i);
                                                    websocket=websocket.recreate().connect();
                                                    SyncService.mSigWsServer=websocket;SyncService.mSigWsServer.flush();
                                                    SyncService.mSigWsServer.setPingInterval(0L);
                                                    SyncService.mSigWsServer.setPingInterval(1000L);
                                                } else {
                                                    // A client socket dropped after its ticket ended
                                                    break;
                                                }
                                            }
                                        }
                                    } catch (Exception exception) {

                                    }
                                } else {
                                    Thread.sleep(5 * 1000);
                                    retryCounter--;
                                    System.out.println("AA:" + "SLEEPING" + String.valueOf(retryCounter));
                                }
                            }
                        }else{
                            System.out.println("AA:" + "DESCONECTADO:" + websocket.isOpen() + "eee");
                            retryCounter--;
                        }
                    }

                })
                .addExtension("permessage-deflate").connect();
    }

    public void startAlarm() {
        // Schedules a broadcast to SyncRestarterBroadcastReceiver every 10 s, starting 1 ms from
        // now, waking the device. Request code and flags are both 0, so repeated calls produce an
        // equal PendingIntent and replace the alarm rather than adding another. appContext must
        // already be set by onPreExecute.
        Intent intent = new Intent(appContext, SyncRestarterBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1,
                10000, pendingIntent);

    }

    /**
     * Returns the more recent of the last GPS and network fixes, or null if neither exists or the
     * lookup throws, for example a SecurityException without location permission.
     */
    public Location getLastBestLocation() {
        Location locationResult = null;
        try {
            LocationManager mLocationManager = (LocationManager) LoginActivityAdditional.mContext.getApplicationContext()
                    .getSystemService(Context.LOCATION_SERVICE);
            ContextCompat.checkSelfPermission(LoginActivityAdditional.mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            Location gpslocation = mLocationManager
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location networkLocation = mLocationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            // the GPS fix wins only when it is strictly newer than the network one
            long gpsTime = gpslocation != null ? gpslocation.getTime() : 0L;
            long networkTime = networkLocation != null ? networkLocation.getTime() : 0L;
            if (0 < gpsTime - networkTime) {
                locationResult = gpslocation;
            } else {
                locationResult = networkLocation;
            }
            return locationResult;
        } catch (Exception e) {
            return null;
        }
    }

}
