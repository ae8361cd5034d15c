/*
 * Spring MVC interceptor that vets each controller call before it runs, in a fixed order: Host
 * header check, default locale, license check (skipped for the exempt table in pccOps),
 * authentication, then authorization by user type. Authentication reads either the Authorization
 * header (Basic or Bearer) or the dcm* headers. It stores the caller in thread locals so later
 * code on the same thread can read it through the static getters. The adminOps table is filled
 * once from configuration when the bean is initialised, while pccOps is fixed in a static block.
 * Every rejection is thrown as a RestException rather than returned as false.
 */
package com.intel.console.rest.Infrastructure;

import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.exception.ConsoleAuthCheckException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.security.Base64Utils;
import com.intel.console.server.infrastructure.security.OAuthUtil;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.login.UserMgmtHandler;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Component
public class AAInterceptor extends HandlerInterceptorAdapter implements InitializingBean {
	
	private final String AUTHORIZATION_FIELD = "Authorization";
	private final String USER_NAME_FIELD = "dcmUserName";
	private final String PASSWORD_FIELD = "dcmUserPassword";
	private final String ACCOUNT_FIELD_HEADER = "dcmAccountType";
	private final String DOMAIN_FIELD = "dcmDomain";
	/**
	 * Codes accepted in the dcmAccountType header; any other integer is rejected in
	 * loginWithCustomAuth, and Basic auth always passes the console code.
	 */
	private final int ACCOUNT_TYPE_CONSOLE = 0;
	private final int ACCOUNT_TYPE_AD = 1;
	private final int ACCOUNT_TYPE_LDAP = 2;
	
	/**
	 * Set by a successful login and read back by getCurrentUserName/getCurrentUserInfo. Only
	 * custom-header login sets currentUserInfo, and Bearer login stores the fixed name SSO_USER.
	 */
	private static ThreadLocal<String> currentUserNames = new ThreadLocal<String>();
	private static ThreadLocal<UserInfo> currentUserInfo = new ThreadLocal<UserInfo>();
	
	// format: [controller name] -> [priviledged operations]
	private final Hashtable<String, HashSet<String>> adminOps = new Hashtable<String, HashSet<String>>();
	// format: [controller name] -> [operations that are exempted from the license check]
	private static final Hashtable<String, HashSet<String>> pccOps = new Hashtable<String, HashSet<String>>();
	/**
	 * Textual addresses of every local interface, built once by getLocalIPs under localIPsLock and
	 * then reused for the process lifetime.
	 */
	private static HashSet<String> localIPs;
	private static Object localIPsLock = new Object();
	
	static {
		// isPCCAPI matches by simple class name and method name only, so every overload of
		// exportPCCData in ConfigController is exempt.
		HashSet<String> ops = new HashSet<String>();
	    ops.addAll(Arrays.asList("exportPCCData"));
	    pccOps.put("ConfigController", ops);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// Parses entries of the form controller:op1,op2 separated by "|". For example "A:x,y|B:z"
		// gives A->{x,y} and B->{z}. An entry like "A:" splits into one part and is skipped. A
		// repeated controller name keeps its last entry.
		String adminOpsProp = Configuration.getProperty(InternalProperty.ADMIN_OPS.toString());
		
		for (String adminOpsPerServlet : adminOpsProp.split("\\|")) {
			String[] parts = adminOpsPerServlet.split(":");
			
			if (parts.length == 2) {
				HashSet<String> opSet = new HashSet<String>();
				String[] ops = parts[1].split(",");
				if (ops.length > 0)
				{
					opSet.addAll(Arrays.asList(ops));
				}
				
				adminOps.put(parts[0], opSet);
			}
		}
	}
	
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
        Object handler) throws Exception {
		// Handlers other than HandlerMethod skip every check, including authentication.
		if (!(handler instanceof HandlerMethod)) {
			return true;
		}
		
		checkHost(request);
		
		//set en-US as default one
		ConsoleResource.setLocale(Locale.US);
		
		// The license is checked before credentials, so an invalid license rejects the request
		// even when the credentials are good.
		if (!isPCCAPI((HandlerMethod)handler))
		{
			//check if license is valid
		    checkLicense();
		}
		
		//authentication
		int userType = login(request);
		
		//authorization
		checkPriviledge(userType, (HandlerMethod)handler);
		
        return true;
    }
	
	private void checkHost(HttpServletRequest request) {
		String hostHeader = "Host";
		String host = request.getHeader(hostHeader);
		if(host == null || host.isEmpty()) {
			return;
		}
		
		String localHost;
		try {
			localHost = InetAddress.getLocalHost().getHostName();
			if (host.equals(localHost)) {
				return;
			}
			
			if (host.equals(localHost + ":" + request.getLocalPort())) {
				return;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		try {
			String[] hostPort = host.split(":");
			// getByName may resolve a name, so the comparison is made on the resolved address. A
			// Host with more than one colon never satisfies either length test below.
			InetAddress address = InetAddress.getByName(hostPort[0]);
			if (getLocalIPs().contains(address.getHostAddress())) {
				if (hostPort.length == 2 && hostPort[1].equals(String.valueOf(request.getLocalPort()))) {
					return;
				}
				if (hostPort.length == 1) {
					return;
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
		throw new RestException(ErrorCode.INVALID_PARAMETER);
	}
	
	/**
	 * If interface enumeration throws, whatever was collected so far (possibly nothing) is cached
	 * and never rebuilt.
	 */
	private HashSet<String> getLocalIPs() {
		if (localIPs != null) {
			return localIPs;
		}
		
		synchronized (localIPsLock) {
			if (localIPs != null) {
				return localIPs;
			}
		
			localIPs = new HashSet<String>();
			Enumeration<NetworkInterface> nets;
			try {
				nets = NetworkInterface.getNetworkInterfaces();
				for (NetworkInterface netint : Collections.list(nets)) {
					Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
					for (InetAddress inetAddress : Collections.list(inetAddresses))
					{
						localIPs.add(inetAddress.getHostAddress());
					}
				}
			} catch (SocketException e) {
				AppLogger.warn(e);
			}

			return localIPs;
		}
	}
	
	/**
	 * getStatus returns an int compared against enum ordinals. EXPIRED gets its own error code;
	 * any status other than VALID or EXPIRED_BUT_EXEMPT gets INVALID_LICENSE.
	 */
	private void checkLicense() {
		LicenseInfo licenseInfo = LicenseManager.getInstalledLicenseInfo();
		if(licenseInfo == null) {
			//fail when no license is installed
			throw new RestException(ErrorCode.INVALID_LICENSE);
		}
		
		if(licenseInfo.getStatus() == LicenseInfo.LicenseStatus.EXPIRED.ordinal()) {
			throw new RestException(ErrorCode.LICENSE_EXPIERED);
		}
		
		if(licenseInfo.getStatus() != LicenseInfo.LicenseStatus.VALID.ordinal()
				&& licenseInfo.getStatus() != LicenseInfo.LicenseStatus.EXPIRED_BUT_EXEMPT.ordinal()) {
			throw new RestException(ErrorCode.INVALID_LICENSE);
		}
	}
	
	/*
	 * Authenticates the request with a Basic or Bearer Authorization header,
	 * or with the custom dcm* headers when no Authorization header is present.
	 * */
	private int login(HttpServletRequest request) {
		
		String basicInfo = request.getHeader(AUTHORIZATION_FIELD);
		
		if(basicInfo != null)
		{
			// Splitting on a single space means a value like "Basic  abc" with two spaces fails
			// the two-part test. The scheme name itself is matched case-insensitively.
			String[] strArray = basicInfo.split(" ");
			if(strArray == null || strArray.length != 2)
			{
				throw new RestException(ErrorCode.INVALID_AUTHORIZATION_HEADER, HttpStatus.UNAUTHORIZED);	
			}

			if ("Basic".equalsIgnoreCase(strArray[0])) {
				return loginWithBasicAuth(request, basicInfo);
			} else if ("Bearer".equalsIgnoreCase(strArray[0])) {
				// OAuthUtil signals rejection with -1; any other value is used directly as the
				// user type for checkPriviledge.
				int userType = OAuthUtil.handleAccessToken(request,true);
				if (userType == -1) {
					throw new RestException(ErrorCode.INVALID_AUTHORIZATION_HEADER, HttpStatus.UNAUTHORIZED);
				}
				currentUserNames.set("SSO_USER");
				return userType;
			} else {
				throw new RestException(ErrorCode.INVALID_AUTHORIZATION_HEADER, HttpStatus.UNAUTHORIZED);
			}
		}
		else
		{
			return loginWithCustomAuth(request);
		}
	}
	
	/**
	 * Always logs in as a console account and returns the type reported by UserInfo. The
	 * credentials are decoded as UTF-8 and split at the first colon only, so "admin:a:b" yields
	 * user admin and password "a:b".
	 */
	private int loginWithBasicAuth(HttpServletRequest request, String basicInfo)
	{
			int userType = ACCOUNT_TYPE_LDAP;
			try {
				String[] strArray = basicInfo.split(" ");
				if(strArray == null || strArray.length != 2)
				{
					throw new RestException(ErrorCode.INVALID_AUTHORIZATION_HEADER, HttpStatus.UNAUTHORIZED);	
				}
					
				String userNamePsw = new String(Base64Utils.base64Decode(strArray[1]), "UTF-8");
				String[] namePswArray = userNamePsw.split(":", 2);
				if(namePswArray.length != 2)
				{
					throw new RestException(ErrorCode.INVALID_AUTHORIZATION_HEADER, HttpStatus.UNAUTHORIZED);	
				}
				
				String userName = namePswArray[0];
				String password = namePswArray[1];
				
				// The password goes through SHA-1 and then SHA-256 of that digest, the same
				// transform loginWithCustomAuth applies to console accounts, before being handed
				// to UserMgmtHandler.
				String digestPassword = SecurityHandler.getInstance().digest("SHA-1", password);
				digestPassword = SecurityHandler.getInstance().digest("SHA-256", digestPassword);
				
				UserInfo userInfo = UserMgmtHandler.login(request, ACCOUNT_TYPE_CONSOLE,
						  userName, digestPassword, null, true);
				userType = userInfo.getType();
				currentUserNames.set(userName);
				return userType;
			} catch (UnsupportedEncodingException e) {
				throw new RestException(ErrorCode.INVALID_AUTHORIZATION_HEADER, HttpStatus.UNAUTHORIZED);	
			} catch (ConsoleAuthCheckException e) {
				throw new RestException(ErrorCode.AUTH_FAILURE, e.getMessage(), HttpStatus.UNAUTHORIZED);
			}
			catch (NoSuchAlgorithmException | ConsoleSecurityException e) {
				throw new RestException(ErrorCode.INVALID_AUTHORIZATION_HEADER, HttpStatus.UNAUTHORIZED);	
			}
	}

	/**
	 * Headers are checked in the order name, account type, password, and the first missing one
	 * decides the error code. The account type must parse to 0, 1 or 2, so "3" and "abc" both give
	 * ACCOUNT_TYPE_IS_INVALID.
	 */
	private int loginWithCustomAuth(HttpServletRequest request)
	{
				//get userName
				String userName = request.getHeader(USER_NAME_FIELD);
				if(userName == null)
				{
					throw new RestException(ErrorCode.USER_NAME_IS_REQUIRED, HttpStatus.UNAUTHORIZED);	
				}
				
				//get accountType
				String accountType = request.getHeader(ACCOUNT_FIELD_HEADER);
				if(accountType == null)
				{
					throw new RestException(ErrorCode.ACCOUNT_TYPE_IS_REQUIRED, HttpStatus.UNAUTHORIZED);
				}
				
				int accountTypeValue = ACCOUNT_TYPE_CONSOLE;
				try {
					accountTypeValue = Integer.parseInt(accountType);
				} catch (NumberFormatException e) {
					throw new RestException(ErrorCode.ACCOUNT_TYPE_IS_INVALID, HttpStatus.UNAUTHORIZED);
				}
				if(accountTypeValue != ACCOUNT_TYPE_CONSOLE
						&& accountTypeValue != ACCOUNT_TYPE_AD 
						&& accountTypeValue != ACCOUNT_TYPE_LDAP)
				{
					throw new RestException(ErrorCode.ACCOUNT_TYPE_IS_INVALID, HttpStatus.UNAUTHORIZED);
				}
				
				//get password
				String password = request.getHeader(PASSWORD_FIELD);
				if (password == null) {
					throw new RestException(ErrorCode.PASSWORD_IS_REQUIRED, HttpStatus.UNAUTHORIZED);
				}
				// Only console passwords are digested; AD and LDAP passwords are passed to
				// UserMgmtHandler as sent.
				if(accountTypeValue == ACCOUNT_TYPE_CONSOLE)
				{
					try {
						String digestPassword = SecurityHandler.getInstance().digest("SHA-1", password);
						digestPassword = SecurityHandler.getInstance().digest("SHA-256", digestPassword);
						password = digestPassword;
					} catch (NoSuchAlgorithmException | UnsupportedEncodingException | ConsoleSecurityException e) {
						throw new RestException(ErrorCode.PASSWORD_IS_REQUIRED, HttpStatus.UNAUTHORIZED);
					}
				}
				//check domain field if account type is AD  or account name contains domain name
				String domain = request.getHeader(DOMAIN_FIELD);
				// A domain is demanded only for AD users whose name carries no backslash or "@".
				// For example, "dom\\bob" or "bob@dom" passes with a null domain.
				if(domain == null && userName.indexOf("\\")<0 && userName.indexOf("@")<0) {
					if(accountTypeValue == ACCOUNT_TYPE_AD) {
						throw new RestException(ErrorCode.DOMAIN_IS_REQUIRED, HttpStatus.UNAUTHORIZED);
					}
					// do nothing if account type is console or LDAP
				}

				int userType = ACCOUNT_TYPE_LDAP;
				try
				{
					UserInfo userInfo = UserMgmtHandler.login(request, accountTypeValue, userName, password, domain, true);
					userType = userInfo.getType();
					currentUserNames.set(userName);
					currentUserInfo.set(userInfo);
				} catch (ConsoleAuthCheckException e) {
		            throw new RestException(ErrorCode.AUTH_FAILURE, e.getMessage(), HttpStatus.UNAUTHORIZED);
				}

				return userType;
	}
	
	public void checkPriviledge(int userType, HandlerMethod handlerMethod) {
		Method method = handlerMethod.getMethod();
		
		//user of type 4 (tenant user) is not supported by the REST API
		if (userType == 4)
		{
			throw new RestException(ErrorCode.TENANT_USER_NOT_SUPPORTED, HttpStatus.FORBIDDEN);
		}

		if (userType == 2 && method.getAnnotation(Admin.class) != null) {
			throw new RestException(ErrorCode.NO_PRIVILEDGE, HttpStatus.FORBIDDEN);			
		}
		
		if (userType == 3) {
			String methodName = method.getName();
			String clsName = handlerMethod.getBeanType().getSimpleName();

			HashSet<String> ops = adminOps.get(clsName);
			if (ops != null && ops.contains(methodName)) {
				throw new RestException(ErrorCode.NO_PRIVILEDGE, HttpStatus.FORBIDDEN);
			}
		}
	}
	
	public static boolean isPCCAPI(HandlerMethod handlerMethod) {
		// A null handler counts as not exempt, so its caller's license check still runs.
		if (handlerMethod == null) {
			return false;
		}
		
		String methodName = handlerMethod.getMethod().getName();
		String clsName = handlerMethod.getBeanType().getSimpleName();
		
		HashSet<String> ops = pccOps.get(clsName);
		if (ops != null && ops.contains(methodName)) {
			return true;
		}
		
		return false;
	}
	
	public static String getCurrentUserName()
	{
		// Returns null on a thread where no login has stored a name.
		return currentUserNames.get();
	}
	
	public static UserInfo getCurrentUserInfo()
	{
		return currentUserInfo.get();
	}

}
