/*
 * Defines the console's numeric error codes as int constants, grouped by area. The codes in a
 * group mostly share the upper 16 bits of their values, such as 0x8E14 for the configuration
 * codes. The class has no methods or state. Its fields are compile-time constants, so classes that
 * use them compile the values in and must be recompiled when a value here changes.
 */
package com.intel.console.server.infrastructure;

/**
 * Literals beginning 0x8E have the int sign bit set, so those codes are negative numbers. For
 * example, ERR_UNKNOWN, 0x8EFF0000, equals -1895890944. Test a code by equality, or by masking
 * with 0xFFFF0000 and comparing to a group's upper half, not by checking that it is positive.
 */
public class ConsoleErrorCode {

    /**
     * Generic error code
     */
    public static final int ERR_UNKNOWN = 0x8EFF0000;

    /**
     * SDK error code
     */
    public static final int ERR_SDK = 0x8E020000;
    /**
     * ERR_SDK is the group base with a zero low half, and the specific SDK codes count up from it,
     * 0x8E020001 to 0x8E020003.
     */
    public static final int ERR_SDK_INVALID_ID = 0x8E020001;
    public static final int ERR_SDK_DB_ERROR = 0x8E020002;
    /**
     * The name carries no SDK prefix, but the value lies in the 0x8E02 block, so masking groups it
     * with the SDK codes.
     */
    public static final int ERR_INVALID_OPERATION = 0x8E020003;

    /**
     * Common Error Code
     *
     * Auth Error Code starts from 0x8EFF0001
     *
     */
    public static final int ERR_NULL_REQUEST = 0x8EFF0300;
    /**
     * These authentication codes share the upper half 0x8EFF with ERR_UNKNOWN and
     * ERR_NULL_REQUEST, so a 0xFFFF0000 mask cannot tell them from the generic code. Only the low
     * half does: 0x0000 for the generic code, 0x0001 to 0x0007 here and 0x0300 for the null
     * request.
     */
    public static final int ERR_INSUFFICIENT_PRIVILEGE = 0x8EFF0001;
    public static final int ERR_AUTHENTICATION_FAILED = 0x8EFF0002;
    public static final int ERR_NOT_AUTHENTICATED = 0x8EFF0003;
    public static final int ERR_AUTHENTICATION_SETTING_FAILED = 0x8EFF0004;
    public static final int ERR_LOCKED_USER = 0x8EFF0005;
    public static final int ERR_TO_BE_LOCKED_USER = 0x8EFF0006;
    public static final int ERR_API_RATE_LIMIT_EXCEEDED = 0x8EFF0007;

    /**
     * DB error codes
     */
    public static final int ERR_DB_GET_CONNECTION = 0x8E010001;
    /**
     * DB codes run from 0x8E010001 to 0x8E010006 and, unlike ERR_SDK, have no base value of their
     * own.
     */
    public static final int ERR_DB_FAIL_FIND_POSTGRESQL_JDBC_DRIVER = 0x8E010002;
    public static final int ERR_DB_FAIL_CLEAN_TABLE = 0x8E010003;
    public static final int ERR_DB_FAIL_LOCK_DATABASE = 0x8E010004;
    public static final int ERR_DB_FAIL_COMMIT_ROLLBACK_DATABASE = 0x8E010005;
    public static final int ERR_DB_FAIL_GET_NAMING_CONTEXT = 0x8E010006;

    /**
     * configuration error code
     */
    public static final int ERR_CFG_INVALID_HOUR = 0x8E140001;
    /**
     * Configuration codes count up in hex in the low half, from 0x0001 at ERR_CFG_INVALID_HOUR to
     * 0x001F at ERR_CFG_IO_SAVE. So after 0x0009 comes 0x000A, not 0x0010.
     */
    public static final int ERR_CFG_NO_CONFIG_FILE = 0x8E140002;
    public static final int ERR_CFG_INVALID_CONFIG_FILE = 0x8E140003;
    public static final int ERR_CFG_IO_CONFIG_FILE = 0x8E140004;
    public static final int ERR_CFG_MISSING_PROPERTY = 0x8E140005;
    public static final int ERR_CFG_UNRECOGNIZED_PROPERTY = 0x8E140006;
    public static final int ERR_CFG_ILLEGAL_VALUE = 0x8E140007;
    public static final int ERR_CFG_READING_WRITE_ONLY = 0x8E140008;
    public static final int ERR_CFG_WRITING_READ_ONLY = 0x8E140009;
    public static final int ERR_CFG_NOT_WRITE_ONCE = 0x8E14000A;
    public static final int ERR_CFG_UNSUPPORTED_PROPERTY = 0x8E14000B;
    public static final int ERR_CFG_ILLEGAL_STRING = 0x8E14000C;
    public static final int ERR_CFG_ILLEGAL_NUMBER = 0x8E14000D;
    public static final int ERR_CFG_NEGATIVE_NUMBER = 0x8E14000E;
    public static final int ERR_CFG_NOT_POSITIVE_NUMBER = 0x8E14000F;
    public static final int ERR_CFG_ILLEGAL_PORT = 0x8E140010;
    public static final int ERR_CFG_NOT_DIR = 0x8E140011;
    public static final int ERR_CFG_NOT_FILE = 0x8E140012;
    public static final int ERR_CFG_CANNOT_READ_PATH = 0x8E140013;
    public static final int ERR_CFG_CANNOT_WRITE_PATH = 0x8E140014;
    public static final int ERR_CFG_STRING_TOO_LONG = 0x8E140015;
    public static final int ERR_CFG_STRING_EMPTY = 0x8E140016;
    public static final int ERR_CFG_ILLEGAL_LOCATION_FORMAT = 0x8E140017;
    public static final int ERR_CFG_INT_OUT_OF_RANGE = 0x8E140018;
    public static final int ERR_CFG_EMPTY_PROPERTY_KEY = 0x8E140019;
    public static final int ERR_CFG_BAD_DOMAIN = 0x8E14001A;
    public static final int ERR_CFG_BAD_KEY = 0x8E14001B;
    public static final int ERR_CFG_KEY_IS_DOMAIN = 0x8E14001C;
    public static final int ERR_CFG_KEY_IS_A_DOMAIN = 0x8E14001D;
    public static final int ERR_CFG_SAVE_NOT_FOUND = 0x8E14001E;
    public static final int ERR_CFG_IO_SAVE = 0x8E14001F;
    public static final int ERR_CFG_DOMAIN_NOT_FOUND = 0x8E140020;
    public static final int ERR_CFG_NULL_KEY = 0x8E140020;
    public static final int ERR_CFG_NULL_VALUE = 0x8E140020;

    /**
     * Setting SQL error codes
     */
    public static final int ERR_SETTING_SQL_FAIL_GET_CONFIGURATION = 0x8E080101;
    /**
     * The two configuration access codes take 0x0101 and 0x0102, and the firmware update summary
     * code takes 0x0200, so it does not continue the 0x01xx run.
     */
    public static final int ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION = 0x8E080102;
    public static final int ERR_SETTING_SQL_FAIL_GET_FIRMWARE_UPDATE_SUMMAY = 0x8E080200;

    /**
     * Security Framework Error Code
     */
    public static final int ERR_INF_SEC_DEC_METHOD = 0x8E160001;
    public static final int ERR_INF_SEC_DEC_ALGORITHM = 0x8E160002;
    public static final int ERR_INF_SEC_DEC_NO_PADDING = 0x8E160003;
    public static final int ERR_INF_SEC_DEC_KEY = 0x8E160004;
    public static final int ERR_INF_SEC_DEC_ALGORITHM_PARA = 0x8E160005;
    public static final int ERR_INF_SEC_DEC_BLOCK_SIZE = 0x8E160006;
    public static final int ERR_INF_SEC_DEC_BAD_PADDING = 0x8E160007;
    /**
     * The encrypt codes repeat the decrypt list above in the same order (method, algorithm, no
     * padding, key, algorithm parameter, block size, bad padding). Each encrypt value is its
     * decrypt partner plus 0x000F: for example, 0x0001 becomes 0x0010 and 0x0007 becomes 0x0016.
     */
    public static final int ERR_INF_SEC_ENC_METHOD = 0x8E160010;
    public static final int ERR_INF_SEC_ENC_ALGORITHM = 0x8E160011;
    public static final int ERR_INF_SEC_ENC_NO_PADDING = 0x8E160012;
    public static final int ERR_INF_SEC_ENC_KEY = 0x8E160013;
    public static final int ERR_INF_SEC_ENC_ALGORITHM_PARA = 0x8E160014;
    public static final int ERR_INF_SEC_ENC_BLOCK_SIZE = 0x8E160015;
    public static final int ERR_INF_SEC_ENC_BAD_PADDING = 0x8E160016;
    /**
     * ERR_INF_SEC_KS_GENERNAL, ERR_INF_SEC_HDLR_GENERNAL and ERR_INF_SEC_MGR_GENERNAL take one
     * value each, stepping by 0x0010 from 0x0020 to 0x0040.
     */
    public static final int ERR_INF_SEC_KS_GENERNAL = 0x8E160020;
    public static final int ERR_INF_SEC_HDLR_GENERNAL = 0x8E160030;
    public static final int ERR_INF_SEC_MGR_GENERNAL = 0x8E160040;
    /**
     * These security check codes move to the 0x8E12 upper half with low halves in the 0x03xx
     * range, so a mask for the 0x8E16 block does not match them.
     */
    public static final int ERR_SEC_AUTH_CHECK = 0x8E120301;
    public static final int ERR_SEC_PASSWORD_CHECK = 0x8E120302;
    public static final int ERR_SEC_CSRF_CHECK = 0x8E120303;
    public static final int ERR_SEC_ANTIXSS_BAD_POLICY_FILE = 0x8E120304;
    public static final int ERR_SEC_ANTIXSS_POLICY_FILE_CANT_LOAD = 0x08E12305;
    public static final int ERR_SEC_ANTIXSS_PURIFY_FAILURE = 0x08E12306;

    /**
     * Pagination Const
     */
    public static final int ERR_PAGINATION_OBJ = 0x8E130301;

    /**
     * The sort, filter and description codes follow ERR_PAGINATION_OBJ at 0x0302 to 0x0305. They
     * share the 0x8E13 upper half with ERR_PSF_DB_OP, whose low half is 0x0101.
     */
    public static final int ERR_SORT_OBJ = 0x8E130302;
    public static final int ERR_FILTER_OBJ = 0x8E130303;
    public static final int ERR_SORT_DESC = 0x8E130304;
    public static final int ERR_FILTER_DESC = 0x8E130305;

    /**
     * common error code
     */
    public static final int ERR_PSF_DB_OP = 0x8E130101;

    /**
     * Event
     */
    public static final int ERR_EVENT_UI_ILLEGAL_SEVERITY = 0x8E090301;
    /**
     * Every event code below, like the UI validation codes 0x0301 to 0x0309, uses the 0x8E09 upper
     * half. The groups differ only in the low half: 0x01xx for SQL, 0x02xx for SDK, 0x03xx for UI
     * and 0xA1xx for the trap sender.
     */
    public static final int ERR_EVENT_UI_ILLEGAL_TYPE = 0x8E090302;
    public static final int ERR_EVENT_UI_ILLEGAL_ENTITYID = 0x8E090303;
    public static final int ERR_EVENT_UI_ILLEGAL_CONDITION = 0x8E090304;
    public static final int ERR_EVENT_UI_ILLEGAL_THRESHOLD = 0x8E090305;
    public static final int ERR_EVENT_UI_ILLEGAL_EVENTID = 0x8E090306;
    public static final int ERR_EVENT_UI_ILLEGAL_COMMENTS = 0x8E090307;
    public static final int ERR_EVENT_UI_ONLY_ONE_SEVERITY_CONDITION_FOR_ONE_ENTITY = 0x8E090308;
    public static final int ERR_EVENT_UI_ILLEGAL_EVENTCONDITIONID = 0x8E090309;

    /**
     * Trap sender codes take 0xA101 to 0xA103 in the low half, well above every other event range.
     */
    public static final int ERR_EVENT_TRAPSENDER_ILLEGAL_POWER_THERMAL_UNIT_OID = 0x8E09A101;
    public static final int ERR_EVENT_TRAPSENDER_ILLEGAL_POWER_THERMAL_TYPE_OID = 0x8E09A102;
    public static final int ERR_EVENT_TRAPSENDER_ILLEGAL_TRAP_OID = 0x8E09A103;

    /**
     * SQL event codes start at low half 0x0103 and jump from 0x0109 to 0x010C, so the low half
     * cannot serve as a dense index.
     */
    public static final int ERR_EVENT_SQL_FAIL_GET_EVENT = 0x8E090103;
    public static final int ERR_EVENT_SQL_FAIL_ADD_EVENT = 0x8E090104;
    public static final int ERR_EVENT_SQL_FAIL_DELETE_EVENT = 0x8E090105;
    public static final int ERR_EVENT_SQL_FAIL_GET_EVENT_TYPE = 0x8E090106;
    public static final int ERR_EVENT_SQL_FAIL_ADD_EVENT_COMMENT = 0x8E090107;
    public static final int ERR_EVENT_SQL_FAIL_GET_EVENT_COUNT = 0x8E090108;
    public static final int ERR_EVENT_SQL_FAIL_GET_EVENT_COMMENT = 0x8E090109;
    public static final int ERR_EVENT_SQL_FAIL_DECREASE_EVENT_SEVERITY = 0x8E09010C;
    public static final int ERR_EVENT_SQL_FAIL_GET_EVENT_ID_VALUE = 0x8E09010D;
    public static final int ERR_EVENT_SQL_FAIL_SET_EVENT_ID_VALUE = 0x8E09010E;

    /**
     * SDK event codes fill 0x0201 to 0x0209. The notification codes that follow continue at
     * 0x0210, so by value they lie in the same 0x02xx run.
     */
    public static final int ERR_EVENT_SDK_INVALID_ENTITY_ID_WHEN_DEFINE = 0x8E090201;
    public static final int ERR_EVENT_SDK_INVALID_ARGUMENTS_WHEN_DEFINE = 0x8E090202;
    public static final int ERR_EVENT_SDK_INVALID_EVENT_ID_WHEN_UPDATE = 0x8E090203;
    public static final int ERR_EVENT_SDK_INVALID_ARGUMENTS_WHEN_UPDATE = 0x8E090204;
    public static final int ERR_EVENT_SDK_INVALID_EVENTID_WHEN_ENABLE = 0x8E090205;
    public static final int ERR_EVENT_SDK_INVALID_ENTITY_ID_WHEN_ENUMERATE = 0x8E090206;
    public static final int ERR_EVENT_SDK_INVALID_EVENTID_WHEN_QUERY = 0x8E090207;
    public static final int ERR_EVENT_SDK_INVALID_EVENTID_WHEN_REMOVE = 0x8E090208;
    public static final int ERR_EVENT_SDK_INVALID_ARGUMENTS_WHEN_SUBSCRIBE = 0x8E090209;

    /**
     * Notification SDK Error code
     */
    public static final int ERR_NOTIFICATION_ENTITY_DOES_NOT_SUPPORT = 0x8E090210;
    public static final int ERR_NOTIFICATION_INVALID_ID = 0x8E090211;
    /**
     * These two codes carry event names but take 0x0212 and 0x0213, directly after the
     * notification codes.
     */
    public static final int ERR_EVENT_INVALID_DESTINATION_ID = 0x8E090212;
    public static final int ERR_EVENT_INVALID_IP_OR_HOST_NAME = 0x8E090213;

    /**
     * Power management
     */
    public static final int ERR_PL_NULL_TYPE = 0x8E0C0301;
    public static final int ERR_PL_LONG_NAME = 0x8E0C0302;
    public static final int ERR_PL_ILL_TYPE = 0x8E0C0303;
    public static final int ERR_PL_ILL_STATE = 0x8E0C0304;
    public static final int ERR_PL_MIS_ENTITY_ID = 0x8E0C0305;
    public static final int ERR_PL_NULL_DAY_ENTRY = 0x8E0C0306;
    public static final int ERR_PL_ILL_DAY_ENTRY = 0x8E0C0307;
    public static final int ERR_PL_DUP_DAY_ENTRY = 0x8E0C0308;
    public static final int ERR_PL_NULL_INFO_ENTRY = 0x8E0C0309;
    public static final int ERR_PL_ILL_PRIORITY = 0x8E0C030A;
    public static final int ERR_PL_ILL_THRESHOLD = 0x8E0C030B;
    public static final int ERR_PL_ILL_INFO_LEN = 0x8E0C030C;
    public static final int ERR_PL_ILL_INFO_ID = 0x8E0C030D;
    public static final int ERR_PL_ILL_INFO_VALUE = 0x8E0C030E;
    public static final int ERR_PL_ILL_ID = 0x8E0C030F;
    public static final int ERR_PL_ILL_HOUR = 0x8E0C0310;
    public static final int ERR_PL_ILL_START_HOUR = 0x8E0C0311;
    public static final int ERR_PL_ILL_END_HOUR = 0x8E0C0312;
    public static final int ERR_PL_ILL_HOUR_SEQ = 0x8E0C0313;
    public static final int ERR_PL_ILL_START_TIME = 0x8E0C0314;
    public static final int ERR_PL_ILL_END_TIME = 0x8E0C0315;
    public static final int ERR_PL_ILL_ENTITY_ID = 0x8E0C0316;
    public static final int ERR_PL_NULL_WINDOW = 0x8E0C0317;
    public static final int ERR_PL_ILL_WINDOW = 0x8E0C0318;
    public static final int ERR_PL_EMPTY_NAME = 0x8E0C0319;
    /**
     * The hex sequence jumps from 0x0319 to 0x0320, so 0x031A to 0x031F are not used in this
     * block.
     */
    public static final int ERR_PL_NOT_SUPPORTED = 0x8E0C0320;
    /**
     * ERR_PC_NOT_SUPPORTED lies in the same 0x8E0C03xx run as the ERR_PL_ codes, despite its
     * different prefix.
     */
    public static final int ERR_PC_NOT_SUPPORTED = 0x8E0C0321;
    public static final int ERR_PL_ILL_SCHEDULE_TIME = 0x8E0C0322;
    public static final int ERR_PL_ILL_TASK_ID = 0x8E0C0323;

    //LUS
    public static final int ERR_LUS_FAIL_ADD_TASK = 0x8E300101;
    /**
     * LUS codes use the 0x8E30 upper half, with low halves starting at 0x0101.
     */
    public static final int ERR_LUS_FAIL_ADD_TASK_INFO = 0x8E300102;
    public static final int ERR_LUS_FAIL_DEL_TASK = 0x8E300103;
    public static final int ERR_LUS_FAIL_GET = 0x8E300103;

    /**
     * License Management
     */
    public static final int ERR_LIC_NOT_INSTALLED = 0x8E0BFF01;
    /**
     * License codes in the 0xFFxx low range run from 0xFF01 to 0xFF0A, with 0xFF06 and 0xFF07 not
     * used.
     */
    public static final int ERR_LIC_XML_BUILDER = 0x8E0BFF02;
    public static final int ERR_LIC_XML_PARSE = 0x8E0BFF03;
    public static final int ERR_LIC_NOT_COMPLY_SCHEMA = 0x8E0BFF04;
    public static final int ERR_LIC_EXPIRED = 0x8E0BFF05;
    public static final int ERR_LIC_IO_SAVE = 0x8E0BFF08;
    public static final int ERR_LIC_IO_PARSE = 0x8E0BFF09;
    public static final int ERR_LIC_CHECK_FAILURE = 0x8E0BFF0A;
    /**
     * The SQL and node-limit license codes switch to the 0x01xx low range, 0x0101 to 0x0105, under
     * the same 0x8E0B upper half.
     */
    public static final int ERR_LIC_SQL_ACTIVATE = 0x8E0B0101;
    public static final int ERR_LIC_SQL_DEACTIVATE = 0x8E0B0102;
    public static final int ERR_LIC_SQL_REMOVE = 0x8E0B0103;
    public static final int ERR_LIC_SQL_SAVE = 0x8E0B0104;
    public static final int ERR_LIC_NODE_LIMIT_EXCEEDED = 0x8E0B0105;

    /**
     * User Management
     */
    public static final int ERR_INVALID_USER_PWD = 0x8E0D0001;
    /**
     * User management codes fill 0x8E0D0001 to 0x8E0D0017 without gaps, mixing validation,
     * duplicate and DB failures in one run.
     */
    public static final int ERR_DB_ERROR_SET_USER_PWD = 0x8E0D0002;
    public static final int ERR_USER_EMPTY_NAME = 0x8E0D0003;
    public static final int ERR_USER_INVALID_TYPE = 0x8E0D0004;
    public static final int ERR_USER_EMPTY_PWD = 0x8E0D0005;
    public static final int ERR_USER_NAME_EXISTS = 0x8E0D0006;
    public static final int ERR_DB_ERROR_CREATE_USER = 0x8E0D0007;
    public static final int ERR_DB_ERROR_REMOVE_USER = 0x8E0D0008;
    public static final int ERR_DB_ERROR_UPDATE_USER = 0x8E0D0009;
    public static final int ERR_USER_INVALID_NAME = 0x8E0D000A;
    public static final int ERR_USER_INVALID_DOMAIN = 0x8E0D000B;
    public static final int ERR_DB_ADD_INSTANCE = 0x8E0D000C;
    public static final int ERR_DB_UPDATE_INSTANCE = 0x8E0D000D;
    public static final int ERR_DB_DELETE_INSTANCE = 0x8E0D000E;
    public static final int ERR_DB_GET_INSTANCES = 0x8E0D000F;
    public static final int ERR_INVALID_INSTANCE_DATA = 0x8E0D0010;
    public static final int ERR_DUP_INSTANCE_DATA = 0x8E0D0011;
    public static final int ERR_USER_MISSING_LDAP = 0x8E0D0012;
    public static final int ERR_USER_INVALID_ROLE = 0x8E0D0013;
    public static final int ERR_DUPLICATED_SEL_RULE = 0x8E0D0014;
    public static final int ERR_DUP_CUSTOM_ATTRIBUTE = 0x8E0D0015;
    public static final int ERR_DUP_BUILT_IN_ATTRIBUTE = 0x8E0D0016;
    public static final int ERR_DB_ERROR_SAVE_CEF_CONFIG = 0x8E0D0017;

    /**
     * Firmware Update task error code
     */
    public static final int ERR_NO_DEVICE_IN_FIRMWARE_TASK = 0x8E0E0001;
    public static final int ERR_BEFORE_TIME_FIRMWARE_TASK = 0x8E0E0002;
    public static final int ERR_DIFF_MODEL_FIRMWARE_TASK = 0x8E0E0003;
    public static final int ERR_FIRMWARE_TASK_IN_PROGRESS = 0x8E0E0004;
    public static final int ERR_ONLY_ONE_DEVICE_TO_GET_CONF = 0x8E0E0005;
    public static final int ERR_DIFF_BIOS_VERSION_TASK = 0x8E0E0006;

    /**
     * The import and server photo codes continue the firmware task run without a break, from
     * 0x0007 to 0x000D under 0x8E0E.
     */
    public static final int ERR_IMPORT_NO_TASK_ID = 0x8E0E0007;
    public static final int ERR_IMPORT_TASK_IS_RUNNING = 0x8E0E0008;
    public static final int ERR_IMPORT_EXCEL_TOO_MANY_ROWS = 0x8E0E0009;
    public static final int ERR_SET_SERVER_PHOTO_INVALID_MODEL = 0x8E0E000A;
    public static final int ERR_SET_SERVER_PHOTO_TOO_LARGE = 0x8E0E000B;
    public static final int ERR_IMPORT_CANNOT_IDENTIFY = 0x8E0E000C;
    public static final int ERR_IMPORT_CANNOT_DISTINGUISH_MULTIPLE = 0x8E0E000D;

    /**
     * Health check errors
     */
    public static final int ERR_HEALTH_NOT_SUPPORTED = 0x8E400001;

    /**
     * Engine errors
     */
    public static final int ERR_DETECT_OS_KNOWN = 0x8E410001;
    /**
     * Health, engine and projection codes each take their own upper half (0x8E40, 0x8E41 and
     * 0x8E42), and each counts from low half 0x0001.
     */
    public static final int ERR_DETECT_OS_CONN_FAILED = 0x8E410002;
    public static final int ERR_DETECT_OS_AUTH_FAILED = 0x8E410003;
    public static final int ERR_DETECT_OS_TIMEOUT = 0x8E410004;

    /**
     * Projection Engine Error Codes
     */
    public static final int ERR_NO_PROJECTION = 0x8E420001;
    public static final int ERR_NO_PUE = 0x8E420002;
    public static final int ERR_NO_CEF = 0x8E420003;

}
