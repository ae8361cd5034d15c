/*
 * Describes one switch port with a string index, name, status and description, plus optional
 * utilization, connected devices and duplex text. The three constructors set growing subsets of
 * these fields, and any field a shorter constructor skips stays null. There is no no-argument
 * constructor, so every instance is built through one of the three.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

import java.util.List;

public class PortStatus extends BaseBean{

    private static final long serialVersionUID = 7644055799086696854L;

    private String index;
    private String name;
    private String status;
    private String desc;
    private String utilization;
    private List<ConnectedDevice> connectedDevices;
    private String duplex;

    public PortStatus(String index, String name, String status, String desc) {
        this.index = index;
        this.name = name;
        this.status = status;
        this.desc = desc;
    }

    public PortStatus(String index, String name, String status, String desc, String utilization, List<ConnectedDevice> connectedDevices) {
        this.index = index;
        this.name = name;
        this.status = status;
        this.desc = desc;
        this.utilization = utilization;
        this.connectedDevices = connectedDevices;
    }

    /**
     * The duplex argument is reformatted to a capitalized word followed by " duplex", so "FULL"
     * becomes "Full duplex" and "half" becomes "Half duplex". The argument must be non-null and at
     * least one character long: substring(0,1) throws on an empty string, and a null throws
     * NullPointerException.
     */
    public PortStatus(String index, String name, String status, String desc, String utilization, List<ConnectedDevice> connectedDevices, String duplex) {
        this.index = index;
        this.name = name;
        this.status = status;
        this.desc = desc;
        this.utilization = utilization;
        this.connectedDevices = connectedDevices;
        this.duplex = duplex.substring(0,1).toUpperCase() + duplex.substring(1).toLowerCase() + " duplex";
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUtilization() {
        return utilization;
    }

    public void setUtilization(String utilization) {
        this.utilization = utilization;
    }

    public List<ConnectedDevice> getConnectedDevices() {
        return connectedDevices;
    }

    public void setConnectedDevices(List<ConnectedDevice> connectedDevices) {
        this.connectedDevices = connectedDevices;
    }

    public String getDuplex() {
        return duplex;
    }

    /**
     * Stores the value as given, without the formatting that the seven-argument constructor
     * applies.
     */
    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }
}
