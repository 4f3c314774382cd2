// Stand-in for the SDK's servers (config, auction, arbiter, tracking, telemetry, ILRD, Nefta): one small
// HTTP server on 127.0.0.1 driven by settings.json. It prints one line per request it gets.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    /** A request as the handlers see it: the body is already gunzipped. */
    public static final class Req {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        private final Map<String, List<String>> headers;

        Req(String method, String path, String query, String body, Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return null;
        }

        /** The app key of an "Authorization: Bearer <key>" header, or null. */
        public String bearer() {
            String auth = header("Authorization");
            return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        }

        public JSONObject json() throws JSONException {
            return body.isEmpty() ? new JSONObject() : new JSONObject(body);
        }
    }

    /** An answer: status, body and extra headers. */
    public static final class Reply {
        public final int status;
        public final String body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public static Reply json(Object json) {
            return new Reply(200, json.toString());
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        /** The answer to [req]; the handler prints its own line for it. */
        Reply handle(StandInServer server, Req req) throws Exception;
    }

    private final HttpServer http;
    private final File settingsFile;
    private final Map<String, Handler> routes = new LinkedHashMap<>();

    private StandInServer(File settingsFile) throws IOException {
        this.settingsFile = settingsFile;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        route("/config", new ConfigHandler());
        route("/auction", new AuctionHandler());
        route("/arbiter", new ArbiterHandler());
        route("/nefta", new NeftaHandler());
        route("/track", new ReportHandler());
        route("/telemetry", new ReportHandler());
        route("/ilrd", new ReportHandler());
    }

    public static StandInServer start(File settings) throws IOException {
        StandInServer server = new StandInServer(settings);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(new File(args.length > 0 ? args[0] : "stubs/standin/server/settings.json"));
        System.out.println("stand-in server " + server.baseUrl());
    }

    /** Handles every path that starts with [prefix]; the longest matching prefix wins. */
    public void route(String prefix, Handler handler) {
        routes.put(prefix, handler);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** settings.json, read anew for each request so edits apply at once. */
    public JSONObject settings() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8));
    }

    /** Prints one line for a request, as the handlers and the unknown-path answer do. */
    public static synchronized void print(String line) {
        System.out.println("[server] " + line);
        System.out.flush();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                raw = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)));
            }
            Req req = new Req(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), new String(raw, StandardCharsets.UTF_8), exchange.getRequestHeaders());
            Handler handler = null;
            String best = "";
            for (Map.Entry<String, Handler> e : routes.entrySet()) {
                if (req.path.startsWith(e.getKey()) && e.getKey().length() > best.length()) {
                    best = e.getKey();
                    handler = e.getValue();
                }
            }
            Reply reply;
            if (handler == null) {
                print(req.method + " " + req.path + " " + req.body);
                reply = new Reply(200, "{}");
            } else {
                reply = handler.handle(this, req);
            }
            send(exchange, reply);
        } catch (Exception e) {
            print("error " + exchange.getRequestURI() + ": " + e);
            send(exchange, new Reply(500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}"));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, Reply reply) throws IOException {
        byte[] body = reply.body.getBytes(StandardCharsets.UTF_8);
        reply.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        if (body.length > 0 && reply.status != 204) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else {
            exchange.sendResponseHeaders(reply.status, -1);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
