/*
 * Holds one row of the error table with final fields: the SDK code it matches, its message key,
 * and a console code that defaults to ConsoleErrorCode.ERR_SDK under the two-argument constructor.
 */
package com.intel.console.server.infrastructure;

class ErrorCodeMsgEntry {

    public final long sdkErrorCode;
    public final String key;
    public final int consoleErrorCode;

    public ErrorCodeMsgEntry(long ec, String msgKey) {
        this.sdkErrorCode = ec;
        this.key = msgKey;
        this.consoleErrorCode = ConsoleErrorCode.ERR_SDK;
    }

    public ErrorCodeMsgEntry(long ec, int ce, String msgKey) {
        this.sdkErrorCode = ec;
        this.key = msgKey;
        this.consoleErrorCode = ce;
    }
}
