/*
 * Keeps a partner's device online with a backend while the service runs. Each start reads the
 * newest last-known location and checks the shared internet flag. One second later it resets the
 * ticket state, loads the saved session values and posts an "AVAW" request with the coordinates;
 * when the reply code is "1", it opens a web socket on the returned channel. A background SyncTask
 * then loops, posting work to the main-thread handler that sends the current position as
 * "command#json" over that socket and, during a ticket, reveals screen controls by distance.
 * Stopping the service cancels that loop and sends a broadcast.
 */
package me.automove.partner.Services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.neovisionaries.ws.client.WebSocket;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import me.automove.partner.AlarmReceiver;
import me.automove.partner.CallAPI;
import me.automove.partner.LoginActivityAdditional;
import me.automove.partner.MainActivity;
import me.automove.partner.R;
import me.automove.partner.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a started, sticky service that cannot be bound. Most state belongs to the instance, but
 * webSocket, defCon and defEnd are static, so other classes share them and they outlive any one
 * instance.
 */
public class SensorService extends Service {
    private Timer timer;
    private TimerTask timerTask;
    public int counter = 0;

    Location lastLocation = null;
    /**
     * Coordinates kept as dot-decimal degree strings; they are sent with the "AVAW" request.
     */
    String latitude = "0";
    String longitude = "0";
    public String bestProvider;
    public LocationManager locationManager;
    public Criteria criteria;
    /**
     * The service is constructed on the main thread, so this handler uses the main looper and
     * runnables that SyncTask posts here may change views.
     */
    Handler handler = new Handler();

    public static String hope = "";
    /**
     * Set true only once a socket is stored after a "1" reply, and false on any other reply;
     * SyncTask measures ticket distances only while it is true.
     */
    public static boolean defCon = false;
    /**
     * While true, SyncTask skips revealing the navigation and close controls; each availability
     * attempt resets it to false.
     */
    public static boolean defEnd = false;
    /**
     * Reset to "TOBESTARTED" on each attempt; when it equals "STARTED" during a distance check,
     * SyncTask switches its command to "THS".
     */
    public String ticketStage = "";

    private String token = "";
    private LoginActivityAdditional.UserLoginTask loginTask = null;
    private AsyncTask<Void, Void, Void> syncTask;
    /**
     * Parsed with Double.parseDouble in SyncTask's distance branch, so these must hold numeric
     * text whenever defCon is true and the command is "LPC" or "THS".
     */
    private String originLatitude = null;
    private String originLongitude = null;
    /**
     * Last position that SyncTask read; a failed read keeps the previous value, and it stays null
     * until the first success.
     */
    private Double currentLatitude = null;
    private Double currentLongitude = null;
    private String destinationLatitude = null;
    private String destinationLongitude = null;
    private String vehicleId = null;
    private String vehiclePlate = null;

    DecimalFormat decimalFormat = null;

    /**
     * Reused on every distance check; only latitude and longitude are ever set, and the
     * constructor strings are provider labels.
     */
    Location originPoint = new Location("point O");
    Location partnerPoint = new Location("point P");
    Location destinationPoint = new Location("point D");
    private String ticketId = "";
    private String ticketNumber = "";
    private String pollInterval = "10";
    private String userId = "";
    private String pickupAddress = "";
    private String dropoffName = "";
    private Boolean ticketAccepted = false;
    private String clientName = "";
    private String clientMobile = "";
    private String partnerName = "";
    private String partnerMobile = "";
    private String partnerLicense = "";
    private String partnerPpToken = "";
    private String partnerPpAccountId = "";
    private String partnerPpPct = "";
    private String partnerService = "";
    private String routeCode = "";
    private String routeName = "";
    private String statusCode = "1";
    private String clientAddress = "";
    private String routeStatus = "";
    private String routeStatusDummy = "";

    /**
     * Cleared at the start of each attempt and then replaced by the socket from the "WSOC" call,
     * so senders reach the latest connection.
     */
    static WebSocket webSocket;
    PowerManager.WakeLock wakeLock = null;
    Context context = null;
    /**
     * Checked only when the delayed ring fires; each attempt resets it to false.
     */
    private Boolean muted = false;

    SessionManager sessionManager = new SessionManager();

    /**
     * Joins the command and its JSON payload in each socket message, for example "LPS#{...}".
     */
    private static String fieldSeparator = "#";
    long lastUpdateTime = 0;

    /**
     * Ignores the context it receives and only logs.
     */
    public SensorService(Context applicationContext) {
        super();
        Log.i("HERE", "here I am!");
    }
    /**
     * Android creates services through this public no-argument constructor.
     */
    public SensorService() {
    }
    /**
     * START_STICKY asks the system to recreate the service after killing it; every start,
     * including such a restart, repeats the location check and the availability attempt.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The toasts and the stored status go through the application's context.
        context = getApplicationContext();
        callSendUpdateLocation();
        return START_STICKY;
    }

    public void startTimer() {
        timer = new Timer();
        initializeTimerTask();
            timer.schedule(timerTask,1000, 1000);
    }

    /**
     * Goes on to the availability attempt only when a latitude could be read and the shared
     * internet flag equals 1; otherwise it shows one toast and stops.
     */
    public void callSendUpdateLocation(){
        // Cleared first, so a null location (which throws below) leaves "" and selects the no-GPS
        // branch.
        latitude = "";
        try {
            // FORMAT_DEGREES output follows the default locale, so a comma separator becomes a
            // dot, for example "-23,5505" becomes "-23.5505".
            latitude = Location.convert(getLastBestLocation().getLatitude(), Location.FORMAT_DEGREES).replace(",", ".");
        } catch (Exception ex) {
            // Ignore errors of any kind
        }

        if (!latitude.equals("")){
            if (LoginActivityAdditional.NetworkStateReceiver.internetStatus == 1) {
                timerDelayAttemptBeAvailable(1000);
            } else {
                try {
                    Toast.makeText(context, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    // Ignore errors of any kind
                }
            }
        } else {
            try {
                Toast.makeText(context, getResources().getString(R.string.no_gps_connection), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                // Ignore errors of any kind
            }
        }
    }

    /**
     * Returns whichever last-known fix is strictly newer and otherwise the network fix. It returns
     * null when neither provider has a fix or when a call throws, for example without permission.
     */
    public Location getLastBestLocation() {
        Location locationGPS = null;
        Location locationNet = null;
        long GPSLocationTime = 0;
        long NetLocationTime = 0;

        try {
            LocationManager mLocationManager = null;
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // The result is not checked; a missing permission ends up in the catch below
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
            locationGPS = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationNet = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (null != locationGPS) {
                GPSLocationTime = locationGPS.getTime();
            }

            if (null != locationNet) {
                NetLocationTime = locationNet.getTime();
            }

            // A GPS fix at 5000 ms and a network fix at 3000 ms give 2000 > 0, so GPS wins. Equal
            // times, or a missing GPS fix (time 0), pick the network fix. A missing network fix
            // (time 0) picks GPS.
            if (0 < GPSLocationTime - NetLocationTime) {
                return locationGPS;
            } else {
                return locationNet;
            }
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs the whole availability attempt after the delay on the looper of the calling thread,
     * which is the main thread when called from onStartCommand. The steps run in order: reset the
     * state, drop the socket, load the session values, read the coordinates, then let the "AVAW"
     * reply choose between connecting and returning the user to MainActivity.
     */
    public void timerDelayAttemptBeAvailable(long time) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Clears per-ticket state so that no ticket, sound or end flag carries over into
                // the new attempt.
                defEnd = false;
                ticketAccepted = false;
                muted = false;
                ticketStage = "TOBESTARTED";

                try {
                    if (!AlarmReceiver.notificationManager.equals(null)) {
                        AlarmReceiver.notificationManager.cancel(0);
                    }
                } catch (Exception ex) {
                    // Ignore errors of any kind
                }

                try {
                    // Dropped before the request, so a failed attempt leaves webSocket null.
                    webSocket = null;
                } catch (Exception ex) {
                    // Ignore errors of any kind
                } finally {
                    try {
                        try {
                            // Reads the values from SessionManager preferences. If the
                            // application-context calls throw, it reads the same keys again
                            // through the context saved in onStartCommand.
                            token = sessionManager.getPreferences(getApplicationContext(), "token");
                            userId = sessionManager.getPreferences(getApplicationContext(), "userid");
                            partnerName = sessionManager.getPreferences(getApplicationContext(), "name_partner");
                            partnerMobile = sessionManager.getPreferences(getApplicationContext(), "mobile_partner");
                            partnerLicense = sessionManager.getPreferences(getApplicationContext(), "license_partner");
                            partnerPpToken = sessionManager.getPreferences(getApplicationContext(), "pp_token_partner");
                            partnerPpAccountId = sessionManager.getPreferences(getApplicationContext(), "pp_account_id_partner");
                            partnerPpPct = sessionManager.getPreferences(getApplicationContext(), "pp_pct_partner");
                            partnerService = sessionManager.getPreferences(getApplicationContext(), "service_partner");
                        } catch (Exception exx) {
                            try {
                                token = sessionManager.getPreferences(context, "token");
                                userId = sessionManager.getPreferences(context, "userid");
                                partnerName = sessionManager.getPreferences(context, "name_partner");
                                partnerMobile = sessionManager.getPreferences(context, "mobile_partner");
                                partnerLicense = sessionManager.getPreferences(context, "license_partner");
                                partnerPpToken = sessionManager.getPreferences(context, "pp_token_partner");
                                partnerPpAccountId = sessionManager.getPreferences(context, "pp_account_id_partner");
                                partnerPpPct = sessionManager.getPreferences(context, "pp_pct_partner");
                                partnerService = sessionManager.getPreferences(context, "service_partner");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        try {
                            try {
                                // If the read fails, the earlier strings stay: latitude keeps the
                                // value from callSendUpdateLocation, and longitude keeps its last
                                // value, which starts as "0".
                                latitude = Location.convert(getLastBestLocation().getLatitude(), Location.FORMAT_DEGREES).replace(",", ".");
                                longitude = Location.convert(getLastBestLocation().getLongitude(), Location.FORMAT_DEGREES).replace(",", ".");
                            } catch (Exception ex) {
                                // Ignore errors of any kind
                            }

                            // get() blocks this thread until the request task finishes. An
                            // interrupt or a failed task reaches the toast handlers below, and a
                            // null result skips both branches.
                            CallAPI.FinalResults results = new CallAPI().execute("https://api.example/api/partneruserstatus/",
                                    "AVAW", token, userId, latitude, longitude).get();

                            Thread.sleep(100);

                            if (results != null) {
                                // Only code "1" leads to the socket. Any other code stores status
                                // "0" and opens MainActivity.
                                if (results.getResponseCode().toString().equals("1")) {
                                    CallAPI.FinalResults resultsWs;
                                    // The reply's channel is passed with the "WSOC" command and
                                    // empty remaining arguments; the returned result carries the
                                    // socket.
                                    resultsWs = new CallAPI().execute(results.getChannel(), "WSOC", "", "", "", "", "").get();
                                    webSocket = resultsWs.getWebSocket();

                                    Thread.sleep(100);

                                    // Sends ping and pong frames every 60000 ms, that is 60 s.
                                    webSocket.setPingInterval(60000);
                                    webSocket.setPongInterval(60000);
                                    defCon = true;

                                    // The loop starts with "LPS", which repeats every 60 s. It
                                    // runs on the pool, so it leaves the serial executor to the
                                    // next start's AVAW request.
                                    syncTask = new SyncTask("LPS", webSocket, lastLocation, latitude, longitude, partnerService);
                                    syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    Thread.sleep(1000);
                                } else {
                                    defCon = false;
                                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                    // service context.
                                    sessionManager.setPreferences(context, "status", "0");

                                    Intent i = new Intent(SensorService.this, MainActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                }
                            }
                        } catch (InterruptedException exe) {
                            try {
                                Toast.makeText(context, "Ocorreu um erro nos dados enviados", Toast.LENGTH_SHORT).show();
                            } catch (Exception eX) {
                                // Ignore errors of any kind
                            }
                        } catch (ExecutionException exe) {
                            try {
                                Toast.makeText(context, "Não foi possível realizar a solicitação", Toast.LENGTH_SHORT).show();
                            } catch (Exception eX) {
                                // Ignore errors of any kind
                            }
                        } catch (Exception ee) {
                            // Ignore errors of any kind
                        }
                    }
                }
                try {
                    // Runs after the nested blocks whatever their outcome, turning on TCP
                    // keep-alive for the underlying socket; when no socket was stored, the null
                    // access is caught here.
                    webSocket.getSocket().setKeepAlive(true);
                } catch (Exception ex) {
                    // Ignore errors of any kind
                }
            }
        }, time);
    }

    /**
     * Plays the raw ring sound once after the delay, unless muted is true when it fires; SyncTask
     * calls it with 30000 ms on its first "LPC" pass.
     */
    public void timerDelayVerifyCancel(long time) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!muted) {
                    MediaPlayer ringtone = null;

                    try {
                        ringtone = MediaPlayer.create(context, R.raw.ring);
                    } catch (Exception ex) {
                        // Ignore errors of any kind
                    }
                    ringtone.start();
                }
            }
        }, time);
    }

    /**
     * Repeats until cancelled. Each pass posts one send to the main-thread handler, then sleeps on
     * the worker thread for a time chosen by the current command: 6 s for "LPC", 10 s for "THS",
     * 60 s for anything else such as "LPS". cancel(true) interrupts the sleep; the exception is
     * swallowed and the loop condition then ends the task.
     */
    public class SyncTask extends AsyncTask<Void, Void, Void> {
        private String command;
        private final String latitudeText;
        private final String longitudeText;
        private final String serviceName;
        private final Location currentLocation;
        public WebSocket mSigWsx;
        /**
         * Limits the delayed ring to one per task: it becomes 1 after the first "LPC" pass.
         */
        private Integer ringCount = 0;

        SyncTask(final String command, WebSocket sigwsx, Location currLocation, String currLat, String currLong, String service) {
            this.command = command;
            this.mSigWsx = sigwsx;
            this.latitudeText = currLat;
            this.longitudeText = currLong;
            this.currentLocation = currLocation;
            this.serviceName = service;
        }

        @Override
        protected Void doInBackground(Void... params) {
            do {
                try {
                    // The body runs later on the main thread, and the worker goes on to its sleep
                    // without waiting for it; a command change made inside therefore takes effect
                    // in later passes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // If the read fails, the previous coordinates stay, so the message
                                // repeats the last known position.
                                currentLatitude = Double.parseDouble(Location.convert(getLastBestLocation().getLatitude(), Location.FORMAT_DEGREES).replace(",", "."));
                                currentLongitude = Double.parseDouble(Location.convert(getLastBestLocation().getLongitude(), Location.FORMAT_DEGREES).replace(",", "."));
                            } catch (Exception ex) {
                                // Ignore errors of any kind
                            }

                            JSONObject jsonForm = new JSONObject();
                            try {
                                jsonForm.put("lat", currentLatitude);
                                jsonForm.put("long", currentLongitude);
                                jsonForm.put("service", serviceName);
                            } catch (JSONException ex) {
                                // Ignore errors of any kind
                            }

                            // Gives a payload such as
                            // {"lat":-23.5505,"long":-46.6333,"service":"..."}.
                            String returnValue = jsonForm.toString();

                            if (defCon && (command.equals("LPC") || command.equals("THS"))) {
                                originPoint.setLatitude(Double.parseDouble(originLatitude));
                                originPoint.setLongitude(Double.parseDouble(originLongitude));
                                partnerPoint.setLatitude(currentLatitude);
                                partnerPoint.setLongitude(currentLongitude);
                                destinationPoint.setLatitude(Double.parseDouble(destinationLatitude));
                                destinationPoint.setLongitude(Double.parseDouble(destinationLongitude));

                                //measure distance in meters
                                float distanceOrigin = partnerPoint.distanceTo(originPoint);
                                float distanceDestiny = partnerPoint.distanceTo(destinationPoint);

                                // Converted to kilometres, so the checks below test for within
                                // 1000 m: 850 m gives 0.85 and passes, 1200 m gives 1.2 and does
                                // not.
                                distanceOrigin /= 1000;
                                distanceDestiny /= 1000;

                                if (!defEnd) {
                                    // The navigation buttons appear once the partner is within 1
                                    // km of the origin.
                                    if (distanceOrigin < 1) {
                                        LoginActivityAdditional.mGoDestinyWaze.setVisibility(View.VISIBLE);
                                        LoginActivityAdditional.mGoDestinyMaps.setVisibility(View.VISIBLE);
                                    }

                                    // The close button and the destination address appear within 1
                                    // km of the destination, but only while mStartedTicket is not
                                    // visible.
                                    if (distanceDestiny < 1 && (LoginActivityAdditional.mStartedTicket.getVisibility() == View.INVISIBLE || LoginActivityAdditional.mStartedTicket.getVisibility() == View.GONE)) {
                                        LoginActivityAdditional.mCloseTicket.setVisibility(View.VISIBLE);
                                        LoginActivityAdditional.address_client_dest.setVisibility(View.VISIBLE);
                                    }
                                }

                                // Once the stage is "STARTED", later passes send "THS" and sleep
                                // 10 s.
                                if (ticketStage.equals("STARTED")) {
                                    command = "THS";
                                }
                            }

                            //verificar o tamanho deste countador de atraso
                            if (ringCount == 0) {
                                if (command.equals("LPC")) {
                                    timerDelayVerifyCancel(30000);
                                    ringCount++;
                                }
                            }

                            try {
                                // Sends through the static webSocket, not mSigWsx, so it uses
                                // whichever socket the latest attempt stored; a null socket or a
                                // failed send is swallowed.
                                webSocket.sendText(command + fieldSeparator + returnValue);
                            } catch (Exception ex){
                                // something went wrong
                            }
                        }
                    });

                    if (command.equals("LPC")) {
                        Thread.sleep(6000);
                    } else {
                        if (command.equals("THS")) {
                            Thread.sleep(10000);
                        } else {
                            Thread.sleep(60000);
                        }
                    }

                } catch (Exception ex) {
                    // something went wrong
                }
            } while(!this.isCancelled());
            return null;
        }

        protected void onPostExecute(final Boolean success) {
            loginTask = null;

            if (success) {
            } else {
            }
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread after cancellation and only clears loginTask.
            loginTask = null;
        }
    }

    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            public void run() {
            }
        };
    }

    /**
     * Cancels and forgets the Timer if one exists. It also cancels the loop with interruption, so
     * a sleeping pass wakes and exits.
     */
    public void stoptimertask() {
        //stop the timer, if it's not already null
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (syncTask != null) {
            syncTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        // Stops the timer and the loop first, then sends a broadcast with the RestartSensor
        // action.
        super.onDestroy();
        Log.i("EXIT", "ondestroy!");
        stoptimertask();

        Intent broadcastIntent = new Intent("me.automove.partner.RestartSensor");
        sendBroadcast(broadcastIntent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
