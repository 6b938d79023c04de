/*
 * Drives the app's login and partner screens from tests, talking to a local Backend whose pushes
 * and received messages stand for the server. A Partner is built first, which clears the app's
 * static state, starts the Backend and sets up the device. Then logIn and open bring up the
 * partner screen, and accept, confirm and onTicket walk a ticket through offer, acceptance and
 * confirmation. Every wait goes through until and idle, which advance real time and the main
 * looper together. close must run after each test so the screen stops handling messages.
 */
package me.automove.partner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import me.automove.partner.Services.SyncService;
import me.automove.partner.standin.Backend;
import me.automove.partner.standin.Device;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper: a partner logged in through the login screen, on the partner screen that the login
 * opens, with the backend stand-in and the phone's host part set up.
 */
class Partner {

    /**
     * Started in the constructor and shared by every helper; tests push server messages into it
     * and read back what the app sent on each channel.
     */
    final Backend backend;
    final SessionManager session = new SessionManager();
    /**
     * Null until open runs and null again after close, so close can be called twice.
     */
    ActivityController<LoginActivityAdditional> controller;
    /**
     * The live screen instance; tests pass it as the Context for preferences and shadow lookups.
     */
    LoginActivityAdditional screen;

    Partner() throws Exception {
        // Runs before the Backend and device are set up so that sockets, tasks and flags left by
        // an earlier test cannot reach this one.
        resetApp();
        backend = Backend.start();
        Device.setUp();
    }

    /** Logs in as the stand-in partner on the login screen; returns the screen that opens. */
    Intent logIn() {
        // setup runs the full create/start/resume cycle, so the login form is bound before its
        // fields are filled.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.emailField.setText(Backend.PARTNER_EMAIL);
        main.passwordField.setText(Backend.PASSWORD);
        // The login flow starts the next screen instead of returning it; the Intent it started is
        // taken from the shadow so open can build that same screen.
        main.findViewById(R.id.sign_in_button).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Logs in and opens the partner screen, which goes online. */
    Partner open() {
        return open(logIn());
    }

    Partner open(Intent intent) {
        // Building from the login's Intent keeps whatever extras the login put on it.
        controller = Robolectric.buildActivity(LoginActivityAdditional.class, intent).setup();
        screen = controller.get();
        return this;
    }

    /** Leaves the partner screen as Android does when it goes, so it hears no more messages. */
    void close() {
        if (controller != null) {
            // Runs the lifecycle down in Android's order so the screen's stop and destroy handling
            // runs and it stops reacting to Backend pushes.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Waits, letting screen time pass with real time, until the app sent a message starting with prefix. */
    String awaitMessage(String channel, String prefix) {
        // Polls through until, so it fails after about 10 s if no matching message arrives.
        return until(() -> {
            List<String> received = backend.received(channel);
            // Walks from newest to oldest, so when several messages share the prefix the latest
            // one is returned; returning null keeps until waiting.
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).startsWith(prefix)) {
                    return received.get(i);
                }
            }
            return null;
        });
    }

    /** A ticket as the dispatcher offers it and the client's side confirms it. */
    static JSONObject ticket(String id, String type) throws JSONException {
        return new JSONObject().put("ticketId", id).put("ticket_type", type).put("channel", Backend.ticketChannel(id))
                .put("service_name", "Reboque").put("service_extra_msg", "Carro na garagem")
                .put("address_orig", "Rua Augusta, 100-Consolação\nSão Paulo").put("address_dest", "Av. Paulista, 900")
                .put("lat_orig", "-23.5510").put("long_orig", "-46.6340").put("lat_dest", "-23.5614").put("long_dest", "-46.6559")
                .put("name_client", "Carlos Lima").put("tel_client", "11912345678").put("email_client", "carlos@example.com")
                .put("auto_model", "Gol").put("auto_plate", "XYZ9A87").put("base_tax", "70.00").put("service_total", "120.00")
                .put("payment_token", "pay-1").put("payment_type", "9999").put("invoice_id", "inv-1").put("ticket_ref", "R-" + id)
                .put("installment_number", "1").put("installment_value", "120.00").put("schedule_date", "2027-01-20T14:30:00");
    }

    /** The dispatcher offers the ticket; the partner accepts it in the dialog. Returns the reply. */
    String accept(JSONObject ticket) throws JSONException {
        // The offer is the prefix, the ticket id, a separator and then the whole ticket as JSON,
        // pushed on the server channel.
        backend.push(Backend.SERVER_CHANNEL, "AFI#" + ticket.getString("ticketId") + "#" + ticket);
        // Waits until the latest dialog is a showing RequestDialogClass; a dialog that exists but
        // is not shown yet keeps the loop going.
        RequestDialogClass dialog = until(() -> ShadowDialog.getLatestDialog() instanceof RequestDialogClass
                && ShadowDialog.getLatestDialog().isShowing() ? (RequestDialogClass) ShadowDialog.getLatestDialog() : null);
        dialog.yes.performClick();
        // The reply is matched only by its prefix, so any later text in it is not checked here.
        return awaitMessage(Backend.SERVER_CHANNEL, "AFI#1#");
    }

    /** The client's side confirms the accepted ticket with the partner's control code. */
    void confirm(JSONObject ticket) {
        // Uses the control code the screen keeps in a static field, so it has to run after the
        // screen set that code during acceptance.
        backend.push(Backend.SERVER_CHANNEL, "SCI#" + LoginActivityAdditional.controlCode + "#" + ticket);
        awaitMessage(Backend.SERVER_CHANNEL, "SCIOK");
    }

    /** A ticket offered, accepted and confirmed, whose client channel the partner has open. */
    JSONObject onTicket(String id) throws JSONException {
        JSONObject ticket = ticket(id, "1");
        accept(ticket);
        confirm(ticket);
        // The screen's message on the ticket's own channel shows that it opened that channel.
        awaitMessage("/ws/ticket/" + id + "/", "LPC#");
        return ticket;
    }

    /**
     * Polls up to 200 times with 50 ms between tries, so 200 × 50 ms gives the 10 s in the failure
     * message. A Boolean false counts as not ready just like null, which lets boolean checks be
     * passed straight in.
     */
    static <T> T until(Callable<T> check) {
        try {
            for (int i = 0; i < 200; i++) {
                T value = check.call();
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                idle(50);
            }
            // One last check after the final wait, so a value that turns up during the last 50 ms
            // still passes.
            T value = check.call();
            assertNotNull("waited 10 s in vain", value);
            return value;
        } catch (Exception e) {
            // Exceptions from the check, and the failed assertion, both come out as AssertionError
            // so the test fails instead of erroring.
            throw new AssertionError(e);
        }
    }

    static void idle(long millis) {
        // Steps in 50 ms chunks, so millis is rounded up to a multiple of 50: idle(100) is two
        // steps, idle(30) is one step and idle(0) does nothing.
        for (long t = 0; t < millis; t += 50) {
            try {
                // Real sleep gives socket threads time to deliver, then the main looper is moved
                // forward by the same span so posted and delayed UI work runs as well.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The app keeps its state in statics, which outlive a test: back to how a fresh process starts. */
    static void resetApp() {
        LoginActivityAdditional.defCon = false;
        LoginActivityAdditional.serverActive = false;
        LoginActivityAdditional.clientActive = false;
        LoginActivityAdditional.defEnd = false;
        LoginActivityAdditional.defSci = false;
        LoginActivityAdditional.controlCode = 0;
        LoginActivityAdditional.lat_part = null;
        LoginActivityAdditional.long_part = null;
        // Running tasks are cancelled before their fields are cleared; without this an old task
        // could still post into the next test.
        for (android.os.AsyncTask<?, ?, ?> task : new android.os.AsyncTask<?, ?, ?>[] {
                LoginActivityAdditional.sync_server, LoginActivityAdditional.sync_customer}) {
            if (task != null) {
                task.cancel(true);
            }
        }
        LoginActivityAdditional.sync_server = null;
        LoginActivityAdditional.sync_customer = null;
        // Sockets are disconnected before they are dropped, so an old connection cannot keep
        // receiving messages.
        if (SyncService.mSigWsServer != null) {
            SyncService.mSigWsServer.disconnect();
        }
        if (SyncService.mSigWsClient != null) {
            SyncService.mSigWsClient.disconnect();
        }
        SyncService.mSigWsServer = null;
        SyncService.mSigWsClient = null;
        SyncService.conectCOunt = 0;
    }
}
