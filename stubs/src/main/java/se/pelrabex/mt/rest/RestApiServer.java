package se.pelrabex.mt.rest;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the server's REST API: JSON objects kept in memory per resource under
 * /MTServer-WEB/ws/api/v1/, on a loopback port, for one bearer token.
 * Start: java se.pelrabex.mt.rest.RestApiServer PORT TOKEN
 */
public class RestApiServer {

    public static final String ROOT = "/MTServer-WEB/ws/api/v1/";

    private final HttpServer server;
    private final String token;
    private final AtomicLong nextId = new AtomicLong(1);
    private final Map<String, JSONObject> objects = new ConcurrentHashMap<>();

    public RestApiServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(ROOT, this::handle);
    }

    public static void main(String[] args) throws IOException {
        RestApiServer server = new RestApiServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("REST API stand-in at http://127.0.0.1:" + server.getPort() + ROOT);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, null);
                return;
            }
            // "models" names the resource, "models/5" one object of it.
            String path = exchange.getRequestURI().getPath().substring(ROOT.length());
            String method = exchange.getRequestMethod();
            boolean one = path.matches(".+/\\d+");
            if (method.equals("POST") && !one) {
                JSONObject object = readBody(exchange);
                object.put("id", nextId.getAndIncrement());
                objects.put(path + "/" + object.get("id"), object);
                respond(exchange, 201, object);
            } else if (!one || !objects.containsKey(path)) {
                respond(exchange, 404, null);
            } else if (method.equals("GET")) {
                respond(exchange, 200, objects.get(path));
            } else if (method.equals("PUT")) {
                JSONObject object = readBody(exchange);
                object.put("id", Long.valueOf(path.substring(path.lastIndexOf('/') + 1)));
                objects.put(path, object);
                respond(exchange, 200, object);
            } else if (method.equals("DELETE")) {
                objects.remove(path);
                respond(exchange, 204, null);
            } else {
                respond(exchange, 405, null);
            }
        } catch (Exception ex) {
            respond(exchange, 400, null);
        }
    }

    private static JSONObject readBody(HttpExchange exchange) throws Exception {
        return (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gzip = accept != null && accept.contains("gzip");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(status, 0);
        try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
