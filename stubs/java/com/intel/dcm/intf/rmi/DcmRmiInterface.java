// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.intf.rmi;

import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.ConditionOperator;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.CustomEventType;
import com.intel.dcm.api.constants.Day;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.FailureIndicatorBasedOn;
import com.intel.dcm.api.constants.FailureType;
import com.intel.dcm.api.constants.GlobalProperty;
import com.intel.dcm.api.constants.HistoryType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.PolicyType;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.constants.PredefinedEventType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.exceptions.DcmException;
import com.intel.dcm.api.helpers.AggregationPeriod;
import com.intel.dcm.api.helpers.ConnectorInfo;
import com.intel.dcm.api.helpers.CoolingDetectionModelStatus;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.api.helpers.CustomEventData;
import com.intel.dcm.api.helpers.EntityAddressInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetectInfo;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.api.helpers.EntityDumpingSelLog;
import com.intel.dcm.api.helpers.EntityExportIniResult;
import com.intel.dcm.api.helpers.EntityFailureRecord;
import com.intel.dcm.api.helpers.EntityPriority;
import com.intel.dcm.api.helpers.EntityProvisioningOption;
import com.intel.dcm.api.helpers.EntityProvisioningResult;
import com.intel.dcm.api.helpers.EntitySystemStatusReport;
import com.intel.dcm.api.helpers.EnumerationData;
import com.intel.dcm.api.helpers.EnumerationRawData;
import com.intel.dcm.api.helpers.FailureStatisticData;
import com.intel.dcm.api.helpers.FanFailureModelStatus;
import com.intel.dcm.api.helpers.FirmwareInventoryList;
import com.intel.dcm.api.helpers.FirmwareSimpleUpdateParameter;
import com.intel.dcm.api.helpers.FirmwareSimpleUpdateTracking;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.LatestMetricData;
import com.intel.dcm.api.helpers.LatestQueryData;
import com.intel.dcm.api.helpers.LogEntry;
import com.intel.dcm.api.helpers.ModelInfo;
import com.intel.dcm.api.helpers.NetworkDevicePowerProfile;
import com.intel.dcm.api.helpers.PolicyDataEx;
import com.intel.dcm.api.helpers.PortStatusData;
import com.intel.dcm.api.helpers.PowerStatusStatisticInfo;
import com.intel.dcm.api.helpers.PowerUtilizationData;
import com.intel.dcm.api.helpers.PredictiveFanFailureInfo;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.PueCefData;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.api.helpers.RealTimeCduData;
import com.intel.dcm.api.helpers.RealTimePduData;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.RealTimeUpsData;
import com.intel.dcm.api.helpers.RenewableEnergySetting;
import com.intel.dcm.api.helpers.SELRule;
import com.intel.dcm.api.helpers.SensorData;
import com.intel.dcm.api.helpers.ServerCPUTelemetry;
import com.intel.dcm.api.helpers.ServerPowerProfile;
import com.intel.dcm.api.helpers.SiAASTelemetry;
import com.intel.dcm.api.helpers.SnmpVariable;
import com.intel.dcm.api.helpers.StorageDevicePowerProfile;
import com.intel.dcm.api.helpers.TelemetryData;
import com.intel.dcm.api.helpers.TemperatureHealthSensorData;
import com.intel.dcm.api.helpers.UtilizationMetric;
import com.intel.dcm.datalogic.DatalogicConstants;
import com.intel.dcm.datalogic.MeasurementType;
import com.intel.dcm.intf.plugin.helpers.ComponentFault;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;
import com.intel.dcm.intf.plugin.helpers.LocationInfo;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.PropertyEx;
import com.intel.dcm.intf.plugin.helpers.UnhealthySensorThresholdData;
import com.intel.dcm.sso.SSOLaunchOption;
import com.intel.dcm.util.DiagnosisTaskStatus;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface DcmRmiInterface extends Remote {
	// System, service & global settings
	String getVersion() throws RemoteException, DcmException;
	Date getSystemTime() throws RemoteException, DcmException;
	String getGlobalProperty(GlobalProperty property) throws RemoteException, DcmException;
	void setGlobalProperty(GlobalProperty property, String value) throws RemoteException, DcmException;
	boolean getCollectionState() throws RemoteException, DcmException;
	void setCollectionState(boolean enabled) throws RemoteException, DcmException;
	void maintainDB() throws RemoteException, DcmException;
	String runHAUtilScript(String absolutePath, String mode) throws RemoteException, DcmException;
	boolean isIPMIToolAvailable() throws RemoteException, DcmException;
	ConnectorInfo[] getConnectorList() throws RemoteException, DcmException;
	PropertyEx[] getConnectorPropertySet(String uname) throws RemoteException, DcmException;

	// Entity hierarchy & properties
	int addEntity(EntityType entityType, Property[] properties, boolean forceAddition) throws RemoteException, DcmException;
	int addEntity(EntityType entityType, Property[] properties, boolean forceAddition, Map<Integer,Object> customAttributes) throws RemoteException, DcmException;
	void removeEntity(int entityId, boolean forceRemoval) throws RemoteException, DcmException;
	void importHierarchy(String filePath, boolean forceAddition) throws RemoteException, DcmException;
	Property[] getEntityProperties(int entityId) throws RemoteException, DcmException;
	String getEntityProperty(int entityId, EntityProperty property) throws RemoteException, DcmException;
	void setEntityProperties(int entityId, Property[] properties, boolean enforce) throws RemoteException, DcmException;
	void setEntityProperties(int entityId, Property[] properties, boolean enforce, Map<Integer,Object> customAttributes) throws RemoteException, DcmException;
	int[] enumerateEntities(int entityId, EntityType entityType) throws RemoteException, DcmException;
	int[] enumerateEntitiesRecursively(int entityId, EntityType entityType) throws RemoteException, DcmException;
	EntityDetailedInfo[] enumerateEntitiesWithDetails(int entityId, EntityType entityType) throws RemoteException, DcmException;
	EntityDetailedInfo[] enumerateEntitiesWithDetailsRecursively(int entityId, EntityType entityType) throws RemoteException, DcmException;
	EntityDetailedInfo[] getEntityPropertyRecursively(int entityId, EntityType entityType, EntityProperty entityProperty) throws RemoteException, DcmException;
	EntityDetailedInfo[] getEntityPropertiesRecursively(int entityId, EntityType entityType, EntityProperty[] entityProperties) throws RemoteException, DcmException;
	int[] findEntities(EntityProperty property, String searchString, boolean fullMatch) throws RemoteException, DcmException;
	EntityDetailedInfo[] findEntitiesWithDetails(EntityProperty property, String searchString, boolean fullMatch) throws RemoteException, DcmException;
	int getPhysicalParent(int entityId) throws RemoteException, DcmException;
	int[] getImmediateLogicalPredecessors(int entityId) throws RemoteException, DcmException;
	EnclosureBladeInfo getEnclosureAndBladeInfo(int entityId) throws RemoteException, DcmException;
	String getSubEntityDetailsJson(int entityId, EntityType entityType, boolean getRack, boolean getPath) throws RemoteException, DcmException;
	String getSubEntityDetailsRecursivelyJson(int entityId, EntityType entityType, boolean getRack, boolean getPath) throws RemoteException, DcmException;
	void setLocationInfo(int entityId, LocationInfo info) throws RemoteException, DcmException;
	int[] getUnreachableEntities() throws RemoteException, DcmException;
	int[] getMonitoredDevices() throws RemoteException, DcmException;
	int[] getMonitoredDevices(int groupId) throws RemoteException, DcmException;
	int[] getFailedToMonitoredDevices(int groupId) throws RemoteException, DcmException;

	// Groups (logical) & capacity
	void associateEntity(int groupId, int entityId) throws RemoteException, DcmException;
	void disassociateEntity(int groupId, int entityId) throws RemoteException, DcmException;
	GroupUtilization aggregateGroupUtilization(int groupId) throws RemoteException, DcmException;
	GroupUtilizationEx[] aggregateGroupUtilizationBatch(int entityId, EntityType type, int utilizationType, boolean filterCabinetPDU) throws RemoteException, DcmException;
	PowerStatusStatisticInfo getPowerStatusStatistics(int group) throws RemoteException, DcmException;

	// Custom attributes
	CustomAttributeDef[] enumerateCustomAttributes(boolean includeBuildIn) throws RemoteException, DcmException;
	void addCustomAttribute(String name, CustomAttributeType type) throws RemoteException, DcmException;
	void updateCustomAttribute(int id, String name) throws RemoteException, DcmException;
	void removeCustomAttribute(int[] ids) throws RemoteException, DcmException;
	Map<Integer,Object> getEntityCustomAttributes(int entityId) throws RemoteException, DcmException;

	// Discovery
	EntityDiscoverInfo[] discoverEntities(String[] ips, ProtocolType protocolType, Property[] properties) throws RemoteException, DcmException;
	EntityDiscoverInfo[] discoverEntities(String startIP, String endIP, String netMask, ProtocolType protocolType, Property[] properties) throws RemoteException, DcmException;
	EntityDetectInfo[] detectEntities(String startIP, String endIP, String netMask, ProtocolType protocolType, Property[] properties) throws RemoteException, DcmException;
	EntityDetectInfo detectEntity(ProtocolType protocolType, Property[] properties) throws RemoteException, DcmException;
	EntityAddressInfo[] filterExisingDevices(EntityAddressInfo[] candidaties) throws RemoteException, DcmException;
	void rediscoverEntity(int entityId) throws RemoteException, DcmException;
	void reconnectEntity(int entityId) throws RemoteException, DcmException;

	// Measurement, metric & query data
	AggregationPeriod[] getQueryAggregationPeriodList(Date startTime, Date endTime, QueryType queryType) throws RemoteException, DcmException;
	AggregationPeriod[] getMetricAggregationPeriodList(Date startTime, Date endTime, MetricType metricType) throws RemoteException, DcmException;
	EnumerationData getQueryData(int entityId, QueryType queryType, AggregationLevel aggregationLevel, Date startTime, Date endTime, int aggPeriod) throws RemoteException, DcmException;
	EnumerationData getMetricData(int entityId, MetricType metricType, AggregationLevel aggregationLevel, Date startTime, Date endTime, int aggPeriod) throws RemoteException, DcmException;
	EnumerationData getNextData(int enumerationHandle) throws RemoteException, DcmException;
	PtData[] getRawMeasurementsData(int entityId, Date startDate, Date endDate, MeasurementType measurementType, DatalogicConstants.ValueType valueType) throws RemoteException, DcmException;
	RawPtData getLatestQueryData(int entityId, QueryType queryType) throws RemoteException, DcmException;
	RawPtData getLatestMetricData(int entityId, MetricType metricType) throws RemoteException, DcmException;
	LatestQueryData[] getMultipleLatestQueryData(int[] entityIds, QueryType[] queryTypes) throws RemoteException, DcmException;
	LatestMetricData[] getMultipleLatestMetricData(int[] entityIds, MetricType[] metricTypes) throws RemoteException, DcmException;
	EnumerationRawData dumpMeasurementData(int entityId, QueryType queryType, Date startDate, Date endDate) throws RemoteException, DcmException;
	EnumerationRawData dumpMetricData(int entityId, MetricType metricType, Date startDate, Date endDate) throws RemoteException, DcmException;
	EnumerationRawData getNextRawData(int enumerationHandle) throws RemoteException, DcmException;
	PtData[] getTopITEquipmentPower(EntityType entityType, int top, Date begin, Date end, int entityId) throws RemoteException, DcmException;
	PtData[] getAllCurrentMeasurementData(EntityType entityType, String dataType) throws RemoteException, DcmException;
	Date[] getLatestDataTime(int[] ids, boolean[] isInsPwr) throws RemoteException, DcmException;
	int getTemperatureRise(int entityId) throws RemoteException, DcmException;
	UtilizationMetric[] getUtilizationMetrics(int[] entityIds, double percentile) throws RemoteException, DcmException;
	int getActiveIdlePowerEstimation(int entityId) throws RemoteException, DcmException;
	int[] getAllActiveIdlePowerEstimation(int[] entityIds) throws RemoteException, DcmException;
	int[] getAllObservedMaxPower(int[] entityIds) throws RemoteException, DcmException;
	long[][] getAllAveragePower(int[] entityIds) throws RemoteException, DcmException;
	List<EntitySystemStatusReport> getEntitySystemStatusReport(Date startTime, Date endTime) throws RemoteException, DcmException;
	void resetServerPowerCharacteristic(int[] entityIds) throws RemoteException, DcmException;

	// Telemetry
	TelemetryData[] getLatestTelemetry(int entityId) throws RemoteException, DcmException;
	ServerCPUTelemetry getLatestCPUTelemetryData(int entityId) throws RemoteException, DcmException;
	ServerCPUTelemetry getRealtimeCPUTelemetryData(int entityId) throws RemoteException, DcmException;
	ServerCPUTelemetry[] dumpServerCPUTelemetry(Date startTime, Date endTime) throws RemoteException, DcmException;
	SiAASTelemetry[] dumpSiAASTelemetry() throws RemoteException, DcmException;

	// Real-time device reads
	RealTimePduData getRealTimePduData(int entityId) throws RemoteException, DcmException;
	RealTimeCduData getRealTimeCduData(int entityId) throws RemoteException, DcmException;
	RealTimeUpsData getRealTimeUpsData(int entityId) throws RemoteException, DcmException;
	SensorData getSensorData(int entityId) throws RemoteException, DcmException;
	GenericSensorData[] getRealTimeSensorData(int entityId) throws RemoteException, DcmException;
	ComponentFault[] getRealTimeComponentFaults(int entityId) throws RemoteException, DcmException;
	RealTimeSmartData[] getRealTimeSmartData(int id) throws RemoteException, DcmException;
	SnmpVariable[] getRealTimeSnmpWalkData(int entityId, String oid) throws RemoteException, DcmException;
	String[] getOutletState(int entityId) throws RemoteException, DcmException;
	PortStatusData getRealtimePortStatusById(int entityId) throws RemoteException, DcmException;
	PortStatusData getLatestPortStatusById(int entityId) throws RemoteException, DcmException;
	String getPortNameById(int entityId, String rowIndex) throws RemoteException, DcmException;

	// Health, SEL & failure analysis
	int[] getLatestUnhealthyEntities() throws RemoteException, DcmException;
	HealthData[] getLatestUnhealthyEntityData() throws RemoteException, DcmException;
	HealthData[] getLatestHealthDataById(int[] ids, String type) throws RemoteException, DcmException;
	HealthData[] getAllLatestHealthDatas(String type) throws RemoteException, DcmException;
	HealthData getRealtimeHealthDataById(int id) throws RemoteException, DcmException;
	void pushHealthData(int entityId, HealthRawData[] healthData, boolean forceOverwrite) throws RemoteException, DcmException;
	TemperatureHealthSensorData[] getServerComponentTemperatureHealthStatus(int entityId) throws RemoteException, DcmException;
	int addUnhealthySensorThreshold(UnhealthySensorThresholdData data) throws RemoteException, DcmException;
	int updateUnhealthySensorThreshold(UnhealthySensorThresholdData data) throws RemoteException, DcmException;
	void deleteUnhealthySensorThreshold(int id) throws RemoteException, DcmException;
	UnhealthySensorThresholdData[] getUnhealthySensorThreshold() throws RemoteException, DcmException;
	LogEntry[] getSelLogEntryList(int id) throws RemoteException, DcmException;
	EntityDumpingSelLog getLatestDumpingSelLog(int entityId) throws RemoteException, DcmException;
	SELRule[] getAllSELRules() throws RemoteException, DcmException;
	int addSELRule(SELRule rule) throws RemoteException, DcmException;
	void updateSELRule(SELRule rule) throws RemoteException, DcmException;
	void deleteSELRule(int id) throws RemoteException, DcmException;
	FailureStatisticData[] getFailureIndicator(FailureIndicatorBasedOn baseOn, FailureType failureType) throws RemoteException, DcmException;
	EntityFailureRecord[] getEntityFailureRecordsForAll(int[] ids, Date begin, Date end) throws RemoteException, DcmException;
	CoolingDetectionModelStatus[] getCoolingDetectionModelStatus(int selectedEntityId) throws RemoteException, DcmException;
	void rebuildCoolingDetectionModel(int entityId) throws RemoteException, DcmException;
	PredictiveFanFailureInfo[] getLatestPredictiveFanFailure() throws RemoteException, DcmException;
	FanFailureModelStatus getFanFailureModelStatus(int entityId) throws RemoteException, DcmException;
	void rebuildFanFailureModel(int entityId) throws RemoteException, DcmException;

	// Events: notifications, custom events, handlers
	int defineNotification(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled) throws RemoteException, DcmException;
	int defineNotification(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled, String subtargetId) throws RemoteException, DcmException;
	int defineCustomEvent(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled) throws RemoteException, DcmException;
	int defineCustomEvent(int entityId, CustomEventType eventType, ConditionOperator conditionOperator, int threshold, int evalPeriod, String eventDescription, boolean enabled, String subtargetId) throws RemoteException, DcmException;
	void updateNotification(int eventId, int threshold, int evalPeriod, String eventDescription) throws RemoteException, DcmException;
	void updateNotification(int eventId, int threshold, int evalPeriod, String eventDescription, String subtargetId) throws RemoteException, DcmException;
	void updateCustomEvent(int eventId, int threshold, int evalPeriod, String eventDescription) throws RemoteException, DcmException;
	void updateCustomEvent(int eventId, int threshold, int evalPeriod, String eventDescription, String subtargetId) throws RemoteException, DcmException;
	void removeNotification(int eventId) throws RemoteException, DcmException;
	void removeCustomEvent(int eventId) throws RemoteException, DcmException;
	CustomEventData getNotificationData(int eventId) throws RemoteException, DcmException;
	CustomEventData getCustomEventData(int eventId) throws RemoteException, DcmException;
	int[] enumerateNotifications(int entityId) throws RemoteException, DcmException;
	int[] enumerateCustomEvents(int entityId) throws RemoteException, DcmException;
	void setNotificationState(int notificationId, boolean enable) throws RemoteException, DcmException;
	boolean getEventState(int eventId) throws RemoteException, DcmException;
	void setEventState(int eventId, boolean enable) throws RemoteException, DcmException;
	int subscribeEventHandler(String handlerURL) throws RemoteException, DcmException;
	void unsubscribeEventHandler(int handlerId) throws RemoteException, DcmException;
	int[] enumerateEventHandlers() throws RemoteException, DcmException;
	String getEventHandler(int handlerId) throws RemoteException, DcmException;
	void subscribePredefinedEvent(PredefinedEventType[] eventTypes) throws RemoteException, DcmException;
	void unsubscribePredefinedEvent(PredefinedEventType[] eventTypes) throws RemoteException, DcmException;

	// Power policies
	int setPolicyEx(int entityId, PolicyType policyType, int threshold, int reserveBudget, EntityPriority[] priorityList, String policyDescription, boolean enabled) throws RemoteException, DcmException;
	int setPolicyExHastily(int entityId, PolicyType policyType, int threshold, int reserveBudget, EntityPriority[] priorityList, String policyDescription, boolean enabled) throws RemoteException, DcmException;
	void updatePolicyEx(int policyId, int threshold, int reserveBudget, EntityPriority[] priorityList, boolean updatePriorityLists, String policyDescription) throws RemoteException, DcmException;
	void updatePolicyExHastily(int policyId, int threshold, int reserveBudget, EntityPriority[] priorityList, boolean updatePriorityLists, String policyDescription) throws RemoteException, DcmException;
	void removePolicy(int policyId) throws RemoteException, DcmException;
	void removePolicyHastily(int policyId) throws RemoteException, DcmException;
	void schedulePolicy(int policyId, Date startTime, Date endTime, int startHour, int endHour, Day[] days) throws RemoteException, DcmException;
	void schedulePolicyHastily(int policyId, Date startTime, Date endTime, int startHour, int endHour, Day[] days) throws RemoteException, DcmException;
	boolean getPolicyState(int policyId) throws RemoteException, DcmException;
	void setPolicyState(int policyId, boolean enabled) throws RemoteException, DcmException;
	void setPolicyStateHastily(int policyId, boolean enabled) throws RemoteException, DcmException;
	int[] enumeratePolicies(int entityId) throws RemoteException, DcmException;
	PolicyDataEx getPolicyDataEx(int policyId) throws RemoteException, DcmException;
	boolean isPolicyActive(int policyId) throws RemoteException, DcmException;
	EnumerationData getPolicyHistory(int entityId, HistoryType historyType, AggregationLevel aggregationLevel, Date startTime, Date endTime) throws RemoteException, DcmException;

	// Power control
	void powerOnServer(int id) throws RemoteException, DcmException;
	void powerOffServer(int id, PowerOffOption option) throws RemoteException, DcmException;
	void powerOn(int[] entityIds) throws RemoteException, DcmException;
	void powerOff(int[] entityIds, PowerOffOption option) throws RemoteException, DcmException;
	void powerOnOutlet(int entityId, int port) throws RemoteException, DcmException;
	void powerOffOutlet(int entityId, int port) throws RemoteException, DcmException;

	// Power profiles & power models
	ServerPowerProfile[] enumerateServerPowerProfiles() throws RemoteException, DcmException;
	NetworkDevicePowerProfile[] enumerateNetworkDevicePowerProfiles() throws RemoteException, DcmException;
	StorageDevicePowerProfile[] enumerateStorageDevicePowerProfiles() throws RemoteException, DcmException;
	int addServerPowerProfile(ServerPowerProfile serverPowerProfile) throws RemoteException, DcmException;
	int addNetworkDevicePowerProfile(NetworkDevicePowerProfile networkDevicePowerProfile) throws RemoteException, DcmException;
	int addStorageDevicePowerProfile(StorageDevicePowerProfile storageDevicePowerProfile) throws RemoteException, DcmException;
	void updateServerPowerProfile(ServerPowerProfile serverPowerProfile) throws RemoteException, DcmException;
	void updateNetworkDevicePowerProfile(NetworkDevicePowerProfile networkDevicePowerProfile) throws RemoteException, DcmException;
	void updateStorageDevicePowerProfile(StorageDevicePowerProfile storageDevicePowerProfile) throws RemoteException, DcmException;
	void removeServerPowerProfile(int profileId) throws RemoteException, DcmException;
	void removeNetworkDevicePowerProfile(int profileId) throws RemoteException, DcmException;
	void removeStorageDevicePowerProfile(int profileId) throws RemoteException, DcmException;
	int addPowerModel(String description, PowerUtilizationData[] powerUtilizationData) throws RemoteException, DcmException;
	ModelInfo[] enumeratePowerModels() throws RemoteException, DcmException;
	void removePowerModel(int modelId) throws RemoteException, DcmException;
	double predictPower(int modelId, double[] utilizationData) throws RemoteException, DcmException;

	// Inventory, firmware & provisioning
	Inventory[] getEntityInventory(int[] ids) throws RemoteException, DcmException;
	String getPartialEntityInventoryJson(int[] ids, List<String> categoryTypes) throws RemoteException, DcmException;
	Inventory[] getRealtimeEntityInventory(int[] ids) throws RemoteException, DcmException;
	List<List<String[]>> getFirmwareVersionFromInventory(int[] ids) throws RemoteException, DcmException;
	List<String> getBiosVersionFromInventory(int[] ids) throws RemoteException, DcmException;
	Property[] getLatestFirmwareVersion(int entityId) throws RemoteException, DcmException;
	EntityProvisioningResult[] provisionFirmware(EntityProvisioningOption[] entityProvisioningOptions, String folder, boolean autoResetSvr) throws RemoteException, DcmException;
	EntityExportIniResult getIni(int entityId, String iniFileName) throws RemoteException, DcmException;
	EntityProvisioningResult[] deployBiosOptions(int[] entityIds, String iniFileName, boolean checkBoisVersion, boolean autoResetSvr) throws RemoteException, DcmException;
	EntityProvisioningResult[] setBiosOption(int[] entityIds, String option, String redfishOption, String value) throws RemoteException, DcmException;
	EntityProvisioningResult[] mountISO(int[] entityIds, String isoPath, boolean autoResetServer, boolean isRedfish) throws RemoteException, DcmException;
	EntityProvisioningResult[] unmountISO(int[] entityIds, String isoPath, boolean autoResetServer, boolean isRedfish) throws RemoteException, DcmException;
	EntityProvisioningResult[] loadBiosDefaultSettings(int[] entityIds) throws RemoteException, DcmException;
	EntityProvisioningResult[] overrideBootSource(int[] entityIds, String target, String enable, boolean autoResetServer) throws RemoteException, DcmException;
	FirmwareInventoryList[] getFirmwareInventoryList(int[] entityIds) throws RemoteException, DcmException;
	FirmwareSimpleUpdateParameter[] getFirmwareSimpleUpdateParameters(int[] entityIds) throws RemoteException, DcmException;
	FirmwareSimpleUpdateTracking[] doFirmwareSimpleUpdate(int[] entityIds, String user, String password, String firmwareId, String transferProtocol, String imageUrl) throws RemoteException, DcmException;
	FirmwareSimpleUpdateTracking[] trackFirmwareSimpleUpdateProgress(int[] entityIds) throws RemoteException, DcmException;
	FirmwareSimpleUpdateTracking[] getandClearAllFirmwareSimpleUpdateFinalResult(int[] entityIds) throws RemoteException, DcmException;
	FirmwareSimpleUpdateTracking[] getAllFirmwareSimpleUpdateProgressResult() throws RemoteException, DcmException;
	void cancelFirmwareSimpleUpdateInQueue(int[] entityIds) throws RemoteException, DcmException;
	void cancelProvisioningTaskInQueue(int[] entityIds) throws RemoteException, DcmException;

	// Sustainability / energy
	void setEntityPueCef(PueCefData[] data) throws RemoteException, DcmException;
	PueCefData[] getEntityPueCef(int[] ids) throws RemoteException, DcmException;
	void setRenewableSetting(RenewableEnergySetting config) throws RemoteException, DcmException;
	RenewableEnergySetting getRenewableSetting() throws RemoteException, DcmException;
	void initEnergyDataIfUpgradeToDcm52() throws RemoteException, DcmException;

	// SSO
	SSOLaunchOption launchSSOProxy(int entityId) throws RemoteException, DcmException;

	// Diagnosis
	int createDiagnosisTask(int entityId) throws RemoteException, DcmException;
	int createDiagnosisTask(int entityId, String keyValues) throws RemoteException, DcmException;
	int createDiagnosisTask(String address, String port, String protocol, Map<String,String> addtionalInfo) throws RemoteException, DcmException;
	DiagnosisTaskStatus queryDiagnosisTaskStatus(int taskId) throws RemoteException, DcmException;
	void cancelDiagnosisTask(int taskId) throws RemoteException, DcmException;
	String getDiagnosisTaskResult(int taskId) throws RemoteException, DcmException;
}
