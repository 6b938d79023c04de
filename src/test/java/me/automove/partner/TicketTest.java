package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

import me.automove.partner.standin.Backend;

import okhttp3.mockwebserver.RecordedRequest;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSeekBar;

@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    private Partner partner;

    @Before
    public void online() throws Exception {
        partner = new Partner().open();
        partner.awaitMessage(Backend.SERVER_CHANNEL, "LPS#");
    }

    @After
    public void close() {
        partner.close();
    }

    private String text(int id) {
        return ((TextView) partner.screen.findViewById(id)).getText().toString();
    }

    @Test
    public void offerShowsItsFieldsAndYesRepliesWithTheControlCode() throws Exception {
        JSONObject ticket = Partner.ticket("55", "1");
        String reply = partner.accept(ticket);

        RequestDialogClass dialog = (RequestDialogClass) ShadowDialog.getLatestDialog();
        assertEquals("Reboque", dialog.mTVServiceName.getText().toString());
        assertEquals("Rua Augusta, 100", dialog.mTVAddressOrigStreet.getText().toString());
        assertEquals("Consolação", dialog.mTVAddressOrigDistrict.getText().toString());
        assertEquals("São Paulo", dialog.mTVAddressOrigCity.getText().toString());
        assertEquals("IMEDIATO", dialog.mTVTicketType.getText().toString());

        String[] fields = reply.split("#");
        assertEquals("55", fields[2]);
        assertEquals("João Silva", new JSONObject(fields[3]).getString("name_partner"));
        assertEquals(String.valueOf(LoginActivityAdditional.controlCode), fields[4]);
        assertTrue(LoginActivityAdditional.controlCode >= 10000 && LoginActivityAdditional.controlCode < 80000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noDismissesTheOfferAndAnOfferWithAnotherShapeIsIgnored() throws Exception {
        partner.backend.push(Backend.SERVER_CHANNEL, "AFI#55#" + Partner.ticket("55", "1") + "#extra");
        Partner.idle(500);
        assertEquals(null, ShadowDialog.getLatestDialog());

        partner.backend.push(Backend.SERVER_CHANNEL, "AFI#55#" + Partner.ticket("55", "1"));
        RequestDialogClass dialog = Partner.until(() -> (RequestDialogClass) ShadowDialog.getLatestDialog());
        dialog.no.performClick();
        Partner.until(() -> !dialog.isShowing());
        assertFalse(partner.backend.received(Backend.SERVER_CHANNEL).stream().anyMatch(m -> m.startsWith("AFI#1#")));
    }

    @Test
    public void confirmedTicketFillsTheClientViewsAndOpensTheClientChannel() throws Exception {
        JSONObject ticket = Partner.ticket("55", "1");
        partner.accept(ticket);

        partner.backend.push(Backend.SERVER_CHANNEL, "SCI#" + (LoginActivityAdditional.controlCode + 1) + "#" + ticket);
        Partner.idle(500);
        assertFalse(partner.backend.received(Backend.SERVER_CHANNEL).contains("SCIOK"));

        partner.confirm(ticket);
        partner.awaitMessage("/ws/ticket/55/", "LPC#");
        assertEquals("Cliente: Carlos Lima", text(R.id.name_client));
        assertEquals("R$ 120.00", text(R.id.TVService_total));
        assertEquals(partner.screen.getString(R.string.money_payment_type), text(R.id.TVPayment_type));
        assertEquals(View.VISIBLE, partner.screen.findViewById(R.id.frame_client).getVisibility());
        assertEquals("55", new JSONObject(partner.session.getPreferences(partner.screen, "DATA")).getString("ticketId"));
    }

    @Test
    public void scheduledTicketSendsStatus6AndAddsTheCalendarEvent() throws Exception {
        JSONObject ticket = Partner.ticket("56", "2");
        partner.accept(ticket);
        partner.confirm(ticket);

        RecordedRequest update = Partner.until(() -> partner.backend.last("PATCH", "/api/tickets/56/"));
        JSONObject body = new JSONObject(update.getBody().clone().readUtf8());
        assertEquals("6", body.getString("status"));
        assertEquals("carlos@example.com", new JSONObject(body.getString("ticket_session")).getString("email_client"));

        Intent calendar = Partner.until(() -> shadowOf(partner.screen.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Reboque", calendar.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-01-20 14:30").getTime(),
                calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertTrue(LoginActivityAdditional.serverActive);
        assertFalse(partner.backend.connected("/ws/ticket/56/"));

        // A confirmation that cannot be read is not taken for another scheduled ticket.
        partner.backend.push(Backend.SERVER_CHANNEL, "SCI#" + LoginActivityAdditional.controlCode + "#{\"ticket_type\":");
        Partner.idle(500);
        assertEquals(1, partner.backend.requests.stream().filter(r -> r.getMethod().equals("PATCH")).count());
    }

    @Test
    public void startedTicketIsClosedOnTheServerAndTheClientIsTold() throws Exception {
        partner.onTicket("55");

        slide(LoginActivityAdditional.mStartedTicket);
        assertEquals("STARTED", partner.screen.ticketStage);
        assertEquals(View.VISIBLE, LoginActivityAdditional.mCloseTicket.getVisibility());
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
        slide(LoginActivityAdditional.mCloseTicket);

        assertEquals("FSC#120.00", partner.awaitMessage("/ws/ticket/55/", "FSC#"));
        JSONObject body = new JSONObject(partner.backend.last("PATCH", "/api/tickets/55/").getBody().clone().readUtf8());
        assertEquals("2", body.getString("status"));
        assertEquals(Backend.PARTNER_ID, body.getString("partner_user"));
        assertTrue(body.has("closed_date"));
        assertEquals("America/Sao_Paulo", TimeZone.getDefault().getID());
        assertEquals(View.GONE, partner.screen.findViewById(R.id.frame_client).getVisibility());
        assertEquals("", partner.session.getPreferences(partner.screen, "DATA"));
    }

    private static void slide(SeekBar bar) {
        SeekBar.OnSeekBarChangeListener listener = ((ShadowSeekBar) Shadow.extract(bar)).getOnSeekBarChangeListener();
        bar.setProgress(100);
        listener.onStopTrackingTouch(bar);
    }

    @Test
    public void clientCancellingLateIsChargedHalfTheBaseTax() throws Exception {
        partner.onTicket("55");

        partner.backend.push("/ws/ticket/55/", "RCT#1#1#inv-9#e5#det#420");

        assertEquals("RCt", partner.awaitMessage("/ws/ticket/55/", "RCt"));
        RecordedRequest close = Partner.until(() -> partner.backend.last("PATCH", "/api/tickets/55/"));
        JSONObject body = new JSONObject(close.getBody().clone().readUtf8());
        assertEquals("3", body.getString("status"));
        assertEquals("35.00", body.getString("payment_total"));
        assertEquals("inv-9", body.getString("pp_invoice_id"));
        AlertDialog message = Partner.until(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(partner.screen.getString(R.string.cancel_by_user_overtime),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void clientSilentFor30sCancelsTheTicketUnlessItAnswers() throws Exception {
        partner.onTicket("55");

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));

        JSONObject body = new JSONObject(Partner.until(() -> partner.backend.last("PATCH", "/api/tickets/55/")).getBody().clone().readUtf8());
        assertEquals("3", body.getString("status"));
        assertEquals("0.00", body.getString("payment_total"));

        partner.onTicket("57");
        partner.backend.push("/ws/ticket/57/", "LPCOK");
        Partner.until(() -> LoginActivityAdditional.clientActive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Partner.idle(300);
        assertEquals(null, partner.backend.last("PATCH", "/api/tickets/57/"));
    }

    @Test
    public void acceptFromTheCallNotificationRepliesLikeTheDialog() throws Exception {
        partner.backend.push(Backend.SERVER_CHANNEL, "AFI#55#" + Partner.ticket("55", "1"));
        Partner.until(() -> ShadowDialog.getLatestDialog());
        AlarmManager alarms = partner.screen.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = Partner.until(() -> shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(alarms).fireAlarm(alarm);
        Partner.idle(100);

        Notification notification = shadowOf(partner.screen.getSystemService(NotificationManager.class)).getNotification(0);
        Intent decline = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals("1", decline.getStringExtra("NOTIFICATION_NO"));
        Intent accept = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        // the action clears the screen beneath: Android pauses it, opens the new one, then ends it
        ActivityController<LoginActivityAdditional> beneath = partner.controller.pause();
        partner.open(accept);
        beneath.stop().destroy();

        String reply = partner.awaitMessage(Backend.SERVER_CHANNEL, "AFI#1#55#");
        assertTrue(reply.endsWith("#" + LoginActivityAdditional.controlCode));
    }

    @Test
    public void clientCancellationBranches() throws Exception {
        String[][] cases = {
                {"60", "RCT#1#1#inv#e5#det#700", "70.00", "cancel_by_user_overtime"},
                {"61", "RCT#1#0#inv#e5#det#700", "0.00", "cancel_by_user_overtime_extra"},
                {"62", "RCT#0#0#inv#e5#det#10", "0.00", "cancel_by_user_intime"}};
        for (String[] c : cases) {
            partner.onTicket(c[0]);
            partner.backend.push("/ws/ticket/" + c[0] + "/", c[1]);

            RecordedRequest close = Partner.until(() -> partner.backend.last("PATCH", "/api/tickets/" + c[0] + "/"));
            assertEquals(c[2], new JSONObject(close.getBody().clone().readUtf8()).getString("payment_total"));
            AlertDialog message = Partner.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
            assertEquals(partner.screen.getString(partner.screen.getResources().getIdentifier(c[3], "string", partner.screen.getPackageName())),
                    ((TextView) message.findViewById(android.R.id.message)).getText().toString());
            message.dismiss();
            Partner.idle(100);
        }
    }

    @Test
    public void customDialogAnswersForItsChannel() throws Exception {
        partner.backend.push(Backend.SERVER_CHANNEL, "AFI#55#" + Partner.ticket("55", "1"));
        Partner.until(() -> ShadowDialog.getLatestDialog());

        CustomDialogClass dialog = new CustomDialogClass(partner.screen, "55");
        dialog.show();
        dialog.yes.performClick();

        assertTrue(partner.awaitMessage(Backend.SERVER_CHANNEL, "AFI#1#55#").endsWith("#" + LoginActivityAdditional.controlCode));
    }
}
