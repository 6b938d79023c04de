/*
 * Robolectric tests that run the app's API tasks against the local Backend started before each
 * test and pin their results: status codes, shared static status fields, returned ids and tokens,
 * socket traffic and stored preferences. logIn gets a real token first, which authorised calls
 * send, while "velho" is a token the backend refuses with 401. Most calls go through call, which
 * blocks on get, so each assertion sees a finished request.
 */
package me.automove.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.AsyncTask;

import me.automove.partner.Api.CallApiChargeMoip;
import me.automove.partner.Api.CallApiPayment;
import me.automove.partner.Api.CallApiProfile;
import me.automove.partner.Api.CallApiRequestProfile;
import me.automove.partner.Api.CallApiService;
import me.automove.partner.Services.SyncService;
import me.automove.partner.Ticket.RestoreTicket;
import me.automove.partner.standin.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    private static final String API = "https://" + Backend.HOST + "/api/";
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private String token;

    /**
     * Arguments are the URL, a four-letter operation code and that operation's own values; the
     * thread-pool executor runs the task alongside others instead of queueing it behind them.
     */
    private static CallAPI.FinalResults call(String... operation) throws Exception {
        return new CallAPI().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, operation).get();
    }

    @Before
    public void logIn() throws Exception {
        backend = Backend.start();
        token = call(API + "login/", "AUTL", Backend.PARTNER_EMAIL, Backend.PASSWORD).getToken();
    }

    @Test
    public void accountCallsAndTheirRefusals() throws Exception {
        assertEquals(Integer.valueOf(200), call(API + "password/reset/", "AUPR", Backend.PARTNER_EMAIL).getResponseCode());
        // An unknown e-mail is refused with 400, and the static sharedStatuscode still holds that
        // code after the task ends.
        assertEquals(Integer.valueOf(400), call(API + "password/reset/", "AUPR", "ninguem@example.com").getResponseCode());
        assertEquals(400, CallAPI.sharedStatuscode);

        assertEquals(Integer.valueOf(201), call(API + "registration/", "AUTN", "ana@example.com", "segredo1").getResponseCode());
        // Registering the same e-mail twice is refused, and this operation keeps its code in its
        // own static field.
        assertEquals(Integer.valueOf(400), call(API + "registration/", "AUTN", "ana@example.com", "segredo1").getResponseCode());
        assertEquals(400, CallAPI.sharedStatuscodeAUTN);

        assertEquals(Integer.valueOf(200), call(API + "auth/sync/", "AUTS", token).getResponseCode());
        assertEquals(Integer.valueOf(401), call(API + "auth/sync/", "AUTS", "velho").getResponseCode());

        assertEquals(Integer.valueOf(200), call(API + "user/", "AUTC", token, Backend.PARTNER_EMAIL, "João", "Silva").getResponseCode());
        assertEquals(Integer.valueOf(401), call(API + "user/", "AUTC", "velho", Backend.PARTNER_EMAIL, "João", "Silva").getResponseCode());

        // An operation CallAPI does not know gives a null token and response code 0, where a
        // refused call carries the server's code.
        CallAPI.FinalResults unknown = call(API, "XXXX", token);
        assertNull(unknown.getToken());
        assertEquals(Integer.valueOf(0), unknown.getResponseCode());
    }

    @Test
    public void ticketChannelAndPaymentStatusCalls() throws Exception {
        // Ticket creation takes the token, service, description, latitude, longitude and address,
        // and answers with the websocket channel that Backend.ticketChannel derives from the new
        // ticket's id.
        CallAPI.FinalResults ticket = call(API + "tickets/", "TICO", token, "Reboque", "Carro parado", "-23.55", "-46.63", "Rua Augusta, 100");
        assertEquals(Integer.valueOf(201), ticket.getResponseCode());
        assertEquals(Backend.ticketChannel(backend.tickets.get(0).getString("id")), ticket.getChannel());
        assertEquals(Integer.valueOf(401), call(API + "tickets/", "TICO", "velho", "a", "b", "1", "2", "c").getResponseCode());

        // The channel is opened with WSOS and five empty values; text sent over it must reach the
        // backend under the ticket's /ws/ticket/ path, which Partner.until polls for.
        CallAPI.FinalResults socket = call(ticket.getChannel(), "WSOS", "", "", "", "", "");
        assertTrue(socket.getWebSocket().isOpen());
        socket.getWebSocket().sendText("LPC#{}");
        Partner.until(() -> backend.received("/ws/ticket/" + backend.tickets.get(0).getString("id") + "/").contains("LPC#{}"));
        // A host that cannot be reached gives 500 rather than an exception.
        assertEquals(Integer.valueOf(500), call("wss://nowhere.example/ws/", "WSOC", "", "", "", "", "").getResponseCode());

        // The payment status call takes the token, an empty value, a date and "1"; a refused token
        // gives 401 here too.
        assertEquals(Integer.valueOf(200), call(API + "partnerpayment/7/", "PACS", token, "", "2026-12-16", "1").getResponseCode());
        assertEquals(Integer.valueOf(401), call(API + "partnerpayment/7/", "PACS", "velho", "", "2026-12-16", "1").getResponseCode());
    }

    @Test
    public void servicesAndProfiles() throws Exception {
        // CallApiService returns the services as a JSON array and leaves 200 in its static field;
        // a refused token gives null instead of an array.
        assertEquals("Chaveiro", new CallApiService().execute(API + "services/", token).get().getJSONObject(1).getString("name"));
        assertEquals(200, CallApiService.sharedStatuscode);
        assertNull(new CallApiService().execute(API + "services/", "velho").get());

        // Creation takes URL, token and POPR, then thirteen profile values with the partner id
        // next to last; the result carries the new profile's id.
        String[] profile = {API + "partnerprofile/", token, "POPR", "52998224725", "João Silva", "11", "987654321",
                Backend.PARTNER_EMAIL, "01001000", "Praça da Sé", "1", "", "São Paulo", "SP", Backend.PARTNER_ID, "cus-1"};
        String id = new CallApiProfile().execute(profile).get().getId();
        assertEquals(201, CallApiProfile.sharedStatusCodeProfile);
        // A GEPR read with "0" returns the same id through CallApiProfile and
        // CallApiRequestProfile alike.
        assertEquals(id, new CallApiProfile().execute(API + "partnerprofile/", token, "GEPR", "0").get().getId());
        assertEquals(id, new CallApiRequestProfile().execute(API + "partnerprofile/", token, "GEPR", "0").get().getId());

        // The update URL ends in the profile id, which also goes in as the next-to-last value; an
        // update returns no id but leaves 200 and changes the stored profile.
        String[] update = {API + "partnerprofile/" + id + "/", token, "PUPR", "52998224725", "João S.", "11", "987654321",
                Backend.PARTNER_EMAIL, "01001000", "Praça da Sé", "2", "", "São Paulo", "SP", Backend.PARTNER_ID, id, "cus-1"};
        assertNull(new CallApiProfile().execute(update).get().getId());
        assertEquals(200, CallApiProfile.sharedStatusCodeProfile);
        assertEquals("João S.", backend.profiles.get(0).getString("name"));

        // After DEPR the backend holds no profile, so the next read returns a null id.
        new CallApiProfile().execute(API + "partnerprofile/" + id + "/", token, "DEPR").get();
        assertTrue(backend.profiles.isEmpty());
        assertNull(new CallApiProfile().execute(API + "partnerprofile/", token, "GEPR", "0").get().getId());
        profile[1] = "velho";
        // A refused creation gives "" as id, distinct from the null of an empty read or an unknown
        // operation.
        assertEquals("", new CallApiProfile().execute(profile).get().getId());
        assertNull(new CallApiProfile().execute(API + "partnerprofile/", token, "XXXX").get().getId());
    }

    @Test
    public void paymentsAreUnpaidUntilTheGatewayPays() throws Exception {
        // While backend.paid is false the card gets no token and the charge reports "false" with
        // an empty invoice.
        String[] card = {"https://" + Backend.PAYMENT_HOST + "/v1/payment_token", "acc-7", "credit_card", "true",
                "4111111111111111", "123", "João", "Silva", "12", "2030", "chave-do-parceiro"};
        assertNull(new CallApiPayment().execute(card).get().getid());
        String[] charge = {"https://" + Backend.CHARGE_HOST + "/v2/orders", "chave:segredo", Backend.PARTNER_EMAIL,
                "1", "Reboque", "1", "120.00", "cus-1"};
        CallApiChargeMoip.FinalResults refused = new CallApiChargeMoip().execute(charge).get();
        assertEquals("false", refused.getSucess());
        assertEquals("", refused.getInvoice());

        // Once paid is set the same calls succeed: a token starting with "tok-" and a charge with
        // a PDF link.
        backend.paid = true;
        assertTrue(new CallApiPayment().execute(card).get().getid().startsWith("tok-"));
        CallApiChargeMoip.FinalResults done = new CallApiChargeMoip().execute(charge).get();
        assertEquals("true", done.getSucess());
        assertTrue(done.getPdf().endsWith(".pdf"));

        // An empty key makes the charge unauthorised: an error is set and the code is 401.
        charge[1] = "";
        CallApiChargeMoip.FinalResults unauthorized = new CallApiChargeMoip().execute(charge).get();
        assertNotNull(unauthorized.getError());
        assertEquals(Integer.valueOf(401), unauthorized.getResponseCode());
    }

    @Test
    public void controlMessagesAreSentAndAcknowledged() throws Exception {
        // Opens ticket 80's channel into SyncService's static field, the socket the ControlMessage
        // tasks below are given.
        SyncService.mSigWsClient = call(Backend.ticketChannel("80"), "WSOC", "", "", "", "", "").getWebSocket();
        new ControlMessage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new ControlTaskParams(SyncService.mSigWsClient, "WSOR", "RCt", "", app)).get();
        Partner.until(() -> backend.received("/ws/ticket/80/").contains("RCt"));

        SessionManager session = new SessionManager();
        // A WSOC task sends "XYZ#ok" and then waits: it ends without error only after the
        // preference named by its code is "1", so the test sets that once the message has arrived.
        AsyncTask<ControlTaskParams, String, ControlMessage.FinalResults> waiting = new ControlMessage().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new ControlTaskParams(SyncService.mSigWsClient, "WSOC", "XYZ", "ok", app));
        Partner.until(() -> backend.received("/ws/ticket/80/").contains("XYZ#ok"));
        session.setPreferences(app, "XYZ", "1");
        assertEquals("", waiting.get().getError());

        new ControlMessage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new ControlTaskParams(SyncService.mSigWsClient, "WSOC", "FSC", "120.00", app)).get();
        // FSC delivers its value as well, and afterwards the shared socket field is null.
        assertTrue(backend.received("/ws/ticket/80/").contains("FSC#120.00"));
        assertNull(SyncService.mSigWsClient);
    }

    @Test
    public void sessionValuesAreStoredEncrypted() {
        SessionManager session = new SessionManager();
        session.setPreferences(app, "token", "abc123");
        assertEquals("abc123", session.getPreferences(app, "token"));
        String stored = app.getSharedPreferences("secure_prefs", 0).getString("token", "");
        // setPreferences writes under the same key in secure_prefs, but the stored text is neither
        // empty nor the plain value; getPreferences returns the plain value, and "" for a key
        // never set.
        assertFalse(stored.isEmpty() || stored.contains("abc123"));
        assertEquals("", session.getPreferences(app, "userid"));

        // The old pair round-trips a value as well; only the secure pair is checked for plain
        // text.
        session.setOldPreferences(app, "lang", "pt");
        assertEquals("pt", session.getOldPreferences(app, "lang"));
    }

    @Test
    public void partnerIsSavedAndRecovered() {
        RestoreTicket saved = new RestoreTicket();
        saved.context = app;
        // saveDefault stores the partner's values and status "1"; a fresh RestoreTicket gets them
        // back into its public fields through recoverDefault.
        saved.saveDefault("tok", "7", "João", "119", "ABC", "pp", "acc", "80", "Guincho");
        assertEquals("tok", saved.getToken());
        assertEquals("7", saved.getUserid());
        assertEquals("1", new SessionManager().getPreferences(app, "status"));

        RestoreTicket recovered = new RestoreTicket();
        recovered.recoverDefault(app);
        assertEquals("João", recovered.name_partner);
        assertEquals("Guincho", recovered.service_partner);
    }
}
