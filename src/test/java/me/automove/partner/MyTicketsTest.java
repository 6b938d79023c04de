/*
 * Robolectric test of the partner's ticket list: it seeds the backend with three tickets, opens
 * ShowMyTicket from the partner screen's side menu, and checks which tickets are listed and that
 * reopening a scheduled one stores its session and sends the partner back to the partner screen in
 * recover mode.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.automove.partner.Ticket.ShowMyTicket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MyTicketsTest {

    private Partner partner;

    @After
    public void close() {
        partner.close();
    }

    /** A ticket as the tickets list gives it. */
    private static JSONObject listed(String id, String status, String when) throws Exception {
        // ticket_session is the JSON of Partner.ticket with "ws" copied from its channel, stored
        // as a string; a schedule_date of "null" marks a ticket without schedule.
        JSONObject session = Partner.ticket(id, "2");
        return new JSONObject().put("id", id).put("status", status).put("name", "Ticket " + id)
                .put("created_date", "2026-12-01T10:00:00.000000Z").put("schedule_date", when)
                .put("payment_type", "9999").put("payment_total", "120.00").put("ticket_type", "2")
                .put("installment_number", "1").put("installment_value", "120.00").put("service_name", "Reboque")
                .put("partner_user_name", "João Silva").put("pp_invoice_id", "inv-1")
                .put("origin_address", "Rua Augusta, 100").put("dest_address", "Av. Paulista, 900")
                .put("origin_lat", -23.5510).put("origin_long", -46.6340).put("dest_lat", -23.5614).put("dest_long", -46.6559)
                .put("ticket_session", session.put("ws", session.getString("channel")).toString());
    }

    @Test
    public void ticketsAreListedAndAScheduledOneDueNowIsReopened() throws Exception {
        partner = new Partner().open();
        // Formatted to the minute like schedule_date, so ticket 71 is due at the moment the list
        // is built.
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date());
        partner.backend.tickets.add(listed("70", "2", "null"));
        JSONObject due = listed("71", "6", now);
        JSONObject session = new JSONObject(due.getString("ticket_session"));
        // email_client is removed from 71's session, so reopening must work without it.
        session.remove("email_client");
        partner.backend.tickets.add(due.put("ticket_session", session.toString()));
        partner.backend.tickets.add(listed("72", "1", "null"));

        shadowOf(partner.screen).clickMenuItem(R.id.my_tickets);
        Intent open = shadowOf(partner.screen).getNextStartedActivity();
        ShowMyTicket tickets = Robolectric.buildActivity(ShowMyTicket.class, open).setup().get();
        ListView list = (ListView) tickets.findViewById(R.id.lvTickets);
        // The list loads in the background; the test waits until the adapter is set.
        Partner.until(() -> list.getAdapter() != null);

        // Three tickets, two rows: 70 at position 0 and 71 at 1, while 72, with status "1", is
        // left out; 71's row shows the scheduled status.
        assertEquals(2, list.getAdapter().getCount());
        TextView status = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.TVShowStatus);
        assertEquals(tickets.getString(R.string.show_status_sch), status.getText().toString());

        list.performItemClick(null, 0, 0);
        // Ticket 70's details dialog hides the positive button, so it cannot be reopened.
        assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        list.performItemClick(null, 1, 1);
        android.app.AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reopen click finishes asynchronously; idle gives it time before the session is read.
        Partner.idle(100);

        // Reopening stores DATA with the ticket id and its session's channel, and starts the
        // partner screen with RECOVER set to "1".
        JSONObject data = new JSONObject(partner.session.getPreferences(tickets, "DATA"));
        assertEquals("71", data.getString("ticketId"));
        assertEquals(Partner.ticket("71", "2").getString("channel"), data.getString("channel"));
        Intent recover = shadowOf(tickets).getNextStartedActivity();
        assertEquals(LoginActivityAdditional.class.getName(), recover.getComponent().getClassName());
        assertEquals("1", recover.getStringExtra("RECOVER"));
    }
}
