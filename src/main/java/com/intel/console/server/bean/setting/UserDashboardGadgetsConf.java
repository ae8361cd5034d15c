/*
 * Carries one user's dashboard gadget setup: the target datacenter id, the gadget ids, the
 * datacenters on offer and a flag for the default setting, with plain accessors and no logic.
 */
package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

public class UserDashboardGadgetsConf extends BaseBean {
    private static final long serialVersionUID = 5731049729766472786L;
    private int targetDatacenterId;
    /**
     * Gadget ids as a raw int array that is not copied; order and duplicates are kept exactly as
     * set.
     */
    private int[] gadgets;
    private DatacenterInfo[] datacenters;
    /**
     * The underscore in the name carries into the accessors isDefault_setting and
     * setDefault_setting, so any bean-property mapping sees it as default_setting.
     */
    private boolean default_setting;

    public int getTargetDatacenterId() {
        return targetDatacenterId;
    }

    public void setTargetDatacenterId(int targetDatacenterId) {
        this.targetDatacenterId = targetDatacenterId;
    }

    public int[] getGadgets() {
        return gadgets;
    }

    public void setGadgets(int[] gadgets) {
        this.gadgets = gadgets;
    }

    public DatacenterInfo[] getDatacenters() {
        return datacenters;
    }

    public void setDatacenters(DatacenterInfo[] datacenters) {
        this.datacenters = datacenters;
    }

    public boolean isDefault_setting() {
        return default_setting;
    }

    public void setDefault_setting(boolean default_setting) {
        this.default_setting = default_setting;
    }
}
