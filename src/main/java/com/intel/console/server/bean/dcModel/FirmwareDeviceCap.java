/*
 * Collects what a set of devices share for firmware work: whether they have the same model and
 * BIOS version, which provisioning and Redfish operations all of them support, protocol and
 * component lists, and the latest uploaded custom and BIOS firmware files. The nested
 * LatestUploadedFirmwareFileInfo records a file name, a folder and an update type. The two outer
 * setters build a fresh instance on each call, with updateType fixed at 0 for custom and 1 for
 * BIOS. The same-* flags start true and the all-* flags start false, so a bean with nothing
 * recorded reports sameness but no shared support.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * This will be used to save the same or different device capability information: like same
 * biosVersion or same model...
 */
public class FirmwareDeviceCap extends BaseBean{

    private static final long serialVersionUID = 7974523807634692380L;

    /**
     * Stays true until setSameModel(false). sameDeviceModel is a separate field that this flag's
     * setter does not touch.
     */
    private boolean sameModel = true;
    private boolean sameBiosVersion = true;
    /**
     * Each all-* flag starts false, so a capability is reported only after it is set explicitly.
     */
    private boolean allFwRedfishProvisioning = false;
    private boolean allFwProvisioning = false;
    /* whether all device support redfish VMedia sharing */
    private boolean allRedfishVmediaOp = false;
    /**
     * Null until setCustomLatestUploadedFirmwareFileInfo is called, so its getter can return null.
     */
    private FirmwareDeviceCap.LatestUploadedFirmwareFileInfo customLatestUploadedFirmwareFileInfo = null;
    private String sameDeviceModel;
    /* Latest uploaded firmware file; updateType is 0 for custom and 1 for BIOS */
    public static class LatestUploadedFirmwareFileInfo {

		/**
		 * Stores the three values as given, with no check tying updateType to 0 or 1; only the
		 * outer setters choose those values.
		 */
		public LatestUploadedFirmwareFileInfo(String fileName, String folderName, int updateType) {
			this.fileName = fileName;
			this.folderName = folderName;
			this.updateType = updateType;
		}

		/**
		 * The null initializers are always overwritten, because the only constructor assigns both
		 * names.
		 */
		private String fileName = null;
		private String folderName = null;
		private int updateType;

		/**
		 * @return fileName.
		 */
		public String getFileName() {
			return fileName;
		}

		/**
		 * @param fileName fileName.
		 */
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		/**
		 * @return folderName.
		 */
		public String getFolderName() {
			return folderName;
		}

		/**
		 * @param folderName folderName.
		 */
		public void setFolderName(String folderName) {
			this.folderName = folderName;
		}

		/**
		 * @return updateType.
		 */
		public int getUpdateType() {
			return updateType;
		}

		/**
		 * @param updateType updateType.
		 */
		public void setUpdateType(int updateType) {
			this.updateType = updateType;
		}

	}

    public boolean isSameModel() {
        return sameModel;
    }

    public void setSameModel(boolean sameModel) {
        this.sameModel = sameModel;
    }

    public boolean isSameBiosVersion() {
        return sameBiosVersion;
    }

    public void setSameBiosVersion(boolean sameBiosVersion) {
        this.sameBiosVersion = sameBiosVersion;
    }

    public boolean isAllFwProvisioning() {
        return allFwProvisioning;
    }

    public void setAllFwProvisioning(boolean allFwProvisioning) {
        this.allFwProvisioning = allFwProvisioning;
    }

    public boolean isAllFwRedfishProvisioning() {
        return allFwRedfishProvisioning;
    }

    public void setAllFwRedfishProvisioning(boolean allFwRedfishProvisioning) {
        this.allFwRedfishProvisioning = allFwRedfishProvisioning;
    }

    public FirmwareDeviceCap.LatestUploadedFirmwareFileInfo getCustomLatestUploadedFirmwareFileInfo() {
        return customLatestUploadedFirmwareFileInfo;
    }

    /**
     * Replaces any earlier record with a new object whose updateType is 0. For example, ("a.bin",
     * "f") yields fileName a.bin, folderName f and updateType 0.
     */
    public void setCustomLatestUploadedFirmwareFileInfo(
    		String fileNmae, String folderName) {
        this.customLatestUploadedFirmwareFileInfo = new LatestUploadedFirmwareFileInfo(fileNmae, folderName, 0);
    }

    public LatestUploadedFirmwareFileInfo getBiosLatestUploadedFirmwareFileInfo() {
        return biosLatestUploadedFirmwareFileInfo;
    }

    /**
     * Works like the custom setter but fixes updateType at 1. The two records live in separate
     * fields, so setting one leaves the other unchanged.
     */
    public void setBiosLatestUploadedFirmwareFileInfo(
             String fileNmae, String folderName) {
        this.biosLatestUploadedFirmwareFileInfo = new LatestUploadedFirmwareFileInfo(fileNmae, folderName, 1);
    }

    /**
     * Null until setBiosLatestUploadedFirmwareFileInfo is called, so its getter can return null.
     */
    private LatestUploadedFirmwareFileInfo biosLatestUploadedFirmwareFileInfo = null;

    public String getSameDeviceModel() {
        return sameDeviceModel;
    }

    public void setSameDeviceModel(String sameDeviceModel) {
        this.sameDeviceModel = sameDeviceModel;
    }

    public String[] getSupportedProtoList() {
        return supportedProtoList;
    }

    public void setSupportedProtoList(String[] supportedProtoList) {
        this.supportedProtoList = supportedProtoList;
    }

    public String[] getSupportedCompList() {
        return supportedCompList;
    }

    public void setSupportedCompList(String[] supportedCompList) {
        this.supportedCompList = supportedCompList;
    }

    /**
     * Returns a plain int with no link to the length of either list; it stays 0 until set.
     */
    public int getIdsLength() {
        return idsLength;
    }

    public void setIdsLength(int idsLength) {
        this.idsLength = idsLength;
    }

    private String[] supportedProtoList;
    private String[] supportedCompList;
    private int idsLength;

    /**
     * Getter and setter for 'allRedfishVmediaOp'
     */
    public boolean isAllRedfishVmediaOp() {
        return allRedfishVmediaOp;
    }

    public void setAllRedfishVmediaOp(boolean allRedfishVmediaOp) {
        this.allRedfishVmediaOp = allRedfishVmediaOp;
    }

    /**
     * Starts false, like the other all-* flags.
     */
    private boolean allSupportRedfishProtocol = false;

    public boolean isAllSupportRedfishProtocol() {
        return allSupportRedfishProtocol;
    }

    public void setAllSupportRedfishProtocol(boolean allSupportRedfishProtocol) {
        this.allSupportRedfishProtocol = allSupportRedfishProtocol;
    }
}
