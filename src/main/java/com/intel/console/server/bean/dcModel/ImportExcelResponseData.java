/*
 * Carries the outcome of importing one device row from a spreadsheet. It holds identity fields
 * copied from a discovery result, an integer result code with a display string, error details, the
 * source row and rack placement. Callers fill it field by field or through
 * setByEntityDiscoverInfo, then set the result code and the result string separately, because
 * nothing here derives one from the other. Most string getters turn null into an empty string, but
 * getErrorMessage and getEnclosureName return the stored value as is, so those two can still
 * return null.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.excelimport.ImportExcelData;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;

public class ImportExcelResponseData extends BaseBean {
    private static final long serialVersionUID = 5519906425389944140L;

    /**
     * Result codes start at 0, which is also the default value of resultCode, so a new instance
     * reports RESULT_CODE_OK until setResultCode is called. Codes 0 to 10 run in sequence, while
     * 50 and 100 stand apart from that range.
     */
    public static final int RESULT_CODE_OK = 0;
    public static final int RESULT_CODE_NOT_IDENTIFIED = 1;
    public static final int RESULT_CODE_ALREADY_MANAGED = 2;
    public static final int RESULT_CODE_NOT_ADDED_TO_SDK = 3;
    public static final int RESULT_CODE_ALREADY_CANCELLED = 4;
    public static final int RESULT_CODE_INCOMPATIBLE = 5;
    public static final int RESULT_CODE_ALREADY_MANAGED_BY_OTHERUSER = 6;
    public static final int RESULT_CODE_NODE_LIMIT_EXCEEDED = 7;
    public static final int RESULT_CODE_AUTHENTICATE_FIELD_MISSING = 8;
    public static final int RESULT_CODE_NO_INPUT = 9;
    public static final int RESULT_CODE_NO_XPUM_REST_API_CAP = 10;

    public static final int RESULT_CODE_INVALID_PARENT = 50;

    public static final int RESULT_CODE_UNEXPECTED_EXCEPTION = 100;

    /**
     * Display strings are paired with the codes above only by name, and the class never maps one
     * to the other. A caller that sets resultCode to RESULT_CODE_ALREADY_MANAGED (2) also has to
     * set resultString to RESULT_STRING_ALREADY_MANAGED itself.
     */
    public static final String RESULT_STRING_OK = "Imported";
    public static final String RESULT_STRING_NOT_IDENTIFIED = "Cannot Identify";
    public static final String RESULT_STRING_ALREADY_MANAGED = "Already Managed";
    public static final String RESULT_STRING_NOT_ADDED_TO_SDK = "Not Imported";
    public static final String RESULT_STRING_ALREADY_CANCELLED = "Already Cancelled";
    public static final String RESULT_STRING_INCOMPATIBLE = "Not compatible";
    public static final String RESULT_STRING_ALREADY_MANAGED_BY_OTHERUSER = "Already Managed By Other User";
    public static final String RESULT_STRING_NODE_LIMIT_EXCEEDED = "Node Limit Exceeded";
    public static final String RESULT_STRING_AUTHENTICATE_FIELD_MISSING = "Authenticate field missing";

    public static final String RESULT_STRING_UNEXPECTED_EXCEPTION = "Unexpected Error";
    public static final String RESULT_STRING_NO_INPUT = "No valid input data";
    public static final String RESULT_STRING_NO_XPUM_REST_API_CAP = "Inband REST API is not supported";
    
    private int id;
    private String name;
    private String address;
    private String connectorName;
    private String deviceType;
    private String platformId;
    private String model;
    private String assetTag;
    private int resultCode;
    private String resultString;
    private String errorMessage;
    private String enclosureName;
    private ImportExcelData excelData;
    private boolean needSendEvent;
    /**
     * associatedRack and sdkErrorCode are primitives, so they read 0 when never set.
     */
    private int associatedRack;
    private long  sdkErrorCode;

    /**
     * Copies six descriptive fields from a discovery result and leaves the id, name, result, error
     * and event fields untouched, so it can run before or after those are set. A null argument
     * throws NullPointerException at the first getter call. Null values inside the argument are
     * stored as null and later read back as empty strings through the getters.
     */
    public void setByEntityDiscoverInfo(
            EntityDiscoverInfo entityDiscoverInfo) {
        this.address = entityDiscoverInfo.getAddress();
        this.connectorName = entityDiscoverInfo.getConnectorName();
        this.deviceType = entityDiscoverInfo.getDeviceType();
        this.platformId = entityDiscoverInfo.getPlatformId();
        this.model = entityDiscoverInfo.getModel();
        this.assetTag = entityDiscoverInfo.getAssetTag();
    }

    public String getAddress() {
        return this.address == null ? "" : this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getConnectorName() {
        return this.connectorName == null ? "" : this.connectorName;
    }

    public void setConnectorName(String connectorName) {
        this.connectorName = connectorName;
    }

    public String getDeviceType() {
        return this.deviceType == null ? "" : this.deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getPlatformId() {
        return this.platformId == null ? "" : this.platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getModel() {
        return this.model == null ? "" : this.model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAssetTag() {
        return this.assetTag == null ? "" : this.assetTag;
    }

    public void setAssetTag(String assetTag) {
        this.assetTag = assetTag;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return this.name == null ? "" : this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResultString() {
        return this.resultString == null ? "" : this.resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }

    public int getAssociatedRack() {
        return associatedRack;
    }

    public void setAssociatedRack(int associatedRack) {
        this.associatedRack = associatedRack;
    }

    /**
     * needSendEvent starts false, and only the setter changes it.
     */
    public boolean isNeedSendEvent() {
        return needSendEvent;
    }

    public void setNeedSendEvent(boolean needSendEvent) {
        this.needSendEvent = needSendEvent;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getEnclosureName() {
        return enclosureName;
    }

    public void setEnclosureName(String enclosureName) {
        this.enclosureName = enclosureName;
    }

    /**
     * Returns the source row object that the setter stored, without making a copy.
     */
    public ImportExcelData getExcelData() {
        return excelData;
    }

    public void setExcelData(ImportExcelData excelData) {
        this.excelData = excelData;
    }

	public long getSDKErrorCode() {
		return sdkErrorCode;
	}

	/**
	 * The value is kept as a long, so codes outside the int range are stored whole. The parameter
	 * is named consoleErrorCode, but it writes sdkErrorCode.
	 */
	public void setSDKErrorCode(long consoleErrorCode) {
		this.sdkErrorCode = consoleErrorCode;
	}

}
