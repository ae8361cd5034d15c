/*
 * Forwards e-mail receiver, e-mail group and event-mail requests to a mail manager that it loads
 * and calls only through reflection. A static check at class load decides whether the JavaMail
 * classes exist and sets the shared available flag. The init method must run first: it creates the
 * target object, calls its init, and stores it in mailerInstance. Each later public method first
 * passes checkStatus, then looks up the method of the same name on the stored object, calls it,
 * and turns the reflection exceptions into console exceptions or IOException.
 */
package com.intel.console.tenantServer.event;

import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;

public class TenantMailProxy {

    /**
     * Set to true only by the static block, and cleared by init whenever a reflective step fails;
     * nothing in this class sets it back to true, so after one failed init every call is rejected
     * by checkStatus.
     */
    private static boolean available = false;
    private static TenantMailProxy instance = null;

    static {
        try {
            // check javamail support
            Class.forName("com.sun.mail.smtp.SMTPTransport");
            // Both lookups must succeed, and loading a class only checks that it is on the
            // classpath. If either is missing, available stays false and every proxy method except
            // isAvailable and getInstance fails.
            Class.forName("javax.mail.Session");
            available = true;
            AppLogger.info("mail is available");
        } catch (ClassNotFoundException e) {
            AppLogger.warn("mail is not available with exception:" + e.getMessage());
            available = false;
        }
    }

    /**
     * Reports only the result of the class-load check and of init; it does not show whether init
     * has already stored a mailer.
     */
    public static boolean isAvailable() {
        return available;
    }

    public static TenantMailProxy getInstance() {
        // Creates the one instance on the first call; the private constructor keeps other code
        // from making more.
        if (instance == null) instance = new TenantMailProxy();
        return instance;
    }

    public void init() throws ConsoleDbException, ConsoleSecurityException, IOException {
        try {
            AppLogger.info("MailProxy init");
            // Fails fast when the JavaMail classes were not found, before anything is loaded by
            // name.
            checkStatus();
            // the mailer is loaded by reflection so that the mail jar classes are
            // never referenced directly when the jar is unavailable
            Class cs = Class
                    .forName("com.intel.console.tenantServer.event.TenantEmailReceiverManager");
            // Class.newInstance needs an accessible no-argument constructor; otherwise
            // InstantiationException or IllegalAccessException is caught below and turned into an
            // IOException.
            mailerInstance = cs.newInstance();
            // getMethod finds only a public method, here one with no parameters; the mailer's own
            // init must succeed before the proxy can be used.
            Method method = cs.getMethod("init");
            method.invoke(mailerInstance);

        } catch (IllegalAccessException e) {
            // Each catch clears available before rethrowing, so a failed init also disables every
            // later proxy call.
            available = false;
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            available = false;
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            available = false;
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            available = false;
            throw new IOException(e.getMessage());
        } catch (ClassNotFoundException e) {
            available = false;
            throw new IOException(e.getMessage());
        } catch (InstantiationException e) {
            available = false;
            throw new IOException(e.getMessage());
        }
    }

    public void close() throws ConsoleDbException, ConsoleSecurityException,
            ConsoleIllegalArgumentException, IOException {
        try {
            checkStatus();
            // The lookup uses the runtime class of mailerInstance, so init must have stored it;
            // before that the field is null and getClass fails. A successful close leaves
            // available and mailerInstance unchanged.
            Method method = mailerInstance.getClass().getMethod("close");
            method.invoke(mailerInstance);
        } catch (IllegalArgumentException e) {
            // Method.invoke throws IllegalArgumentException when the arguments do not fit the
            // target's parameters; it is mapped to the console type with code -1, while the other
            // reflection errors become an IOException that keeps only the message.
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Gets the owner's whole list through getEmailReceivers and scans it in order, returning the
     * first entry whose id matches, or null. For example, with receivers 3 and 9 for owner 7,
     * asking for 9 returns the second entry and asking for 4 returns null.
     */
    public EmailReceiverData getEmailReceiverById(int ownerId, int receiverId) throws ConsoleIllegalArgumentException, IOException {
        LinkedList<EmailReceiverData> all = getEmailReceivers(ownerId);
        for (EmailReceiverData one : all) {
            if (one.getId() == receiverId) return one;
        }
        return null;
    }

    public LinkedList<EmailReceiverData> getEmailReceivers(int ownerId) throws ConsoleIllegalArgumentException, IOException {
        try {
            checkStatus();
            // int.class means the target must declare a primitive int parameter; invoke boxes
            // ownerId on the way in and the target unboxes it.
            Method method = mailerInstance.getClass().getMethod("getEmailReceivers", int.class);
            // The cast is unchecked, so the element type of the returned list is not verified
            // here.
            return (LinkedList<EmailReceiverData>) method.invoke(mailerInstance, ownerId);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    public IdResponse getEmailReceiversCount(int ownerId) throws IOException {
        try {
            checkStatus();
            Method method = mailerInstance.getClass().getMethod("getEmailReceiversCount", int.class);
            // The target's result is passed on as it is; its id field carries the count.
            return (IdResponse) method.invoke(mailerInstance, ownerId);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Never throws. A false result covers both a false answer from the mailer and any failure,
     * including rejection by checkStatus, and the stack trace is printed.
     */
    public boolean checkAndSendTenantEvent(EventData eventData) {
        try {
            checkStatus();
            Method method = mailerInstance.getClass().getMethod("checkAndSendTenantEvent", EventData.class);
            // The Boolean result is unboxed, so a null result raises NullPointerException, which
            // the catch below also turns into false.
            return (Boolean) method.invoke(mailerInstance, eventData);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Adds a receiver through the mailer. Nothing is returned, so any id the mailer assigns is
     * only visible in data if the mailer sets it on the object it was given.
     */
    public void addEmailReceiver(EmailReceiverData data) throws ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException, ConsoleIllegalArgumentException, IOException {
        try {
            checkStatus();
            Method method = mailerInstance.getClass().getMethod("addEmailReceiver", EmailReceiverData.class);
            method.invoke(mailerInstance, data);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }

    }

    /**
     * Edits a receiver through the mailer, using the same exception mapping as addEmailReceiver.
     */
    public void editEmailReceiver(EmailReceiverData data)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException,
            ConsoleIllegalArgumentException, IOException {
        try {
            checkStatus();
            Method method = mailerInstance.getClass().getMethod("editEmailReceiver", EmailReceiverData.class);
            method.invoke(mailerInstance, data);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Reads an owner's group settings through the mailer; a null result from the target is
     * returned as null.
     */
    public EmailGroupConfig getEmailGroupConfig(int ownerId) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException {
        try {
            checkStatus();
            Method method = mailerInstance.getClass().getMethod("getEmailGroupConfig", int.class);
            return (EmailGroupConfig) method.invoke(mailerInstance, ownerId);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Saves group settings through the mailer; the lookup needs a parameter type of exactly
     * EmailGroupConfig.
     */
    public void editEmailGroupConfig(EmailGroupConfig data)
            throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException,
            ConsoleIllegalArgumentException, IOException {
        try {
            checkStatus();
            Method method = mailerInstance.getClass().getMethod("editEmailGroupConfig", EmailGroupConfig.class);
            method.invoke(mailerInstance, data);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }


    public void deleteEmailReceiver(int id, int ownerId) throws ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException, ConsoleIllegalArgumentException, IOException {
        try {
            checkStatus();
            // Parameter order is receiver id and then owner id, matching the two int parameters
            // the target must declare.
            Method method = mailerInstance.getClass().getMethod("deleteEmailReceiver", int.class, int.class);
            method.invoke(mailerInstance, id, ownerId);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Queues or sends the event mail for one owner through the mailer; the target method must take
     * EventData and then a primitive int.
     */
    public void postEmail(final EventData eventData, final int ownerId) throws ConsoleDbException, ConsoleInternalException,
            ConsoleSecurityException, ConsoleIllegalArgumentException, IOException {
        try {
            checkStatus();
            Method method = mailerInstance.getClass().getMethod("postEmail", EventData.class, int.class);
            method.invoke(mailerInstance, eventData, ownerId);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Asks the mailer to test one receiver for the given owner; failures in the mailer surface
     * here as an IOException.
     */
    public void testEmailReceiver(EmailReceiverData receiver, int ownerId) throws ConsoleDbException, ConsoleInternalException, ConsoleIllegalArgumentException, ConsoleSecurityException, IOException {
        try {
            checkStatus();
            Method method = mailerInstance.getClass().getMethod("testEmailReceiver", EmailReceiverData.class, int.class);
            method.invoke(mailerInstance, receiver,ownerId);
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(e.getMessage(), -1);
        } catch (IllegalAccessException e) {
            throw new IOException(e.getMessage());
        } catch (InvocationTargetException e) {
            throw new IOException(e.getMessage());
        } catch (SecurityException e) {
            throw new ConsoleSecurityException(e.getMessage(), ConsoleSecurityException.ConsoleSecurityExceptionReason.NONE, -1);
        } catch (NoSuchMethodException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Guard called first by every public method except isAvailable and getInstance; it throws
     * error code -1 as soon as the flag is false.
     */
    private void checkStatus() throws ConsoleInternalException {
        if (available == false) {
            throw new ConsoleInternalException("mailer is not available", -1);
        }
    }

    /**
     * Private so that getInstance is the only way to get an instance.
     */
    private TenantMailProxy() {
    }

    /**
     * Held as Object and reached only through reflection; null until init stores the new mailer.
     */
    private Object mailerInstance = null;
}
