/*
 * Tests DNSService CNAME lookups against a small UDP DNS responder on the loopback address,
 * started once for the class. JNDI's provider URL points at the responder during the tests and is
 * cleared afterwards, and the answers are built from the CNAMES table.
 */
package com.telsalix.hops.api.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DNSServiceTest {

    /** CNAME records the responder answers with; a name not listed gets an empty answer. */
    private static final Map<String, List<String>> CNAMES = Map.of(
            "www.hops.test", List.of("web.hops.test."),
            "web.hops.test", List.of("host1.hops.test."),
            "twice.hops.test", List.of("a.hops.test.", "b.hops.test."));

    private static DatagramSocket socket;

    @BeforeAll
    static void startResponder() throws Exception {
        // Port 0 lets the system choose; the chosen port goes into the provider URL.
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread responder = new Thread(() -> {
            byte[] buffer = new byte[512];
            // One 512-byte buffer is reused for every query; closing the socket makes receive
            // throw, which ends the thread.
            while (!socket.isClosed()) {
                try {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    socket.receive(query);
                    byte[] answer = answer(query.getData(), query.getLength());
                    socket.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                } catch (Exception closed) {
                    return;
                }
            }
        });
        // As a daemon, the thread doesn't keep the JVM alive if the socket is never closed.
        responder.setDaemon(true);
        responder.start();
        System.setProperty("java.naming.provider.url", "dns://127.0.0.1:" + socket.getLocalPort());
    }

    @AfterAll
    static void stopResponder() {
        System.clearProperty("java.naming.provider.url");
        socket.close();
    }

    /** Echoes the id and question, and adds one CNAME record (pointing at the question's name) per target. */
    private static byte[] answer(byte[] query, int length) {
        StringBuilder name = new StringBuilder();
        int end = 12;
        for (int label = query[end]; label != 0; end += label + 1, label = query[end]) {
            name.append(name.length() == 0 ? "" : ".").append(new String(query, end + 1, label, StandardCharsets.US_ASCII));
        }
        // An unlisted name gets zero answer records.
        List<String> targets = CNAMES.getOrDefault(name.toString(), List.of());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes are the query id, copied so the reply matches the query.
        out.write(query, 0, 2);
        out.writeBytes(new byte[] { (byte) 0x81, (byte) 0x80, 0, 1, 0, (byte) targets.size(), 0, 0, 0, 0 });
        // end sits on the zero byte; the extra five bytes take in that byte and the question's
        // type and class.
        out.write(query, 12, end + 5 - 12);
        for (String target : targets) {
            ByteArrayOutputStream rdata = new ByteArrayOutputStream();
            // split drops the trailing empty string after the final dot, so each target yields
            // only real labels before the zero byte.
            for (String label : target.split("\\.")) {
                rdata.write(label.length());
                rdata.writeBytes(label.getBytes(StandardCharsets.US_ASCII));
            }
            rdata.write(0);
            out.writeBytes(new byte[] { (byte) 0xC0, 12, 0, 5, 0, 1, 0, 0, 0, 60, 0, (byte) rdata.size() });
            out.writeBytes(rdata.toByteArray());
        }
        return out.toByteArray();
    }

    @Test
    void aliasesAreFollowedForTheGivenHops() throws Exception {
        assertEquals("web.hops.test", DNSService.getCNAME("www.hops.test"));
        // Two hops follow www to web and then to host1; a name without an alias is returned as
        // given.
        assertEquals("host1.hops.test", DNSService.getCNAME("www.hops.test", 2));
        assertEquals("plain.hops.test", DNSService.getCNAME("plain.hops.test", 2));
    }

    @Test
    void severalAliasesForOneNameAreAnError() {
        assertThrows(NamingException.class, () -> DNSService.getCNAME("twice.hops.test"));
    }
}
