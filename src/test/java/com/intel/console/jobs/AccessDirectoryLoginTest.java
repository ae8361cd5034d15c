/*
 * Checks that console logins work for directory accounts. One test runs against an in-memory LDAPS
 * directory. The other, which runs only when port 88 can be bound, uses a Kerberos KDC for
 * passwords and a plain LDAP directory made to answer like AD. Each test saves the settings it
 * changes, then restores them and removes the accounts it created in a finally block, so the
 * shared TestConsole is left as it was found. The helpers build the createUser and login requests.
 * login copies the returned sessionId into the session's CSRF id, which later calls on that
 * session need to pass the check. The AD helpers encode SIDs in binary and in text form and
 * rewrite binds and searches so the in-memory directory accepts what the console sends.
 */
package com.intel.console.jobs;

import static com.intel.console.jobs.AccessJobsTest.UNIQUE;
import static com.intel.console.jobs.AccessJobsTest.code;
import static com.intel.console.jobs.AccessJobsTest.message;
import static com.intel.console.jobs.AccessJobsTest.rest;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.intel.console.TestConsole;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;
import com.unboundid.util.ssl.TrustAllTrustManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.Assumptions;

import org.junit.jupiter.api.Test;

/** Directory accounts: LDAP and Active Directory logins against stand-ins on loopback. */
class AccessDirectoryLoginTest {
    /**
     * Names of the LDAP configuration properties. The LDAP test reads their stored values before
     * it changes anything and writes them back at the end, so every property the test touches must
     * be listed here or it stays changed.
     */
    static final String[] LDAP_SETTINGS = { "ldap_server", "ldap_port", "ldap_bind_dn", "ldap_bind_psw", "ldap_user_base_dn",
            "ldap_user_name_attr", "ldap_user_id_attr", "ldap_group_base_dn", "ldap_group_name_attr", "ldap_group_id_attr",
            "ldap_group_member_attr", "ldap_authenticate" };

    /** An LDAPS listener on loopback with a throw-away self-signed certificate (the console's LDAP client speaks TLS). */
    static InMemoryListenerConfig ldaps(String name) throws Exception {
        // Creates a temporary JKS keystore holding a self-signed certificate and returns the
        // keystore file paired with its password. Those two values are all the key manager below
        // needs.
        ObjectPair<File, char[]> cert = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("access-" + name, "JKS");
        // The key manager serves the generated certificate to clients connecting over TLS; the
        // trust-all manager decides which client certificates the server side accepts.
        SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(cert.getFirst(), cert.getSecond(), "JKS", null), new TrustAllTrustManager());
        // Port 0 lets the system choose a free port, which the test reads back with getListenPort
        // when it writes the ldap_port setting. The second factory trusts any certificate, so
        // client connections the directory opens accept its own self-signed one.
        return InMemoryListenerConfig.createLDAPSConfig(name, InetAddress.getLoopbackAddress(), 0, ssl.createSSLServerSocketFactory(),
                new SSLUtil(new TrustAllTrustManager()).createSSLSocketFactory());
    }

    /**
     * Builds a createUser request. In these tests accountType 3 marks an LDAP user, 4 an LDAP
     * group, 1 an AD user and 2 an AD group, while type is the console role the account grants.
     * The domain field is left out entirely when domain is null, not sent as null.
     */
    static ObjectNode user(String name, int type, int accountType, String domain) {
        ObjectNode u = TestConsole.JSON.createObjectNode().put("name", name).put("type", type).put("accountType", accountType)
                .put("desc", "directory account");
        return domain == null ? u : u.put("domain", domain);
    }

    /**
     * Sends a LoginServlet login. The type picks how the password is checked: these tests use 2
     * for LDAP and 1 for AD. The domain field is added only when one is given.
     */
    static JsonNode login(TestConsole.Session s, String name, String password, int type, String domain) throws Exception {
        ObjectNode req = TestConsole.JSON.createObjectNode().put("name", name).put("password", password).put("type", type);
        if (domain != null) {
            req.put("domain", domain);
        }
        JsonNode r = s.call("LoginServlet", "login", req);
        // asText(null) gives null when the reply has no sessionId, so a failed login leaves the
        // session without a CSRF id rather than keeping a stale one.
        s.csrf = r.path("responseObj").path("sessionId").asText(null);
        return r;
    }

    @Test
    void ldapUsersLogInByTheirOwnAccountOrThroughTheirGroups() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        String base = "dc=access,dc=example";
        // Every entry added below must sit under this base DN, or the in-memory server rejects it.
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(base);
        // Extra bind credentials that exist only in the server config, not as an entry. The
        // console binds with them because ldap_bind_dn and ldap_bind_psw are set to the same pair
        // below.
        cfg.addAdditionalBindCredentials("cn=Directory Manager", "dm-secret");
        cfg.setListenerConfigs(ldaps("ldaps"));
        InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
        String people = "ou=people," + base, groups = "ou=groups," + base;
        // Parents go in before children: the base, then the two organizational units, then users,
        // then groups. The in-memory server refuses an entry whose parent does not exist yet.
        ldap.add("dn: " + base, "objectClass: domain", "dc: access");
        ldap.add("dn: " + people, "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: " + groups, "objectClass: organizationalUnit", "ou: groups");
        String[] names = { "alice", "bob", "carol", "dave" };
        for (int i = 0; i < names.length; i++) {
            // employeeNumber runs from 1000 upward in array order, so alice gets 1000. Because
            // ldap_user_id_attr names employeeNumber, that value is what the console stores as the
            // account's sid, as checked further down.
            ldap.add("dn: uid=" + names[i] + "," + people, "objectClass: inetOrgPerson", "uid: " + names[i], "cn: " + names[i],
                    "sn: " + names[i], "employeeNumber: " + (1000 + i), "userPassword: " + names[i] + "-pw");
        }
        // operators holds bob directly.
        ldap.add("dn: cn=operators," + groups, "objectClass: groupOfNames", "cn: operators", "member: uid=bob," + people);
        // staff holds the whole operators group plus dave. Bob therefore reaches staff only
        // through nesting, and carol is in neither group.
        ldap.add("dn: cn=staff," + groups, "objectClass: groupOfNames", "cn: staff", "member: cn=operators," + groups,
                "member: uid=dave," + people);
        // Listening starts only after all entries exist, so the console can never see a half-built
        // tree.
        ldap.startListening();

        // Reads the current values of every LDAP setting into beans whose values start as null,
        // keeping them for the restore in the finally block.
        PropertyBean[] old = DatabaseAccess.getInstance().getConfigurationEx2(0, beans(LDAP_SETTINGS), true);
        try {
            // LDAP accounts can be added only once the directory is configured
            JsonNode unconfigured = admin.call("SettingServlet", "createUser", user("alice", 1, 3, null));
            assertTrue(code(unconfigured) < 0, unconfigured.toString());

            // The directory is addressed by loopback IP and the port chosen at listen time.
            // ldap_group_id_attr is passed as an empty string, while the user id comes from
            // employeeNumber.
            ObjectNode settings = AccessSettingsTest.confs(false, "ldap_server", "127.0.0.1", "ldap_port", Integer.toString(ldap.getListenPort()),
                    "ldap_bind_dn", "cn=Directory Manager", "ldap_bind_psw", "dm-secret", "ldap_user_base_dn", people,
                    "ldap_user_name_attr", "uid", "ldap_user_id_attr", "employeeNumber", "ldap_group_base_dn", groups,
                    "ldap_group_name_attr", "cn", "ldap_group_id_attr", "", "ldap_group_member_attr", "member", "ldap_authenticate", "0");
            assertEquals(0, code(admin.call("SettingServlet", "setConfigurations", settings)));

            // Alice gets type 1 as an LDAP user; operators (type 3) and staff (type 2) are added
            // as LDAP groups. The login roles below follow from these types.
            assertEquals(0, code(admin.call("SettingServlet", "createUser", user("alice", 1, 3, null))));
            assertEquals(0, code(admin.call("SettingServlet", "createUser", user("operators", 3, 4, null))));
            assertEquals(0, code(admin.call("SettingServlet", "createUser", user("staff", 2, 4, null))));
            // createUser looks the name up in the directory, so a name with no entry is refused
            // with this exact message.
            JsonNode ghost = admin.call("SettingServlet", "createUser", user("ghost", 1, 3, null));
            assertEquals("The user does not exist.", message(ghost));
            // Type 4 is the tenant role, and an LDAP group may not hold it.
            JsonNode tenantGroup = admin.call("SettingServlet", "createUser", user("operators", 4, 4, null));
            assertEquals(ConsoleErrorCode.ERR_USER_INVALID_ROLE, code(tenantGroup), tenantGroup.toString());
            String aliceSid = null;
            // Scans every listed account for alice as an LDAP user (accountType 3). A console
            // account that happens to share the name is skipped.
            for (JsonNode u : AccessJobsTest.users(admin)) {
                if (u.path("name").asText().equals("alice") && u.path("accountType").asInt() == 3) {
                    aliceSid = u.path("sid").asText();
                }
            }
            assertEquals("1000", aliceSid);

            // a blank bind password in the settings form keeps the stored one
            assertEquals(0, code(admin.call("SettingServlet", "setConfigurations", AccessSettingsTest.confs(false, "ldap_server", "127.0.0.1", "ldap_bind_psw", ""))));
            TestConsole.Session a = console.session();
            JsonNode la = login(a, "alice", "alice-pw", 2, null);
            assertEquals("dcm_admin", la.path("responseObj").path("role").asText(), la.toString());
            JsonNode me = a.call("LoginServlet", "getCurrentUserInfo", null).path("responseObj");
            assertEquals("alice", me.path("name").asText(), me.toString());
            assertEquals(3, me.path("accountType").asInt());
            // getLatestLoginInfo reports the login type used, 2 for this LDAP login, where a
            // console login gives 0 and an AD login 1.
            assertEquals(2, a.call("LoginServlet", "getLatestLoginInfo", null).path("responseObj").asInt());

            // bob is in operators (power user) and, through it, in staff (guest): the stronger role wins
            assertEquals("dcm_poweruser", login(console.session(), "bob", "bob-pw", 2, null).path("responseObj").path("role").asText());
            // Dave sits in staff only, so he gets the guest role.
            assertEquals("dcm_guest", login(console.session(), "dave", "dave-pw", 2, null).path("responseObj").path("role").asText());
            // groups that are members of each other still resolve: staff is put back into operators
            ldap.modify("dn: cn=operators," + groups, "changetype: modify", "add: member", "member: cn=staff," + groups);
            assertEquals("dcm_poweruser", login(console.session(), "bob", "bob-pw", 2, null).path("responseObj").path("role").asText());
            // Carol's password is right, but she has no account of her own and is in no configured
            // group, so the login fails with the generic authentication message.
            JsonNode carol = login(console.session(), "carol", "carol-pw", 2, null);
            assertEquals("Authentication failed. Check the user name and password.", message(carol));
            assertTrue(code(login(console.session(), "alice", "wrong", 2, null)) < 0);
            // An empty password is refused too. An LDAP simple bind with a DN and an empty
            // password is an unauthenticated bind that a directory may accept, so success here
            // could not prove the password.
            assertTrue(code(login(console.session(), "alice", "", 2, null)) < 0);
            // A name holding '=' is refused even with the right password.
            assertTrue(code(login(console.session(), "alice=x", "alice-pw", 2, null)) < 0);

            // a REST client logs in with the dcm* headers as an LDAP account
            JsonNode self = rest(get("/configuration/users?currentUser=true").header("dcmUserName", "bob").header("dcmUserPassword", "bob-pw")
                    .header("dcmAccountType", "2"), 200).path("content").get(0);
            assertEquals("bob", self.path("name").asText(), self.toString());
            assertEquals("dcm_poweruser", self.path("role").asText());
            // A wrong password in the same headers gives HTTP 401 with AUTH_FAILURE.
            assertEquals("AUTH_FAILURE", rest(get("/configuration/users").header("dcmUserName", "bob").header("dcmUserPassword", "x")
                    .header("dcmAccountType", "2"), 401).path("errorCode").asText());
        } finally {
            // Settings that had no stored value come back as null and are written back as empty
            // strings.
            for (PropertyBean b : old) {
                if (b.getValue() == null) {
                    b.setValue("");
                }
            }
            DatabaseAccess.getInstance().setConfiguration(0, old);
            // Shutting down with true also closes the console's open connections to the directory.
            ldap.shutDown(true);
            for (JsonNode u : AccessJobsTest.users(admin)) {
                // Removes only directory accounts (accountType 3 or 4) with the three names
                // created above. The refused tenant group was never stored, so it needs no
                // removal.
                if (u.path("accountType").asInt() >= 3 && u.path("name").asText().matches("alice|operators|staff")) {
                    admin.call("SettingServlet", "removeUser", TestConsole.JSON.createObjectNode().put("id", u.path("id").asInt()));
                }
            }
        }
    }

    /**
     * Makes one PropertyBean per name with a null value, the form getConfigurationEx2 is given to
     * read those settings.
     */
    static PropertyBean[] beans(String... names) {
        PropertyBean[] ret = new PropertyBean[names.length];
        for (int i = 0; i < names.length; i++) {
            ret[i] = new PropertyBean(names[i], null);
        }
        return ret;
    }

    // ---- Active Directory: Kerberos (Kerby's KDC) for the password, LDAP (UnboundID) for the account's SIDs ----

    /** A binary SID S-1-5-sub1-sub2-..., as AD keeps objectSid and tokenGroups. */
    static byte[] sid(long... sub) {
        // Binary layout: revision 1, the count of sub-authorities, a 6-byte big-endian authority
        // of 5, then each sub-authority as 4 little-endian bytes. For example, the five values 21,
        // 7, 8, 9, 1101 make 8 + 4 * 5 = 28 bytes.
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * sub.length);
        // The byte order is switched only after the header. Single-byte puts ignore it, but each
        // putInt that follows must be little-endian.
        b.put((byte) 1).put((byte) sub.length).put(new byte[] { 0, 0, 0, 0, 0, 5 }).order(ByteOrder.LITTLE_ENDIAN);
        for (long s : sub) {
            // The cast keeps the low 32 bits, so a sub-authority up to 4294967295 is stored as its
            // unsigned value.
            b.putInt((int) s);
        }
        return b.array();
    }

    /**
     * Text form of the same SID. For example, 21, 7, 8, 9, 1101 gives S-1-5-21-7-8-9-1101. The
     * test uses it as the map key for filter rewriting and as the sid it expects the console to
     * store.
     */
    static String sidText(long... sub) {
        StringBuilder sb = new StringBuilder("S-1-5");
        for (long s : sub) {
            sb.append('-').append(s);
        }
        return sb.toString();
    }

    /**
     * Returns true only when both a UDP and a TCP socket can bind the port on loopback. Both are
     * closed by try-with-resources before returning, so the KDC can take the port right after.
     */
    static boolean canBind(int port) {
        try (java.net.DatagramSocket u = new java.net.DatagramSocket(port, InetAddress.getLoopbackAddress());
                java.net.ServerSocket t = new java.net.ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The directory part of AD as the console uses it: simple binds with down-level names (DOMAIN, backslash, user), searches by sAMAccountName,
     * by cn for groups and by the text form of a SID, and the tokenGroups of a user.
     */
    static InMemoryDirectoryServer adDirectory(String base, Map<String, byte[]> sids) throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig(base);
        // Turning the schema off lets entries carry objectSid, tokenGroups, sAMAccountName and
        // classes such as user and group, which the default schema does not define.
        cfg.setSchema(null);
        // Plain LDAP without TLS, which matches ENABLE_AD_TLS set to false in the test.
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ad", InetAddress.getLoopbackAddress(), 0, null));
        cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                // Turns a down-level bind name into this directory's DN. For example,
                // localhost\adam becomes cn=adam,cn=Users,dc=localhost. A name without a backslash
                // goes through unchanged, and the bind is then checked against userPassword.
                String name = request.getRequest().getBindDN();
                if (name.contains("\\")) {
                    request.setRequest(new SimpleBindRequest("cn=" + name.substring(name.indexOf('\\') + 1) + ",cn=Users," + base,
                            request.getRequest().getPassword().getValue()));
                }
            }

            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
                // The search is copied with its filter rewritten and put back in place of the
                // original. Every other part of the request stays as sent.
                SearchRequest s = request.getRequest().duplicate();
                s.setFilter(bySid(s.getFilter()));
                request.setRequest(s);
            }

            // Clients send objectSid as SID text, but entries hold the binary value. An equality
            // on a known SID string is swapped for its bytes, recursing into AND filters only; any
            // other filter type, or an unknown SID, passes unchanged.
            Filter bySid(Filter f) {
                if (f.getFilterType() == Filter.FILTER_TYPE_AND) {
                    Filter[] parts = f.getComponents().clone();
                    for (int i = 0; i < parts.length; i++) {
                        parts[i] = bySid(parts[i]);
                    }
                    return Filter.createANDFilter(parts);
                }
                if (f.getFilterType() == Filter.FILTER_TYPE_EQUALITY && f.getAttributeName().equalsIgnoreCase("objectSid")
                        && sids.containsKey(f.getAssertionValue())) {
                    return Filter.createEqualityFilter("objectSid", sids.get(f.getAssertionValue()));
                }
                return f;
            }
        });
        return new InMemoryDirectoryServer(cfg);
    }

    @Test
    void adUsersLogInWithKerberosAndAreFoundByTheirSidOrTheirGroups() throws Exception {
        // The test is skipped, not failed, when port 88 is taken or needs privileges this process
        // lacks.
        Assumptions.assumeTrue(canBind(88), "AD login needs a KDC on port 88 of the domain's host; port 88 cannot be bound here");
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        // the console takes the domain name as the KDC host and the realm, and the directory's host and search base
        String domain = "localhost", realm = "LOCALHOST", base = "dc=localhost";
        Path work = Files.createTempDirectory("kdc");
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(work.toFile());
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm(realm);
        kdc.setAllowUdp(true);
        kdc.setKdcUdpPort(88);
        kdc.setKdcTcpPort(88);
        // init must run before principals are created and start only after, so the three
        // principals exist when the first login arrives.
        kdc.init();
        kdc.createPrincipal("adam@" + realm, "adam-pw");
        kdc.createPrincipal("erin@" + realm, "erin-pw");
        kdc.createPrincipal("fred@" + realm, "fred-pw");
        kdc.start();

        Map<String, byte[]> sids = new HashMap<>();
        // SIDs of the three users come first, in the order of the people array, then AdOps at
        // index 3 and Mailing at index 4. The code below indexes subs by those positions.
        long[][] subs = { { 21, 7, 8, 9, 1101 }, { 21, 7, 8, 9, 1102 }, { 21, 7, 8, 9, 1103 }, { 21, 7, 8, 9, 2001 }, { 21, 7, 8, 9, 2002 } };
        for (long[] s : subs) {
            sids.put(sidText(s), sid(s));
        }
        InMemoryDirectoryServer ad = adDirectory(base, sids);
        ad.add("dn: " + base, "objectClass: domain", "dc: localhost");
        ad.add("dn: cn=Users," + base, "objectClass: container", "cn: Users");
        String[] people = { "adam", "erin", "fred" };
        for (int i = 0; i < people.length; i++) {
            String dn = "cn=" + people[i] + ",cn=Users," + base;
            Entry e = new Entry(dn);
            e.addAttribute("objectClass", "user");
            e.addAttribute("cn", people[i]);
            e.addAttribute("sAMAccountName", people[i]);
            e.addAttribute("distinguishedName", dn);
            e.addAttribute("userPassword", people[i] + "-pw");
            e.addAttribute(new Attribute("objectSid", sid(subs[i])));
            // erin is a member of AdOps; fred of the distribution list only
            e.addAttribute(new Attribute("tokenGroups", i == 1 ? new byte[][] { sid(subs[3]) } : i == 2 ? new byte[][] { sid(subs[4]) } : new byte[][] { sid(subs[4]) }));
            ad.add(e);
        }
        for (int g = 0; g < 2; g++) {
            String cn = g == 0 ? "AdOps" : "Mailing";
            Entry e = new Entry("cn=" + cn + ",cn=Users," + base);
            e.addAttribute("objectClass", "group");
            e.addAttribute("objectCategory", "group");
            e.addAttribute("cn", cn);
            // AdOps gets the value with the sign bit set and Mailing the value without it.
            // Creating Mailing as a console group is expected to fail with the
            // not-a-security-group message.
            e.addAttribute("groupType", g == 0 ? "-2147483646" : "8");
            e.addAttribute(new Attribute("objectSid", sid(subs[3 + g])));
            ad.add(e);
        }
        ad.startListening();

        // The console reads the AD port and TLS switch from these properties. Their old values are
        // put back in the finally block.
        String oldPort = Configuration.getProperty("AD_PORT"), oldTls = Configuration.getProperty("ENABLE_AD_TLS");
        Configuration.setProperty("AD_PORT", Integer.toString(ad.getListenPort()));
        Configuration.setProperty("ENABLE_AD_TLS", "false");
        try {
            // AD accounts are added with the credentials of a directory user, which look up their SIDs
            ObjectNode adam = user("adam", 3, 1, domain).put("adUser", domain + "\\adam").put("adPsw", "adam-pw");
            assertEquals(0, code(admin.call("SettingServlet", "createUser", adam)));
            ObjectNode ops = user("AdOps", 1, 2, domain).put("adUser", domain + "\\adam").put("adPsw", "adam-pw");
            assertEquals(0, code(admin.call("SettingServlet", "createUser", ops)));
            ObjectNode mailing = user("Mailing", 1, 2, domain).put("adUser", domain + "\\adam").put("adPsw", "adam-pw");
            // The group exists in the directory but fails the security-group check on its
            // groupType.
            assertEquals("The group is not a security group.", message(admin.call("SettingServlet", "createUser", mailing)));
            String adamSid = null;
            for (JsonNode u : AccessJobsTest.users(admin)) {
                if (u.path("name").asText().equals("adam") && u.path("accountType").asInt() == 1) {
                    adamSid = u.path("sid").asText();
                    assertEquals(domain, u.path("domain").asText());
                }
            }
            // The stored sid is the text form of adam's binary objectSid, and the stored domain is
            // checked in the same loop.
            assertEquals(sidText(subs[0]), adamSid);

            TestConsole.Session a = console.session();
            JsonNode la = login(a, "adam", "adam-pw", 1, domain);
            assertEquals("dcm_poweruser", la.path("responseObj").path("role").asText(), la.toString());
            JsonNode me = a.call("LoginServlet", "getCurrentUserInfo", null).path("responseObj");
            // An AD account's current-user name comes back in down-level form, domain, backslash,
            // user.
            assertEquals("localhost\\adam", me.path("name").asText(), me.toString());
            assertEquals(1, a.call("LoginServlet", "getLatestLoginInfo", null).path("responseObj").asInt());
            // The domain can also come inside the name with no domain field. Erin holds no account
            // of her own and gets the AdOps group's admin role.
            assertEquals("dcm_admin", login(console.session(), "localhost\\erin", "erin-pw", 1, null).path("responseObj").path("role").asText());
            assertTrue(code(login(console.session(), "fred", "fred-pw", 1, domain)) < 0, "a member of no console group is refused");
            assertTrue(code(login(console.session(), "adam", "wrong", 1, domain)) < 0, "Kerberos refuses a wrong password");
            // The same user and password under a domain with no configured accounts is refused.
            assertTrue(code(login(console.session(), "adam", "adam-pw", 1, "other.example")) < 0, "an unknown domain is refused");
        } finally {
            Configuration.setProperty("AD_PORT", oldPort);
            Configuration.setProperty("ENABLE_AD_TLS", oldTls);
            for (JsonNode u : AccessJobsTest.users(admin)) {
                // Only accounts in the test domain with the two names created above are removed;
                // the refused Mailing group was never stored.
                if (domain.equals(u.path("domain").asText()) && u.path("name").asText().matches("adam|AdOps")) {
                    admin.call("SettingServlet", "removeUser", TestConsole.JSON.createObjectNode().put("id", u.path("id").asInt()));
                }
            }
            ad.shutDown(true);
            kdc.stop();
        }
    }
}
