/*
 * Defines a fixed table of configuration entries, each pairing a default value kept as a string, a
 * description, a validator built at class initialization, and a mandatory flag. Integer, boolean
 * and list-like settings are all stored as strings, and the attached validator carries the support
 * type, access right, limits and checks that apply to each one. The three-argument constructor
 * delegates to the four-argument one with mandatory set to false, and only the constructor assigns
 * the four fields. Callers read each entry through the BaseProperty accessors.
 */
package com.intel.console.server.configuration;

import com.intel.console.server.configuration.validator.BoolPropertyValidator;
import com.intel.console.server.configuration.validator.IntPropertyValidator;
import com.intel.console.server.configuration.validator.PropertyValidator;
import com.intel.console.server.configuration.validator.PropertyValidator.AccessRight;
import com.intel.console.server.configuration.validator.PropertyValidator.Check;
import com.intel.console.server.configuration.validator.PropertyValidator.SupportType;
import com.intel.console.server.configuration.validator.StringArrayPropertyValidator;
import com.intel.console.server.configuration.validator.StringPropertyValidator;

/**
 * Each constant below creates its own validator instance once, when the enum class initializes, so
 * validators are not shared between entries.
 */
public enum InternalProperty implements BaseProperty {

    /**
     * The default "02:00" differs from the "23:00" named in the description. The
     * hh:mm value has no format check applied.
     */
    SUSTAINABILITY_TRAINING_HOUR("02:00",
            "global - the hour to run daily training (hh:mm), (default: 23:00)",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.NO_CHECKS)),

    /**
     * The default of 2 sits inside the 1 to 100 pair given to the validator, and no extra check is
     * applied on top of those numbers.
     */
    SUSTAINABILITY_DATA_MAX_FILL_COUNT("2",
            "internal - max count for fill missing data",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1, 100, null,
                    Check.NO_CHECKS)),

    SUSTAINABILITY_PREDICT_DAYS("150",
            "internal - init days for sustainability predict",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1, 100000, null,
                    Check.NO_CHECKS)),

    SUSTAINABILITY_DATA_INIT_DAYS("14",
            "internal - init days for sustainability predict",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1, 100000, null,
                    Check.NO_CHECKS)),

    /**
     * The 1 to 12 pair bounds a count of months, and the default of 3 falls inside it.
     */
    SUSTAINABILITY_PROJECTION_MONTHS("3",
            "internal - month for carbon emission projection",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1, 12, null,
                    Check.NO_CHECKS)),

    /**
     * BoolPropertyValidator takes no numeric limits, only the support type, access right and
     * checks.
     */
    REPORT_IS_DEL_REPORT("true",
            "internal - is delete report which has been exported",
            new BoolPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    Check.NO_CHECKS)),

    /* Application log */
    APP_LOG_MAX_SIZE("20",
            "global - the maximum size, in MB, for the application log file",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1, 1000, null,
                    Check.NO_CHECKS)),

    /**
     * The allowed values are the three listed strings, and the default "Info" is spelled exactly
     * as the first entry; the description writes them in lower case.
     */
    APP_LOG_LEVEL("Info",
            "global - the application log level (info, debug, trace)",
            new StringArrayPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    new String[]{"Info", "Debug", "Trace"},
                    Check.NO_CHECKS)),

    /* Action log */
    ACTION_LOG_MAX_SIZE("1024",
            "global - the maximum size, in MB, for the action log file",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1, 2000, null,
                    Check.NO_CHECKS)),

    /**
     * Uses the same three allowed strings as APP_LOG_LEVEL, so a change to one list leaves the
     * other unchanged.
     */
    ACTION_LOG_LEVEL("Info",
            "global - the action log level (info, debug, trace)",
            new StringArrayPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    new String[]{"Info", "Debug", "Trace"},
                    Check.NO_CHECKS)),

    /* authentication */
    VALIDATE_AUTH_IN_DISCOVERY("true",
            "internal - default is true",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.NO_CHECKS)),

    /**
     * This is one of the few entries with more than one check: the directory must exist and be
     * writable. The default "./logs" is a relative path.
     */
    LOG_FILES_DIR("./logs",
            "internal - the full path for the DataCenterManager data files",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1024,
                    Check.IS_EXISTENT_DIR,
                    Check.CAN_WRITE_TO_DIR)),

    /* database connection */
    DB_SERVER_NAME("localhost",
            "internal - default is localhost",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.VALID_NAME_OR_ADDRESS)),

    /**
     * All three numeric arguments are null here, so the PORT_NUMBER_RANGE check is what limits the
     * value; the default is 6443.
     */
    DB_SERVER_PORT("6443",
            "internal - for PostgreSQL default is 6443",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.PORT_NUMBER_RANGE)),

    /**
     * This is the only entry in the table created with SupportType.NOT_SUPPORTED.
     */
    DB_DATABASE_NAME("dcm",
            "internal - the name of database DCM uses",
            new StringPropertyValidator(SupportType.NOT_SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.NO_CHECKS)),

    /**
     * The USERNAME check applies to the value on top of the 255 limit.
     */
    DB_USER_NAME("dcmdba",
            "internal - the database account user name",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.USERNAME)),

    /**
     * Write-only with the PASSWORD check, and passes true as the fourth argument, so isMandatory
     * returns true for this entry.
     */
    DB_USER_PASSWD("",
            "internal - the database account password",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.WRITE_ONLY,
                    255,
                    Check.PASSWORD),
            true),

    /**
     * Passing false explicitly gives the same result as the three-argument constructor.
     */
    DB_USER_PASSWD_BAKCUP("",
            "internal - the database account password",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.WRITE_ONLY,
                    255,
                    Check.PASSWORD),
            false),

    /**
     * Same validator settings as DB_USER_PASSWD, and it is also marked mandatory.
     */
    DB_USER_PASSWD_KEY("",
            "internal - the database password key",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.WRITE_ONLY,
                    255,
                    Check.PASSWORD),
            true),

    /**
     * Mirrors DB_USER_PASSWD_KEY but is not mandatory, matching the other backup entry.
     */
    DB_USER_PASSWD_KEY_BACKUP("",
            "internal - the database password key",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.WRITE_ONLY,
                    255,
                    Check.PASSWORD),
            false),

    /**
     * READ_ONLY with no checks, and explicitly not mandatory.
     */
    CREATE_TIME("",
            "internal - the database password key create time",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_ONLY,
                    255,
                    Check.NO_CHECKS),
            false),

    /**
     * READ_ONLY, and with null numeric arguments only NON_NEGATIVE constrains it; the default is
     * 365.
     */
    KEY_LIFE_CYCLE("365",
            "internal - The key life cycle",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_ONLY,
                    null, null, null,
                    Check.NON_NEGATIVE)),

    /**
     * Port value limited only by the PORT_NUMBER_RANGE check, like the other port entries that
     * pass null limits.
     */
    EVENT_LISTEN_PORT("6553",
            "internal - The event listen port",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.PORT_NUMBER_RANGE)),

    /**
     * The default 1099 is subject to the same port check as EVENT_LISTEN_PORT.
     */
    RMI_REGISTRY_PORT("1099",
            "internal - the RMI registry port",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.PORT_NUMBER_RANGE)),

    /**
     * Boolean flag held as the string "true" and validated by BoolPropertyValidator.
     */
    RMI_AUTHENTICATION("true",
            "internal - is RMI authentication enabled",
            new BoolPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    Check.NO_CHECKS)),

    /**
     * Write-only, no checks, and mandatory. It shares these settings with APP_KEYSOTRE_PASSWD
     * below.
     */
    APP_ROOT_KEY("",
            "internal - root key",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.WRITE_ONLY,
                    255,
                    Check.NO_CHECKS),
            true),

    /**
     * Settings are identical to APP_ROOT_KEY: write-only, limit 255, no checks, mandatory.
     */
    APP_KEYSOTRE_PASSWD("",
            "internal - key store password",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.WRITE_ONLY,
                    255,
                    Check.NO_CHECKS),
            true),

    /**
     * Holds a flag-like "true" in a StringPropertyValidator that is read-only and mandatory, so no
     * boolean check applies to it.
     */
    ADMIN_REQUIRE_CREDENTIAL("true",
            "internal - default is true",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_ONLY,
                    255,
                    Check.NO_CHECKS),
            true),

    /**
     * The default 2147483647 equals Integer.MAX_VALUE, the largest int, so it passes NON_NEGATIVE.
     * Any larger digit string would not fit in an int.
     */
    POWER_DATA_THRESHOLD("2147483647",
            "internal - the power data threshold",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.NON_NEGATIVE)),

    /**
     * Flag-like string validated as a plain string, read-only and mandatory, like
     * ADMIN_REQUIRE_CREDENTIAL.
     */
    COOLING_ANALYSIS_ENCLOSURE("false",
            "internal - default is false",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_ONLY,
                    255,
                    Check.NO_CHECKS),
            true),

    /**
     * Flag-like string under StringPropertyValidator with no checks, but READ_WRITE rather than
     * read-only.
     */
    EXTEND_EPR_ACTION("false",
            "internal - default is false",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.NO_CHECKS)),

    /**
     * Same validator settings as EXTEND_EPR_ACTION.
     */
    DISABLE_EPR("false",
            "internal - default is false",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.NO_CHECKS)),

    /**
     * The value is a list of groups separated by "|", each written as Name:op1,op2,... so
     * "SettingServlet:createUser,updateUser,removeUser" is one group with three operations.
     * Adjacent literals are joined with "+" and no separator is added, so each broken line must
     * keep its trailing comma; otherwise two operation names run together. The limit argument is
     * -1 rather than 255.
     */
    ADMIN_OPS("PowerControlServlet:addEPRTasks,removeEPRTasks,setPolicy,updatePolicy,removePolicies,"
            + "setPolicyState,powerOnServer,powerOffServer,addPowerControlTask,removePowerControlTask,"
            + "updatePowerControlTask" +
            "|SettingServlet:createUser,updateUser,removeUser" +
            "|DcModelServlet:powerOn,powerOff,addFirmwareUpdateTask,runFirmwareUpdateTask,"
            + "deleteFirmwareUpdateTask,stopFirmwareUpdateTask,uploadFirmware,uploadPreconfigFirmware,"
            + "uploadSystemConfiguration,createUnmountISOTask,cancelFirmwareSimpleUpdateInQueue,"
            + "cancelProvisioningTaskInQueue,setProvConfig" +
            "|PolicyController:addPolicy,deletePolicy,updatePolicy" +
            "|ConfigController:addEPRRoom,deleteEPRRoom",
            "internal - specify operations which need Admin privilege",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * "14:30" is hh:mm text, and Check.NO_CHECKS leaves its format unchecked.
     */
    SNAPSHOT_TIME("14:30",
            "internal - default is 14:30",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.NO_CHECKS)),

    /**
     * The default 636 is checked only by PORT_NUMBER_RANGE.
     */
    AD_PORT("636",
            "internal - the AD port for LDAP connection",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.PORT_NUMBER_RANGE)),

    /**
     * Flag-like string under StringPropertyValidator rather than the boolean validator.
     */
    ENABLE_AD_TLS("true",
            "internal - default is true since DCM 5.0",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.NO_CHECKS)),

    /**
     * Boolean flag with default "true" under BoolPropertyValidator.
     */
    DISPLAY_SERVER_ADDITIONAL_INFO("true",
            "internal - default is false",
            new BoolPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    Check.NO_CHECKS)),

    /**
     * The default 0 passes because the check is NON_NEGATIVE. Under POSITIVE, as used by the
     * firmware entries below, 0 would fail.
     */
    PERIODICAL_EVENT("0",
            "internal - evaluation period of periodical event",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.NON_NEGATIVE)),

    /**
     * POSITIVE with null limits, so any int above zero is accepted; the default is 2048.
     */
    FIRMWARE_UPDATE_TASK_LIMIT("2048",
            "internal - firmware update task limitation",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.POSITIVE)),

    /**
     * Default 32 under the same POSITIVE-only rule as FIRMWARE_UPDATE_TASK_LIMIT, and it reuses
     * that entry's description.
     */
    FIRMWARE_UPDATE_THREAD_POOL_SIZE("32",
            "internal - firmware update task limitation",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.POSITIVE)),

    /**
     * 1440 minutes is 24 hours, since 1440 / 60 = 24. POSITIVE rules out 0.
     */
    HA_BACKUP_INTERVAL_MINUTES("1440",
            "internal - HA backup interval minutes",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.POSITIVE)),

    /**
     * NON_NEGATIVE allows 0 as well as the default 5.
     */
    HEALTH_EVENT_COOLDOWN_INTERVAL("5",
            "internal - for health event",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.NON_NEGATIVE)),

    /**
     * Boolean flag defaulting to "false".
     */
    RELAY_DEVICE_SNMP_ALERT("false",
            "internal - default is false",
            new BoolPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    Check.NO_CHECKS)),

    /**
     * NON_NEGATIVE with default 7 and no upper limit.
     */
    SNMP_EVENT_RECYCLING_INTERVAL("7",
            "internal - for snmp event recycling interval",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.NON_NEGATIVE)),

    /**
     * The default "true" is a flag value, and the validator here is a BoolPropertyValidator.
     */
    IDENTIFY_LDAP_ENDPOINT("true",
            "internal - for LDAP",
            new BoolPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    Check.NO_CHECKS)),

    /**
     * POSITIVE with default 600 and no upper limit.
     */
    FIRMWARE_RECONNECT_INTERVAL("600",
            "internal - for firmware update",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.POSITIVE)),

    /**
     * The default of 3 lies inside the 1 to 100 pair.
     */
    MAX_SESSION_PER_USER("3",
            "global - Number of concurrent sessions for each account",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1, 100, null, Check.NO_CHECKS)),

    /**
     * The SSO entries default to an empty string and pass -1 as the limit argument.
     */
    SSO_CLIENT_ID("",
            "internal - specify sso client id",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * The only SSO entry that is WRITE_ONLY; the other SSO entries are READ_WRITE.
     */
    SSO_CLIENT_SECRET("",
            "internal - specify sso client secret",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.WRITE_ONLY,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * Same settings as SSO_CLIENT_ID.
     */
    SSO_REDIRECT_URL("",
            "internal - specify sso redirect url",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * Same settings as SSO_CLIENT_ID.
     */
    SSO_AUTH_SERVER_URL("",
            "internal - specify sso authentication server",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * Same settings as SSO_CLIENT_ID.
     */
    SSO_TOKEN_ENDPOINT_URL("",
            "internal - specify sso token endpoint url",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * Same settings as SSO_CLIENT_ID.
     */
    SSO_INTROSPECT_URL("",
            "internal - specify sso introspect url",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * Same settings as SSO_CLIENT_ID; the port is held separately in SSO_PROXY_PORT.
     */
    SSO_PROXY_URL("",
            "internal - specify sso proxy url",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * The default "0" lies inside the validator's range of 0 to 65535.
     */
    SSO_PROXY_PORT("0",
            "internal - specify porxy port",
            new IntPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    0, 65535, null, Check.NO_CHECKS)),

    /**
     * Unlike LOG_FILES_DIR, this folder entry has no existence or write checks, so only the -1
     * limit argument applies.
     */
    EVENT_ARCHIVE_FOLDER("./event_archive",
            "the folder for event archive, default is event_archive",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * Groups are separated by ";" and the first token of each group is the category, per the
     * description. For example, "BATTERY,BATTERY,BATTERY_PACK" maps components BATTERY and
     * BATTERY_PACK to category BATTERY. As in ADMIN_OPS, the literals are joined with no added
     * separator, so each piece must end with ";".
     */
    COMPONENT_CATEGORY("STORAGE,STORAGE,DISK,DRIVE,STORAGE_CONTROLLER,VOLUME;" +
            "NETWORK_INTERFACE,NIC,MANAGEMENT_PORT,ETHERNET_INTERFACE,PHYSICAL_PORT,POWER_LEVEL,PORT_STATISTICS;" +
            "BATTERY,BATTERY,BATTERY_PACK;" +
            "PROCESSOR,PROCESSOR,GPU",
            "mapping from component name to catrgory " +
            "(in format CATEGORY_1,COMPONENT_1_1,COMPONENT_1_2...;CATEGORY_2,COMPONENT_2_1,COMPONENT_2_2...)",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    -1,
                    Check.NO_CHECKS)),

    /**
     * The default 1000 equals the upper number of the 1 to 1000 pair.
     */
    MAX_IMPORT_DEVICE_TASKS("1000",
            "global - The maximum device import tasks to keep",
            new IntPropertyValidator(
                    SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1, 1000, null,
                    Check.NO_CHECKS)),

    /**
     * The lower number is 100, not 1, so values from 1 to 99 fall outside the pair; the default
     * 1000 is inside it.
     */
    MAX_SERVER_PHOTOS("1000",
            "global - The maximum number of server photos",
            new IntPropertyValidator(
                    SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    100, 10000, null,
                    Check.NO_CHECKS)),

    /**
     * The default 20100 falls inside the 1 to 100000 pair.
     */
    MAX_IMPORT_FILE_ROWS("20100",
            "global - The maximum rows in the import file",
            new IntPropertyValidator(
                    SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    1, 100000, null,
                    Check.NO_CHECKS)),

    /**
     * 43200 minutes is 30 days (43200 / 1440 = 30). The argument after the upper number is 5,
     * equal to the default; every other integer entry passes null there.
     */
    ORPHAN_GROUP_DETECTION_DELAY("5",
            "global - The initial delay (in minutes) of orphan group detection",
            new IntPropertyValidator(
                    SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    5, 43200, 5,
                    Check.NO_CHECKS)),

    /**
     * Uses the same 5 to 43200 pair as the delay entry. The extra argument is 1440, equal to the
     * default.
     */
    ORPHAN_GROUP_DETECTION_INTERVAL("1440",
            "global - The interval (in minutes) between two orphan group detections",
            new IntPropertyValidator(
                    SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    5, 43200, 1440,
                    Check.NO_CHECKS)),

    /**
     * POSITIVE only, so 0 seconds is rejected and there is no upper limit.
     */
    SSDP_BROADCAST_TIMEOUT("10",
            "SSDP discover broadcast communication timeout seconds",
            new IntPropertyValidator(
                    SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    null, null, null,
                    Check.POSITIVE)),

    /**
     * "2:00" uses a one-digit hour, unlike "14:30", and no check enforces either form. The
     * semicolon after this constant ends the constant list.
     */
    SSDP_AUTO_DETECTION_TIME("2:00",
            "internal - default is 2:00",
            new StringPropertyValidator(SupportType.SUPPORTED,
                    AccessRight.READ_WRITE,
                    255,
                    Check.NO_CHECKS));

    /**
     * Returned unchanged by getDefaultValue; parsing it into a number or boolean is left to the
     * caller or validator.
     */
    private String defaultValue;

    private String description;

    /**
     * Holds the per-entry validator built in the constant's argument list.
     */
    private PropertyValidator validator;

    /**
     * False for every entry built with the three-argument constructor.
     */
    private boolean mandatory;

    InternalProperty(String defaultValue, String description,
                     PropertyValidator validator) {
        // Delegating keeps all field assignment in one constructor.
        this(defaultValue, description, validator, false);
    }

    InternalProperty(String defaultValue, String description,
                     PropertyValidator validator, boolean mandatory) {
        this.defaultValue = defaultValue;
        this.description = description;
        this.validator = validator;
        this.mandatory = mandatory;
    }

    @Override
    public String getName() {
        // Returns the constant's identifier, so renaming a constant changes the name callers see.
        return name();
    }

    @Override
    public String getDefaultValue() {
        // Returns the string given at construction, including the empty strings used by the
        // password and key entries.
        return defaultValue;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isMandatory() {
        // True only for the six entries that pass true as the fourth constructor argument.
        return mandatory;
    }

    @Override
    public PropertyValidator getPropertyValidator() {
        // Returns the same validator instance on every call, since the field is set once in the
        // constructor.
        return validator;
    }

}
