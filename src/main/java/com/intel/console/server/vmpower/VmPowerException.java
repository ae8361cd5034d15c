/*
 * A checked console exception that the power-monitor wrapper uses to report remote call failures.
 * getExternalMessage returns null, so it supplies no separate external text.
 */
package com.intel.console.server.vmpower;

import com.intel.console.server.exception.ConsoleException;

public class VmPowerException extends ConsoleException {
    private static final long serialVersionUID = 3659675516234301303L;
    
    public VmPowerException(String format, Throwable throwable) {
        super(format, throwable);
    }

    public VmPowerException(String message) {
        super(message);
    }

    @Override
    public String getExternalMessage() {
        return null;
    }
}
