/*
 * Keeps an in-memory copy of the email receivers stored in the database, guarded by a read-write
 * lock, and runs one Timer task for each receiver that wants periodic dashboard reports. init must
 * run first: it loads the list, schedules the tasks and starts the EmailProcessor. Add, edit and
 * delete each write to the database first, then update the list and reschedule, all under the
 * write lock. Event and report emails are queued on the EmailProcessor, and event emails go only
 * to receivers flagged for events. close clears the list, stops the processor, and cancels every
 * task and the timer.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.event.emailGroup.EmailPriority;
import com.intel.console.server.event.emailGroup.EmailUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.tenantServer.event.TenantMailProxy;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.PredefinedEventType;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

public class EmailReceiverManager {

	public void init()
			throws ConsoleDbException, ConsoleSecurityException {
		// The write lock is used because the whole list reference is replaced, not just read.
		destination_table_rw_lock.writeLock().lock();
		try {
			destinationList = DatabaseAccess.getInstance().getEmailReceivers();
		} finally {
			destination_table_rw_lock.writeLock().unlock();
		}

		// The timer must exist before scheduleEmails runs, because scheduleEmail schedules on
		// emailTimer. Until the processor is started here, postEmail silently drops mail.
		emailTimer = new Timer();
		scheduleEmails();

		emailProcessor = new EmailProcessor();
		emailProcessor.start();
	}

	public void close()
			throws ConsoleDbException, ConsoleSecurityException {

		destination_table_rw_lock.writeLock().lock();
		try {
			this.destinationList.clear();
		} finally {
			destination_table_rw_lock.writeLock().unlock();
		}

		if (emailProcessor != null) {
			emailProcessor.close();
			emailProcessor = null;
		}

		// Each task is cancelled before the timer itself, so no report run can start after close.
		for (EmailTimerTask task : emailScheduleTasks.values())
		{
			task.cancel();
		}
		emailTimer.cancel();
	}

	private void scheduleEmails()
	{
		// The read lock keeps add, edit and delete from changing the list mid-loop. scheduleEmail
		// only writes to the Hashtable of tasks, which synchronizes itself.
		this.destination_table_rw_lock.readLock().lock();
		try {
			for (int i = 0; i < this.destinationList.size(); i++) {
				this.scheduleEmail(this.destinationList.get(i));
			}
		} finally {
			this.destination_table_rw_lock.readLock().unlock();
		}
	}

	private void scheduleEmail(EmailReceiverData receiver)
	{
		// Only receivers with report emails enabled get a task. There is at most one task per
		// receiver id, so edit must remove the old task before calling this again.
		if (!receiver.isEmailReport()) {
			return;
		}

		// duplicated email schedule
		if (this.emailScheduleTasks.get(receiver.getId()) != null) {
			return;
		}

		// The start time is first cut back to the top of the current hour. For example,
		// 15:40:12.345 becomes 15:00:00.000.
		long period = 0L;
		Calendar scheduleTime = Calendar.getInstance();
		scheduleTime.set(Calendar.MINUTE, 0);
		scheduleTime.set(Calendar.SECOND, 0);
		scheduleTime.set(Calendar.MILLISECOND, 0);

		if (receiver.getReportPeriod() == EmailPeriodType.Weekly.getValue()) {
			scheduleTime.set(Calendar.HOUR_OF_DAY, 0);

			// move to Saturday of this week
			int diff = Calendar.SATURDAY - scheduleTime.get(Calendar.DAY_OF_WEEK);
			// Calendar.SATURDAY is the highest DAY_OF_WEEK value, so diff is never negative. On a
			// Wednesday (4), diff is 3, which gives Saturday 00:00; the 24 hours added next make
			// it Sunday 00:00. Weekly reports therefore fire every Sunday at midnight.
			if (diff != 0) {
				scheduleTime.add(Calendar.DAY_OF_WEEK, diff);
			}
			// begin on next week
			scheduleTime.add(Calendar.HOUR_OF_DAY, 24);

			// 7 × 24 × 3600 × 1000 ms, one week.
			period = 604800000L;
		} else if (receiver.getReportPeriod() == EmailPeriodType.Daily.getValue()) {
			// A call at 15:40 gives today at 00:00, then tomorrow at 00:00. The period is 24 hours
			// in milliseconds.
			scheduleTime.set(Calendar.HOUR_OF_DAY, 0);

			// begin on next day
			scheduleTime.add(Calendar.HOUR_OF_DAY, 24);
			period = 86400000L;
		} else if (receiver.getReportPeriod() == EmailPeriodType.Hourly.getValue()) {
			// A call at 15:40 becomes 15:00, then 16:00. The period is one hour in milliseconds.
			scheduleTime.add(Calendar.HOUR_OF_DAY, 1);
			period = 3600000L;
		} else {
			// Any other period value schedules nothing.
			return;
		}

		try {
			// The task gets receiver.clone() rather than the list entry itself. If cloning fails,
			// the error is logged and no task is recorded, so a later call may try again.
			EmailTimerTask timerTask = new EmailTimerTask(receiver.clone());
			emailTimer.scheduleAtFixedRate(timerTask, scheduleTime.getTime(), period);

			// save the timer task here
			emailScheduleTasks.put(receiver.getId(), timerTask);
		} catch (CloneNotSupportedException e) {
			AppLogger.error(e);
		}
	}

	public LinkedList<EmailReceiverData> getEmailReceivers() throws CloneNotSupportedException {
		return this.getEmailReceivers(true, false);
	}

	/**
	 * isClearPassword nulls the password on each returned clone. eventReceiver keeps only
	 * receivers with isEmailEvent set. The no-argument overload returns all receivers with
	 * passwords cleared.
	 */
	public LinkedList<EmailReceiverData> getEmailReceivers(boolean isClearPassword, boolean eventReceiver) throws CloneNotSupportedException {
		this.destination_table_rw_lock.readLock().lock();

		try {
			LinkedList<EmailReceiverData> ret = new LinkedList<EmailReceiverData>();
			for (int i = 0; i < this.destinationList.size(); i++) {
				if (!eventReceiver || this.destinationList.get(i).isEmailEvent()) {
					EmailReceiverData data = this.destinationList.get(i).clone();
					if (isClearPassword) {
						data.setPassword(null);
					}
					ret.add(data);
				}
			}

			return ret;
		} finally {
			this.destination_table_rw_lock.readLock().unlock();
		}
	}

	public IdResponse getEmailReceiversCount() {
		this.destination_table_rw_lock.readLock().lock();

		try {
			IdResponse ret = new IdResponse();
			// The receiver count is returned in the id field of IdResponse.
			ret.setId(this.destinationList.size());
			return ret;
		} finally {
			this.destination_table_rw_lock.readLock().unlock();
		}

	}

	public void addEmailReceiver(EmailReceiverData data)
			throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException {
		this.destination_table_rw_lock.writeLock().lock();

		try {
			// The database write comes first. If it throws, the in-memory list and the schedule
			// are left unchanged.
			DatabaseAccess.getInstance().addEmailReceiver(data);

			this.destinationList.add(data);

			this.scheduleEmail(data);

		} finally {
			this.destination_table_rw_lock.writeLock().unlock();
		}
	}

	public EmailGroupConfig getEmailGroupConfig() {
		// The group config is always read and edited for the default owner id.
		return this.emailProcessor.getEmailGroupConfig(EmailUtil.defualtOwnerId);
	}

	public void editEmailGroupConfig(EmailGroupConfig data) {
		this.emailProcessor.editEmailGroupConfig(data);
	}

	public void editEmailReceiver(EmailReceiverData data)
			throws ConsoleDbException, ConsoleIllegalArgumentException, ConsoleInternalException, ConsoleSecurityException {

		this.destination_table_rw_lock.writeLock().lock();

		try {
			EmailReceiverData oldData = null;
			// Receivers are matched by id. An unknown id throws before anything is written.
			for (EmailReceiverData existingData : this.destinationList) {
				if (existingData.getId() == data.getId()) {
					oldData = existingData;
					break;
				}
			}

			if (oldData == null) {
				throw new ConsoleIllegalArgumentException("", ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID);
			}

			// If an authenticating receiver arrives with an empty password, the stored one is
			// kept. This lets callers send back data from getEmailReceivers(), which nulls
			// passwords, without wiping the saved password.
			if (!data.isNoAuth() && (data.getPassword() == null || data.getPassword().length() == 0)) {
				data.setPassword(oldData.getPassword());
			}

			DatabaseAccess.getInstance().editEmailReceiver(data);

			// The edited receiver is appended, so it moves to the end of the list.
			this.destinationList.remove(oldData);
				
			this.destinationList.add(data);

			// remove the task from timer
			EmailTimerTask emailTask = this.emailScheduleTasks.get(data.getId());
			// The old task must leave the map too. Otherwise, the duplicate check in scheduleEmail
			// would skip scheduling with the new period or settings.
			if (emailTask != null) {
				emailTask.cancel();
				this.emailScheduleTasks.remove(data.getId());
			}

			this.scheduleEmail(data);

		} finally {
			this.destination_table_rw_lock.writeLock().unlock();
		}
	}

	public void deleteEmailReceiver(int receiverId)
			throws ConsoleDbException {

		this.destination_table_rw_lock.writeLock().lock();

		try {
			EmailReceiverData oldData = null;
			for (EmailReceiverData existingData : this.destinationList) {
				if (existingData.getId() == receiverId) {
					oldData = existingData;
					break;
				}
			}

			// An unknown id is ignored: no database call and no error.
			if (oldData == null) {
				return;
			}

			DatabaseAccess.getInstance().deleteEmailReceiver(receiverId);

			this.destinationList.remove(oldData);

			// remove the task from timer
			EmailTimerTask emailTask = this.emailScheduleTasks.get(receiverId);
			if (emailTask != null) {
				emailTask.cancel();
				this.emailScheduleTasks.remove(receiverId);
			}
		} finally {
			this.destination_table_rw_lock.writeLock().unlock();
		}
	}

	public void postEmail(EmailReportData reportData) {
		// Any failure is logged rather than thrown, so callers such as timer tasks are never
		// interrupted.
		if (this.emailProcessor != null) {
			try {
				this.emailProcessor.addEmail(reportData);
			} catch (Throwable e) {
				AppLogger.error("Failed to post report email with e=" + e.getMessage(), e);
			}
		}
	}

	public void postEmail(EventData eventData) {
		// If the tenant proxy already handled the event, it is not sent again to the local
		// receivers.
		boolean isSent = TenantMailProxy.getInstance().checkAndSendTenantEvent(eventData);
		if (isSent) {
			return;
		}

		if (this.emailProcessor != null) {
			try {
				// Passwords are kept here (isClearPassword is false), and only receivers flagged
				// for events are used. No such receivers means no email.
				LinkedList<EmailReceiverData> receivers = this.getEmailReceivers(false, true);
				if (receivers == null || receivers.size() == 0) {
					return;
				}

				this.emailProcessor.addEmail(EmailUtil.defualtOwnerId, receivers, eventData);
			} catch (Throwable e) {
				AppLogger.error("Failed to postEmail(eventData=" + eventData + ") with e=" + e, e);
			}
		}
	}

	public void postEmailToVendor(EventData eventData) {
		// Only events with a positive entity id whose type is DEVICE_COMPONENT_FAULT or
		// ASSET_CHANGED, compared case-insensitively, go to the vendor.
		if (eventData.getEntityId() <= 0
				|| eventData.getEventType() == null
				|| !(eventData.getEventType().equalsIgnoreCase(PredefinedEventType.DEVICE_COMPONENT_FAULT.toString())
						|| eventData.getEventType().equalsIgnoreCase(PredefinedEventType.ASSET_CHANGED.toString()))) {
			return;
		}

		EmailReceiverData emailData = EmailUtil.getVendorEmail();
		if (emailData == null) {
			return;
		}

		String receiverStr = EmailUtil.getVendorEmailReceivers(eventData.getEntityId());
		if (receiverStr == null || receiverStr.length() == 0) {
			return;
		}

		// The vendor receiver addresses come from the event's entity and are set on the vendor
		// receiver object before it is queued.
		emailData.setEventReceiver(receiverStr);

		// send email to vendor
		if (this.emailProcessor != null) {
			try {
				LinkedList<EmailReceiverData> receivers = new LinkedList<EmailReceiverData>();
				receivers.add(emailData);

				this.emailProcessor.addEmailToVendor(EmailUtil.defualtOwnerId, receivers, eventData);
			} catch (Throwable e) {
				AppLogger.error("Failed to postEmailToVendor(eventData=" + eventData + ") with e=" + e, e);
			}
		}
	}

	public void testEmailReceiver(EmailReceiverData receiver)
			throws IOException,
			ConsoleIllegalArgumentException, ConsoleIoException, ConsoleSecurityException {
		if (receiver == null) {
			AppLogger.error("Failed to testEmailReceiver(receiver=" + receiver + "): receiver is null");
			throw new ConsoleIllegalArgumentException("", ConsoleErrorCode.ERR_EVENT_INVALID_DESTINATION_ID);
		}

		try {
			// Authentication is passed as the string "true" or "false". TLS and SSL are chosen by
			// a case-insensitive match on the connection value; any other value uses neither. The
			// test message is sent to the receiver's own sender address.
			SmtpClient mailSender = new SmtpClient(receiver.getSmtp(), receiver.getPort(),
					receiver.isNoAuth() ? "false" : "true",
					"TLS".equalsIgnoreCase(receiver.getConnection()),
					"SSL".equalsIgnoreCase(receiver.getConnection()),
					receiver.getAccount(),
					receiver.getSender(), 
					receiver.getPassword());
			mailSender.send(new String[] { receiver.getSender() }, ConsoleResource.getMessage("settings_mail_subject"),
					ConsoleResource.getMessage("settings_mail_test_email_content"),
					EmailPriority.NORMAL, null);
		} catch (AuthenticationFailedException e) {
			// AuthenticationFailedException is a subclass of MessagingException, so it has to be
			// caught first to be reported as a security error instead of an I/O error.
			e.printStackTrace();
			throw new ConsoleSecurityException("Authentication failed",
					ConsoleSecurityException.ConsoleSecurityExceptionReason.SSL_PROTOCOL, ConsoleErrorCode.ERR_UNKNOWN);
		} catch (MessagingException e) {
			e.printStackTrace();
			throw new ConsoleIoException(e.getMessage(), ConsoleErrorCode.ERR_UNKNOWN);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			throw new ConsoleSecurityException(e.getMessage(),
					ConsoleSecurityException.ConsoleSecurityExceptionReason.SSL_PROTOCOL, ConsoleErrorCode.ERR_UNKNOWN);
		} catch (Throwable e) {
			e.printStackTrace();
			AppLogger.error("Failed to testEmailReceiver(receiver=" + receiver + ") with e=" + e, e);
			throw new ConsoleIoException(e.getMessage(), ConsoleErrorCode.ERR_UNKNOWN);
		}
	}

	/**
	 * Mirrors the receiver rows in the database. Every read and write goes through
	 * destination_table_rw_lock.
	 */
	private LinkedList<EmailReceiverData> destinationList = new LinkedList<EmailReceiverData>();
	private ReentrantReadWriteLock destination_table_rw_lock = new ReentrantReadWriteLock();

	private EmailProcessor emailProcessor;

	private Timer emailTimer;
	/**
	 * Maps a receiver id to its scheduled report task, holding at most one task per id.
	 */
	private Hashtable<Integer, EmailTimerTask> emailScheduleTasks = new Hashtable<Integer, EmailTimerTask>();
}
