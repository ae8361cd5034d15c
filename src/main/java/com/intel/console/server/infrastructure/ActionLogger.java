package com.intel.console.server.infrastructure;

import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.login.DcmLoginModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.logging.log4j.Level;

/**
 * The class read configuration and init an Logger object, which write actions log
 * into action.log
 *
 */
public class ActionLogger {
    private static final String ACTION_LOGGER_NAME = ActionLogger.class.getName();
    /**
     * Each record starts with a timestamp followed by a comma, so the message text continues the
     * comma-separated fields.
     */
    private static final String LOG_PATTERN_LAYOUT = "%d{yyyy-MM-dd,HH:mm:ss.SSS,zzz},%m%n";
    private static final String LOG_FILE_NAME =
        "." + File.separator + "logs" + File.separator + "action.log";
    private static final int LOG_FILE_BACKUP_NUMBER = 20;
    /**
     * These are indexed by account type code 0 to 5. The last entry is the fallback for any
     * out-of-range code, so it must stay last.
     */
    private static String[] accountTypes =
        {"CONSOLE", "AD_USER", "AD_GROUP", "LDAP_USER", "LDAP_GROUP", "UNKNOW"};

    private static LoggerFactory.WrapperedLogger wrappedLogger;

    static {
        initLogger();
    }

    // read configuration file to init logger
    private static void initLogger() {
        // The static initializer runs this once per class load, and it has no try/catch, so a
        // missing or non-numeric size property fails class initialization and every later call to
        // ActionLogger fails as well.
        long logFileMaxSize =
            Long.parseLong(Configuration.getProperty(InternalProperty.ACTION_LOG_MAX_SIZE.name()));
        // configured size is in MB and is shared by the active file and its backups
        logFileMaxSize = logFileMaxSize * 1024L * 1024L / (LOG_FILE_BACKUP_NUMBER + 1);
        String logLevel =
            Configuration.getProperty(InternalProperty.ACTION_LOG_LEVEL.name()).toUpperCase(
                Locale.US);

        // This resolves only level names Log4j already knows. Any other configured text yields
        // null, and that null is passed as the file threshold.
        Level fileAppenderThreshold = Level.getLevel(logLevel);

        wrappedLogger =
            LoggerFactory.createLogger(ACTION_LOGGER_NAME, LOG_FILE_NAME, fileAppenderThreshold,
                logFileMaxSize + "", LOG_FILE_BACKUP_NUMBER, LOG_PATTERN_LAYOUT, false);

    }

    /**
     * Logger at info level by pass logger name, message object and throwable
     * 
     * @param msg Object log by logger
     */
    public static void info(Object msg) {
        // The call is filtered against the configured threshold, so it writes nothing when that
        // threshold is above INFO.
        wrappedLogger.logIfEnabled(ACTION_LOGGER_NAME, Level.INFO, null, msg, null);
    }

    /**
     * Just as the default Constructor
     */
    private ActionLogger() {

    }

    /**
     * Log user action when manipulate outlet.
     * e.g. manually turn on/off outlet.
     * @param user username
     * @param action action name
     * @param id location id id of the outlet to be manipulated
     * @param outletId outlet id
     * @throws ConsoleStubException query DC to get full path name dropped.
     */
    public static void logActionWithOutletInfo(String user, String action, int id, int outletId)
        throws ConsoleStubException {
        // The lookup happens before anything is logged. If it throws, no record is written for
        // this action.
        EntityFullPath fullPathName = DataAccess.getFullPathName(id);
        info("username=" + user + ",action=" + action + ",entity name="
            + fullPathName.pathString + ",outletId=" + outletId);
    }

    /**
     * Log user action when associating device with outlet.
     * @param user username
     * @param action action name
     * @param deviceId device id
     * @param pduId pdu id
     * @param outletId outlet id
     * @throws ConsoleStubException query DC to get full path name dropped.
     */
    public static void logAssociateDeviceWithOutletInfo(String user, String action, int deviceId,
            int pduId, int outletId) throws ConsoleStubException {
        // Both lookups must succeed before the single record is written. A failure on either id
        // means nothing is logged.
        EntityFullPath pduFullPahName = DataAccess.getFullPathName(pduId);
        EntityFullPath deviceFullPahName = DataAccess.getFullPathName(deviceId);

        info("username=" + user + ",action=" + action + ",device name="
                + deviceFullPahName.pathString + ",pdu name="
                + pduFullPahName.pathString + ",outletId=" + outletId);
    }

    /**
     * Log user action acknowledging event.
     * @param user username
     * @param action action name
     * @param events events acknowledged
     * @throws ConsoleStubException query DC to get full path name dropped.
     */
    public static void logEventAcknowledgeAction(String user, String action,
            ArrayList<EventData> events) throws ConsoleStubException {
        // Events often share an entity, so each full path is looked up only once per call. With 10
        // events on 2 entities, that is 2 DataAccess queries.
        HashMap<Integer, EntityFullPath> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        // An empty list still produces one record that ends in "events=[]".
        for (EventData one : events) {
            int id = one.getEntityId();
            EntityFullPath fullPathName = map.get(id);
            if (fullPathName == null) {
                fullPathName = DataAccess.getFullPathName(id);
                map.put(id, fullPathName);
            }
            sb.append("{entityId=" + id + ",entityName="
                + fullPathName.pathString + ",serialNumber=" + one.getAssetTag()
                + ",eventType=" + one.getEventType() + ",description=" + one.getDescription() + "}");
        }
        sb.append("]");
        info("username=" + user + ",action=" + action + ",events="
                + sb.toString());
    }

    /**
     * Log user action when manipulating task.
     * e.g. starting/stopping a running task.
     * @param user username
     * @param action action name
     * @param taskId task id to start/stop
     * @param taskName task name
     * @param groupId targeted group location id
     * @throws ConsoleStubException query DC to get full path name dropped.
     */
    public static void logTaskAction(String user, String action, int taskId, String taskName,
            int groupId) throws ConsoleStubException {
        EntityFullPath fullPathName = DataAccess.getFullPathName(groupId);
        info("username=" + user + ",action=" + action + ",task id="
                + taskId + ",task name=" + taskName + ",group id=" + groupId
                + ",group name=" + fullPathName.pathString);
    }

    /**
     * Log user action when manipulating EPR.
     * e.g. adding/deleting/updating an EPR.
     * @param user username
     * @param action action name
     * @param roomId room id
     * @throws ConsoleStubException query DC to get full path name dropped.
     */
    public static void logEPRAction(String user, String action, int roomId)
            throws ConsoleStubException {
        EntityFullPath fullPathName = DataAccess.getFullPathName(roomId);
        info("username=" + user + ",action=" + action + ",entity name="
                + fullPathName.pathString);
    }


    /**
     * log user action when generating discovery task.
     * @param user username
     * @param action action name
     * @param taskId task id
     * @param startIp start Ip
     * @param endIp end Ip
     * @param protocol communication protocol 
     */
    public static void logDiscoveryTask(String user, String action, int taskId, String startIp,
            String endIp, String protocol) {
        info("username=" + user + ",action=" + action + ",task id="
                + taskId + ",start ip=" + startIp + ",endIp=" + endIp + ",protocol=" + protocol);
    }

    /**
     * Log user action when creating firmware update task.
     * @param user username
     * @param action action name
     * @param taskId firmware update task id
     * @param ids target assets 
     * @param filename firmware file name
     * @throws ConsoleStubException query DC to get full path name dropped.
     */
    public static void logFirmwareUpdateTask(String user, String action, int taskId,
            int[] ids, String filename) throws ConsoleStubException {
        // A null array logs nothing. Otherwise one record is written per target id, and a failed
        // lookup stops the loop, so only the earlier ids are logged.
        if (ids != null) {
            for (int id : ids) {
                EntityFullPath fullPathName = DataAccess.getFullPathName(id);
                info("username=" + user + ",action=" + action + ",task id="
                        + taskId + ",entity id=" + id + ",entity name="
                        + fullPathName.pathString + ",file name=" + filename);
            }
        }
    }

    /**
     * Log user action when import excel files. 
     * @param user username
     * @param action action name
     * @param filename excel file name
     */
    public static void logImportExcel(String user, String action, String filename) {
        info("username=" + user + ",action=" + action + ",file name=" + filename);
    }

    /**
     * Log user action when install license.
     * @param user username
     * @param action action name
     */
    public static void logInstallLicense(String user, String action) {
        info("username=" + user + ",action=" + action);
    }

    /**
     * Log user action when update management user.
     * @param user username
     * @param action action name
     * @param userId new user id
     * @param oldName old user name
     * @param oldType old user type
     * @param oldAccountType old 0-console, 1-AD user, 2-AD group, 3-LDAP user,
     *        4-LDAP group, 5-Unknown
     * @param oldDesc old description string
     * @param name new user name
     * @param type user new type
     * @param accountType new 0-console, 1-AD user, 2-AD group, 3-LDAP user,
     *        4-LDAP group, 5-Unknown
     * @param desc new description string
     */
    public static void logUserMgmtUpdate(String user, String action, int userId, String oldName,
            int oldType, int oldAccountType, String oldDesc, String name, int type,
            int accountType, String desc) {
        if (accountType < 0 || accountType >= accountTypes.length) {
            // Out-of-range account type codes map to the last entry, "UNKNOW", so indexing the
            // array below cannot throw.
            accountType = accountTypes.length - 1;
        }
        if (oldAccountType < 0 || oldAccountType >= accountTypes.length) {
            // The old account type is clamped the same way, so the update record is written even
            // when the stored code is out of range.
            oldAccountType = accountTypes.length - 1;
        }
        String oldRole = DcmLoginModule.getRole(oldType);
        String role = DcmLoginModule.getRole(type);
        info("username=" + user + ",action=" + action + ",target user id="
                + userId + ",old user name=" + oldName + ",old user role=" + oldRole + ",old account type="
                + accountTypes[oldAccountType] + ",old description=" + oldDesc 
                + ",target user name=" + name + ",target user role=" + role + ",target account type="
                + accountTypes[accountType] + ",description=" + desc);
    }

    /**
     * Log action when add/delete a management user.
     * @param user username
     * @param action action name
     * @param userId id of the target user object
     * @param name username of the new user
     * @param type new user type
     * @param accountType new 0-console, 1-AD user, 2-AD group, 3-LDAP user,
     *        4-LDAP group, 5-Unknown
     * @param desc new description string
     */
    public static void logUserMgmt(String user, String action, int userId, String name,
            int type, int accountType, String desc) {
        if (accountType < 0 || accountType >= accountTypes.length) {
            accountType = accountTypes.length - 1;
        }
        String role = DcmLoginModule.getRole(type);
        info("username=" + user + ",action=" + action + ",target user id="
                + userId + ",target user name=" + name + ",target user role=" + role
                + ",target account type=" + accountTypes[accountType]
                + ", description=" + desc);
    }

    /**
     * Log user action when set provision configuration field.
     * @param user username
     * @param action action name
     * @param field field name
     * @param value value
     */
    public static void logSetProvConfig(String user, String action, String field, String value) {
        info("username=" + user + ",action=" + action + ",field=" 
                + field + ",value=" + value);
    }

    /**
     * Log user action when uploading image file.
     * @param user username
     * @param action action name
     * @param file image file name
     */
    public static void logUploadImgfile(String user, String action, String file) {
        info("username=" + user + ",action=" + action + ",file=" 
                + file);
    }

}
