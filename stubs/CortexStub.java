// Stand-in for the study backend, which can't be had here: a small HTTPS server that serves the
// endpoints of the app's CortexService (environmentpicker/network) from data loaded out of
// stubs/data.json and kept in memory, one copy for each client key, and the files under stubs/files.
// Run by stubs/start.sh: java -cp <gson jar> stubs/CortexStub.java <key store> stubs/data.json
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CortexStub {
    private static final Map<String, JsonObject> DATA = new HashMap<>();
    private static String source;

    public static void main(String[] args) throws Exception {
        source = Files.readString(Path.of(args[1]));
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CortexStub::handle);
        server.start();
        System.out.println("stub server listening on 127.0.0.1:443");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String route = exchange.getRequestMethod() + " " + path;
            String key = exchange.getRequestHeaders().getFirst("Lorvirix-Client-Key");
            if (route.startsWith("GET /files/")) {
                // Public assets, which image loaders fetch without the client key.
                send(exchange, 200, "image/png", Files.readAllBytes(Path.of("stubs/files", Path.of(path).getFileName().toString())));
                return;
            }
            if (key == null) {
                fault(exchange, 401, "kNoClientKey");
                return;
            }
            JsonObject data = DATA.computeIfAbsent(key, k -> new JsonParser().parse(source).getAsJsonObject());
            JsonObject account = data.getAsJsonObject("account");
            JsonElement body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            String[] parts = path.split("/");
            if (route.equals("GET /study")) {
                ok(exchange, data.get("study"));
            } else if (data.has("left")) {
                // Leaving the study ends the enrolment: nothing of it is served any more.
                fault(exchange, 404, "kNotFound");
            } else if (route.equals("POST /study/leave")) {
                data.addProperty("left", true);
                ok(exchange, null);
            } else if (route.equals("GET /accounts/public")) {
                ok(exchange, data.get("publicUser"));
            } else if (data.has("loggedOut")) {
                fault(exchange, 401, "kInvalidSession");
            } else if (route.equals("GET /accounts/me")) {
                ok(exchange, account);
            } else if (route.equals("POST /accounts/logout")) {
                data.addProperty("loggedOut", true);
                ok(exchange, null);
            } else if (route.equals("PUT /accounts/me/locale") || route.equals("PUT /accounts/me/fcm")) {
                String field = path.endsWith("locale") ? "locale" : "fcmRegid";
                account.add(field, body.getAsJsonObject().get(field));
                ok(exchange, null);
            } else if (route.equals("GET /tasks")) {
                ok(exchange, data.get("assignment"));
            } else if (parts.length == 4 && parts[1].equals("tasks")) {
                task(exchange, data, route, parts[2], body);
            } else {
                fault(exchange, 404, "kNotFound");
            }
        } catch (Exception e) {
            e.printStackTrace();
            fault(exchange, 500, "kServerError");
        }
    }

    /** A stored response completes its task; a consent task's document exists once its response is stored. */
    private static void task(HttpExchange exchange, JsonObject data, String route, String id, JsonElement body) throws IOException {
        JsonObject task = null;
        for (JsonElement each : data.getAsJsonObject("assignment").getAsJsonArray("tasks")) {
            if (each.getAsJsonObject().get("id").getAsString().equals(id)) task = each.getAsJsonObject();
        }
        if (!data.has("responses")) data.add("responses", new JsonObject());
        JsonObject responses = data.getAsJsonObject("responses");
        if (task != null && route.startsWith("POST") && route.endsWith("/responses")) {
            responses.add(id, body);
            task.addProperty("isCompleted", true);
            if (!task.get("scheduleType").getAsString().equals("TaskFlowScheduleTypeAlwaysAvailable")) {
                task.addProperty("taskState", "TaskStateCompleted");
            }
            ok(exchange, null);
        } else if (task != null && route.startsWith("GET") && route.endsWith("/consent")
                && task.get("type").getAsString().equals("Consent") && responses.has(id)) {
            JsonObject document = new JsonObject();
            document.addProperty("taskId", id);
            document.addProperty("document", "Consent signed for " + task.get("name").getAsString());
            ok(exchange, document);
        } else {
            fault(exchange, 404, "kNotFound");
        }
    }

    private static void ok(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json", (json == null ? "{}" : json.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static void fault(HttpExchange exchange, int status, String code) throws IOException {
        JsonObject fault = new JsonObject();
        fault.addProperty("code", code);
        fault.addProperty("message", code);
        send(exchange, status, "application/json", fault.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
