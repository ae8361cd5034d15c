/*
 * Checks that URLs registered as event handlers through the REST API receive the core's
 * notification events. Hook runs a loopback HTTP listener on a free port, and its handler queues
 * every posted body; next waits on that queue for a body naming the test's rack. The test
 * subscribes two hooks and crosses a notification so both get a Start message. It then
 * unsubscribes one and checks that only the other gets the Stop. The finally block deletes both
 * subscriptions, and try-with-resources stops both listeners.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.EventLogTest.group;
import static com.intel.console.jobs.EventLogTest.load;
import static com.intel.console.jobs.EventLogTest.notification;
import static com.intel.console.jobs.EventLogTest.reading;
import static com.intel.console.jobs.EventSettingsTest.restJson;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

/** URLs subscribed through the REST API get the core's events, posted to a loopback HTTP listener here. */
class EventWebhookTest {
    @BeforeAll
    static void start() throws Exception {
        EventLogTest.start();
    }

    /** A loopback HTTP listener that keeps the bodies posted to it. */
    static class Hook implements AutoCloseable {
        /**
         * The server's handler thread fills this queue and next drains it on the test thread; the
         * blocking queue passes bodies between the two.
         */
        final BlockingQueue<String> got = new LinkedBlockingQueue<>();
        final HttpServer server;
        final String url;

        Hook() throws Exception {
            // Port 0 lets the system pick a free port on the loopback address.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/hook", x -> {
                try (InputStream in = x.getRequestBody()) {
                    got.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                // A length of -1 sends the 200 with no body, and closing the exchange ends the
                // poster's request.
                x.sendResponseHeaders(200, -1);
                x.close();
            });
            server.start();
            // The URL uses the port actually bound, read back once the server is started.
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hook";
        }

        /** The next body holding the text, or null when none comes within a few seconds. */
        String next(String text, int seconds) throws Exception {
            // One deadline bounds the whole wait rather than each poll. Bodies without the text
            // are dropped, not put back, so a later call never sees them.
            long end = System.currentTimeMillis() + seconds * 1000L;
            for (long left; (left = end - System.currentTimeMillis()) > 0;) {
                String body = got.poll(left, TimeUnit.MILLISECONDS);
                if (body != null && body.contains(text)) {
                    return body;
                }
            }
            return null;
        }

        public void close() {
            // A delay of 0 stops the server without waiting for exchanges in progress.
            server.stop(0);
        }
    }

    @Test
    void subscribedUrlsGetTheCoresEvents() throws Exception {
        try (Hook one = new Hook(); Hook two = new Hook()) {
            // Each subscription answers 201 with an id, used below for reads and deletes.
            JsonNode a = restJson(MockMvcRequestBuilders.post("/event/eventHandlers"), "{\"handlerURL\":\"" + one.url + "\"}", 201);
            JsonNode b = restJson(MockMvcRequestBuilders.post("/event/eventHandlers"), "{\"handlerURL\":\"" + two.url + "\"}", 201);
            int idA = a.path("id").asInt(), idB = b.path("id").asInt();
            try {
                int mine = 0;
                // Handlers are counted by URL, not by the size of the list.
                for (JsonNode h : restJson(MockMvcRequestBuilders.get("/event/eventHandlers"), null, 200).path("content")) {
                    mine += h.path("handlerURL").asText().equals(one.url) || h.path("handlerURL").asText().equals(two.url) ? 1 : 0;
                }
                assertEquals(2, mine);
                assertEquals(two.url, restJson(MockMvcRequestBuilders.get("/event/eventHandlers/" + idB), null, 200).path("handlerURL").asText());

                // a notification crossed: the core posts it to both URLs
                String n = "evhook" + System.nanoTime();
                int rack = group(group(0, "DATACENTER", n), "RACK", n + "r");
                int note = notification(rack, "AVG_PWR", "GREATER_THAN", 400);
                load(reading(rack, "AVG_PWR", 450, 20));
                // Bodies are XML; the rack's EntityID element tells this test's messages apart
                // from any others posted to the hooks.
                String entity = "<dcm:EntityID>" + rack + "</dcm:EntityID>";
                for (Hook h : new Hook[] { one, two }) {
                    String body = h.next(entity, 10);
                    assertNotNull(body);
                    assertTrue(body.contains("<dcm:Notification>" + note + "</dcm:Notification>"), body);
                    assertTrue(body.contains("<dcm:NotificationType>Start</dcm:NotificationType>"), body);
                }

                // unsubscribed, the first gets no more
                restJson(MockMvcRequestBuilders.delete("/event/eventHandlers/" + idA), null, 204);
                // A reading of 300 is under the threshold of 400, so the crossing ends. The
                // remaining subscriber gets a Stop, and the unsubscribed one gets nothing within
                // two seconds.
                load(reading(rack, "AVG_PWR", 300, 10));
                assertTrue(two.next(entity, 10).contains("<dcm:NotificationType>Stop</dcm:NotificationType>"));
                assertNull(one.next(entity, 2));

                // harmless mistakes: no URL, a URL of another kind, an unknown handler
                assertEquals("HANDLER_URL_IS_REQUIRED", restJson(MockMvcRequestBuilders.post("/event/eventHandlers"), "{}", 400).path("errorCode").asText());
                assertEquals("INVALID_URL", restJson(MockMvcRequestBuilders.post("/event/eventHandlers"), "{\"handlerURL\":\"ftp://127.0.0.1/x\"}", 400)
                        .path("errorCode").asText());
                // Once deleted, the first handler's id answers TARGET_NOT_EXISTED for reads and
                // deletes alike.
                assertEquals("TARGET_NOT_EXISTED", restJson(MockMvcRequestBuilders.get("/event/eventHandlers/" + idA), null, 400).path("errorCode").asText());
                assertEquals("TARGET_NOT_EXISTED", restJson(MockMvcRequestBuilders.delete("/event/eventHandlers/" + idA), null, 400).path("errorCode").asText());
            } finally {
                // Both ids are deleted whatever happened above. The replies are not checked, since
                // the first is already gone when the test gets this far.
                for (int id : new int[] { idA, idB }) {
                    console().rest().perform(MockMvcRequestBuilders.delete("/event/eventHandlers/" + id)
                            .header("Authorization", console().adminAuthorization()));
                }
            }
        }
    }

    /**
     * This class has no static import of console, so it reaches EventLogTest's shared console
     * through this method.
     */
    static com.intel.console.TestConsole console() {
        return EventLogTest.console;
    }
}
