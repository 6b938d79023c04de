// Stand-in for the servers the app calls, answering on this machine (stubs/hosts points their names
// here) over HTTPS on port 443 with the certificate that build/android.sh makes:
// - the partner backend (it dispatches calls to partners' devices, so this is a plain stand-in): the
//   login of two stand-in accounts, the availability mark with its channel, ticket updates, and the
//   WebSocket channels of the partner ("/ws/server/") and of each ticket ("/ws/ticket/<id>/").
//   It keeps every request and every channel message it is sent; push() sends a channel message
//   to the app as the dispatcher or a client would.
// - the time-zone lookup (maps.googleapis.com), on the small data file timezones.csv.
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

import org.json.JSONException;
import org.json.JSONObject;

public class Backend extends Dispatcher {

    public static final String HOST = "api-server.example";
    public static final String SERVER_CHANNEL = "/ws/server/";
    public static final String PARTNER_EMAIL = "parceiro@example.com";
    public static final String NEW_USER_EMAIL = "novo@example.com";
    public static final String PASSWORD = "senha123";
    public static final String PARTNER_ID = "7";

    private static Backend running;
    // kept here, so that the level holds: MockWebServer logs every request
    private static final Logger serverLog = Logger.getLogger(MockWebServer.class.getName());

    private final MockWebServer server = new MockWebServer();
    private final List<String[]> zones = new ArrayList<>();

    /** Every HTTP request received, in order. */
    public final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /** The status the availability mark answers: 1 lets the partner go online. */
    public volatile int availabilityStatus;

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
        String path = request.getPath();
        String route = request.getMethod() + " " + path.split("\\?")[0];
        try {
            if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                return channel(path.split("\\?")[0]);
            }
            if (request.getHeader("Host").startsWith("maps.googleapis.com")) {
                return timeZone(request);
            }
            if (route.equals("POST /api/login/")) {
                return login(form(request));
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
            if (route.matches("PATCH /api/tickets/\\w+/")) {
                return json(200, new JSONObject(request.getBody().clone().readUtf8()));
            }
            return json(404, new JSONObject().put("detail", "Not found."));
        } catch (JSONException e) {
            return json(400, new JSONObject());
        }
    }

    private MockResponse login(Map<String, String> form) throws JSONException {
        String email = form.get("email");
        if (!PASSWORD.equals(form.get("password")) || !(PARTNER_EMAIL.equals(email) || NEW_USER_EMAIL.equals(email))) {
            return json(400, new JSONObject().put("non_field_errors", "Unable to log in with provided credentials."));
        }
        String id = PARTNER_EMAIL.equals(email) ? PARTNER_ID : "8";
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, id);
        JSONObject reply = new JSONObject().put("key", token).put("id", id);
        if (PARTNER_EMAIL.equals(email)) {
            reply.put("name", "João Silva").put("partner", new JSONObject()
                    .put("name_partner", "João Silva").put("mobile_partner", "11987654321")
                    .put("license_partner", "ABC1D23").put("pp_token_partner", "pp-7")
                    .put("pp_account_id_partner", "acc-7").put("pp_pct_partner", "80")
                    .put("service_partner", "Guincho").put("service_list_partner", "1,2"));
        } else {
            reply.put("name", "Maria Souza");
        }
        return json(200, reply);
    }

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

    public static Map<String, String> form(RecordedRequest request) {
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

    private static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(body.toString());
    }
}
