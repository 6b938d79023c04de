package me.automove.partner;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;
import com.google.firebase.messaging.FirebaseMessaging;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutionException;
import me.automove.partner.Services.SyncService;

public class LoginActivityAdditional extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        LocationListener, View.OnClickListener {


    private static String apiHost = "api.partner.example";
    public static Context mContext;
    public static boolean defCon = false, defEnd = false;

    public static Double lat_part = null, long_part = null;
    private static String loginCredentials = null;
    private static String userId = "";
    public static String service_list_partner = "";
    public static Location location = null;
    SessionManager sessionManager2 = new SessionManager();


    public static Boolean clientActive = false;


    private Boolean isConnected = true;
    DecimalFormat decimalFormat = null;
    public static AsyncTask<Void, Void, Void> sync_server;

    private String ticketBranch = "";
    private Boolean cancelledByUser = false;

    private String partnerName = "";
    private String partnerMobile = "";
    private String partnerLicense = "";
    private String partnerPpToken = "";
    private String partnerPpAccountId = "";
    private String partnerPpPct = "";
    private String servicePartner = "";
    String currentLat = "0";
    String currentLong = "0";
    public String ticketStage = "";
    private String token="";

    // Closes the current server socket, reloads the partner data and opens a new server connection.
    static void restartServerConnection(LoginActivityAdditional additional) {
        try {
            // Only notification id 0 is cancelled. Any exception here is ignored so the restart
            // continues.
            if (!AlarmReceiver.notificationManager.equals(null)) {
                AlarmReceiver.notificationManager.cancel(0);
            }
        } catch (Exception e) {}
        // Connection and ticket flags are reset before reconnecting, so the new session starts at
        // TOBESTARTED.
        defEnd = false;
        additional.cancelledByUser = false;
        clientActive = false;
        additional.ticketStage = "TOBESTARTED";
        try {
            // These teardown steps share one try, so the first failure (for example, no open
            // socket) skips the rest, including cancelling sync_server. The finally block still
            // reloads data and reconnects.
            SyncService.mSigWsServer.getSocket().close();
            SyncService.mSigWsServer.flush();
            SyncService.mSigWsServer = null;
            sync_server.cancel(true);
            Thread.sleep(200L);
        } catch (Exception e) {
        } finally {
            try {
                // If this read fails, the catch below repeats the whole sequence once. Fields
                // already read keep their values if the retry also fails.
                additional.token = additional.sessionManager2.getPreferences(additional, "token");
                userId = additional.sessionManager2.getPreferences(additional, "userid");
                additional.partnerName = additional.sessionManager2.getPreferences(additional, "name_partner");
                additional.partnerMobile = additional.sessionManager2.getPreferences(additional, "mobile_partner");
                additional.partnerLicense = additional.sessionManager2.getPreferences(additional, "license_partner");
                additional.partnerPpToken = additional.sessionManager2.getPreferences(additional, "pp_token_partner");
                additional.partnerPpAccountId = additional.sessionManager2.getPreferences(additional, "pp_account_id_partner");
                additional.partnerPpPct = additional.sessionManager2.getPreferences(additional, "pp_pct_partner");
                additional.servicePartner = additional.sessionManager2.getPreferences(additional, "service_partner");
                service_list_partner = additional.sessionManager2.getPreferences(additional, "service_list_partner");
                // ticketBranch always mirrors userId after a successful read.
                additional.ticketBranch = userId;
            } catch (Exception e) {
                // one retry on failure
                try {
                    additional.token = additional.sessionManager2.getPreferences(additional, "token");
                    userId = additional.sessionManager2.getPreferences(additional, "userid");
                    additional.partnerName = additional.sessionManager2.getPreferences(additional, "name_partner");
                    additional.partnerMobile = additional.sessionManager2.getPreferences(additional, "mobile_partner");
                    additional.partnerLicense = additional.sessionManager2.getPreferences(additional, "license_partner");
                    additional.partnerPpToken = additional.sessionManager2.getPreferences(additional, "pp_token_partner");
                    additional.partnerPpAccountId = additional.sessionManager2.getPreferences(additional, "pp_account_id_partner");
                    additional.partnerPpPct = additional.sessionManager2.getPreferences(additional, "pp_pct_partner");
                    additional.servicePartner = additional.sessionManager2.getPreferences(additional, "service_partner");
                    service_list_partner = additional.sessionManager2.getPreferences(additional, "service_list_partner");
                    additional.ticketBranch = userId;
                } catch (Exception e1) {}
            } finally {
                try {
                    try {
                        // FORMAT_DEGREES yields decimal degrees using the locale's separator, so
                        // "-23,5505" becomes "-23.5505" for the API. If lat_part or long_part is
                        // null, the exception is swallowed and the previous value (initially "0")
                        // is sent.
                        additional.currentLat = Location.convert(lat_part.doubleValue(), Location.FORMAT_DEGREES).replace(",", ".");
                        additional.currentLong = Location.convert(long_part.doubleValue(), Location.FORMAT_DEGREES).replace(",", ".");
                    } catch (Exception e) {}
                    // get() blocks this thread until the status call finishes. Its interrupt and
                    // execution failures are reported by the catches below.
                    CallAPI.FinalResults results = (CallAPI.FinalResults) new CallAPI()
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            new String[]{"https://" + apiHost + "/api/partneruserstatus/", "AVAW", additional.token,
                            userId, additional.currentLat, additional.currentLong}).get();
                    Thread.sleep(100L);
                    if (results != null) {
                        // Any response code other than "1" marks the partner status "0" and sends
                        // the user back to MainActivity, ending this activity.
                        if (!results.getResponseCode().toString().equals("1")) {
                            defCon = false;
                            additional.sessionManager2.setPreferences(mContext, "status", "0");
                            additional.startActivity(new Intent(additional, MainActivity.class));
                            additional.finish();
                        } else {
                            loginCredentials = results.getChannel();
                            // The channel returned by the status call is used as the address for
                            // the WSOC call, which hands back the server websocket.
                            SyncService.mSigWsServer = ((CallAPI.FinalResults) new CallAPI()
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    new String[]{results.getChannel(), "WSOC", "", "", "", "", ""}).get())
                                    .getWebSocket();
                            Thread.sleep(100L);
                            // The ping interval is set before the sync task receives the socket.
                            SyncService.mSigWsServer.setPingInterval(1000L);
                            defCon = true;
                            // The sync task starts only after defCon is true and the new socket is
                            // in place.
                            sync_server = additional.new SyncTaskServer("LPS", SyncService.mSigWsServer, location,
                                    additional.currentLat, additional.currentLong, service_list_partner)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                            additional.isConnected = true;
                            try {
                                // The topic suffix is the channel text after the last "=" up to
                                // the next ":". For example, "...?id=42:abc" subscribes to
                                // "partner_news_42". If there is no ":", substring throws and no
                                // topic is subscribed.
                                FirebaseMessaging.getInstance()
                                        .subscribeToTopic("partner_news_" + loginCredentials.toString()
                                        .substring(loginCredentials.toString().lastIndexOf("=") + 1)
                                        .substring(0, loginCredentials.toString()
                                        .substring(loginCredentials.toString().lastIndexOf("=") + 1).indexOf(":")));
                            } catch (Exception e) {}
                        }
                    }
                } catch (InterruptedException e) {
                    Toast.makeText(additional, "Ocorreu um erro nos dados enviados", Toast.LENGTH_SHORT).show();
                } catch (ExecutionException e) {
                    Toast.makeText(additional, "N\u00e3o foi poss\u00edvel realizar a solicita\u00e7\u00e3o",
                            Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(additional, "N\u00e3o foi poss\u00edvel pegar a localiza\u00e7\u00e3o atual",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


}
