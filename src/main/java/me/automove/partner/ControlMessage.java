/*
 * Sends a control command over a WebSocket on a background thread and reports through local
 * broadcasts on the RECEIVE_JSON action. For "WSOC" it joins command and message as
 * "command#message", sets a stored preference named after the command to "0", and polls that
 * preference until it reads "1" or a retry budget runs out. Nothing in this class sets it to "1".
 * For "WSOR" it sends the bare command without waiting. With either action, an "FSC" command ends
 * by cancelling the customer sync task and tearing down the SyncService signalling client. The
 * static context set here is reused by the broadcast in onPostExecute.
 */
package me.automove.partner;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.neovisionaries.ws.client.WebSocket;

import me.automove.partner.Services.SyncService;

import org.json.JSONObject;

public class ControlMessage extends AsyncTask<ControlTaskParams, String, ControlMessage.FinalResults> {

    /**
     * Static, so every instance shares it and the last task to start decides which context the
     * broadcasts use.
     */
    private static Context context;
    SessionManager sessionManager = new SessionManager();

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected FinalResults doInBackground(ControlTaskParams... params) {

        FinalResults finalresults;
        Integer counter;
        Integer kcounter;
        // Only the first parameter object is read; any further ones are ignored.
        String action = params[0].action;
        WebSocket mWebSocket = null;
        context = params[0].context;

        // An action other than "WSOC" or "WSOR" sends nothing and returns the success result with
        // a null socket.
        switch (action) {
            case "WSOC":
                try {

                    mWebSocket = params[0].socket;

                    Context mycontext = params[0].context;

                    // Resetting the flag before sending keeps a "1" left by an earlier send from
                    // ending the wait at once.
                    sessionManager.setPreferences(mycontext,
                            params[0].command, "0");

                    mWebSocket.sendText(
                            params[0].command + "#" + params[0].message);

                   counter = 0;
                   kcounter = 300;

                    // Wait until the command is acknowledged ("1") or the counter runs out
                    while ((sessionManager.getPreferences(mycontext,
                            params[0].command).equals("1") == false) && (counter < kcounter)) {
                        // The sleep grows by 1 ms per pass. Other commands stop at counter 300,
                        // about 75 s in total. FSC goes 0, 1, 2, 3, 103, 203, 303, about 0.9 s.
                        Thread.sleep(counter + 100);
                        // After the third pass, RCt is resent on every pass until it is
                        // acknowledged or the passes run out.
                        if(counter > 2 && params[0].command.equals("RCt")){
                            mWebSocket.sendText(
                                    params[0].command + "#" + params[0].message);
                        }
                        // The last pass tells the screen the command went unanswered.
                        if (counter >= kcounter - 1 && sessionManager.getPreferences(mycontext,
                                params[0].command).equals("0")) {

                            Intent intent = new Intent("me.automove.automoveme.RECEIVE_JSON");
                            intent.putExtra("json", "TRF#");
                            LocalBroadcastManager.getInstance(ControlMessage.context)
                                    .sendBroadcast(intent);
                        }
                        if (counter > 2 && params[0].command.equals("FSC")) {
                            counter = counter + 100;
                        } else {
                            counter++;
                        }
                    }
                } catch (Exception ex) {

                    finalresults = new FinalResults("",
                            "", "", ex.getMessage(),
                            null, null, null, null);
                    return finalresults;

                } finally {

                    // Runs on both the success and the error path, so an FSC command always
                    // attempts the teardown.
                    if (params[0].command.equals("FSC")) {
                        // Each failure is swallowed, so a missing sync task cannot stop the socket
                        // teardown in the next block.
                        try {
                            Thread.sleep(100);
                            LoginActivityAdditional.sync_customer.cancel(true);
                            Thread.sleep(200);
                        } catch (Exception ex) {
                        }
                        // Keep-alive is switched off before disconnecting, and the shared client
                        // is cleared so later code sees no client.
                        try {
                            LoginActivityAdditional.defCon = false;
                            SyncService.mSigWsClient.getSocket().setKeepAlive(false);
                            SyncService.mSigWsClient.disconnect();
                            SyncService.mSigWsClient = null;
                        } catch (Exception ex) {
                        }
                    }
                }
                break;
            case "WSOR":
                try {
                    mWebSocket = params[0].socket;
                    mWebSocket.sendText(
                            params[0].command);

                } catch (Exception ex) {

                    finalresults = new FinalResults("",
                            "", "", ex.getMessage(),
                            null, null, null, null);
                    return finalresults;

                } finally {

                    if (params[0].command.equals("FSC")) {
                        try {
                            Thread.sleep(100);
                            LoginActivityAdditional.sync_customer.cancel(true);
                            Thread.sleep(200);
                        } catch (Exception ex) {
                        }
                        try {
                            LoginActivityAdditional.defCon = false;
                            SyncService.mSigWsClient.getSocket().setKeepAlive(false);
                            SyncService.mSigWsClient.disconnect();
                            SyncService.mSigWsClient = null;
                        } catch (Exception ex) {
                        }
                    }
                }
                break;
        }

        // Success carries an empty error string and the socket used; every other field stays null.
        finalresults =
                new ControlMessage.FinalResults(
                        null,
                        null,
                        null, "",
                        mWebSocket,
                        null,
                        null,
                        null);

        return finalresults;
    }


    /**
     * The result is ignored; a fixed "teste" payload is broadcast, and any failure, such as a null
     * static context, is swallowed.
     */
    @Override
    protected void onPostExecute(FinalResults JSON) {

        try {

            Intent intent = new Intent("me.automove.automoveme.RECEIVE_JSON");
            intent.putExtra("json", "teste");
            LocalBroadcastManager.getInstance(ControlMessage.context)
                    .sendBroadcast(intent);
        } catch (Exception ex) {
        }
    }

    /**
     * Inner, not static, so instances can only be created through a ControlMessage.
     */
    public class FinalResults {

        public String id;
        public String token;
        public String channel;
        public String error;
        public WebSocket ws;
        public String userid;
        public Integer responseCode;
        public JSONObject json;

        public FinalResults(String id,
                            String token,
                            String channel,
                            String error,
                            WebSocket wbs,
                            String userid,
                            Integer rspcode,
                            JSONObject json) {
            this.id = id;
            this.token = token;
            this.channel = channel;
            this.error = error;
            this.ws = wbs;
            this.userid = userid;
            this.responseCode = rspcode;
            this.json = json;
        }

        public String getId() {
            return id;
        }

        public String getToken() {
            return token;
        }

        public String getChannel() {
            return channel;
        }

        public String getError() {
            return error;
        }

        public WebSocket getWebSocket() {
            return ws;
        }

        public String getUserid() {
            return userid;
        }

        public Integer getResponseCode() {
            return responseCode;
        }

        public JSONObject getJson() {
            return json;
        }
    }
}
