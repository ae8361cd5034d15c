/*
 * Connects to one of several configured LDAP servers and uses that connection to look up users and
 * groups, resolve a user's DN and nested group memberships, and check a user's password by binding
 * as that user. init reads every setting from the configuration database and opens the shared
 * DirContext, so it must run before any search method, and close releases that context. tryConnect
 * reuses the shared context only to find the user's DN, then opens and closes its own context for
 * the password check. Server list, port, socket factory and timeouts are applied the same way in
 * init and tryConnect.
 */
package com.intel.console.server.login;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Helps to login, search $id/$group and validate user/password in LDAP
 */
public class LDAPHelper {

    private String server;
    private String user;
    private String password;

    /**
     * Set from the ldap_authenticate setting, where only the value "1" turns it on; it selects
     * which socket factory class both connection paths use.
     */
    private boolean authenticate = false;
    /**
     * Default port, replaced by the ldap_port setting when init loads the configuration.
     */
    private String port = "389";

    /**
     * Service-account context opened by init and shared by all search methods; close releases it.
     */
    private DirContext ctx;

    private String userBaseDN;
    private String userNameAttr;
    private String userIdAttr;

    private String groupBaseDN;
    private String groupNameAttr;
    private String groupIdAttr;

    private String memberAttr;

    /**
     * The two class names are handed to the JNDI LDAP provider as the socket factory, chosen by
     * the authenticate flag.
     */
    private static final String AUTH_SOCKET_FACTORY = "com.intel.console.server.infrastructure.security.CustomSSLSocketFactory";
    private static final String DUMMY_SOCKET_FACTORY = "com.intel.console.server.infrastructure.security.DummySSLSocketFactory";

    /**
     * Initializes LDAP DirContext for later operation
     */
    public void init() throws NamingException, ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        Hashtable<String, Object> env = new Hashtable<>();
        env.put(Context.SECURITY_AUTHENTICATION, "simple");

        // Configuration has to be loaded before the bind credentials and server list below are
        // read.
        loadConfigurations();

        if (user != null) {
            env.put(Context.SECURITY_PRINCIPAL, user);
        }
        if (password != null) {
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // The provider creates its sockets through the class named here instead of the default
        // socket factory.
        env.put("java.naming.ldap.factory.socket", authenticate ? AUTH_SOCKET_FACTORY : DUMMY_SOCKET_FACTORY);
        // JNDI LDAP timeouts are in milliseconds, so connecting and each read give up after 3
        // seconds.
        env.put("com.sun.jndi.ldap.connect.timeout", "3000");
        env.put("com.sun.jndi.ldap.read.timeout", "3000");

        NamingException ex = null;
        String subServer;
        for (String s : server.split(";")) {
            subServer = s;
            try {
                env.put(Context.PROVIDER_URL, "ldap://" + subServer + ":" + port);
                this.ctx = new InitialDirContext(env);

                // Clearing the error on success keeps an earlier host's failure from being thrown
                // once a later host connects.
                ex = null;
                break;
            } catch (NamingException e) {
                AppLogger.warn("connect to ldap server:" + subServer + " with exception:" + e.getMessage());
                ex = e;
            }
        }

        // Only when every host failed is the last host's exception rethrown.
        if (ex != null) {
            throw ex;
        }
    }

    public void close() {
        try {
            if (ctx != null) {
                ctx.close();
            }
        } catch (NamingException e) {
            AppLogger.warn("Failed to close LDAP:" + e.getMessage());
        }
    }

    /**
     * groupIdAttr is not checked here because loadConfigurations falls back to groupNameAttr when
     * it is empty.
     */
    public boolean isGroupEnable() {
        return groupBaseDN != null && groupBaseDN.length() > 0 &&
                groupNameAttr != null && groupNameAttr.length() > 0 &&
                memberAttr != null && memberAttr.length() > 0;
    }

    public String getUserId(String userName) throws NamingException, ConsoleAuthCheckException {
        // search user by name; the value is passed as a filter argument so it gets escaped
        String searchFilter = "(" + userNameAttr + "={0})";
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> results = ctx.search(userBaseDN, searchFilter, new Object[]{userName},
                searchControls);

        if (results.hasMoreElements()) {
            SearchResult result = results.nextElement();
            // A name matching more than one entry is rejected rather than picking one, so the
            // returned id is never ambiguous.
            if (results.hasMoreElements()) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_multi_ldap_entries"),
                        ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
            }

            // No match, or a match without the id attribute, gives null.
            Attribute at = result.getAttributes().get(userIdAttr);
            if (at != null) {
                return at.get().toString();
            }
        }
        return null;
    }

    public String getGroupId(String groupName) throws NamingException, ConsoleAuthCheckException {
        // search group by name
        String searchFilter = "(" + groupNameAttr + "={0})";
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> results = ctx.search(groupBaseDN, searchFilter, new Object[]{groupName},
                searchControls);

        if (results.hasMoreElements()) {
            SearchResult result = results.nextElement();
            if (results.hasMoreElements()) {
                throw new ConsoleAuthCheckException(ConsoleResource.getMessage("authentication_multi_ldap_entries"),
                        ConsoleErrorCode.ERR_AUTHENTICATION_FAILED);
            }

            // Same rules as getUserId: several matches raise an error, and no match or a missing
            // id attribute gives null.
            Attribute at = result.getAttributes().get(groupIdAttr);
            if (at != null) {
                return at.get().toString();
            }
        }
        return null;
    }

    // get group cn by DN
    public String getGroupIdByDN(String groupDN) throws NamingException {
        SearchControls searchControls = new SearchControls();
        // OBJECT_SCOPE reads only the entry at groupDN itself, and its "cn" is returned whatever
        // the configured group attributes are.
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        NamingEnumeration<SearchResult> results = ctx.search(groupDN, "", searchControls);

        if (results.hasMoreElements()) {
            SearchResult result = results.nextElement();
            Attribute at = result.getAttributes().get("cn");
            if (at != null) {
                return at.get().toString();
            }
        }
        return null;
    }

    public String getUserDN(String userName) throws NamingException {
        // search user by name
        String searchFilter = "(" + userNameAttr + "={0})";
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> results = ctx.search(userBaseDN, searchFilter, new Object[]{userName},
                searchControls);

        // Unlike getUserId, several matches are not rejected; the first entry's full DN is
        // returned.
        if (results.hasMoreElements()) {
            SearchResult result = results.nextElement();
            return result.getNameInNamespace();
        }
        return null;
    }

    public String[] getUserGroups(String userDN) throws NamingException {
        return getUserGroups(userDN, new HashSet<String>());
    }

    /**
     * Finds groups that list the given DN as a member, then repeats the search with each group's
     * DN, so nested groups count too: if the user is in group A and A is a member of B, the ids of
     * both A and B are returned.
     */
    private String[] getUserGroups(String userDN, Set<String> visited) throws NamingException {
        // search groups having the given DN as member
        String searchFilter = "(" + memberAttr + "={0})";
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration<SearchResult> results = ctx.search(groupBaseDN, searchFilter, new Object[]{userDN},
                searchControls);

        Set<String> ret = new HashSet<>();
        SearchResult result;
        while (results.hasMoreElements()) {
            result = results.nextElement();

            Attribute at = result.getAttributes().get(groupIdAttr);
            if (at != null) {
                ret.add(at.get().toString());
            }

            // search for parents
            String groupDN = result.getNameInNamespace();
            // The visited set is shared across the whole recursion, so each group DN is expanded
            // only once and a membership cycle cannot recurse forever; a revisited group still
            // adds its own id.
            if (visited.add(groupDN)) {
                String[] parents = getUserGroups(groupDN, visited);
                ret.addAll(Arrays.asList(parents));
            }
        }

        // Collecting into a set drops duplicate ids reached through several paths.
        return ret.toArray(new String[ret.size()]);
    }

    public boolean tryConnect(String userName, String password) {
        // an empty password would make a simple bind succeed anonymously
        if (password == null || password.isEmpty()) {
            return false;
        }
        try {
            // The lookup runs on the shared service context, so init must have succeeded first.
            String userDN = getUserDN(userName);
            if (userDN == null) {
                return false;
            }

            // Same environment as init, except the principal is the user's DN and the credential
            // is the password under test.
            Hashtable<String, Object> env = new Hashtable<>();
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, userDN);
            env.put(Context.SECURITY_CREDENTIALS, password);
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put("java.naming.ldap.factory.socket", authenticate ? AUTH_SOCKET_FACTORY : DUMMY_SOCKET_FACTORY);
            env.put("com.sun.jndi.ldap.connect.timeout", "3000");
            env.put("com.sun.jndi.ldap.read.timeout", "3000");

            NamingException ex = null;
            String subServer;
            // The password counts as valid as soon as any listed host accepts the bind.
            for (String s : server.split(";")) {
                subServer = s;
                try {
                    env.put(Context.PROVIDER_URL, "ldap://" + subServer + ":" + port);

                    // The context is opened only to prove the bind succeeds and is closed right
                    // away.
                    DirContext ctx = new InitialDirContext(env);
                    ctx.close();

                    ex = null;
                    break;
                } catch (NamingException e) {
                    AppLogger.warn("try connect to ldap server:" + subServer + " with exception:" + e.getMessage());
                    ex = e;
                }
            }
            if (ex != null) {
                throw ex;
            }
        } catch (NamingException e) {
            // Any failure, including the DN lookup, is logged and reported as a failed login
            // rather than thrown.
            AppLogger.warn("Fail to connect to LDAP:" + e.getMessage());
            return false;
        }
        return true;
    }

    private void loadConfigurations() throws ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        // Each setting is requested by name with a null value; the database call fills in the
        // values that the loop below copies into fields.
        PropertyBean[] allConf = new PropertyBean[]{
                new PropertyBean("ldap_server", null),
                new PropertyBean("ldap_port", null),
                new PropertyBean("ldap_bind_dn", null),
                new PropertyBean("ldap_bind_psw", null),
                new PropertyBean("ldap_user_base_dn", null),
                new PropertyBean("ldap_user_name_attr", null),
                new PropertyBean("ldap_user_id_attr", null),
                new PropertyBean("ldap_group_base_dn", null),
                new PropertyBean("ldap_group_name_attr", null),
                new PropertyBean("ldap_group_id_attr", null),
                new PropertyBean("ldap_group_member_attr", null),
                new PropertyBean("ldap_authenticate", null)
        };
        allConf = DatabaseAccess.getInstance().getConfigurationEx2(0, allConf, true);

        for (PropertyBean conf : allConf) {
            String confName = conf.getName();
            if (confName.equalsIgnoreCase("ldap_server")) {
                this.server = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_port")) {
                this.port = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_bind_dn")) {
                this.user = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_bind_psw")) {
                this.password = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_user_base_dn")) {
                this.userBaseDN = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_user_name_attr")) {
                this.userNameAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_user_id_attr")) {
                this.userIdAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_group_base_dn")) {
                this.groupBaseDN = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_group_name_attr")) {
                this.groupNameAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_group_id_attr")) {
                this.groupIdAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_group_member_attr")) {
                this.memberAttr = conf.getValue();
            } else if (confName.equalsIgnoreCase("ldap_authenticate")) {
                // Any value other than "1", compared ignoring case, leaves certificate-checking
                // mode off.
                this.authenticate = conf.getValue().equalsIgnoreCase("1");
            }
        }
        // When no separate id attribute is configured, the name attribute doubles as the id, so
        // the search methods return the matched name.
        if (this.userIdAttr == null || this.userIdAttr.length() == 0) {
            this.userIdAttr = this.userNameAttr;
        }
        if (this.groupIdAttr == null || this.groupIdAttr.length() == 0) {
            this.groupIdAttr = this.groupNameAttr;
        }
    }

    /**
     * check if string is valid for ldap
     *
     * @param content content need be checked
     * @return true if string with valid character for ldap
     */
    public static boolean validLDAPString(String content) {
        if (content == null) {
            return true;
        }

        // Any of these characters makes the string invalid, e.g. "a,b" or "x=y" return false,
        // while null and plain names return true.
        String[] filters = {"\\", "#", "+", "<", ">", ",", ";", "\"", "="};
        for (String filter : filters) {
            if (content.contains(filter)) {
                return false;
            }
        }
        return true;
    }
}
