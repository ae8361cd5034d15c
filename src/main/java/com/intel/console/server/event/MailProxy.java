/*
 * Forwards mail operations by reflection to an object of a class loaded by name, so the console
 * can run when the JavaMail classes are absent. A static initializer probes for two JavaMail
 * classes and sets the shared available flag. checkStatus reads that flag at the start of each
 * forwarding call and throws ConsoleInternalException when it is false. init must succeed before
 * the other calls: it creates the target into mailerInstance, invokes the target's own init, and
 * clears available on any reflective failure. Each forwarding method looks up the target method by
 * name and exact parameter types, invokes it, and turns reflective exceptions into console
 * exceptions, mostly IOException carrying only the message.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleSecurityException.ConsoleSecurityExceptionReason;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class MailProxy {
	/**
	 * Written only by the static probe and by init's failure paths; once it is false, checkStatus
	 * makes every later forwarding call, init included, throw ConsoleInternalException.
	 */
	private static boolean available=false;
	public static boolean isAvailable() {return available;}
	
	/**
	 * Created lazily on the first getInstance call; the private constructor makes this the only
	 * instance, and mailerInstance lives on it.
	 */
	private static MailProxy instance = null;
	public static MailProxy getInstance() {
		if (instance == null) {
			instance = new MailProxy();
		}
		return instance;
	}
	
	static {
		try {
			  // Class.forName loads both classes when MailProxy is first initialized. If either is
			  // missing from the classpath, ClassNotFoundException leaves available false and only
			  // a warning is logged, so the proxy class still loads but refuses all calls.
			  Class.forName("com.sun.mail.smtp.SMTPTransport");
			  Class.forName("javax.mail.Session"); 
			  available = true;
			  AppLogger.info("mail is available");
			} catch (ClassNotFoundException e) {
			  AppLogger.warn("mail is not available with exception:" + e.getMessage());
			  available = false;
			}
	}
	
	/**
	 * Requires available to be true, then creates the target through its public no-argument
	 * constructor and calls its no-argument init. mailerInstance is assigned before that init is
	 * invoked, so a target whose init throws is still held, but available is cleared and each
	 * later call is refused. A SecurityException becomes ConsoleSecurityException with reason
	 * NONE, and every other reflective failure becomes IOException. A ConsoleInternalException
	 * from checkStatus is not caught and leaves available unchanged.
	 */
	public void init() throws ConsoleDbException, ConsoleSecurityException, IOException{
		try 
		{
			AppLogger.info("MailProxy init");
			this.checkStatus();
			Class<?> cs = Class.forName("com.intel.console.server.event.EmailReceiverManager");
			mailerInstance = cs.newInstance();
			Method method = cs.getMethod("init");
			method.invoke(mailerInstance);
		} catch (IllegalAccessException e) {
			available=false;
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			available=false;
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			available=false;
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			available=false;
			throw new IOException(e.getMessage());
		} catch (ClassNotFoundException e) {
			available=false;
			throw new IOException(e.getMessage());
		} catch (InstantiationException e) {
			available=false;
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Invokes the target's no-argument close; unlike init, failures here do not clear available.
	 * An IllegalArgumentException from invoke maps to ConsoleIllegalArgumentException with code
	 * -1, the same mapping the data methods below use.
	 */
	public void close() throws ConsoleDbException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException {
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("close");
			method.invoke(mailerInstance);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Fetches the whole list and scans it linearly, returning the first receiver whose id matches,
	 * or null when none does. With receivers whose ids are 3 and 7, a request for 7 returns the
	 * second entry and a request for 5 returns null.
	 */
	public EmailReceiverData getEmailReceiverById(int id) throws ConsoleIllegalArgumentException, IOException {
		LinkedList<EmailReceiverData> all = getEmailReceivers();
		for (EmailReceiverData one: all) {
			if (one.getId() == id) {
				return one;
			}
		}
		return null;
	}

	/**
	 * The result is cast to LinkedList without checking element types, so the target must return a
	 * LinkedList of EmailReceiverData; any other type fails here with ClassCastException. Only the
	 * three reflective exceptions are translated, so SecurityException and
	 * IllegalArgumentException from reflection propagate unchanged.
	 */
	@SuppressWarnings("unchecked")
	public LinkedList<EmailReceiverData> getEmailReceivers() throws ConsoleIllegalArgumentException, IOException {
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("getEmailReceivers");
			return (LinkedList<EmailReceiverData>) (method.invoke(mailerInstance));
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Returns the target's IdResponse as it is; like getEmailReceivers, it translates only the
	 * three reflective exceptions.
	 */
	public IdResponse getEmailReceiversCount() throws IOException {
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("getEmailReceiversCount");
			return (IdResponse) (method.invoke(mailerInstance));
		}catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * getMethod matches parameter types exactly, so the target must declare a public
	 * addEmailReceiver that takes EmailReceiverData itself; a method taking a supertype is not
	 * found and surfaces as IOException. Any exception thrown inside the target arrives as
	 * InvocationTargetException and is reported as IOException.
	 */
	public void addEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException  {
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("addEmailReceiver",EmailReceiverData.class);
			method.invoke(mailerInstance, data);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Uses the same lookup and exception mapping as addEmailReceiver, against the target's
	 * editEmailReceiver.
	 */
	public void editEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException {
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("editEmailReceiver",EmailReceiverData.class);
			method.invoke(mailerInstance, data);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * The target's return value is cast to EmailGroupConfig; a null return is passed back as null.
	 */
	public EmailGroupConfig getEmailGroupConfig() throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException {
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("getEmailGroupConfig");
			return (EmailGroupConfig)method.invoke(mailerInstance);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Passes the given config straight to the target; no validation happens on this side.
	 */
	public void editEmailGroupConfig(EmailGroupConfig data) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException{
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("editEmailGroupConfig", EmailGroupConfig.class);
			method.invoke(mailerInstance, data);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public void deleteEmailReceiver(int ReceiverId) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException {
		try {
			this.checkStatus();
			// The lookup uses int.class, so the target's parameter must be a primitive int; invoke
			// boxes ReceiverId to Integer and reflection unboxes it for the call.
			Method method = mailerInstance.getClass().getMethod("deleteEmailReceiver",int.class);
			method.invoke(mailerInstance, ReceiverId);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public void postEmail(EventData eventData) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException {
		try {
			this.checkStatus();
			// The two postEmail overloads pick the target overload by the argument class,
			// EventData here and EmailReportData below, so the target must declare both for each
			// of them to work.
			Method method = mailerInstance.getClass().getMethod("postEmail", EventData.class);
			method.invoke(mailerInstance, eventData);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	public void postEmail(EmailReportData reportData) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException{
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("postEmail", EmailReportData.class);
			method.invoke(mailerInstance, reportData);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Resolved as a separate target method, postEmailToVendor, with the same EventData parameter
	 * and exception mapping as postEmail.
	 */
	public void postEmailToVendor(EventData eventData) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException{
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("postEmailToVendor", EventData.class);
			method.invoke(mailerInstance, eventData);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new IOException(e.getMessage());			
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Differs from the other methods in one mapping. An exception thrown inside the target becomes
	 * ConsoleIllegalArgumentException with code ERR_UNKNOWN and the message of the exception the
	 * target threw, read through getTargetException, so callers see why the test failed.
	 */
	public void testEmailReceiver(final EmailReceiverData receiver) throws ConsoleDbException, ConsoleInternalException, ConsoleIllegalArgumentException, ConsoleSecurityException, IOException {
		try {
			this.checkStatus();
			Method method = mailerInstance.getClass().getMethod("testEmailReceiver",EmailReceiverData.class);
			method.invoke(mailerInstance, receiver);
		}catch (IllegalArgumentException e)	{
			throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
		} catch (IllegalAccessException e) {
			throw new IOException(e.getMessage());
		} catch (InvocationTargetException e) {
			throw new ConsoleIllegalArgumentException(e.getTargetException().getMessage(), ConsoleErrorCode.ERR_UNKNOWN); 
		} catch (SecurityException e) {
			throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityExceptionReason.NONE, -1);
		} catch (NoSuchMethodException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Throws ConsoleInternalException with code -1 whenever available is false, before any
	 * reflection is attempted.
	 */
	private void checkStatus() throws ConsoleInternalException {
		if (!available) {
			throw new ConsoleInternalException("mailer is not available", -1);
		}
	}

	private MailProxy() {}

	/**
	 * Held as Object because the target class is only resolved at run time. It stays null until
	 * init reaches newInstance, so forwarding calls made before init while available is true throw
	 * NullPointerException at getClass.
	 */
	private Object mailerInstance = null;
}
