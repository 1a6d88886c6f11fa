/*
 * STAND-IN for the version-control server's Java API (com.telsalix.p4java). It speaks a plain line
 * protocol over TCP with the version-control server stand-in (stubs/server/VcsServer.java):
 *
 *   request: one line of tab-separated words, the command first:
 *            info <user> | login <user> <password> | passwd <user> <old> <new>
 *   reply:   "ok" or "error<TAB>message"; after "ok", info sends "key<TAB>value" lines and an
 *            empty line.
 */
package com.telsalix.p4java.server;

import com.telsalix.p4java.exception.P4JavaException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Properties;

public class ServerFactory {

    /**
     * @param uri p4java://host:port
     */
    public static IOptionsServer getOptionsServer(String uri, Properties properties) throws P4JavaException, URISyntaxException {
        URI parsed = new URI(uri);
        if (!"p4java".equals(parsed.getScheme()) || parsed.getHost() == null || parsed.getPort() < 0) {
            throw new URISyntaxException(uri, "expected p4java://host:port");
        }
        return new LineServer(parsed.getHost(), parsed.getPort());
    }

    private static class ServerInfo extends LinkedHashMap<String, String> implements IServerInfo {
        private static final long serialVersionUID = 1L;
    }

    private static class LineServer implements IOptionsServer {
        private final String host;
        private final int port;
        private String userName = "";
        private Socket socket;
        private BufferedReader in;
        private PrintWriter out;

        LineServer(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void connect() throws P4JavaException {
            try {
                socket = new Socket(host, port);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new P4JavaException("Connect to server failed; check $P4PORT. " + host + ":" + port, e);
            }
        }

        @Override
        public void disconnect() throws P4JavaException {
            try {
                socket.close();
            } catch (IOException e) {
                throw new P4JavaException(e.getMessage(), e);
            }
        }

        @Override
        public IServerInfo getServerInfo() throws P4JavaException {
            request("info", userName);
            ServerInfo info = new ServerInfo();
            String line;
            while (!(line = readLine()).isEmpty()) {
                String[] pair = line.split("\t", 2);
                info.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            return info;
        }

        @Override
        public void setUserName(String userName) {
            this.userName = userName;
        }

        @Override
        public void login(String password) throws P4JavaException {
            request("login", userName, password);
        }

        @Override
        public String changePassword(String oldPassword, String newPassword, String userName) throws P4JavaException {
            request("passwd", userName == null ? this.userName : userName, oldPassword, newPassword);
            // This stub returns a fixed message and ignores anything the server sends, unlike the
            // real API, which returns the server's own result message.
            return "Password updated.";
        }

        private void request(String... words) throws P4JavaException {
            if (out == null) {
                throw new P4JavaException("Not connected.");
            }
            for (int i = 0; i < words.length; i++) {
                words[i] = words[i] == null ? "" : words[i];
            }
            out.println(String.join("\t", words));
            String reply = readLine();
            if (!"ok".equals(reply)) {
                throw new P4JavaException(reply.startsWith("error\t") ? reply.substring(6) : reply);
            }
        }

        private String readLine() throws P4JavaException {
            try {
                String line = in.readLine();
                if (line == null) {
                    throw new P4JavaException("Connection closed by the server.");
                }
                return line;
            } catch (IOException e) {
                throw new P4JavaException(e.getMessage(), e);
            }
        }
    }
}
