/*
 * Records one login session: its source address, a timestamp, and whether it is the current
 * session. All three are set once in the constructor and then only read through getters.
 */
package com.intel.console.server.bean.login;

import com.intel.console.server.bean.BaseBean;

import java.util.Date;

public class UserLoginSession extends BaseBean {
    private static final long serialVersionUID = 6275860236370821620L;

    private final String ip;

    /**
     * The reference is final, but getTs returns this same Date object, so callers can still change
     * its time.
     */
    private final Date ts;

    private final boolean current;

    public UserLoginSession(final String ip, final Date ts, final boolean current) {
        this.ip = ip;
        this.ts = ts;
        this.current = current;
    }

    public String getIp() {
        return ip;
    }

    public Date getTs() {
        return ts;
    }

    public boolean isCurrent() {
        return current;
    }
}
