/*
 * Groups the OutletStatus entries of one PDU under its id. The array passed to the constructor or
 * setter is stored as is, without a copy. It stays null after the no-argument constructor.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class OutletStatusOnPDU extends BaseBean{

    private static final long serialVersionUID = 1233137057816835380L;

    private int pduId;
    private OutletStatus[] outlet;

    public OutletStatusOnPDU(){

    }

    public OutletStatusOnPDU(int pduId, OutletStatus[] outlet){
        this.pduId = pduId;
        this.outlet = outlet;
    }

    public int getPduId() {
        return pduId;
    }

    public void setPduId(int pduId) {
        this.pduId = pduId;
    }

    public OutletStatus[] getOutlet() {
        return outlet;
    }

    public void setOutlet(OutletStatus[] outlet) {
        this.outlet = outlet;
    }
}
