/*
 * Wraps one boolean flag saying whether the IPMI tool is available. With no no-arg constructor, an
 * instance must be created with the flag.
 */
package com.intel.console.server.bean.diagnosis;

import com.intel.console.server.bean.BaseBean;

public class IpmiToolInfo extends BaseBean {

    private static final long serialVersionUID = 591041071814882791L;

    /**
     * Package-private rather than private, so classes in the same package can read or write it
     * directly, bypassing the accessors.
     */
    boolean isIpmiToolAvailable;

    public IpmiToolInfo(boolean isIpmiToolAvailable)
    {
        this.isIpmiToolAvailable = isIpmiToolAvailable;
    }

    public boolean isIpmiToolAvailable() {
        return isIpmiToolAvailable;
    }

    public void setIpmiToolAvailable(boolean ipmiToolAvailable) {
        isIpmiToolAvailable = ipmiToolAvailable;
    }
}
