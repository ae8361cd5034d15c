/*
 * Holds the identity and addressing details of one blade, such as service tag, slot, network
 * addresses, names and serial number, for JSON transfer. An instance is either built empty or
 * copied field by field from a plugin BladeInfo object.
 */
package com.intel.console.server.bean.dcModel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.intel.console.server.bean.BaseBean;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;

/**
 * Jackson detects properties from fields of any visibility and ignores getters for detection, so
 * JSON keys follow the field names, for example IPAddress and MACAddress, rather than names
 * derived from the accessors.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
public class BladeInfoBean extends BaseBean
{
    private static final long serialVersionUID = 3966644503211745362L;
    //service Tag
    private String serviceTag;
    private String generation;
    private String slotName;
    //IP address
    private String IPAddress;
    //MAC address
    private String MACAddress;
    //model
    private String model;
    //host name
    private String hostName;
    //DNS name
    private String dnsName;
    //master slot number
    private int masterSlotNumber;
    //slot number
    private Integer[] slotNumber;
    //distinguished name
    private String distinguishedName;
    //serial number
    private String serialNumber;

    /**
     * Leaves every field at null or 0, giving Jackson and other callers a blank instance to fill.
     */
    public BladeInfoBean() {

    }

    /**
     * Copies the public fields of bladeInfo one by one; a null argument throws
     * NullPointerException on the first read. The slotNumber array is shared with the source, not
     * cloned, so later changes to its elements show in both.
     */
    public BladeInfoBean(BladeInfo bladeInfo) {
        this.serviceTag = bladeInfo.serviceTag;
        this.generation = bladeInfo.generation;
        this.slotName = bladeInfo.slotName;
        this.IPAddress = bladeInfo.IPAddress;
        this.MACAddress = bladeInfo.MACAddress;
        this.model = bladeInfo.model;
        this.hostName = bladeInfo.hostName;
        this.dnsName = bladeInfo.dnsName;
        this.masterSlotNumber = bladeInfo.masterSlotNumber;
        this.slotNumber = bladeInfo.slotNumber;
        this.distinguishedName = bladeInfo.distinguishedName;
        this.serialNumber = bladeInfo.serialNumber;
    }

    public String getServiceTag() {
        return serviceTag;
    }

    public void setServiceTag(String serviceTag) {
        this.serviceTag = serviceTag;
    }

    public String getGeneration() {
        return generation;
    }

    public void setGeneration(String generation) {
        this.generation = generation;
    }

    public String getSlotName() {
        return slotName;
    }

    public void setSlotName(String slotName) {
        this.slotName = slotName;
    }

    public String getIPAddress() {
        return IPAddress;
    }

    public void setIPAddress(String IPAddress) {
        this.IPAddress = IPAddress;
    }

    public String getMACAddress() {
        return MACAddress;
    }

    public void setMACAddress(String MACAddress) {
        this.MACAddress = MACAddress;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getDnsName() {
        return dnsName;
    }

    public void setDnsName(String dnsName) {
        this.dnsName = dnsName;
    }

    public int getMasterSlotNumber() {
        return masterSlotNumber;
    }

    public void setMasterSlotNumber(int masterSlotNumber) {
        this.masterSlotNumber = masterSlotNumber;
    }

    /**
     * Returns the stored Integer array itself; its elements are boxed and may be null.
     */
    public Integer[] getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(Integer[] slotNumber) {
        this.slotNumber = slotNumber;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }


}
