/*
 * Runs lookups against an Active Directory server over JNDI LDAP. The constructor stores the
 * settings, and init must run before any search because it creates the shared DirContext that the
 * search methods use and close releases. Each search starts at a base built from the server name's
 * dot-separated labels. objectSID and tokenGroups are declared binary, so they arrive as byte
 * arrays, and buildSid turns them into the textual "S-…" form that getUserGroupSid also searches
 * by.
 */
package com.intel.console.server.login;

import com.intel.console.server.infrastructure.AppLogger;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class ADHelper
{
    private String adServer;
    private String domainUser;
    private String password;
    /**
     * Default LDAP port, always replaced by the constructor argument.
     */
    private int port = 389;
    /**
     * Created by init and shared by all searches; it stays null until init succeeds.
     */
    private DirContext ctx;
    /**
     * Unboxed in init, so it must not be null when init runs.
     */
    private Boolean enableTLS;
    private final String AUTH_SOCKET_FACTORY = "com.intel.console.server.infrastructure.security.CustomSSLSocketFactory";
    
    /**
     * Result of getGroupInfo: the group's SID string and its numeric groupType attribute.
     */
    public class ADGroupInfo
    {
        public String sid;
        public Long groupType;
    }

    public ADHelper(String adServer, int port, String domainUser, String password, Boolean enableTLS)
    {
        this.adServer=adServer;
        this.domainUser=domainUser;
        this.password=password;
        this.port = port;
        this.enableTLS = enableTLS;
    }

    
    public void init() throws NamingException
    {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put (Context.SECURITY_AUTHENTICATION, "simple");
        if(domainUser!=null)
            env.put (Context.SECURITY_PRINCIPAL, domainUser);
        if(password!=null)
            env.put (Context.SECURITY_CREDENTIALS, password);
        env.put (Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        
        if (enableTLS) {
        	env.put ("java.naming.ldap.factory.socket", AUTH_SOCKET_FACTORY);
        }
        
        env.put ("java.naming.provider.url", "ldap://"+adServer+":" + port);
        // Without this setting JNDI returns these attributes as strings, and the casts to byte[]
        // in the search methods would fail.
        env.put ("java.naming.ldap.attributes.binary", "objectSID tokenGroups");
        // Binding with the given credentials happens here, so wrong credentials or an unreachable
        // server throw NamingException from init.
        ctx = new InitialDirContext (env);
    }
    
    public void close()
    {
        try
        {
            if (ctx != null)
            {
                ctx.close();
            }
        } catch (NamingException e)
        {
            AppLogger.info(e.getMessage());
        }
    }
    
    public String getUserSid(String userName) throws  NamingException
    {
        String searchBase = makeRootBase();
        
        String searchFilter = "(&(objectClass=user)(sAMAccountName="+escapeFilterValue(userName)+"))";
        
        SearchControls searchControls = new SearchControls();
        
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(
            new String[]{
                "objectSID"
            }
        );
        
        NamingEnumeration<SearchResult> results = ctx.search(searchBase, searchFilter, searchControls);
        
        SearchResult result = null;
        // Only the first match is used; if nothing matches, the result is null.
        if (results.hasMoreElements())
        {
            result = results.nextElement();
            return buildSid((byte[])result.getAttributes().get("objectSID").get());
            
        } else
        {
            return null;
        }
    }
	
	public ADGroupInfo getGroupInfo(String groupName) throws  NamingException
	{
		String searchBase = makeRootBase();
		String searchFilter = "(&(objectCategory=group)(cn="+escapeFilterValue(groupName)+"))";

		SearchControls searchControls = new SearchControls();

		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchControls.setReturningAttributes(
				new String[]{
						"objectSID",
						"groupType"
				}
		);

		NamingEnumeration<SearchResult> results = ctx.search(searchBase, searchFilter, searchControls);

		SearchResult result = null;

		if (results.hasMoreElements())
		{
			result = results.nextElement();
			ADGroupInfo groupInfo = new ADGroupInfo();
			groupInfo.sid = buildSid((byte[]) result.getAttributes().get("objectSID").get());
			// The groupType attribute arrives as a decimal string and is parsed into a Long.
			groupInfo.groupType = Long.parseLong((String)result.getAttributes().get("groupType").get());
			return groupInfo;

		} else
		{
			return null;
		}
	}

	public String [] getUserGroupSid(String userSid) throws  NamingException
	{
		String searchBase = makeRootBase();

		String searchFilter = "(&(objectClass=user)(objectSid="+escapeFilterValue(userSid)+"))";

		SearchControls searchControls = new SearchControls();

		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		searchControls.setReturningAttributes(
				new String[]{
						"distinguishedName"
				}
		);

		NamingEnumeration<SearchResult> results = ctx.search(searchBase, searchFilter, searchControls);

		SearchResult result = null;

		if (results.hasMoreElements())
		{
			result = results.nextElement();
			// First step: find the user's distinguished name from the SID string.
			String dn = (String)result.getAttributes().get("distinguishedName").get();
			// Second step: read tokenGroups from that one entry only, using object scope, since it
			// is requested against the user's own DN.
			SearchControls searchContext = new SearchControls(
					SearchControls.OBJECT_SCOPE, 0, 0,// no count limit, unlimited wait
					new String[]{"tokenGroups"}, false, false);
			results = ctx.search(dn, "(&(objectClass=user))", searchContext);
			if (results.hasMoreElements())
			{
				SearchResult item = results.next();
				Attributes metadata = item.getAttributes();
				Attribute attribute = metadata.get("tokenGroups");
				NamingEnumeration<?> tokens = attribute.getAll();

				List<String> ret = new LinkedList<>();
				while (tokens.hasMore()) {
					byte[] sid = (byte[]) tokens.next();
					ret.add(buildSid(sid));
				}
				// Each binary token becomes one SID string; the result is null when either search
				// finds nothing.
				return ret.toArray(new String[ret.size()]);
			}
		}
		return null;
	}

	
	/**
	 * Example: bytes 01 02 00 00 00 00 00 05 20 00 00 00 20 02 00 00 give "S-1-5-32-544". The
	 * array must hold at least 8 + 4 × the count in byte 1.
	 */
	public static String buildSid ( byte[] szSid )
	{
		// Add SID revision level
		StringBuilder strSid = new StringBuilder ( "S-" );
		
		// Get version
		int version = szSid[0];
		strSid.append ( Integer.toString ( version ) );
		
		// Next byte is the count of sub-authorities
		int countSubAuths = szSid[1] & 0xFF;
		
		// Get the authority
		long authority = 0;
		for ( int i = 2; i <= 7; i++ )
		{
			// Bytes 2 to 7 form the authority, most significant byte first; it is appended in hex,
			// so an authority of 16 prints as "10".
			authority |= (( long ) szSid[i]) << ( 8 * ( 5 - ( i - 2 ) ) );
		}
		strSid.append ( "-" );
		strSid.append ( Long.toHexString ( authority ) );
		
		// Iterate all the sub-authorities
		int offset = 8;
		int size = 4; // 4 bytes for each sub auth
		for ( int j = 0; j < countSubAuths; j++ )
		{
			long subAuthority = 0;
			for ( int k = 0 ; k < size; k++ ) {
				// Each sub-authority is four bytes, least significant first, masked to unsigned so
				// values above 127 do not turn negative.
				subAuthority |= ( long ) ( szSid[offset + k] & 0xFF ) << ( 8 * k );
			}
			strSid.append ( "-" ).append ( subAuthority );
			offset += size;
		}
		
		return strSid.toString();
	}

    private String makeRootBase()
    {
        String searchBase="";
        // The split pattern escapes the dot because split takes a regex; "sales.example.com"
        // becomes "dc=sales,dc=example,dc=com".
        String domainDn[]=adServer.split("\\.");
        for(int i=0; i<domainDn.length; i++)
        {
            if(i>0)
                searchBase+=",";
            searchBase+="dc="+domainDn[i];
        }
        return searchBase;
    }

    // Escapes the characters that have a meaning in an LDAP search filter
    private static String escapeFilterValue(String value)
    {
        // Null is passed back unchanged.
        if (value == null)
            return null;
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray())
        {
            switch (c)
            {
                // Each special character becomes a backslash and its two-digit hex code, so
                // "a*(b)" becomes "a\2a\28b\29"; every other character passes through as is.
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\0': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
