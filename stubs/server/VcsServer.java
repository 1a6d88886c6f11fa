/*
 * STAND-IN for the version-control server (P4D), which cannot be had here. Run it with
 *   java VcsServer.java <port> <P4ROOT>
 * It speaks the line protocol of the p4java stand-in (stubs/p4java, ServerFactory): server info,
 * login and password change. Its users live in <P4ROOT>/users, one "user<TAB>password" line each.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VcsServer {

    private static int port;
    private static Path root;
    private static Path usersFile;

    public static void main(String[] args) throws IOException {
        port = Integer.parseInt(args[0]);
        root = Paths.get(args[1]).toAbsolutePath();
        usersFile = root.resolve("users");
        Files.createDirectories(root);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Version-control server stand-in listening on " + port + ", root " + root);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    private static void serve(Socket socket) {
        try (socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                out.println(answer(line.split("\t", -1), socket));
            }
        } catch (IOException e) {
            System.err.println("Connection failed: " + e);
        }
    }

    private static synchronized String answer(String[] words, Socket socket) throws IOException {
        Map<String, String> users = readUsers();
        switch (words[0]) {
            case "info":
                StringBuilder info = new StringBuilder("ok\n");
                info.append("userName\t").append(words.length > 1 && !words[1].isEmpty() ? words[1] : "*unknown*").append('\n');
                info.append("clientAddress\t").append(socket.getInetAddress().getHostAddress()).append('\n');
                info.append("serverAddress\t").append(InetAddress.getLoopbackAddress().getHostName()).append(':').append(port).append('\n');
                info.append("serverRoot\t").append(root).append('\n');
                info.append("serverDate\t").append(ZonedDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss Z z"))).append('\n');
                // The version is a fixed string in this stub, unlike a real server, whose info
                // reports its own build version.
                info.append("serverVersion\tVCS-STANDIN/1.0\n");
                return info.toString();
            case "login":
                if (words.length != 3 || !users.containsKey(words[1]) || !users.get(words[1]).equals(words[2])) {
                    return "error\tPassword invalid.";
                }
                // This stub only answers ok and issues no ticket, unlike a real server, whose
                // successful login grants a session ticket.
                return "ok";
            case "passwd":
                if (words.length != 4 || !users.containsKey(words[1]) || !users.get(words[1]).equals(words[2])) {
                    return "error\tOld password is incorrect.";
                }
                users.put(words[1], words[3]);
                List<String> lines = new ArrayList<>();
                users.forEach((user, password) -> lines.add(user + "\t" + password));
                Files.write(usersFile, lines);
                return "ok";
            default:
                return "error\tUnknown command [" + words[0] + "].";
        }
    }

    private static Map<String, String> readUsers() throws IOException {
        Map<String, String> users = new LinkedHashMap<>();
        if (Files.exists(usersFile)) {
            for (String line : Files.readAllLines(usersFile)) {
                String[] pair = line.split("\t", 2);
                if (pair.length == 2) {
                    users.put(pair[0], pair[1]);
                }
            }
        }
        return users;
    }
}
