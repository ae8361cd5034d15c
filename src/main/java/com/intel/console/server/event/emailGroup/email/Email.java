/*
 * Read-only view of one outgoing email: its receiver, subject, priority, body and attachments
 * keyed by name. getContent may fail with ConsoleIllegalArgumentException when the body cannot be
 * produced.
 */
package com.intel.console.server.event.emailGroup.email;

import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;

import java.util.Map;

import javax.mail.util.ByteArrayDataSource;

public interface Email {

	public abstract EmailReceiverData getReceiver();

	public abstract String getSubject();

	public abstract EmailPriority getPriority();

	public abstract String getContent() throws ConsoleIllegalArgumentException;

	public abstract Map<String, ByteArrayDataSource> getAttachments();
	
}
