package me.automove.partner;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.neovisionaries.ws.client.WebSocket;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import me.automove.partner.Services.SyncService;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivityAdditional extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, LocationListener, View.OnClickListener {

    // UI references.
    private EditText passwordField;
    private String passwordStr;
    // Credentials as "email:password"
    private static final String[] credentials = new String[]{
            "foo@example.com:hello", "bar@example.com:world"
    };
    private static String fieldSeparator = "#";

    public static boolean defCon = false, defEnd = false;
    public static Double lat_part = null, long_part= null;
    private static String loginCredentials = null;
    public static Context mContext;
    public static Switch mAvailableButton = null;
    public static SeekBar mCloseTicket = null, mStartedTicket = null;
    public static TextView address_client_dest = null;
    SessionManager sessionManager2 = new SessionManager();
    Handler handler = new Handler();

    private static String userId="";
    private static final String TAG = LoginActivityAdditional.class.getSimpleName();
    public static String timezoneId = "";
    LocalBroadcastManager localBroadcastManager;
    private String latOrig = null, longOrig = null, latDest = null, longDest = null;
    DecimalFormat decimalFormat = null;
    private String addressDest = "";
    Location originLocation = new Location("point O");
    Location pointP = new Location("point P");
    Location destinationLocation = new Location("point D");
    private String ticketId="", ticketCode="";

    public Integer countSyncMessages = 0;
    Uri contentUri = null;

    String currentLat2 = "0";
    String currentLong2 = "0";

    public String ticketStage = "";

    private Boolean checkLocationAndNetwork(){

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            requestLocationPermission();

            mAvailableButton.setChecked(false);

            return false;
        } else {
            currentLat2 = "";
            currentLong2 = "";

            try {
                currentLat2 = Location.convert(getLastBestLocation().getLatitude(), Location.FORMAT_DEGREES).replace(",",".");
                currentLong2 = Location.convert(getLastBestLocation().getLongitude(), Location.FORMAT_DEGREES).replace(",",".");

                if (currentLat2.equals("") || currentLong2.equals("")){
                    mAvailableButton.setChecked(false);
                    Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_gps_connection), Toast.LENGTH_LONG).show();
                    return false;
                } else {

                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                    Boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                    if (isConnected.equals(true)) {

                        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();

                        int resultCode = availability.isGooglePlayServicesAvailable(this);
                        Boolean api = true;
                        if (resultCode != ConnectionResult.SUCCESS) {
                            if (availability.isUserResolvableError(resultCode)) {
                                availability.getErrorDialog(this, resultCode, 9000).show();
                            }
                            api = false;
                        }

                        if (api.equals(true)) {
                            return true;
                        } else {
                            mAvailableButton.setChecked(false);
                            Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                            return false;
                        }

                    } else {
                        mAvailableButton.setChecked(false);
                        Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            } catch (Exception e) {
                mAvailableButton.setChecked(false);
                Toast.makeText(LoginActivityAdditional.this, getResources().getString(R.string.no_gps_connection), Toast.LENGTH_LONG).show();
                return false;
            }
        }

    }

    public static void trackExperience(String screen, String action){

        if (MIXPANEL_ENABLE.equals("1")) {

            try {
                mMixpanel.identify(userId);
                mMixpanel.getPeople().identify(userId);
            } catch (Exception ignored) { }

            JSONObject properties = new JSONObject();
            String user = "";

            try {

                user = loginCredentials.toString().substring(loginCredentials.toString().lastIndexOf("=") + 1).substring(0, loginCredentials.toString().substring(loginCredentials.toString().lastIndexOf("=") + 1).indexOf(":"));

                properties.put("user", user);
                properties.put("screen", screen);
                properties.put("action", action);
                properties.put("coordinate", getLatOrig() + "," + getLongOrig());
                properties.put("time_value", Calendar.getInstance(TimeZone.getTimeZone(timezoneId)).getTime().toString());
                mMixpanel.track(user + " - " + action, properties);
            } catch (Exception ignored) { }

        }

    }

    public static Double getLatOrig() { return lat_part; }

    public static Double getLongOrig() { return long_part; }

    public static String getTimezone(){
        TimezoneAsyncTask t = new TimezoneAsyncTask();
        String aux = "";

        try {
            aux = t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lat_part.toString(), long_part.toString()).get();
            Thread.sleep(100);
        } catch (InterruptedException | ExecutionException ignored) {
        } catch (Exception ignored) {
        }

        return aux;
    }

    public static class TimezoneAsyncTask extends AsyncTask<String, Integer, String> {

        HttpURLConnection connection = null;
        StringBuilder jsonResults = new StringBuilder();

        Long startTime = System.currentTimeMillis() / 1000;
        String startTimeString = startTime.toString();

        String timeZoneId = "";

        @Override
        protected String doInBackground(String... arg0) {

            JSONObject object = new JSONObject();

            try {
                StringBuilder sb = new StringBuilder("https://maps.googleapis.com/maps/api/timezone/json");
                sb.append("?location=" + URLEncoder.encode(arg0[0] + "," + arg0[1], "utf8"));
                sb.append("&timestamp=" + URLEncoder.encode(startTimeString, "utf8"));
                sb.append("&key=" + URLEncoder.encode("YOUR_GOOGLE_API_KEY", "utf8"));

                URL url = new URL(sb.toString());
                connection = (HttpURLConnection) url.openConnection();
                InputStreamReader in = new InputStreamReader(connection.getInputStream());

                // Load the results into a StringBuilder
                int read;
                char[] buff = new char[1024];
                while ((read = in.read(buff)) != -1) {
                    jsonResults.append(buff, 0, read);
                }
            } catch (MalformedURLException e) {
                return null;
            } catch (IOException e) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            try {
                object = new JSONObject(jsonResults.toString());
                timeZoneId = object.getString("timeZoneId");
            } catch (JSONException ignored) {
                timeZoneId = "America/Sao_Paulo";
            }

            return timeZoneId;
        }
    }

    public static class UIUpdateHandler extends Handler {
        private static final int MESSAGE_TYPE_UPDATE_TIME = 0;
        private static final int UPDATE_RATE_MS = 10000;
        private final WeakReference<LoginActivityAdditional> activityRef;

        public UIUpdateHandler(LoginActivityAdditional activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == MESSAGE_TYPE_UPDATE_TIME) {

                if (!Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "updating time");
                }

                updateTime(activityRef.get());
                sendEmptyMessageDelayed(MESSAGE_TYPE_UPDATE_TIME, UPDATE_RATE_MS);
            }

        }
    }

    public static class NetworkStateReceiver extends BroadcastReceiver {

        public static int internetStatus = 1;

        @Override
        public void onReceive(final Context context, final Intent intent) {

            try {

                Bundle extras = intent.getExtras();

                if (extras != null) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

                    // Check internet connection and update the app's network state
                    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                        // Internet Connection is Present
                        Log.i("NetworkStateReceiver", "Network " + activeNetwork.getTypeName() + " connected");
                        internetStatus = 1;
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        internetStatus = 0;
                        Toast.makeText(context, "Sua conexão com a internet foi perdida!", Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception ignore) {
            }

        }
    }

    public class TriggeredActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            new CustomDialogClass(LoginActivityAdditional.this, "A");
        }
    }

    public class SyncTaskServer extends AsyncTask<Void, Void, Void> {

        public WebSocket mSigWsx;

        private String command;
        private final String currentLat;
        private final String currentLong;
        private final String serviceList;
        private final Location currentLocation;

        private Integer sentCount;

        SyncTaskServer(
                String mCommand,
                WebSocket mSigWs,
                Location mCurrentLocation,
                String mCurrentLat,
                String mCurrentLong,
                String mServiceList) {

            sentCount = 0;

            command = mCommand;
            mSigWsx = mSigWs;
            currentLat = mCurrentLat;
            currentLong = mCurrentLong;
            currentLocation = mCurrentLocation;
            serviceList = mServiceList;

        }

        @Override
        protected Void doInBackground(Void... params) {

            do {
                try {
                    handler.post(new Runnable() {
                        public void run() {

                            JSONObject object = new JSONObject();

                            float diff = 0;
                            float distance = 0;

                            try {

                                object.put("lat", lat_part);
                                object.put("long", long_part);
                                object.put("service_list", serviceList);

                            } catch (JSONException ignored) {
                            }

                            String loc = object.toString();

                            if (defCon) {

                                if (command.equals("LPC") || command.equals("THS")) {

                                    //  VERIFICA A DISTANCIA ENTRE O LOCAL ATUAL E O LOCAL DE COLETA E ENTREGA
                                    originLocation.setLatitude(Double.parseDouble(latOrig));
                                    originLocation.setLongitude(Double.parseDouble(longOrig));
                                    pointP.setLatitude(lat_part);
                                    pointP.setLongitude(long_part);
                                    destinationLocation.setLatitude(Double.parseDouble(latDest));
                                    destinationLocation.setLongitude(Double.parseDouble(longDest));

                                    diff = ((pointP.distanceTo(originLocation)) / 1000); //distancia em KM

                                    distance = ((pointP.distanceTo(destinationLocation)) / 1000); //distancia em KM

                                    if (!defEnd) {

                                        if (diff < 1) {
                                            addressDest.equals("");
                                        }

                                        if (distance < 1 && (mStartedTicket.getVisibility() == View.INVISIBLE || mStartedTicket.getVisibility() == View.GONE)) {

                                            mCloseTicket.setVisibility(View.VISIBLE);
                                            if (!address_client_dest.getText().equals("") && !address_client_dest.getText().equals("null") && !address_client_dest.getText().equals(null)) {
                                                address_client_dest.setVisibility(View.VISIBLE);
                                            }

                                        }

                                    }

                                    if (ticketStage.equals("STARTED")) {
                                        command = "THS";
                                    }
                                }
                            }

                            if (countSyncMessages == 0 && command.equals("LPC")) {
                                // verify cancellation after 30s
                                timerDelayVerifyCancel(30000, ticketId, mContext);
                                countSyncMessages += 1;
                            }


                            try {

                                if (command.equals("LPS")) {

                                    if (sentCount.equals(0)) {
                                        SyncService.mSigWsServer.sendText(command + fieldSeparator + loc);
                                        sentCount += 1;
                                    } else {
                                        SyncService.mSigWsServer.sendText("LPX");
                                    }
                                } else {
                                    SyncService.mSigWsServer.sendText(command + fieldSeparator + loc);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    });

                    if (command.equals("LPC"))
                        Thread.sleep(6000);
                    else if (command.equals("THS"))
                        Thread.sleep(10000);
                    else
                        Thread.sleep(60000);

                } catch (Exception ignored) {
                }
            } while (!isCancelled());

            return null;
        }

        protected void onPostExecute(final Boolean success) {
            clearLoginTask(LoginActivityAdditional.this);
            hideLoginProgress(LoginActivityAdditional.this);
            if (success) {
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            clearLoginTask(LoginActivityAdditional.this);
            hideLoginProgress(LoginActivityAdditional.this);
        }
    }

    public class SyncTaskClient extends AsyncTask<Void, Void, Void> {

        public WebSocket mSigWsx;
        private final Location currentLocation;
        private final String currentLat;
        private final String currentLong;
        private String command;
        private final String serviceList;

        SyncTaskClient(
                String mCommand,
                WebSocket mSigWs,
                Location mCurrentLocation,
                String mCurrentLat,
                String mCurrentLong,
                String mServiceList) {

            command = mCommand;
            mSigWsx = mSigWs;
            currentLat = mCurrentLat;
            currentLong = mCurrentLong;
            currentLocation = mCurrentLocation;
            serviceList = mServiceList;
        }

        @Override
        protected Void doInBackground(Void... params) {

            do {
                try {

                    handler.post(new Runnable() {
                        public void run() {

                            try {
                                lat_part = Double.parseDouble(Location.convert(getLastBestLocation().getLatitude(), Location.FORMAT_DEGREES).replace(",", "."));
                                long_part = Double.parseDouble(Location.convert(getLastBestLocation().getLongitude(), Location.FORMAT_DEGREES).replace(",", "."));
                            } catch (Exception ignored) { }

                            float diff  = 0;
                            float distance = 0;

                            JSONObject object = new JSONObject();

                            try {

                                object.put("lat", lat_part);
                                object.put("long", long_part);
                                object.put("service_list", serviceList);

                            } catch (JSONException ignored) {
                            }

                            String loc = object.toString();

                            if (defCon) {

                                if (command.equals("LPC") || command.equals("THS")) {

                                    //  VERIFICA A DISTANCIA ENTRE O LOCAL ATUAL E O LOCAL DE COLETA E ENTREGA
                                    originLocation.setLatitude(Double.parseDouble(latOrig));
                                    originLocation.setLongitude(Double.parseDouble(longOrig));
                                    pointP.setLatitude(lat_part);
                                    pointP.setLongitude(long_part);
                                    destinationLocation.setLatitude(Double.parseDouble(latDest));
                                    destinationLocation.setLongitude(Double.parseDouble(longDest));

                                    diff = ((pointP.distanceTo(originLocation)) / 1000); //distancia em KM

                                    distance = ((pointP.distanceTo(destinationLocation)) / 1000); //distancia em KM

                                    if (!defEnd) {

                                        if (diff < 1) {
                                            addressDest.equals("");
                                        }

                                        if (distance < 1 && (mStartedTicket.getVisibility() == View.INVISIBLE || mStartedTicket.getVisibility() == View.GONE)) {

                                            mCloseTicket.setVisibility(View.VISIBLE);

                                            if (!address_client_dest.getText().equals("") && !address_client_dest.getText().equals("null") && !address_client_dest.getText().equals(null)) {
                                                address_client_dest.setVisibility(View.VISIBLE);
                                            }


                                        }
                                    }

                                    if (ticketStage.equals("STARTED")) {
                                        command = "THS";
                                    }
                                }
                            }

                            if (countSyncMessages == 0 && command.equals("LPC")) {
                                // verify cancellation after 30s
                                timerDelayVerifyCancel(30000, ticketId, mContext);
                                countSyncMessages += 1;
                            }

                            try {
                                SyncService.mSigWsClient.sendText(command + fieldSeparator + loc);

                            } catch (Exception ignored) {
                            }
                        }
                    });

                    if (command.equals("LPC"))
                        Thread.sleep(6000);
                    else if (command.equals("THS")) {
                        Thread.sleep(10000);
                    } else
                        Thread.sleep(60000);

                } catch (Exception ignored) {
                }
            } while (!isCancelled());

            return null;
        }

        protected void onPostExecute(final Boolean success) {
            clearLoginTask(LoginActivityAdditional.this);
            hideLoginProgress(LoginActivityAdditional.this);
            if (success) {
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            clearLoginTask(LoginActivityAdditional.this);
            hideLoginProgress(LoginActivityAdditional.this);
        }
    }

    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private String username;
        private String password;

        LoginActivityAdditional activity;

        @Override
        protected Boolean doInBackground(Void... params) {

            for (String credential : credentials) {
                String[] pieces = credential.split(":");
                if (pieces[0].equals(username)) {
                    // Account exists, return true if the password matches.
                    return pieces[1].equals(password);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            clearLoginTask(activity);
            hideLoginProgress(activity);
            if (success) {
                activity.finish();
            } else {
                activity.passwordField.setError(activity.getString(R.string.error_incorrect_password));
                activity.passwordField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            clearLoginTask(activity);
            hideLoginProgress(activity);
        }
    }

    private interface EmailQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };
    }
}
