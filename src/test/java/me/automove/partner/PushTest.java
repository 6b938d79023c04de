/*
 * Simulates push messages arriving at the app's messaging service while the partner screen is
 * online, and checks how each command is handled. Each test first opens the screen and waits for
 * its location report; deliver then starts the service with an Intent whose extras carry the
 * message data. Effects are checked in the Backend's received messages, shown dialogs, posted
 * notifications and started activities.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import me.automove.partner.Services.DefaultFirebaseMessagingService;
import me.automove.partner.Services.SyncService;
import me.automove.partner.standin.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Partner partner;

    @Before
    public void online() throws Exception {
        // Each test starts with the screen open and its server channel connected.
        partner = new Partner().open();
        partner.awaitMessage(Backend.SERVER_CHANNEL, "LPS#");
    }

    @After
    public void close() {
        partner.close();
    }

    /** Android starts the messaging service with the message's data. */
    private static void deliver(String... data) {
        // Arguments alternate key, value; an odd count reads past the end and throws.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // Runs the service as Android would for one incoming message, with start id 1.
        Robolectric.buildService(DefaultFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Notification notification() {
        // Reads the notification posted with id 0, so each later notification replaces the one
        // checked before.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(0);
    }

    @Test
    public void locationRequestAndCallOffer() throws Exception {
        // The current server socket is kept to show the command replaces it.
        Object before = SyncService.mSigWsServer;
        deliver("command", "LPS");
        // The prefix fixes the reported location and service list; substring(4) drops the "LPS#"
        // tag so the rest parses as JSON.
        JSONObject report = new JSONObject(partner.awaitMessage(Backend.SERVER_CHANNEL, "LPS#{\"lat\":-23.5505,\"long\":-46.6333,\"service_list\":\"1,2\",\"partner_info").substring(4));
        assertEquals("V:1, LT:-23.5505, LG:-46.6333", report.getString("partner_info"));
        // A different socket object shows the command reconnected instead of reusing the old one.
        assertNotSame(before, SyncService.mSigWsServer);

        deliver("command", "AFI", "value", "AFI#55#" + Partner.ticket("55", "1"));
        Partner.until(() -> ShadowDialog.getLatestDialog() instanceof RequestDialogClass);
        assertEquals("Novo ticket!", shadowOf(notification()).getContentText());
        // The insistent flag makes the offer's sound repeat until the notification is handled.
        assertTrue((notification().flags & Notification.FLAG_INSISTENT) != 0);
    }

    @Test
    public void alertAndNearbyCall() {
        // The alert's url ends up as the data of the Intent the notification opens.
        deliver("command", "ALT", "title", "Aviso", "message", "Nova tabela de preços", "url", "https://example.com/precos");
        assertEquals("Aviso", shadowOf(notification()).getContentTitle());
        assertEquals(Uri.parse("https://example.com/precos"), shadowOf(notification().contentIntent).getSavedIntent().getData());

        // With the screen closed, the nearby-call command posts a notification and opens the
        // screen again.
        partner.close();
        deliver("command", "NNN");
        assertEquals(partner.screen.getString(R.string.notification_title), shadowOf(notification()).getContentTitle());
        // The connection counter is reset both in preferences and in the static field.
        assertEquals("0", partner.session.getPreferences(partner.screen, "conectCOunt"));
        assertEquals(Integer.valueOf(0), SyncService.conectCOunt);
        Intent reopen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivityAdditional.class.getName(), reopen.getComponent().getClassName());
        // NEW_TASK is required to start an activity from outside one.
        assertTrue((reopen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
