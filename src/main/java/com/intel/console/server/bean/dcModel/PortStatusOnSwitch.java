/*
 * Groups the PortStatus entries of one switch under its id. The ports array is stored and returned
 * by reference, and it is null after the no-argument constructor until setPorts is called.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class PortStatusOnSwitch extends BaseBean{

    private static final long serialVersionUID = -74703703343075983L;

    private int switchId;
    private PortStatus[] ports;

    public PortStatusOnSwitch(){

    }

    public PortStatusOnSwitch(int switchId, PortStatus[] ports) {
        this.switchId = switchId;
        this.ports = ports;
    }

    public int getSwitchId() {
        return switchId;
    }

    public void setSwitchId(int switchId) {
        this.switchId = switchId;
    }

    public PortStatus[] getPorts() {
        return ports;
    }

    public void setPorts(PortStatus[] ports) {
        this.ports = ports;
    }
}
