/*
 * Holds the state of one firmware update task as plain fields with direct getters and setters and
 * no logic of its own: identity and parent link, status, dates, device and result counts, target
 * ids, file and setting details, file-server credentials and several flags. Tasks nest through the
 * subTasks array of this same type, with subTaskNum kept as a separate count that starts at -1.
 * Every accessor reads or writes exactly one field, so the bean enforces no relation between
 * fields; whoever fills it must keep counts, ids and sub-tasks consistent.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.Date;

public class FirmwareUpdateTaskInfo extends BaseBean{
    private static final long serialVersionUID = 217641516826217646L;
    private int taskId;
    /**
     * A plain int that a fresh instance holds as 0; setting subTasks on a parent does not fill
     * this in on the children.
     */
    private int parentTaskId;
    private int status;
    private Date createDate;
    private Date beginDate;
    private Date endDate;
    private String note;
    private long elapsed;
    /**
     * deviceCount, successCount and failCount are set one by one and never checked against each
     * other, so success plus fail can differ from deviceCount if a caller updates only some of
     * them.
     */
    private int deviceCount;
    private int successCount;
    private int failCount;
    private boolean group;
    private int[] ids;
    private int updateType;
    private int fileType;
    private String fileName;
    private String folderName;
    private String targetFileName;
    private int taskType;
    private String settingName;
    private String settingValue;
    private String settingValueDesc;
    private String imageFilePath;
    private String imageFileProtocol;
    private String firmwareComponentTarget;
    private String fileServerUserName;
	private String fileServerPassword;
    private boolean taskStopping;
    private boolean autoResetServer;
    private boolean taskReRun;
    private String deviceModel;
    /**
     * Sub-tasks are instances of this same class, so a task can hold a tree of tasks; nothing here
     * links this array to subTaskNum or to each child's parentTaskId.
     */
    private FirmwareUpdateTaskInfo[] subTasks;
    /**
     * Starts at -1 instead of 0, so until setSubTaskNum stores another value getSubTaskNum returns
     * -1, which a caller can tell apart from an explicit count of zero.
     */
    private int subTaskNum = -1;

	  /**
	   * Defaults to 0 until setOwnerId is called.
	   */
	  private int ownerId;

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        // The Date object is kept by reference, so calling setTime on it later changes the date
        // this bean reports.
        this.createDate = createDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @AntiXSSIt
    public String getNote() {
        // Of the String getters in this class, only getNote carries @AntiXSSIt; the setter stores
        // the note exactly as given.
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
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

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public int[] getIds() {
        return ids;
    }

    /**
     * setIds stores the caller's array and getIds returns that same array, so element changes made
     * through either reference show up in the bean.
     */
    public void setIds(int[] ids) {
        this.ids = ids;
    }

    public int getUpdateType() {
        return updateType;
    }

    public void setUpdateType(int updateType) {
        this.updateType = updateType;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFileName) {
        this.targetFileName = targetFileName;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }

    public String getSettingValueDesc() {
        return settingValueDesc;
    }

    public void setSettingValueDesc(String settingValueDesc) {
        this.settingValueDesc = settingValueDesc;
    }
    

	public boolean isAutoResetServer() {
    	return autoResetServer;
    }

	 
	/**
	 * isAutoResetServer and getAutoResetServer read the same field, so either accessor name yields
	 * the same value and setAutoResetServer changes both.
	 */
	public boolean getAutoResetServer() {
    	return autoResetServer;
    }

	public void setAutoResetServer(boolean autoResetServer) {
    	this.autoResetServer = autoResetServer;
    }

    public boolean isTaskReRun() {
        return taskReRun;
    }

    public void setTaskReRun(boolean taskReRun) {
        this.taskReRun = taskReRun;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(int parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public FirmwareUpdateTaskInfo[] getSubTasks() {
        return subTasks;
    }

    /**
     * Stores the array as is and leaves subTaskNum alone: after setSubTasks with three entries on
     * a fresh instance, getSubTaskNum still returns -1.
     */
    public void setSubTasks(FirmwareUpdateTaskInfo[] subTasks) {
        this.subTasks = subTasks;
    }

	public int getSubTaskNum() {
		return subTaskNum;
	}

	public void setSubTaskNum(int subTaskNum) {
		this.subTaskNum = subTaskNum;
	}

    public String getImageFilePath() {
        return imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }

    /**
     * @return the imageFileProtocol
     */
    public String getImageFileProtocol() {
        return imageFileProtocol;
    }

    /**
     * @param imageFileProtocol the imageFileProtocol to set
     */
    public void setImageFileProtocol(String imageFileProtocol) {
        this.imageFileProtocol = imageFileProtocol;
    }


    /**
     * Get
     * <Firmware_Component_Target>, this element indicates the processor,
     * controller or device that is the target of the flash operation
     */
    public String getFirmwareComponentTarget() {
        return firmwareComponentTarget;
    }

    /**
     * Set
     * <Firmware_Component_Target>, this element indicates the processor,
     * controller or device that is the target of the flash operation
     */
    public void setFirmwareComponentTarget(String firmwareComponentTarget) {
        this.firmwareComponentTarget = firmwareComponentTarget;
    }
    public String getFileServerUserName()
    {
        return fileServerUserName;
    }

    public void setFileServerUserName( String fileServerUserName ){
        this.fileServerUserName = fileServerUserName;
    }

    public String getFileServerPassword(){
        return fileServerPassword;
    }

    public void setFileServerPassword( String fileServerPassword )
    {
        this.fileServerPassword = fileServerPassword;
    }

    public boolean isTaskStopping() {
        return taskStopping;
    }

    /**
     * As with autoResetServer, isTaskStopping and getTaskStopping both read the single
     * taskStopping field that setTaskStopping writes.
     */
    public boolean getTaskStopping() {
        return taskStopping;
    }
    
    public void setTaskStopping(boolean stopping) {
        this.taskStopping = stopping;
    }

    public int getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}
}
