/*
 * Reports high availability state as three boxed flags plus the passive instance's address and
 * status strings. Setters store values as given, so a flag that is never set reads back as null
 * rather than false.
 */
package com.intel.console.server.bean.ha;

import com.intel.console.server.bean.BaseBean;

/**
 * Provides bean for high availability status.
 */
public class HaStatus extends BaseBean {
    private static final long serialVersionUID = 5622171602404123064L;

    /**
     * Kept apart from haEnabled, so availability and enablement are set and read independently.
     */
    private Boolean haAvailable;

    private Boolean haEnabled; // ha is enabled

    /**
     * Boxed like the other flags, so callers that unbox it must handle null when it was never set.
     */
    private Boolean keyProvisioned;

    private String passiveInstanceIP; // IP address of the passive instance

    private String passiveInstanceStatus; // status of the passive instance

    public Boolean getKeyProvisioned() {
        return keyProvisioned;
    }

    public void setKeyProvisioned(final Boolean keyProvisioned) {
        this.keyProvisioned = keyProvisioned;
    }

    public Boolean getHaEnabled() {
        return haEnabled;
    }

    public void setHaEnabled(final Boolean haEnabled) {
        this.haEnabled = haEnabled;
    }

    public String getPassiveInstanceIP() {
        return passiveInstanceIP;
    }

    public void setPassiveInstanceIP(final String pasiveInstanceIP) {
        this.passiveInstanceIP = pasiveInstanceIP;
    }

    public String getPassiveInstanceStatus() {
        return passiveInstanceStatus;
    }

    public void setPassiveInstanceStatus(final String pasiveInstStatus) {
        passiveInstanceStatus = pasiveInstStatus;
    }

    public Boolean getHaAvailable() {
        return haAvailable;
    }

    public void setHaAvailable(final Boolean haAvailable) {
        this.haAvailable = haAvailable;
    }

}
