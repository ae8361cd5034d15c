/*
 * Checks that a server model's front photo, uploaded with the console's setServerPhoto op, is
 * served back by getServerPhoto as a PNG of the same size and colour, with an ETag that turns a
 * matching If-None-Match into a 304. The jpeg helper builds the upload bytes in memory, and photo
 * sends the fetch as a form post keyed by the model's SHA-256 hex digest. The single test also
 * covers tenant access, the rule that the model must match the device, and clearing a photo;
 * device setup comes from RackViewTest's static helpers.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.RackViewTest.RUN;
import static com.intel.console.jobs.RackViewTest.code;
import static com.intel.console.jobs.RackViewTest.console;
import static com.intel.console.jobs.RackViewTest.device;
import static com.intel.console.jobs.RackViewTest.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

/** A front and back photo per server model, served with an ETag. */
class RackServerPhotoTest {
    /**
     * Every pixel gets the same colour, so lossy JPEG encoding changes it only slightly and the
     * tolerant red check later holds at any sampled point.
     */
    private static byte[] jpeg(int width, int height, Color color) throws Exception {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The photo op as the UI's image element fetches it: the raw answer, with an optional If-None-Match. */
    private static HttpResponse<byte[]> photo(TestConsole.Session s, String servlet, String model, String side, String etag) throws Exception {
        // The model goes out as its SHA-256 hex digest, not as the plain name, so the string
        // hashed here must be exactly the one given at upload.
        ObjectNode body = TestConsole.JSON.createObjectNode().put("antiCSRFId", s.csrf);
        body.set("requestObj", TestConsole.JSON.valueToTree(Map.of("modelHash", DigestUtils.sha256Hex(model), "type", side)));
        // The JSON is URL-encoded into a single requestData form field; the servlet argument
        // switches between the admin and tenant servlets.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(TestConsole.get().url("/" + servlet + "/getServerPhoto")))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("requestData=" + URLEncoder.encode(TestConsole.JSON.writeValueAsString(body), "UTF-8")));
        // With a null etag no conditional header is sent, so the server has to answer with the
        // full body or with 204.
        if (etag != null) {
            b.header("If-None-Match", etag);
        }
        // The body is kept as raw bytes so the caller can both decode the image and hash it for
        // the ETag check.
        return s.http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void photoOfAModelIsStoredAndServedWithItsEtag() throws Exception {
        TestConsole c = console("rack/photo.txt");
        TestConsole.Session s = c.admin();
        // Parent 0 leaves the device outside any group; the address has to match a device in the
        // loaded photo.txt data.
        int server = device(0, "10.14.8.1", "photo", null, null);
        String model = "RACK-PHOTO";

        // Only the front side is uploaded, and the 204 check for the back side below relies on
        // that.
        JsonNode set = s.upload("DcModelServlet", "setServerPhoto", Map.of("id", server, "model", model, "frontFileName", "front.jpg"),
                "front.jpg", jpeg(40, 20, Color.RED));
        assertEquals(0, code(set), set.toString());

        // the photo comes back as a PNG of the same picture (its metadata stripped), cached by ETag
        HttpResponse<byte[]> front = photo(s, "DcModelServlet", model, "front", null);
        assertEquals(200, front.statusCode());
        assertEquals("image/png", front.headers().firstValue("Content-Type").orElse(""));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(front.body()));
        assertEquals(40, img.getWidth());
        assertEquals(20, img.getHeight());
        // Bits 16-23 of the packed RGB value are red and the low byte is blue; red above 240 and
        // blue under 16 allow for JPEG colour drift.
        assertTrue(((img.getRGB(10, 10) >> 16) & 0xff) > 240 && (img.getRGB(10, 10) & 0xff) < 16, "red stays red");
        String etag = front.headers().firstValue("ETag").orElse("");
        // The ETag is the first 16 hex characters of the SHA-256 of the served PNG bytes, so it
        // follows the stored image.
        assertEquals(DigestUtils.sha256Hex(front.body()).substring(0, 16), etag);
        assertEquals(304, photo(s, "DcModelServlet", model, "front", etag).statusCode());
        assertEquals(204, photo(s, "DcModelServlet", model, "back", null).statusCode(), "no back photo yet");

        // tenant users see the photos too
        TestConsole.Session t = RackViewTest.tenant(s, "pht" + RUN);
        // A tenant session goes through TenantDcModelServlet and gets the same photo the admin
        // stored.
        assertEquals(200, photo(t, "TenantDcModelServlet", model, "front", null).statusCode());

        // the model must be the device's own; a cleared photo is gone
        JsonNode wrong = s.upload("DcModelServlet", "setServerPhoto", Map.of("id", server, "model", "OTHER", "frontFileName", "f.jpg"),
                "f.jpg", jpeg(4, 4, Color.BLUE));
        // The device's model is checked against the given one before the upload is stored, and a
        // mismatch is refused with this message.
        assertEquals("The model does not match the device.", error(wrong), wrong.toString());
        // frontCleared is a plain call with no file part; afterwards the front side answers 204,
        // just as a side that was never uploaded does.
        assertEquals(0, code(s.call("DcModelServlet", "setServerPhoto", Map.of("id", server, "model", model, "frontCleared", true))));
        assertEquals(204, photo(s, "DcModelServlet", model, "front", null).statusCode());
        // A model with no photo at all also gets 204; RUN keeps the name unique to this run.
        assertTrue(photo(s, "DcModelServlet", "no such model " + RUN, "front", null).statusCode() == 204);
    }
}
