/*
 * Runs a long-lived sticky service that keeps the partner's location current and rings for
 * incoming orders. At creation it registers jsonReceiver for local RECEIVE_JSON broadcasts, loads
 * the saved mobile_partner, and subscribes both the GPS and the network listeners, which copy each
 * fix into LoginActivityAdditional's static lat_part and long_part. When a forwarded order string
 * arrives, the receiver checks its prefix, the static timer flag and its '#' count. It then raises
 * the music volume, plays the ring, fires an immediate alarm through AlarmReceiver and restores
 * the volume when playback completes. Static fields hold the sockets, the timer and the connect
 * counter so other classes can use them without a bound instance, which bound clients reach
 * through RunServiceBinder.
 */
package me.automove.partner.Services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;

import me.automove.partner.AlarmReceiver;
import me.automove.partner.LoginActivityAdditional;
import me.automove.partner.R;
import me.automove.partner.SessionManager;

/**
 * Stay alive background service to connect to the server and receive orders.
 */

public class SyncService extends Service {

    /**
     * The sender in DefaultFirebaseMessagingService and the filter registered in onCreate both use
     * this constant, and orders reach jsonReceiver only while the two match.
     */
    public static final String RECEIVE_JSON = "me.automove.automoveme.RECEIVE_JSON";

    private static final String TAG = SyncService.class.getSimpleName();
    public static WebSocket mSigWsClient;
    /**
     * Server socket shared statically; DefaultFirebaseMessagingService replaces it with a
     * reconnected copy when it handles the LPS command.
     */
    public static WebSocket mSigWsServer;
    private final IBinder binder = new RunServiceBinder();

    /**
     * Reloaded from preferences on every onCreate. The value "000000000" is the only one that lets
     * AFT orders ring.
     */
    public static String mobile_partner = "";


    //Conectcount
    public static Integer conectCOunt = 0;
    /**
     * The timer state is static so that startTimer and isTimerRunning work without a service
     * instance. onCreate resets all three fields, so recreating the service stops the timer.
     */
    private static long timerStartMillis;
    private static long timerStopMillis;
    private static boolean timerRunning;
    public MediaPlayer mp = null;
    SessionManager sessionManager = new SessionManager();
    public static LocationManager mLocationManager = null;
    /**
     * Index 0 is the GPS listener and index 1 the network listener, and onCreate registers them by
     * those indexes.
     */
    ProviderLocationListener[] locationListeners = new ProviderLocationListener[]{
            new ProviderLocationListener(LocationManager.GPS_PROVIDER),
            new ProviderLocationListener(LocationManager.NETWORK_PROVIDER)
    };
    LocalBroadcastManager localBroadcastManager;
    /**
     * Music level saved by setupVolume and restored by the completion listeners.
     */
    int savedVolume;
    AudioManager audioManager;

    private BroadcastReceiver jsonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RECEIVE_JSON)) {
                // Extract data included in the Intent
                String jsonstring = intent.getStringExtra("json");

                // The first three characters name the command. AFI and AIS orders pass for any
                // partner, and AFT passes only when mobile_partner is "000000000". NNN falls to
                // the else branch, and any other prefix is ignored.
                if (jsonstring.substring(0, 3).equals("AFI") || jsonstring.substring(0, 3).equals("AIS") ||
                        (jsonstring.substring(0, 3).equals("AFT") && SyncService.mobile_partner.equals("000000000"))) {

                    // Ringing also needs the timer to be running and exactly two '#' characters:
                    // "AFI#12#x" counts 2 and rings, while "AFI#12" counts 1 and is dropped
                    // silently.
                    if (isTimerRunning() && numCharacters(jsonstring, '#') == 2) {

                        // A third gate: the static serverActive flag must equal true.
                        if (LoginActivityAdditional.serverActive.equals(true)) {

                            // The volume is raised before the player is created, so savedVolume
                            // holds the level from before the ring.
                            setupVolume();

                            try {
                                // create returns null when the sound cannot be prepared. Each
                                // later mp call then throws and is swallowed; callAlarm still runs
                                // because it comes first in its try block, but the completion
                                // listener is never set.
                                mp = MediaPlayer.create(context, R.raw.ring);

                            } catch (Exception ex) {

                            }

                            try {
                                mp.start();
                            } catch (Exception ex2) {

                            }

                            try {
                                // Fires AlarmReceiver at once; see callAlarm.
                                callAlarm();

                                mp.start();

                                // The completion listener puts the music volume back to the level
                                // setupVolume saved, so the raised volume lasts only as long as
                                // the ring, and releases the player.
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp2) {

                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                                        mp2.release();

                                    }
                                });

                            } catch (Exception ex) {

                            }
                        }
                    }
                } else {
                    // NNN rings without the timer, '#' or serverActive checks.
                    if (jsonstring.substring(0, 3).equals("NNN")) {

                        setupVolume();

                        try {
                            mp = MediaPlayer.create(context, R.raw.ring);

                        } catch (Exception ex) {

                        }

                        try {
                            mp.start();
                        } catch (Exception ex2) {

                        }

                        try {
                            callAlarm();

                            mp.start();

                            // Same restore-and-release listener as in the order branch.
                            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp2) {

                                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                                    mp2.release();

                                }
                            });

                        } catch (Exception ex) {

                        }
                    }
                }
            }
        }
    };

    /**
     * Class used for the client Binder.
     */
    public class RunServiceBinder extends Binder {
        /**
         * Lets a bound client call the instance's public methods, such as foreground, background
         * and stopTimer.
         */
        public SyncService getService() {
            // Return this instance of SyncService so clients can call public methods
            return SyncService.this;
        }
    }

    /**
     * Runs once per service instance, before any onStartCommand or onBind.
     */
    @Override
    public void onCreate() {
        Log.v(TAG, "Creating service");
        timerStartMillis = 0;
        timerStopMillis = 0;
        timerRunning = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RECEIVE_JSON);
        // Registered here and unregistered in onDestroy. Without this registration, orders
        // forwarded by the messaging service would reach no receiver.
        localBroadcastManager.registerReceiver(jsonReceiver, intentFilter);
        mobile_partner = sessionManager.getPreferences(this, "mobile_partner");

        // The location manager is kept in a static field and fetched only while that field is
        // null.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(getApplicationContext().LOCATION_SERVICE);
        }

        try {


            // Updates come at most every 1000 ms and only after 10 m of movement. Each provider
            // has its own try, so a missing permission (SecurityException) or an unknown provider
            // (IllegalArgumentException) on one still lets the other register.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, locationListeners[1]);
        } catch (java.lang.SecurityException ex) {

        } catch (IllegalArgumentException ex) {

        }
        try {

            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, locationListeners[0]);
        } catch (java.lang.SecurityException ex) {

        } catch (IllegalArgumentException ex) {

        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; the intent is not read here.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.isLoggable(TAG, Log.VERBOSE);
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.isLoggable(TAG, Log.VERBOSE);

        // Matches the registration in onCreate.
        localBroadcastManager.unregisterReceiver(jsonReceiver);

        if (mLocationManager != null) {
            for (int i = 0; i < locationListeners.length; i++) {
                try {
                    // Each removal has its own try, so a failure on one listener still lets the
                    // other be removed.
                    mLocationManager.removeUpdates(locationListeners[i]);
                } catch (Exception ex) {
                }
            }
        }

    }

    /**
     * Does nothing while the timer is already running, so the first start time is kept. It also
     * sets SensorService.defCon, which stopTimer clears.
     */
    public static void startTimer() {
        if (!timerRunning) {
            timerStartMillis = System.currentTimeMillis();
            timerRunning = true;

            SensorService.defCon = true;
        }
    }

    public void stopTimer() {
        if (timerRunning) {
            timerStopMillis = System.currentTimeMillis();
            timerRunning = false;
            SensorService.defCon = false;

        }
    }

    public static boolean isTimerRunning() {
        return timerRunning;
    }

    /**
     * Returns whole seconds, truncated. If the stop time is later than the start, the stopped span
     * is used: start 10000 and stop 25500 give 15. Otherwise, including while running, it counts
     * up to now; with no start yet, timerStartMillis is 0 and the result is seconds since the
     * epoch.
     */
    public long elapsedTime() {
        if (timerStopMillis > timerStartMillis)
            return (timerStopMillis - timerStartMillis) / 1000;
        else
            return (System.currentTimeMillis() - timerStartMillis) / 1000;
    }

    public void foreground() {

        // Both foreground methods use notification ID 1, so calling one after the other swaps the
        // notification shown.
        startForeground(1, createNotification());

    }

    public void foregroundService() {
        startForeground(1, createNotificationService());
    }

    public void background() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    private final class ProviderLocationListener implements LocationListener {
        Location lastLocation;

        public ProviderLocationListener(String provider) {
            // Starts as an empty Location tagged with the provider name; onLocationChanged copies
            // each fix into it.
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {

            // set copies the fix's fields into the listener's own object. The coordinates are then
            // published to the static fields that the messaging service sends on LPS.
            lastLocation.set(location);
            LoginActivityAdditional.lat_part = lastLocation.getLatitude();
            LoginActivityAdditional.long_part = lastLocation.getLongitude();

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

    /**
     * Counts chr in str with a linear scan; an empty string gives 0.
     */
    public Integer numCharacters(String str, char chr) {
        //Initialize a variable to store the count
        Integer count = 0;
        //Iterate the loop from start to end of the String
        for (int i = 0; i < str.length(); i++) {
            //For each character check if the current character matches with the given character
            if (str.charAt(i) == chr) {
                count++;
            }
        }
        return count; //Return the value
    }

    public Notification createNotification() {

        NotificationCompat.Builder n = new NotificationCompat.Builder(this)
                .setContentTitle("Veloxa Ativo")
                .setContentText("Clique para abrir")
                .setSmallIcon(R.drawable.logo_small);

        // Uses request code 0 and the same target as createNotificationService, so both resolve to
        // one PendingIntent, which FLAG_UPDATE_CURRENT keeps current.
        n.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LoginActivityAdditional.class), PendingIntent.FLAG_UPDATE_CURRENT));

        return n.build();

    }

    /**
     * Schedules AlarmReceiver 1 ms from now with RTC_WAKEUP, so it fires almost at once and can
     * wake the device. The fixed request code 0 and FLAG_UPDATE_CURRENT reuse one PendingIntent,
     * so a new call replaces an alarm that has not fired yet.
     */
    public void callAlarm() {
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);

        PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP,
                1 + System.currentTimeMillis(), pending);
    }

    /**
     * Builds the insistent notification for a call. Its vibration is 0 ms wait, 500 buzz, 250
     * pause, 500 buzz, 250 pause, 1000 buzz, 2500 ms in total, and the light blinks 1000 ms on and
     * 500 ms off.
     */
    public Notification createNotificationService() {

        NotificationCompat.Builder n = new NotificationCompat.Builder(this)
                .setContentTitle("Chamado")
                .setContentText("Clique para aceitar")
                .setSmallIcon(R.drawable.logo_small);

        n.setLights(Color.WHITE, 1000, 500);
        n.setVibrate(new long[]{0, 500, 250, 500, 250, 1000});

        n.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, LoginActivityAdditional.class), PendingIntent.FLAG_UPDATE_CURRENT));

        Notification notification = n.build();
        notification.flags |= Notification.FLAG_INSISTENT;
        return notification;

    }

    /**
     * Returns the stored percentage of the system maximum, truncated: a maximum of 15 with "50"
     * gives 7.5, returned as 7. A missing or non-numeric value prints the exception, stores "80"
     * and uses 80.
     */
    public Integer getDefinedVolume(Integer systemMaxVolume) {

        Double ConfiguredVolume = 100.0;

        try {

            ConfiguredVolume = Double.valueOf(sessionManager.getPreferences(this, "AUDIO_VOLUME"));

        } catch (Exception ex) {
            ex.printStackTrace();

            sessionManager.setPreferences(getApplicationContext(), "AUDIO_VOLUME", "80");
            ConfiguredVolume = 80.00;
        }

        Double Calculate = 0.0;

        Calculate = (systemMaxVolume / 100.00) * ConfiguredVolume;

        return Calculate.intValue();
    }

    /**
     * Reads the current level into savedVolume, then sets the scaled level with no UI flags. A
     * second call before the ring completes saves the already raised level, and the completion
     * listener restores that one.
     */
    public void setupVolume() {
        // set music volume to the configured level, remembering the previous one
        audioManager = (AudioManager) getSystemService(this.AUDIO_SERVICE);

        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getDefinedVolume(audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC)), 0);

    }

}
