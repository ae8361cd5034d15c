/*
 * Tests the console's settings features from the outside: per-user and global configuration, the
 * personal dashboard layout, CPU and SiAAS telemetry exports with their signature, and the HA
 * status. Servlet operations go through logged-in TestConsole sessions. REST endpoints go through
 * the rest helper with Spring MockMvc request builders. All tests share the one console from
 * TestConsole.get(), so anything a test changes globally is put back in a finally block. That
 * covers core global properties, the electricity rate, SiAAS settings and the HA feature file. The
 * small static helpers build request JSON and pick values out of responses and CSV text. The
 * telemetry tests first seed nodes and samples through telemetryNodes.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.AccessJobsTest.UNIQUE;
import static com.intel.console.jobs.AccessJobsTest.base;
import static com.intel.console.jobs.AccessJobsTest.code;
import static com.intel.console.jobs.AccessJobsTest.createUser;
import static com.intel.console.jobs.AccessJobsTest.message;
import static com.intel.console.jobs.AccessJobsTest.rest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.security.SecurityUtility;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

/** Console configuration, personal dashboard layout, CPU/PCC and SiAAS telemetry export, HA status. */
class AccessSettingsTest {
    static final ObjectNode NONE = TestConsole.JSON.createObjectNode();

    /**
     * Builds a single-setting request {name, currentUser, value}. A null value leaves the value
     * key out, which is how the get calls below ask for a setting without supplying one.
     */
    static ObjectNode conf(String name, String value, boolean currentUser) {
        ObjectNode c = TestConsole.JSON.createObjectNode().put("name", name).put("currentUser", currentUser);
        return value == null ? c : c.put("value", value);
    }

    /**
     * Builds a batch request from alternating name and value strings. For example, confs(false,
     * "a", "1", "b", "2") gives
     * {"currentUser":false,"datas":[{"name":"a","value":"1"},{"name":"b","value":"2"}]}. The count
     * must be even, because an odd count makes namesAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException on the last name.
     */
    static ObjectNode confs(boolean currentUser, String... namesAndValues) {
        ObjectNode c = TestConsole.JSON.createObjectNode().put("currentUser", currentUser);
        ArrayNode datas = c.putArray("datas");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            datas.addObject().put("name", namesAndValues[i]).put("value", namesAndValues[i + 1]);
        }
        return c;
    }

    static String value(JsonNode r) {
        // Returns null rather than an empty string when responseObj or its value is missing or
        // JSON null. That is why the assertions below can tell an absent setting (null) from an
        // empty one ("").
        return r.path("responseObj").path("value").asText(null);
    }

    static HttpResponse<String> download(TestConsole.Session s, String url) throws Exception {
        // Sends a plain GET through the session's own HTTP client rather than a fresh one, so the
        // download of a prepared export runs in the same session that prepared it.
        return s.http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    // ---- console configuration ----

    @Test
    void settingsAreKeptPerUserAndGlobally() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        // The per-user name and the global name are kept apart so that each user's value and the
        // shared value can be checked independently under the same test run.
        String mine = "access_pref_" + UNIQUE, global = "access_global_" + UNIQUE;
        String guestName = "cg" + UNIQUE;
        createUser(admin, guestName, "Pw-" + UNIQUE, 2);
        TestConsole.Session guest = console.session();
        guest.login(guestName, "Pw-" + UNIQUE);

        // The guest and the admin each store a value under the same name with currentUser true;
        // the reads below show the two values are kept separately.
        assertEquals(0, code(guest.call("SettingServlet", "setConfiguration", conf(mine, "guest value", true))));
        assertEquals(0, code(admin.call("SettingServlet", "setConfiguration", conf(mine, "admin value", true))));
        assertEquals(0, code(admin.call("SettingServlet", "setConfiguration", conf(global, "for all", false))));
        assertEquals("guest value", value(guest.call("SettingServlet", "getConfiguration", conf(mine, null, true))));
        assertEquals("admin value", value(admin.call("SettingServlet", "getConfiguration", conf(mine, null, true))));
        // Asking for the admin's per-user name with currentUser false looks in the global scope,
        // where nothing was stored, so value() yields null.
        assertEquals(null, value(admin.call("SettingServlet", "getConfiguration", conf(mine, null, false))));
        assertEquals("for all", value(guest.call("SettingServlet", "getConfiguration", conf(global, null, false))));

        assertEquals(0, code(admin.call("SettingServlet", "setConfigurations",
                confs(false, global, "changed", global + "_2", "second"))));
        // For getConfigurations the empty values only carry the names to read. The results come
        // back in datas in the same order as requested, which the index-based checks below rely
        // on.
        JsonNode both = admin.call("SettingServlet", "getConfigurations", confs(false, global, "", global + "_2", "")).path("responseObj");
        assertEquals("changed", both.path("datas").get(0).path("value").asText(), both.toString());
        assertEquals("second", both.path("datas").get(1).path("value").asText());
        assertEquals(0, code(guest.call("SettingServlet", "setConfigurations", confs(true, mine, "g2", mine + "_2", "g3"))));
        JsonNode guestOwn = guest.call("SettingServlet", "getConfigurations", confs(true, mine, "", mine + "_2", "")).path("responseObj");
        assertEquals("g2", guestOwn.path("datas").get(0).path("value").asText(), guestOwn.toString());
        assertEquals("g3", guestOwn.path("datas").get(1).path("value").asText());

        // guests write only their own settings; names the filter would change are refused
        assertEquals(-1000, code(guest.call("SettingServlet", "setConfiguration", conf(global, "guest try", false))));
        assertEquals(-1000, code(guest.call("SettingServlet", "setConfigurations", confs(false, global, "guest try"))));
        assertEquals("changed", value(admin.call("SettingServlet", "getConfiguration", conf(global, null, false))));
        // The slash in the name makes the request fail before any lookup; only the message text is
        // checked.
        JsonNode bad = admin.call("SettingServlet", "getConfiguration", conf("bad/name", null, false));
        assertEquals("request data is empty or in invalid format", message(bad));

        // power users may not touch the admin-only settings
        String powerName = "cp" + UNIQUE;
        createUser(admin, powerName, "Pw-" + UNIQUE, 3);
        TestConsole.Session power = console.session();
        power.login(powerName, "Pw-" + UNIQUE);
        // The batch mixes an admin-only name with the otherwise writable global name, and the
        // whole call is refused with ERR_INSUFFICIENT_PRIVILEGE.
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, code(power.call("SettingServlet", "setConfigurations", confs(false, "ldap_server", "10.1.1.1", global, "p"))));
        assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, code(power.call("SettingServlet", "setConfiguration", conf("tenant_device_mgmt", "1", false))));
        // The same user that was refused above may write an ordinary global setting, so the
        // refusals come from the specific setting names, not from the user.
        assertEquals(0, code(power.call("SettingServlet", "setConfiguration", conf(global, "by power", false))));
        assertEquals("by power", value(admin.call("SettingServlet", "getConfiguration", conf(global, null, false))));
    }

    @Test
    void tenantUsersReadAndWriteTheirOwnSettingsOnly() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        String global = "access_tglobal_" + UNIQUE, own = "access_town_" + UNIQUE;
        // The admin stores the shared value first, so the tenant has an existing global value to
        // read and fail to overwrite.
        assertEquals(0, code(admin.call("SettingServlet", "setConfiguration", conf(global, "shared", false))));
        String tenant = "ct" + UNIQUE;
        createUser(admin, tenant, "Pw-" + UNIQUE, 4);
        TestConsole.Session t = console.session();
        t.login(tenant, "Pw-" + UNIQUE);

        // Tenant users go through TenantSettingServlet, which offers the same operation names as
        // SettingServlet.
        assertEquals(0, code(t.call("TenantSettingServlet", "setConfiguration", conf(own, "mine", true))));
        JsonNode read = t.call("TenantSettingServlet", "getConfiguration", conf(own, null, true)).path("responseObj");
        assertEquals("mine", read.path("value").asText(), read.toString());
        // The response echoes currentUser, confirming the value was read from the tenant's own
        // scope.
        assertTrue(read.path("currentUser").asBoolean());
        assertEquals("shared", value(t.call("TenantSettingServlet", "getConfiguration", conf(global, null, false))));
        JsonNode many = t.call("TenantSettingServlet", "getConfigurations", confs(false, global, "")).path("responseObj");
        assertEquals("shared", many.path("datas").get(0).path("value").asText(), many.toString());
        assertEquals(-1000, code(t.call("TenantSettingServlet", "setConfiguration", conf(global, "tenant try", false))));
        assertEquals("shared", value(admin.call("SettingServlet", "getConfiguration", conf(global, null, false))));
        // Only a negative code is required for an unknown operation, not a particular value.
        JsonNode unknown = t.call("TenantSettingServlet", "noSuchOp", null);
        assertTrue(code(unknown) < 0, unknown.toString());
    }

    @Test
    void globalCoreSettingLocaleAndKeyExpiry() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        // The core's current value is saved so the finally block can restore it for the other
        // tests sharing the console.
        String old = DcmStub.getGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING);
        try {
            // Picks the opposite of the current value so the write is observable. "True" or "true"
            // becomes "False", and anything else, including null, becomes "True".
            String flipped = "True".equalsIgnoreCase(old) ? "False" : "True";
            assertEquals(old, value(admin.call("SettingServlet", "getGlobalConfiguration", conf("ENABLE_CPU_TELEMETRY_MONITORING", null, false))));
            assertEquals(0, code(admin.call("SettingServlet", "setGlobalConfiguration", conf("ENABLE_CPU_TELEMETRY_MONITORING", flipped, false))));
            // The write through the servlet must reach the core's global property itself, not just
            // a console-side copy.
            assertEquals(flipped, DcmStub.getGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING));
            // The lower-case name still resolves, so global property names are matched without
            // regard to case.
            assertEquals(flipped, value(admin.call("SettingServlet", "getGlobalConfiguration", conf("enable_cpu_telemetry_monitoring", null, false))));
            // An unknown global property gives an empty string, not null, so value() returns "".
            assertEquals("", value(admin.call("SettingServlet", "getGlobalConfiguration", conf("OTHER_PROPERTY", null, false))));
        } finally {
            DcmStub.setGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING, old);
        }

        // This is sent as a raw form post with requestData={} instead of through Session.call, so
        // the Accept-Language header can be set. The operation echoes the request's language tag
        // back in responseObj.
        HttpResponse<String> de = admin.http.send(HttpRequest.newBuilder(URI.create(base() + "/SettingServlet/getLocale"))
                .header("Accept-Language", "de-DE").header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("requestData={}")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("de-DE", TestConsole.JSON.readTree(de.body()).path("responseObj").asText(), de.body());
        // The response also carries the session's anti-CSRF token in the anticsrfid header.
        assertEquals(admin.csrf, de.headers().firstValue("anticsrfid").orElse(null));
        HttpResponse<String> fr = TestConsole.get().session().http.send(HttpRequest.newBuilder(URI.create(base() + "/TenantSettingServlet/getLocale"))
                .header("Accept-Language", "fr-CA").POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // A fresh session that never logged in is answered with code -1100 instead of a locale.
        assertEquals(-1100, code(TestConsole.JSON.readTree(fr.body())), fr.body());
        // the servlets take the console's message language from each request: back to English
        admin.http.send(HttpRequest.newBuilder(URI.create(base() + "/SettingServlet/getLocale")).header("Accept-Language", "en")
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());

        // a key counts as expired when no creation time was recorded with it (the test harness makes its keys without one)
        boolean recorded = !Configuration.getProperty("CREATE_TIME").isEmpty();
        // recorded is true when the CREATE_TIME property is non-empty. The expected answer is its
        // negation, so the check holds whichever way the harness set up the key.
        assertEquals(!recorded, admin.call("SettingServlet", "isKeyExpired", null).path("responseObj").asBoolean());
    }

    @Test
    void restClientReadsAndWritesMiscSettings() throws Exception {
        TestConsole console = TestConsole.get();
        String auth = console.adminAuthorization();
        // Reads the whole misc list once. The loop below saves the current electricity rate for
        // restoring and checks the temperature unit.
        JsonNode all = rest(get("/configuration/misc").header("Authorization", auth), 200);
        String oldRate = null;
        boolean unit = false;
        for (JsonNode one : all.path("content")) {
            if (one.path("name").asText().equals("electricityCostPerKWh")) {
                oldRate = one.path("value").asText(null);
            }
            // |= keeps the flag set once any entry matches. The unit entry must hold exactly
            // Celsius or Fahrenheit.
            unit |= one.path("name").asText().equals("temperatureUnit") && one.path("value").asText().matches("Celsius|Fahrenheit");
        }
        assertTrue(unit, all.toString());
        // The list order is part of what is checked: maxHealthTemperature must come first.
        assertEquals("maxHealthTemperature", all.path("content").get(0).path("name").asText());
        try {
            JsonNode put = rest(put("/configuration/misc").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"name\":\"electricityCostPerKWh\",\"value\":\"0.31\"}"), 200);
            assertEquals("0.31", put.path("value").asText(), put.toString());
            assertEquals("0.31", rest(get("/configuration/misc?name=electricityCostPerKWh").header("Authorization", auth), 200).path("value").asText());
            // The REST name electricityCostPerKWh is stored in the console database as
            // electricity_rate, under the configuration owner id 0.
            assertEquals("0.31", DatabaseAccess.getInstance().getConfiguration(0, "electricity_rate"));
        } finally {
            // The old rate is restored only if it was found in the list; otherwise there is
            // nothing to put back.
            if (oldRate != null) {
                rest(put("/configuration/misc").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                        .content(TestConsole.JSON.createObjectNode().put("name", "electricityCostPerKWh").put("value", oldRate).toString()), 200);
            }
        }
        // An unknown name is refused for reads and writes alike, with errorCode
        // INVALID_CONFIGURATION_NAME.
        assertEquals("INVALID_CONFIGURATION_NAME",
                rest(get("/configuration/misc?name=noSuchSetting").header("Authorization", auth), 400).path("errorCode").asText());
        assertEquals("INVALID_CONFIGURATION_NAME", rest(put("/configuration/misc").header("Authorization", auth)
                .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"noSuchSetting\",\"value\":\"1\"}"), 400).path("errorCode").asText());

        String guestName = "rg" + UNIQUE;
        createUser(console.admin(), guestName, "Pw-" + UNIQUE, 2);
        // Builds an HTTP Basic Authorization header from name:password in UTF-8 and Base64, so the
        // REST call runs as the newly created user.
        String guest = "Basic " + Base64.getEncoder().encodeToString((guestName + ":Pw-" + UNIQUE).getBytes("UTF-8"));
        // That user is refused the write with errorCode NO_PRIVILEDGE, spelled as the server
        // returns it.
        assertEquals("NO_PRIVILEDGE", rest(put("/configuration/misc").header("Authorization", guest).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"electricityCostPerKWh\",\"value\":\"9\"}"), 403).path("errorCode").asText());
    }

    // ---- personal dashboard layout ----

    @Test
    void eachUserKeepsItsOwnDashboardGadgetsAndTarget() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        // A new datacenter is created so the test can check that it appears in the dashboard's
        // datacenter list and can be chosen as the target.
        int dc = DcmStub.addEntity(EntityType.DATACENTER, new Property[] { new Property(EntityProperty.NAME, "dc" + UNIQUE) }, false);
        String name = "db" + UNIQUE;
        createUser(admin, name, "Pw-" + UNIQUE, 2);
        TestConsole.Session s = console.session();
        s.login(name, "Pw-" + UNIQUE);

        JsonNode first = s.call("SettingServlet", "getUserDashboardGadgetsConf", null).path("responseObj");
        // A user who has never saved a layout gets this fixed default gadget list.
        assertEquals("[1,2,4,3,10,8,6,7,9,20,5,29,30,31,32,33,34]", first.path("gadgets").toString(), first.toString());
        boolean listed = false;
        for (JsonNode one : first.path("datacenters")) {
            // |= keeps listed true once the new datacenter's id and name are seen together in any
            // entry.
            listed |= one.path("entityId").asInt() == dc && one.path("name").asText().equals("dc" + UNIQUE);
        }
        assertTrue(listed, first.toString());

        ObjectNode save = TestConsole.JSON.createObjectNode().put("targetDatacenterId", dc);
        save.putArray("gadgets").add(5).add(1).add(3);
        // Saving the full configuration replaces the gadget list and sets the target datacenter;
        // the reads below confirm both.
        assertEquals(0, code(s.call("SettingServlet", "saveUserDashboardGadgetsConf", save)));
        JsonNode saved = s.call("SettingServlet", "getUserDashboardGadgetsConf", null).path("responseObj");
        assertEquals("[5,1,3]", saved.path("gadgets").toString());
        assertEquals(dc, saved.path("targetDatacenterId").asInt());

        ObjectNode order = TestConsole.JSON.createObjectNode().put("targetDatacenterId", 0);
        order.putArray("gadgets").add(3).add(5);
        // Saving only the order uses targetDatacenterId 0 here. The read afterwards shows the
        // gadgets changed to [3,5] while the target stayed at dc, so this operation leaves the
        // target alone.
        assertEquals(0, code(s.call("SettingServlet", "saveUserDashboardGadgetsOrderList", order)));
        JsonNode ordered = s.call("SettingServlet", "getUserDashboardGadgetsConf", null).path("responseObj");
        assertEquals("[3,5]", ordered.path("gadgets").toString());
        assertEquals(dc, ordered.path("targetDatacenterId").asInt());
        // The admin's layout differs from this user's, showing that layouts are stored per user.
        assertFalse(admin.call("SettingServlet", "getUserDashboardGadgetsConf", null).path("responseObj").path("gadgets").toString().equals("[3,5]"));

        // A null request body is answered with the invalid-request message rather than an
        // exception.
        JsonNode empty = s.call("SettingServlet", "saveUserDashboardGadgetsConf", null);
        assertEquals("request data is empty or in invalid format", message(empty));

        String tenant = "dt" + UNIQUE;
        createUser(admin, tenant, "Pw-" + UNIQUE, 4);
        TestConsole.Session t = console.session();
        t.login(tenant, "Pw-" + UNIQUE);
        // A tenant user with no saved layout gets a different default list from
        // TenantSettingServlet.
        assertEquals("[20,8,24,26]", t.call("TenantSettingServlet", "getUserDashboardGadgetsConf", null).path("responseObj").path("gadgets").toString());
    }

    // ---- CPU/PCC and SiAAS telemetry export ----

    static final SimpleDateFormat REQUEST_TIME = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
    /**
     * Matches the timestamps in the CSV export, for example a minute-precision prefix of
     * yyyy/MM/dd HH:mm followed by seconds and the zone offset.
     */
    static final SimpleDateFormat CSV_TIME = new SimpleDateFormat("yyyy/MM/dd HH:mm:ssZ");

    /** Two nodes in the core's tree (as the console puts them there after its licence check), one with telemetry. */
    static int[] telemetryNodes(String tag) throws Exception {
        // Adds two nodes to the core, one named with the tag and carrying asset tag and device
        // model, and one with the name only. Each test passes its own tag so its rows and metric
        // column can be found among other tests' data.
        int withData = DcmStub.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "cpu" + tag),
                new Property(EntityProperty.ASSET_TAG, "AT-" + tag), new Property(EntityProperty.DEVICE_MODEL, "M-" + tag) }, true);
        int without = DcmStub.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "nocpu" + tag) }, true);
        // Writes one JSON record per line. There are two CPU records, one 600 s ago with two CPUs
        // and one 86400 s ago with a value of 99, and two SiAAS records, 600 s and 60 s ago, all
        // for the first node. The last SiAAS record has hardwareIdType CUSTOM and the tag as its
        // hardwareId, which the SiAAS test looks for.
        Path data = Files.createTempFile("telemetry", ".json");
        Files.write(data, java.util.Arrays.asList(
                "{\"entity\":\"cpu" + tag + "\",\"cpu\":[{\"index\":0,\"brand\":\"Xeon A\",\"telemetry\":{\"C0_" + tag + "\":\"12.5\"}},"
                        + "{\"index\":1,\"brand\":\"Xeon B\",\"telemetry\":{\"C0_" + tag + "\":\"40\"}}],\"sampleCount\":10,\"sampleInterval\":60,\"ago\":600}",
                "{\"entity\":\"cpu" + tag + "\",\"cpu\":[{\"index\":0,\"brand\":\"Xeon A\",\"telemetry\":{\"C0_" + tag + "\":\"99\"}}],"
                        + "\"sampleCount\":1,\"sampleInterval\":60,\"ago\":86400}",
                "{\"entity\":\"cpu" + tag + "\",\"siaas\":[{\"hardwareId\":\"3EE500AF2B13B257\",\"hardwareIdType\":\"PPIN\",\"masterMeterRefCount\":30,"
                        + "\"meterCounterUnit\":60000,\"telemetry\":{\"CC01\":10}}],\"ago\":600}",
                "{\"entity\":\"cpu" + tag + "\",\"siaas\":[{\"hardwareId\":\"" + tag + "\",\"hardwareIdType\":\"CUSTOM\",\"masterMeterRefCount\":31,"
                        + "\"meterCounterUnit\":60000,\"telemetry\":{\"CC01\":11,\"AP05\":2}}],\"ago\":60}"));
        // Loading the file into the core makes the samples visible to the exports. The returned
        // node ids are not used by either caller.
        TestConsole.get().core.load(data);
        return new int[] { withData, without };
    }

    @Test
    void cpuTelemetryExportsTheSamplesOfTheAskedPeriodSigned() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        String tag = "t" + UNIQUE;
        telemetryNodes(tag);
        long now = System.currentTimeMillis();
        // Asks for the last hour. That window includes the samples from 600 s ago and excludes the
        // one from 86400 s ago.
        ObjectNode req = TestConsole.JSON.createObjectNode().put("startTime", REQUEST_TIME.format(new Date(now - 3600_000)))
                .put("endTime", REQUEST_TIME.format(new Date(now))).put("hasCapability", false);
        // The operation returns a download URL, not the data; the CSV is fetched separately with
        // download().
        JsonNode r = admin.call("SettingServlet", "exportReportCpu", req);
        String url = r.path("responseObj").asText();
        assertTrue(url.endsWith("/SettingServlet/exportReportCpu?action=exportReportCpuDo"), r.toString());
        HttpResponse<String> csv = download(admin, url);
        assertEquals("attachment; filename=IntelPCCTelemetryData.csv", csv.headers().firstValue("Content-Disposition").orElse(null));
        String body = csv.body();
        // The body's first character is skipped before reading the header row, which ends at the
        // first CRLF.
        String header = body.substring(1, body.indexOf("\r\n"));
        assertTrue(header.startsWith("Name,Serial Number,Device Model,CPU #,CPU Brand String,Timestamp,Sampling Interval,Sample Counts"), header);
        // Splits on a comma optionally followed by a space, so the column index found here lines
        // up with a plain split(",") of each data row.
        java.util.List<String> columns = java.util.Arrays.asList(header.split(", ?"));
        int metric = columns.indexOf("C0_" + tag);
        // The first 16 characters of the CSV time give the timestamp down to the minute, which is
        // enough to match the sample written 600 s before now.
        String sampled = CSV_TIME.format(new Date(now - 600_000)).substring(0, 16);
        String row0 = line(body, "cpu" + tag + ",AT-" + tag + ",M-" + tag + ",0,Xeon A,");
        String row1 = line(body, "cpu" + tag + ",AT-" + tag + ",M-" + tag + ",1,Xeon B,");
        // ",60,10" matches the record's sampleInterval of 60 and sampleCount of 10.
        assertTrue(row0.contains("," + sampled) && row0.contains(",60,10"), row0);
        assertEquals("12.5", row0.split(",")[metric]);
        assertEquals("40", row1.split(",")[metric]);
        // The value 99 belongs only to the sample from 86400 s ago, so its absence shows the time
        // window was applied.
        assertFalse(body.contains(",99"), "a sample outside the period was exported");
        // The node without telemetry is still listed, with NA in each of the seven columns after
        // its name.
        assertTrue(line(body, "nocpu" + tag + ",").startsWith("nocpu" + tag + ",NA,NA,NA,NA,NA,NA,NA"));
        assertTrue(body.contains("\r\nstartTime:") && body.contains("\r\nendTime:"), body);
        // the signature: the salted SHA-256 of the CSV and its salt, encrypted with the console's public key
        String signed = body.substring(1, body.lastIndexOf("\r\n\r\n\r\n"));
        java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
        char[] kspw = com.intel.console.server.infrastructure.security.SecurityManager.getKeystorepasswd().toCharArray();
        try (java.io.InputStream in = Files.newInputStream(console.home.resolve("keystore.ssl"))) {
            ks.load(in, kspw);
        }
        javax.crypto.Cipher rsa = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Decrypts with the private key stored under the datacentermanager alias in the console's
        // keystore.ssl, opened with the console's keystore password.
        rsa.init(javax.crypto.Cipher.DECRYPT_MODE, ks.getKey("datacentermanager", kspw));
        // The + 6 skips the six characters of the \r\n\r\n\r\n separator before the Base64 text.
        String plain = new String(rsa.doFinal(Base64.getDecoder().decode(body.substring(body.lastIndexOf("\r\n\r\n\r\n") + 6))), "UTF-8");
        // The decrypted text is 64 characters of hash followed by the salt. Recomputing the salted
        // hash of the signed text with that salt must give those 64 characters.
        assertEquals(SecurityUtility.generateSaltHash(SecurityUtility.getSHA256(signed), plain.substring(64)), plain.substring(0, 64));
        // A second download of the same URL returns an empty body.
        assertEquals("", download(admin, url).body(), "a prepared export is handed out once");

        // with hasCapability only devices that can report CPU telemetry are listed without data
        req.put("hasCapability", true);
        // A new export is prepared with hasCapability set, and the URL it returns is downloaded at
        // once.
        String capable = download(admin, admin.call("SettingServlet", "exportReportCpu", req).path("responseObj").asText()).body();
        assertTrue(capable.contains("cpu" + tag + ",AT-"));
        assertFalse(capable.contains("nocpu" + tag + ","));

        // the REST export is exempt from the licence check, so a plain HTTP client gets it
        String start = java.net.URLEncoder.encode(java.time.OffsetDateTime.now().minusHours(1).toString(), "UTF-8");
        HttpResponse<String> pcc = java.net.http.HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create(base() + "/rest/configuration/cpuTelemetry?hasCapability=false&startDateTime=" + start))
                .header("Authorization", console.adminAuthorization()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, pcc.statusCode(), pcc.body());
        // Reuses the metric column index found in the servlet export's header, so the REST CSV
        // must keep the same column order.
        assertEquals("12.5", line(pcc.body(), "cpu" + tag + ",AT-" + tag + ",M-" + tag + ",0,").split(",")[metric]);
        // Without startDateTime the REST export answers with errorCode START_TIME_IS_REQUIRED.
        assertEquals("START_TIME_IS_REQUIRED", rest(get("/configuration/cpuTelemetry").header("Authorization", console.adminAuthorization()), 400)
                .path("errorCode").asText());
        // A start after the end is refused with errorCode START_TIME_BEFORE_END_TIME.
        assertEquals("START_TIME_BEFORE_END_TIME", rest(get("/configuration/cpuTelemetry?startDateTime=2024-02-01T00:00:00Z&endDateTime=2024-01-01T00:00:00Z")
                .header("Authorization", console.adminAuthorization()), 400).path("errorCode").asText());
    }

    /**
     * Returns the first CRLF-separated line that starts with the prefix. If there is none it
     * throws an AssertionError carrying the whole body, so a failed lookup shows what was
     * exported.
     */
    static String line(String body, String prefix) {
        for (String l : body.split("\r\n")) {
            if (l.startsWith(prefix)) {
                return l;
            }
        }
        throw new AssertionError("no line " + prefix + " in " + body);
    }

    @Test
    void siaasTelemetryAndItsSettings() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        String auth = console.adminAuthorization();
        String tag = "s" + UNIQUE;
        telemetryNodes(tag);
        // The current SiAAS settings are kept so the finally block can write them back, because
        // this test's export and PUT calls change them.
        JsonNode oldConfig = rest(get("/configuration/SiAASConfig").header("Authorization", auth), 200);
        try {
            // A request without shipto is refused with a message before any export is prepared.
            JsonNode noShip = admin.call("SettingServlet", "exportReportSiAAS", TestConsole.JSON.createObjectNode().put("soldto", "S1").put("customIdPrefix", "P"));
            assertEquals("The Ship To value is not valid.", message(noShip));
            ObjectNode req = TestConsole.JSON.createObjectNode().put("shipto", "SHIP-" + tag).put("soldto", "SOLD-" + tag).put("customIdPrefix", "PFX");
            String url = admin.call("SettingServlet", "exportReportSiAAS", req).path("responseObj").asText();
            assertTrue(url.endsWith("?action=exportReportSiAASDo"), url);
            String body = download(admin, url).body();
            // The first character of the body is skipped before parsing it as JSON.
            JsonNode json = TestConsole.JSON.readTree(body.substring(1));
            JsonNode cert = json.path("stateCertificates").get(0);
            assertEquals("SHIP-" + tag, cert.path("customerId").path("shipTo").asText(), body);
            assertEquals("SOLD-" + tag, cert.path("customerId").path("soldTo").asText());
            // The expected id for the CUSTOM record is "PFX:" plus its hardwareId (the tag),
            // encoded as upper-case hex of the ASCII bytes.
            String customId = org.apache.commons.codec.binary.Hex.encodeHexString(("PFX:" + tag).getBytes("ASCII")).toUpperCase();
            JsonNode mine = null;
            // Scans every telemetry entry and keeps the last one whose hardware id value equals
            // customId.
            for (JsonNode one : cert.path("intelTelemetryData")) {
                if (customId.equals(one.path("componentDetail").path("hardwareId").path("value").asText())) {
                    mine = one;
                }
            }
            assertTrue(mine != null, body);
            byte[] packed = Base64.getDecoder().decode(mine.path("telemetryData").path("value").asText());
            // The telemetry blob is Base64 and is read as little-endian integers at fixed offsets.
            java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(packed).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // The CUSTOM record has two telemetry values, and the blob is expected to be 56 + 2 *
            // 8 = 72 bytes long.
            assertEquals(56 + 2 * 8, packed.length);
            // Offset 4 carries the record's meterCounterUnit of 60000, and offset 52 (checked
            // below) its masterMeterRefCount of 31.
            assertEquals(60000, bb.getInt(4));
            assertEquals(3, bb.getInt(40));
            assertEquals(31, bb.getInt(52));
            // the admin's values are kept as the global SiAAS settings
            JsonNode stored = rest(get("/configuration/SiAASConfig").header("Authorization", auth), 200);
            assertEquals("SHIP-" + tag, stored.path("shipTo").asText(), stored.toString());
            assertEquals("PFX", stored.path("customIdPrefix").asText());

            // Only soldTo and enablePCC are sent. The response keeps the earlier shipTo, so fields
            // left out of a PUT keep their stored values.
            JsonNode updated = rest(put("/configuration/SiAASConfig").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                    .content("{\"soldTo\":\"R-" + tag + "\",\"enablePCC\":\"true\"}"), 200);
            assertEquals("R-" + tag, updated.path("soldTo").asText(), updated.toString());
            assertEquals("SHIP-" + tag, updated.path("shipTo").asText());
            assertEquals("true", updated.path("enablePCC").asText());
            // Setting enablePCC to "true" also sets the core's ENABLE_CPU_TELEMETRY_MONITORING
            // property to "True".
            assertEquals("True", DcmStub.getGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING));
            // A six-character prefix is refused with INVALID_CUSTOMIDPREFIX, whereas the
            // three-character PFX was accepted by the export above.
            assertEquals("INVALID_CUSTOMIDPREFIX", rest(put("/configuration/SiAASConfig").header("Authorization", auth)
                    .contentType(MediaType.APPLICATION_JSON).content("{\"customIdPrefix\":\"SIXCHR\"}"), 400).path("errorCode").asText());
            // enablePCC accepts "true", but "yes" is refused with INVALID_ENABLEPCC_VALUE.
            assertEquals("INVALID_ENABLEPCC_VALUE", rest(put("/configuration/SiAASConfig").header("Authorization", auth)
                    .contentType(MediaType.APPLICATION_JSON).content("{\"enablePCC\":\"yes\"}"), 400).path("errorCode").asText());

            // Calls MockMvc directly and reads the raw response body to get the SiAAS telemetry
            // JSON.
            JsonNode restJson = TestConsole.JSON.readTree(TestConsole.get().rest().perform(get("/configuration/SiAASTelemetry")
                    .header("Authorization", auth)).andReturn().getResponse().getContentAsString());
            JsonNode restCert = restJson.path("stateCertificates").get(0);
            // The REST export already reflects the soldTo changed by the PUT above.
            assertEquals("R-" + tag, restCert.path("customerId").path("soldTo").asText(), restJson.toString());
            assertTrue(restCert.path("intelTelemetryData").toString().contains(customId));
        } finally {
            // Restores enablePCC, using "false" when the saved settings had none. soldTo, shipTo
            // and customIdPrefix are sent back only when the saved value is non-empty; empty ones
            // are left out of the request.
            ObjectNode back = TestConsole.JSON.createObjectNode().put("enablePCC", oldConfig.path("enablePCC").asText("false"));
            for (String f : new String[] { "soldTo", "shipTo", "customIdPrefix" }) {
                if (!oldConfig.path(f).asText().isEmpty()) {
                    back.put(f, oldConfig.path(f).asText());
                }
            }
            rest(put("/configuration/SiAASConfig").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON).content(back.toString()), 200);
        }
    }

    // ---- high availability status ----

    @Test
    void haStatusFollowsTheFeatureFile() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        // Without the feature file HA is reported as available but not enabled and no key is
        // provisioned. There is no passive instance status, either as a missing field or as JSON
        // null.
        JsonNode off = admin.call("SettingServlet", "getHAStatus", null).path("responseObj");
        assertTrue(off.path("haAvailable").asBoolean(), off.toString());
        assertFalse(off.path("haEnabled").asBoolean());
        assertFalse(off.path("keyProvisioned").asBoolean());
        assertTrue(off.path("passiveInstanceStatus").isMissingNode() || off.path("passiveInstanceStatus").isNull(), off.toString());

        // The mere presence of the .ha-enabled file in the console home switches haEnabled on.
        Path feature = console.home.resolve(".ha-enabled");
        Files.createFile(feature);
        try {
            JsonNode on = admin.call("SettingServlet", "getHAStatus", null).path("responseObj");
            assertTrue(on.path("haEnabled").asBoolean(), on.toString());
            // With HA enabled but no passive instance, the status reads "NA" and the IP is an
            // empty string.
            assertEquals("NA", on.path("passiveInstanceStatus").asText());
            assertEquals("", on.path("passiveInstanceIP").asText());
        } finally {
            // The file is deleted in finally so that later tests see HA switched off again.
            Files.delete(feature);
        }
        // A session that never logged in gets code -1100 from getHAStatus.
        assertEquals(-1100, code(console.session().call("SettingServlet", "getHAStatus", null)));
    }
}
