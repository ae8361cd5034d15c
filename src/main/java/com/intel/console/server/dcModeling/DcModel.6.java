package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.dcModel.BladeSearchReq;
import com.intel.console.server.bean.dcModel.CapacityInfo;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceStatusStatisticResponse;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.Group;
import com.intel.console.server.bean.dcModel.GroupListResponse;
import com.intel.console.server.bean.dcModel.IdProperty;
import com.intel.console.server.bean.dcModel.SubEntityListResponse;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.infrastructure.datamanagement.RecordComparator;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DcModel {

    public static DeviceStatusStatisticResponse tenantStatisticDeviceStatus(int selectedEntityId, int userId)
            throws ConsoleStubException {
        return tenantStatisticDeviceStatus(DeviceCacheManager.getCache().getDeviceIdMap(), selectedEntityId, userId);
    }

    public static Device[] getBladeList(BladeSearchReq searchReq) throws ConsoleStubException {
        return getBladeListInternal(-1, searchReq);
    }

    /**
     * Throws IllegalArgumentException if type is not an EntityType name. Groups without a NAME
     * property are left out, and the result is sorted by name.
     */
    public static GroupListResponse getGroupList(String type) throws ConsoleStubException {
        EntityType entityType = EntityType.valueOf(type);
        EntityDetailedInfo[] entityInfoArray = DcmStub.enumerateEntitiesWithDetails(-1, entityType);

        ArrayList<Group> groupList = new ArrayList<>(entityInfoArray.length);

        for (EntityDetailedInfo entityInfo : entityInfoArray) {
            Group group = new Group();
            group.setId(entityInfo.getEntityId());

            for (Property prop : entityInfo.getEntityProperty()) {
                // Identity comparison; this works because EntityProperty values are enum-like
                // constants.
                if (prop.getName() == EntityProperty.NAME) {
                    group.setName(prop.getValue());
                    group.setPath(getFullPath(group.getId()).pathString);
                    groupList.add(group);
                    break;
                }
            }
        }

        Method fieldAccessor = CriteriaObjHandler.getFieldAccessor(Group.class, "name");
        RecordComparator rc = new RecordComparator(fieldAccessor, true);
        Group[] ret = groupList.toArray(new Group[groupList.size()]);
        Arrays.sort(ret, rc);

        GroupListResponse response = new GroupListResponse();
        response.setGroupList(ret);
        return response;
    }

    public static EntityFullPath getFullPath(int id) {
        StringBuilder pathBuilder = new StringBuilder();
        List<Integer> entityPath = new LinkedList<>();
        List<String> entityNamePath = new LinkedList<>();
        String rackName = "";
        try {
            // Starts at the parent, so the entity's own name is never part of the path; the loop
            // ends once a parent id of zero or less is returned.
            for (int parentId = DcmStub.getPhysicalParent(id); parentId > 0; parentId
                    = DcmStub.getPhysicalParent(parentId)) {
                Property[] props = DcmStub.getEntityProperties(parentId);
                for (Property prop : props) {
                    if (prop.getName() == EntityProperty.NAME) {
                        // Each ancestor is prepended, so the string reads from the root down and
                        // always ends in " > ", e.g. "Room1 > RackA > ".
                        pathBuilder.insert(0, prop.getValue() + " > ");
                        // These two lists are filled nearest-parent first, the reverse of
                        // pathString's order.
                        entityNamePath.add(prop.getValue());
                        entityPath.add(parentId);

                        // Keeps the rack closest to the entity; once rackName is set, racks
                        // further up are ignored.
                        if(rackName.isEmpty()
                                && getPropertyValue(EntityProperty.ENTITY_TYPE, props).equals(EntityType.RACK.name()))
                            rackName = prop.getValue();
                        break;
                    }
                }
            }
        } catch (ConsoleStubException ignore) {
        }

        EntityFullPath entityFullPath = new EntityFullPath();

        entityFullPath.rackName = rackName;
        entityFullPath.pathString = pathBuilder.toString();
        entityFullPath.entityPath = entityPath.toArray(new Integer[entityPath.size()]);
        entityFullPath.entityNamePath = entityNamePath.toArray(new String[entityNamePath.size()]);

        return entityFullPath;
    }

    /**
     * Strips the entity's own name off the full path, leaving its parent chain, e.g. "Room1 >
     * RackA > Node3" becomes "Room1 > RackA". An entity with no named ancestor yields "".
     */
    public static String getEntityFullLocation(int id) {
        String entityFullPath = getEntityFullPath(id);
        if(entityFullPath.contains(" > ")){
            int last = entityFullPath.lastIndexOf(" > ");
            if(last > 0 && last < entityFullPath.length()){
                entityFullPath = entityFullPath.substring(0, last);
            }
        }else{
            entityFullPath = "";
        }
        return entityFullPath;
    }

    public static String[] getEntitysFullPath(int[] ids){
        String[] ret = new String[ids.length];
        for(int i =0 ;i < ids.length; i++){
            ret[i] = getEntityFullPath(ids[i]);
        }
        return ret;
    }

    /**
     * Unlike getFullPath, this starts with the entity itself and puts no trailing separator after
     * its own name, e.g. "Room1 > RackA > Node3". Stub failures end the walk and return the
     * partial path.
     */
    public static String getEntityFullPath(int id){
        StringBuilder pathBuilder = new StringBuilder();
        try {
            for (int parentId = id; parentId > 0; parentId
                    = DcmStub.getPhysicalParent(parentId)) {
                Property[] props = DcmStub.getEntityProperties(parentId);

                for (Property prop : props) {
                    if (prop.getName() == EntityProperty.NAME) {
                        if(id == parentId)
                            pathBuilder.insert(0, prop.getValue());
                        else pathBuilder.insert(0, prop.getValue() + " > ");
                        break;
                    }
                }
            }
        } catch (ConsoleStubException ignore) {
        }

        return pathBuilder.toString();
    }

    /**
     * Returns the value of the last matching property, or "" when none matches; callers rely on
     * the empty default instead of null.
     */
    public static String getPropertyValue(EntityProperty name, Property[] properties) {
        String value = "";
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
            }
        }
        return value;
    }

    /**
     * Same lookup as getPropertyValue, but returns null when the property is absent.
     */
    public static String getPropertyValueEx(EntityProperty name, Property[] properties) {
        String value = null;
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
            }
        }
        return value;
    }

    public static String getPropertyValueEx(EntityProperty name, List<Property> properties) {
        String value = null;
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
            }
        }
        return value;
    }

    /**
     * Parses customized info into {type, model}. Pairs are split on the two separator characters;
     * any part that does not split into exactly two pieces is skipped. Type defaults to
     * Unmanaged_server and model to null.
     */
    public static String[] getTypeModel(String customInfo) {
        String type = DeviceType.Unmanaged_server.name();
        String model = null;
        if (customInfo != null && !customInfo.trim().isEmpty()) {
            String[] parts = customInfo.split("⣿");
            for (String part : parts) {
                String[] nameValue = part.split("⠀");
                if (nameValue.length == 2) {
                    if (nameValue[0].equals(EntityProperty.DEVICE_TYPE.name())) {
                        type = nameValue[1];
                    } else if (nameValue[0].equals(EntityProperty.DEVICE_MODEL.name())) {
                        model = nameValue[1];
                    }
                }
            }
        }
        return new String[]{type, model};
    }

    /**
     * Orders digit strings by length first, then lexically, so "9" sorts before "10" without
     * parsing; leading zeros make "010" sort after "9". Both inputs must be non-null.
     */
    private static int compareNumberString(String num1, String num2) {
        if (num1.length() > num2.length()) {
            return 1;
        } else if (num1.length() < num2.length()) {
            return -1;
        } else {
            return num1.compareToIgnoreCase(num2);
        }
    }

    /**
     * Natural-order name comparison. Only when both names end in digits and their prefixes match
     * ignoring case are the numeric suffixes compared, so "Rack2" comes before "Rack10"; every
     * other pair falls back to case-insensitive string order.
     */
    private static int compareName(String name1, String name2) {
        String nameprefix1 = null;
        String nameprefix2 = null;

        String namesufix1 = null;
        String namesufix2 = null;

        // Matches the trailing run of digits only; a name with no trailing digits takes the plain
        // string comparison.
        Pattern pattern = Pattern.compile("\\d+$");
        Matcher matcher = pattern.matcher(name1);
        if (matcher.find()) {
            namesufix1 = matcher.group();
            nameprefix1 = name1.substring(0, name1.length() - namesufix1.length());

            matcher = pattern.matcher(name2);
            if (matcher.find()) {
                namesufix2 = matcher.group();
                nameprefix2 = name2.substring(0, name2.length() - namesufix2.length());

                if (nameprefix1.equalsIgnoreCase(nameprefix2)) {
                    return compareNumberString(namesufix1, namesufix2);
                } else {
                    return name1.compareToIgnoreCase(name2);
                }
            } else {
                return name1.compareToIgnoreCase(name2);
            }
        } else {
            return name1.compareToIgnoreCase(name2);
        }

    }

    /**
     * Sorts entities by name using the natural-order rule above; a null name would raise an
     * exception inside compareName.
     */
    private static class EntityComparator implements Comparator<Entity> {

        @Override
        public int compare(Entity entity1, Entity entity2) {
            String name1 = entity1.getName();
            String name2 = entity2.getName();
            return compareName(name1, name2);
        }
    }

    /**
     * Lists racks in the row that have room for the given entity: available derated power must be
     * at least the entity's DERATED_PWR, and contiguous space must be at least its DIMENSION
     * truncated to int, e.g. 2.7 becomes 2. Both properties must parse, or a NumberFormatException
     * is thrown.
     */
    public static SubEntityListResponse getFilteredRackList(int rowId, int entityId) throws ConsoleStubException {
        int entityDeratedPwr = Integer.parseInt(DcmStub.getEntityProperty(entityId, EntityProperty.DERATED_PWR));
        int entitySize = (int) Double.parseDouble(DcmStub.getEntityProperty(entityId, EntityProperty.DIMENSION));

        LinkedList<Entity> entityList = new LinkedList<>();

        try{
            GroupUtilizationEx[] groups =
                    DcmStub.aggregateGroupUtilizationBatch(rowId, EntityType.RACK, 0, true);

            for(int i =0; i < groups.length; i++){
                GroupUtilizationEx data = groups[i];
                if (data.getDeratedPowerAvailable() >= entityDeratedPwr
                        && data.getMaxContinuousSpaceAvailable() >= entitySize) {

                    Entity entity = new Entity();
                    entity.setId(data.getGroupId());
                    entity.setName(data.getName());

                    entity.setType(EntityType.RACK.name());

                    entityList.add(entity);
                }
            }
        }catch (ConsoleStubException e){
            AppLogger.error("fail to get aggrated group utilization data with " + e.getMessage());
        }

        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());

        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);
        return response;
    }


    /**
     * Builds display entries for the direct children of every parent id, merged into one
     * name-sorted array. Both a null prop and an unrecognised ENTITY_TYPE value throw
     * IllegalArgumentException from valueOf.
     */
    public static SubEntityListResponse enumerateDirectChildren(IdProperty[] parentIds) throws ConsoleStubException {
        LinkedList<Entity> entityList = new LinkedList<>();

        for (IdProperty id : parentIds) {
            EntityType type = null;
            if (id.getProp() != null) {
                type = EntityType.valueOf(id.getProp());
            }
            EntityDetailedInfoEx[] subEntityDetails = DcmStub.getSubEntityDetails(id.getId(), type, false, false);

            int length = subEntityDetails.length;
            for (int i = 0; i < length; i++) {
                EntityDetailedInfo entityInfo = subEntityDetails[i];

                Entity entity = new Entity();
                entity.setId(entityInfo.getEntityId());

                Property[] props = entityInfo.getEntityProperty();
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                entity.setConnector(getPropertyValue(EntityProperty.CONNECTOR_NAME, props));
                EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, props));

                setHealthCap(entity, props, entityType);
                String modelProperty = getPropertyValue(EntityProperty.DEVICE_MODEL, props);
                switch (entityType) {
                    case NODE:
                        entity.setEntityType("Device");

                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, props);

                        DeviceType dType = DeviceType.getEnumType(deviceType);
                        /*An "Unknown" type is resolved from the customized info.*/
                        entity.setModel(modelProperty);
                        if (dType == DeviceType.Unknown) {
                            String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                            try{
                                dType = DeviceType.getEnumType(typeAndModel[0]);
                            } catch(IllegalArgumentException e){
                                /*In case the type is still unknown*/
                                dType = DeviceType.Unknown;
                            }
                            //If entity doesn't have model, get model.
                            if(modelProperty == null || modelProperty.isBlank() || "Unknown".equals(modelProperty))
                                entity.setModel(typeAndModel[1]);
                        }

                        entity.setDeviceType(dType.getStrVal());
                        entity.setType(dType.toString());

                        break;
                    case ENCLOSURE:
                        entity.setEntityType("Physical Group");
                        entity.setType(entityType.name());
                        entity.setModel(modelProperty);
                        if(modelProperty == null || modelProperty.isBlank() || "Unknown".equals(modelProperty)) {
                            CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props), "⣿", "⠀");
                            entity.setModel(ci.GetValue("DEVICE_MODEL"));
                        }
                        break;
                    case LOGICAL_GROUP:
                        entity.setEntityType("Logical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        entity.setCustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        break;
                    case RACK:
                        CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        String rackType = ci.GetValue("rackType");
                        // Reference comparison; this skips the parse only when the same ""
                        // instance is returned, and a non-numeric value throws
                        // NumberFormatException.
                        if(rackType != ""){
                            entity.setRackType(Integer.parseInt(rackType));
                        }
                        // fall through
                    default:
                        entity.setEntityType("Physical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        break;
                }

                entityList.add(entity);
            }
        }

        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());

        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);
        return response;
    }

    /**
     * Tenant variant: for NODE it sets no device type and always takes the model straight from
     * DEVICE_MODEL, with no customized-info fallback. ENCLOSURE is handled by default, where the
     * device type is chosen by connector name.
     */
    public static SubEntityListResponse enumerateTenantDirectChildren(IdProperty[] parentIds) throws ConsoleStubException {
        LinkedList<Entity> entityList = new LinkedList<>();
        for (IdProperty id : parentIds) {
            EntityType type = null;
            if (id.getProp() != null) {
                type = EntityType.valueOf(id.getProp());
            }
            EntityDetailedInfoEx[] subEntityDetails = DcmStub.getSubEntityDetails(id.getId(), type, false, false);

            int length = subEntityDetails.length;
            for (int i = 0; i < length; i++) {
                EntityDetailedInfo entityInfo = subEntityDetails[i];

                Entity entity = new Entity();
                entity.setId(entityInfo.getEntityId());

                Property[] props = entityInfo.getEntityProperty();
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                entity.setConnector(getPropertyValue(EntityProperty.CONNECTOR_NAME, props));

                EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, props));

                setHealthCap(entity, props, entityType);
                switch (entityType) {
                    case NODE:
                        entity.setEntityType("Device");

                        String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, entityInfo.getEntityProperty());

                        DeviceType dType = DeviceType.getEnumType(deviceType);
                        /*An "Unknown" type is resolved from the customized info.*/
                        if (dType == DeviceType.Unknown) {

                            String[] typeAndModel = getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, entityInfo.getEntityProperty()));
                            try{
                                dType = DeviceType.getEnumType(typeAndModel[0]);
                            } catch(IllegalArgumentException e){
                                /*In case the type is still unknown*/
                                dType = DeviceType.Unknown;
                            }
                        }

                        entity.setType(dType.toString());

                        entity.setModel(getPropertyValue(EntityProperty.DEVICE_MODEL, entityInfo.getEntityProperty()));

                        break;
                    case LOGICAL_GROUP:
                        entity.setEntityType("Logical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        entity.setCustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        break;
                    case RACK:
                        CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
                        String rackType = ci.GetValue("rackType");
                        if(rackType != ""){
                            entity.setRackType(Integer.parseInt(rackType));
                        }
                        // fall through
                    default:
                        entity.setEntityType("Physical Group");
                        entity.setType(entityType.name());
                        entity.setModel("");
                        if(entityType == EntityType.ENCLOSURE) {
                            if("com.intel.dcm.plugin.DummyEnclosurePlugin".equalsIgnoreCase(entity.getConnector()))
                                entity.setDeviceType(DeviceType.Unmanaged_chassis.getStrVal());
                            else entity.setDeviceType(DeviceType.Chassis.getStrVal());
                        }
                        break;
                }
                entityList.add(entity);
            }
        }

        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());

        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);
        return response;
    }

    /**
     * Only NODE and ENCLOSURE get a health flag. It is true when the CAPABILITIES text contains
     * the health-monitoring description; other types leave the flag at its default.
     */
    private static void setHealthCap(Entity entity, Property[] props, EntityType entityType){
        switch (entityType) {
            case NODE:
            case ENCLOSURE:
                String capStr = getPropertyValue(EntityProperty.CAPABILITIES, props);
                entity.setHasHealthCap(capStr.contains(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY.getDescription()));
                break;
        }
    }

    /**
     * Returns only ids and names, gathered from all parents and sorted by name.
     */
    public static SubEntityListResponse resortEntityList(int[] parentIds) throws ConsoleStubException {
        LinkedList<Entity> entityList = new LinkedList<>();
        for (int id : parentIds) {
            EntityDetailedInfo[] entityInfoArray = DcmStub.enumerateEntitiesWithDetails(id, null);

            for (EntityDetailedInfo entityInfo : entityInfoArray) {
                Entity entity = new Entity();
                entity.setId(entityInfo.getEntityId());
                entity.setName(getPropertyValue(EntityProperty.NAME, entityInfo.getEntityProperty()));
                entityList.add(entity);
            }
        }

        Entity[] ret = entityList.toArray(new Entity[entityList.size()]);
        Arrays.sort(ret, new EntityComparator());

        SubEntityListResponse response = new SubEntityListResponse();
        response.setEntityList(ret);
        return response;
    }

    /**
     * Room count counts direct children only, while racks are counted recursively. The rack count
     * leaves out any rack that isCabinetPDU reports as a cabinet PDU, but the device count still
     * includes the devices under those racks.
     */
    public static CapacityInfo getCapacityInfo(int entityId) throws ConsoleStubException {
        CapacityInfo capacityInfo = new CapacityInfo();

        int[] ret = DcmStub.enumerateEntities(entityId, EntityType.ROOM);

        if (ret != null) {
            capacityInfo.setRoomCapacity(ret.length);
        }

        ret = DcmStub.enumerateEntitiesRecursively(entityId, EntityType.RACK);
        if (ret != null) {
            int rackNum = ret.length;
            for(int rack: ret) {
                if (isCabinetPDU(rack)) {
                    rackNum--;
                }
            }
            capacityInfo.setRackCapacity(rackNum);
        }

        int deviceCount = 0;
        // This second enumeration is not null-checked, unlike the one above.
        for (int rackId : DcmStub.enumerateEntitiesRecursively(entityId, EntityType.RACK)) {
            deviceCount += DcmStub.enumerateEntitiesRecursively(rackId, null).length;
        }
        capacityInfo.setServerCapacity(deviceCount);

        return capacityInfo;
    }
    /**
     * Cleanup is ordered so related records are removed before the entity itself. Each stage logs
     * its own failure and does not stop later stages, and a failure on one id does not stop the
     * rest.
     */
    public static void deleteDevices(int[] ids) {
        /*Delete related EPR Policy and EPR actions*/
        try {
            PolicyControl.deleteEPRPolicies(ids, false);
            DatabaseAccess.getInstance().deleteEPRActionInfo(ids);
        } catch (ConsoleDbException e) {
            AppLogger.error("fail to delete EPR Policy or EPR Actions with  "+ e.getMessage()) ;
        }
        catch (ConsoleStubException ee) {
            AppLogger.error("fail to delete EPR Policy or EPR Actions with  "+ ee.getMessage()) ;
        }

        /* Delete Disk info when device is removed */
        try {
            SmartMonitorManager.getInstance().deleteDisks(ids);
        } catch (ConsoleDbException e) {
            AppLogger.error("fail to delete disks with  "+ e.getMessage()) ;
        }

        try{
            DatabaseAccess.getInstance().removeSelectedEntity(ids);
        }catch (ConsoleDbException e){
            AppLogger.error("failed to remove selected entities with exception:" +e.getMessage());
        }

        boolean hasEnclosure = false;
        for (int id : ids) {
            try {
                String entityType = DcmStub.getEntityProperty(id, EntityProperty.ENTITY_TYPE);
                boolean isEnclosure = EntityType.ENCLOSURE.toString().equalsIgnoreCase(entityType);
                hasEnclosure |= isEnclosure;
                String deviceType = DcmStub.getEntityProperty(id, EntityProperty.DEVICE_TYPE);
                // The PDU's rack estimator is reset while the parent link still exists, which is
                // before removeEntity.
                if (DeviceType.PDU.getStrVal().equals(deviceType)) {
                    int rackId = DcmStub.getPhysicalParent(id);
                    if (rackId > 0) {
                        // reset the PDU Power Estimator
                        removePDUPwrEstimator(rackId, id);
                    }
                }

                /* only a non-enclosure entity with a physical parent is removed from the licensed devices */
                if (!isEnclosure && DcmStub.getPhysicalParent(id) > 0) {
                    removeLicensedDevice(id);
                }

                EventReqHandler.removeEventsAckByEntityId(id);
                DcmStub.removeEntity(id, true);

                // Marked once per successfully removed id; ids that fail to delete leave the cache
                // untouched.
                DeviceCacheManager.markCacheDirty();
            } catch (ConsoleStubException e) {
                AppLogger.error("fail to delete device " + id + ", "+ e.getMessage()) ;
            }
        }

        // Enclosures skip per-device license removal, so one refresh covers every enclosure
        // deleted, even if its removal failed.
        if (hasEnclosure) {
            LicenseManager.refreshLicensedDevice();
        }
    }
}
