// Stand-in for the servers the app calls, answering on this machine (stubs/hosts points their names
// here) over HTTPS on port 443 with the certificate that build/android.sh makes:
// - the partner backend (it dispatches calls to partners' devices, so this is a plain stand-in): the
//   login of two stand-in accounts, the availability mark with its channel, ticket updates, and the
//   WebSocket channels of the partner ("/ws/server/") and of each ticket ("/ws/ticket/<id>/").
//   It keeps every request and every channel message it is sent; push() sends a channel message
//   to the app as the dispatcher or a client would.
//   It also answers the partner's other calls: password reset, registration, sync, user update,
//   ticket creation and list, partner requests and profiles, services, payment status.
// - the time-zone lookup (maps.googleapis.com), on the small data file timezones.csv.
// - the CEP lookup (viacep.com.br), on the small data file ceps.csv.
// - the payment gateways (card tokens and charges): a billing stand-in that answers unpaid unless
//   a test sets paid.
package me.automove.partner.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend extends Dispatcher {

    public static final String HOST = "api-server.example";
    public static final String SERVER_CHANNEL = "/ws/server/";
    public static final String PARTNER_EMAIL = "parceiro@example.com";
    public static final String NEW_USER_EMAIL = "novo@example.com";
    public static final String PASSWORD = "senha123";
    public static final String PARTNER_ID = "7";
    public static final String PAYMENT_HOST = "api.iugu.com";
    public static final String CHARGE_HOST = "api.moip.com.br";

    private static Backend running;
    // kept here, so that the level holds: MockWebServer logs every request
    private static final Logger serverLog = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final List<String[]> zones = new ArrayList<>();

    /** Every HTTP request received, in order. */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /** The status the availability mark answers: 1 lets the partner go online. */
    public volatile int availabilityStatus;
    /** Whether the payment gateways accept cards and charges; only a test sets it. */
    public volatile boolean paid;
    /** The tickets the tickets list answers from; a ticket update changes its status. */
    public final List<JSONObject> tickets = new CopyOnWriteArrayList<>();
    public final List<JSONObject> profiles = new CopyOnWriteArrayList<>();
    public final List<JSONObject> partnerRequests = new CopyOnWriteArrayList<>();
    private final List<String> postalCodes = new ArrayList<>();
    /** e-mail: id, password, name */
    private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(100);

    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();

    /** Starts the stand-in once per JVM, or clears what it kept, and returns it. */
    public static synchronized Backend start() throws IOException {
        if (running == null) {
            running = new Backend();
            running.listen();
        }
        running.reset();
        return running;
    }

    private void listen() throws IOException {
        try {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore"))), password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            server.useHttps(tls.getSocketFactory(), false);
        } catch (Exception e) {
            throw new IOException("the stand-in's certificate: " + e, e);
        }
        for (String line : Files.readAllLines(Paths.get("stubs/standin/timezones.csv"))) {
            if (!line.startsWith("#")) {
                zones.add(line.split(","));
            }
        }
        for (String line : Files.readAllLines(Paths.get("stubs/standin/ceps.csv"))) {
            if (!line.startsWith("#")) {
                postalCodes.add(line);
            }
        }
        serverLog.setLevel(Level.WARNING);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    public void reset() {
        requests.clear();
        messages.clear();
        tokens.clear();
        for (WebSocket socket : sockets.values()) {
            socket.close(1000, null);
        }
        sockets.clear();
        availabilityStatus = 1;
        paid = false;
        tickets.clear();
        profiles.clear();
        partnerRequests.clear();
        accounts.clear();
        accounts.put(PARTNER_EMAIL, new String[] {PARTNER_ID, PASSWORD, "João Silva"});
        accounts.put(NEW_USER_EMAIL, new String[] {"8", PASSWORD, "Maria Souza"});
    }

    /** The messages the app sent on a channel, in order. */
    public List<String> received(String channel) {
        return messages.computeIfAbsent(channel, c -> new CopyOnWriteArrayList<>());
    }

    public boolean connected(String channel) {
        return sockets.containsKey(channel);
    }

    /** Sends a message to the app on a channel it has open. */
    public void push(String channel, String message) {
        WebSocket socket = sockets.get(channel);
        if (socket == null || !socket.send(message)) {
            throw new IllegalStateException("the app has no open channel " + channel);
        }
    }

    /** The channel URL of a ticket, as the client's side gives it. */
    public static String ticketChannel(String ticketId) {
        return "wss://" + HOST + "/ws/ticket/" + ticketId + "/";
    }

    /** The last request with this method whose path starts with the prefix, or null. */
    public RecordedRequest last(String method, String pathPrefix) {
        RecordedRequest found = null;
        for (RecordedRequest request : requests) {
            if (request.getMethod().equals(method) && request.getPath().startsWith(pathPrefix)) {
                found = request;
            }
        }
        return found;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = request.getPath().split("\\?")[0];
        String route = request.getMethod() + " " + path;
        String host = request.getHeader("Host").split(":")[0];
        try {
            if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                return channel(path);
            }
            if (host.equals("maps.googleapis.com")) {
                return timeZone(request);
            }
            if (host.equals("viacep.com.br")) {
                return postalCode(path);
            }
            if (host.equals(PAYMENT_HOST) || host.equals(CHARGE_HOST)) {
                return payment(host, request);
            }
            Map<String, String> form = String.valueOf(request.getHeader("Content-Type")).startsWith("application/json")
                    ? new HashMap<String, String>() : form(request);
            switch (route) {
                case "POST /api/login/":
                    return login(form);
                case "POST /api/password/reset/":
                    return accounts.containsKey(String.valueOf(form.get("email")))
                            ? json(200, new JSONObject().put("detail", "Password reset e-mail has been sent."))
                            : json(400, new JSONObject().put("email", "Unknown e-mail."));
                case "POST /api/registration/":
                    return register(form);
                case "POST /api/auth/sync/":
                    return tokens.containsKey(String.valueOf(form.get("access_token")))
                            ? json(200, new JSONObject().put("detail", "Synchronized."))
                            : json(401, new JSONObject().put("detail", "Invalid token."));
                default:
                    break;
            }
            String user = tokens.get(String.valueOf(request.getHeader("Authorization")).replace("Token ", ""));
            if (user == null) {
                return json(401, new JSONObject().put("detail", "Invalid token."));
            }
            if (route.equals("POST /api/partneruserstatus/")) {
                JSONObject links = new JSONObject().put("status", availabilityStatus)
                        .put("channel", "wss://" + HOST + SERVER_CHANNEL + "?id=" + user + ":" + UUID.randomUUID());
                return json(201, new JSONObject().put("links", links));
            }
            if (route.equals("GET /api/tickets/")) {
                JSONArray found = new JSONArray();
                for (JSONObject ticket : tickets) {
                    String status = ticket.getString("status");
                    if (status.equals(request.getRequestUrl().queryParameter("status" + status))) {
                        found.put(ticket);
                    }
                }
                return json(200, found);
            }
            if (route.equals("POST /api/tickets/")) {
                String id = String.valueOf(ids.incrementAndGet());
                tickets.add(new JSONObject(form).put("id", id).put("status", "1"));
                return json(201, new JSONObject().put("id", id).put("links", new JSONObject().put("channel", ticketChannel(id))));
            }
            if (route.matches("PATCH /api/tickets/\\w+/")) {
                JSONObject update = new JSONObject(request.getBody().clone().readUtf8());
                for (JSONObject ticket : tickets) {
                    if (path.equals("/api/tickets/" + ticket.getString("id") + "/")) {
                        ticket.put("status", update.getString("status"));
                    }
                }
                return json(200, update);
            }
            if (route.equals("PUT /api/user/") || route.matches("PATCH /api/partnerpayment/\\w+/")) {
                return json(200, new JSONObject().put("id", user));
            }
            if (route.equals("GET /api/services/")) {
                return json(200, new JSONArray().put(new JSONObject().put("id", 1).put("name", "Guincho"))
                        .put(new JSONObject().put("id", 2).put("name", "Chaveiro")));
            }
            if (route.equals("POST /api/partnerrequest/") || route.equals("POST /api/partnerprofile/")) {
                String id = String.valueOf(ids.incrementAndGet());
                (path.contains("request") ? partnerRequests : profiles).add(new JSONObject(form).put("id", id));
                return json(201, new JSONObject().put("id", id));
            }
            if (route.equals("GET /api/partnerprofile/")) {
                return json(200, new JSONArray(profiles));
            }
            if (route.matches("(PUT|DELETE) /api/partnerprofile/\\w+/")) {
                for (JSONObject profile : profiles) {
                    if (path.equals("/api/partnerprofile/" + profile.getString("id") + "/")) {
                        profiles.remove(profile);
                        if (request.getMethod().equals("PUT")) {
                            profiles.add(new JSONObject(form));
                        }
                        return new MockResponse().setResponseCode(request.getMethod().equals("PUT") ? 200 : 204);
                    }
                }
            }
            return json(404, new JSONObject().put("detail", "Not found."));
        } catch (JSONException e) {
            return json(400, new JSONObject());
        }
    }

    private MockResponse login(Map<String, String> form) throws JSONException {
        String[] account = accounts.get(String.valueOf(form.get("email")));
        if (account == null || !account[1].equals(form.get("password"))) {
            return json(400, new JSONObject().put("non_field_errors", "Unable to log in with provided credentials."));
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account[0]);
        JSONObject reply = new JSONObject().put("key", token).put("id", account[0]).put("name", account[2]);
        if (account[0].equals(PARTNER_ID)) {
            reply.put("partner", new JSONObject()
                    .put("name_partner", account[2]).put("mobile_partner", "11987654321")
                    .put("license_partner", "ABC1D23").put("pp_token_partner", "pp-7")
                    .put("pp_account_id_partner", "acc-7").put("pp_pct_partner", "80")
                    .put("service_partner", "Guincho").put("service_list_partner", "1,2"));
        }
        return json(200, reply);
    }

    private MockResponse register(Map<String, String> form) throws JSONException {
        String email = String.valueOf(form.get("email"));
        if (accounts.containsKey(email) || !String.valueOf(form.get("password1")).equals(form.get("password2"))) {
            return json(400, new JSONObject().put("email", "A user is already registered with this e-mail address."));
        }
        accounts.put(email, new String[] {String.valueOf(ids.incrementAndGet()), form.get("password1"), ""});
        return json(201, new JSONObject().put("detail", "Verification e-mail sent."));
    }

    // As the CEP service does: 400 for a malformed code, {"erro": true} for an unknown one.
    private MockResponse postalCode(String path) throws JSONException {
        // The code is the segment after /ws/, and the format segment after it is ignored, so the
        // answer is always JSON; ViaCEP also serves other formats and adds fields such as ibge and
        // ddd, which are absent here.
        String cep = path.split("/")[2];
        if (!cep.matches("\\d{8}")) {
            return json(400, new JSONObject());
        }
        for (String line : postalCodes) {
            String[] f = line.split(";", -1);
            if (f[0].equals(cep)) {
                return json(200, new JSONObject().put("cep", cep.substring(0, 5) + "-" + cep.substring(5))
                        .put("logradouro", f[1]).put("complemento", f[2]).put("bairro", f[3]).put("localidade", f[4]).put("uf", f[5]));
            }
        }
        return json(200, new JSONObject().put("erro", true));
    }

    // The billing stand-in: card tokens and charges are refused, unpaid, unless a test set paid.
    private MockResponse payment(String host, RecordedRequest request) throws JSONException {
        if (String.valueOf(request.getHeader("Authorization")).trim().length() <= "Basic".length()) {
            return json(401, new JSONObject().put("errors", "Unauthorized"));
        }
        JSONObject body = new JSONObject(request.getBody().clone().readUtf8());
        String id = String.valueOf(ids.incrementAndGet());
        if (host.equals(PAYMENT_HOST)) {
            return paid ? json(200, new JSONObject().put("id", "tok-" + id).put("method", body.getString("method")))
                    : json(402, new JSONObject().put("errors", "Payment required"));
        }
        return json(200, new JSONObject().put("success", String.valueOf(paid))
                .put("message", paid ? "Pagamento aprovado" : "Pagamento não realizado")
                .put("invoice_id", paid ? "inv-" + id : "").put("url", paid ? "https://" + CHARGE_HOST + "/invoices/" + id : "")
                .put("pdf", paid ? "https://" + CHARGE_HOST + "/invoices/" + id + ".pdf" : ""));
    }

    /**
     * Ignores the timestamp and key that the Time Zone API requires, and answers status OK with
     * only timeZoneId. The zone is the row of timezones.csv nearest by squared difference in
     * degrees, where the real service resolves zone boundaries and also returns rawOffset,
     * dstOffset and timeZoneName.
     */
    private MockResponse timeZone(RecordedRequest request) throws JSONException {
        String[] location = request.getRequestUrl().queryParameter("location").split(",");
        double latitude = Double.parseDouble(location[0]);
        double longitude = Double.parseDouble(location[1]);
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] zone : zones) {
            double distance = Math.pow(Double.parseDouble(zone[0]) - latitude, 2) + Math.pow(Double.parseDouble(zone[1]) - longitude, 2);
            if (distance < best) {
                best = distance;
                nearest = zone;
            }
        }
        return json(200, new JSONObject().put("status", "OK").put("timeZoneId", nearest[2]));
    }

    private MockResponse channel(final String name) {
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                sockets.put(name, webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received(name).add(text);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                sockets.remove(name, webSocket);
                webSocket.close(1000, null);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                sockets.remove(name, webSocket);
            }
        });
    }

    private static Map<String, String> form(RecordedRequest request) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return fields;
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }
}
