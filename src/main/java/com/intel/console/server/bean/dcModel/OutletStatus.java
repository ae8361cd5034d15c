/*
 * Pairs an outlet id with a status id as two plain ints. The no-argument constructor leaves both
 * at 0, the two-argument constructor sets both, and the setters can change either afterwards.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class OutletStatus extends BaseBean{

    private static final long serialVersionUID = -2016578843279754201L;

    private int outletId;
    private int statusId;

    public OutletStatus(){
    }

    public OutletStatus(int outletId, int statusId){
        this.outletId = outletId;
        this.statusId = statusId;
    }

    public int getOutletId() {
        return outletId;
    }

    public void setOutletId(int outletId) {
        this.outletId = outletId;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }
}
