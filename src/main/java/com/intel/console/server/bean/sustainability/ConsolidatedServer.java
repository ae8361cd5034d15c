/*
 * Describes one server in a consolidation request by its active idle power and its datacenter and
 * room ids.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;

public class ConsolidatedServer extends BaseBean {

    private static final long serialVersionUID = 6808793461606771216L;

    /**
     * A plain int with no unit or range check; it stays 0 when unset.
     */
    private int activeIdlePower;

    private int dcId;

    private int roomId;

    public int getActiveIdlePower() {
        return activeIdlePower;
    }

    public void setActiveIdlePower(int activeIdlePower) {
        this.activeIdlePower = activeIdlePower;
    }

    public int getDcId() {
        return dcId;
    }

    public void setDcId(int dcId) {
        this.dcId = dcId;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

}
