/*
 * Restarts the app's background work when a broadcast arrives. After boot it resets the connect
 * counter in memory and in preferences and opens the login activity in a new task. Any other
 * action starts SyncService. Exceptions are swallowed, and the log line is written for every
 * broadcast, whatever its action.
 */
package me.automove.partner.Services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import me.automove.partner.LoginActivityAdditional;
import me.automove.partner.SessionManager;

public class SyncRestarterBroadcastReceiver extends BroadcastReceiver {

    SessionManager sessionManager = new SessionManager();

    @Override
    public void onReceive(Context context, Intent intent) {

        try {

            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

                SyncService.conectCOunt = 0;
                sessionManager.setPreferences(context, "conectCOunt", "0");

                Intent intentMain = new Intent(context, LoginActivityAdditional.class);
                intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentMain);

            } else {
                context.startService(new Intent(context, SyncService.class));
            }

        } catch (Exception e) {
        }

        Log.i(SyncRestarterBroadcastReceiver.class.getSimpleName(), "Service Stops! ");
    }

}
