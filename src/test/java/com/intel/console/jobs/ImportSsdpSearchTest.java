/*
 * Checks SSDP device detection end to end against devices the test itself fakes. Two local HTTP
 * servers serve device descriptions, one in XML and one in JSON. A thread joined to the SSDP
 * multicast group on the namespace interface answers each search it receives with three unicast
 * replies, each from its own device address. The test then starts a detection task through
 * DcModelServlet and polls its status until the task completes. It checks the search message,
 * which descriptions were fetched and the device list the task produced; the third reply points at
 * another host, so it is neither fetched nor listed.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.sun.net.httpserver.HttpServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/**
 * SSDP detection with its network search. The search goes out on every interface but loopback, so this test
 * runs only in the network namespace src/test/netns/bin/java makes (loopback and ssdp0, whose traffic stays on this
 * machine); the devices that answer are this test's own, on ssdp0's addresses 198.51.100.2-4.
 */
class ImportSsdpSearchTest {

    @Test
    void detectionListsTheDevicesThatAnswerTheSearch() throws Exception {
        // The property is set only when the test runs inside the network namespace, so anywhere
        // else the assumption skips the test rather than failing it.
        String nic = System.getProperty("console.test.ssdpInterface");
        assumeTrue(nic != null, "needs the test network namespace (root, iproute2, socat)");
        TestConsole.Session s = TestConsole.get().admin();

        // each device serves its description; the third answers with a LOCATION on another host, which is not fetched
        String xml = "<root><device><deviceType>urn:dmtf-org:service:redfish-rest:1</deviceType><manufacturer>Acme</manufacturer>"
                + "<modelName>R650</modelName><modelDescription>Rack server</modelDescription><serialNumber>SN-2</serialNumber>"
                + "<UDN>uuid:0002</UDN></device></root>";
        // A JSON description whose single array element carries type, serial, model and node UUID;
        // the test expects "Lenovo|7X06|SN-3|0003||" for it, so the manufacturer is derived from
        // the type value and the deviceType and modelDesc fields stay empty.
        String json = "[{\"type\":\"lenovo-xclarity-controller\",\"enclosure-serial-number\":\"SN-3\","
                + "\"enclosure-machinetype-model\":\"7X06\",\"node-uuid\":\"0003\"}]";
        // The HTTP handler threads add to this list while the test thread reads it afterwards, so
        // a copy-on-write list is used.
        List<String> fetched = new CopyOnWriteArrayList<>();
        HttpServer web2 = describe("198.51.100.2", xml, fetched), web3 = describe("198.51.100.3", json, fetched);
        // Each row holds the address a reply is sent from and the LOCATION it carries; the third
        // row replies from .4 but points at .2, so its LOCATION host differs from the reply's
        // source.
        String[][] devices = { { "198.51.100.2", "http://198.51.100.2:" + web2.getAddress().getPort() + "/desc.xml" },
                { "198.51.100.3", "http://198.51.100.3:" + web3.getAddress().getPort() + "/desc.json" },
                { "198.51.100.4", "http://198.51.100.2:" + web2.getAddress().getPort() + "/spoofed.xml" } };

        List<String> searches = new CopyOnWriteArrayList<>();
        InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
        // Binding port 1900 and joining the group on the named interface lets this socket receive
        // the multicast M-SEARCH the console sends out on ssdp0.
        MulticastSocket listener = new MulticastSocket(1900);
        listener.joinGroup(group, NetworkInterface.getByName(nic));
        // The loop has no exit of its own: closing the listener in the finally block makes receive
        // throw, and the empty catch then ends the thread.
        Thread answer = new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
                    listener.receive(p);
                    searches.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                    for (String[] d : devices) {
                        // Binding to the device address with an ephemeral port gives each reply
                        // that device's source address, and try-with-resources closes the socket
                        // after every send.
                        try (DatagramSocket out = new DatagramSocket(new InetSocketAddress(d[0], 0))) {
                            byte[] b = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: " + d[1]
                                    + "\r\nST: urn:dmtf-org:service:redfish-rest:1\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                            // Each reply goes unicast to the address and port the search came
                            // from.
                            out.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                        }
                    }
                }
            } catch (Exception closed) {
            }
        });
        answer.start();
        try {
            int taskId = s.call("DcModelServlet", "addSSDPDetectionTask", null).path("responseObj").path("id").asInt();
            JsonNode status = s.call("DcModelServlet", "getSSDPTaskStatus", null).path("responseObj");
            assertEquals(taskId, status.path("latestTaskId").asInt(), status.toString());
            // The status must still read in progress right after the start call, which shows the
            // task runs asynchronously.
            assertTrue(status.path("taskInProgress").asBoolean(), status.toString());
            // Polls at most 600 times at 100 ms each, about 60 seconds, and stops as soon as
            // taskInProgress turns false.
            for (int i = 0; i < 600 && status.path("taskInProgress").asBoolean(); i++) {
                Thread.sleep(100);
                status = s.call("DcModelServlet", "getSSDPTaskStatus", null).path("responseObj");
            }
            // The completed id matching the started one shows this task actually finished rather
            // than the polling loop running out.
            assertEquals(taskId, status.path("latestCompletedTaskId").asInt(), status.toString());
        } finally {
            // Runs in finally so port 1900 and both servers are released even when an assertion
            // above fails; closing the listener also ends the answering thread.
            listener.close();
            web2.stop(0);
            web3.stop(0);
        }

        // Only the first captured search is checked; any later ones are repeats of the same
        // request.
        String search = searches.get(0);
        assertTrue(search.startsWith("M-SEARCH * HTTP/1.1\r\n") && search.contains("\r\nHOST: 239.255.255.250:1900\r\n")
                && search.contains("\r\nMAN: \"ssdp:discover\"\r\n") && search.contains("\r\nST: ssdp:all\r\n"), search);
        // The TreeSet removes duplicate fetches and sorts them; spoofed.xml missing from it proves
        // the third LOCATION was never fetched.
        assertEquals(List.of("198.51.100.2/desc.xml", "198.51.100.3/desc.json"), List.copyOf(new TreeSet<>(fetched)));

        JsonNode r = s.call("DcModelServlet", "getSSDPDetectionResult", Map.of("taskId", -1, "searchContent", "", "ipType", "all"));
        Map<String, String> found = new TreeMap<>();
        for (JsonNode d : r.path("responseObj").path("deviceList")) {
            // Each device becomes one '|'-joined line of six fields keyed by address, with a
            // missing deviceType or modelDesc read as empty text.
            found.put(d.path("address").asText(), d.path("manufacturer").asText() + "|" + d.path("model").asText() + "|"
                    + d.path("serialNumber").asText() + "|" + d.path("udn").asText() + "|" + d.path("deviceType").asText("") + "|"
                    + d.path("modelDesc").asText(""));
        }
        assertEquals(Map.of("198.51.100.2", "Acme|R650|SN-2|uuid:0002|urn:dmtf-org:service:redfish-rest:1|Rack server",
                "198.51.100.3", "Lenovo|7X06|SN-3|0003||"), found, r.toString());
    }

    private static HttpServer describe(String address, String body, List<String> fetched) throws Exception {
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), 0), 0);
        web.createContext("/", x -> {
            fetched.add(address + x.getRequestURI());
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, so it matches exactly what is written
            // next.
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        web.start();
        return web;
    }
}
