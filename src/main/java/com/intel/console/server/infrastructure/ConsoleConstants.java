/*
 * Shared integer and string constants for the server: special entity ids that stand for "all"
 * scopes, a marker for an invalid id, task status codes and a date pattern.
 */
package com.intel.console.server.infrastructure;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * This class defines constants used in DCM server.
 */
public class ConsoleConstants {
    public static final int ALL_ROOT_ENTITY_ID = -3;

    public static final int ALL_LOGICAL_GROUP_ID = -2;

    public static final int ALL_MANAGED_DEVICE_ID = -1;

    /**
     * This and ALL_DATA_CENTER_ID are both 0, so code that gets a bare 0 must know from context
     * which one is meant.
     */
    public static final int ALL_FREE_DEVICE_ID = 0;


    public static final int ALL_DATA_CENTER_ID = 0;

    public static final int FIRST_ENTITY_ID = 2;

    @Deprecated
    public static final int ERR_RESPONSE_CODE = -1;

    public static final int ILLEGAL_ID = -10000;

    /**
     * Task status codes run from 0 to 4.
     */
    public static final int TASK_STATUS_READY = 0;
    public static final int TASK_STATUS_ONGOING = 1;
    public static final int TASK_STATUS_FINISHED = 2;
    public static final int TASK_STATUS_STOPPED = 3;
    public static final int TASK_STATUS_ERROR = 4;

    public static final int ANY_SLOT_AVAILABLE = -1;
    
    public final static String ALL_DATA_CENTER_TYPE = "ALL_DATA_CENTER";

    public final static String ALL_MANAGED_DEVICE_TYPE = "ALL_MANAGED_DEVICE_TYPE";

    /**
     * The Z is a quoted literal, not a zone offset, and H does not pad the hour, so times print
     * like T9:05:07Z.
     */
    public static String DATE_FORMAT = "yyyy-MM-dd'T'H:mm:ss'Z'";
    static {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
}
