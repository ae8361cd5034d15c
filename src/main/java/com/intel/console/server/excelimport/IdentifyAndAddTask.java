/*
 * Imports one spreadsheet row as a device, a cabinet PDU or a set of physical groups, under a
 * shared import task, and returns an ImportExcelResponseData carrying a numeric result code.
 * call() takes the administrator path when owner is negative and the tenant path otherwise. Both
 * paths check the task's cancel flag, classify the row type, build a property list from the row,
 * and then either add a new entity or update one found by platform ID or by name. The
 * administrator path also finds or creates the datacenter, room, row and rack chain and stores
 * rack positions; the tenant path stamps an ownerid and enforces a per-user device limit. Group
 * lookups and creation are serialized on the static hierarchyLock, and every return except result
 * code 50 updates the shared task counters through updateTaskInfo.
 */
package com.intel.console.server.excelimport;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.ImportExcelResponseData;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.configuration.DeviceSpecsConfig;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DiscoverInfoCustomizer;
import com.intel.console.server.dcModeling.RackAutoLocation;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Holds one row's input plus the task record shared by all rows of the import. isCabinetPDU is
 * instance state written inside call() and read afterwards by processEntityHierarchy,
 * createHierarchyOnly and appendWeightToProperties, so those helpers see its false default until
 * the row type has been parsed.
 */
public class IdentifyAndAddTask implements Callable<ImportExcelResponseData> {

	/**
	 * Derated power written when the row gives none, for new managed devices that are neither
	 * enclosures nor discovered as "pdu", and for new unmanaged devices other than chassis.
	 */
	private static final String DEFAULT_DERATED_POWER = "400";

	/**
	 * Derated power used instead of the 400 default when discovery reports the device type "pdu"
	 * (any case) and the row gives no value.
	 */
	private static final String DEFAULT_PDU_DERATED_POWER = "10";	

	private RowData rowData;
	
	private ImportExcelData excelData;
	
	private ImportTaskInfo taskInfo;
	
	/**
	 * Set from the trimmed row type in execute or executeTenant. When true, the row adds a RACK
	 * entity with rack-type customized info instead of a device, and the hierarchy code stops at
	 * the row level instead of creating a rack.
	 */
	private boolean isCabinetPDU;
	
	/**
	 * ISO-8601 pattern with a numeric zone offset, used for CREATION_DATE. A new SimpleDateFormat
	 * is built on each use, because that class keeps mutable parsing state and several row tasks
	 * can format dates at once.
	 */
	private static String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
	
	/**
	 * Negative selects the administrator path in call(); zero or more is the tenant user ID
	 * written as ownerid and compared with existing entities. The first two constructors leave it
	 * at -1.
	 */
	private int owner = -1;
	
	// shared lock for creating and looking up groups across import tasks
	private static Object hierarchyLock = new Object();
	
	/**
	 * When true, a device found by platform ID is refused as already managed instead of updated,
	 * unmanaged name matching is skipped, and updateTaskInfo changes only the in-memory counters
	 * without persisting them.
	 */
	private boolean onlyAddDevice = false;
	
	/**
	 * Together with onlyAddDevice, makes a row discovered as an enclosure, or an unmanaged chassis
	 * row, return result code 50 without changing the success or failure counters.
	 */
	private boolean isAddToChassis = false;
	
	/**
	 * Lets a newly added or previously ungrouped device be registered through
	 * DcModel.addLicensedDevice even when the row resolves to no positive physical group ID.
	 */
	private boolean toAddToPhysicalGroup = false;
	
    /**
     * When true, parseWeightData takes the pound column whenever it holds a value, even if a
     * kilogram value is also given.
     */
    protected final boolean weightInLb;
    
    /**
     * When true, the device-adding block runs only for IPMI rows, and an IPMI row is added only if
     * its discovered capabilities contain "CPU telemetry"; at the end of either path any row whose
     * protocol is not IPMI is counted as failed.
     */
    protected boolean isCpuTelemetryCap = false;
    
    /**
     * User running the import; only the value 1 makes appendProvisioningUserToProperties record a
     * provisioning user. The first two constructors leave it at -1, so no provisioning user is
     * stored for them.
     */
    private int currentUserId = -1;
    
    /**
     * Administrator import with default flags; owner stays -1, so call() takes execute().
     */
    public IdentifyAndAddTask(RowData rowData, ImportExcelData excelData, 
    		ImportTaskInfo taskInfo, boolean weightInLb) {
        this.rowData = rowData;
        this.excelData = excelData;
        this.taskInfo = taskInfo;
        this.weightInLb = weightInLb;
    }

	/**
	 * Administrator import where the caller sets the add-only, add-to-chassis and physical-group
	 * flags; owner and currentUserId stay -1.
	 */
	public IdentifyAndAddTask(RowData rowData, ImportExcelData excelData, 
    		ImportTaskInfo taskInfo, boolean onlyAddDevice, boolean isAddToChassis, boolean toAddToPhysicalGroup, boolean weightInLb) {
        this.rowData = rowData;
        this.excelData = excelData;
        this.taskInfo = taskInfo;
        this.onlyAddDevice = onlyAddDevice;
        this.isAddToChassis = isAddToChassis;
        this.toAddToPhysicalGroup = toAddToPhysicalGroup;
        this.weightInLb = weightInLb;
    }    
    /**
     * Import with an explicit owner: a negative owner still routes to execute(), zero or more to
     * executeTenant(). The telemetry flag and current user ID are set only through this
     * constructor.
     */
    public IdentifyAndAddTask(RowData rowData, ImportExcelData excelData, 
    		ImportTaskInfo taskInfo, int owner, boolean weightInLb, boolean isCpuTelemetryCap, int currentUserId) {
        this.rowData = rowData;
        this.excelData = excelData;
        this.taskInfo = taskInfo;
        this.owner = owner;
        this.weightInLb = weightInLb;
        this.isCpuTelemetryCap = isCpuTelemetryCap;
        this.currentUserId = currentUserId;
	}

	/**
	 * Separator pair passed to CustomizedInfo for device CUSTOMIZED_INFO strings. Physical groups,
	 * cabinet PDUs and tenant logical groups are read and written with the one-argument
	 * CustomizedInfo constructor instead, and each reader in this class uses the same form as the
	 * matching writer.
	 */
	private final static String COUPLE_SEPARATOR = "\u28ff";

	private final static String FIELD_SEPARATOR = "\u2800";
	
	/**
	 * Records one row's outcome on the shared task. Locking taskInfo makes the
	 * read-increment-write of the counters atomic across concurrently running rows. In add-only
	 * mode nothing is persisted; otherwise the task is saved and, on success, the pending row
	 * record identified by sheet index and row index is deleted. Database errors are only logged,
	 * and the in-memory counter change stays in place.
	 */
	private void updateTaskInfo(boolean success) {
		synchronized (taskInfo) {
			if (success)
				taskInfo.setSuccessCount(taskInfo.getSuccessCount() + 1);
			else
				taskInfo.setFailCount(taskInfo.getFailCount() + 1);
			try {
				if(!onlyAddDevice) {
					DatabaseAccess.getInstance().updateImportTask(taskInfo);
					if(success) {
						DatabaseAccess.getInstance().deleteImportTaskDevice(taskInfo.getTaskId(), excelData.getSheetIndex(), excelData.getRowIndex());
					}
				}
			} 
			catch (Throwable t) {
				AppLogger.error(t.getMessage());
			}
		}
	}

	@Override
	public ImportExcelResponseData call() throws Exception {
		// The default -1 selects execute(); any owner of zero or more selects executeTenant().
		if (owner < 0) //Administrator
			return execute();
		else
			return executeTenant();
	}

	/**
	 * Administrator path: reject a cancelled task, build groups only when the row has no type,
	 * parse the type, resolve the physical parent, identify or match the device, then add or
	 * update it, record EPR actions and group membership, and finally attach the logical group.
	 * Result codes: 0 imported, 1 cannot identify, 2 already managed, 3 stub failure, 4 cancelled,
	 * 6 owned by another user, 7 license limit, 8 missing authenticate field, 9 no input, 10
	 * in-band REST unsupported, 50 enclosure in add-to-chassis mode, 100 any other exception.
	 */
	private ImportExcelResponseData execute() throws Exception {
		ImportExcelResponseData importResponseData = new ImportExcelResponseData();
		importResponseData.setNeedSendEvent(false);
		// These defaults mean no power-estimate event; they change only when a new device lands in
		// a group without power readings or an estimator.
		importResponseData.setAssociatedRack(-1);
		importResponseData.setEnclosureName(rowData.getEnclosure());
		importResponseData.setExcelData(excelData);
		try {		
			// The read lock is held only around the cancel check and is released in finally,
			// including on the early cancelled return.
			taskInfo.lockReadLock();
			if (taskInfo.isCancelled()) {
				importResponseData.setResultCode(4);
				importResponseData.setResultString("Already Cancelled");
				updateTaskInfo(false);
				return importResponseData;
			}
		} finally {
			taskInfo.unlockReadLock();
		}
		try {
			importResponseData.setName(rowData.getName());
			importResponseData.setAddress(rowData.getAddress());
			// rows without a type only create the group hierarchy
			if (rowData.getType() == null) {
				// Without a datacenter name there is nothing to create, so a typeless row fails
				// with code 9.
				if (isEmpty(rowData.getDc())) {
					importResponseData.setResultCode(9);
					importResponseData.setResultString("No valid input data");
					updateTaskInfo(false);
					return importResponseData;
				}
				else {
					// Lookup and creation of groups must be atomic across rows; otherwise two rows
					// naming the same new datacenter could each find it missing and create it
					// twice.
					synchronized (hierarchyLock) {		
						createHierarchyOnly(rowData);
					}
					importResponseData.setResultCode(0);
					importResponseData.setResultString("Imported");
					updateTaskInfo(true);
					return importResponseData;
				}
			}
			ProtocolType protocol = null;
			// The trimmed type picks the path: an unmanaged type name, the text "Cabinet PDU" in
			// any case, or otherwise the exact name of a ProtocolType constant such as IPMI or
			// SNMPv3.
			String type = rowData.getType().trim();
			boolean isUnmanaged = DeviceType.isUnmanaged(type);
			isCabinetPDU = type.equalsIgnoreCase("Cabinet PDU");
			if (!isUnmanaged && !isCabinetPDU) {
				try {
					// Enum.valueOf is case-sensitive, so a type of "ipmi" throws
					// IllegalArgumentException and the row ends with code 1.
					protocol = ProtocolType.valueOf(type);
				} catch (Exception e) {
					importResponseData
							.setResultCode(1);
					importResponseData.setResultString("Cannot Identify");
					importResponseData.setErrorMessage(e.getMessage());
					updateTaskInfo(false);
					return importResponseData;
				}
			}
			
			// HTTPS, SSH and WS_MAN rows need the authenticate-entity column before any discovery
			// is attempted; other protocols, unmanaged rows and cabinet PDUs (protocol still null)
			// skip this check.
			if (rowData.getAuthenticateEntity() == null
					&& (ProtocolType.HTTPS.equals(protocol) || ProtocolType.SSH
							.equals(protocol) || ProtocolType.WS_MAN
							.equals(protocol))) {
				importResponseData.setResultCode(8);
				importResponseData.setResultString("Authenticate field missing");
				importResponseData.setErrorMessage("The field \"AUTHENTICATEENTITY\" is missing");
				updateTaskInfo(false);
				return importResponseData;
			}
			// Set as the default outcome; each later failure overwrites it before returning.
			importResponseData.setResultCode(0);
			importResponseData.setResultString("Imported");
			// Managed devices are identified by discovery and matched by platform ID;
			// unmanaged devices are matched by platform ID, or by name and device type.
			ArrayList<Property> entityProperties = null;
			// -1 means no existing entity matched; while it stays -1 the add branch below runs
			// instead of the update branch.
			int existedEntityId = -1;
			EntityDiscoverInfo entityDiscoverInfo = null;				
			// processEntityHierarchy returns -2 when datacenter, room, row or rack (rack not
			// needed for cabinet PDUs) is missing, and -2 then means no physical group throughout
			// this method.
			int groupId = -2; //Initialized as unmanaged Group ID
			
			// Resolved before identification because unmanaged name matching below compares each
			// candidate's physical parent with this ID.
			synchronized (hierarchyLock) {
				groupId = processEntityHierarchy(rowData);
			}
				
			// An unmanaged device whose enclosure column names an enclosure directly in the
			// resolved rack gets that enclosure as its parent instead of the rack.
			if(isUnmanaged) 
				groupId = getPhysicalParent(rowData, groupId);				
			if (!isUnmanaged && !isCabinetPDU) {
				try {					
					String expectedDn = rowData.getDistinguishedName();
					// Discovery contacts the row address with the row's credentials; no result, or
					// no result matching the distinguished name, raises ConsoleStubException,
					// caught below as code 1.
					entityDiscoverInfo = identifyEntityByDiscovery(protocol, expectedDn);
					// Built separately from the discovery properties because this list includes
					// the protocol's address property, which discovery receives as a separate
					// argument.
					entityProperties = convertRowDataToProperty(
							protocol, rowData, true);
					if (expectedDn != null)
						entityProperties.add(new Property(
								EntityProperty.DISTINGUISHED_NAME, expectedDn));
					// In add-to-chassis mode a row discovered as an enclosure stops here with code
					// 50, leaving the task counters unchanged.
					if (onlyAddDevice && isAddToChassis) {
						if ("enclosure".equalsIgnoreCase(entityDiscoverInfo.getDeviceType())) {
							importResponseData.setResultCode(50);
							return importResponseData;
						}
					}
				} catch (ConsoleStubException e) {
					importResponseData.setResultCode(1);
					importResponseData.setResultString("Cannot Identify");
					importResponseData.setErrorMessage(e.getMessage());
					importResponseData.setSDKErrorCode(e.getSDKErrorCode());
					updateTaskInfo(false);
					return importResponseData;
				}
				importResponseData.setByEntityDiscoverInfo(entityDiscoverInfo);
				// check existence
				if (entityDiscoverInfo.getPlatformId() != null
						&& !entityDiscoverInfo.getPlatformId().isEmpty()) {
					// Matching uses only a non-empty discovered platform ID; without one a managed
					// device is always added as new.
					int[] ret = DcmStub.findEntities(
							EntityProperty.PLATFORM_ID,
							entityDiscoverInfo.getPlatformId(), true);
					// With several entities sharing the platform ID, only the first returned ID is
					// used.
					if (ret.length > 0)
						existedEntityId = ret[0];
					if (existedEntityId != -1) {
						String connector = DcmStub.getEntityProperty(
								existedEntityId,
								EntityProperty.CONNECTOR_NAME);
						// An existing entity is updated only when add-only mode is off and its
						// stored connector equals the discovered one (case-insensitive); a missing
						// or different connector fails with code 2.
						if (onlyAddDevice || connector == null || !connector.equalsIgnoreCase(entityDiscoverInfo
								.getConnectorName())) {
							importResponseData.setResultCode(2);
							importResponseData.setResultString("Already Managed");
							importResponseData
									.setErrorMessage("the entity is already managed with other connector!");
							updateTaskInfo(false);
							return importResponseData;
						}
					}
				}
			} else { //Unmanaged device add or Cabinet PDU add				
				if (isUnmanaged) {
					if (onlyAddDevice && isAddToChassis && rowData.getType().equalsIgnoreCase("Unmanaged chassis")) {
						importResponseData.setResultCode(50);
						return importResponseData;
					}
					// Unmanaged matching: a non-empty platform ID takes priority and matches any
					// entity with that ID. Without one, and outside add-only mode, a same-named
					// entity counts only if its stored DEVICE_TYPE equals the row type and its
					// physical parent equals groupId.
					if (rowData.getPlatformId() != null && !rowData.getPlatformId().trim().isEmpty()) {
						int[] sameNameEntities = DcmStub.findEntities(
								EntityProperty.PLATFORM_ID, rowData.getPlatformId(), true);
						if (sameNameEntities != null && sameNameEntities.length > 0) {
							existedEntityId = sameNameEntities[0];
							// Add-only mode refuses to update an existing unmanaged device.
							if (onlyAddDevice) { 
								importResponseData.setResultCode(2);
								importResponseData.setResultString("Already Managed");
								importResponseData
										.setErrorMessage("the entity is already managed!");
								updateTaskInfo(false);
								return importResponseData;
							}
						}
					}
					else if (!onlyAddDevice) {
						// Example: two entities named "srv1" typed "Unmanaged server", one under
						// rack 12 and one under rack 15; with groupId 12 only the first matches.
						// Entities with no customized info are skipped.
						int[] sameNameEntities = DcmStub.findEntities(
								EntityProperty.NAME,
								rowData.getName(), true);			
						for (int id : sameNameEntities) {
							String customizedInfo = DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO);
							if (customizedInfo == null || customizedInfo.isEmpty())
								continue;
							CustomizedInfo ci = new CustomizedInfo(
									customizedInfo, COUPLE_SEPARATOR,
									FIELD_SEPARATOR);
							if (type.equalsIgnoreCase(ci
									.GetValue(EntityProperty.DEVICE_TYPE.name())) &&
									groupId == DcmStub.getPhysicalParent(id)) {
								existedEntityId = id;
								break;
							}
						}
					}
					// For an existing entity only the row's own values are included; new entities
					// also get default derated power, size and the stored DEVICE_TYPE.
					entityProperties = processUnmanagedPropertyInfo(rowData, existedEntityId);
					// The connector is set only for new entities: chassis get the enclosure
					// connector and an aggregation multiplier of 1.0, every other unmanaged type
					// gets the plain connector.
					if (existedEntityId == -1) {
						if(rowData.getType().equalsIgnoreCase("Unmanaged chassis")) {
							entityProperties.add(new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.DummyEnclosurePlugin"));
							entityProperties.add(new Property(EntityProperty.AGGREGATION_MULTIPLIER, "1.0"));
						} else entityProperties.add(new Property(EntityProperty.CONNECTOR_NAME, 
								"com.intel.dcm.plugin.DummyPlugin"));
					}
				}
				else { //Cabinet PDU
					// A cabinet PDU is never matched against existing entities, so existedEntityId
					// stays -1 and a new RACK entity is created for every such row.
					entityProperties = processCabinetPDUPropertyInfo(rowData);
				}
				importResponseData.setDeviceType(type);
			}
			// Applied on every path so the offline column is normalized for both adding and
			// updating.
			appendOfflineToProperties(rowData.getOffline(), entityProperties);
			// id tracks the entity the row ends up on; it stays -1 when the add branch creates
			// nothing, which the stub-failure handler uses to choose failure over success.
			int id = existedEntityId;
			try {
				// A ConsoleInvalidLicenseException from any step in this block, including license
				// registration, reaches the outer handler and ends the row with code 7.
				if (existedEntityId == -1) {
					// new device
					if ( (toAddToPhysicalGroup || groupId > 0) && entityDiscoverInfo != null)
						DcModel.addLicensedDevice(entityDiscoverInfo);
					entityProperties.add(new Property(
							EntityProperty.CREATION_DATE,
							new SimpleDateFormat(DATETIME_FORMAT)
									.format(new Date())));
					// The cabinet PDU is stored as a RACK entity, with the row weight merged into
					// its rack-type customized info before the add.
					if (isCabinetPDU) {
						appendWeightToProperties(rowData, entityProperties);
						id = DcModel.addEntity(EntityType.RACK,
								entityProperties
										.toArray(new Property[entityProperties
												.size()]),
								null, "", true);
					}
					else {
						// appendEntityDiscoverInfoToProperty adds connector, platform ID and
						// derated power; appendOtherInfoToProperty adds size, in-band settings,
						// console URL and the device customized info.
						if (!isUnmanaged) {
							appendEntityDiscoverInfoToProperty(protocol, entityProperties,
									entityDiscoverInfo, rowData);
							appendOtherInfoToProperty(entityProperties,
									entityDiscoverInfo,
									rowData, existedEntityId);
							// When discovery does not report the REST capability named here, a row
							// that enables in-band REST fails with code 10; otherwise any in-band
							// REST properties are stripped before the add.
							if(!DcModel.hasCapability(entityDiscoverInfo.getNodeCaps(), "XPUM RESTful API")) {
								if(DcModel.isInbandRestEnabled(entityProperties)) {
									importResponseData.setResultCode(10);
									importResponseData.setResultString("Inband REST API is not supported");
									importResponseData.setErrorMessage("Inband REST API is not supported");
									updateTaskInfo(false);
									return importResponseData;
								}
								else {
									DcModel.clearInbandRestProperties(entityProperties);
								}
							}
							// The estimator is chosen from the discovered capabilities, so devices
							// that report power or instant power get none.
							appendPowerEstimatorInfoToProperty(entityProperties, entityDiscoverInfo,rowData);
							
						}
						appendWeightToProperties(rowData, entityProperties);
						appendProvisioningUserToProperties(rowData, entityProperties, entityDiscoverInfo, currentUserId);
						// SNMP v1/v2c devices are first added with V1 and, if that add throws,
						// retried with V2C after removing the V1 property. Discovered enclosures
						// are added as ENCLOSURE and every other device as NODE.
						if (protocol == ProtocolType.IPMI || !isCpuTelemetryCap) {
							if (entityDiscoverInfo != null && entityDiscoverInfo.getDeviceType()
									.equalsIgnoreCase(DeviceType.Enclosure
											.name())) {
								if (protocol == ProtocolType.SNMPv1v2c) {
									try {
										entityProperties
												.add(new Property(
														EntityProperty.SNMP_PROTOCOL,
														"V1"));
										id = DcModel.addEntity(
												EntityType.ENCLOSURE,
												entityProperties
														.toArray(new Property[entityProperties
																.size()]),
												rowData.getCustomAttrs(),
												entityDiscoverInfo.getNodeCaps(),
												"", false);
									} catch (Exception e) {
										// Removes the V1 property added just above; it is still
										// the last element because nothing was appended in
										// between.
										entityProperties
												.remove(entityProperties.size() - 1);
										entityProperties
												.add(new Property(
														EntityProperty.SNMP_PROTOCOL,
														"V2C"));
										id = DcModel
												.addEntity(
														EntityType.ENCLOSURE,
														entityProperties
																.toArray(new Property[entityProperties
																		.size()]),
														rowData.getCustomAttrs(),
														entityDiscoverInfo.getNodeCaps(),
														"", true);
									}
								} else if (protocol != ProtocolType.IPMI || !isCpuTelemetryCap || 
										entityDiscoverInfo.getNodeCaps().contains("CPU telemetry")) {
									// Without the telemetry flag every enclosure reaches this add;
									// with it, only IPMI enclosures whose capabilities contain
									// "CPU telemetry".
									id = DcModel.addEntity(
											EntityType.ENCLOSURE,
											entityProperties
													.toArray(new Property[entityProperties
															.size()]),
											rowData.getCustomAttrs(),
											entityDiscoverInfo.getNodeCaps(),
											"", true);
								}
							} else if (entityDiscoverInfo != null && entityDiscoverInfo.getConnectorName().contains("snmpPlugin")
									&& protocol == ProtocolType.SNMPv1v2c) {
								try {
									entityProperties
											.add(new Property(
													EntityProperty.SNMP_PROTOCOL,
													"V1"));
									id = DcModel.addEntity(
											EntityType.NODE,
											entityProperties
													.toArray(new Property[entityProperties
															.size()]),
											rowData.getCustomAttrs(),
											entityDiscoverInfo == null ? "" : entityDiscoverInfo.getNodeCaps(),
											entityDiscoverInfo == null ? "" : entityDiscoverInfo.getModel(), false);
								} catch (Exception e) {
									entityProperties
											.remove(entityProperties.size() - 1);
									entityProperties
											.add(new Property(
													EntityProperty.SNMP_PROTOCOL,
													"V2C"));
									id = DcModel.addEntity(
											EntityType.NODE,
											entityProperties
													.toArray(new Property[entityProperties
															.size()]),
											rowData.getCustomAttrs(),
											entityDiscoverInfo == null ? "" : entityDiscoverInfo.getNodeCaps(),
											entityDiscoverInfo == null ? "" : entityDiscoverInfo.getModel(), true);
								}
							} else if(type.equalsIgnoreCase("Unmanaged chassis")) {
								// An unmanaged chassis is added as an ENCLOSURE; discovery info is
								// null for unmanaged rows, so empty capability and model strings
								// are passed.
								id = DcModel.addEntity(EntityType.ENCLOSURE, 
										entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(), 
										entityDiscoverInfo == null ? "" : entityDiscoverInfo.getNodeCaps(), 
										entityDiscoverInfo == null ? "" : entityDiscoverInfo.getModel() ,true);
							} else if (protocol != ProtocolType.IPMI || !isCpuTelemetryCap || 
									entityDiscoverInfo.getNodeCaps().contains("CPU telemetry")) {
								// Remaining managed devices and all unmanaged types other than
								// chassis become NODE entities.
								id = DcModel
										.addEntity(
												EntityType.NODE,
												entityProperties
														.toArray(new Property[entityProperties
																.size()]),
												rowData.getCustomAttrs(),
												entityDiscoverInfo == null ? "" : entityDiscoverInfo.getNodeCaps(),
												entityDiscoverInfo == null ? "" : entityDiscoverInfo.getModel() ,true);
							}
						}
						// New discovered servers and blades always get an EPR record. The trimmed
						// EPR column is compared case-insensitively with PolicyControl.EPR_STRINGS
						// entries 1 and 2, giving actions 1 and 2; a missing or unmatched value
						// gives 0.
						if (!isUnmanaged && (entityDiscoverInfo.getDeviceType()
								.equalsIgnoreCase(DeviceType.Server.name()) || entityDiscoverInfo.getDeviceType()
								.equalsIgnoreCase(DeviceType.Blade.name()))) {
							int userAction = 0; //None;
							String eprString = rowData.getEpr();
							if (eprString != null) {
								eprString = eprString.trim();
							}
							if (PolicyControl.EPR_STRINGS[1].equalsIgnoreCase(eprString)) {
								userAction = 1;
							} else if (PolicyControl.EPR_STRINGS[2].equalsIgnoreCase(eprString)) {
								userAction = 2;
							}
							EPRActionInfo action = new EPRActionInfo(id, userAction);
							if (groupId != -2) { //Auto group set or set in the hierarchy from excel file
								action.setEpr_room(DcModel.getPhysicalParent(id, EntityType.ROOM));
							}
							DatabaseAccess.getInstance().addEPRActionInfo(action);
						}
					}

					// Association and the power-event decision run for every newly added kind once
					// a physical group was resolved.
					if (groupId != -2) {
						associateEntity(groupId, id);
						if (!isCabinetPDU) {
							if (!isUnmanaged) {
								// A managed device with neither power nor instant-power capability
								// and no estimator sets needSendEvent with the rack ID; an
								// unmanaged device does so whenever no estimator was added.
								if (!entityDiscoverInfo.getNodeCaps()
										.contains(NodeCapabilityType.POWER.getDescription()) 
										&& !entityDiscoverInfo.getNodeCaps().contains(NodeCapabilityType.INSTANT_POWER.getDescription()) 
										&& getPropertyValue(EntityProperty.PWR_ESTIMATOR, entityProperties).isEmpty()){
									importResponseData.setNeedSendEvent(true);
									importResponseData
											.setAssociatedRack(groupId);
								}
							}else {
								if (getPropertyValue(EntityProperty.PWR_ESTIMATOR, entityProperties).isEmpty()) {
									importResponseData.setNeedSendEvent(true);
									importResponseData
											.setAssociatedRack(groupId);
								}									
							}
						}
						else {
							// A new cabinet PDU gets its grid position from the row, stored
							// against the new PDU rack itself.
							importRackPosition(id, rowData);
						}
					}
				} else {
					// if it is a existed device, update information and put it to group
					int oldGroupId = DcmStub.getPhysicalParent(existedEntityId);
					// Update path. The old parent is read first to decide licensing and whether
					// the device moves; a parent of zero or less counts as ungrouped, so moving
					// such a device into a group registers it with the license count.
					if (oldGroupId <= 0 && (toAddToPhysicalGroup || groupId > 0)) {
						DcModel.addLicensedDevice(existedEntityId);
					}
					// Checked with the administrator owner -1, so an entity whose customized info
					// holds a numeric ownerid such as "7" is refused with code 6.
					if (!isEntityOwner(existedEntityId, owner)) {
						importResponseData.setResultCode(6);
						importResponseData.setResultString("Already Managed By Other User");
						importResponseData
								.setErrorMessage("the entity is already managed by other user!");
						updateTaskInfo(false);
						return importResponseData;
					}
					// Only managed devices get discovery-derived updates. Derated power is written
					// only when the row gives it, so an existing value is not replaced by the
					// default.
					if (!isCabinetPDU && !isUnmanaged) {
						appendOtherInfoToProperty(entityProperties,
								entityDiscoverInfo, rowData, existedEntityId);
						if(!DcModel.hasCapability(entityDiscoverInfo.getNodeCaps(), "XPUM RESTful API")) {
							if(DcModel.isInbandRestEnabled(entityProperties)) {
								importResponseData.setResultCode(10);
								importResponseData.setResultString("Inband REST API is not supported");
								importResponseData.setErrorMessage("Inband REST API is not supported");
								updateTaskInfo(false);
								return importResponseData;
							}
							else {
								DcModel.clearInbandRestProperties(entityProperties);
							}
						}
						appendPowerEstimatorInfoToProperty(entityProperties,entityDiscoverInfo,rowData);
						if (!entityDiscoverInfo.getDeviceType().equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
							if (rowData.getDeratedPower() != null) {
								entityProperties.add(new Property(EntityProperty.DERATED_PWR, rowData.getDeratedPower()));
							}
						}
					}
					// The vendor hint column is removed below and not written back to an existing
					// entity.
					appendWeightToProperties(rowData, entityProperties);
					appendProvisioningUserToProperties(rowData, entityProperties, entityDiscoverInfo, currentUserId);
					// update properties of the existing device
					removeProperty(entityProperties, EntityProperty.VENDOR_HINT);
					// An SNMP v1/v2c update to a generic SNMP plugin device or an enclosure tries
					// V1 first and falls back on any exception, as in the add path; the fallback
					// value here is "V2".
					if (protocol != null
							&& protocol == ProtocolType.SNMPv1v2c) {
						if (entityDiscoverInfo.getConnectorName().contains(
								"snmpPlugin") || entityDiscoverInfo.getDeviceType()
								.equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
							try {
								entityProperties.add(new Property(
										EntityProperty.SNMP_PROTOCOL, "V1"));
								DcmStub.setEntityProperties(existedEntityId,
										entityProperties
												.toArray(new Property[entityProperties
														.size()]), false,
										rowData.getCustomAttrs());
							} catch (Exception e) {
								entityProperties
										.remove(entityProperties.size() - 1);
								entityProperties.add(new Property(
										EntityProperty.SNMP_PROTOCOL, "V2"));
								DcmStub.setEntityProperties(existedEntityId,
										entityProperties
												.toArray(new Property[entityProperties
														.size()]), true,
										rowData.getCustomAttrs());
							}
						} else {
							DcmStub.setEntityProperties(existedEntityId,
									entityProperties
											.toArray(new Property[entityProperties
													.size()]), true,
									rowData.getCustomAttrs());
						}
					} else {
						DcmStub.setEntityProperties(existedEntityId,
								entityProperties
										.toArray(new Property[entityProperties
												.size()]), true,
								rowData.getCustomAttrs());
					}
					
					// Unlike the add path, a missing or blank EPR column leaves the stored action
					// untouched, and a stored action is rewritten only when the mapped value
					// differs; for example, stored action 1 with row value "" stays 1.
					if (!isCabinetPDU && !isUnmanaged && (
						entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Server.name())
						|| entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Blade.name())))
					{
						String epr = rowData.getEpr();
						if (epr != null)
							epr = epr.trim();
						if(epr != null && !epr.isBlank()) {
							int userAction = 0;
							if (PolicyControl.EPR_STRINGS[1].equalsIgnoreCase(epr)) {
								userAction = 1;
							} else if (PolicyControl.EPR_STRINGS[2].equalsIgnoreCase(epr)) {
								userAction = 2;
							}
							EPRActionInfo action = DatabaseAccess.getInstance().getEPRActionInfo(existedEntityId);
							if (action == null || action.getUser_action() != userAction) {
								if (action == null) {
									action = new EPRActionInfo(existedEntityId, 0);
								}
								if (groupId != -2) { //set in the hierarchy from excel file
									action.setEpr_room(DcModel.getPhysicalParent(existedEntityId, EntityType.ROOM));
								}
								action.setUser_action(userAction);
								DatabaseAccess.getInstance().updateEPRActionInfo(action);
								DatabaseAccess.getInstance().editEPRActionInfo(new int[] {existedEntityId}, userAction);
							}
						}
					}
					
					// The device moves only when the row resolved a group that differs from its
					// current parent; a current parent of 0 is not disassociated, any other old
					// parent is, before the new association.
					if (groupId != -2) {
						if (oldGroupId != groupId) {
							if (oldGroupId != 0) {
								DcmStub.disassociateEntity(oldGroupId,
									existedEntityId);
							}
							associateEntity(groupId, existedEntityId);
						}
					}
					DcModel.setDeviceListDirty();
				}
			}
			catch (ConsoleStubException e) {
				// When id is still -1 the failure happened before an entity existed and the row
				// fails. On the update path id already holds the existing ID, so any stub failure
				// there still applies the logical group and counts as success while keeping code
				// 3.
				importResponseData.setResultCode(3);
				importResponseData.setResultString("Not Imported");
				importResponseData.setErrorMessage(e.getMessage());
				if (id == -1) {
					updateTaskInfo(false);
					return importResponseData;
				}
				else 
					processLogicalGroupInfo(id, groupId, rowData);
				importResponseData.setId(id);
				// the entity exists, so the row still counts as imported
				updateTaskInfo(true);
				return importResponseData;
			}			
			// With the telemetry flag set, every row whose protocol is not IPMI, including
			// unmanaged rows and cabinet PDUs, is counted as failed here and gets no logical
			// group.
			if(protocol != ProtocolType.IPMI && isCpuTelemetryCap) {
				updateTaskInfo(false);
				return importResponseData;
			} else {
				processLogicalGroupInfo(id, groupId, rowData);
				importResponseData.setId(id);
				updateTaskInfo(true);
				return importResponseData;
			}
		}
		catch (ConsoleInvalidLicenseException e) {
			// A license exception from any step ends the row with code 7.
			importResponseData.setResultCode(7);
			importResponseData.setResultString("Node Limit Exceeded");
			importResponseData.setErrorMessage(e.getMessage());
			updateTaskInfo(false);
			return importResponseData;
		}
		catch (Exception e) {
			// Any other exception becomes code 100, for example a NumberFormatException from a
			// non-numeric rack grid column.
			importResponseData.setResultCode(100);
			importResponseData.setResultString("Unexpected Error");
			importResponseData.setErrorMessage(e.getMessage());
			updateTaskInfo(false);
			return importResponseData;
		}
	}

	/**
	 * not just remove the first matched, but all
	 * @param entityProperties
	 * @param propertyToRemove
	 */
	private static void removeProperty(ArrayList<Property> entityProperties, EntityProperty propertyToRemove) {
        // Enum constants compare correctly by identity. Removing through the iterator avoids the
        // ConcurrentModificationException that list.remove inside a for-each loop would raise.
        Iterator<Property> it = entityProperties.iterator();
        while (it.hasNext()) {  
           Property prop = it.next();
           if(prop.getName() == propertyToRemove){
        	   it.remove();  
           }  
        }
	}

	/**
	 * Normalizes the offline column: any earlier OFFLINE entry is dropped, then "true" or "Yes"
	 * become "true" and "false" or "No" become "false", all case-insensitive. Null or any other
	 * text, such as "maybe", leaves no OFFLINE entry in the list.
	 */
	private void appendOfflineToProperties(String offline,
			ArrayList<Property> entityProperties) {
		removeProperty(entityProperties, EntityProperty.OFFLINE);
		if(offline == null) {
			return;
		}
		if (Boolean.parseBoolean(offline) || "Yes".equalsIgnoreCase(offline)) {
			entityProperties.add(new Property(EntityProperty.OFFLINE,
					Boolean.TRUE.toString()));
		} else {
			if (Boolean.FALSE.toString().equalsIgnoreCase(offline)|| "No".equalsIgnoreCase(offline)) {
				entityProperties.add(new Property(EntityProperty.OFFLINE,
						Boolean.FALSE.toString()));
			}
		}
	}

	/**
	 * Merges the row weight, in kilograms from parseWeightData, into the first CUSTOMIZED_INFO
	 * entry, creating one if missing; a negative result from missing or non-numeric input changes
	 * nothing. Cabinet PDUs use the one-argument CustomizedInfo form, matching how
	 * processCabinetPDUPropertyInfo wrote their info.
	 */
	private void appendWeightToProperties(RowData rowData,
			ArrayList<Property> entityProperties) {
		double weight = parseWeightData(rowData.getWeightKg(), rowData.getWeightLb(), weightInLb);
		if (weight >= 0.0) {
			Property ciProperty = null;
			for(Property p : entityProperties) {
				if(p.getName() == EntityProperty.CUSTOMIZED_INFO) {
					ciProperty = p;
					break;
				}
			}
			// A new entry starts with a null value, so CustomizedInfo is built empty and receives
			// only the weight.
			if(ciProperty == null) {
				ciProperty = new Property(EntityProperty.CUSTOMIZED_INFO,
						null);
				entityProperties.add(ciProperty);
			}
			CustomizedInfo ci = isCabinetPDU ? new CustomizedInfo(ciProperty.getValue())
            : new CustomizedInfo(ciProperty.getValue(), COUPLE_SEPARATOR,
                    FIELD_SEPARATOR);
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, weight);
			ciProperty.setValue(ci.toString());
		}
	}

	/**
	 * Stores the row's provisioning user as "pvuserid" only when currentUserId is exactly 1 and
	 * discovery reports a Server or Blade; unmanaged rows and cabinet PDUs have no discovery info
	 * and are skipped. The first CUSTOMIZED_INFO entry is edited in place if present, otherwise a
	 * new entry holding only this field is added.
	 */
	private void appendProvisioningUserToProperties(RowData rowData, ArrayList<Property> entityProperties, EntityDiscoverInfo entityDiscoverInfo, int currentUserId) {
		if (currentUserId != 1) {
            return;
        }
		if(entityDiscoverInfo == null || entityDiscoverInfo.getDeviceType() == null) {
			return;
		}
		if(!entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Server.name()) && !entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Blade.name())) {
			return;
		}
		CustomizedInfo ci = null;
		for(Property prop : entityProperties) {
			if(prop.getName() == EntityProperty.CUSTOMIZED_INFO) {
        		ci = new CustomizedInfo(prop.getValue(), COUPLE_SEPARATOR, FIELD_SEPARATOR);
				ci.SetValue("pvuserid", String.format("%d", rowData.getProvisioningUser()));
				prop.setValue(ci.toString());
				return;
        	}
		}
		ci = new CustomizedInfo(null, COUPLE_SEPARATOR, FIELD_SEPARATOR);
        ci.SetValue("pvuserid", String.format("%d", rowData.getProvisioningUser()));
		entityProperties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
	}

	/**
	 * Tenant path, like execute but with no physical groups: rows need a type, cabinet PDUs are
	 * refused with code 5, new devices get this tenant's ownerid and count against the user's
	 * device limit, devices owned by someone else fail with code 6, and logical groups are matched
	 * by name among groups this tenant owns. Unmanaged name matching ignores the physical parent
	 * and add-only mode.
	 */
	private ImportExcelResponseData executeTenant() throws Exception {
		ImportExcelResponseData importResponseData = new ImportExcelResponseData();
		importResponseData.setNeedSendEvent(false);
		importResponseData.setAssociatedRack(-1);
		importResponseData.setEnclosureName(rowData.getEnclosure());
		importResponseData.setExcelData(excelData);
		try {		
			taskInfo.lockReadLock();
			if (taskInfo.isCancelled()) {
				importResponseData.setResultCode(4);
				importResponseData.setResultString("Already Cancelled");
				updateTaskInfo(false);
				return importResponseData;
			}
		} finally {
			taskInfo.unlockReadLock();
		}
		try {
			importResponseData.setName(rowData.getName());
			importResponseData.setAddress(rowData.getAddress());
			// a tenant row needs a type
			if (rowData.getType() == null) {
				importResponseData.setResultCode(1);
				importResponseData.setResultString("Cannot Identify");
				importResponseData.setErrorMessage("The field \"type\" is null");
				updateTaskInfo(false);
				return importResponseData;
			}
			ProtocolType protocol = null;
			String type = rowData.getType().trim();
			boolean isUnmanaged = DeviceType.isUnmanaged(type);
			isCabinetPDU = type.equalsIgnoreCase("Cabinet PDU");
			// Checked before parsing the protocol so a cabinet PDU reports code 5 rather than code
			// 1.
			if(isCabinetPDU) {
				importResponseData.setResultCode(5);
				importResponseData.setResultString("Not compatible");
				importResponseData.setErrorMessage("Tenant user cannot add cabinet PDU.");
				updateTaskInfo(false);
				return importResponseData;
			}
			if (!isUnmanaged && !isCabinetPDU) {
				try {
					protocol = ProtocolType.valueOf(type);
				} catch (Exception e) {
					importResponseData
							.setResultCode(1);
					importResponseData.setResultString("Cannot Identify");
					importResponseData.setErrorMessage(e.getMessage());
					updateTaskInfo(false);
					return importResponseData;
				}
			}
			
			importResponseData.setResultCode(0);
			importResponseData.setResultString("Imported");
			// Managed devices are identified by discovery and matched by platform ID;
			// unmanaged devices are matched by platform ID, or by name and device type.
			ArrayList<Property> entityProperties = null;
			int existedEntityId = -1;
			EntityDiscoverInfo entityDiscoverInfo = null;				
			
			// Tenant managed rows skip the authenticate-entity and add-to-chassis checks made by
			// the administrator path.
			if (!isUnmanaged) {
				try {
					String expectedDn = rowData.getDistinguishedName();
					entityDiscoverInfo = identifyEntityByDiscovery(protocol, expectedDn);
					entityProperties = convertRowDataToProperty(
							protocol, rowData, true);
					if (expectedDn != null)
						entityProperties.add(new Property(
								EntityProperty.DISTINGUISHED_NAME, expectedDn));
				} catch (ConsoleStubException e) {
					importResponseData.setResultCode(1);
					importResponseData.setResultString("Cannot Identify");
					importResponseData.setErrorMessage(e.getMessage());
					updateTaskInfo(false);
					return importResponseData;
				}
				importResponseData.setByEntityDiscoverInfo(entityDiscoverInfo);
				// check existence
				if (entityDiscoverInfo.getPlatformId() != null && !entityDiscoverInfo.getPlatformId().isEmpty()) {
					int[] ret = DcmStub.findEntities(
							EntityProperty.PLATFORM_ID,
							entityDiscoverInfo.getPlatformId(), true);
					if (ret.length > 0)
						existedEntityId = ret[0];
					if (existedEntityId != -1) {
						// Ownership is checked before the connector so a device owned by another
						// tenant reports code 6 rather than 2.
						if (!isEntityOwner(existedEntityId, owner)) {
							importResponseData.setResultCode(6);
							importResponseData.setResultString("Already Managed By Other User");
							importResponseData
									.setErrorMessage("the entity is already managed by other user!");
							updateTaskInfo(false);
							return importResponseData;
						}
						String connector = DcmStub.getEntityProperty(
								existedEntityId,
								EntityProperty.CONNECTOR_NAME);
						if (connector == null
								|| !connector
										.equalsIgnoreCase(entityDiscoverInfo
												.getConnectorName())) {
							importResponseData.setResultCode(2);
							importResponseData.setResultString("Already Managed");
							importResponseData
									.setErrorMessage("the entity is already managed with other connector!");
							updateTaskInfo(false);
							return importResponseData;
						}
					}
				
				}
			} else {
								
				// Platform-ID-first matching as in the administrator path, but a name match needs
				// only the same stored DEVICE_TYPE, with no parent comparison.
				if (rowData.getPlatformId() != null && !rowData.getPlatformId().trim().isEmpty()) {
					int[] sameNameEntities = DcmStub.findEntities(
							EntityProperty.PLATFORM_ID, rowData.getPlatformId(), true);
					if (sameNameEntities != null && sameNameEntities.length > 0) {
						existedEntityId = sameNameEntities[0];
					}
				}
				else {
					int[] sameNameEntities = DcmStub.findEntities(
							EntityProperty.NAME,
							rowData.getName(), true);			
					for (int id : sameNameEntities) {
						String customizedInfo = DcmStub.getEntityProperty(id, EntityProperty.CUSTOMIZED_INFO);
						if (customizedInfo == null || customizedInfo.isEmpty())
							continue;
						CustomizedInfo ci = new CustomizedInfo(
								customizedInfo, COUPLE_SEPARATOR,
								FIELD_SEPARATOR);
						if (type.equalsIgnoreCase(ci
								.GetValue(EntityProperty.DEVICE_TYPE.name()))) {
							existedEntityId = id;
							break;
						}
					}							
				}
				// Ownership of an unmanaged match is not checked here; the update branch below
				// checks it before writing.
				entityProperties = processUnmanagedPropertyInfo(rowData, existedEntityId);
				
				if (existedEntityId == -1) {
					if(rowData.getType().equalsIgnoreCase("Unmanaged chassis")) {
						entityProperties.add(new Property(EntityProperty.CONNECTOR_NAME, "com.intel.dcm.plugin.DummyEnclosurePlugin"));
						entityProperties.add(new Property(EntityProperty.AGGREGATION_MULTIPLIER, "1.0"));
					} else entityProperties.add(new Property(EntityProperty.CONNECTOR_NAME, 
							"com.intel.dcm.plugin.DummyPlugin"));
				}
				
				importResponseData.setDeviceType(type);
			}
			appendOfflineToProperties(rowData.getOffline(), entityProperties);
			int id = existedEntityId;
			try {
				if (existedEntityId == -1) {
					entityProperties.add(new Property(
							EntityProperty.CREATION_DATE,
							new SimpleDateFormat(DATETIME_FORMAT)
									.format(new Date())));
					if (!isUnmanaged) {
						appendEntityDiscoverInfoToProperty(protocol, entityProperties,
								entityDiscoverInfo, rowData);
						appendOtherInfoToProperty(entityProperties,
								entityDiscoverInfo,
								rowData, existedEntityId);
						if(!DcModel.hasCapability(entityDiscoverInfo.getNodeCaps(), "XPUM RESTful API")) {
							if(DcModel.isInbandRestEnabled(entityProperties)) {
								importResponseData.setResultCode(10);
								importResponseData.setResultString("Inband REST API is not supported");
								importResponseData.setErrorMessage("Inband REST API is not supported");
								updateTaskInfo(false);
								return importResponseData;
							}
							else {
								DcModel.clearInbandRestProperties(entityProperties);
							}
						}
						appendPowerEstimatorInfoToProperty(entityProperties, entityDiscoverInfo,rowData);
					}
					appendWeightToProperties(rowData, entityProperties);
					// The ownerid is stamped before the add so that later ownership checks and
					// device counts treat the new device as this tenant's.
					setOwner(entityProperties, owner);
					
					appendProvisioningUserToProperties(rowData, entityProperties, entityDiscoverInfo, currentUserId);
					// Counting and adding inside hierarchyLock keeps two rows of the same tenant
					// from both passing the limit check before either device exists. Example: with
					// a limit of 10 and 9 owned devices, one row adds and the next fails with code
					// 7.
					synchronized (hierarchyLock) {		
						// count the devices this tenant already owns
						Device[] deviceList = DcModel.getDeviceList(-1, null, -1, true);
						// Each ownership test fetches that device's properties through the stub,
						// so the cost of this count grows with the total number of devices.
						int deviceNumber = 0;
						for(Device device: deviceList) {
							if(isEntityOwner(device.getDeviceId(), owner))
								deviceNumber++;
						}
						UserInfo userinfo = UserMgmtHandler.getUserInfo(owner);
						if(deviceNumber >= userinfo.getDeviceNumberLimit()) {
							importResponseData.setResultCode(7);
							importResponseData.setResultString("Node Limit Exceeded");
							updateTaskInfo(false);
							return importResponseData;
						}
						if (protocol == ProtocolType.IPMI || !isCpuTelemetryCap) {
							if (entityDiscoverInfo != null && entityDiscoverInfo.getDeviceType()
									.equalsIgnoreCase(DeviceType.Enclosure
											.name())) {
								if (protocol == ProtocolType.SNMPv1v2c) {
									try {
										entityProperties
												.add(new Property(
														EntityProperty.SNMP_PROTOCOL,
														"V1"));
										id = DcModel.addEntity(
												EntityType.ENCLOSURE,
												entityProperties
														.toArray(new Property[entityProperties
																.size()]),
												rowData.getCustomAttrs(),
												entityDiscoverInfo.getNodeCaps(),
												"",false);
									} catch (Exception e) {
										entityProperties
												.remove(entityProperties.size() - 1);
										entityProperties
												.add(new Property(
														EntityProperty.SNMP_PROTOCOL,
														"V2C"));
										id = DcModel
												.addEntity(
														EntityType.ENCLOSURE,
														entityProperties
																.toArray(new Property[entityProperties
																		.size()]),
														rowData.getCustomAttrs(),
														entityDiscoverInfo.getNodeCaps(),
														"",true);
									}
								} else if (protocol != ProtocolType.IPMI 
									|| !isCpuTelemetryCap || entityDiscoverInfo.getNodeCaps().contains("CPU telemetry")) {
									id = DcModel.addEntity(
											EntityType.ENCLOSURE,
										entityProperties
												.toArray(new Property[entityProperties.size()]),
										rowData.getCustomAttrs(),
										entityDiscoverInfo.getNodeCaps(),
										"",true);
								}
							}
							else if (entityDiscoverInfo != null && entityDiscoverInfo.getConnectorName().contains("snmpPlugin")
									&& protocol == ProtocolType.SNMPv1v2c) {
								try {
									entityProperties
											.add(new Property(
													EntityProperty.SNMP_PROTOCOL,
													"V1"));
									id = DcModel.addEntity(
											EntityType.NODE,
											entityProperties
													.toArray(new Property[entityProperties
															.size()]),
											rowData.getCustomAttrs(),
											entityDiscoverInfo == null ? "" : entityDiscoverInfo.getNodeCaps(),
											entityDiscoverInfo == null ? "" : entityDiscoverInfo.getModel(), false);
								} catch (Exception e) {
									entityProperties
											.remove(entityProperties.size() - 1);
									entityProperties
											.add(new Property(
													EntityProperty.SNMP_PROTOCOL,
													"V2C"));
									id = DcModel.addEntity(
											EntityType.NODE,
											entityProperties
													.toArray(new Property[entityProperties
															.size()]),
											rowData.getCustomAttrs(),
											entityDiscoverInfo == null ? "" : entityDiscoverInfo.getNodeCaps(),
											entityDiscoverInfo == null ? "" : entityDiscoverInfo.getModel(), true);
								}
							}
							else if(type.equalsIgnoreCase("Unmanaged chassis")) {
								id = DcModel.addEntity(EntityType.ENCLOSURE, 
										entityProperties.toArray(new Property[entityProperties.size()]), rowData.getCustomAttrs(), 
										entityDiscoverInfo == null ? "" : entityDiscoverInfo.getNodeCaps(), 
										entityDiscoverInfo == null ? "" : entityDiscoverInfo.getModel(), true);
							} else if (protocol != ProtocolType.IPMI 
									|| !isCpuTelemetryCap || entityDiscoverInfo.getNodeCaps().contains("CPU telemetry")) {
								id = DcModel
										.addEntity(
												EntityType.NODE,
												entityProperties
														.toArray(new Property[entityProperties
																.size()]),
												rowData.getCustomAttrs(),
												entityDiscoverInfo == null ? "" : entityDiscoverInfo.getNodeCaps(),
												entityDiscoverInfo == null ? "" : entityDiscoverInfo.getModel(), true);
							} else {
								// Telemetry gating rejected the device: the row is counted as
								// failed and returns without creating an entity, while the
								// administrator path instead falls through to its final check.
								updateTaskInfo(false);
								return importResponseData;
							}
						}
						// New servers and blades get an EPR record with the same mapping as the
						// administrator path, but no room is set.
						if (!isUnmanaged && (entityDiscoverInfo.getDeviceType()
								.equalsIgnoreCase(DeviceType.Server.name()) || entityDiscoverInfo.getDeviceType()
								.equalsIgnoreCase(DeviceType.Blade.name()))) {
							int userAction = 0; //None;
							String eprString = rowData.getEpr();
							if (eprString != null) {
								eprString = eprString.trim();
							}
							if (PolicyControl.EPR_STRINGS[1].equalsIgnoreCase(eprString)) {
								userAction = 1;
							} else if (PolicyControl.EPR_STRINGS[2].equalsIgnoreCase(eprString)) {
								userAction = 2;
							}
							EPRActionInfo action = new EPRActionInfo(id, userAction);
							DatabaseAccess.getInstance().addEPRActionInfo(action);
						}
					}
				}
				else {
					// Needed for unmanaged matches, which the ownership check during
					// identification did not cover.
					if (!isEntityOwner(existedEntityId, owner)) {
						importResponseData.setResultCode(6);
						importResponseData.setResultString("Already Managed By Other User");
						importResponseData
								.setErrorMessage("the entity is already managed by other user!");
						updateTaskInfo(false);
						return importResponseData;
					}
					if (!isCabinetPDU && !isUnmanaged) {
						appendOtherInfoToProperty(entityProperties,
								entityDiscoverInfo, rowData, existedEntityId);
						if(!DcModel.hasCapability(entityDiscoverInfo.getNodeCaps(), "XPUM RESTful API")) {
							if(DcModel.isInbandRestEnabled(entityProperties)) {
								importResponseData.setResultCode(10);
								importResponseData.setResultString("Inband REST API is not supported");
								importResponseData.setErrorMessage("Inband REST API is not supported");
								updateTaskInfo(false);
								return importResponseData;
							}
							else {
								DcModel.clearInbandRestProperties(entityProperties);
							}
						}
						appendPowerEstimatorInfoToProperty(entityProperties,entityDiscoverInfo,rowData);
						if (!entityDiscoverInfo.getDeviceType().equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
							if (rowData.getDeratedPower() != null) {
								entityProperties.add(new Property(EntityProperty.DERATED_PWR, rowData.getDeratedPower()));
							}
						}
					}
					appendWeightToProperties(rowData, entityProperties);
					appendProvisioningUserToProperties(rowData, entityProperties, entityDiscoverInfo, currentUserId);
					// update properties of the existing device
					removeProperty(entityProperties, EntityProperty.VENDOR_HINT);
					if (protocol != null
							&& protocol == ProtocolType.SNMPv1v2c) {
						if (entityDiscoverInfo.getConnectorName().contains(
								"snmpPlugin") || entityDiscoverInfo.getDeviceType()
								.equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
							try {
								entityProperties.add(new Property(
										EntityProperty.SNMP_PROTOCOL, "V1"));
								DcmStub.setEntityProperties(existedEntityId,
										entityProperties
												.toArray(new Property[entityProperties
														.size()]), false,
										rowData.getCustomAttrs());
							} catch (Exception e) {
								entityProperties
										.remove(entityProperties.size() - 1);
								entityProperties.add(new Property(
										EntityProperty.SNMP_PROTOCOL, "V2"));
								DcmStub.setEntityProperties(existedEntityId,
										entityProperties
												.toArray(new Property[entityProperties
														.size()]), true,
										rowData.getCustomAttrs());
							}
						} else {
							DcmStub.setEntityProperties(existedEntityId,
									entityProperties
											.toArray(new Property[entityProperties
													.size()]), true,
									rowData.getCustomAttrs());
						}
					} else {
						DcmStub.setEntityProperties(existedEntityId,
								entityProperties
										.toArray(new Property[entityProperties
												.size()]), true,
								rowData.getCustomAttrs());
					}
					
					// Here a missing or blank EPR column maps to action 0 and replaces a different
					// stored action, unlike the administrator update path, which leaves it
					// untouched.
					if (!isCabinetPDU && !isUnmanaged && (
						entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Server.name())
						|| entityDiscoverInfo.getDeviceType().equalsIgnoreCase(DeviceType.Blade.name())))
					{
							int userAction = 0;
							String eprString = rowData.getEpr();
							if (eprString != null) {
								eprString = eprString.trim();
							}
							if (PolicyControl.EPR_STRINGS[1].equalsIgnoreCase(eprString)) {
								userAction = 1;
							} else if (PolicyControl.EPR_STRINGS[2].equalsIgnoreCase(eprString)) {
								userAction = 2;
							}
							EPRActionInfo action = DatabaseAccess.getInstance().getEPRActionInfo(existedEntityId);
							if (action == null || action.getUser_action() != userAction) {
								if (action == null) {
									action = new EPRActionInfo(existedEntityId, 0);
								}
								action.setUser_action(userAction);
								DatabaseAccess.getInstance().updateEPRActionInfo(action);
								DatabaseAccess.getInstance().editEPRActionInfo(new int[] {existedEntityId}, userAction);
							}
					}
				}
			}
			catch (ConsoleStubException e) {
				// As in the administrator path, a stub failure after the entity exists still
				// counts as success and applies the tenant's logical group.
				importResponseData.setResultCode(3);
				importResponseData.setResultString("Not Imported");
				importResponseData.setErrorMessage(e.getMessage());
				if (id == -1) {
					updateTaskInfo(false);
					return importResponseData;
				}
				else {
					processTenantLogicalGroupInfo(id, rowData, owner);
				}
				importResponseData.setId(id);
				// the entity exists, so the row still counts as imported
				updateTaskInfo(true);
				return importResponseData;
			}
			
			// Same final gating as the administrator path: with the telemetry flag set, any row
			// whose protocol is not IPMI is counted as failed.
			if(protocol != ProtocolType.IPMI 
					&& isCpuTelemetryCap) {
				updateTaskInfo(false);
				return importResponseData;
			} else {
				processTenantLogicalGroupInfo(id, rowData, owner);
				importResponseData.setId(id);
				updateTaskInfo(true);
				return importResponseData;
			}
		}
		catch (Exception e) {
			importResponseData.setResultCode(100);
			importResponseData.setResultString("Unexpected Error");
			importResponseData.setErrorMessage(e.getMessage());
			updateTaskInfo(false);
			return importResponseData;
		}
	}

	/**
	 * Discovers the row address using credentials from convertRowDataToProperty without the
	 * address, which goes in the address array, and picks one result. Example: three results and a
	 * distinguished name matching the second picks the second; with no name the first is taken;
	 * zero results, or a name matching none, throws ConsoleStubException with
	 * ERR_IMPORT_CANNOT_IDENTIFY.
	 */
	private EntityDiscoverInfo identifyEntityByDiscovery(ProtocolType protocol,
			String expectedDn) throws ConsoleStubException {
		Property[] propertiesForDiscovery = convertRowDataToProperty(protocol, rowData, false)
				.toArray(Property[]::new);
		EntityDiscoverInfo[] allInfos = DcmStub.discoverEntities(
				new String[] { rowData.getAddress() }, protocol,
				propertiesForDiscovery);
		EntityDiscoverInfo entityDiscoverInfo = null;
		switch (allInfos.length) {
		case 0: // entityDiscoverInfo is kept as null, error will be thrown later
			break;
		case 1:
			entityDiscoverInfo = allInfos[0];
			break;
		default:
			if (expectedDn != null) {			
				for (EntityDiscoverInfo info: allInfos) {
					if (expectedDn.equals(info.getDistinguishedName())) {
						entityDiscoverInfo = info;
						break;
					}
				}
			}
			else
				entityDiscoverInfo = allInfos[0]; // take the first one
			break;
		}
		if (entityDiscoverInfo == null) {
			throw new ConsoleStubException("Cannot identify the device",
					ConsoleErrorCode.ERR_IMPORT_CANNOT_IDENTIFY, 0L);
		}
		return entityDiscoverInfo;
	};

	/**
	 * Ownership of a live entity: the first CUSTOMIZED_INFO property decides. An entity with none
	 * counts as owned only by the administrator (owner below zero), and any stub error counts as
	 * not owned.
	 */
	private static boolean isEntityOwner(int entityId, int owner) {		
		try {
			Property[] props = DcmStub.getEntityProperties(entityId);
			for (Property prop: props) {
				if (prop.getName() == EntityProperty.CUSTOMIZED_INFO) {
					return isEntityOwner(prop, owner);
				}
			}
		} catch (Exception e) {
			return false;
		}
		
		if (owner < 0) return true;
		return false;
	}

	/**
	 * Group check on a string written with the one-argument CustomizedInfo form, as
	 * processTenantLogicalGroupInfo writes it. An empty or missing ownerid belongs to the
	 * administrator only, and a non-numeric one counts as not owned. Example: ownerid "12" is
	 * owned for owner 12 but not for owner 5 or -1.
	 */
	private static boolean isGroupOwner(String prop, int owner) {		
		CustomizedInfo ci = new CustomizedInfo(prop);
		try {
			String ownerId = ci.GetValue("ownerid");
		
			if (ownerId == null || ownerId.isEmpty()) {
				if (owner < 0) return true;
				return false;
			}
			if (Integer.parseInt(ownerId) != owner) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Same rule as isGroupOwner, for device info written with the two separators.
	 */
	private static boolean isEntityOwner(Property prop, int owner) {		
		CustomizedInfo ci = new CustomizedInfo(prop.getValue(),
				COUPLE_SEPARATOR, FIELD_SEPARATOR);
		try {
			String ownerId = ci.GetValue("ownerid");
		
			if (ownerId == null || ownerId.isEmpty()) {
				if (owner < 0) return true;
				return false;
			}
			if (Integer.parseInt(ownerId) != owner) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Sets ownerid on the first CUSTOMIZED_INFO entry, keeping its other fields, or adds a new
	 * entry holding only the owner.
	 */
	private static void setOwner(ArrayList<Property> entityProperties, int owner) {
		CustomizedInfo ci = null;
		for(Property prop: entityProperties) {
			if(prop.getName() == EntityProperty.CUSTOMIZED_INFO) {
				ci = new CustomizedInfo(prop.getValue(), COUPLE_SEPARATOR,
						FIELD_SEPARATOR);
				ci.SetValue("ownerid", String.format("%d", owner));
				prop.setValue(ci.toString());	                
				return;
			}
		}
		ci = new CustomizedInfo(null, COUPLE_SEPARATOR,
				FIELD_SEPARATOR);
		ci.SetValue("ownerid", String.format("%d", owner));
		entityProperties.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));	
	}
	
	/**
	 * Puts a tenant's device into the logical group named by the trimmed column, creating the
	 * group with this tenant's ownerid when no owned entity of that name exists. Nothing happens
	 * for id -1 or a blank name. A creation failure is logged and skipped; an association failure
	 * is only logged at debug level.
	 */
	private static void processTenantLogicalGroupInfo(int deviceId, RowData rowData, int owner) {
		if (deviceId == -1)
			return;
		String logicalGroup = rowData.getLogicalGroup();
		if (logicalGroup == null)
			return;
		logicalGroup = logicalGroup.trim();
		if (logicalGroup.length() == 0)
			return;
		
		synchronized (hierarchyLock) {
			// Matching is by name and ownership, so two tenants can each have a group with the
			// same name.
			int existingLogicalGroup = getTenantExistedGroup(
					EntityType.LOGICAL_GROUP, -1, logicalGroup, owner);
			if (existingLogicalGroup == -1) {
				List<Property> props = new LinkedList<Property>();			
				props.add(new Property(EntityProperty.NAME, logicalGroup));
				props.add(new Property(EntityProperty.DESCRIPTION, ""));
				CustomizedInfo ci = new CustomizedInfo(null);
				ci.SetValue("ownerid", String.format("%d", owner));
				props.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci
						.toString()));
				try {
					existingLogicalGroup = DcmStub.addEntity(
							EntityType.LOGICAL_GROUP,
							props.toArray(new Property[props.size()]), true);
				} catch (ConsoleStubException e) {
					AppLogger.warn("create group " + logicalGroup + " with exception:" + e.getMessage());
					return;
				}
			} 
			try {
				associateEntity(existingLogicalGroup, deviceId);
			} catch (ConsoleStubException e) {
				AppLogger.debug("associate group " + logicalGroup + " with exception:" + e.getMessage());
			}
		}
	}

	/**
	 * Administrator version: a device with no physical group (parentId -2) gets no logical group.
	 * An existing group is searched among the LOGICAL_GROUP entities enumerated under parent -1 by
	 * exact, case-sensitive name; otherwise one is created with an empty description and no owner.
	 */
	private static void processLogicalGroupInfo(int deviceId, int parentId,
			RowData rowData) {
		if (deviceId == -1)
			return;
		String logicalGroup = rowData.getLogicalGroup();
		if (logicalGroup == null)
			return;
		logicalGroup = logicalGroup.trim();
		if (logicalGroup.length() == 0)
			return;
		if(parentId == -2) {
			return;
		}
		
		synchronized (hierarchyLock) {
			EntityDetailedInfo existingLogicalGroupInfo = getExistedGroup(
					EntityType.LOGICAL_GROUP, -1, logicalGroup);
			int existingLogicalGroup = existingLogicalGroupInfo != null ? existingLogicalGroupInfo.getEntityId() : -1;
			if (existingLogicalGroup == -1) {
				List<Property> props = new LinkedList<Property>();			
				props.add(new Property(EntityProperty.NAME, logicalGroup));
				props.add(new Property(EntityProperty.DESCRIPTION, ""));
				try {
					existingLogicalGroup = DcmStub.addEntity(
							EntityType.LOGICAL_GROUP,
							props.toArray(new Property[props.size()]), true);
				} catch (ConsoleStubException e) {
					AppLogger.warn("create group " + logicalGroup + " with exception:" + e.getMessage());
					return;
				}		
			} 
			try {
				associateEntity(existingLogicalGroup, deviceId);
			} catch (ConsoleStubException e) {
				AppLogger.debug("associate group " + logicalGroup + " with exception:" + e.getMessage());
			}
		}		
	}

	/**
	 * Chooses a power estimator only for devices reporting neither power nor instant power. With
	 * CPU-utilization monitoring and both peak and idle values it writes
	 * "UtilizationEstimator:peak,idle,-1", for example peak 350 and idle 120 give
	 * "UtilizationEstimator:350,120,-1"; otherwise a typical power gives
	 * "ConstantEstimator:value". With no usable values nothing is added.
	 */
	private static void appendPowerEstimatorInfoToProperty(ArrayList<Property> propList,
			EntityDiscoverInfo entityDiscoverInfo, RowData rowData) {
		String caps = entityDiscoverInfo.getNodeCaps();
		if (!(caps.contains(NodeCapabilityType.POWER.getDescription()) || caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription()))) {
			if (caps.contains(NodeCapabilityType.MONITORING_NODE_CPU_UTIL
					.getDescription())
					&& rowData.getIdlePower() != null
					&& !rowData.getIdlePower().isEmpty()
					&& rowData.getPeakPower() != null
					&& !rowData.getPeakPower().isEmpty()) {
				propList.add(new Property(EntityProperty.PWR_ESTIMATOR,
						"UtilizationEstimator:" + rowData.getPeakPower() + ","
								+ rowData.getIdlePower() + ",-1"));
			} else {
				if (rowData.getTypicalPower() != null
						&& !rowData.getTypicalPower().isEmpty()) {
					propList.add(new Property(EntityProperty.PWR_ESTIMATOR,
							"ConstantEstimator:" + rowData.getTypicalPower()));
				}
			}
		}
	}
	
	/**
	 * Copies discovery results into the list: connector, platform ID when present, and derated
	 * power for every type except enclosures. For SNMP v1/v2c devices on a connector other than
	 * the generic SNMP plugin, the version is fixed here, V2C when the connector contains the
	 * string tested below and V1 otherwise; the generic plugin is instead probed with V1 then V2C
	 * at add time.
	 */
	private static void appendEntityDiscoverInfoToProperty(ProtocolType protocol,
			ArrayList<Property> propList, EntityDiscoverInfo entityDiscoverInfo,
			RowData rowData) {
		String connector = entityDiscoverInfo.getConnectorName();
		if (connector != null) {
			propList.add(new Property(EntityProperty.CONNECTOR_NAME,
					connector));
			if (protocol == ProtocolType.SNMPv1v2c
					&& !connector.contains("snmpPlugin")) {
				String snmpVersion = "V1";
				if (connector.contains("serverTech")) {
					snmpVersion = "V2C";
				}
				propList.add(new Property(EntityProperty.SNMP_PROTOCOL,
						snmpVersion));
			}
		}
		if (entityDiscoverInfo.getPlatformId() != null) {
			propList.add(new Property(EntityProperty.PLATFORM_ID,
					entityDiscoverInfo.getPlatformId()));
		}
		// Derated power is the row value if given, else 10 for a device discovered as "pdu" and
		// 400 for any other.
		if (!entityDiscoverInfo.getDeviceType().equalsIgnoreCase(EntityType.ENCLOSURE.name())) {
			if (rowData.getDeratedPower() != null) {
				propList.add(new Property(EntityProperty.DERATED_PWR, rowData.getDeratedPower()));
			}
			else {
				if ("pdu".equalsIgnoreCase(entityDiscoverInfo.getDeviceType()))
					propList.add(new Property(EntityProperty.DERATED_PWR, DEFAULT_PDU_DERATED_POWER));
				else
					propList.add(new Property(EntityProperty.DERATED_PWR, DEFAULT_DERATED_POWER));
			}
		}
	}
	
	/**
	 * Returns the value of the last property with this name, or "" when none exists or the list is
	 * null or empty; a matching property holding null returns null.
	 */
	private static String getPropertyValue(EntityProperty name, ArrayList<Property> properties) {
		String value = "";
		if (properties != null && properties.size() > 0) {
			for(Property property : properties) {
				if (property.getName().equals(name))
					value = property.getValue();
			}
		}
		return value;
	}

	/**
	 * Builds properties for a new cabinet PDU stored as a rack: power limit from the row or 40000,
	 * a fixed dimension of 42, and one-argument-form customized info with rackType 1. Size and
	 * weight columns are not read here; weight is merged later by appendWeightToProperties.
	 */
	private static ArrayList<Property> processCabinetPDUPropertyInfo(RowData rowData) {
		ArrayList<Property> propList = new ArrayList<Property>();
		if (rowData.getName() != null) {
			propList.add(new Property(EntityProperty.NAME, rowData.getName()));
		}
		if (rowData.getDescription() != null) {
			propList.add(new Property(EntityProperty.DESCRIPTION, rowData.getDescription()));
		}
		if (rowData.getCabinetPduPowerCapacity() != null) {
			propList.add(new Property(EntityProperty.PDU_PWR_LIMIT, "" + rowData.getCabinetPduPowerCapacity()));
		}
		else {
			propList.add(new Property(EntityProperty.PDU_PWR_LIMIT, String.valueOf(40000)));
		}
		propList.add(new Property(EntityProperty.DIMENSION, "42"));
		if(rowData.getBirthday() != null) {
			propList.add(new Property(EntityProperty.BIRTHDAY, rowData.getBirthday()));
		}
		CustomizedInfo ci = new CustomizedInfo("");
		ci.SetValue("rackType", "1"); 
		propList.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
		return propList;
	}

	/**
	 * Builds properties for an unmanaged device. Row values always apply, while defaults (derated
	 * power 400, dimension 1 or 3 for a chassis, DEVICE_TYPE and platform ID) are added only for
	 * new entities. For an existing entity the stored customized info is reloaded and edited, so
	 * fields the row does not name are kept.
	 */
	private static ArrayList<Property> processUnmanagedPropertyInfo(RowData rowData,
			int existedEntityId) {
		ArrayList<Property> propList = new ArrayList<Property>();
		boolean isChassis = rowData.getType().equalsIgnoreCase("Unmanaged chassis");
		boolean isServer = rowData.getType().equalsIgnoreCase("Unmanaged server");
		if (rowData.getName() != null) {
			propList.add(new Property(EntityProperty.NAME, rowData.getName()));
		}
		if (rowData.getDescription() != null) {
			propList.add(new Property(EntityProperty.DESCRIPTION, rowData.getDescription()));
		}
		if (rowData.getLocation() != null) {
			propList.add(new Property(EntityProperty.LOCATION, rowData.getLocation()));
		}
		
		if(!isChassis) {
			if (rowData.getDeratedPower() != null) {
				propList.add(new Property(EntityProperty.DERATED_PWR, rowData.getDeratedPower()));
			}
			else { 
				if (existedEntityId == -1)
					propList.add(new Property(EntityProperty.DERATED_PWR, DEFAULT_DERATED_POWER));
			}
		}		
		// A size counts as valid when it is 0.5 or a whole number, such as "2" or "0.5"; "1.5" or
		// "abc" falls back to 3 for a chassis and 1 otherwise, even for an existing entity.
		if(rowData.getSize() != null) {
			try {
				double size = Double.parseDouble(rowData.getSize());
				if(size == 0.5 || size == Double.valueOf(size).intValue()) {
					propList.add(new Property(EntityProperty.DIMENSION, rowData.getSize()));
				} else {
					if (isChassis)
						propList.add(new Property(EntityProperty.DIMENSION , "3"));
					else
						propList.add(new Property(EntityProperty.DIMENSION , "1"));
				}
			} catch (Exception e) {
				if (isChassis)
					propList.add(new Property(EntityProperty.DIMENSION , "3"));
				else
					propList.add(new Property(EntityProperty.DIMENSION , "1"));
			}
		} else {
			if (existedEntityId == -1) {
				if (isChassis)
					propList.add(new Property(EntityProperty.DIMENSION , "3"));
				else
					propList.add(new Property(EntityProperty.DIMENSION , "1"));
			}
		}
		if(rowData.getBirthday() != null) {
			propList.add(new Property(EntityProperty.BIRTHDAY, rowData.getBirthday()));
		}
		CustomizedInfo ci;
		// New entities record the trimmed row type as DEVICE_TYPE, which later imports compare
		// during name matching; if an existing entity's info cannot be read, it starts empty
		// without DEVICE_TYPE.
		if (existedEntityId == -1) {
			ci = new CustomizedInfo(null, COUPLE_SEPARATOR, FIELD_SEPARATOR);
			ci.SetValue(EntityProperty.DEVICE_TYPE.name(), rowData.getType().trim());
		}
		else {
			try {
				ci = new CustomizedInfo(DcmStub.getEntityProperty(existedEntityId, EntityProperty.CUSTOMIZED_INFO),
						COUPLE_SEPARATOR, FIELD_SEPARATOR);
			} catch (ConsoleStubException e) {
				ci = new CustomizedInfo(null, COUPLE_SEPARATOR, FIELD_SEPARATOR);
			}
		}
		if (rowData.getModel() != null && !rowData.getModel().trim().isEmpty())
			ci.SetValue(EntityProperty.DEVICE_MODEL.name(), rowData.getModel().trim());
		
		// Grid size applies to chassis and servers and start position only to servers; each value
		// must parse as a positive integer or it is ignored. Example: width "4" sets GridCountX,
		// while "0" or "4.5" sets nothing.
		if (isChassis || isServer) {
			if(rowData.getWidth() != null) {
	          	try {
	          		int width = Integer.parseInt(rowData.getWidth());
	          		if(width > 0) {
	          			ci.SetValue("GridCountX", rowData.getWidth());	          		
	          		}
	          	} catch (Exception e) {
	          		
	          	}
	      	}
	        
	        if(rowData.getHeight() != null) {
	          	try {
	          		int height = Integer.parseInt(rowData.getHeight());
	          		if(height > 0) {
	          			ci.SetValue("GridCountY", rowData.getHeight());		          		
	          		}
	          	} catch (Exception e) {
	          		
	          	}
	        }
		}
        
        if (isServer)
        {  
          	if(rowData.getStartX() != null) {
          		try {
          			int startX = Integer.parseInt(rowData.getStartX());
          			if(startX > 0) {
          				ci.SetValue("StartGridX", rowData.getStartX());	              		
          			}
          		} catch (Exception e) {
          			
          		}
          	}
              
          	if(rowData.getStartY() != null) {
          		try {
          			int startY = Integer.parseInt(rowData.getStartY());
          			if(startY > 0) {
      	          		ci.SetValue("StartGridY", rowData.getStartY());
          			}
          		} catch (Exception e) {
          			
          		}
	        }
        }
        
        // Only a non-empty result is written, so the list carries no CUSTOMIZED_INFO entry when
        // neither the stored info nor the row supplied any field.
        if (!ci.isEmpty()) {
    		propList.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
    	}        
		if (!isChassis)
		{		
			if(rowData.getTypicalPower() != null && !rowData.getTypicalPower().isEmpty()) {
				propList.add(new Property(EntityProperty.PWR_ESTIMATOR, "ConstantEstimator:" + rowData.getTypicalPower()));
			}
		}		
		// The row address is stored as DUMMY_ADDRESS, not in any protocol address property.
		if(rowData.getAddress() != null) {
			propList.add(new Property(EntityProperty.DUMMY_ADDRESS, rowData.getAddress()));
		}
		// The platform ID is written only when the entity is created, so an update never changes
		// it.
		if (existedEntityId == -1)
			if(rowData.getPlatformId() != null && !rowData.getPlatformId().trim().isEmpty()) {
				propList.add(new Property(EntityProperty.PLATFORM_ID, rowData.getPlatformId()));
			}
		
		return propList;
	}

	/**
	 * Adds size, nameplate power, inlet reporting, in-band OS settings and the device customized
	 * info for a managed device. Defaults apply only to new entities (existedEntityId -1), while
	 * row values apply to both. For an existing entity the customized info is rebuilt from the
	 * stored value, which throws ConsoleStubException if it cannot be read; discovery fields, grid
	 * placement, configured model weight and a validated console URL are then merged in.
	 */
	private static void appendOtherInfoToProperty(
			ArrayList<Property> propList,
			EntityDiscoverInfo entityDiscoverInfo, RowData row,
			int existedEntityId) throws ConsoleStubException {
		boolean addEntity = existedEntityId == -1;
		String sizeInfo = row.getSize();
		// Servers and blades accept 0.5 or whole numbers; a fractional size on a new device
		// becomes 1, and non-numeric text adds nothing. Without a size column a new device takes
		// the configured size for its model, else 1.
		if (entityDiscoverInfo.getDeviceType().equalsIgnoreCase("Server") || 
			entityDiscoverInfo.getDeviceType().equalsIgnoreCase("Blade")) {
			if (sizeInfo != null) {
				try {
					double size = Double.parseDouble(sizeInfo);
					if (size == 0.5 || size == Double.valueOf(size).intValue()) {
						propList.add(new Property(EntityProperty.DIMENSION, sizeInfo));
					} else if(addEntity) 
						propList.add(new Property(EntityProperty.DIMENSION, "1"));
				} catch (Exception e) {
				}				
			} else if (addEntity) {
				Double size = DeviceSpecsConfig.getDeviceConfiguredSize(entityDiscoverInfo.getModel());
				if (size != null)
					propList.add(new Property(EntityProperty.DIMENSION, size.toString()));
				else
					propList.add(new Property(EntityProperty.DIMENSION, "1"));
			}
			if (row.getNamePlatePower() != null) {
				propList.add(new Property(EntityProperty.NAMEPLATE_PWR, row.getNamePlatePower()));
			}
		} else {
			// Enclosures accept whole numbers only, so 0.5 is rejected, and new enclosures default
			// to the configured model size or 10.
			if (entityDiscoverInfo.getDeviceType().equalsIgnoreCase("Enclosure")) {
				if (sizeInfo != null) {
					try {
						double size = Double.parseDouble(sizeInfo);
						if (size == Double.valueOf(size).intValue()) {
							propList.add(new Property(EntityProperty.DIMENSION, sizeInfo));
						} else if (addEntity)
							propList.add(new Property(EntityProperty.DIMENSION, "10"));
					} catch (Exception e) {
					}					
				} else if (addEntity) {
					Double size = DeviceSpecsConfig.getDeviceConfiguredSize(entityDiscoverInfo.getModel());
					if (size != null)
						propList.add(new Property(EntityProperty.DIMENSION, size.toString()));
					else
						propList.add(new Property(EntityProperty.DIMENSION, "10"));	
				}				
			} else {
				// Other device types keep valid sizes and ignore invalid ones, and a missing size
				// takes the configured model size or 1 even for an existing device.
				if (sizeInfo != null) {
					try {
						double size = Double.parseDouble(sizeInfo);
						if (size == 0.5 || size == Double.valueOf(size).intValue()) {
							propList.add(new Property(EntityProperty.DIMENSION, sizeInfo));
						}
					} catch (Exception e) {
					}					
				}
				else {				
					Double size = DeviceSpecsConfig.getDeviceConfiguredSize(entityDiscoverInfo.getModel());
					if (size != null)
						propList.add(new Property(EntityProperty.DIMENSION, size.toString()));
					else
						propList.add(new Property(EntityProperty.DIMENSION, "1"));				
				}				
				if(row.getReportIntletTemp() != null) {
					propList.add(new Property(EntityProperty.REPORT_INLET_TEMP, row.getReportIntletTemp()));				
				}
			}
		}
		
		// In-band OS settings apply only to rows typed IPMI. They need an OS type and address plus
		// either OS credentials or, for Linux, a non-blank REST port. Example: Linux with an
		// address and REST port but no credentials stores type, address and the REST settings
		// only. The OS SSH port is stored only with credentials on non-Windows systems.
		if (row.getType().equalsIgnoreCase("IPMI")) {
			if(row.getOstype() != null && row.getOsaddress() != null && 
					((row.getOsusername() != null && row.getOspassword() != null) || 
					(row.getOstype().equalsIgnoreCase("Linux") 
						&& row.getInbandRestPort() != null && !row.getInbandRestPort().isBlank()))) {
				propList.add(new Property(EntityProperty.INBAND_OS_TYPE, row.getOstype()));
				propList.add(new Property(EntityProperty.INBAND_ADDRESS, row.getOsaddress()));
				if(row.getOsusername() != null && row.getOspassword() != null) {
					propList.add(new Property(EntityProperty.INBAND_USERNAME, row.getOsusername()));
					propList.add(new Property(EntityProperty.INBAND_PASSWORD, row.getOspassword()));
					if (!row.getOstype().equalsIgnoreCase("Windows") && row.getOsSshPort() != null) {
						propList.add(new Property(EntityProperty.INBAND_SSH_PORT, row.getOsSshPort()));
					}
				}
				if (row.getOstype().equalsIgnoreCase("Linux") 
						&& row.getInbandRestPort() != null && !row.getInbandRestPort().isBlank()) {
					propList.add(new Property(EntityProperty.INBAND_REST_PORT, row.getInbandRestPort()));
					if (row.getInbandRestUsername() != null && !row.getInbandRestUsername().isBlank()) {
						propList.add(new Property(EntityProperty.INBAND_REST_USERNAME, row.getInbandRestUsername()));
					}
					if (row.getInbandRestPassword() != null && !row.getInbandRestPassword().isBlank()) {
						propList.add(new Property(EntityProperty.INBAND_REST_PASSWORD, row.getInbandRestPassword()));
					}
				}
			}			
			else if (!addEntity) {
				// An existing IPMI device imported without complete in-band settings has its OS
				// type, address, user and password set to null; REST and SSH port properties are
				// not touched here.
				propList.add(new Property(EntityProperty.INBAND_OS_TYPE, null));
				propList.add(new Property(EntityProperty.INBAND_ADDRESS, null));
				propList.add(new Property(EntityProperty.INBAND_USERNAME, null));
				propList.add(new Property(EntityProperty.INBAND_PASSWORD, null));
			}
		}
		
		CustomizedInfo ci;
		if (addEntity)
			ci = new CustomizedInfo(null, COUPLE_SEPARATOR, FIELD_SEPARATOR);
		else
			ci = new CustomizedInfo(DcmStub.getEntityProperty(existedEntityId, EntityProperty.CUSTOMIZED_INFO),
					COUPLE_SEPARATOR, FIELD_SEPARATOR);
		
		// Grid values must parse as positive integers exactly as given, so " 4" with a leading
		// space is ignored, while the stored value is trimmed.
		DiscoverInfoCustomizer.putDiscoverInfoToCustomizedInfo(ci, entityDiscoverInfo);
      	if(row.getWidth() != null && !row.getWidth().trim().isEmpty()) {
      		try {
      			int width = Integer.parseInt(row.getWidth());
      			if(width > 0) {
      				ci.SetValue("GridCountX", row.getWidth().trim());
      			}
      		} catch (Exception e) {
      			
      		}
      	}
        
        if(row.getHeight() != null && !row.getHeight().trim().isEmpty()) {
      		try {
      			int height = Integer.parseInt(row.getHeight());
      			if(height > 0) {
      				ci.SetValue("GridCountY", row.getHeight().trim());	          		
      			}
      		} catch (Exception e) {
      			
      		}
        }
        
      	if(row.getStartX() != null && !row.getStartX().trim().isEmpty()) {
      		try {
      			int startX = Integer.parseInt(row.getStartX());
      			if(startX > 0) {
      				ci.SetValue("StartGridX", row.getStartX().trim());
      			}
      		} catch (Exception e) {
      			
      		}
      	}
          
      	if(row.getStartY() != null && !row.getStartY().trim().isEmpty()) {
      		try {
      			int startY = Integer.parseInt(row.getStartY());
      			if(startY > 0) {
  	          		ci.SetValue("StartGridY", row.getStartY().trim());
      			}
      		} catch (Exception e) {
      			
      		}
        }

		// A configured weight for the model is stored here; appendWeightToProperties runs later on
		// both paths and replaces it when the row gives its own weight.
		Double weight = DeviceSpecsConfig.getDeviceConfiguredWeight(entityDiscoverInfo.getModel());
		if (weight != null) {
			WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, weight);
		}
		propList.add(new Property(EntityProperty.CUSTOMIZED_INFO,
				ci.toString()));
		//add the customized Management Console URL if a valid one is given.
		handleMgmConsoleURL(propList, entityDiscoverInfo, row);
	}

	
	private static void handleMgmConsoleURL(ArrayList<Property> propList,
			EntityDiscoverInfo entityDiscoverInfo, RowData row) {
		if ("com.intel.dcm.plugin.DummyPlugin".equals(entityDiscoverInfo.getConnectorName())
                || "com.intel.dcm.plugin.DummyEnclosurePlugin".equals(entityDiscoverInfo.getConnectorName())
                || "INBAND_PROTOCOL".equals(row.getType())) {
            return;
        }
		boolean validURL = false;
		try {
			String consoleURL = row.getCustomConsoleURL();
			if (consoleURL != null) {
				consoleURL = consoleURL.trim();
				String[] strs = consoleURL.split(":");
				if (strs != null && strs.length == 3) {
					if (strs[0].equalsIgnoreCase("https")) {
						if (strs[1].equalsIgnoreCase("//" + row.getAddress().trim())) {
							int port = Integer.parseInt(strs[2]);
							if (port > 0)
								validURL = true;
						}
					}
				}
			}
		} 
		catch (Exception e) {
			AppLogger.warn("handleMgmConsoleURL with exception:" + e.getMessage());
		}
		if (validURL) {
			String mgmUrl = row.getCustomConsoleURL().trim();
			propList.add(new Property(EntityProperty.CUSTOMIZED_CONSOLE_URL, mgmUrl));
		}
	}
	
	/**
	 * Maps the common row columns plus the protocol's address and credential columns to
	 * properties. includeAddress is false for discovery, which takes the address separately, and
	 * true for the stored list. Missing IPMI, SNMPv3, SSH and in-band credentials become empty
	 * strings; HTTPS, WS_MAN and SSH get a timeout of 60 and default ports 443 or 22. A switch on
	 * a null enum throws, so callers pass it only for managed rows.
	 */
	private static ArrayList<Property> convertRowDataToProperty(
			ProtocolType protocol, RowData rowData,
			boolean includeAddress) {
		ArrayList<Property> propList = new ArrayList<Property>();
		if (rowData.getName() != null) {
			propList.add(new Property(EntityProperty.NAME, rowData.getName()));
		}

		if (rowData.getDescription() != null) {
			propList.add(new Property(EntityProperty.DESCRIPTION, rowData.getDescription()));
		}

		if (rowData.getLocation() != null) {
			propList.add(new Property(EntityProperty.LOCATION, rowData.getLocation()));
		}

		if(rowData.getBirthday() != null) {
			propList.add(new Property(EntityProperty.BIRTHDAY, rowData.getBirthday()));
		}
		if(rowData.getVendor() != null) {
			propList.add(new Property(EntityProperty.VENDOR_HINT, rowData.getVendor()));
		}
		
		switch (protocol) { 
			case IPMI:
				if (includeAddress)
					propList.add(new Property(EntityProperty.BMC_ADDRESS, rowData.getAddress()));
				if (rowData.getUsername() != null) {
					propList.add(new Property(EntityProperty.BMC_USER, rowData.getUsername()));
				}
				else
					propList.add(new Property(EntityProperty.BMC_USER, ""));
	
				if (rowData.getPassword() != null) {
					propList.add(new Property(EntityProperty.BMC_PASSWORD, rowData.getPassword()));
				}
				else
					propList.add(new Property(EntityProperty.BMC_PASSWORD, ""));
				
				if (rowData.getKey() != null) {
					propList.add(new Property(EntityProperty.BMC_KEY, rowData.getKey()));
				}
				else
					propList.add(new Property(EntityProperty.BMC_KEY, ""));
				
				break;
			case SNMPv1v2c:
				if (includeAddress)
					propList.add(new Property(EntityProperty.SNMP_ADDRESS, rowData.getAddress()));
	
				if (rowData.getSnmpCommunityString() != null) {
					propList.add(new Property(EntityProperty.SNMP_COMMUNITY_STRING, rowData.getSnmpCommunityString()));
				}
				break;
			case SNMPv3:
				if (includeAddress)
					propList.add(new Property(EntityProperty.SNMP_ADDRESS, rowData.getAddress()));
				
				// SNMPv3 always carries protocol V3, so the v1/v2c probing at add time never
				// applies to it.
				propList.add(new Property(EntityProperty.SNMP_PROTOCOL, "V3"));
	
				if (rowData.getUsername() != null) {
					propList.add(new Property(EntityProperty.SNMP_USER, rowData.getUsername()));
				}
	
				if (rowData.getPassword() != null) {
					propList.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PASSWORD, rowData.getPassword()));
				}
				else {
					propList.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PASSWORD, ""));
				}
				
				if (rowData.getSnmpEncryptionPassword() != null) {
					propList.add(new Property(
							EntityProperty.SNMP_ENCRYPTION_PASSWORD, rowData
									.getSnmpEncryptionPassword()));
				}
				else
					propList.add(new Property(EntityProperty.SNMP_ENCRYPTION_PASSWORD, ""));
				
				if (rowData.getSnmpAuthenticationProtocol() != null) {
					propList.add(new Property(
							EntityProperty.SNMP_AUTHENTICATION_PROTOCOL,
							rowData.getSnmpAuthenticationProtocol()));
				}
				else
					propList.add(new Property(EntityProperty.SNMP_AUTHENTICATION_PROTOCOL, ""));				
				
				if (rowData.getSnmpEncryptionProtocol() != null) {
					propList.add(new Property(EntityProperty.SNMP_ENCRYPTION_PROTOCOL,
							rowData.getSnmpEncryptionProtocol()));
				}
				else
					propList.add(new Property(EntityProperty.SNMP_ENCRYPTION_PROTOCOL, ""));
				break;
			case WS_MAN:
			case HTTPS:
				if (includeAddress)
					propList.add(new Property(EntityProperty.HTTPS_ADDRESS, rowData.getAddress()));
				propList.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
				if (rowData.getHttpsPort() != null) {
					propList.add(new Property(EntityProperty.HTTPS_PORT, rowData.getHttpsPort()));
				}
				else {
					propList.add(new Property(EntityProperty.HTTPS_PORT, "443"));
				}
				
				if (rowData.getUsername() != null) {
					propList.add(new Property(EntityProperty.HTTP_BASIC_USER, rowData.getUsername()));
				}
				if (rowData.getPassword() != null) {
					propList.add(new Property(EntityProperty.HTTP_BASIC_PASSWORD, rowData.getPassword()));
				}
				if (rowData.getAuthenticateEntity() != null) {
					propList.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, rowData.getAuthenticateEntity()));
				}
				break;
			case SSH:
				if (includeAddress)
					propList.add(new Property(EntityProperty.SSH_ADDRESS, rowData.getAddress()));
				propList.add(new Property(EntityProperty.REQUESTED_TIMEOUT, "60"));
				if (rowData.getSshPort() != null) {
					propList.add(new Property(EntityProperty.SSH_PORT, rowData.getSshPort()));
				}
				else {
					propList.add(new Property(EntityProperty.SSH_PORT, "22"));
				}
				if (rowData.getUsername() != null) {
					propList.add(new Property(EntityProperty.SSH_USER, rowData.getUsername()));
				} else {					
					propList.add(new Property(EntityProperty.SSH_USER, ""));
				}				
				if (rowData.getPassword() != null) {
					propList.add(new Property(EntityProperty.SSH_PASSWORD, rowData.getPassword()));
				} else {					
					propList.add(new Property(EntityProperty.SSH_PASSWORD, ""));
				}
				if (rowData.getAuthenticateEntity() != null) {
					propList.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, rowData.getAuthenticateEntity()));
				}
				break;
			case INBAND_PROTOCOL:				
			case INBAND_SSH:
			case INBAND_WMI:
				if (includeAddress)
					propList.add(new Property(EntityProperty.INBAND_ADDRESS, rowData.getAddress()));
				if (rowData.getUsername() != null) {
					propList.add(new Property(EntityProperty.INBAND_USERNAME, rowData.getUsername()));
				} else {					
					propList.add(new Property(EntityProperty.INBAND_USERNAME, ""));
				}
				if (rowData.getPassword() != null) {
					propList.add(new Property(EntityProperty.INBAND_PASSWORD, rowData.getPassword()));
				} else {					
					propList.add(new Property(EntityProperty.INBAND_PASSWORD, ""));
				}				
				if(rowData.getOsSshPort() != null) {
					propList.add(new Property(EntityProperty.INBAND_SSH_PORT, rowData.getOsSshPort()));
				}
				if (rowData.getAuthenticateEntity() != null) {
					propList.add(new Property(EntityProperty.AUTHENTICATE_ENTITY, rowData.getAuthenticateEntity()));
				}
				break;
			default:
				break;
		}
		return propList;
	}
	
	/**
	 * Finds a child of parentId with the given type whose NAME equals name exactly,
	 * case-sensitive. Only each entity's first NAME property is checked; a different name moves on
	 * to the next entity. Any stub error returns null, which callers treat as absent and then
	 * create the group.
	 */
	private static EntityDetailedInfo getExistedGroup(EntityType type, int parentId, String name) {
		try {
			EntityDetailedInfo[] ret = DcmStub.enumerateEntitiesWithDetails(parentId, type);
			for (EntityDetailedInfo info: ret) {
				Property[] props = info.getEntityProperty();
				for (Property prop: props) {
					if (prop.getName() != EntityProperty.NAME)
						continue;
					if (!prop.getValue().equals(name))
						break;
					return info;
				}				
			}
		} 
		catch (Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Finds an owned group by name only: entities of any type carrying that name are tried in
	 * order, and the first whose customized info passes isGroupOwner wins; otherwise, or on any
	 * error, -1.
	 */
	private static int getTenantExistedGroup(EntityType type, int parentId, String name, int owner) {
		try {
			int[] groups = DcmStub.findEntities(EntityProperty.NAME, name, true);
			for (int group: groups) {
				// check ownership
				String custom = DcmStub.getEntityProperty(group,
						EntityProperty.CUSTOMIZED_INFO);
				if (custom != null && isGroupOwner(custom, owner)) {
					return group;
				}
			}
		} 
		catch (Exception e) {
			return -1;
		}
		return -1;
	}
	
	/**
	 * One level to create: the entity type and its name.
	 */
	class PhysicalGroupInfo {
		EntityType type;
		String name;
		
		PhysicalGroupInfo(EntityType type, String name) {
			this.type = type;
			this.name = name;
		}
	}
	
	/**
	 * Levels ordered from the top down; null slots are skipped, which is how a cabinet PDU leaves
	 * out the rack level.
	 */
	class PhysicalGroupHierarchy {
		PhysicalGroupInfo[] newHierarchyInfo;
	}
	
	/**
	 * Creates each level in order, linking every new group under the previous one, with the first
	 * left unlinked when parentId is -2, then applies rack or group power, weight and datacenter
	 * customized info. Returns the last ID, for example the rack of a full
	 * datacenter-room-row-rack chain, or -1 if any step throws, after which earlier levels remain
	 * created.
	 */
	private synchronized static int generateNewGroupHierarchy(int parentId,
			PhysicalGroupHierarchy hierarchy, RowData rowData, boolean weightInLb) {
		int retId = -1;
		PhysicalGroupInfo[] groups = hierarchy.newHierarchyInfo;
		Property[] props = null;
		try {
			for (PhysicalGroupInfo group: groups) {
				if (group == null)
					continue;
				props = new Property[2];
				props[0] = new Property(EntityProperty.NAME, group.name);
				props[1] = new Property(EntityProperty.CREATION_DATE, 
						new SimpleDateFormat(DATETIME_FORMAT).format(new Date()));
				retId = DcmStub.addEntity(group.type, props, true);
				if (parentId != -2) {
					associateEntity(parentId, retId);
				}
				parentId = retId;
				if (group.type == EntityType.RACK)
					updateRackProperty(retId, rowData, true);
				else	
					updateGroupPower(retId, group.type, rowData);
				// Weights are merged into the new group's current info, which updateRackProperty
				// may already have changed for a rack.
				String ci = DcmStub.getEntityProperty(retId, EntityProperty.CUSTOMIZED_INFO); 
				if (group.type == EntityType.RACK || group.type == EntityType.ROW)
					updateGroupWeight(retId, ci, group.type, rowData, weightInLb);
				updateGroupCusomizedInfo(retId, group.type, rowData);
			}
		} catch (Exception e) {
			return -1;
		}
		return retId;
	}
	
	
	/**
	 * If the row names no enclosure, or no enclosure in the rack matches
	 * that name, return rackId.
	 */
	private int getPhysicalParent(RowData rowData, int rackId) {
		int ret = rackId;
		if(rowData.getEnclosure() == null) {
			return ret;
		}
		
		// Only ENCLOSURE children directly under rackId are searched, compared case-insensitively
		// by name; no match or a stub error keeps rackId.
		try {
			int[] enclosures = DcmStub.enumerateEntities(rackId, EntityType.ENCLOSURE);
			if(enclosures.length == 0){
				return ret;
			}
			for (int enclosure: enclosures) {
				if (DcmStub.getEntityProperty(enclosure, EntityProperty.NAME)
						.equalsIgnoreCase(rowData.getEnclosure())) {					
					ret = enclosure;
					return ret;
				}
			}
		} catch (ConsoleStubException e) {
			//do nothing
		}
		return ret; 
	}

	/**
	 * Resolves the row's physical parent, creating missing levels. Datacenter, room and row, plus
	 * rack unless the row is a cabinet PDU, must all be non-empty, otherwise -2 is returned and
	 * nothing changes. Existing levels are matched top-down and get power limits and row or rack
	 * weights from the row; the first missing level and everything below it is created in one
	 * generateNewGroupHierarchy call. Returns the rack ID, or the row ID for cabinet PDUs.
	 */
	private int processEntityHierarchy(RowData rowData) {
		String rack = null;
		int parentId = -2;
		int dcId;
		int roomId;
		int rowId;
		EntityDetailedInfo existingLogicalGroup;

		String dc = rowData.getDc();
		String room = rowData.getRoom();
		String row = rowData.getRow();
		rack = rowData.getRack();

		if (dc != null && !dc.isEmpty() && room != null && !room.isEmpty()
				&& row != null && !row.isEmpty() && ((rack != null && !rack.isEmpty()) || isCabinetPDU)) {

			EntityDetailedInfo newDcInfo = getExistedGroup(EntityType.DATACENTER, -1, dc);
			if (newDcInfo == null) {
				PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
				hierarchy.newHierarchyInfo = new PhysicalGroupInfo[4];
				hierarchy.newHierarchyInfo[0] = new PhysicalGroupInfo(EntityType.DATACENTER, dc);
				hierarchy.newHierarchyInfo[1] = new PhysicalGroupInfo(EntityType.ROOM, room);
				hierarchy.newHierarchyInfo[2] = new PhysicalGroupInfo(EntityType.ROW, row);
				if (!isCabinetPDU)
					hierarchy.newHierarchyInfo[3] = new PhysicalGroupInfo(EntityType.RACK, rack);				
				// Example: datacenter "DC1" not found creates four groups, DC1, room, row and
				// rack, in one chain; the returned rack ID becomes the device's parent.
				parentId = generateNewGroupHierarchy(-2, hierarchy, rowData, weightInLb);
			}
			else {
				dcId = newDcInfo.getEntityId();
				updateGroupPower(dcId, EntityType.DATACENTER, rowData);
				EntityDetailedInfo newRoomInfo = getExistedGroup(EntityType.ROOM, dcId, room);
				if(newRoomInfo == null) {
					PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
					hierarchy.newHierarchyInfo = new PhysicalGroupInfo[3];
					hierarchy.newHierarchyInfo[0] = new PhysicalGroupInfo(EntityType.ROOM, room);
					hierarchy.newHierarchyInfo[1] = new PhysicalGroupInfo(EntityType.ROW, row);
					if (!isCabinetPDU)
						hierarchy.newHierarchyInfo[2] = new PhysicalGroupInfo(EntityType.RACK, rack);
					parentId = generateNewGroupHierarchy(dcId, hierarchy, rowData, weightInLb);
				}
				else {	
					roomId = newRoomInfo.getEntityId(); 
					updateGroupPower(roomId, EntityType.ROOM, rowData);
					EntityDetailedInfo newRowInfo = getExistedGroup(
							EntityType.ROW, roomId, row);
					if(newRowInfo == null) {
						PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
						hierarchy.newHierarchyInfo = new PhysicalGroupInfo[2];
						hierarchy.newHierarchyInfo[0] = new PhysicalGroupInfo(EntityType.ROW, row);
						if (!isCabinetPDU)
							hierarchy.newHierarchyInfo[1] = new PhysicalGroupInfo(EntityType.RACK, rack);
						parentId = generateNewGroupHierarchy(roomId, hierarchy, rowData, weightInLb);
					}
					else {
						rowId = newRowInfo.getEntityId();
						updateGroupPower(rowId, EntityType.ROW, rowData);
						updateGroupWeight(rowId,
								DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO,
										newRowInfo.getEntityProperty()),
										EntityType.ROW, rowData, weightInLb);
						if(!isCabinetPDU) {
							existingLogicalGroup = getExistedGroup(EntityType.RACK, rowId, rack);
							if (existingLogicalGroup == null) {
								PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
								hierarchy.newHierarchyInfo = new PhysicalGroupInfo[1];
								hierarchy.newHierarchyInfo[0] = new PhysicalGroupInfo(EntityType.RACK, rack);
								parentId = generateNewGroupHierarchy(rowId, hierarchy, rowData, weightInLb);
							}
							else {
								parentId = existingLogicalGroup.getEntityId();
								// An existing rack gets only the row's valid capacities; defaults
								// apply only to newly created racks.
								updateRackProperty(parentId, rowData, false);
								updateGroupWeight(
										existingLogicalGroup.getEntityId(),
										DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO,
												existingLogicalGroup
														.getEntityProperty()),
										EntityType.RACK, rowData, weightInLb);
							}
						}
						else {
							parentId = rowId;
						}
					}
				}
			}
			// For cabinet PDUs the position is stored later against the new PDU rack itself, not
			// against the row.
			if (!isCabinetPDU)
				importRackPosition(parentId, rowData); 
		}
		
		return parentId;
	}
	
	private boolean isEmpty(String content) {
		return content == null || content.isEmpty();
	}
	
	/**
	 * Builds groups for a typeless row as deep as consecutive names allow: an empty room stops
	 * after the datacenter, an empty row after the room, an empty rack after the row. Existing
	 * levels get power updates, and an existing datacenter also gets its electricity rate. The
	 * rack position is stored only when a rack was created or found.
	 */
	private void createHierarchyOnly(RowData rowData) {
		String rack = null;
		int parentId = -2;
		boolean hasRack = false;
		
		EntityDetailedInfo existingLogicalGroup;

		String dc = rowData.getDc();
		String room = rowData.getRoom();
		String row = rowData.getRow();
		rack = rowData.getRack();
		if (isEmpty(dc))
			return;
		List<PhysicalGroupInfo> newHierarchyInfo = new LinkedList<PhysicalGroupInfo>();
		
		EntityDetailedInfo newDcInfo = getExistedGroup(EntityType.DATACENTER, -1, dc);
		if (newDcInfo == null) {
			PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
			newHierarchyInfo.add(new PhysicalGroupInfo(EntityType.DATACENTER, dc));
			if (!isEmpty(room)) {
				newHierarchyInfo.add(new PhysicalGroupInfo(EntityType.ROOM, room));				
				if (!isEmpty(row)) {
					newHierarchyInfo.add(new PhysicalGroupInfo(EntityType.ROW, row));
					// isCabinetPDU is set only after the type check, so on this typeless path it
					// keeps its false default.
					if (!isEmpty(rack) && !isCabinetPDU) {
						newHierarchyInfo.add(new PhysicalGroupInfo(EntityType.RACK, rack));
						hasRack = true;
					}
				}
			}
			hierarchy.newHierarchyInfo = newHierarchyInfo.toArray(new PhysicalGroupInfo[0]);
			parentId = generateNewGroupHierarchy(-2, hierarchy, rowData, weightInLb);
		}
		else {
			int dcId = newDcInfo.getEntityId();
			updateGroupPower(dcId, EntityType.DATACENTER, rowData);
            try {
                updateGroupCusomizedInfo(dcId, EntityType.DATACENTER, rowData);
            }
            catch (Exception e) {
            	AppLogger.trace("fail to update dc CusomizedInfo with exception:" + e.getMessage());
            }
			if (isEmpty(room))
				return;
			EntityDetailedInfo newRoomInfo = getExistedGroup(EntityType.ROOM, dcId, room);
			if(newRoomInfo == null) {
				PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
				newHierarchyInfo.add(new PhysicalGroupInfo(EntityType.ROOM, room));
				if (!isEmpty(row)) {
					newHierarchyInfo.add(new PhysicalGroupInfo(EntityType.ROW, row));
					if (!isEmpty(rack) && !isCabinetPDU) {
						newHierarchyInfo.add(new PhysicalGroupInfo(EntityType.RACK, rack));
						hasRack = true;
					}
				}
				hierarchy.newHierarchyInfo = newHierarchyInfo.toArray(new PhysicalGroupInfo[0]);
				parentId = generateNewGroupHierarchy(dcId, hierarchy, rowData, weightInLb);
			}
			else {	
				int roomId = newRoomInfo.getEntityId(); 
				updateGroupPower(roomId, EntityType.ROOM, rowData);
				if (isEmpty(row))
					return;
				EntityDetailedInfo newRowInfo = getExistedGroup(EntityType.ROW, roomId, row);
				if(newRowInfo == null) {
					PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
					newHierarchyInfo.add(new PhysicalGroupInfo(EntityType.ROW, row));
					if (!isEmpty(rack) && !isCabinetPDU) {
						newHierarchyInfo.add(new PhysicalGroupInfo(EntityType.RACK, rack));
						hasRack = true;
					}
					hierarchy.newHierarchyInfo = newHierarchyInfo.toArray(new PhysicalGroupInfo[0]);
					parentId = generateNewGroupHierarchy(roomId, hierarchy, rowData, weightInLb);
				}
				else {
					int rowId = newRowInfo.getEntityId();
					updateGroupPower(rowId, EntityType.ROW, rowData);
					updateGroupWeight(rowId,
							DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO,
									newRowInfo.getEntityProperty()),
									EntityType.ROW, rowData, weightInLb);
					if (isEmpty(rack) || isCabinetPDU)
						return;
					existingLogicalGroup = getExistedGroup(EntityType.RACK, rowId, rack);
					if (existingLogicalGroup == null) {
						PhysicalGroupHierarchy hierarchy = new PhysicalGroupHierarchy();
						hierarchy.newHierarchyInfo = new PhysicalGroupInfo[1];
						hierarchy.newHierarchyInfo[0] = new PhysicalGroupInfo(EntityType.RACK, rack);
						parentId = generateNewGroupHierarchy(rowId, hierarchy, rowData, weightInLb);
						hasRack = true;
					}
					else {
						parentId = existingLogicalGroup.getEntityId();
						updateRackProperty(parentId, rowData, false);
						updateGroupWeight(
								existingLogicalGroup.getEntityId(),
								DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO,
										existingLogicalGroup
												.getEntityProperty()),
								EntityType.RACK, rowData, weightInLb);
						hasRack = true;
					}
				}
			}
		}
		
		if (hasRack)
			importRackPosition(parentId, rowData); 
	}


    /**
     * Returns kilograms, or -1 when no usable value exists. The pound column is used when the
     * kilogram column is null, or when pounds are preferred and present. Example: kg null and lb
     * "220.4622622" gives 100; kg "50" with lb "110" and weightInLb false gives 50; "heavy" gives
     * -1.
     */
    private static double parseWeightData(String kg, String lb, boolean weightInLb) {
        boolean isLb = false;
        String w = kg;
        if (kg == null || (weightInLb && lb != null)) {
            w = lb;
            isLb = true;
        }

        try {
            if (w == null) {
                return -1;
            }
            // pounds per kilogram
            return isLb ? (Double.parseDouble(w) / 2.204622622) : Double.parseDouble(w);
        }
        catch (Exception e) {
            return -1;
        }
    }

	/**
	 * Writes the row weight capacity for ROW groups, and rack capacity, weight and miscellaneous
	 * weight for RACK groups, into the group's one-argument-form customized info. Negative results
	 * from parseWeightData are skipped, the property is saved only if a value was set, and stub
	 * errors are only traced.
	 */
	private static void updateGroupWeight(int groupId, String customizedInfo,
			EntityType type, RowData rowData, boolean weightInLb) {
		CustomizedInfo ci = new CustomizedInfo(customizedInfo);
		boolean hasCIChanged = false;
		double rowWeightCap, rackWeightCap, rackWeight, rackMiscWeight;

		switch (type) {
		case ROW:
			rowWeightCap = parseWeightData(rowData.getRowWeightCapacityKg(), rowData.getRowWeightCapacityLb(), weightInLb);
			if (rowWeightCap >= 0) {
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, rowWeightCap);
				hasCIChanged = true;
			}
			break;
		case RACK:
			rackWeightCap = parseWeightData(rowData.getRackWeightCapacityKg(), rowData.getRackWeightCapacityLb(), weightInLb);
			if (rackWeightCap >= 0) {
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, rackWeightCap);
				hasCIChanged = true;
			}
			rackWeight = parseWeightData(rowData.getRackWeightKg(), rowData.getRackWeightLb(), weightInLb);
			if (rackWeight >= 0) {
				WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, rackWeight);
				hasCIChanged = true;
			}
            rackMiscWeight = parseWeightData(rowData.getRackMiscWeightKg(), rowData.getRackMiscWeightLb(), weightInLb);
            if (rackMiscWeight >= 0) {
                WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, rackMiscWeight);
                hasCIChanged = true;
            }
			break;
		default:
			break;
		}

		try {
			if (hasCIChanged) {
				Property[] prop = new Property[1];
				prop[0] = new Property(EntityProperty.CUSTOMIZED_INFO,
						ci.toString());
				DcmStub.setEntityProperties(groupId, prop, true);
			}
		} catch (ConsoleStubException e) {
        	AppLogger.trace("fail to update group CUSTOMIZED_INFO with exception:" + e.getMessage());
        }					
	}

	/**
	 * Replaces a rack's stored position with the row's grid column, grid row and direction,
	 * keeping stored values for missing columns. When both coordinates are still -1 and
	 * auto-location is enabled, a spot chosen for the rack's parent is used. The record is saved
	 * as a delete plus an add of the same entry. A non-numeric column throws
	 * NumberFormatException, which none of these catches handle, so it reaches the caller.
	 */
	private static void importRackPosition(int rack, RowData rowData) {
		// Java monitors are reentrant, so this also works when processEntityHierarchy or
		// createHierarchyOnly already hold hierarchyLock.
		synchronized (hierarchyLock) {
			
			RackPositionData existingPos;
	        try {
				existingPos = DatabaseAccess.getInstance()
						.getRoomRackPosition(new int[]{rack})
						.getRacks()[0];
				if (rowData.getGridColumn() != null)
					existingPos.setX(Float.parseFloat(rowData.getGridColumn()));
				if (rowData.getGridRow() != null)
					existingPos.setY(Float.parseFloat(rowData.getGridRow()));
				if (rowData.getRackDir() != null)
					existingPos.setDir(Integer.parseInt(rowData.getRackDir()));
				if (existingPos.getX() == -1 && existingPos.getY() == -1 && DcModel.enabledRackAutoLocation()) {
					RackPositionData autoPos = RackAutoLocation.require(DcmStub.getPhysicalParent(rack));
					if (autoPos != null) {
						existingPos.setX(autoPos.getX());
						existingPos.setY(autoPos.getY());
					}
				}
			    RoomRackPositionChangeData pos =  new RoomRackPositionChangeData();
			    pos.setDeleted(new RackPositionData[]{existingPos});
			    pos.setAdded(new RackPositionData[]{existingPos});
			    DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
			} catch (ConsoleDbException e) {
				AppLogger.warn("failed to import rack position with exception:" + e.getMessage());
			} catch (ConsoleStubException e) {
				AppLogger.warn("failed to import rack position with exception:" + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				AppLogger.warn("failed to import rack position with exception:" + e.getMessage());
			}
	        
		}	
	}

	/**
	 * Sets rack power limit and slot count from the row. Non-numeric or non-positive power and
	 * counts outside 1 to 100 give 4000 and 42 on a new rack but leave an existing rack unchanged.
	 * Slot order 1 stores 1, any other integer stores 0, and a non-integer leaves it unchanged.
	 * Example: capacity "48" stores 48; "120" stores 42 only on a new rack.
	 */
	private static void updateRackProperty(int rack, RowData rowData, boolean isNewRack) {
		ArrayList<Property> props = new ArrayList<Property>();
		int rackPowerCapacity = 0;
		int rackCapacity = 0;
		try {
			rackPowerCapacity = Integer.parseInt(rowData.getRackPowerCapacity());
		}catch (Exception t){
			AppLogger.trace("Illegal rack capacity" + rowData.getRackPowerCapacity());
		}
		
		try {
			rackCapacity = Integer.parseInt(rowData.getRackCapacity());
		}catch (Exception t){
			AppLogger.trace("Illegal rack capacity" + rowData.getRackCapacity());
		}
		
		if (rackPowerCapacity <= 0) {
			if(isNewRack)
				props.add(new Property(EntityProperty.PDU_PWR_LIMIT, String.valueOf(4000)));
		} else {
			props.add(new Property(EntityProperty.PDU_PWR_LIMIT, rowData.getRackPowerCapacity()));
		}
		
		if (rackCapacity < 1 || rackCapacity > 100) {
			if(isNewRack)
				props.add(new Property(EntityProperty.DIMENSION, String.valueOf(42)));
		}else {
			props.add(new Property(EntityProperty.DIMENSION, rowData.getRackCapacity()));
		}

		try {
	 		int slotOrder = Integer.parseInt(rowData.getSlotOrder());
	 		CustomizedInfo ci = new CustomizedInfo(
					DcmStub.getEntityProperty(rack,
					EntityProperty.CUSTOMIZED_INFO));
			ci.SetValue("slotOrder", String.valueOf(slotOrder == 1 ? 1 : 0));
			props.add(new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
	 	} catch (Exception t) {
	 		AppLogger.trace("Illegal rack slot order: " +rowData.getSlotOrder());
	 	}
		
	 	try {
			DcmStub.setEntityProperties(rack, props.toArray(new Property[props.size()]), true);
		} catch (ConsoleStubException e) {
        	AppLogger.trace("fail to update rack properties with exception:" + e.getMessage());
        }	
	}


	/**
	 * Copies the row's power capacity text for a datacenter, room or row into PDU_PWR_LIMIT
	 * without parsing it; other types and missing values write nothing, and stub errors are only
	 * traced.
	 */
	private static void updateGroupPower(int group, EntityType type, RowData rowData) {
		Property[] prop = new Property[1];
		switch (type) {
		case ROW:
			if(rowData.getRowPowerCapacity() != null) {
				prop[0] = new Property(EntityProperty.PDU_PWR_LIMIT, rowData.getRowPowerCapacity());				
			}
			break;
		case DATACENTER:
			if(rowData.getDcPowerCapacity() != null) {
				prop[0] = new Property(EntityProperty.PDU_PWR_LIMIT, rowData.getDcPowerCapacity());				
			}
			break;
		case ROOM:
			if (rowData.getRoomPowerCapacity() != null) {
				prop[0] = new Property(EntityProperty.PDU_PWR_LIMIT, rowData.getRoomPowerCapacity());				
			}
			break;
		default:
			break;
		}
		try {
			if (prop[0] != null)
				DcmStub.setEntityProperties(group, prop, true);
		} catch (ConsoleStubException e) {
        	AppLogger.trace("fail to update rack properties with exception:" + e.getMessage());
        }		
	}
	
	/**
	 * Only datacenters change: an electricity rate of -1 removes the field, zero or more is stored
	 * as a double string such as "0.12", and other negative values are ignored. A non-numeric rate
	 * throws NumberFormatException to the caller.
	 */
	private static void updateGroupCusomizedInfo(int group, EntityType type, RowData rowData) throws ConsoleStubException {
		String customizedInfo = DcmStub.getEntityProperty(group,
				EntityProperty.CUSTOMIZED_INFO);
		CustomizedInfo ci = new CustomizedInfo(customizedInfo);
		boolean changed = false;
		switch (type) {
		case DATACENTER:
			String electricityRateString = rowData.getElectricityRate();
			if (electricityRateString != null && !electricityRateString.trim().isEmpty()) {
				double elecRate = Double.parseDouble(electricityRateString);
				if (elecRate == -1) { //remove it to enable un-set;
					ci.removeField("electricityRate");
					changed = true;
				}
				else if (elecRate >= 0) {
					ci.SetValue("electricityRate", String.valueOf(elecRate));
					changed = true;
				}
			}
			break;
		default:
			break;
		}
		if (changed)
			DcmStub.setEntityProperties(group, 
					new Property[] { new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()) }, true);
	}

    /**
     * Every association made in this class goes through here, so each linked child is also passed
     * to DcModel.onlineChassisForBlade right after the link.
     */
    private static void associateEntity(int parent, int entityId) throws ConsoleStubException {
        DcmStub.associateEntity(parent, entityId);
        DcModel.onlineChassisForBlade(entityId);
    }	
}
