package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.dcModel.AddEditGroupInfo;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class DcModel {

    protected static Object memoryLock = new Object();

    public static IdResponse addGroup(AddEditGroupInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException {
        EntityType entityTypeEnum = null;
        SustainabilityHandler.PueChangeType onOff = SustainabilityHandler.PueChangeType.UNCHANGE;

        try{
            // The type string must match an EntityType constant name exactly, since valueOf is
            // case sensitive. Any other value is reported as an illegal argument.
            entityTypeEnum = EntityType.valueOf(reqData.getType());
        }catch (IllegalArgumentException e){
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_6"),ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
        }

        LinkedList<Property> properties =  new LinkedList<Property>();
        //set name
        properties.add( new Property(EntityProperty.NAME, reqData.getName()));

        //set Description
        if(reqData.getDescription()==null){
            reqData.setDescription("");
        }
        properties.add(new Property(EntityProperty.DESCRIPTION, reqData.getDescription()));

        //set Dimension
        if(entityTypeEnum==EntityType.RACK){
            if(reqData.getSpace()!=0){
                // A space of 0 means none was given, so no DIMENSION property is sent.
                properties.add( new Property(EntityProperty.DIMENSION, ""+reqData.getSpace()));
            }

            // A rack always gets a PDU power limit, even when it is 0. Datacenters, rooms and rows
            // get one only when the power is above 0.
            properties.add( new Property(EntityProperty.PDU_PWR_LIMIT, ""+reqData.getPower()));
        }

        if(reqData.getPower()>0
                && (entityTypeEnum == EntityType.DATACENTER || entityTypeEnum == EntityType.ROOM || entityTypeEnum == EntityType.ROW)){
            properties.add( new Property(EntityProperty.PDU_PWR_LIMIT, ""+reqData.getPower()));
        }

        if (entityTypeEnum == EntityType.RACK) {
            properties.add(new Property(EntityProperty.PDU_PWR_AS_IT_EQPMNT_PWR, reqData.getUsePduPwr() == 0 ? "False" : "True"));
        }

        CustomizedInfo ci = new CustomizedInfo(null);

        //set pue
        if( reqData.getPue()>1  && (entityTypeEnum == EntityType.DATACENTER || entityTypeEnum == EntityType.ROOM)){
            ci.SetValue("pue",""+reqData.getPue());
            onOff = SustainabilityHandler.PueChangeType.SET;
        }
        else if(entityTypeEnum == EntityType.ROW){
            ci.SetValue("ORIENTATION",""+reqData.getRowOrientation());
        }
        else if(entityTypeEnum == EntityType.RACK && reqData.getRackType() == 1){
            ci.SetValue("rackType", "" + reqData.getRackType());
        }
        else if(entityTypeEnum == EntityType.RACK &&  reqData.getRackType() == 0){
            // Any slot order other than 1 is stored as 0. For example, 2 and -1 both become "0".
            ci.SetValue("slotOrder", String.valueOf(reqData.getSlotOrder() == 1 ? 1:0));
        }

        //set electricity rate
        if( entityTypeEnum == EntityType.DATACENTER  && reqData.getElectricityRate()>=0) {
            ci.SetValue("electricityRate", "" + reqData.getElectricityRate());
        }
        //set weight
        if ((entityTypeEnum == EntityType.ROW) || entityTypeEnum == EntityType.RACK) {
            WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT, reqData.getWeight());
            WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.MISC_WEIGHT, reqData.getMiscWeight());
            WeightUtil.setCustomInfo(ci, WeightUtil.WeightDataType.WEIGHT_CAPACITY, reqData.getWeightCapacity());
        }


        //set tenant owner id
        if (reqData.isHasTenantOwner()) {
            int userid = reqData.getTenantOwnerId();
            ci.SetValue("ownerid", String.format("%d", userid));
        }

        // Customized info is attached only when at least one key was set, so entities with none
        // get no empty property.
        if(!ci.isEmpty()){
            properties.add( new Property(EntityProperty.CUSTOMIZED_INFO, ci.toString()));
        }
        //set creation time
        Date creationDate = new Date();
        // The creation date uses ISO 8601 with the zone offset, for example
        // 2000-01-31T13:05:00+01:00.
        properties.add( new Property(EntityProperty.CREATION_DATE,""+new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(creationDate)));


        int entityId = 0;
        // Creation, association, rollback and position setup all run under the shared memoryLock,
        // so moveGroups cannot change the tree while a new entity is half linked.
        synchronized (DcModel.memoryLock) {
            try {
                entityId = DcmStub.addEntity(entityTypeEnum,properties.toArray(new Property[0]), true);
            } catch (ConsoleStubException e) {
                AppLogger.error("fail to add group "+e.getMessage());
                throw e;
            }

            try{
                // except datacenter
                if(entityTypeEnum != EntityType.DATACENTER && reqData.getParentId()!=-2) {
                    DcmStub.associateEntity(reqData.getParentId(), entityId);
                }
                //set rack position for new rack
                if(entityTypeEnum == EntityType.RACK){
                    //refresh the rack position to database
                    RoomRackPositionChangeData pos = new RoomRackPositionChangeData();
                    RackPositionData[] rackPos = new RackPositionData[1];
                    rackPos[0] = new RackPositionData(entityId, "", reqData.getGridCol(), reqData.getGridRow(),reqData.getRackDir());
                    pos.setAdded(rackPos);
                    // The same array is passed as both the added and the deleted set, so the save
                    // replaces any stored position for this rack id instead of adding a second
                    // row.
                    pos.setDeleted(rackPos);
                    try {
                        // Both coordinates at -1 mean no grid cell was given. Only then, and only
                        // if auto location is enabled, a free cell is asked for. When none comes
                        // back, the -1 values are saved as they are.
                        if(rackPos[0].getX() == -1 && rackPos[0].getY() == -1 && enabledRackAutoLocation()) {
                            RackPositionData autoPos = RackAutoLocation.require(reqData.getParentId());
                            if (autoPos != null) {
                                rackPos[0].setX(autoPos.getX());
                                rackPos[0].setY(autoPos.getY());
                            }
                        }
                        DatabaseAccess.getInstance().saveRoomRackChangeData(pos);
                    } catch (ConsoleDbException e) {
                        AppLogger.error("fail to set rack position with id:  "+ entityId +" with exception: "+e.getMessage());
                    } catch (IOException e) {
                        AppLogger.error("fail to set rack position with id:  "+ entityId +" with exception: "+e.getMessage());
                    }
                }else if(entityTypeEnum == EntityType.ROOM){ // set room origin position
                    try {
                        String conf = "room_" + entityId + "_origin";
                        int originPos = reqData.getOriginPos();
                        // Only origins 0 to 3 are kept. Any other value, negative or larger, falls
                        // back to 0 before it is stored under the key "room_<id>_origin".
                        originPos = originPos >= 0 && originPos <= 3 ? originPos : 0;
                        DatabaseAccess.getInstance().setConfiguration(0, conf, String.valueOf(originPos));
                        // to set a default background picture
                        setDefaultRoomBackground(entityId, originPos);
                    }catch (Exception e){
                        AppLogger.error("fail to set room origin with id:  "+ entityId +" with exception: "+e.getMessage());
                    }
                }
            }catch (ConsoleStubException e) {
                // Rolls back the entity created above when association or any later stub call
                // fails, so a failed add leaves no orphan entity. Position and origin save errors
                // are caught and logged inside, so they never reach this rollback.
                DcmStub.removeEntity(entityId, true);
                AppLogger.error("fail to associate entity " + entityId +" to group "+ reqData.getParentId() +", " + e.getMessage());
                throw e;
            }
        }

        // This runs outside the lock and only after the entity exists and is linked. onOff is SET
        // only when a pue above 1 was given for a datacenter or room; otherwise it stays UNCHANGE.
        SustainabilityHandler.saveCefConfig(new int[]{entityId}, onOff, reqData.getPue(), reqData.getCefConfig());

        IdResponse ret = new IdResponse();
        ret.setId(entityId);

        return ret;

    }

    /**
     * Sends a warning event when devices are newly placed in a rack and have none of the power,
     * instant power or power estimation capabilities. This only applies to moves from no parent
     * (old parent 0), and enclosures are skipped. Any stub failure silently drops the check.
     */
    private static void checkAddDeviceToRack(MoveGroupsRequest req) {

        int[] EntityList = req.getEntities();
        int oldParent = req.getOldParentId();
        int newParent = req.getNewParentId();
        if (oldParent != 0) {
            return;
        }

        Property[] entityProperties;
        try {
            entityProperties = DcmStub.getEntityProperties(newParent);
            EntityType parentType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProperties));
            if (parentType != EntityType.RACK) {
                return;

            }

            String caps = null;
            StringBuffer sb = new StringBuffer();
            // The caps supplied with the request are used only for a single entity. For several
            // entities, or when no caps are given, each device's own capabilities are read.
            if (EntityList.length > 1 || req.getCaps() == null) {
                for (int id : EntityList) {
                    entityProperties = DcmStub.getEntityProperties(id);
                    if (getPropertyValue(EntityProperty.ENTITY_TYPE, entityProperties).equalsIgnoreCase("Enclosure")) {
                        continue;
                    }
                    caps = getPropertyValue(EntityProperty.CAPABILITIES, entityProperties);
                    if (!caps.contains(NodeCapabilityType.POWER.getDescription())
                            && !caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription())
                            && !caps.contains(NodeCapabilityType.POWER_ESTIMATION.getDescription())) {
                        sb.append(' ');
                        sb.append(getPropertyValue(EntityProperty.NAME, entityProperties));
                        sb.append(',');
                    }
                }
            } else {
                if (DcmStub.getEntityProperty(EntityList[0], EntityProperty.ENTITY_TYPE).equalsIgnoreCase("Enclosure")) {
                    return;
                }

                caps = req.getCaps();
                if (!caps.contains(NodeCapabilityType.POWER.getDescription())
                        && !caps.contains(NodeCapabilityType.INSTANT_POWER.getDescription())
                        && !caps.contains(NodeCapabilityType.POWER_ESTIMATION.getDescription())) {
                    entityProperties = DcmStub.getEntityProperties(EntityList[0]);
                    sb.append(' ');
                    sb.append(getPropertyValue(EntityProperty.NAME, entityProperties));
                    sb.append(',');
                }
            }

            // This turns " a, b, c," into " a, b and c". The trailing comma is dropped, then the
            // last remaining comma becomes " and". With one name, no comma is left, so nothing is
            // replaced.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                int i = sb.lastIndexOf(",");
                if (i > 0) {
                    sb.replace(i, i + 1, " and");
                }
                String msg = String.format("Device%s do(es) not have power monitoring capability. Please specify power estimator(s) for the device(s).",
                        sb.toString());
                try {
                    EventReqHandler.sendCustomizedPredefinedEvent(newParent,
                            CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.toString(), SeverityLevel.WARNING,
                            CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING.get_value(), new Date(), msg);
                } catch (ConsoleDbException e) {
                    AppLogger.error(e.getMessage());

                }
            }
        } catch (ConsoleStubException e) {

        }
    }

    public static void setDeviceListDirty() {
        // mark DeviceList Dirty
        DeviceCacheManager.markCacheDirty();
    }

    /**
     * Counts licenses only for devices coming from no parent into a real parent. If a license
     * check fails partway, the licenses already added in this call are released before the
     * exception is rethrown, so the count stays balanced.
     */
    private static int increaseLicense(MoveGroupsRequest req) throws ConsoleStubException, ConsoleInvalidLicenseException {
        int addedLicenseCount = 0;
        try {
            if( req.getOldParentId() ==0 && req.getNewParentId() > 0){

                //check licensed device count
                for( int entityId : req.getEntities()  ){

                    // For a new device, the license is judged from the request flags rather than
                    // from the entity, and this is done once per listed entity.
                    if( req.isNewDevice() )
                    {
                        if (addLicensedDevice(req.isNewDeviceUnmanaged(), req.getNewDeviceProcessorType()))
                            addedLicenseCount++;
                    }
                    else
                    {
                        if (addLicensedDevice(entityId))
                            addedLicenseCount++;
                    }
                }
            }
        } catch (ConsoleInvalidLicenseException e) {
            if(addedLicenseCount > 0)
                removeLicensedDeviceCount(addedLicenseCount);
            throw e;
        }

        return addedLicenseCount;
    }

    public static ManageGroupResponse moveGroups(MoveGroupsRequest req) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleInvalidLicenseException{
        ManageGroupResponse resp = new ManageGroupResponse();

        LinkedList<Integer> failedIds = new LinkedList<Integer>();
        Property[] oldParentProperties = null;

        synchronized (DcModel.memoryLock) {

            int[] EntityList = req.getEntities();
            int oldParent = req.getOldParentId();
            int newParent = req.getNewParentId();
            String dType = req.getDeviceType();
            String newParentType = DcmStub.getEntityProperty(newParent, EntityProperty.ENTITY_TYPE);
            boolean isMoveToEnclosure = false;
            // Only blades or nodes moving into an enclosure go through the connector checks. Any
            // forbidden connector or device type rejects the whole request before anything is
            // moved.
            if (newParentType.equalsIgnoreCase("Enclosure")) {
                if (dType != null && (dType.equalsIgnoreCase("Blade") || dType.equalsIgnoreCase("NODE"))) {
                    isMoveToEnclosure = true;

                    for (int i : EntityList) {
                        String connectorName = DcmStub.getEntityProperty(i, EntityProperty.CONNECTOR_NAME);
                        // The connector name is lowercased here, so the endsWith tests below
                        // compare against lowercase suffixes. The equalsIgnoreCase tests match
                        // regardless of case.
                        connectorName = connectorName.toLowerCase();
                        if(connectorName.endsWith("pduplugin") || connectorName.endsWith("upsplugin")){
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                        }

                        if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.hpBladeOAPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ciscoUCSChassisPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.dellCMCSSHPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.hpSLAPMPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.dellCMCPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ibmAMMPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.ibmCMMPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.hitachiCB500Plugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.huaweiMM910Plugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.lenovoFPCPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.supermicroCMMPlugin")
                                || connectorName.equalsIgnoreCase("com.intel.dcm.plugin.dellMSMPlugin")) {
                            // This is to prevent from make blade to be added directly to chassis
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                        } else if (connectorName.equalsIgnoreCase("com.intel.dcm.plugin.DummyPlugin")) {
                            String customizedInfo = DcmStub.getEntityProperty(i, EntityProperty.CUSTOMIZED_INFO);
                            // If is not unmanaged server, don't allow it to move to chassis.
                            if (!customizedInfo.contains("Unmanaged server")){
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                            }
                        } else if (connectorName.endsWith("sshplugin") || connectorName.endsWith("snmpplugin") || connectorName.endsWith("redfishplugin")) {
                            // If this is a generic plugin, the blade could with unknow type and enclosure need the ability to change it back
                            String deviceType = DcmStub.getEntityProperty(i, EntityProperty.DEVICE_TYPE);
                            if (!deviceType.equalsIgnoreCase("Unknown") && !deviceType.equalsIgnoreCase("Server")&& !deviceType.equalsIgnoreCase("Blade")) {
                                // This is to prevent from make blade to be added directly to chassis
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                            }
                        }else {
                            //Not allowed to move blades (DeviceType is blade) from chassis to chassis.
                            String deviceType = DcmStub.getEntityProperty(i, EntityProperty.DEVICE_TYPE);
                            if (!deviceType.equalsIgnoreCase("Server") && !deviceType.equalsIgnoreCase("Blade")&& !deviceType.equalsIgnoreCase("Unknown")) {
                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Moving_to_Chassis"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                            }
                        }
                    }
                }
            }

            //check before moving
            if (isMoveToEnclosure && !req.isForceMove()) {
                boolean isEnclosure = false;
                try {
                    String typeStr = null;
                    String parentConnector = null;
                    if (newParent != 0) {
                        typeStr = DcmStub.getEntityProperty(newParent, EntityProperty.ENTITY_TYPE);
                        parentConnector = DcmStub.getEntityProperty(newParent, EntityProperty.CONNECTOR_NAME).toLowerCase();
                        if (!typeStr.isEmpty() && typeStr.equalsIgnoreCase("enclosure") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.ibmAMMPlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.snmpPlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.sshPlugin") &&
                                !parentConnector.equalsIgnoreCase("com.intel.dcm.plugin.redfishPlugin")) {
                            isEnclosure = true;
                        }
                    }
                } catch (ConsoleStubException e) {
                    throw e;
                }

                if (isEnclosure) {
                    EnclosureBladeInfo encloseInfo = null;
                    try {
                        encloseInfo = DcmStub.getEnclosureAndBladeInfo(newParent);
                    } catch (Exception e) {
                        // ignore
                        encloseInfo = null;
                    }

                    // If the enclosure info cannot be read, the blade match check is skipped and
                    // the move is allowed.
                    if (encloseInfo != null) {
                        for (int bId : EntityList) {
                            boolean found = false;
                            String bSN = null;
                            String bMAC = null;
                            try {
                                bSN = DcmStub.getEntityProperty(bId, EntityProperty.ASSET_TAG);
                                bMAC = DcmStub.getEntityProperty(bId, EntityProperty.BMC_MAC_ADDRESS);
                            } catch (Exception e) {

                            }

                            for (BladeInfo bladeInfo : encloseInfo.blades) {
                                // A device matches a reported blade by its asset tag against the
                                // service tag, or by its BMC MAC address. Both comparisons ignore
                                // case.
                                if ((bSN != null && bSN.equalsIgnoreCase(bladeInfo.serviceTag)) || (bMAC != null && bMAC.equalsIgnoreCase(bladeInfo.MACAddress))) {
                                    found = true;
                                    break;
                                }
                            }

                            if (found == false) {

                                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_Invalid_Blade_Move"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1912471549);
                            }
                        }
                    }
                }
            }

            /* check if parent id and newParent are existed */
            try {
                if (oldParent != 0)
                    oldParentProperties = DcmStub.getEntityProperties(oldParent);
                DcmStub.getEntityProperties(newParent);
            } catch (ConsoleStubException e) {
                throw e;
            }

            //check if the entity is belong to parent
            if (oldParent != 0) {

                for (int id : EntityList) {
                    try {
                        int oPid = DcmStub.getPhysicalParent(id);
                        if (oPid != oldParent)
                            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_7"), ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
                    } catch (ConsoleStubException e) {
                        throw e;
                    }
                }
            }

            // Licenses are taken before any entity is moved. On a per-entity failure below, one
            // license is given back, but only for moves from no parent.
            int addedLicenseCount = increaseLicense(req);

            for (int id : EntityList) {
                try {

                    if (oldParent != 0) {
                        // When detaching from the old parent fails, the entity is left in place
                        // and reported as failed. Its license, if one was taken, is not returned
                        // here.
                        DcmStub.disassociateEntity(oldParent, id);
                        DeviceCacheManager.markCacheDirty();
                    }

                } catch (Exception e) {
                    failedIds.add(id);
                    continue;
                }

                // A PDU leaving a rack has its power estimator link to that rack removed before it
                // is attached elsewhere. Failures in this step are ignored.
                if (oldParent != newParent) {
                    if (oldParentProperties != null) {
                        if (EntityType.RACK.name().equals(getPropertyValue(EntityProperty.ENTITY_TYPE, oldParentProperties))) {
                            try {
                                Property[] ps = DcmStub.getEntityProperties(id);
                                String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
                                if (DeviceType.PDU.getStrVal().equals(deviceType)) { // it is a Pdu
                                    removePDUPwrEstimator(oldParent, id);
                                }
                            } catch (ConsoleStubException e) {
                                // ignore
                            }
                        }
                    }
                }

                try {
                    DcmStub.associateEntity(newParent, id);
                    DeviceCacheManager.markCacheDirty();

                    if (isMoveToEnclosure) {
                        onlineChassisForBlade(id);
                    }

                } catch (Exception e) {
                    failedIds.add(id);

                    // On a failed attach, the entity is re-attached to its old parent so it is not
                    // left without one. For moves from no parent, one license is released instead.
                    // Errors during this undo are ignored, and the id is still reported as failed.
                    try {
                        if (oldParent != 0) {
                            DcmStub.associateEntity(oldParent, id);
                            DeviceCacheManager.markCacheDirty();
                        }else if(addedLicenseCount > 0){
                            removeLicensedDeviceCount(1);
                        }

                    } catch (ConsoleStubException ex) {
                    }
                }
            }

            // logical groups skip the rack checks
            if (!newParentType.equalsIgnoreCase("LOGICAL_GROUP")) {
                checkAddDeviceToRack(req);
                checkEPRChanges(req);
            }

            // add failed id to be return
            resp.addIds(failedIds);
        }

        return resp;

    }

}
