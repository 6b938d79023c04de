/*
 * Handles incoming push messages by switching on the "command" entry of the data payload. "LPS"
 * reconnects the shared SyncService server socket and sends back the partner's coordinates,
 * service list and info as JSON. "AFI", "AFT" and "AIS" forward the "value" entry to SyncService's
 * local receiver, ring, and post an insistent notification that reopens the login activity. "ALT"
 * posts a notification with the sent title and message that opens the sent URL, and "NNN" resets
 * the connect counter, brings the login activity up if it is inactive and posts an alert. Several
 * branches read static fields of LoginActivityAdditional, including mContext, and a failure in any
 * branch is caught and printed by the outer catch.
 */
package me.automove.partner.Services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.neovisionaries.ws.client.WebSocketException;

import java.util.Map;

import me.automove.partner.LoginActivityAdditional;
import me.automove.partner.R;
import me.automove.partner.SessionManager;

import org.json.JSONObject;

/**
 * Each instance holds its own audio manager and saved volume level. The session manager reads the
 * stored volume percentage and writes the persisted connect counter.
 */
public class DefaultFirebaseMessagingService extends FirebaseMessagingService {

    public MediaPlayer mp = null;
    SessionManager sessionManager = new SessionManager();
    AudioManager audioManager;
    /**
     * Music stream level read by setupVolume just before it raises the volume.
     */
    int previousVolume;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) throws Error {

        try {
            Map<String, String> data = remoteMessage.getData();


            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {

                // LPS replies over the server socket with the coordinates and lists that other
                // classes keep in static fields of LoginActivityAdditional.
                if ((data.get("command").equals("LPS"))) {

                    JSONObject values = new JSONObject();

                    String partner_info = LoginActivityAdditional.setPartnerInfo();
                    // If a put throws, the keys after it are left out and the partial object is
                    // still sent below.
                    try {
                        values.put("lat", LoginActivityAdditional.lat_part);
                        values.put("long", LoginActivityAdditional.long_part);
                        values.put("service_list", LoginActivityAdditional.service_list_partner);
                        values.put("partner_info", partner_info);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    String json = values.toString();

                    try {

                        // recreate builds a fresh socket with the old one's settings, and connect
                        // blocks until the handshake completes. Assigning the result back to the
                        // static field lets every other user of SyncService.mSigWsServer see the
                        // new connection. Any failure, including a null field, is swallowed, so no
                        // reply goes out and nothing is retried.
                        SyncService.mSigWsServer = SyncService.mSigWsServer.recreate().connect();
                        // The text sent is the command, a '#' separator, then the JSON string.
                        SyncService.mSigWsServer.sendText("LPS#" + json);
                    } catch (WebSocketException e) {

                    } catch (Exception ex) {

                    }
                } else if ((data.get("command").equals("AFI")) || (data.get("command").equals("AFT"))
                        || (data.get("command").equals("AIS"))) {

                    Intent intent = new Intent(this, LoginActivityAdditional.class);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("NOTIFICATION", "1");

                    PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_ONE_SHOT);

                    // The "value" entry is forwarded unchanged to SyncService's local receiver,
                    // which rings only if its first three characters and its '#' count pass that
                    // receiver's checks. LocalBroadcastManager delivers within this process only,
                    // and getInstance needs a non-null context, so a null
                    // LoginActivityAdditional.mContext ends this branch through the outer catch.
                    Intent i = new Intent(SyncService.RECEIVE_JSON);
                    i.putExtra("json", data.get("value"));
                    LocalBroadcastManager.getInstance(LoginActivityAdditional.mContext).sendBroadcast(i);

                    final Intent myIntent = new Intent(this, SyncService.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // The volume is raised here, before the ring starts, so the sound plays at the
                    // configured percentage of the music stream maximum.
                    setupVolume();

                    try {
                        // create returns null if the sound cannot be prepared, and start then
                        // throws. The catch keeps that failure from skipping the notification
                        // below.
                        MediaPlayer.create(LoginActivityAdditional.mContext, R.raw.ring).start();

                    } catch (Exception ex) {

                    }

                    Intent notificationIntent = new Intent(this, LoginActivityAdditional.class);
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    notificationIntent.putExtra("NOTIFICATION", "1");

                    // FLAG_ONE_SHOT makes this PendingIntent usable only once.
                    PendingIntent pIntent2 = PendingIntent.getActivity(this, 0, notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT);

                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder n = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logo_small)
                            .setContentTitle("NOTO TICKET - VELOXA")
                            .setContentText("Novo ticket!")
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setContentIntent(pIntent2);

                    // The light blinks 1000 ms on and 500 ms off. The vibration alternates wait
                    // and buzz: 0 ms wait, 500 buzz, 250 pause, 500 buzz, 1250 ms in total.
                    n.setLights(Color.WHITE, 1000, 500);
                    n.setVibrate(new long[]{0, 500, 250, 500});


                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Notification notification = n.build();
                    // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
                    // notification window is opened.
                    notification.flags |= Notification.FLAG_INSISTENT;
                    // All three posting branches use notification ID 0, so a new alert replaces
                    // whichever one is showing instead of adding another.
                    notificationManager.notify(0, notification);

                } else if ((data.get("command").equals("ALT"))) {

                    String title = data.get("title");
                    String message = data.get("message");
                    // A missing "url" makes Uri.parse throw. The outer catch then ends the branch
                    // after the ring has started and before any notification is posted.
                    String URL = data.get("url");

                    setupVolume();

                    MediaPlayer player = null;
                    try {
                        // A failed create or start is swallowed here, just as in the order branch.
                        player = MediaPlayer.create(LoginActivityAdditional.mContext, R.raw.ring);
                        player.start();
                    } catch (Exception ex) {

                    }

                    // With ACTION_VIEW, whichever installed app handles the URL's scheme opens it
                    // when the notification is tapped.
                    Intent notificationIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(URL));

                    android.app.PendingIntent contentIntent = android.app.PendingIntent.getActivity(this, 0,
                            notificationIntent, android.app.PendingIntent.FLAG_ONE_SHOT);

                    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder n = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.logo_small)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setSound(sound)
                            .setContentIntent(contentIntent);

                    n.setLights(Color.WHITE, 1000, 500);
                    n.setVibrate(new long[]{0, 500, 250, 500});

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    Notification notification = n.build();
                    notification.flags |= Notification.FLAG_INSISTENT;
                    notificationManager.notify(0, notification);

                } else if ((data.get("command").equals("NNN"))) {

                    try {
                        // The static counter and its persisted copy are both reset, as the boot
                        // receiver does, so the in-memory value and the stored string "0" agree.
                        SyncService.conectCOunt = 0;
                        sessionManager.setPreferences(LoginActivityAdditional.mContext, "conectCOunt", "0");

                        // The activity is launched only when its static active flag is false.
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is
                        // not an Activity.
                        if (!LoginActivityAdditional.active) {
                            Intent intentMain = new Intent(LoginActivityAdditional.mContext,
                                    LoginActivityAdditional.class);
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            LoginActivityAdditional.mContext.startActivity(intentMain);

                        }

                        Intent notificationIntent = new Intent(LoginActivityAdditional.mContext, LoginActivityAdditional.class);
                        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        notificationIntent.putExtra("NOTIFICATION", "1");

                        // use System.currentTimeMillis() to have a unique ID for the pending intent
                        PendingIntent intent = PendingIntent.getActivity(LoginActivityAdditional.mContext, (int) System.currentTimeMillis(), notificationIntent, 0);

                        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        // This branch builds everything from LoginActivityAdditional.mContext
                        // rather than from the service, so a null mContext throws into the local
                        // catch below.
                        NotificationCompat.Builder n = new NotificationCompat.Builder(LoginActivityAdditional.mContext)
                                .setSmallIcon(R.drawable.logo_small)
                                .setContentTitle(LoginActivityAdditional.mContext.getString(R.string.notification_title))
                                .setContentText(LoginActivityAdditional.mContext.getString(R.string.notification_text))
                                .setAutoCancel(true)
                                .setSound(sound)
                                .setContentIntent(intent);

                        n.setLights(Color.WHITE, 1000, 500);
                        // Ten entries alternate wait and buzz, 5800 ms in total:
                        // 0+500+250+500+250+1000+100+1000+200+2000.
                        n.setVibrate(new long[]{0, 500, 250, 500, 250, 1000, 100, 1000, 200, 2000});

                        NotificationManager notificationManager =
                                (NotificationManager) LoginActivityAdditional.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

                        Notification notification = n.build();
                        notification.flags |= Notification.FLAG_INSISTENT;
                        notificationManager.notify(0, notification);

                    } catch (Exception ex) {
                        // Unlike the other branches, failures here are reported through
                        // trackExperience with the exception message instead of only being
                        // printed.
                        LoginActivityAdditional.trackExperience("Parceiro Alerta", "Erro:" + ex.getMessage());
                    }

                }
            }

            remoteMessage.getNotification();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void timerDelayAlert(long time) {
        // new Handler() binds to the calling thread's Looper, and the Runnable runs there after
        // time milliseconds. On a thread without a Looper, the constructor throws.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, time);
    }

    /**
     * Reads the current music level into previousVolume first, then sets the level from
     * getDefinedVolume with flag 0, so no volume UI or sound goes with the change. For example, a
     * stream maximum of 15 and a stored percentage of 80 give a new level of 12.
     */
    public void setupVolume() {
        // set music volume to the configured level, remembering the previous one
        audioManager = (AudioManager) getSystemService(this.AUDIO_SERVICE);

        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, getDefinedVolume(audioManager.getStreamMaxVolume(audioManager.STREAM_MUSIC)), 0);

    }

    /**
     * Scales the system maximum by the stored percentage and truncates the result. The division by
     * 100.00 is done in double, so nothing is rounded before the multiply: a maximum of 15 with
     * "33" gives 0.15 × 33 = 4.95, returned as 4. A missing or non-numeric preference makes
     * Double.valueOf throw; the catch then stores "80" and uses 80, so later calls read that
     * value.
     */
    public Integer getDefinedVolume(Integer systemMaxVolume) {


        Double ConfiguredVolume = 100.0;

        try {

            ConfiguredVolume = Double.valueOf(sessionManager.getPreferences(this, "AUDIO_VOLUME"));

        } catch (Exception ex) {

            sessionManager.setPreferences(getApplicationContext(), "AUDIO_VOLUME", "80");
            ConfiguredVolume = 80.00;
        }

        Double Calculate = 0.0;

        Calculate = (systemMaxVolume / 100.00) * ConfiguredVolume;

        return Calculate.intValue();
    }


}
