/*
 * Keeps each tenant's email receivers in an in-memory map keyed by owner id, mirrored to the
 * database, and forwards tenant events to an EmailProcessor for sending. init must run first: it
 * loads the map from the database and starts the processor, while close clears the map and stops
 * the processor. Reads of the map take the read lock and changes take the write lock. Each change
 * writes to the database before touching the map, so a failed database call leaves the map as it
 * was. Events are routed by looking up the owner of the event's entity and posting to that owner's
 * event receivers.
 */
package com.intel.console.tenantServer.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.EmailProcessor;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.tenantServer.datalogic.TenantDatabaseAccess;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.mail.MessagingException;

public class TenantEmailReceiverManager {

	/**
	 * The map is replaced under the write lock so that no reader sees it part-way through loading.
	 * The processor is created and started only after the map has been loaded.
	 */
	public void init() throws ConsoleDbException, ConsoleSecurityException {
		destination_table_rw_lock.writeLock().lock();
		try {
			ownerIdDestinationMap = TenantDatabaseAccess.getInstance().getEmailReceivers();
		} finally {
			destination_table_rw_lock.writeLock().unlock();
		}

		emailProcessor = new EmailProcessor();
		emailProcessor.start();
	}

	/**
	 * The processor reference is set to null so that postEmail, which checks for null, stops
	 * queuing mail after close.
	 */
	public void close() throws ConsoleDbException, ConsoleSecurityException {
		destination_table_rw_lock.writeLock().lock();
		try {
			ownerIdDestinationMap.clear();
		} finally {
			destination_table_rw_lock.writeLock().unlock();
		}

		if (emailProcessor != null) {
			emailProcessor.close();
			emailProcessor = null;
		}
	}

	/**
	 * The default view returns all of the owner's receivers, with the password cleared in each
	 * copy.
	 */
	public LinkedList<EmailReceiverData> getEmailReceivers(int ownerId) throws CloneNotSupportedException {
		return getEmailReceivers(ownerId, true, false);
	}

	/**
	 * Returns clones, so callers can change them without touching the map. When eventReceiver is
	 * true, only receivers flagged as email-event receivers are kept. isClearPassword nulls the
	 * password on the clones only. An unknown owner gives an empty list, never null.
	 */
	public LinkedList<EmailReceiverData> getEmailReceivers(int ownerId, boolean isClearPassword, boolean eventReceiver)
			throws CloneNotSupportedException {
		EmailReceiverData data;
		destination_table_rw_lock.readLock().lock();
		try {
			LinkedList<EmailReceiverData> ret = new LinkedList<EmailReceiverData>();
			if (ownerIdDestinationMap.containsKey(ownerId)) {
				for (EmailReceiverData one : ownerIdDestinationMap.get(ownerId)) {
					if (!one.isEmailEvent() && eventReceiver) {
						continue;
					}
					data = one.clone();
					if (isClearPassword) {
						data.setPassword(null);
					}
					ret.add(data);
				}
			}
			return ret;
		} finally {
			destination_table_rw_lock.readLock().unlock();
		}
	}

	/**
	 * Counts every receiver of the owner, including those not flagged for events; an unknown owner
	 * gives 0.
	 */
	public IdResponse getEmailReceiversCount(int ownerId) {
		int count;
		destination_table_rw_lock.readLock().lock();
		try {
			IdResponse ret = new IdResponse();
			if (ownerIdDestinationMap.containsKey(ownerId)) {
				count = ownerIdDestinationMap.get(ownerId).size();
			} else {
				count = 0;
			}
			ret.setId(count);

			return ret;
		} finally {
			destination_table_rw_lock.readLock().unlock();
		}
	}

	public void addEmailReceiver(EmailReceiverData data)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		destination_table_rw_lock.writeLock().lock();
		try {
			// The database insert comes first; if it throws, the owner's list is left as it was.
			TenantDatabaseAccess.getInstance().addEmailReceiver(data);
			// The list is created on the owner's first receiver.
			LinkedList<EmailReceiverData> destination = ownerIdDestinationMap.get(data.getOwnerId());
			if (destination == null) {
				destination = new LinkedList<EmailReceiverData>();
				ownerIdDestinationMap.put(data.getOwnerId(), destination);
			}
			destination.add(data);
		} finally {
			destination_table_rw_lock.writeLock().unlock();
		}
	}

	/**
	 * Delegates to the processor, which holds the group settings per owner; init must have run
	 * first.
	 */
	public EmailGroupConfig getEmailGroupConfig(int ownerId) {
		return emailProcessor.getEmailGroupConfig(ownerId);
	}

	public void editEmailGroupConfig(EmailGroupConfig data) {
		emailProcessor.editEmailGroupConfig(data);
	}

	/**
	 * Looks for the stored receiver by id only within the owner list named by data, so an id that
	 * belongs to another owner is rejected with an invalid-destination error.
	 */
	public void editEmailReceiver(EmailReceiverData data)
			throws ConsoleDbException, ConsoleIllegalArgumentException, ConsoleInternalException,
			ConsoleSecurityException {
		destination_table_rw_lock.writeLock().lock();
		try {
			EmailReceiverData oldData = null;
			LinkedList<EmailReceiverData> receivers = ownerIdDestinationMap.get(data.getOwnerId());
			if (receivers != null) {
				for (EmailReceiverData existingData : receivers) {
					if (existingData.getId() == data.getId()) {
						oldData = existingData;
						break;
					}
				}
			}
			if (oldData == null) {
				throw new ConsoleIllegalArgumentException("", ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID);
			}

			// If no password is transferred, we keep it.
			if ((data.getPassword() == null) || (data.getPassword().length() == 0)) {
				data.setPassword(oldData.getPassword());
			}

			// Fields are copied onto the stored object only after the database update returns, so
			// a failed update leaves the map unchanged. The id and owner are not copied, because
			// they were used to find the stored object.
			TenantDatabaseAccess.getInstance().editEmailReceiver(data);

			oldData.setSmtp(data.getSmtp());
			oldData.setPort(data.getPort());
			oldData.setConnection(data.getConnection());
			oldData.setAccount(data.getAccount());
			oldData.setPassword(data.getPassword());
			oldData.setSender(data.getSender());
			oldData.setEventReceiver(data.getEventReceiver());
			oldData.setCustomEventOnly(data.isCustomEventOnly());
			oldData.setEmailEvent(data.isEmailEvent());
		} finally {
			destination_table_rw_lock.writeLock().unlock();
		}
	}

	/**
	 * Returns without doing anything when the owner has no list or no receiver with that id, so
	 * deleting an unknown id is a no-op. Otherwise the database row is deleted before the entry
	 * leaves the list. A list that becomes empty stays in the map.
	 */
	public void deleteEmailReceiver(int ReceiverId,int ownerId) throws ConsoleDbException {
		destination_table_rw_lock.writeLock().lock();
		try {
			EmailReceiverData oldData = null;
			LinkedList<EmailReceiverData> receivers = ownerIdDestinationMap.get(ownerId);
			if (receivers == null) {
				return;
			}
			for (EmailReceiverData existingData : receivers) {
				if (existingData.getId() == ReceiverId) {
					oldData = existingData;
					break;
				}
			}
			if (oldData == null) {
				return;
			}

			TenantDatabaseAccess.getInstance().deleteEmailReceiver(ReceiverId);
			ownerIdDestinationMap.get(ownerId).remove(oldData);
		} finally {
			destination_table_rw_lock.writeLock().unlock();
		}
	}

	/**
	 * Sends only to receivers flagged for email events. Their passwords are kept in the copies,
	 * because isClearPassword is false here. Any error is logged and not thrown, so a mail failure
	 * never reaches the caller.
	 */
	public void postEmail(EventData eventData, int ownerId) throws ConsoleStubException {
        if (emailProcessor != null) {
            // The receivers are copied under destination_table_rw_lock; emailProcessor.addEmail
            // is only called after that lock has been released again.
            try {
                LinkedList<EmailReceiverData> receivers = getEmailReceivers(ownerId, false, true);
                if ((receivers == null) || (receivers.size() == 0))
                    return;
                emailProcessor.addEmail(ownerId, receivers, eventData);
            } catch (Throwable t) {            	
                AppLogger.error("Failed to postEmail(eventData="+eventData+") with e="+t, t);
            }
        }
    }

	/**
	 * An owner id of zero or less, including the -1 returned when no owner is found, marks the
	 * event as not belonging to a tenant; false is then returned without sending.
	 */
	public boolean checkAndSendTenantEvent(EventData eventData)throws ConsoleStubException{
		 int  ownerId = TenantDcModel.getOwnerId(eventData.getEntityId());
		 if(ownerId > 0) {
			 postEmail(eventData, ownerId);
			 return true;
		 }
		 return false;
	}
	
	/**
	 * Sends one test message to the receiver's own sender address using its SMTP settings. TLS or
	 * SSL is chosen from the connection string, ignoring case. Messaging failures become
	 * ConsoleIoException and security failures become ConsoleSecurityException.
	 */
	public void testEmailReceiver(EmailReceiverData receiver,int ownerId) throws IOException, ConsoleIllegalArgumentException, ConsoleIoException, ConsoleSecurityException {
		destination_table_rw_lock.readLock().lock();
		try {
			if (receiver == null) {
				throw new ConsoleIllegalArgumentException("", ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID);
			}
			TenantSmtpClient mailSender = new TenantSmtpClient(receiver.getSmtp(), receiver.getPort(), "true",
					"TLS".equalsIgnoreCase(receiver.getConnection()), "SSL".equalsIgnoreCase(receiver.getConnection()),
					receiver.getAccount(), receiver.getSender(), receiver.getPassword());
			try {
				mailSender.send(new String[] { receiver.getSender() },
						ConsoleResource.getMessage("settings_mail_subject"),
						ConsoleResource.getMessage("settings_mail_test_email_content"), EmailPriority.NORMAL);
			} catch (MessagingException e) {
				e.printStackTrace();

				throw new ConsoleIoException(e.getMessage(), ConsoleErrorCode.ERR_UNKNOWN);
			} catch (GeneralSecurityException e) {
				e.printStackTrace();

				throw new ConsoleSecurityException(e.getMessage(),
						ConsoleSecurityException.ConsoleSecurityExceptionReason.SSL_PROTOCOL,
						ConsoleErrorCode.ERR_UNKNOWN);
			}
		} finally {
			destination_table_rw_lock.readLock().unlock();
		}
	}

	/**
	 * Owner id to the email receivers of that owner.
	 */
	private HashMap<Integer, LinkedList<EmailReceiverData>> ownerIdDestinationMap = new HashMap<Integer, LinkedList<EmailReceiverData>>();
	/**
	 * Guards ownerIdDestinationMap, a plain HashMap, so each access to the map must hold this
	 * lock.
	 */
	private ReentrantReadWriteLock destination_table_rw_lock = new ReentrantReadWriteLock();
	/**
	 * Null until init runs and again after close.
	 */
	private EmailProcessor emailProcessor;
	
}
