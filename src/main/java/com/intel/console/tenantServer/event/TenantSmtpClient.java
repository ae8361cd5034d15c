package com.intel.console.tenantServer.event;

import com.intel.console.server.event.SmtpClient;

import java.security.GeneralSecurityException;

import javax.mail.MessagingException;

/**
 * The tenant mail sender: SmtpClient with the tenant EmailPriority and no attachments.
 */
public class TenantSmtpClient extends SmtpClient {

	public TenantSmtpClient(String host, int port, String auth, boolean enableTLS, boolean enableSSL,
			String domainUser, String userName, String password) {
		super(host, port, auth, enableTLS, enableSSL, domainUser, userName, password);
	}

	/**
	 * The tenant priority is passed on as the SmtpClient priority of the same name.
	 */
	public boolean send(String[] to, String subject, String content, EmailPriority priority)
			throws MessagingException, GeneralSecurityException {
		return send(to, subject, content,
				com.intel.console.server.event.emailGroup.EmailPriority.valueOf(priority.name()), null);
	}
}
