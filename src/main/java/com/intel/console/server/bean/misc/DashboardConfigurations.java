/*
 * Groups an array of dashboard configuration entries with an int type and a selected entity id.
 * Setters store values as given, and the array reference is kept rather than copied.
 */
package com.intel.console.server.bean.misc;

import com.intel.console.server.bean.BaseBean;

public class DashboardConfigurations extends BaseBean {
    private static final long serialVersionUID = -7630268118404692395L;

    private DashboardConfigurationData[] datas;

    private int type;

    /**
     * Primitive int, so a selection that was never set reads as 0 rather than null.
     */
    private int selectedEntityId;

    public DashboardConfigurationData[] getDatas() {
        return datas;
    }

    public void setDatas(final DashboardConfigurationData[] datas) {
        this.datas = datas;
    }

    public int getType() {
        return type;
    }

    public void setType(final int type) {
        this.type = type;
    }

    public int getSelectedEntityId() {
        return selectedEntityId;
    }

    public void setSelectedEntityId(final int selectedEntityId) {
        this.selectedEntityId = selectedEntityId;
    }
}
