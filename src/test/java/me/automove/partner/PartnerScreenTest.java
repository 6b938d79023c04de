/*
 * Checks the partner screen's behaviour against server messages, permission results, navigation
 * buttons, ticket recovery and the online switch. Each test gets a fresh Partner, so app statics
 * and the Backend start clean, and the screen is torn down afterwards. Most tests first wait for
 * the screen's location report on the server channel, which shows the server socket is connected
 * before anything is pushed. Dialogs and toasts are read through Robolectric shadows.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

import me.automove.partner.standin.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PartnerScreenTest {

    private Partner partner;

    /**
     * A new Partner per test resets the statics and starts a new Backend.
     */
    @Before
    public void setUp() throws Exception {
        partner = new Partner();
    }

    /**
     * Without closing, the screen would stay subscribed and handle messages meant for the next
     * test.
     */
    @After
    public void close() {
        partner.close();
    }

    /**
     * Reads the dialog's standard message view, which only exists once the dialog is shown;
     * awaitDialog ensures that.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private AlertDialog awaitDialog() {
        return Partner.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
    }

    /**
     * A refused availability has to end with the screen finishing, the stored status set to "0"
     * and the login screen started.
     */
    @Test
    public void availabilityRefusedLogsThePartnerOut() {
        partner.backend.availabilityStatus = 0;
        partner.open();

        Partner.until(() -> partner.screen.isFinishing());
        assertEquals("0", partner.session.getPreferences(partner.screen, "status"));
        assertEquals(MainActivity.class.getName(), shadowOf(partner.screen.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverMessagesChangeTheScreen() {
        // Waiting for the location report proves the server channel is live before any message is
        // pushed.
        partner.open().awaitMessage(Backend.SERVER_CHANNEL, "LPS#");

        partner.backend.push(Backend.SERVER_CHANNEL, "PSD");
        // The button's text colour is the visible effect of each status message, so the test waits
        // on it.
        Partner.until(() -> LoginActivityAdditional.mAvailableButton.getCurrentTextColor() == Color.RED);
        partner.backend.push(Backend.SERVER_CHANNEL, "PSC");
        Partner.until(() -> LoginActivityAdditional.mAvailableButton.getCurrentTextColor() == Color.rgb(0, 128, 0));

        partner.backend.push(Backend.SERVER_CHANNEL, "NNN");
        Partner.until(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("Chamada próxima"));

        // The flag is cleared first so the test can only pass if the pushed message sets it again.
        LoginActivityAdditional.serverActive = false;
        partner.backend.push(Backend.SERVER_CHANNEL, "BCO");
        Partner.until(() -> LoginActivityAdditional.serverActive);

        partner.backend.push(Backend.SERVER_CHANNEL, "LPCOK");
        Partner.until(() -> LoginActivityAdditional.clientActive);

        // An unrecognised transfer message ends in the generic error dialog.
        partner.backend.push(Backend.SERVER_CHANNEL, "TRF#");
        assertEquals(partner.screen.getString(R.string.error_default), message(awaitDialog()));
    }

    @Test
    public void navigationButtonsAndTheClientAnswers() throws Exception {
        partner.open().awaitMessage(Backend.SERVER_CHANNEL, "LPS#");
        // The ticket's fixed coordinates let the exact navigation URIs below be predicted.
        partner.onTicket("55");

        partner.screen.findViewById(R.id.go_client_waze).performClick();
        // Origin navigation is built from the ticket's lat_orig and long_orig.
        assertEquals(Uri.parse("waze://?ll=-23.5510,-46.6340&navigate=yes"), shadowOf(partner.screen).getNextStartedActivity().getData());
        partner.screen.findViewById(R.id.go_destiny_maps).performClick();
        // Destination navigation is built from lat_dest and long_dest.
        assertEquals(Uri.parse("http://maps.google.com/maps?daddr=-23.5614,-46.6559"), shadowOf(partner.screen).getNextStartedActivity().getData());

        partner.screen.findViewById(R.id.TVServiceExtra).performClick();
        assertEquals("Carro na garagem", message(awaitDialog()));
    }

    @Test
    public void deniedLocationIsExplainedAndAskedAgain() {
        partner.open();
        // With rationale enabled, a denial has to be explained in a dialog before the permission
        // is asked for again.
        shadowOf(partner.screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);

        partner.screen.onRequestPermissionsResult(201, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = awaitDialog();
        // Dismissing the explanation with the negative button asks again; idle lets that request
        // run before the request code is checked.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Partner.idle(100);

        // The new request reuses the request code the denial came in with.
        assertEquals(201, shadowOf(partner.screen).getLastRequestedPermission().requestCode);
    }

    @Test
    public void openTicketIsRecoveredWithItsChannel() throws Exception {
        partner.open().awaitMessage(Backend.SERVER_CHANNEL, "LPS#");
        // The first screen is closed before the stored ticket is written, so only the recovered
        // screen listens.
        partner.close();
        // The closed screen still serves as Context to write the preferences that the reopened
        // screen reads.
        partner.session.setPreferences(partner.screen, "ACTIVE", "1");
        partner.session.setPreferences(partner.screen, "DATA", Partner.ticket("58", "1").toString());
        partner.session.setPreferences(partner.screen, "DATA_SERVICE_TOTAL", "120.00");
        partner.session.setPreferences(partner.screen, "DATA_AUTO_PLATE", "RTY4U56");

        // The RECOVER extra makes the screen look for the ticket saved in preferences instead of
        // starting empty.
        partner.open(new Intent(partner.screen, LoginActivityAdditional.class).putExtra("RECOVER", "1"));
        // Lets the screen's delayed work run before looking for the recovery dialog.
        Partner.idle(3100);
        AlertDialog dialog = awaitDialog();
        assertEquals(partner.screen.getString(R.string.open_ticket_available), message(dialog));
        // The negative button continues the open ticket, which must reopen its client channel
        // below.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertNotNull(partner.awaitMessage("/ws/ticket/58/", "LPC#"));
        assertEquals("Cliente: Carlos Lima", LoginActivityAdditional.TVNameClient.getText().toString());
        // Total and plate come from their own stored keys, not from the ticket JSON, which has a
        // different plate.
        assertEquals("R$ 120.00", LoginActivityAdditional.TVService_total.getText().toString());
        assertEquals("RTY4U56", LoginActivityAdditional.TVAuto_plate.getText().toString());
        assertEquals(View.VISIBLE, LoginActivityAdditional.TVAuto_plate.getVisibility());
        assertEquals(View.GONE, LoginActivityAdditional.mAvailableButton.getVisibility());
        assertTrue(LoginActivityAdditional.clientActive);
    }

    @Test
    public void goingOnlineNeedsPlayServicesAndANetwork() {
        partner.open().awaitMessage(Backend.SERVER_CHANNEL, "LPS#");
        // The first click takes the partner offline, and the wait confirms the server socket
        // closed.
        LoginActivityAdditional.mAvailableButton.performClick();
        Partner.until(() -> !partner.backend.connected(Backend.SERVER_CHANNEL));
        // The request count is recorded so that the refused clicks below can be shown to reach the
        // Backend with nothing.
        int marks = partner.backend.requests.size();

        // Without Play Services installed the switch refuses to turn on.
        shadowOf(partner.screen.getPackageManager()).removePackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        LoginActivityAdditional.mAvailableButton.performClick();
        assertFalse(LoginActivityAdditional.mAvailableButton.isChecked());

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE;
        shadowOf(partner.screen.getPackageManager()).installPackage(playServices);
        ConnectivityManager connectivity = partner.screen.getSystemService(ConnectivityManager.class);
        // A null active network means no connection, so the click is refused with a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LoginActivityAdditional.mAvailableButton.performClick();
        assertFalse(LoginActivityAdditional.mAvailableButton.isChecked());
        assertEquals(partner.screen.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        // The pause gives a stray request time to arrive before the count is compared.
        Partner.idle(500);
        assertEquals(marks, partner.backend.requests.size());

        // With a connected network and Play Services back, the click turns the switch on and the
        // server socket reconnects.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LoginActivityAdditional.mAvailableButton.performClick();
        assertTrue(LoginActivityAdditional.mAvailableButton.isChecked());
        Partner.until(() -> partner.backend.connected(Backend.SERVER_CHANNEL));
    }
}
