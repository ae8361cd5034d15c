/*
 * Exercises servlet login, sessions, account rules, REST user management and licence checks
 * against the shared TestConsole. Servlet ops go through Session.call, whose replies carry
 * responseCode, responseObj and errorObj. REST calls go through MockMvc via rest, and raw HTTP
 * calls use the base URL. Account names end in UNIQUE so tests that share one console and its
 * stored accounts do not collide, and the other test class imports code, message, rest and users
 * from here. createUser sends the password through digest and then finds the new id by listing
 * users, so tests need the id only for later lookups.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

/** Login, logout and sessions; user accounts (servlet and REST); the licence. */
class AccessJobsTest {
    /**
     * Computed once per class load in base 36 from nanoTime. Every account made in a run shares
     * this suffix, which keeps the names free of characters the name rules refuse.
     */
    static final String UNIQUE = Long.toString(System.nanoTime(), 36);

    /**
     * SHA-1 first, then SHA-256 over that result. This is the form createUser, updateUser and
     * setUserPassword are sent here, while the REST API and the AD and LDAP logins take clear
     * passwords.
     */
    static String digest(String password) throws Exception {
        return SecurityHandler.getInstance().digest("SHA-256", SecurityHandler.getInstance().digest("SHA-1", password));
    }

    static int code(JsonNode r) {
        // A reply without responseCode also reads as 0, the success code these tests expect.
        return r.path("responseCode").asInt();
    }

    static String message(JsonNode r) {
        // Falls back to the whole reply text when there is no errorMessage, so a failing assertion
        // shows what the server actually returned.
        return r.path("errorObj").path("errorMessage").asText(r.toString());
    }

    /** Creates a console account through the createUser op; returns its id. */
    static int createUser(TestConsole.Session admin, String name, String password, int type) throws Exception {
        ObjectNode u = TestConsole.JSON.createObjectNode().put("name", name).put("pwd", digest(password)).put("type", type)
                .put("accountType", 0).put("desc", "made by " + name);
        JsonNode r = admin.call("SettingServlet", "createUser", u);
        assertEquals(0, code(r), r.toString());
        for (JsonNode one : admin.call("SettingServlet", "getUsers", null).path("responseObj")) {
            if (one.path("name").asText().equals(name)) {
                return one.path("id").asInt();
            }
        }
        throw new AssertionError("created user not listed: " + name);
    }

    static JsonNode users(TestConsole.Session admin) throws Exception {
        return admin.call("SettingServlet", "getUsers", null).path("responseObj");
    }

    /**
     * Returns null when no listed account has the id, which the removal tests use as proof the
     * account is gone.
     */
    static JsonNode user(TestConsole.Session admin, int id) throws Exception {
        for (JsonNode one : users(admin)) {
            if (one.path("id").asInt() == id) {
                return one;
            }
        }
        return null;
    }

    // ---- login, logout and sessions ----

    @Test
    void consoleUserLogsInSeesItselfAndItsSessionsAndLogsOut() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        String name = "pu" + UNIQUE;
        int id = createUser(admin, name, "Pw-" + UNIQUE, 3);

        assertEquals("dcm_admin", admin.call("LoginServlet", "getCurrentUserInfo", null).path("responseObj").path("role").asText());
        TestConsole.Session s = console.session();
        JsonNode login = s.login(name, "Pw-" + UNIQUE);
        assertEquals("dcm_poweruser", login.path("responseObj").path("role").asText(), login.toString());
        // A successful login hands back a CSRF id, and every later call on this session depends on
        // it.
        assertFalse(s.csrf.isEmpty());

        JsonNode me = s.call("LoginServlet", "getCurrentUserInfo", null).path("responseObj");
        assertEquals(id, me.path("id").asInt(), me.toString());
        assertEquals(name, me.path("name").asText());
        assertEquals(3, me.path("type").asInt());
        assertEquals(0, me.path("accountType").asInt());

        TestConsole.Session second = console.session();
        second.login(name, "Pw-" + UNIQUE);
        JsonNode sessions = s.call("LoginServlet", "getUserLoginSessions", null).path("responseObj");
        // Both sessions belong to the same user, so either one lists the two.
        assertEquals(2, sessions.size(), sessions.toString());
        int current = 0;
        for (JsonNode one : sessions) {
            assertEquals("127.0.0.1", one.path("ip").asText());
            // Counts sessions flagged current. Exactly one should be, the one making the call.
            current += one.path("current").asBoolean() ? 1 : 0;
        }
        assertEquals(1, current);

        assertEquals(0, code(s.call("LoginServlet", "extendSession", null)));
        // A console-account login reports type 0 here, where LDAP gives 2 and AD 1.
        assertEquals(0, s.call("LoginServlet", "getLatestLoginInfo", null).path("responseObj").asInt());

        assertEquals(0, code(s.call("LoginServlet", "logout", null)));
        JsonNode after = s.call("LoginServlet", "getCurrentUserInfo", null);
        assertTrue(code(after) < 0, after.toString());
        // Logout ends only the calling session; the second one is still listed.
        assertEquals(1, second.call("LoginServlet", "getUserLoginSessions", null).path("responseObj").size());
    }

    @Test
    void wrongPasswordsCountDownToALockThatRefusesEvenTheRightPassword() throws Exception {
        TestConsole console = TestConsole.get();
        String name = "lk" + UNIQUE;
        createUser(console.admin(), name, "Right-" + UNIQUE, 2);
        TestConsole.Session s = console.session();
        for (int left = 4; left >= 1; left--) {
            JsonNode r = s.login(name, "wrong");
            assertEquals(ConsoleErrorCode.ERR_TO_BE_LOCKED_USER, code(r), r.toString());
            // The message must hold the count left; on the first pass left is 4 and the text must
            // contain after 4 more.
            assertTrue(message(r).contains("after " + left + " more"), r.toString());
        }
        JsonNode locked = s.login(name, "wrong");
        assertTrue(message(locked).startsWith("The account is locked"), locked.toString());
        JsonNode stillLocked = s.login(name, "Right-" + UNIQUE);
        assertTrue(message(stillLocked).startsWith("The account is locked"), stillLocked.toString());
        // No refused login handed out a session, so the CSRF id is still null.
        assertEquals(null, s.csrf);

        // unknown names fail the same way, and a missing CSRF id is refused
        JsonNode unknown = s.login("nobody" + UNIQUE, "x");
        assertTrue(message(unknown).startsWith("Authentication failed"), unknown.toString());
        TestConsole.Session admin = console.admin();
        admin.csrf = "forged";
        // With a forged id the CSRF check fails before the op runs, even though the session itself
        // is logged in.
        JsonNode forged = admin.call("LoginServlet", "getCurrentUserInfo", null);
        assertEquals(ConsoleErrorCode.ERR_SEC_CSRF_CHECK, code(forged), forged.toString());
    }

    @Test
    void aFourthSessionOfOneUserEndsTheOldest() throws Exception {
        TestConsole console = TestConsole.get();
        String name = "ms" + UNIQUE;
        createUser(console.admin(), name, "Pw-" + UNIQUE, 2);
        List<TestConsole.Session> sessions = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            TestConsole.Session s = console.session();
            s.login(name, "Pw-" + UNIQUE);
            sessions.add(s);
        }
        JsonNode oldest = sessions.get(0).call("LoginServlet", "getCurrentUserInfo", null);
        assertTrue(code(oldest) < 0, oldest.toString());
        JsonNode newest = sessions.get(3).call("LoginServlet", "getUserLoginSessions", null);
        assertEquals(3, newest.path("responseObj").size(), newest.toString());
    }

    @Test
    void tenantUserWorksOnTenantServletsOnly() throws Exception {
        TestConsole console = TestConsole.get();
        String name = "tn" + UNIQUE;
        int id = createUser(console.admin(), name, "Pw-" + UNIQUE, 4);
        TestConsole.Session t = console.session();
        assertEquals("dcm_tenantuser", t.login(name, "Pw-" + UNIQUE).path("responseObj").path("role").asText());

        JsonNode me = t.call("TenantLoginServlet", "getCurrentUserInfo", null).path("responseObj");
        assertEquals(id, me.path("id").asInt(), me.toString());
        assertFalse(me.path("enableDeviceMgmt").asBoolean());
        assertEquals(1, t.call("TenantLoginServlet", "getUserLoginSessions", null).path("responseObj").size());
        assertEquals(0, code(t.call("TenantLoginServlet", "extendSession", null)));
        assertEquals(-1000, code(t.call("LoginServlet", "getUserLoginSessions", null)));
        assertEquals(-1000, code(t.call("SettingServlet", "getConfiguration",
                TestConsole.JSON.createObjectNode().put("name", "temperature_unit"))));

        assertEquals(0, code(t.call("TenantLoginServlet", "logout", null)));
        // After logout, user info is refused with -1200, the same code a tenant session gets once
        // its account is removed.
        assertEquals(-1200, code(t.call("TenantLoginServlet", "getCurrentUserInfo", null)));
    }

    @Test
    void singleSignOnWithAnAccessTokenTheAuthorizationServerVouchesFor() throws Exception {
        TestConsole console = TestConsole.get();
        String sub = "sso-" + UNIQUE;
        com.sun.net.httpserver.HttpServer idp = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // Answers active with the subject only when Basic auth carries the configured client id
        // and secret and the form holds the good token. Any other request gets active false,
        // always with status 200, so the verdict lives in the body alone.
        idp.createContext("/introspect", x -> {
            String form = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean client = ("Basic " + java.util.Base64.getEncoder().encodeToString("console:s3cret".getBytes(StandardCharsets.UTF_8)))
                    .equals(x.getRequestHeaders().getFirst("Authorization"));
            byte[] answer = (client && form.contains("token=good-" + UNIQUE) ? "{\"active\":true,\"sub\":\"" + sub + "\"}" : "{\"active\":false}")
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        idp.start();
        String[] keys = { "SSO_INTROSPECT_URL", "SSO_CLIENT_ID", "SSO_CLIENT_SECRET" };
        String[] old = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            old[i] = com.intel.console.server.configuration.Configuration.getProperty(keys[i]);
        }
        // Port 0 was chosen at create time; the real port is read back for the URL the console
        // calls.
        com.intel.console.server.configuration.Configuration.setProperty(keys[0], "http://127.0.0.1:" + idp.getAddress().getPort() + "/introspect");
        com.intel.console.server.configuration.Configuration.setProperty(keys[1], "console");
        com.intel.console.server.configuration.Configuration.setProperty(keys[2], "s3cret");
        try {
            TestConsole.Session s = console.session();
            // A raw POST with no session cookie and no CSRF id; the bearer header alone must log
            // the caller in. requestData={} is the empty servlet request in form encoding.
            HttpResponse<String> r = s.http.send(HttpRequest.newBuilder(URI.create(base() + "/LoginServlet/getCurrentUserInfo"))
                    .header("Authorization", "Bearer good-" + UNIQUE).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("requestData={}")).build(), HttpResponse.BodyHandlers.ofString());
            JsonNode me = TestConsole.JSON.readTree(r.body());
            assertEquals(sub, me.path("responseObj").path("name").asText(), r.body());
            assertEquals("dcm_guest", me.path("responseObj").path("role").asText());
            // the session goes on with the anti-CSRF id getLocale hands out, and the SSO user has its own account
            s.csrf = s.http.send(HttpRequest.newBuilder(URI.create(base() + "/SettingServlet/getLocale")).POST(HttpRequest.BodyPublishers.noBody())
                    .build(), HttpResponse.BodyHandlers.ofString()).headers().firstValue("anticsrfid").orElse(null);
            assertEquals(1, s.call("LoginServlet", "getUserLoginSessions", null).path("responseObj").size());
            boolean made = false;
            for (JsonNode one : users(console.admin())) {
                // The account is marked by its sourceSub. It gets a name starting with SSO_ and
                // type 2 (guest), matching the dcm_guest role above.
                made |= sub.equals(one.path("sourceSub").asText()) && one.path("name").asText().startsWith("SSO_") && one.path("type").asInt() == 2;
            }
            assertTrue(made);

            JsonNode self = rest(get("/configuration/users?currentUser=true").header("Authorization", "Bearer good-" + UNIQUE), 200);
            assertEquals("dcm_guest", self.path("content").get(0).path("role").asText(), self.toString());
            // A token the endpoint calls inactive gives 401 with INVALID_AUTHORIZATION_HEADER.
            assertEquals("INVALID_AUTHORIZATION_HEADER",
                    rest(get("/configuration/users").header("Authorization", "Bearer stale"), 401).path("errorCode").asText());
        } finally {
            for (int i = 0; i < keys.length; i++) {
                com.intel.console.server.configuration.Configuration.setProperty(keys[i], old[i]);
            }
            // Stops with no delay, after the settings that point at this server were restored.
            idp.stop(0);
        }
    }

    // ---- user accounts ----

    @Test
    void adminCreatesUpdatesAndRemovesUsers() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        int a = createUser(admin, "ua" + UNIQUE, "Pw-a" + UNIQUE, 1);
        int g = createUser(admin, "ug" + UNIQUE, "Pw-g" + UNIQUE, 2);
        assertEquals("Administrator", user(admin, a).path("role").asText());
        assertEquals("Guest", user(admin, g).path("role").asText());

        // The update sends every field along with the id. Type 3 makes the account a power user
        // and pwd carries a new digest.
        ObjectNode upd = TestConsole.JSON.createObjectNode().put("id", g).put("name", "ug2" + UNIQUE).put("type", 3)
                .put("accountType", 0).put("desc", "renamed").put("pwd", digest("New-" + UNIQUE));
        assertEquals(0, code(admin.call("SettingServlet", "updateUser", upd)));
        JsonNode g2 = user(admin, g);
        assertEquals("ug2" + UNIQUE, g2.path("name").asText(), g2.toString());
        assertEquals("renamed", g2.path("desc").asText());
        assertEquals(3, g2.path("type").asInt());
        TestConsole.Session renamed = console.session();
        assertEquals("dcm_poweruser", renamed.login("ug2" + UNIQUE, "New-" + UNIQUE).path("responseObj").path("role").asText());
        // a name with a space and '@', which createUser accepts, is accepted by an update as well
        assertEquals(0, code(admin.call("SettingServlet", "updateUser", upd.put("name", "ug 2@" + UNIQUE))));

        // Removing one account leaves the other listed.
        assertEquals(0, code(admin.call("SettingServlet", "removeUser", TestConsole.JSON.createObjectNode().put("id", a))));
        assertEquals(null, user(admin, a));
        assertTrue(user(admin, g) != null);

        // removing a tenant user removes the groups it owns from the core, and ends its sessions
        int t = createUser(admin, "ut" + UNIQUE, "Pw-t" + UNIQUE, 4);
        TestConsole.Session tenant = console.session();
        tenant.login("ut" + UNIQUE, "Pw-t" + UNIQUE);
        // Ownership of a core logical group is recorded in its customized info as ownerid followed
        // by the account id. One group is owned by the tenant and one by the other remaining
        // account.
        int owned = DcmStub.addEntity(EntityType.LOGICAL_GROUP, new Property[] { new Property(EntityProperty.NAME, "owned" + UNIQUE),
                new Property(EntityProperty.CUSTOMIZED_INFO, "ownerid:" + t) }, false);
        int other = DcmStub.addEntity(EntityType.LOGICAL_GROUP, new Property[] { new Property(EntityProperty.NAME, "other" + UNIQUE),
                new Property(EntityProperty.CUSTOMIZED_INFO, "ownerid:" + g) }, false);
        assertEquals(0, code(admin.call("SettingServlet", "removeUser", TestConsole.JSON.createObjectNode().put("id", t))));
        List<Integer> groups = new ArrayList<>();
        for (int id : DcmStub.enumerateEntities(-1, EntityType.LOGICAL_GROUP)) {
            groups.add(id);
        }
        // Removing the tenant deleted only its own group, so the other owner's group is still
        // there.
        assertFalse(groups.contains(owned), groups.toString());
        assertTrue(groups.contains(other));
        assertEquals(-1200, code(tenant.call("TenantLoginServlet", "getCurrentUserInfo", null)));
    }

    @Test
    void userRulesAreTheProgramsOwnErrors() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        // A name of a single space counts as empty.
        ObjectNode u = TestConsole.JSON.createObjectNode().put("name", " ").put("pwd", digest("x")).put("type", 2).put("accountType", 0);
        assertEquals(ConsoleErrorCode.ERR_USER_EMPTY_NAME, code(admin.call("SettingServlet", "createUser", u)));
        u.put("name", "bad/" + UNIQUE);
        assertEquals(ConsoleErrorCode.ERR_USER_INVALID_NAME, code(admin.call("SettingServlet", "createUser", u)));
        u.put("name", "ty" + UNIQUE).put("type", 0);
        assertEquals(ConsoleErrorCode.ERR_USER_INVALID_TYPE, code(admin.call("SettingServlet", "createUser", u)));
        u.put("type", 2).put("pwd", "");
        assertEquals(ConsoleErrorCode.ERR_USER_EMPTY_PWD, code(admin.call("SettingServlet", "createUser", u)));
        int id = createUser(admin, "du" + UNIQUE, "Pw-" + UNIQUE, 2);
        // Differs from the existing name only in case and is still refused, so the name check
        // ignores case.
        u.put("name", "DU" + UNIQUE).put("pwd", digest("x"));
        JsonNode dup = admin.call("SettingServlet", "createUser", u);
        assertEquals(ConsoleErrorCode.ERR_USER_NAME_EXISTS, code(dup), dup.toString());

        // the super admin is neither changed nor removed
        int adminId = admin.call("LoginServlet", "getCurrentUserInfo", null).path("responseObj").path("id").asInt();
        // Removing the super admin is refused with the invalid-type code, and the account stays
        // listed.
        assertEquals(ConsoleErrorCode.ERR_USER_INVALID_TYPE, code(admin.call("SettingServlet", "removeUser", TestConsole.JSON.createObjectNode().put("id", adminId))));
        assertTrue(user(admin, adminId) != null);

        // guests and power users may not manage users
        TestConsole.Session guest = console.session();
        guest.login("du" + UNIQUE, "Pw-" + UNIQUE);
        // A guest gets -1000 both when listing and when removing accounts.
        assertEquals(-1000, code(guest.call("SettingServlet", "getUsers", null)));
        assertEquals(-1000, code(guest.call("SettingServlet", "removeUser", TestConsole.JSON.createObjectNode().put("id", id))));
    }

    @Test
    void usersChangeTheirOwnPasswordWithTheOldOne() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        String name = "pw" + UNIQUE;
        createUser(admin, name, "Old-" + UNIQUE, 2);
        TestConsole.Session s = console.session();
        s.login(name, "Old-" + UNIQUE);
        ObjectNode change = TestConsole.JSON.createObjectNode().put("oldPwd", digest("wrong")).put("newPwd", digest("New-" + UNIQUE));
        JsonNode refused = s.call("SettingServlet", "setUserPassword", change);
        assertEquals(ConsoleErrorCode.ERR_INVALID_USER_PWD, code(refused), refused.toString());
        change.put("oldPwd", digest("Old-" + UNIQUE));
        assertEquals(0, code(s.call("SettingServlet", "setUserPassword", change)));
        assertEquals("dcm_guest", console.session().login(name, "New-" + UNIQUE).path("responseObj").path("role").asText());
        assertTrue(code(console.session().login(name, "Old-" + UNIQUE)) < 0);

        String tenant = "tp" + UNIQUE;
        createUser(admin, tenant, "Old-" + UNIQUE, 4);
        TestConsole.Session t = console.session();
        t.login(tenant, "Old-" + UNIQUE);
        ObjectNode tchange = TestConsole.JSON.createObjectNode().put("oldPwd", digest("Old-" + UNIQUE)).put("newPwd", digest("T-" + UNIQUE));
        assertEquals(0, code(t.call("TenantSettingServlet", "setUserPassword", tchange)));
        assertEquals("dcm_tenantuser", console.session().login(tenant, "T-" + UNIQUE).path("responseObj").path("role").asText());
    }

    static JsonNode rest(RequestBuilder request, int status) throws Exception {
        // Runs the request through the console's MockMvc and asserts the status, showing the body
        // on mismatch. An empty body, as from a 204 delete, returns null.
        MockHttpServletResponse r = TestConsole.get().rest().perform(request).andReturn().getResponse();
        assertEquals(status, r.getStatus(), r.getContentAsString());
        return r.getContentAsString().isEmpty() ? null : TestConsole.JSON.readTree(r.getContentAsString());
    }

    @Test
    void restClientManagesUsers() throws Exception {
        TestConsole console = TestConsole.get();
        String auth = console.adminAuthorization();
        String name = "ru" + UNIQUE;
        ObjectNode body = TestConsole.JSON.createObjectNode().put("name", name).put("password", "Rest-pw1" + UNIQUE)
                .put("role", "dcm_guest").put("description", "rest made");
        JsonNode made = rest(post("/configuration/users").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content(body.toString()), 201);
        int id = made.path("id").asInt();
        assertEquals(name, made.path("name").asText(), made.toString());
        assertEquals("dcm_guest", made.path("role").asText());

        JsonNode list = rest(get("/configuration/users").header("Authorization", auth), 200);
        boolean found = false;
        for (JsonNode one : list.path("content")) {
            found |= one.path("id").asInt() == id && one.path("name").asText().equals(name);
        }
        assertTrue(found, list.toString());
        assertEquals("rest made", rest(get("/configuration/users/" + id).header("Authorization", auth), 200).path("description").asText());

        JsonNode upd = rest(put("/configuration/users/" + id).header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"role\":\"dcm_poweruser\",\"description\":\"rest changed\"}"), 201);
        assertEquals("dcm_poweruser", upd.path("role").asText(), upd.toString());
        assertEquals("rest changed", upd.path("description").asText());

        // the new user logs in to the REST API with its clear password
        String userAuth = "Basic " + java.util.Base64.getEncoder().encodeToString((name + ":Rest-pw1" + UNIQUE).getBytes("UTF-8"));
        // currentUser=true lists only the caller, so the first content element is its own account.
        JsonNode self = rest(get("/configuration/users?currentUser=true").header("Authorization", userAuth), 200);
        assertEquals(id, self.path("content").get(0).path("id").asInt(), self.toString());

        // a power user may change its own description, but neither its role nor other users
        assertEquals("own words", rest(put("/configuration/users/" + id).header("Authorization", userAuth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"description\":\"own words\"}"), 201).path("description").asText());
        // Error code spelled as the server sends it.
        assertEquals("NO_PRIVILEDGE", rest(put("/configuration/users/" + id).header("Authorization", userAuth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"role\":\"dcm_admin\"}"), 403).path("errorCode").asText());
        int adminId = TestConsole.get().admin().call("LoginServlet", "getCurrentUserInfo", null).path("responseObj").path("id").asInt();
        assertEquals("NO_PRIVILEDGE", rest(delete("/configuration/users/" + adminId).header("Authorization", userAuth), 403).path("errorCode").asText());
        assertEquals("dcm_poweruser", rest(get("/configuration/users/" + id).header("Authorization", auth), 200).path("role").asText());

        rest(delete("/configuration/users/" + id).header("Authorization", auth), 204);
        // A read after deletion answers 400, not 404.
        assertEquals("TARGET_NOT_EXISTED", rest(get("/configuration/users/" + id).header("Authorization", auth), 400).path("errorCode").asText());
        JsonNode noRole = rest(post("/configuration/users").header("Authorization", auth).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"x" + UNIQUE + "\",\"password\":\"Rest-pw1x\"}"), 400);
        // Creation without a role is refused with 400 and ROLE_IS_REQUIRED.
        assertEquals("ROLE_IS_REQUIRED", noRole.path("errorCode").asText(), noRole.toString());
    }

    @Test
    void restClientLogsInWithAPasswordThatHoldsAColon() throws Exception {
        String name = "rc" + UNIQUE, password = "Rest:pw1" + UNIQUE;
        ObjectNode body = TestConsole.JSON.createObjectNode().put("name", name).put("password", password).put("role", "dcm_guest");
        int id = rest(post("/configuration/users").header("Authorization", TestConsole.get().adminAuthorization())
                .contentType(MediaType.APPLICATION_JSON).content(body.toString()), 201).path("id").asInt();
        String userAuth = "Basic " + java.util.Base64.getEncoder().encodeToString((name + ":" + password).getBytes("UTF-8"));
        JsonNode self = rest(get("/configuration/users?currentUser=true").header("Authorization", userAuth), 200);
        assertEquals(id, self.path("content").get(0).path("id").asInt(), self.toString());
        rest(delete("/configuration/users/" + id).header("Authorization", TestConsole.get().adminAuthorization()), 204);
    }

    // ---- licence ----

    static String base() throws Exception {
        // The base URL is private in TestConsole, so it is read by reflection for raw HTTP calls
        // that bypass Session.call.
        java.lang.reflect.Field f = TestConsole.class.getDeclaredField("base");
        f.setAccessible(true);
        return (String) f.get(TestConsole.get());
    }

    /** installLicense as the licence page sends it: the file as the only part, the request in the query. */
    static JsonNode installLicense(TestConsole.Session s, byte[] file) throws Exception {
        // The job request holds only the CSRF id, since the file travels as the multipart body.
        String job = TestConsole.JSON.createObjectNode().put("antiCSRFId", s.csrf).toString();
        // Encoded twice, so the server has to decode twice. For example, an opening brace becomes
        // %7B and then %257B.
        String query = URLEncoder.encode(URLEncoder.encode(job, "UTF-8"), "UTF-8");
        String boundary = "----lic" + System.nanoTime();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A single part named uploadedfile0 carrying the file name license.lic. A blank line after
        // the headers separates them from the raw bytes.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile0\"; filename=\"license.lic\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(file);
        // The closing boundary ends with two dashes, which marks the end of the body.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpResponse<String> r = s.http.send(HttpRequest.newBuilder(URI.create(base() + "/LicenseServlet/installLicense?JobRequest=" + query))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        return TestConsole.JSON.readTree(r.body());
    }

    static void assertMissing(JsonNode info) {
        // Status 1 with the text Missing and a node limit of 0 is what every licence read in these
        // tests expects.
        assertEquals(1, info.path("status").asInt(), info.toString());
        assertEquals("Missing", info.path("statusString").asText());
        assertEquals(0, info.path("nodeLimit").asInt());
    }

    @Test
    void withNoLicenceInstalledItIsReportedMissingAndWhatDoesNotValidateIsRefused() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        JsonNode info = admin.call("LicenseServlet", "getLicenseInfo", null).path("responseObj");
        assertMissing(info);
        assertEquals(com.intel.console.server.license.LicenseUtility.getRequestId(), info.path("requestId").asText());

        JsonNode malformed = installLicense(admin, "not a licence".getBytes(StandardCharsets.UTF_8));
        assertEquals(-1911816444, code(malformed), malformed.toString());
        assertEquals("The license is not valid.", message(malformed));
        byte[] expired = ("<License><ProductName>Console</ProductName><ExpiryDate>2001-01-31</ExpiryDate>"
                + "<NodeLimit>10</NodeLimit></License>").getBytes(StandardCharsets.UTF_8);
        JsonNode old = installLicense(admin, expired);
        assertEquals(-1911816443, code(old), old.toString());
        assertEquals("The license has expired.", message(old));
        byte[] noSupport = "<License><Type>Perpetual</Type><ExpiryDate>2001-01-31</ExpiryDate></License>".getBytes(StandardCharsets.UTF_8);
        // No product name or node limit, only a type, gives the version-mismatch message.
        assertEquals("The license does not match this version.", message(installLicense(admin, noSupport)));
        JsonNode v2 = admin.upload("LicenseServlet", "installLicensev2", null, "license.lic", expired);
        assertEquals(-1911816443, code(v2), v2.toString());
        assertMissing(admin.call("LicenseServlet", "getLicenseInfo", null).path("responseObj"));

        // guests may read the licence but not install one; tenant users read it on the tenant servlet
        String guest = "lg" + UNIQUE;
        createUser(admin, guest, "Pw-" + UNIQUE, 2);
        TestConsole.Session g = console.session();
        g.login(guest, "Pw-" + UNIQUE);
        assertMissing(g.call("LicenseServlet", "getLicenseInfo", null).path("responseObj"));
        // Guests get the licence info but are refused the install with -1000.
        assertEquals(-1000, code(installLicense(g, expired)));
        String tenant = "lt" + UNIQUE;
        createUser(admin, tenant, "Pw-" + UNIQUE, 4);
        TestConsole.Session t = console.session();
        t.login(tenant, "Pw-" + UNIQUE);
        assertMissing(t.call("TenantLicenseServlet", "getLicenseInfo", null).path("responseObj"));
        // A tenant user reads the licence on TenantLicenseServlet only; on LicenseServlet it gets
        // -1000.
        assertEquals(-1000, code(t.call("LicenseServlet", "getLicenseInfo", null)));
    }

    @Test
    void theRestApiRefusesEvenAnAuthenticatedRequestWhileNoLicenceIsInstalled() throws Exception {
        TestConsole console = TestConsole.get();
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base() + "/rest/configuration/users"))
                .header("Authorization", console.adminAuthorization()).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(400, r.statusCode(), r.body());
        assertEquals("INVALID_LICENSE", TestConsole.JSON.readTree(r.body()).path("errorCode").asText(), r.body());
        assertEquals("INVALID_LICENSE", TestConsole.JSON.readTree(console.get("/rest/configuration/misc").body()).path("errorCode").asText());
    }
}
