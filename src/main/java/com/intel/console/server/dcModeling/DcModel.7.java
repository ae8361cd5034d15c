package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.AddDeviceResponse;
import com.intel.console.server.bean.dcModel.AddEditDeviceInfo;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.ManageGroupResponse;
import com.intel.console.server.bean.dcModel.MoveGroupsRequest;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.database.DatabaseAccess;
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
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.powercontrol.PowerControl;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DcModel {
    protected static Object memoryLock = new Object();

    /**
     * Expands a mix of groups and nodes into the ids of every node under them; a node id passes
     * through as itself. A group whose enumeration fails is skipped, so the result can be shorter
     * than the input and empty; null or empty input gives an empty array.
     */
    private static int[] getSubNodeList(int[] groups) {
        if(groups!= null && groups.length != 0) {
            ArrayList<Integer> subNodeList = new ArrayList<>();
            for (int group : groups) {
                int[] ids = null;
                if (getEntityType(group).equalsIgnoreCase(EntityType.NODE.name())) {
                    ids = new int[] {group};
                } else {
                    try {
                        ids = DcmStub.enumerateEntitiesRecursively(group, EntityType.NODE);
                    } catch (Exception e) {
                        // The failing group adds nothing rather than aborting the whole expansion.
                        continue;
                    }
                }
                for (int i : ids) {
                    subNodeList.add(i);
                }
            }

            // Copies the boxed list into a primitive array in the same order; duplicates are kept
            // when groups overlap.
            int[] ret = new int[subNodeList.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = subNodeList.get(i);
            }
            return ret;
        }
        return new int[0];
    }

    /**
     * Synchronized on the class, so only one room cleanup runs at a time; a room whose nodes
     * cannot be enumerated is skipped silently, and a database failure is only logged so the
     * remaining rooms are still processed.
     */
    private static synchronized void deleteEPRActionsByRoom(int[] rooms) {
        if(rooms!= null && rooms.length != 0) {
            for (int room : rooms) {
                try {
                    //find all the nodes under this group
                    int[] nodes = DcmStub.enumerateEntitiesRecursively(room, EntityType.NODE);
                    //delete all the EPR actions
                    DatabaseAccess.getInstance().deleteEPRActionInfo(nodes);
                } catch (ConsoleStubException ignored) {

                } catch (ConsoleDbException ee) {
                    AppLogger.error("fail to delete device ERP action for room "+room+", "+ee.getMessage());
                }
            }
        }

    }

    /**
     * Deletes a batch of entities under memoryLock. The batch is assumed to share one type: the
     * first id decides the response type and the pre-loop cleanup branch, and the type left in
     * entityType after the loop (the last id that resolved) drives the room, rack and license
     * steps afterwards. Ids whose stub calls fail are returned in the response instead of aborting
     * the batch.
     */
    public static ManageGroupResponse deleteGroups(int[] ids) throws ConsoleStubException {
        ManageGroupResponse resp = new ManageGroupResponse();
        LinkedList<Integer> failedIdList = new LinkedList<>();
        synchronized (memoryLock) {
            EntityType entityType = null;
            // An empty array returns an empty response with no type set; a null array throws here.
            if(ids.length <=0)
                return resp;
            Property[] entityProp = DcmStub.getEntityProperties(ids[0]);
            entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
            resp.setType(entityType.toString());
            // Logical groups only carry scheduled power control; physical node batches need their
            // EPR policies, actions and disk records removed before the entities go away.
            if (EntityType.LOGICAL_GROUP != entityType) {
                if(entityType == EntityType.NODE) {
                    try {
                        //delete all the EPR actions
                        PolicyControl.deleteEPRPolicies(ids, false);
                        DatabaseAccess.getInstance().deleteEPRActionInfo(ids);
                        SmartMonitorManager.getInstance().deleteDisks(ids);
                    } catch (ConsoleDbException ignored) {

                    }
                }
            } else {
                // Delete power control that was scheduled on the group
                try {
                    PowerControl.getInstance().removePowerControlTaskByGroup(ids);
                }
                catch (ConsoleDbException e) {
                    AppLogger.warn("Failed to remove power control task with exception:" + e.getMessage());
                }
            }

            // Configuration keys are collected during the loop and removed in bulk afterwards, so
            // one database call per scope is enough.
            List<PropertyBean> roomGlobalConfList = new LinkedList<>();
            List<PropertyBean> roomUserConfList = new LinkedList<>();
            List<PropertyBean> rowConfList = new LinkedList<>();
            for(int id : ids) {
                try {
                    Property[] entityProp1 = DcmStub.getEntityProperties(id);
                    // Each id is typed again, because the per-entity cleanup depends on what each
                    // one actually is.
                    entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp1));
                    if(entityType == EntityType.NODE) {
                        //remove the power estimator of a PDU from its rack
                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityProp1);
                        // A PDU contributes a power estimate to its rack; it is removed only when
                        // the PDU is physically placed, that is when its parent id is positive.
                        if(DeviceType.PDU.getStrVal().equals(deviceType)) {
                            int rackId = DcmStub.getPhysicalParent(id);
                            if (rackId > 0) {
                                removePDUPwrEstimator(rackId, id);
                            }
                        }
                    }
                    else if(entityType == EntityType.RACK || entityType == EntityType.ROW || entityType == EntityType.ENCLOSURE) {
                        //find all the nodes under this group
                        int[] nodes = DcmStub.enumerateEntitiesRecursively(id, EntityType.NODE);
                        try {
                            //delete all the EPR actions
                            PolicyControl.deleteEPRPolicies(nodes, false);
                            DatabaseAccess.getInstance().deleteEPRActionInfo(nodes);
                            SmartMonitorManager.getInstance().deleteDisks(nodes);
                        } catch (ConsoleDbException ignored) {

                        }
                    } else if(entityType == EntityType.DATACENTER || entityType == EntityType.ROOM) {
                        // For a room the only room is the id itself; a datacenter is widened to
                        // every room beneath it, so room-scoped EPR policies are removed as well
                        // as node-level ones.
                        int[] rooms = new int[] {id};
                        if(entityType == EntityType.DATACENTER)
                            rooms = DcmStub.enumerateEntitiesRecursively(id, EntityType.ROOM);
                        //find all the nodes under this group
                        int[] nodesOfDcOrRoom = DcmStub.enumerateEntitiesRecursively(id, EntityType.NODE);

                        try {
                            PolicyControl.deleteEPRPolicies(rooms, true);
                            deleteEPRActionsByRoom(rooms);
                            SmartMonitorManager.getInstance().deleteDisks(nodesOfDcOrRoom);
                        } catch (ConsoleDbException ignored) {

                        }

                    }

                    //remove room background, rotating settings
                    if(entityType == EntityType.ROOM) {
                        // Room keys embed the id, so room 12 clears "room_12_origin" and
                        // "show_bk_img_12" globally and "room_12_view_data" for users.
                        roomGlobalConfList.add(new PropertyBean("room_" + id + "_origin", ""));
                        roomGlobalConfList.add(new PropertyBean("show_bk_img_" + id, ""));
                        roomUserConfList.add(new PropertyBean("room_" + id + "_view_data", ""));
                    } else if(entityType == EntityType.ROW) {
                        rowConfList.add(new PropertyBean("row_" + id + "_reverse", ""));
                    }

                    // Only placed nodes hold a licensed slot, so unplaced nodes are not released
                    // here.
                    if(entityType == EntityType.NODE && DcmStub.getPhysicalParent(id) > 0)
                        removeLicensedDevice(id);

                    //remove events for deleting device
                    EventReqHandler.removeEventsAckByEntityId(id);
                    // Removal is last in the iteration so the lookups above still see the entity;
                    // any stub failure before this point leaves the entity in place and marks its
                    // id as failed.
                    DcmStub.removeEntity(id, true);
                } catch (ConsoleStubException e) {
                    failedIdList.add(id);
                }
            }
            try {
                if(roomGlobalConfList.size()>0) {
                    // Scope 0 is used for global settings and -1 for per-user ones, matching how
                    // the keys were collected.
                    DatabaseAccess.getInstance().removeConfigurations(0, roomGlobalConfList.toArray(new PropertyBean[roomGlobalConfList.size()]));
                    DatabaseAccess.getInstance().removeRoomBackground(ids);
                }
                if(roomUserConfList.size()>0)
                    DatabaseAccess.getInstance().removeConfigurations(-1, roomUserConfList.toArray(new PropertyBean[roomUserConfList.size()]));
                if(rowConfList.size()>0)
                    DatabaseAccess.getInstance().removeConfigurations(0, rowConfList.toArray(new PropertyBean[rowConfList.size()]));
            } catch (ConsoleDbException e) {
                AppLogger.error("fail to remove group configuration with exception:"+e.getMessage());
            }

            try {
                // These checks use the type of the last resolved id, so a mixed batch may skip
                // room or rack cleanup.
                if(entityType == EntityType.ROOM)
                    DatabaseAccess.getInstance().delRoomShadow(ids);
            } catch (ConsoleDbException e) {
                AppLogger.error("fail to remove room shadows with exception:"+e.getMessage());
            }

            try {
                if(entityType == EntityType.RACK)
                    DatabaseAccess.getInstance().deleteCabinetPDU(ids);
            } catch (ConsoleDbException e) {
                AppLogger.error("fail to remove cabinet PDU mapping with exception:"+e.getMessage());
            }

            try {
                DatabaseAccess.getInstance().removeSelectedEntity(ids);
            } catch (ConsoleDbException e) {
                AppLogger.error("failed to remove selected entities with exception:"+e.getMessage());
            }

            //refresh license
            if(entityType != EntityType.LOGICAL_GROUP && entityType != EntityType.NODE)
                LicenseManager.refreshLicensedDevice();

            //refresh the memory cache
            DeviceCacheManager.markCacheDirty();
        }

        // Only the ids whose stub calls failed are reported; database cleanup failures are just
        // logged.
        resp.addIds(failedIdList);
        return resp;
    }

    //checks that the discovered connector fits the requested inband protocol
    private static boolean isInbandTypeMatch(ConsoleProtocolType pType, String connector) {
        // WMI needs the Windows plugin connector exactly, ignoring case; SSH on Linux defers to
        // isSSHInband; every other protocol always matches.
        if(pType == ConsoleProtocolType.WMI) {
            return "com.intel.dcm.plugin.WMIWindowsPlugin".equalsIgnoreCase(connector);
        }
        else if(pType == ConsoleProtocolType.SSH_ON_LINUX) {
            return isSSHInband(connector);
        }

        return true;
    }

    /**
     * Rejects the request when the tenant's current devices plus the newly assigned ones would
     * exceed the owner's limit. It only applies when a tenant owner with a positive id is set.
     * Database errors are swallowed, so the check passes in that case.
     */
    private static void validateTenantDeviceCount(AddEditDeviceInfo reqData) throws ConsoleInvalidLicenseException {
        try {
            // this is to validate, if provisioned devices are limited to a tenant user
            if (reqData.isHasTenantOwner() && reqData.getTenantOwnerId()>0) {
                // get its details from console db and validate device limit.
                // get device list
                // filter for this tenant user devices
                // if devicelist count > max num device, then throw exception.
                UserInfo userinfo = UserMgmtHandler.getUserInfo(reqData.getTenantOwnerId());
                int tenantDeviceCount = Arrays.stream(DeviceCacheManager.getCache().getDeviceList()).filter(
                        device -> TenantDcModel.deviceOwnedByTenant(device, reqData.getTenantOwnerId())).toArray(Device[]::new).length;
                // Ids already owned by the tenant are not counted again; for example, 8 owned plus
                // 3 requested of which 1 is already owned gives 10, which passes a limit of 10 but
                // fails a limit of 9.
                int newAssignedToTenant = 0;
                //without ids the old device count can not be determined, set add device count to 1
                if (reqData.getIds()==null)
                    newAssignedToTenant = 1;
                else {
                    Map<Integer, Device> deviceIdMap = DeviceCacheManager.getCache().getDeviceIdMap();
                    //if devices to be assigned, are not already on tenant, means tenantDeviceCount to increase.
                    for (int id: reqData.getIds()) {
                        Device device = deviceIdMap.get(id);
                        if (!TenantDcModel.deviceOwnedByTenant(device, reqData.getTenantOwnerId()))
                            newAssignedToTenant++;
                    }
                }
                tenantDeviceCount += newAssignedToTenant;
                if (tenantDeviceCount > userinfo.getDeviceNumberLimit())
                    throw new ConsoleInvalidLicenseException(ConsoleResource.getMessage(
                            "license_error_node_limit_exceeded"), -1911881467);
            }
        } catch (ConsoleDbException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * API used by java to add the device without provison owner id
     */
    public static AddDeviceResponse addDevice(AddEditDeviceInfo reqData) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, ConsoleInvalidLicenseException {
        return addDevice(reqData, -1);
    }

    /**
     * Validation runs before anything is created, so a rejected request adds nothing. When one
     * address identifies several entities, each one is added, and the id and caps of the last one
     * are returned.
     */
    public static AddDeviceResponse addDevice(AddEditDeviceInfo reqData, int provisonOwnerId) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleDbException, ConsoleInvalidLicenseException {
        //validate the request
        validateAddDeviceRequest(reqData);

        //validate if tenant device count is more than allowed.
        validateTenantDeviceCount(reqData);

        String address = reqData.getIp();
        // A blank IP falls back to the hostname, which inband protocols rely on.
        if(address == null || address.trim().isEmpty())
            address = reqData.getHostname(); //using for inband

        DeviceType dType;
        try {
            dType = DeviceType.getEnumType(reqData.getType());
        } catch (IllegalArgumentException e) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_1"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
        }

        ConsoleProtocolType protocolType=null;
        // Only managed types carry a protocol; unmanaged types leave protocolType null, and a
        // missing protocol string on a managed type throws a NullPointerException instead of the
        // illegal-value error.
        if(isManagedDeviceType(dType)) {
            try {
                protocolType = ConsoleProtocolType.valueOf(reqData.getProtocolType().trim());
            } catch (IllegalArgumentException e) {
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_3"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
            }
        }

        //prepare the property list
        LinkedList<Property> properties = new LinkedList<>();
        PropertyBean[] pBean = reqData.getProtocolInfo();

        //build the customized info
        CustomizedInfo ci = new CustomizedInfo(null, "\u28ff", "\u2800");
        if(reqData.isHasTenantOwner()) {
            int ownerid = reqData.getTenantOwnerId();
            ci.SetValue("ownerid", String.format("%d", ownerid));
        }

        //prepare the properties for identifying the device
        EntityType entityType = AddDeviceHelper.prepareIdentifyDevice(reqData, address, dType, protocolType, properties, pBean, ci);

        //identify the device
        DeviceDiscoverResult[] discoverResults = null;
        boolean isManagedDevice = isManagedDeviceType(dType);
        if (isManagedDevice) {
            EntityDiscoverInfoExtend[] discoverInfos = identifyEntityByProtocol(protocolType, address, properties.toArray(new Property[0]));

            // With several candidates, the first one whose platform id already exists is kept
            // alone; if none matches, all candidates are added as new entities.
            if (discoverInfos.length > 1) {
                for (EntityDiscoverInfoExtend info : discoverInfos) {
                    //if the platform id cannot map to any existing ones, add the new one!
                    //otherwise, choose the one that matches the platform ID
                    if (DcmStub.findEntities(EntityProperty.PLATFORM_ID, info.getPlatformId(), true).length > 0) {
                        discoverInfos = new EntityDiscoverInfoExtend[]{info};
                        break;
                    }
                }
            }
            discoverResults = new DeviceDiscoverResult[discoverInfos.length];
            for (int i = 0; i < discoverInfos.length; i++) {
                EntityDiscoverInfoExtend discoverInfo = discoverInfos[i];
                DeviceDiscoverResult ddr = convertDiscoverInfoToDiscoverResult(address, dType, protocolType, properties, ci,
                        discoverInfo, discoverInfos.length > 1);
                discoverResults[i] = ddr;
            }
        } else {
            DeviceDiscoverResult ddr = AddDeviceHelper.createDiscoverResult(properties, ci, null);
            // Unmanaged devices get a dummy connector, with the enclosure variant used for
            // chassis.
            if(dType != DeviceType.Unmanaged_chassis)
                ddr.properties.add(new Property(EntityProperty.CONNECTOR_NAME,"com.intel.dcm.plugin.DummyPlugin"));
            else
                ddr.properties.add(new Property(EntityProperty.CONNECTOR_NAME,"com.intel.dcm.plugin.DummyEnclosurePlugin"));
            discoverResults = new DeviceDiscoverResult[]{ddr};
        }

        Map<Integer, Object> customAttributes = null;
        // Add customattributes while provisioning devices.
        if (reqData.getCustomAttributes()!=null && !reqData.getCustomAttributes().isEmpty()) {
            // The attributes are sanitized in place before conversion, and the same converted map
            // is reused for every discovered entity.
            sanitizeCustomAttributes(reqData.getCustomAttributes());
            customAttributes = convertCusomAttributesFromReq(reqData.getCustomAttributes());
        }

        int lastEntityId = -1;
        String lastCaps = "";
        for(DeviceDiscoverResult ddr: discoverResults) {
            AddDeviceHelper.prepareAddDevice(reqData, provisonOwnerId, ddr.properties, ddr.ci, entityType, ddr.model, ddr.dn);

            //add the entity, with/without customattributes
            int entityId;
            if (customAttributes==null) {
                entityId = addEntity(entityType, ddr.properties.toArray(new Property[0]), ddr.caps, ddr.model, true);
            } else {
                entityId = addEntity(entityType, ddr.properties.toArray(new Property[0]), customAttributes, ddr.caps, ddr.model, true);
            }

            //for managed server/blade, add it to EPR action table
            if(dType == DeviceType.Server || dType == DeviceType.Blade)
                DatabaseAccess.getInstance().addEPRActionInfo(new EPRActionInfo(entityId, reqData.getEprUserAction()));

            //if needed, associate the device to a group after its creation
            //multiple devices identified by the same request will be assigned to the same group
            if(reqData.isToHierarchy() && reqData.getToParentId()>0) {
                int parentId = reqData.getToParentId();
                // A failed move throws after the entity has already been created, so earlier
                // entities in this request remain.
                associateToGroup(ddr.caps, isManagedDevice, entityId, ddr.processorType, parentId);
            }

            // When adding a blade, make sure the chassis is online
            if (entityType == EntityType.NODE &&
                    (dType == DeviceType.Server || dType == DeviceType.Blade ||
                    dType == DeviceType.Unmanaged_server)){
                onlineChassisForBlade(entityId);
            }

            lastEntityId = entityId;
            lastCaps = ddr.caps;
        }

        AddDeviceResponse ret = new AddDeviceResponse();
        ret.setId(lastEntityId);
        ret.setCaps(lastCaps);
        return ret;
    }

    public static DeviceDiscoverResult convertDiscoverInfoToDiscoverResult(String address, DeviceType dType, ConsoleProtocolType protocolType,
           LinkedList<Property> properties, CustomizedInfo ci, EntityDiscoverInfoExtend discoverInfo, boolean isMultiple) throws ConsoleIllegalArgumentException {
        // The distinguished name is passed only for multi-result discovery, to tell the siblings
        // apart.
        DeviceDiscoverResult ddr = AddDeviceHelper.createDiscoverResult(properties, ci, isMultiple ? discoverInfo.getDistinguishedName() : null);

        DiscoverInfoCustomizer.putDiscoverInfoToCustomizedInfo(ddr.ci, discoverInfo.getDiscoveryInfo());
        ddr.processorType = discoverInfo.getProcessorType();
        ddr.model = discoverInfo.getModel();
        ddr.caps = discoverInfo.getNodeCaps();

        String discoverredType = discoverInfo.getDeviceType();
        if(deviceTypeMismatch(dType, protocolType, discoverInfo, discoverredType)) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_5"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
        }

        // When the device lacks that capability, REST settings are dropped, or the request is
        // rejected if REST was explicitly enabled with a nonzero port.
        if(!hasCapability(ddr.caps, "XPUM RESTful API")) {
            if(isInbandRestEnabled(ddr.properties)){
                throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_8"),
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
            } else {
                clearInbandRestProperties(ddr.properties);
            }
        }

        ddr.properties.add(new Property(EntityProperty.CONNECTOR_NAME,discoverInfo.getConnectorName()));

        if(protocolType == ConsoleProtocolType.SNMPv1v2c) {
            ddr.properties.add(new Property(EntityProperty.SNMP_PROTOCOL,discoverInfo.getSnmpVersion()));
        }

        if(discoverInfo.getPlatformId() != null && !discoverInfo.getPlatformId().isEmpty())
            ddr.properties.add(new Property(EntityProperty.PLATFORM_ID, discoverInfo.getPlatformId()));

        if(discoverInfo.getDistinguishedName() != null && !discoverInfo.getDistinguishedName().isEmpty())
            ddr.properties.add(new Property(EntityProperty.DISTINGUISHED_NAME, discoverInfo.getDistinguishedName()));

        AddDeviceHelper.addAddressProperty(ddr.properties, address, protocolType);
        return ddr;
    }

    public static void associateToGroup(String caps, boolean isManagedDevice, int entityId, String processorType, int parentId) throws ConsoleIllegalArgumentException, ConsoleStubException, ConsoleInvalidLicenseException {
        MoveGroupsRequest associateRequest = new MoveGroupsRequest();
        // An old parent of 0 and a forced move place a freshly created node that has no prior
        // group.
        associateRequest.setOldParentId(0);
        associateRequest.setNewParentId(parentId);
        associateRequest.setEntities(new int[]{entityId});
        associateRequest.setType("NODE");
        associateRequest.setDeviceType("node");
        associateRequest.setCaps(caps);
        associateRequest.setForceMove(true);
        associateRequest.setNewDevice(true);
        associateRequest.setNewDeviceProcessorType(processorType);
        associateRequest.setNewDeviceUnmanaged(!isManagedDevice);
        ManageGroupResponse associateResp = DcModel.moveGroups(associateRequest);
        if (associateResp == null || (associateResp.getFailureIdList() != null && associateResp.getFailureIdList().length > 0)) {
            throw new ConsoleIllegalArgumentException(ConsoleResource.getMessage("DM_ERROR_5"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1895890944);
        }
    }

    private static boolean deviceTypeMismatch(DeviceType dType, ConsoleProtocolType protocolType, EntityDiscoverInfoExtend discoverInfo, String discoverredType) {
        // Mismatch when nothing was discovered, when a blade was not requested as a Server, when
        // an enclosure was not requested as a Chassis, when any other discovered type differs from
        // the requested one, or when the inband connector does not fit the protocol.
        return discoverredType == null ||
               (discoverredType.equalsIgnoreCase(DeviceType.Blade.getStrVal()) && dType != DeviceType.Server) ||
               (discoverredType.equalsIgnoreCase(DeviceType.Enclosure.getStrVal()) && dType != DeviceType.Chassis) ||
                !(discoverredType.equalsIgnoreCase(DeviceType.Blade.getStrVal()) || discoverredType.equalsIgnoreCase(DeviceType.Enclosure.getStrVal()) || discoverredType.equalsIgnoreCase(dType.getStrVal())) || !isInbandTypeMatch(protocolType, discoverInfo.getConnectorName());
    }

    private static boolean isManagedDeviceType(DeviceType dType) {
        return dType != DeviceType.Unsupported && dType != DeviceType.Unmanaged_server &&
                dType != DeviceType.Unmanaged_network_device && dType != DeviceType.Unmanaged_storage_device &&
                dType != DeviceType.Unmanaged_chassis;
    }

    public static void clearInbandRestProperties(List<Property> properties){
        for(Iterator<Property> it = properties.iterator(); it.hasNext();){
            Property p = it.next();
            // Matches by reference, relying on the property names being shared constants.
            if(p.getName() == EntityProperty.INBAND_REST_PORT || p.getName() == EntityProperty.INBAND_REST_USERNAME || p.getName() == EntityProperty.INBAND_REST_PASSWORD)
                it.remove();
        }
    }

    public static boolean isInbandRestEnabled(List<Property> properties){
        //REST is used when the inband REST port is set and not 0
        String restPort = getPropertyValueEx(EntityProperty.INBAND_REST_PORT, properties);
        // A null, blank or "0" port means REST is off; for example, " 0 " is treated as off
        // because it is trimmed first.
        return restPort != null && !"0".equals(restPort.trim()) && !restPort.isBlank();
    }

    public static int addEntity(EntityType entityType, Property[] properties, String caps, String model, boolean forceAdd) throws ConsoleStubException {
        return addEntity(entityType, properties, null, caps, model, forceAdd);
    }
}
