package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dataAccess.ServerComponentFaultStatById;
import com.intel.console.server.bean.dcModel.GetTelemetrylRackViewInfoResponse;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.bean.dcModel.TelemetryRackDeviceInfo;
import com.intel.console.server.bean.dcModel.VisualRackBladeInfo;
import com.intel.console.server.bean.dcModel.VisualRackDeviceInfo;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.console.server.serverComponentFaults.ServerComponentFaultsGeneral;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class DcModel {
    protected static Object memoryLock = new Object();

    private static void checkEPRChanges(MoveGroupsRequest req) throws ConsoleStubException {
        // Room ids follow getPhysicalParent: 0 when the parent id is 0, and -1 when no room is
        // found above it.
        int oldRoom = getPhysicalParent(req.getOldParentId(), EntityType.ROOM);
        int newRoom = getPhysicalParent(req.getNewParentId(), EntityType.ROOM);

        try {
            PolicyControl.processEPRRoomChange(getSubNodeList(req.getEntities()), oldRoom, newRoom);
        } catch (ConsoleDbException ex) {
            // Ignore DB error here for moveGroups.
        }
    }

    /**
     * Returns the entity type from DCM for the given entity id.
     *
     * @param id
     * The id of the entity or group.
     */
    public static String getEntityType(int id) {
        // Any failure, such as an unknown id or a stub error, gives "" rather than an exception.
        // Callers comparing the type therefore simply find no match.
        try {
            return DcmStub.getEntityProperty(id, EntityProperty.ENTITY_TYPE);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Gets one specific type of entities (room/rack) from the physical tree,
     * going up from a node
     *
     * @param id
     * The id of the entity starting the search.
     * @param t
     * The entity type to search for
     */
    public static int getPhysicalParent(int id, EntityType t) throws ConsoleStubException {
        if (id == 0) {
            return 0;
        }

        int parentId;

        // The start entity itself can be the match. An entity that is already of type t is
        // returned unchanged.
        if (getEntityType(id).equalsIgnoreCase(t.name())) {
            return id;
        }

        // Walks up the physical tree until the parent id is 0 or negative. Gives -1 when no
        // ancestor has the requested type, and 0 only for id 0.
        for (parentId = DcmStub.getPhysicalParent(id); parentId > 0;
                parentId = DcmStub.getPhysicalParent(parentId)) {
            try {
                String type = getEntityType(parentId);

                if (type.equalsIgnoreCase(t.name())) {
                    return parentId;
                }
            } catch (Exception ex) {
                // getEntityType already catches every exception and returns "". This handler is
                // only reached by an unexpected error in the comparison itself.
                return -1;
            }
        }

        return -1;
    }


    //pdu is going away from the EP.
    private static void removePDUPwrEstimator(int epId, int pduId) throws ConsoleStubException {
        EntityDetailedInfo[] entityDetails = DcmStub.enumerateEntitiesWithDetails(epId, EntityType.NODE);

        for (EntityDetailedInfo detail : entityDetails) {
            Property[] ps = detail.getEntityProperty();
            String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);

            // Only estimators in PDU-outlet form are rewritten. Their format is
            // "PDUOutletEstimator:" followed by pdu,outlet pairs separated by ';'. Every other
            // estimator is left as it is.
            if (estimator.startsWith("PDUOutletEstimator:")) {
                String part = estimator.substring("PDUOutletEstimator:".length());
                String[] pduAndOutlets = part.split(";");
                String newEstimator = null;
                for (String pduAndOutlet : pduAndOutlets) {
                    String[] dId = pduAndOutlet.split(",");
                    if (dId.length != 2) {
                        AppLogger.error("Invalid power estimator: " + estimator);
                        continue;
                    }
                    // A non-numeric PDU id throws NumberFormatException here. That aborts the
                    // whole loop, and nodes after this one are not updated.
                    int currentPduId = Integer.parseInt(dId[0].trim());
                    if (currentPduId != pduId) {
                        //if one of the pdu is deleted, that item will be removed.
                        try {
                            // This call is used only as an existence check. A pair whose PDU can
                            // no longer be read is dropped along with the PDU that is leaving.
                            DcmStub.getEntityProperties(currentPduId);
                        } catch (ConsoleStubException e) {
                            continue;
                        }
                        if (newEstimator == null) {
                            newEstimator = pduAndOutlet;
                        } else {
                            newEstimator += (";" + pduAndOutlet);
                        }
                    }
                }
                // Example: "PDUOutletEstimator:5,1;7,2" with pduId 5 becomes
                // "PDUOutletEstimator:7,2". If no pair is left, the estimator is set to null and
                // the property is cleared.
                if (newEstimator != null) {
                    newEstimator = "PDUOutletEstimator:" + newEstimator;
                }
                // This is written for every node that had a PDU estimator, even when nothing was
                // removed from it.
                setPowerEstimator(detail.getEntityId(), newEstimator);
            }
        }
    }

    private static void setPowerEstimator(int deviceId, String estimator) {
        Property[] p = new Property[1];

        p[0] = new Property();
        p[0].setName(EntityProperty.PWR_ESTIMATOR);
        p[0].setValue(estimator);

        // Failures to set the property are swallowed, so the caller cannot tell whether the
        // estimator was written.
        try {
            DcmStub.setEntityProperties(deviceId, p, true);
        } catch (ConsoleStubException ex) {
        }
    }

    /**
     * Builds an object containing all information required to render a rack with
     * all the devices in it.
     *
     * @param entityId
     * The id of the rack, or of an entity inside it, for which to get information.
     *
     * @return GetVisualRackInfoResponse The details for the racks, servers, pdus,
     * etc.
     */
    public static GetVisualRackInfoResponse getVisualRackInfo(int entityId, boolean getMeasurements, boolean getHealth) throws ConsoleStubException {
        // Fill rack info
        GetVisualRackInfoResponse rackInfo = new GetVisualRackInfoResponse();
        Property[] rackProps = null;

        // The caller may pass a device inside the rack. Everything that follows uses the resolved
        // rack id, not entityId.
        int id = getParentRack(entityId);
        rackInfo.setId(id);
        //Get all monitored nodes for this rack
        int[] ids = DcmStub.getMonitoredDevices(id);
        HashSet<Integer> monitoredDeviceSet = new HashSet<>();
        // The lookup set stays empty when nothing is monitored, so every device is then marked as
        // not monitored.
        if (ids != null && ids.length > 0) {
            for (int device : ids) {
                monitoredDeviceSet.add(device);
            }
        }

        EntityDetailedInfo[] subEntityInfos = null;
        //Lock DCM Stub for rack information
        synchronized (memoryLock) {
            // Get the properties from the rack so we can set them later
            rackProps = DcmStub.getEntityProperties(id);

            // Get all the sub entities (servers, pdus, etc.)
            subEntityInfos = DcmStub.enumerateEntitiesWithDetails(id, null);
        }
        // Fill rack info with properties values
        for (Property p : rackProps) {
            switch (p.getName()) {
                case NAME:
                    rackInfo.setName(p.getValue());
                    break;
                case DESCRIPTION:
                    rackInfo.setDesc(p.getValue());
                    break;
                case CUSTOMIZED_INFO:
                    CustomizedInfo ci = new CustomizedInfo(p.getValue());
                    String slotOrderString = ci.GetValue("slotOrder");
                    int slotOrder = 0;
                    try {
                        // A missing or non-numeric slotOrder falls back to 0.
                        slotOrder = Integer.parseInt(slotOrderString);
                    } catch (Exception e) {
                    }
                    rackInfo.setSlotOrder(slotOrder);
                    break;
                case DIMENSION:
                    // A non-integer rack dimension throws NumberFormatException and fails the
                    // whole request. getTelemetrylRackViewInfo, by contrast, tolerates it.
                    rackInfo.setSpace(Integer.parseInt(p.getValue()));
                    break;
                default:
                    break;
            }
        }

        // Fill rack's subentities (devices) info
        List<VisualRackDeviceInfo> entityInfoList = getEntityInfoList(getMeasurements, getHealth, monitoredDeviceSet, subEntityInfos);

        // Locations are adjusted only after every device is collected, because the adjustment
        // takes the rack space and the full list together.
        updateLocationForVisualRack(rackInfo.getSpace(), entityInfoList);
        rackInfo.setDevices(entityInfoList.toArray(new VisualRackDeviceInfo[entityInfoList.size()]));

        return rackInfo;
    }

    /**
     * Gets VisualRackDeviceInfo list from the sub entity's information.
     *
     * @param getMeasurements
     * Whether to get and fill the devices measurements information or not.
     * @param monitoredDeviceSet
     * A set of monitored devices IDs.
     * @param subEntityInfos
     * The rack's subentities (devices) info.
     */
    static List<VisualRackDeviceInfo> getEntityInfoList(boolean getMeasurements, HashSet<Integer> monitoredDeviceSet, EntityDetailedInfo[] subEntityInfos) throws ConsoleStubException {
        return getEntityInfoList(getMeasurements, false, monitoredDeviceSet, subEntityInfos);
    }

    /**
     * Gets VisualRackDeviceInfo list from the sub entity's information.
     *
     * @param getMeasurements
     * Whether to get and fill the devices measurements information or not.
     * @param getHealth
     * Whether to get and fill the devices health information or not.
     * @param monitoredDeviceSet
     * A set of monitored devices IDs.
     * @param subEntityInfos
     * The rack's subentities (devices) info.
     */
    static List<VisualRackDeviceInfo> getEntityInfoList(boolean getMeasurements, boolean getHealth, HashSet<Integer> monitoredDeviceSet, EntityDetailedInfo[] subEntityInfos) throws ConsoleStubException {
        List<VisualRackDeviceInfo> entityInfoList = new LinkedList<>();
        // Fill rack's subentities (devices) info
        for (EntityDetailedInfo e : subEntityInfos) {
            VisualRackDeviceInfo deviceInfo = new VisualRackDeviceInfo();

            deviceInfo.setId(e.getEntityId());
            if (monitoredDeviceSet.contains(deviceInfo.getId())) {
                deviceInfo.setMonitored(true);
            } else {
                deviceInfo.setMonitored(false);
            }

            boolean isDummy = false;
            String customizedInfo = null;
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:
                        deviceInfo.setName(p.getValue());
                        break;
                    case ASSET_TAG:
                        deviceInfo.setAssetTag(p.getValue());
                        break;
                    case DEVICE_MODEL:
                        deviceInfo.setModel(p.getValue());
                        break;
                    case DEVICE_TYPE:
                        deviceInfo.setType(p.getValue());
                        // Devices of "Unknown" type, and those from the dummy enclosure plugin,
                        // take their model from the customized info instead of the DEVICE_MODEL
                        // property.
                        if (deviceInfo.getType().equalsIgnoreCase("Unknown")) {
                            isDummy = true;
                        }
                        break;
                    case CUSTOMIZED_INFO:
                        customizedInfo = p.getValue();
                        break;
                    case LOCATION:
                        deviceInfo.setLoc(Integer.parseInt(p.getValue()));
                        break;
                    case DIMENSION:
                        deviceInfo.setSize(Double.parseDouble(p.getValue()));
                        break;
                    case CONNECTOR_NAME: //extra Handling for Dummy Enclosure
                        if (p.getValue().equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                            isDummy = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Customized info for devices uses these separator characters. The rack-level parse in
            // getVisualRackInfo uses the default constructor instead.
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28FF", "\u2800");
            if (isDummy) {
                deviceInfo.setModel(ci.GetValue(EntityProperty.DEVICE_MODEL.name()));
            }

            if (ci.hasField("GridCountX")) {
                deviceInfo.setGridCountX(Integer.parseInt(ci.GetValue("GridCountX")));
            }

            if (ci.hasField("GridCountY")) {
                deviceInfo.setGridCountY(Integer.parseInt(ci.GetValue("GridCountY")));
            }
            // If DEVICE_TYPE is absent, getType may be null here and this call would throw. The
            // check assumes every entity carries a type.
            if (deviceInfo.getType().equalsIgnoreCase("Enclosure")) {
                int bladeNum = DcmStub.enumerateEntities(deviceInfo.getId(), EntityType.NODE).length;
                deviceInfo.setBladeNum(bladeNum);
                if (deviceInfo.getGridCountX() > 0 && deviceInfo.getGridCountY() > 0) {
                    //we need to calculate chassis only when it has a physical display (gridcount) 
                    fillVisualRackChassisBladeInfo(deviceInfo, getMeasurements, getHealth);

                }
            }
            // Unmanaged devices are skipped from the result entirely, so no measurements or health
            // are fetched for them.
            if (!DeviceType.isUnmanaged(deviceInfo.getType())) {
                if (getMeasurements) {
                    PtData[] entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
                    if (entityPtData.length >= 1) {
                        // When several samples come back, the last one in the array is used.
                        PtData data = entityPtData[entityPtData.length - 1];
                        deviceInfo.setInletTemp((int) data.getValue64());
                    }

                    if ("PDU".equalsIgnoreCase(deviceInfo.getType())) {
                        PtData[] ptDatas = DataAccess.getCurrentData(e.getEntityId(), QueryType.PDU_PWR, null, true, AggregationLevel.SELF);
                        // A PDU with no power data reports -1. Other devices take the latest IT
                        // equipment power metric.
                        int power = (int) (ptDatas == null || ptDatas.length <= 0 ? -1L : ptDatas[ptDatas.length - 1].getValue64());
                        deviceInfo.setPower(power);
                    } else {
                        deviceInfo.setPower(DcmStub.getLatestMetricData(e.getEntityId(), MetricType.IT_EQPMNT_PWR).getValue());
                    }
                }
                if (getHealth) {
                    deviceInfo.setHealthStatus(getDeviceHealthStatus(deviceInfo.getId()));
                }

                entityInfoList.add(deviceInfo);
            }
        }

        return entityInfoList;
    }

    /**
     * Get device (server) health status
     *
     * @param id
     * ID of the entity to get the status for
     */
    public static String getDeviceHealthStatus(int id) {
        try {
            ArrayList<ServerComponentFaultStatById> componentList = ServerComponentFaults.getServerComponentFaultsById(id, false);
            if (componentList != null) {
                for (ServerComponentFaultStatById componentHealth : componentList) {
                    // Only the SYSTEM component's status counts as the device health. The result
                    // is null when it is absent or on a stub error.
                    if (ServerComponentFaultsGeneral.Component.SYSTEM.name().equalsIgnoreCase(componentHealth.getComponentName())) {
                        return componentHealth.getStatus();
                    }
                }
            }
        } catch (ConsoleStubException ex) {
            return null;
        }
        return null;
    }

    /**
     * fill chasis with blade information.
     *
     * @param deviceInfo
     * The chassis to fill with its blades.
     * @param getMeasurements
     * Whether to get and fill the devices measurements information or not.
     * @param getHealth
     * Whether to get and fill the devices health information or not.
     */
    public static void fillVisualRackChassisBladeInfo(VisualRackDeviceInfo deviceInfo, boolean getMeasurements, boolean getHealth) throws ConsoleStubException {
        List<VisualRackBladeInfo> bladeInfoList = new LinkedList<>();
        //Get all the sub entities (servers, pdus, etc.)
        EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(deviceInfo.getId(), null);
        // Fill rack's subentities (devices) info
        for (EntityDetailedInfo e : subEntityInfos) {
            VisualRackBladeInfo bladeInfo = new VisualRackBladeInfo();
            bladeInfo.setId(e.getEntityId());
            String customizedInfo = null;
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:
                        bladeInfo.setName(p.getValue());
                        break;
                    case CUSTOMIZED_INFO:
                        customizedInfo = p.getValue();
                        break;
                    default:
                        break;
                }
            }
            //Fill Customized information
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28FF", "\u2800");
            if (ci.hasField("GridCountX")) {
                bladeInfo.setGridCountX(Integer.parseInt(ci.GetValue("GridCountX")));
            }

            if (ci.hasField("GridCountY")) {
                bladeInfo.setGridCountY(Integer.parseInt(ci.GetValue("GridCountY")));
            }
            if (ci.hasField("StartGridX")) {
                bladeInfo.setStartGridX(Integer.parseInt(ci.GetValue("StartGridX")));
            }

            if (ci.hasField("StartGridY")) {
                bladeInfo.setStartGridY(Integer.parseInt(ci.GetValue("StartGridY")));
            }
            if (getMeasurements) {
                PtData[] entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    bladeInfo.setInletTemp((int) data.getValue64());
                }
                PtData[] ptDatas = DataAccess.getCurrentData(e.getEntityId(), null, MetricType.IT_EQPMNT_PWR, true, AggregationLevel.SELF);
                // A blade with no power data reports -1.
                int power = (int) (ptDatas == null || ptDatas.length <= 0 ? -1L : ptDatas[ptDatas.length - 1].getValue64());
                bladeInfo.setPower(power);
            }
            if (getHealth) {
                bladeInfo.setHealthStatus(getDeviceHealthStatus(bladeInfo.getId()));
            }
            bladeInfoList.add(bladeInfo);
        }
        deviceInfo.setBlades(bladeInfoList.toArray(new VisualRackBladeInfo[bladeInfoList.size()]));
    }

    public static GetVisualRackInfoResponse getFrontViewRackInfo(int id) throws ConsoleStubException {
        // Get the properties from the rack so we can set them later
        Property[] rackProps = DcmStub.getEntityProperties(id);

        GetVisualRackInfoResponse rackInfo = new GetVisualRackInfoResponse();

        // Unlike the telemetry view, a missing or non-integer rack dimension fails here.
        rackInfo.setSpace(Integer.parseInt(getPropertyValue(EntityProperty.DIMENSION, rackProps)));
        rackInfo.setId(id);

        List<VisualRackDeviceInfo> entityInfoList = new LinkedList<>();

        // Get all the sub entities (servers, pdus, etc.)
        EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(id, null);

        // Fill rack's subentities (devices) info
        for (EntityDetailedInfo e : subEntityInfos) {
            VisualRackDeviceInfo deviceInfo = new VisualRackDeviceInfo();

            deviceInfo.setId(e.getEntityId());
            String customizedInfo = null;
            boolean isDummy = false;
            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:
                        deviceInfo.setName(p.getValue());
                        break;
                    case ASSET_TAG:
                        deviceInfo.setAssetTag(p.getValue());
                        break;
                    case CAPABILITIES:
                        deviceInfo.setCapabilities(p.getValue());
                        break;
                    case DEVICE_MODEL:
                        deviceInfo.setModel(p.getValue());
                        break;
                    case DEVICE_TYPE:
                        deviceInfo.setType(p.getValue());
                        if (deviceInfo.getType().equalsIgnoreCase("Unknown")) {
                            isDummy = true;
                        }
                        break;
                    case CUSTOMIZED_INFO:
                        customizedInfo = p.getValue();
                        break;
                    case LOCATION:
                        deviceInfo.setLoc(Integer.parseInt(p.getValue()));
                        break;
                    case DIMENSION:
                        deviceInfo.setSize(Double.parseDouble(p.getValue()));
                        break;
                    case CONNECTOR_NAME: //extra Handling for Dummy Enclosure
                        if (p.getValue().equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) {
                            isDummy = true;
                        }
                        break;
                    default:
                        break;
                }
            }
            CustomizedInfo ci = new CustomizedInfo(customizedInfo, "\u28FF", "\u2800");
            if (isDummy) {
                deviceInfo.setModel(ci.GetValue(EntityProperty.DEVICE_MODEL.name()));
            }

            if (ci.hasField("GridCountX")) {
                deviceInfo.setGridCountX(Integer.parseInt(ci.GetValue("GridCountX")));
            }

            if (ci.hasField("GridCountY")) {
                deviceInfo.setGridCountY(Integer.parseInt(ci.GetValue("GridCountY")));
            }

            if (deviceInfo.getType().equalsIgnoreCase("Enclosure")) {
                int bladeNum = DcmStub.enumerateEntities(deviceInfo.getId(), EntityType.NODE).length;
                deviceInfo.setBladeNum(bladeNum);
                if (deviceInfo.getGridCountX() > 0 && deviceInfo.getGridCountY() > 0) {
                    //we need to calculate chassis only when it has a physical display (gridcount) 
                    fillVisualRackChassisBladeInfo(deviceInfo, true, false);
                }
            }
            // Only managed devices are placed on the front view. No measurements are fetched here
            // apart from the blades inside an enclosure.
            if (!DeviceType.isUnmanaged(deviceInfo.getType())) {
                entityInfoList.add(deviceInfo);
            }
        }

        updateLocationForVisualRack(rackInfo.getSpace(), entityInfoList);

        rackInfo.setDevices(entityInfoList.toArray(new VisualRackDeviceInfo[entityInfoList.size()]));

        return rackInfo;
    }

    /**
     * Builds the telemetry view of a rack: temperatures and airflow of its devices.
     *
     * @param id
     * The id of the rack.
     *
     * @return GetTelemetrylRackViewInfoResponse The details for the racks
     */
    public static GetTelemetrylRackViewInfoResponse getTelemetrylRackViewInfo(int id) throws ConsoleStubException {
        // Get the properties from the rack so we can set them later
        Property[] rackProps = DcmStub.getEntityProperties(id);

        GetTelemetrylRackViewInfoResponse rackInfo = new GetTelemetrylRackViewInfoResponse();
        try {
            // The rack dimension is parsed as a float and then cut to an int, so "42.0" gives 42.
            // If the property is missing or can't be parsed, space is never set and stays at the
            // response's default.
            int space = (int) Float.parseFloat(getPropertyValue(EntityProperty.DIMENSION, rackProps));
            rackInfo.setSpace(space);
        } catch (Exception e) {
        }

        rackInfo.setId(id);

        // Starting value for the running maximum. If no device reports airflow and no half-size
        // pair exists, this value is what is sent as max airflow.
        int maxAirFlow = -999999;

        List<TelemetryRackDeviceInfo> entityInfoList = new LinkedList<>();

        // Get all the sub entities (servers, pdus, etc.)
        EntityDetailedInfo[] subEntityInfos = DcmStub.enumerateEntitiesWithDetails(id, null);

        // Fill rack's subentities (devices) info
        for (EntityDetailedInfo e : subEntityInfos) {
            TelemetryRackDeviceInfo deviceInfo = new TelemetryRackDeviceInfo();

            deviceInfo.setId(e.getEntityId());

            for (Property p : e.getEntityProperty()) {
                switch (p.getName()) {
                    case NAME:
                        deviceInfo.setName(p.getValue());
                        break;
                    case DEVICE_TYPE:
                        deviceInfo.setType(p.getValue());
                        break;
                    case LOCATION:
                        // A bad location or size is skipped, and the device keeps the default
                        // value for that field.
                        try {
                            int location = Integer.parseInt(p.getValue());
                            deviceInfo.setLoc(location);
                        } catch (Exception ex) {
                        }
                        break;
                    case DIMENSION:
                        try {
                            double size = Double.parseDouble(p.getValue());
                            deviceInfo.setSize(size);
                        } catch (Exception ex) {
                        }
                        break;
                    default:
                        break;
                }
            }

            if (!DeviceType.isUnmanaged(deviceInfo.getType())) {
                PtData[] entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    deviceInfo.setInletTemp((int) data.getValue64());
                }
                entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AVG_OUTLET_TEMP, null, false, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    deviceInfo.setOutletTemp((int) data.getValue64());
                }
                entityPtData = DataAccess.getCurrentData(e.getEntityId(), QueryType.AIRFLOW, null, true, AggregationLevel.SELF);
                if (entityPtData.length >= 1) {
                    PtData data = entityPtData[entityPtData.length - 1];
                    deviceInfo.setAirflow((int) data.getValue64());
                    // Tracks the largest single-device airflow. The pairs of half-size devices are
                    // added to it below.
                    if (data.getValue64() > maxAirFlow) {
                        maxAirFlow = (int) data.getValue64();
                    }
                }
                entityInfoList.add(deviceInfo);
            }
        }
        updateLocationForTelemetryRack(rackInfo.getSpace(), entityInfoList);
        // Half-size devices share a slot: their combined airflow also counts toward the maximum
        for (TelemetryRackDeviceInfo deviceInfo : entityInfoList) {
            // Pairs half-size devices in one slot: an even location pairs with the device just
            // below it, an odd one with the device just above. Example: loc 4 with airflow 30 and
            // loc 3 with airflow 25 give a combined 55, which replaces maxAirFlow if it is larger.
            // The pairing reads locations after updateLocationForTelemetryRack has run, so it must
            // stay after that call.
            if (deviceInfo.getSize() == 0.5) {
                for (TelemetryRackDeviceInfo brotherDeviceInfo : entityInfoList) {
                    if (deviceInfo.getLoc() % 2 == 0 && (brotherDeviceInfo.getLoc() + 1) == deviceInfo.getLoc()) {
                        int totalAirFlow = deviceInfo.getAirflow() + brotherDeviceInfo.getAirflow();
                        maxAirFlow = totalAirFlow > maxAirFlow ? totalAirFlow : maxAirFlow;
                        break;
                    } else {
                        if (deviceInfo.getLoc() % 2 == 1 && (brotherDeviceInfo.getLoc() - 1) == deviceInfo.getLoc()) {
                            int totalAirFlow = deviceInfo.getAirflow() + brotherDeviceInfo.getAirflow();
                            maxAirFlow = totalAirFlow > maxAirFlow ? totalAirFlow : maxAirFlow;
                            break;
                        }
                    }
                }
            }
        }
        rackInfo.setMaxAirflow(maxAirFlow);
        rackInfo.setDevices(entityInfoList.toArray(new TelemetryRackDeviceInfo[entityInfoList.size()]));

        return rackInfo;
    }
}
