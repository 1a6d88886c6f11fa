/*
 * STAND-IN for two outside web services, which cannot be had here. Run it with
 *   java WebServices.java <port> <events file>
 * GET  /license  the licence server (SalesForce): it always refuses, with an error status and the
 *                {"errors":[{"code":..,"message":..}]} body; it never returns a licence.
 * POST /udc      the telemetry endpoint (UDC): appends each JSON body it receives to the events
 *                file, one line an event, and answers <pre>accepted</pre>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class WebServices {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path events = Paths.get(args[1]).toAbsolutePath();
        Files.createDirectories(events.getParent());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/license", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String request = query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8);
            String message = ("The licence server stand-in grants no licence (" + request + ")").replace("\\", "\\\\").replace("\"", "\\\"");
            reply(exchange, 403, "{\"errors\":[{\"code\":\"403\",\"message\":\"" + message + "\"}]}");
        });
        server.createContext("/udc", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "POST only");
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\n", " ");
            synchronized (WebServices.class) {
                Files.writeString(events, body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            reply(exchange, 200, "<pre>accepted</pre>");
        });
        server.start();
        System.out.println("Licence server and telemetry stand-ins listening on " + port + ", events in " + events);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
