/*
 * Shared server state lives in static fields, so every test class using the extension reaches the
 * same running app, ports and VCS server process. start writes the install tree and config, sets
 * the webapp system properties, launches both stub processes and waits for their ports. Only then
 * does it call HopsApplication.main, so the app finds its settings and services in place. The
 * static get, post, upload and location helpers then talk to the app over plain HTTP.
 */
package com.telsalix.hops;

import com.telsalix.hops.core.HopsApplication;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import spark.Spark;

/**
 * Starts Hops once for all tests, through HopsApplication.main, with the install dir, config and
 * P4ROOT that surefire names, and the stand-ins of stubs/ on this machine. As a test extension it
 * starts it before a test class and, after each test, removes the licence file and resets the
 * server's users.
 */
public final class HopsTestServer implements BeforeAllCallback, AfterEachCallback {

    /**
     * Read once at class load; a missing property or variable makes Paths.get throw, and the class
     * then fails to initialise.
     */
    public static final Path INSTALL_DIR = Paths.get(System.getProperty("webapp.installdir"));
    public static final Path P4ROOT = Paths.get(System.getenv("P4ROOT"));
    /**
     * The web services stub is given this path, and events() reads it back line by line.
     */
    public static final Path EVENTS = INSTALL_DIR.resolve("udc-events.jsonl");
    public static final String SUPER_PASSWORD = "Passw0rd1";
    private static final Path STUBS = Paths.get(System.getProperty("stubs.dir"));
    /**
     * HttpClient's default policy doesn't follow redirects, so tests see 3xx responses and their
     * Location header.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Zero until start has run; start uses it as its guard.
     */
    private static int port;
    private static int vcsPort;
    private static Process vcsServer;

    @Override
    public void beforeAll(ExtensionContext context) throws Exception {
        start();
    }

    @Override
    public void afterEach(ExtensionContext context) throws Exception {
        license(null);
        resetUsers();
    }

    /**
     * Synchronized together with the port guard, so only the first caller starts anything and
     * later test classes reuse it.
     */
    public static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        // Each run starts from an empty install directory.
        FileUtils.deleteDirectory(INSTALL_DIR.toFile());
        Files.createDirectories(INSTALL_DIR.resolve("etc"));
        Files.createDirectories(INSTALL_DIR.resolve("bin"));
        Files.createDirectories(P4ROOT);
        Files.copy(STUBS.resolve("bin/daily-tasks.sh"), INSTALL_DIR.resolve("bin/daily-tasks.sh"));
        port = freePort();
        vcsPort = freePort();
        int servicesPort = freePort();
        // The cron year lies far ahead, so the daily jobs don't fire while tests run.
        Files.write(Paths.get(System.getProperty("webapp.config")), List.of(
                "P4_SERVICE_NAME=hops", "P4ROOT=" + P4ROOT, "P4PORT=localhost:" + vcsPort, "P4_BROKER_PORT=ssl:1667",
                "P4_SUPER_USER=super", "P4_SUPER_PASSWORD=" + SUPER_PASSWORD, "QUICK_START_TRACKID=test-track",
                "DAILY_JOBS_CRON=0 0 0 1 1 ? 2099"));
        resetUsers();
        // These are set before main because the app takes its listen port and address from these
        // properties.
        System.setProperty("webapp.port", Integer.toString(port));
        System.setProperty("webapp.addr", "127.0.0.1");
        System.setProperty("webapp.udc.threaded", "false");
        System.setProperty("webapp.debugroutes", "true");
        System.setProperty("webapp.udc.url", "http://localhost:" + servicesPort + "/udc");
        System.setProperty("webapp.salesforce.url", "http://localhost:" + servicesPort + "/license");
        // Runs the single-file Java source directly; inheritIO sends its output to the build log,
        // and the hook stops the process when the test JVM exits.
        Process services = new ProcessBuilder("java", STUBS.resolve("server/WebServices.java").toString(),
                Integer.toString(servicesPort), EVENTS.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(services::destroy));
        startVcsServer();
        awaitPort(servicesPort);
        HopsApplication.main(new String[0]);
        Spark.awaitInitialization();
    }

    /**
     * Tests also call this after stopVcsServer; each call replaces vcsServer and adds one more
     * shutdown hook.
     */
    public static void startVcsServer() throws Exception {
        vcsServer = new ProcessBuilder("java", STUBS.resolve("server/VcsServer.java").toString(),
                Integer.toString(vcsPort), P4ROOT.toString()).inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(vcsServer::destroy));
        awaitPort(vcsPort);
    }

    public static void stopVcsServer() throws Exception {
        vcsServer.destroy();
        // Waiting for exit means the next request finds nothing listening.
        vcsServer.waitFor();
    }

    public static int vcsPort() {
        return vcsPort;
    }

    public static void resetUsers() throws IOException {
        // Writes one tab-separated user and password line, restoring the super password after
        // tests that change it.
        Files.writeString(P4ROOT.resolve("users"), "super\t" + SUPER_PASSWORD + "\n");
    }

    /**
     * Writes the licence file that the service tool stand-in reads, or removes it for null.
     */
    public static void license(String content) throws IOException {
        Path license = P4ROOT.resolve("license");
        if (content == null) {
            Files.deleteIfExists(license);
        } else {
            Files.writeString(license, content);
        }
    }

    public static String licenseOfType(String type, long expiresEpochSeconds) {
        // The same epoch-seconds value serves as both the licence expiry and the support expiry.
        return "Customer: Test Co [" + type + "]\nUsers: 25\nLicense-Expires: " + expiresEpochSeconds
                + "\nSupport-Expires: " + expiresEpochSeconds + "\nIPaddress: 127.0.0.1\n";
    }

    public static List<String> events() throws IOException {
        return Files.exists(EVENTS) ? Files.readAllLines(EVENTS) : List.of();
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    /**
     * Takes alternating names and values, so an odd count throws ArrayIndexOutOfBoundsException.
     * Only the values are URL-encoded; for example, Nice & quick becomes Nice+%26+quick.
     */
    public static HttpResponse<String> post(String path, String... nameValuePairs) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < nameValuePairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(nameValuePairs[i]).append('=')
                    .append(java.net.URLEncoder.encode(nameValuePairs[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form.toString())));
    }

    public static HttpResponse<String> upload(String path, String part, String content) throws Exception {
        String boundary = "hopsTestBoundary";
        // The body has one part with a fixed boundary, so content must not contain that boundary
        // line.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part + "\"; filename=\"license\"\r\n"
                + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    public static String location(HttpResponse<String> response) {
        return URI.create(response.headers().firstValue("Location").orElse("")).getPath();
    }

    public static List<String> files(Path dir) throws IOException {
        try (var stream = Files.list(dir)) {
            // Names are sorted, so their order doesn't depend on the file system.
            return stream.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port; the socket closes before the number is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void awaitPort(int port) throws Exception {
        // Makes up to 300 connection attempts 100 ms apart, about 30 seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Nothing listens on " + port);
    }
}
