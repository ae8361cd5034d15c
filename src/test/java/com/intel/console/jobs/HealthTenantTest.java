/*
 * Builds a tenant's own corner of the site and checks that the tenant analysis servlet shows it
 * only that corner. It creates a tenant user, then a data center, room, row and rack owned by that
 * user. It loads readings, adds a Redfish node carrying the tenant's id and places it in the rack.
 * It then reads faults, health stats, exports, fault history, event logs, firmware and fan failure
 * data as the tenant. Last, it checks that another owner's server is refused. The tenant id taken
 * from the user list ties the groups, the node and the later checks together.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.jobs.HealthFaultsTest.Site;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The tenant views of health, SEL, firmware and fan failures: a tenant user sees those of the
 * servers it owns. Its server comes in behind the licence guard, owned as the console's device addition owns it.
 */
class HealthTenantTest {

    @Test
    void aTenantSeesTheHealthOfItsOwnServersOnly() throws Exception {
        Site s = Site.get();
        String name = "healthtenant";
        SecurityHandler sh = SecurityHandler.getInstance();
        // The stored password is the SHA-256 digest of the SHA-1 digest of the same plain text the
        // tenant later logs in with.
        s.admin.call("SettingServlet", "createUser", Map.of("name", name, "type", 4, "accountType", 0, "desc", "tenant",
                "deviceNumberLimit", 10, "pwd", sh.digest("SHA-256", sh.digest("SHA-1", "Tn#" + name))));
        // Stays -1 if the user list has no such name; with duplicate names, the last match wins.
        int tenantId = -1;
        for (JsonNode u : s.admin.call("SettingServlet", "getUsers", null).path("responseObj")) {
            if (name.equals(u.path("name").asText())) {
                tenantId = u.path("id").asInt();
            }
        }
        TestConsole.Session tenant = s.console.session();
        assertEquals("dcm_tenantuser", tenant.login(name, "Tn#" + name).path("responseObj").path("role").asText());
        // Every group below is created with these ownership fields.
        Map<String, Object> owned = Map.of("hasTenantOwner", true, "tenantOwnerId", tenantId);
        // Parent -1 makes the data center top level. Each later group nests in the one before,
        // ending with the rack the server goes into.
        int dc = group(s, "DATACENTER", "Health Tenant DC", -1, owned);
        int rack = group(s, "RACK", "Health Tenant Rack", group(s, "ROW", "Health Tenant Row", group(s, "ROOM", "Health Tenant Room", dc, owned), owned), owned);
        List<String> lines = new ArrayList<>(Files.readAllLines(Site.resource("tenant.txt")));
        // Adds twenty FAN_1 readings oldest first, with ago running from 1200 down to 60. Their
        // values cycle through 6000, 6010 and 6020 by i % 3, giving a steady history before the
        // fan model is rebuilt.
        for (int i = 20; i >= 1; i--) {
            lines.add("{\"entity\":\"10.45.0.9\",\"type\":\"FAN_1\",\"value\":" + (6000 + i % 3 * 10) + ",\"ago\":" + i * 60 + "}");
        }
        s.load(lines);
        // The node's BMC address matches the loaded readings, and its customized info carries the
        // tenant id after the ownerid prefix.
        int srv = DcModel.addEntity(EntityType.NODE, new Property[] { new Property(EntityProperty.NAME, "healthsrv9"),
                new Property(EntityProperty.BMC_ADDRESS, "10.45.0.9"), new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.redfishPlugin"),
                new Property(EntityProperty.CUSTOMIZED_INFO, "ownerid\u2800" + tenantId) }, null, null, false);
        // Linking the node to the rack puts it under the tenant's data center, which every
        // parentId query below uses.
        DcmStub.associateEntity(rack, srv);
        DcModel.setDeviceListDirty();

        JsonNode faults = call(tenant, "getServerComponentFaults", Map.of("parentId", dc, "componentName", "all"));
        // The single memory fault shows under both SYSTEM and MEMORY, as the CSV export below also
        // lists.
        assertEquals(List.of("SYSTEM", "MEMORY"), HealthFaultsTest.texts(faults, "componentName"), faults.toString());
        assertEquals("DIMM B2 failed", call(tenant, "getServerCategoryFaults", Map.of("parentId", dc, "categoryName", "memory")).get(0).path("desc").asText());
        JsonNode categories = call(tenant, "getServerComponentFaultsInCategory", Map.of("id", srv, "forceUpdate", false));
        assertEquals("NORMAL", HealthFaultsTest.find(categories, "categoryName", "FAN").path("status").asText(), categories.toString());
        JsonNode summary = call(tenant, "getHealthSummaryByParentId", Map.of("id", dc));
        assertEquals(1, summary.path("stat").path("fault").asInt(), summary.toString());
        // The two stat calls and the export request run inside withDashboard for this tenant and
        // data center. Their three results go into one array, which is read back by index 0, 1 and
        // 2.
        JsonNode stats = Site.withDashboard(name, dc, () -> TestConsole.JSON.createArrayNode()
                .add(call(tenant, "getComponentHealthStat", Map.of())).add(call(tenant, "getCategoryHealthStat", Map.of()))
                .add(tenant.call("TenantAnalysisServlet", "getServerComponentFaultsExport", Map.of("parentId", dc, "categoryName", "all"))));
        assertEquals(1, HealthFaultsTest.find(stats.get(0), "componentName", "MEMORY").path("number").asInt(), stats.toString());
        assertEquals(0, HealthFaultsTest.find(stats.get(0), "componentName", "FAN").path("number").asInt());
        assertEquals(1, HealthFaultsTest.find(stats.get(1), "categoryName", "MEMORY").path("number").asInt());
        // The export's URL, the third result, is fetched with the tenant's own session.
        String csv = Site.withDashboard(name, dc, () -> get(tenant, stats.get(2).path("responseObj").asText()));
        assertEquals("\ufeffDevice,Component,Description\nhealthsrv9,SYSTEM,DIMM B2 failed\nhealthsrv9,MEMORY,DIMM B2 failed\n", csv.replace("\r", ""));
        // Progress 100 shows the export above has finished.
        assertEquals(100, tenant.call("TenantAnalysisServlet", "getProgressForExport", Map.of("name", "ServerComponentFaultsExport")).path("responseObj").asInt());

        // Fault history is recorded first, so the history query has the two components to list.
        s.recordFaultHistory(srv);
        assertEquals(List.of("SYSTEM", "MEMORY"), HealthFaultsTest.texts(call(tenant, "getServerComponentFaultsHistoryById", Map.of("id", srv)), "componentName"));
        assertEquals("Idle", call(tenant, "exportEventLogsStatus", Map.of()).path("FullLog").asText());
        // The export returns a URL that is fetched as the tenant, and the SEL line is matched as
        // quoted CSV.
        String sel = get(tenant, call(tenant, "exportEventLogs", Map.of("id", srv)).asText());
        assertTrue(sel.contains("\n\"2024-04-02T08:00:00Z\",\"BMC\",\"Uncorrectable ECC on DIMM B2\",\"Critical\",\"\""), sel);
        assertEquals("[{\"firmwareName\":\"Management Module\",\"serverModel\":\"HEALTH-T1\",\"version\":\"4.2\"}]",
                call(tenant, "getSystemComponentFirmware", Map.of("entityId", srv)).toString());

        // the admin rebuilds the fan model of the tenant's server; when its fan slows down the tenant is told
        s.call("rebuildFanFailureModel", Map.of("id", srv));
        s.load(List.of("{\"entity\":\"10.45.0.9\",\"type\":\"FAN_1\",\"value\":900,\"ago\":5}"));
        // The single reading of 900, after the steady 6000 range, is reported as FAN_1: 900, and
        // it is the only entry the tenant sees.
        JsonNode fans = Site.withDashboard(name, dc, () -> call(tenant, "getPredictiveFanFailureData", Map.of())).path("data");
        assertEquals("FAN_1: 900; ", HealthFaultsTest.find(fans, "entityId", srv).path("data").asText(), fans.toString());
        assertEquals(1, fans.size());

        // another owner's server is refused
        JsonNode refused = tenant.call("TenantAnalysisServlet", "getServerComponentFaultsInCategory", Map.of("id", s.srv[1], "forceUpdate", false));
        assertEquals("You do not have the privilege to perform this operation.", refused.path("errorObj").path("errorMessage").asText(), refused.toString());
        // The admin's data center holds no servers of this tenant, so the tenant gets an empty
        // list rather than an error.
        assertEquals(0, call(tenant, "getServerComponentFaults", Map.of("parentId", s.dc, "componentName", "all")).size());
    }

    /**
     * Copies the immutable ownership map into a HashMap so the group's type, name, parent and
     * space can be added. It returns the new group's id from the admin's addGroup reply.
     */
    private static int group(Site s, String type, String name, int parent, Map<String, Object> owned) throws Exception {
        Map<String, Object> req = new java.util.HashMap<>(owned);
        req.putAll(Map.of("type", type, "name", name, "parentId", parent, "space", 42));
        return s.admin.call("DcModelServlet", "addGroup", req).path("responseObj").path("id").asInt();
    }

    /**
     * Unwraps responseObj from a tenant analysis servlet reply.
     */
    private static JsonNode call(TestConsole.Session tenant, String op, Object req) throws Exception {
        return tenant.call("TenantAnalysisServlet", op, req).path("responseObj");
    }

    /**
     * Sends a plain GET through the session's HTTP client and returns the body as a string.
     */
    private static String get(TestConsole.Session tenant, String url) throws Exception {
        return tenant.http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
