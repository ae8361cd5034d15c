/*
 * Carries two string parameters, a basis and a failure type, through plain getters and setters
 * that store values with no checks or defaults.
 */
package com.intel.console.server.bean.failureIndicator;

import com.intel.console.server.bean.BaseBean;

public class FailureIndicatorRequest extends BaseBean {
    private static final long serialVersionUID = -5779654055902174775L;

    /**
     * No access modifier, so classes in this package can also read and write these fields
     * directly.
     */
    String basedOn;

    String failureType;

    public String getBasedOn() {
        return basedOn;
    }

    public void setBasedOn(final String basedOn) {
        this.basedOn = basedOn;
    }

    public String getFailureType() {
        return failureType;
    }

    public void setFailureType(final String failureType) {
        this.failureType = failureType;
    }
}
