/*
 * Wraps an array of EPRTaskInfo entries together with a boolean flag; the array is stored and
 * returned as the same reference.
 */
package com.intel.console.server.bean.policyControl;

import com.intel.console.server.bean.BaseBean;

public class EPRTaskList extends BaseBean implements  Cloneable{
	private static final long serialVersionUID = -2040369828543671313L;
	private EPRTaskInfo[] eprTaskList;
    /**
     * Package-private with no initializer, so it starts false, and neither constructor sets it.
     */
    boolean eprDisabled;

    public EPRTaskList(){

    }
    public EPRTaskList(EPRTaskInfo[] eprTaskList) {
        this.eprTaskList = eprTaskList;
    }

    public EPRTaskInfo[] getEprTaskList() {
        return eprTaskList;
    }

    public void setEprTaskList(EPRTaskInfo[] eprTaskList) {
        this.eprTaskList = eprTaskList;
    }

    public boolean getEprDisabled() {
        return eprDisabled;
    }

    public void setEprDisabled(boolean eprDisabled) {
        this.eprDisabled = eprDisabled;
    }
}
