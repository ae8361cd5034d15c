package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.dcModeling.NewlyAddedDeviceDetails;
import com.intel.console.server.infrastructure.security.AntiXSSIt;
import com.intel.dcm.intf.plugin.helpers.Vendor;

import java.util.Date;

/**
 * device discovery task info bean
 */
public class DiscoveryTaskInfo extends BaseBean implements Cloneable {

    private static final long serialVersionUID = -8141599343093490770L;
    private int taskId;
    private java.util.Date create_date;
    private java.util.Date begin_date;
    private String startIp;
    private String endIp;
    private String netMask;
    private String note;
    private int requestCount;
    private int responseCount;
    private int progress;
    private String protocolType;
    /**
     * The starting value of elapsed is 100 rather than zero until setElapsed is called.
     */
    private long elapsed = 100;
    private int discoveredCount;
    private int newAddedCount;
    private NewlyAddedDeviceDetails[] newAddedDeviceDetails;
    private Integer[] addedDevices;
    private boolean isRunning = false;
    private boolean isCancelled = false;
    private PropertyBean[] protocolInfo;
    private int intervalType;
    private boolean isCpuTelemetryCap;

    /**
     * In case there are N IP addresses to be rediscovered, If <CODE>type == 0</CODE>, the IP
     * list is constructed by attributes <CODE>startIp</CODE>, <CODE>
     * endIp</CODE> and <CODE>netMask</CODE>. If <CODE>type == 1</CODE>, the IP list is specified by
     * N IP addresses into array <CODE>ips</CODE>.
     * <p>
     * We currently have 2 types of discovery, one is by IP address range and the other is by specific IP,
     * so we will use type member variable to show the difference. (0:IP address range; 1:specific IP)
     */
    private int type;
    private String[] ips;

    /**
     * Constructor
     */
    public DiscoveryTaskInfo() {
        // The no-argument constructor defaults to range discovery; the IP and mask fields stay
        // null until they are set.
        this.type = 0;
    }

    /**
     * Constructor
     *
     * @param startIp      startIp
     * @param endIp        endIp
     * @param netMask      netMask
     * @param protocolType protocolType
     * @param protocolInfo protocolInfo
     */
    public DiscoveryTaskInfo(String startIp, String endIp,
             String netMask, String protocolType,
             PropertyBean[] protocolInfo) {
        this.startIp = startIp;
        this.endIp = endIp;
        this.netMask = netMask;
        this.protocolType = protocolType;
        this.protocolInfo = protocolInfo;
        this.type = 0;
    }

    /**
     * Constructor
     *
     * @param ips          N IP addresses to be rediscovered
     * @param protocolType protocolType
     * @param protocolInfo protocolInfo
     */
    public DiscoveryTaskInfo(String[] ips, String
            protocolType, PropertyBean[] protocolInfo) {
        this.protocolType = protocolType;
        this.protocolInfo = protocolInfo;
        this.ips = ips;
        // This is specific-IP discovery, so startIp, endIp and netMask are left null.
        this.type = 1;
    }

    /**
     * Get the task id.
     *
     * @return taskId.
     */
    public int getTaskId() {
        return taskId;
    }

    /**
     * Set the task id.
     *
     * @param taskId taskId.
     */
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    /**
     * Get the creation date.
     *
     * @return create date
     */
    public java.util.Date getCreate_date() {
        return create_date;
    }

    /**
     * Set the creation date.
     *
     * @param create_date create date
     */
    public void setCreate_date(java.util.Date create_date) {
        this.create_date = create_date;
    }

    /**
     * Get the start IP.
     *
     * @return the start IP
     */
    @AntiXSSIt
    public String getStartIp() {
        return startIp;
    }

    /**
     * Set the start IP.
     *
     * @param startIp The start IP
     */
    public void setStartIp(String startIp) {
        this.startIp = startIp;
    }

    /**
     * Get the end IP.
     *
     * @return the end IP
     */
    @AntiXSSIt
    public String getEndIp() {
        return endIp;
    }

    /**
     * Set the end IP.
     *
     * @param endIp The end IP
     */
    public void setEndIp(String endIp) {
        this.endIp = endIp;
    }

    /**
     * Get the net mask.
     *
     * @return the net mask
     */
    @AntiXSSIt
    public String getNetMask() {
        return netMask;
    }

    /**
     * Set the net mask.
     *
     * @param netMask The net mask
     */
    public void setNetMask(String netMask) {
        this.netMask = netMask;
    }

    /**
     * Get the note
     *
     * @return the note
     */
    @AntiXSSIt
    public String getNote() {
        return note;
    }

    /**
     * Set the note.
     *
     * @param note The note
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Get the request count
     *
     * @return the request count
     */
    public int getRequestCount() {
        return requestCount;
    }

    /**
     * Set the request count.
     *
     * @param requestCount The request count
     */
    public void setRequestCount(int requestCount) {
        this.requestCount = requestCount;
    }

    /**
     * Get the response count
     *
     * @return The response count
     */
    public int getResponseCount() {
        return responseCount;
    }

    /**
     * Set the response count.
     *
     * @param responseCount The response count
     */
    public void setResponseCount(int responseCount) {
        this.responseCount = responseCount;
        // Progress is a whole percentage from integer division, for example 37 responses of 120
        // requests gives 3700 / 120 = 30. While requestCount is still zero the progress is 0.
        setProgress(requestCount == 0 ? 0 : (int) ((responseCount * 100L) / requestCount));
    }

    /**
     * Get the progress
     *
     * @return The progress
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Set the progress.
     *
     * @param progress The progress
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Get the protocol type.
     *
     * @return The protocol type
     */
    @AntiXSSIt
    public String getProtocolType() {
        return protocolType;
    }

    /**
     * Set the protocol type.
     *
     * @param protocolType The protocol type
     */
    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    /**
     * Get the protocol info.
     *
     * @return The protocol info
     */
    public PropertyBean[] getProtocolInfo() {
        return protocolInfo;
    }

    /**
     * Set the protocol info.
     *
     * @param protocolInfo protocolInfo
     */
    public void setProtocolInfo(PropertyBean[] protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    /**
     * This is a shallow Object.clone. The clone shares the Date objects and every array, such as
     * ips, protocolInfo, addedDevices and newAddedDeviceDetails, with the original, so changing an
     * element in one is visible in the other.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Get the elapsed time.
     *
     * @return the elapsed time
     */
    public long getElapsed() {
        return elapsed;
    }

    /**
     * Set the elapsed time.
     *
     * @param elapsed The elapsed time
     */
    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * Get the discovered count.
     *
     * @return The discovered count
     */
    public int getDiscoveredCount() {
        return discoveredCount;
    }

    /**
     * Set the discovered count.
     *
     * @param discoveredCount The discovered count
     */
    public void setDiscoveredCount(int discoveredCount) {
        this.discoveredCount = discoveredCount;
    }

    /**
     * Get the begin date.
     *
     * @return the begin date
     */
    public java.util.Date getBegin_date() {
        return begin_date;
    }

    /**
     * Set the begin date.
     *
     * @param begin_date The begin date
     */
    public void setBegin_date(java.util.Date begin_date) {
        this.begin_date = begin_date;
    }

    /**
     * Check if the task is running.
     *
     * @return if the task is running
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Set the running status.
     *
     * @param isRunning running status
     */
    public void setRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    /**
     * Get the schedule type.
     *
     * @return The schedule type
     */
    public int getScheduleType() {
        return scheduleType;
    }

    /**
     * Set the schedule type.
     *
     * @param scheduleType The schedule type
     */
    public void setScheduleType(int scheduleType) {
        this.scheduleType = scheduleType;
    }

    /**
     * Get in-specific time.
     *
     * @return The in-specific time
     */
    public Date getSpecificTime() {
        return specificTime;
    }

    /**
     * Set in-specific time.
     *
     * @param specificTime The in-specific time
     */
    public void setSpecificTime(Date specificTime) {
        this.specificTime = specificTime;
    }

    /**
     * Get start date.
     *
     * @return The start date
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * Set start date.
     *
     * @param startDate The start date
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Get end date.
     *
     * @return end date
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Set the end date.
     *
     * @param endDate the end date
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Get the interval days.
     *
     * @return the interval days
     */
    public int getIntervalDays() {
        return intervalDays;
    }

    /**
     * Set the interval days.
     *
     * @param intervalDays The interval days
     */
    public void setIntervalDays(int intervalDays) {
        this.intervalDays = intervalDays;
    }

    /**
     * Get the interval type.
     *
     * @return The interval type
     */
    public int getIntervalType() {
        return intervalType;
    }

    /**
     * Set the interval type.
     *
     * @param intervalType The interval type
     */
    public void setIntervalType(int intervalType) {
        this.intervalType = intervalType;
    }

    /**
     * Check if the task is cancelled.
     *
     * @return if the task is cancelled.
     */
    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Set the task cancelled.
     *
     * @param isCancelled Cancelled!
     */
    public void setCancelled(boolean isCancelled) {
        this.isCancelled = isCancelled;
    }

    /**
     * Check if it has CPU telemetry capability.
     *
     * @return If it has CPU telemetry capability
     */
    public boolean isCpuTelemetryCap() {
        return isCpuTelemetryCap;
    }

    /**
     * Set the CPU telemetry capability.
     *
     * @param isCpuTelemetryCap the CPU telemetry capability
     */
    public void setCpuTelemetryCap(boolean isCpuTelemetryCap) {
        this.isCpuTelemetryCap = isCpuTelemetryCap;
    }

    /**
     * Get added devices.
     *
     * @return The added devices
     */
    public Integer[] getAddedDevices() {
        return addedDevices;
    }

    /**
     * Set the added devices.
     *
     * @param addedDevices The added devices
     */
    public void setAddedDevices(Integer[] addedDevices) {
        this.addedDevices = addedDevices;
    }

    /**
     * Get the new added count
     *
     * @return the new added count
     */
    public int getNewAddedCount() {
        return newAddedCount;
    }

    /**
     * Set the new added count.
     *
     * @param newAddedCount the new added count
     */
    public void setNewAddedCount(int newAddedCount) {
        this.newAddedCount = newAddedCount;
    }

    /**
     * Get the newly-added device details.
     *
     * @return the newly added device details
     */
    public NewlyAddedDeviceDetails[] getNewAddedDeviceDetails() {
        return newAddedDeviceDetails;
    }

    /**
     * Set the new added device details.
     *
     * @param newAddedDeviceDetails The new added device details
     */
    public void setNewAddedDeviceDetails(NewlyAddedDeviceDetails[] newAddedDeviceDetails) {
        this.newAddedDeviceDetails = newAddedDeviceDetails;
    }

    /**
     * Check if it needs to be validate the device ID.
     *
     * @return Whether it needs to be validate the device ID
     */
    public boolean isValidateDeviceIdentity() {
        return isValidateDeviceIdentity;
    }

    /**
     * Set the validate rule for device ID.
     *
     * @param isValidateDeviceIdentity The validate rule of device ID
     */
    public void setValidateDeviceIdentity(boolean isValidateDeviceIdentity) {
        this.isValidateDeviceIdentity = isValidateDeviceIdentity;
    }

    /**
     * These fields are declared after their accessors, but field order has no effect on
     * initialisation here because none of them has an initialiser.
     */
    private  boolean isValidateDeviceIdentity;
    private  Vendor vendor;
    private int scheduleType;
    private java.util.Date specificTime;
    private java.util.Date startDate;
    private java.util.Date endDate;
    private int intervalDays;

    /**
     * Get the vendor.
     *
     * @return the vendor.
     */
    public Vendor getVendor() {
        return vendor;
    }

    /**
     * Set the vendor
     *
     * @param vendor The vendor to set
     */
    public void setVendor(Vendor vendor) {
        this.vendor = vendor;
    }

    /* return ips if type==1 */
    public String[] getIps() {
        // The array is only meaningful when type is 1. It is returned as is, not copied, so
        // callers that modify it also change this bean.
        return ips;
    }

    public void setIps(String[] ips) {
        this.ips = ips;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
