/*
 * Checks the app's broadcast receivers and the sync alarm. Broadcasts are sent through the
 * application and then the main looper is advanced so receivers run. Effects are read as started
 * activities and services, stored preferences, the network receiver's static status and toasts.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.automove.partner.Services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager();

    /**
     * Sending only queues the broadcast; idling runs the receivers before the caller checks their
     * effects.
     */
    private Intent broadcast(Intent intent) {
        app.sendBroadcast(intent);
        Partner.idle(50);
        return intent;
    }

    @Test
    public void bootOpensThePartnerScreenOfflineAndOtherBroadcastsRestartTheSync() {
        // A nonzero count is stored first so the reset to "0" on boot can be seen.
        session.setPreferences(app, "conectCOunt", "3");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals("0", session.getPreferences(app, "conectCOunt"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivityAdditional.class.getName(), opened.getComponent().getClassName());
        // The screen is opened from a receiver, so it has to carry NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Any broadcast with this action has to start SyncService.
        broadcast(new Intent("me.automove.partner.RestartSensor"));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncAlarmRestartsTheSync() {
        LoginActivityAdditional.callAlarmSync(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The alarm repeats every 120000 ms, that is every 2 minutes.
        assertEquals(120000, alarm.interval);

        // Firing the alarm and idling runs its receiver, which starts the sync service.
        shadowOf(alarms).fireAlarm(alarm);
        Partner.idle(50);
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void networkLossAndReturnAreNoted() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The starting network is kept so it can be restored for the second broadcast.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Both the active network and the broadcast extra report no connection, and the receiver
        // marks the status 0 and warns the partner.
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertEquals(0, LoginActivityAdditional.NetworkStateReceiver.internetStatus);
        assertEquals("Sua conexão com a internet foi perdida!", ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // Once a network is active again the status goes back to 1.
        assertEquals(1, LoginActivityAdditional.NetworkStateReceiver.internetStatus);
    }
}
