/*
 * Flattens either a discovery task or an import task into one bean with a shared set of fields, so
 * both kinds can be handled side by side. Each of the two constructors copies the fields its
 * source offers and stamps taskType with the matching GeneralTaskType value; fields the source
 * lacks keep their Java defaults, such as null IPs for an import task or zero success and fail
 * counts for a discovery task. Only these two converting constructors exist, so every instance
 * starts from one of the two source types. After construction each field is open to plain getters
 * and setters with no checks between them.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.dcModeling.GeneralTaskType;
import com.intel.console.server.dcModeling.NewlyAddedDeviceDetails;
import com.intel.dcm.intf.plugin.helpers.Vendor;

import java.util.Date;

public class GeneralTaskInfo extends BaseBean {

	private static final long serialVersionUID = -6665219675840937065L;
	private int taskId;
	private Date create_date;
	private Date begin_date;
	private String startIp;
	private String endIp;
	private String netMask;
	private String note;
	private int requestCount;
	private int responseCount;
	private int progress;
	private String protocolType;
	private long elapsed = 100;
	private int newAddedCount;
	private NewlyAddedDeviceDetails[] newAddedDeviceDetails;
	private int discoveredCount;
	private boolean isRunning = false;
	private boolean cancelled = false;
	private String fileName;
	private String originalName;
	private int successCount;
	private int failCount;
	private int taskType;
	private Date end_date;
	private boolean isCpuTelemetryCap;
	private Integer[] addedDevices;
	private Vendor vendor;
	private int discoveryType;
	private int ipListSize;

	/**
	 * Copies a discovery task field by field; arrays such as newAddedDeviceDetails and
	 * addedDevices are stored as the source getters return them, with no copy made here.
	 */
	public GeneralTaskInfo(DiscoveryTaskInfo discoveryTask) {
		// Marks the bean as a discovery task so readers of taskType can tell which constructor
		// filled it.
		this.taskType = GeneralTaskType.Discovery_Task.value;
		this.taskId = discoveryTask.getTaskId();
		this.create_date = discoveryTask.getCreate_date();
		this.begin_date = discoveryTask.getBegin_date();
		this.startIp = discoveryTask.getStartIp();
		this.endIp = discoveryTask.getEndIp();
		this.netMask = discoveryTask.getNetMask();
		this.note = discoveryTask.getNote();
		this.requestCount = discoveryTask.getRequestCount();
		this.responseCount = discoveryTask.getResponseCount();
		this.progress = discoveryTask.getProgress();
		this.protocolType = discoveryTask.getProtocolType();
		this.elapsed = discoveryTask.getElapsed();
		this.discoveredCount = discoveryTask.getDiscoveredCount();
		this.newAddedCount = discoveryTask.getNewAddedCount();
		this.newAddedDeviceDetails = discoveryTask.getNewAddedDeviceDetails();
		this.isRunning = discoveryTask.isRunning();
		this.cancelled = discoveryTask.isCancelled();
		this.isCpuTelemetryCap = discoveryTask.isCpuTelemetryCap();
		this.addedDevices = discoveryTask.getAddedDevices();
		// Vendor and discovery type go through setters that only assign, so the effect is the same
		// as writing the fields directly.
		this.setVendor(discoveryTask.getVendor());
		setDiscoveryType(discoveryTask.getType());
		// ipListSize counts the explicit IP list only when the discovery type is 1; for example,
		// type 1 with getIps() holding three addresses gives 3, while any other type gives 0 and
		// getIps() is not called at all.
		if( discoveryTask.getType() == 1 ){
			setIpListSize(discoveryTask.getIps().length);
		}else{
			setIpListSize(0);
		}
	}

	/**
	 * Copies an import task; begin_date, the IP range, netMask, protocolType, responseCount,
	 * discoveredCount, the newly added device data, vendor, discoveryType and ipListSize are not
	 * set and keep their defaults of null, 0 or false.
	 */
	public GeneralTaskInfo(ImportTaskInfo importTask) {
		this.taskType = GeneralTaskType.Import_Task.value;
		this.taskId = importTask.getTaskId();
		this.create_date = importTask.getCreate_date();
		this.end_date = importTask.getEnd_date();
		this.elapsed = importTask.getElapsed();
		this.fileName = importTask.getFileName();
		this.requestCount = importTask.getRequestCount();
		this.successCount = importTask.getSuccessCount();
		this.failCount = importTask.getFailCount();
		this.progress = importTask.getProgress();
		this.isRunning = importTask.isRunning();
		this.originalName = importTask.getOriginalName();
		this.cancelled = importTask.getCancelled();
		this.note = importTask.getNote();
		this.isCpuTelemetryCap = importTask.isCpuTelemetryCap();
	}

	public int getTaskId() {
		return taskId;
	}

	public void setTaskId(int taskId) {
		this.taskId = taskId;
	}

	public Date getCreate_date() {
		return create_date;
	}

	public void setCreate_date(Date create_date) {
		this.create_date = create_date;
	}

	public Date getBegin_date() {
		return begin_date;
	}

	public void setBegin_date(Date begin_date) {
		this.begin_date = begin_date;
	}

	public String getStartIp() {
		return startIp;
	}

	public void setStartIp(String startIp) {
		this.startIp = startIp;
	}

	public String getEndIp() {
		return endIp;
	}

	public void setEndIp(String endIp) {
		this.endIp = endIp;
	}

	public String getNetMask() {
		return netMask;
	}

	public void setNetMask(String netMask) {
		this.netMask = netMask;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public int getRequestCount() {
		return requestCount;
	}

	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}

	public int getResponseCount() {
		return responseCount;
	}

	public void setResponseCount(int responseCount) {
		this.responseCount = responseCount;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getProtocolType() {
		return protocolType;
	}

	public void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

	public long getElapsed() {
		return elapsed;
	}

	public void setElapsed(long elapsed) {
		this.elapsed = elapsed;
	}

	public int getDiscoveredCount() {
		return discoveredCount;
	}

	public void setDiscoveredCount(int discoveredCount) {
		this.discoveredCount = discoveredCount;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getSuccessCount() {
		return successCount;
	}

	public void setSuccessCount(int successCount) {
		this.successCount = successCount;
	}

	public int getFailCount() {
		return failCount;
	}

	public void setFailCount(int failCount) {
		this.failCount = failCount;
	}

	public int getTaskType() {
		return taskType;
	}

	public void setTaskType(int taskType) {
		this.taskType = taskType;
	}

	public Date getEnd_date() {
		return end_date;
	}

	public void setEnd_date(Date end_date) {
		this.end_date = end_date;
	}

	public String getOriginalName() {
		return originalName;
	}

	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}

	public boolean getCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isCpuTelemetryCap() {
		return isCpuTelemetryCap;
	}

	public void setCpuTelemetryCap(boolean isCpuTelemetryCap) {
		this.isCpuTelemetryCap = isCpuTelemetryCap;
	}

	/**
	 * Returns the stored array itself, so a caller that edits its elements changes this bean's
	 * data.
	 */
	public Integer[] getAddedDevices() {
		return addedDevices;
	}

	public void setAddedDevices(Integer[] addedDevices) {
		this.addedDevices = addedDevices;
	}

	public int getNewAddedCount() {
		return newAddedCount;
	}

	public void setNewAndedCount(int newAddedCount) {
		this.newAddedCount = newAddedCount;
	}

	public NewlyAddedDeviceDetails[] getNewAddedDeviceDetails() {
		return newAddedDeviceDetails;
	}

	public void setNewAddedDeviceDetails(
			NewlyAddedDeviceDetails[] newAddedDeviceDetails) {
		this.newAddedDeviceDetails = newAddedDeviceDetails;
	}

	public Vendor getVendor() {
		return vendor;
	}

	public void setVendor(Vendor vendor) {
		this.vendor = vendor;
	}

	/**
	 * Holds the source task's type, where 1 is the only value that makes the discovery constructor
	 * count getIps() into ipListSize.
	 */
	public int getDiscoveryType() {
		return discoveryType;
	}

	public void setDiscoveryType(int discoveryType) {
		this.discoveryType = discoveryType;
	}

	/**
	 * Fixed from the source in the discovery constructor; setIpListSize looks at no IP list, so
	 * anyone changing the IPs must update this count themselves.
	 */
	public int getIpListSize() {
		return ipListSize;
	}

	public void setIpListSize(int ipListSize) {
		this.ipListSize = ipListSize;
	}

	

}
