/*
 * Posts the incoming-call notification when its alarm fires. onReceive stores the system
 * NotificationManager in the shared static field, then posts notification 0, whose body and two
 * buttons each carry a PendingIntent from openPartnerScreen; the three differ only in request code
 * and in the extras the partner screen reads on start.
 */
package me.automove.partner;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Fired by the alarm that callAlarm sets for an incoming call or an ended ticket. Posts
 * notification 0, which opens the partner screen; its accept and decline actions open it with
 * NOTIFICATION_YES or NOTIFICATION_NO set to "1", which onStart turns into ROK or RNK.
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Kept so the partner screen and the sensor service can cancel notification 0.
     */
    public static NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Set on every alarm, before notify, so a later cancel of notification 0 goes through the
        // manager that posted it.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder n = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo_small)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(context.getString(R.string.notification_text))
                .setAutoCancel(true)
                .setContentIntent(openPartnerScreen(context, 0, "", ""))
                .addAction(0, context.getString(R.string.yes), openPartnerScreen(context, 1, "1", "0"))
                .addAction(0, context.getString(R.string.no), openPartnerScreen(context, 2, "0", "1"));

        // The id is fixed, so a new alarm replaces a notification still showing instead of adding
        // a second one.
        notificationManager.notify(0, n.build());
    }

    // onStart reads NOTIFICATION_YES first, so the decline intent carries it too, as "0".
    private static PendingIntent openPartnerScreen(Context context, int requestCode, String yes, String no) {
        Intent intent = new Intent(context, LoginActivityAdditional.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NOTIFICATION_YES", yes);
        intent.putExtra("NOTIFICATION_NO", no);
        // Request codes 0, 1 and 2 keep the three PendingIntents apart: intents that differ only
        // in extras count as equal, so with one code FLAG_UPDATE_CURRENT would give the body and
        // both buttons the extras written last.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
