/*
 * Maps long SDK error codes to a message resource key and an int console error code through a
 * fixed table of ErrorCodeMsgEntry rows. getResourceKey and getConsoleErrorCode each scan the
 * table on their own from the top and stop at the first row whose sdkErrorCode matches. For a code
 * listed more than once, only the earliest row counts. Codes not in the table fall back to
 * GENERIC_ERROR_CODE_KEY and to a fixed default console code respectively.
 */
package com.intel.console.server.infrastructure;

public class ErrorCodeMsg {

    /**
     * Resource key that getResourceKey returns for any code absent from the table.
     */
    public static final String GENERIC_ERROR_CODE_KEY = "generic_error";

    /**
     * Rows built with only a code and a key carry ConsoleErrorCode.ERR_SDK as their console code.
     * Row order matters only for codes that repeat.
     */
    private static final ErrorCodeMsgEntry[] map = new ErrorCodeMsgEntry[]{
        new ErrorCodeMsgEntry(0x8f0a2000L, -1911815402, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f030201L,"ec_entity_already_managed"),
        new ErrorCodeMsgEntry(0x8f0a0700L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a1800L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a5300L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a0800L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a0300L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a0400L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a0401L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a0502L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a0600L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a0c00L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a2400L, -1912471551, "pl_invalid_id"),
        new ErrorCodeMsgEntry(0x8f0a1300L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a3000L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a2d00L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a2d00L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a2e00L, -1912012271, "ec_invalid_event_notification_id"),
        new ErrorCodeMsgEntry(0x8f0a2f00L, -1912012271, "ec_invalid_event_notification_id"),
        new ErrorCodeMsgEntry(0x8f011001L,"ec_fail_communicate_device"),
        new ErrorCodeMsgEntry(0x8f011003L,"ec_fail_certificate_not_verifiable"),
        new ErrorCodeMsgEntry(0x8f011004L,"ec_fail_wrong_username_password"),
        new ErrorCodeMsgEntry(0x8f011005L,"ec_fail_insufficient_resources"),
        new ErrorCodeMsgEntry(0x8f0a0000L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a2800L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f0a2900L, -1912471551, "ec_invalid_entity_id"),
        new ErrorCodeMsgEntry(0x8f012801L,"ec_fail_communicate_device"),
        new ErrorCodeMsgEntry(0x8f012901L,"ec_fail_communicate_device"),
        new ErrorCodeMsgEntry(0x8f152801L,"Device_Power_On_Operation_Fail"),
        new ErrorCodeMsgEntry(0x8f152901L,"Device_Power_Off_Operation_Fail"),
        new ErrorCodeMsgEntry(0x8f121900L, -1908408319, "Device_Health_Not_Supported"),
        new ErrorCodeMsgEntry(0x8f011a01L,"ec_fail_communicate_device"),
        new ErrorCodeMsgEntry(0x8f011b01L,"ec_fail_communicate_device")
    };

    /**
     * Linear scan over the rows; for example, 0x8f011004L yields ec_fail_wrong_username_password.
     */
    public static String getResourceKey(long errorCode) {
        String key = GENERIC_ERROR_CODE_KEY;
        for (ErrorCodeMsgEntry entry: map) {
            if (entry.sdkErrorCode == errorCode) {
                key = entry.key;
                break;
            }
        }
        return key;
    }

    public static int getConsoleErrorCode(long errorCode) {
        // Default used when no row matches, so callers get a value rather than an exception.
        int consoleErrorCode = -1912471552;
        for (ErrorCodeMsgEntry entry: map) {
            if (entry.sdkErrorCode == errorCode) {
                // For 0x8f011001L this picks ConsoleErrorCode.ERR_SDK, since that row was built
                // with the two-argument constructor.
                consoleErrorCode = entry.consoleErrorCode;
                break;
            }
        }
        return consoleErrorCode;
    }

}
