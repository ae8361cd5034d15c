package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.EntityCapabilityInfo;
import com.intel.console.server.bean.dcModel.OutletStatus;
import com.intel.console.server.bean.dcModel.OutletStatusOnPDU;
import com.intel.console.server.bean.dcModel.SSDDetailData;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.EntityDiscoverInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DcModel {

    public static final DecimalFormat customAttrNumberFormat = new DecimalFormat("#.##########");

    public static boolean isCabinetPDU(int entityId) {
        try{
            String type = DcmStub.getEntityProperty(entityId, EntityProperty.ENTITY_TYPE);
            if(!type.equalsIgnoreCase(EntityType.RACK.name()))
                return false;
            CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(entityId, EntityProperty.CUSTOMIZED_INFO));
            String rackTypeString = ci.GetValue("rackType");
            // An empty rackType counts as 0, meaning not a cabinet PDU. A non-numeric value throws
            // NumberFormatException, which this catch clause does not handle.
            int rackTypeValue = rackTypeString != "" ? Integer.parseInt(rackTypeString) : 0;
            // Only rackType 1 marks a rack as a cabinet PDU.
            if(rackTypeValue == 1)
                return true;
            else
                return false;
        }
        catch(ConsoleStubException e){
            AppLogger.error("Try to check cabinet pdu with exception:" + e.getMessage());
            return false;
        }
    }

    public static boolean isCabinetPDU(Property[] props){
        try {
            EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, props));
            if(entityType != EntityType.RACK)
                return false;

            CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
            String rackTypeString = ci.GetValue("rackType");
            int rackTypeValue = rackTypeString != "" ? Integer.parseInt(rackTypeString) : 0;
            if(rackTypeValue == 1)
                return true;
            else
                return false;
        }
        catch(Exception e){
            AppLogger.error("Try to check cabinet pdu with exception:" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns 0 when slotOrder is missing or not an integer.
     */
    public static int getRackSlotOrder(Property[] props) {
        try {
            CustomizedInfo ci = new CustomizedInfo(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
            String slotOrderStr = ci.GetValue("slotOrder");
            return Integer.parseInt(slotOrderStr);
        } catch (Exception e) {
            AppLogger.trace("Try to parse with slot order string with exception:" + e.getMessage());
            return 0;
        }
    }

    public static EntityCapabilityInfo getEntityCapabilityInfo(int entityId) throws ConsoleStubException, ConsoleDbException {
        EntityCapabilityInfo ret = new EntityCapabilityInfo();
        Property[] entityProp = DcmStub.getEntityProperties(entityId);
        EntityType entityType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, entityProp));
        boolean isCabinetPDU = isCabinetPDU(entityProp);
        if (entityType == EntityType.NODE) {
            String nodeCapability = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
            //check the humidity capability
            if(containsHumidityCap(nodeCapability)){
                ret.setHasHumidity(true);
            }

            //set inventory info capability
            ret.setHasInventoryCap(containsInventoryCap(nodeCapability));

            //set cups capability
            ret.setHasCUPsCap(containsCUPSCap(nodeCapability));

            //set health capability
            ret.setHasHealthCap(containsHealthCap(nodeCapability));

            // set sel log fetching capability
            ret.setHasSELLogFetchingCap(containsSELLogFetchingCap(nodeCapability));

            // If no CUPS capability is reported, it is still enabled when the last hour of
            // CPU_UTIL trending data holds any non-negative point. Negative values mean no data.
            if (!ret.isHasCUPSCap()) {
                // no CUPS monitoring capability reported: enable it if CPU utilization data is available
                GetTrendingDataRequestData request = new GetTrendingDataRequestData();
                request.setEntityId(entityId);
                request.setIsPower(false);
                request.setTimeType("1hour");
                request.setTimePage(1);

                request.setDataTypes(new String[]{"CPU_UTIL"});
                GetTrendingDataResponseData resp = DataAccess.getTrendingData(request);
                // Assumes the response holds at least one data series, since only index 0 is read.
                for(int i = 0; i< resp.getDatas()[0].getPtDatas().length; i++){
                    if(resp.getDatas()[0].getPtDatas()[i].getValue64() >= 0){
                        ret.setHasCUPsCap(true);
                        break;
                    }
                }
            }

        } else {
            // For non-node entities, humidity is true if any node found under the entity, at any
            // depth, reports it.
            if (entityType == EntityType.ENCLOSURE) {
                String chassisCapability = getPropertyValue(EntityProperty.CAPABILITIES, entityProp);
                ret.setHasHealthCap(containsHealthCap(chassisCapability));
                ret.setHasInventoryCap(containsInventoryCap(chassisCapability));
            }

            EntityDetailedInfo[] entitiesInfo = DcmStub.enumerateEntitiesWithDetailsRecursively(entityId, EntityType.NODE);
            for (EntityDetailedInfo detailInfo : entitiesInfo) {
                Property[] nodeProp = detailInfo.getEntityProperty();
                String nodeCapability = getPropertyValue(EntityProperty.CAPABILITIES, nodeProp);
                //check the humidity capability
                if(containsHumidityCap(nodeCapability)){
                    ret.setHasHumidity(true);
                }
            }
        }

        //check the if it contains smart data
        if (SmartMonitorManager.getInstance().getLatestSmartData(entityId) != null) {
            ret.setHasSmartCap(true);
        }

        try {
            // A cabinet PDU is modeled as a rack but gets no rack view. Nodes and enclosures get
            // one only if some ancestor is a rack.
            if (entityType == EntityType.RACK && !isCabinetPDU) {
                ret.setHasVisualRackCap(true);
            } else if (entityType == EntityType.NODE || entityType == EntityType.ENCLOSURE) {
                int parentRackId = getParentRack(entityId);
                if (parentRackId > 0) {
                    ret.setHasVisualRackCap(true);
                }
            }
        } catch (Exception e) {
            AppLogger.warn("Failed to set visual rack capability:" + e.getMessage());
        }
        return ret;
    }

    /**
     * Get ancestor rack of the input entity ID. If not found or problem occurs, return -1.
     * @param entityId
     *          Id of target entity we want to get ancestor rack of.
     * @return  ID of matched parent rack. Otherwise, return -1.
     */
    private static int getParentRack(int entityId) {
        try {
            int parentId = entityId;
            // Walks up the physical parents starting from the entity itself, and stops when a
            // parent id is not positive.
            do {
                Property[] parentProp = DcmStub.getEntityProperties(parentId);
                EntityType parentType = EntityType.valueOf(getPropertyValue(EntityProperty.ENTITY_TYPE, parentProp));
                if (parentType == EntityType.RACK) {
                    return parentId;
                }
                parentId = DcmStub.getPhysicalParent(parentId);
            } while (parentId > 0);
        } catch (ConsoleStubException e) {
            AppLogger.warn("getParentRack:" + e.getMessage());
        }
        return -1;
    }

    /**
     * Check if the input capability string contains a Humidity capability.
     */
    private static boolean containsHumidityCap(String capString) throws ConsoleStubException {
        // Capabilities are a ";"-separated list matched whole and ignoring case, so surrounding
        // spaces prevent a match.
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase("Humidity monitoring")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the input capability string contains a inventory info capability.
     */
    public static boolean containsInventoryCap(String capString) throws ConsoleStubException {
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            // CPU telemetry also counts as inventory capability.
            if (cap.equalsIgnoreCase("Inventory information monitoring") ||
                    cap.equalsIgnoreCase("CPU telemetry")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the input capability string contains a CUPS capability.
     */
    private static boolean containsCUPSCap(String capString) throws ConsoleStubException {
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase("CUPS monitoring")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the input capability string contains sel log fetching capability.
     */
    private static boolean containsSELLogFetchingCap(String capString) throws ConsoleStubException {
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase("Sel log fetching")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the input capability string contains the Node health capability.
     */
    public static boolean containsHealthCap(String capString) {
        String[] capabilities = capString.split(";");
        for (String cap : capabilities) {
            if (cap.equalsIgnoreCase(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY.getDescription())) {
                return true;
            }
        }
        return false;
    }

    public static SSDDetailData[] getSmartData(int id) {
        return SmartMonitorManager.getInstance().getLatestSSDData(id);
    }

    public static JobResponse sortAndPageDevicesByCustomField(Device[] devices, CriteriaDescriptor cd) throws ConsoleIllegalArgumentException, ConsoleStubException {
        Device[] allDevices = null;
        SortDescriptor[] sortFields = cd.getSortObj();
        // With no sort field the devices are paged in their given order.
        if (sortFields.length > 0) {
            String field = sortFields[0].getField();
            // Custom attribute fields are marked by a trailing "*", which is stripped before
            // looking up the definition by name, ignoring case.
            if (!field.endsWith("*")) {
                throw new ConsoleIllegalArgumentException("not custom attribute", -1);
            }
            CustomAttributeDef[] allFields = DcmStub.enumerateCustomAttributes(true);
            String pureField = field.substring(0, field.lastIndexOf("*"));
            CustomAttributeDef fieldDef = getCustomizedFieldDef(pureField, allFields);
            if (fieldDef == null) {
                throw new ConsoleIllegalArgumentException("not custom attribute", -1);
            }
            allDevices = Arrays.stream(devices).
                    sorted((d1, d2) -> {
                        int order = compareCustomizedFields(d1, d2, fieldDef);
                        // Order 1 means ascending; any other value reverses the comparison.
                        return (sortFields[0].getOrder() == 1) ? order : -order;
                    }).toArray(Device[]::new);
        }
        if(allDevices == null){
            allDevices = devices;
        }
        PaginationDescriptor pd = cd.getPaginationObj();
        JobResponse jobResponse = writeDevices2Response(allDevices, pd);
        return jobResponse;
    }

    private static CustomAttributeDef getCustomizedFieldDef(String name, CustomAttributeDef[] allFields) throws ConsoleStubException {
        for (CustomAttributeDef fieldDef : allFields) {
            if (fieldDef.getName().equalsIgnoreCase(name)) {
                return fieldDef;
            }
        }
        return null;
    }

    /**
     * Comparator over one custom attribute. A device without a custom value map or without a value
     * for this attribute compares as smaller, and d1 is checked before d2, so two devices that
     * both lack a value each compare smaller than the other. Values are keyed by the attribute id
     * written as a decimal string.
     */
    private static int compareCustomizedFields(Device d1, Device d2, CustomAttributeDef fieldDef) {
        Map<String, String> fieldValues = d1.getCustomValues();
        if (fieldValues == null) {
            return -1;
        }
        String fieldValue1 = fieldValues.get("" + fieldDef.getId());
        if (fieldValue1 == null) {
            return -1;
        }
        fieldValues = d2.getCustomValues();
        if (fieldValues == null) {
            return 1;
        }
        String fieldValue2 = fieldValues.get("" + fieldDef.getId());
        if (fieldValue2 == null) {
            return 1;
        }
        // A new format is made per call because SimpleDateFormat keeps mutable state and the
        // comparator may run many times.
        SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        switch (fieldDef.getType()) {
            case Date:
                Date date1;
                try {
                    date1 = customAttrDateFormat.parse(fieldValue1);
                } catch (ParseException e) {
                    // An unparseable first date sorts before the other device, and an unparseable
                    // second date after it.
                    return -1;
                }
                Date date2;
                try {
                    date2 = customAttrDateFormat.parse(fieldValue2);
                } catch (ParseException e) {
                    return 1;
                }
                if (date1 == null || date2 == null) {
                    return -1;
                }
                return date1.compareTo(date2);
            case Number:
                // Number values are parsed with no try block, so a non-numeric value throws
                // NumberFormatException out of the sort.
                double dValue1 = Double.parseDouble(fieldValue1);
                double dValue2 = Double.parseDouble(fieldValue2);
                return (dValue1>dValue2) ? 1 : (dValue1 == dValue2) ? 0 : -1;
            default:
                // Text and other types use case-sensitive lexical order.
                return fieldValue1.compareTo(fieldValue2);
        }
    }

    /**
     * Turns a request string into the stored type: a Date, a Double, or the string itself. An
     * empty number string becomes null, but an empty date string throws ParseException.
     */
    private static Object covertValueByCustomAttributeType(CustomAttributeType type, String value) throws ParseException {
        switch (type) {
            case Date:
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
            case Number:
                if (!value.isEmpty()) {
                    return Double.parseDouble(value);
                } else {
                    return null;
                }
            default:
                return value;
        }
    }

    /**
     * Reverse of covertValueByCustomAttributeType. Numbers are written with up to ten fraction
     * digits and no grouping, e.g. 2.5 becomes "2.5" and 3.0 becomes "3".
     */
    private static String customAttributesToString(CustomAttributeType type, Object value) throws ParseException {
        switch (type) {
            case Date:
                return new SimpleDateFormat("yyyy-MM-dd").format((Date)value);
            case Number:
                if (value != null) {
                    return customAttrNumberFormat.format(value);
                } else {
                    return null;
                }
            default:
                return value.toString();
        }
    }

    private static CustomAttributeDef getCustomAttributeDefById(int id, CustomAttributeDef[] allFields) {
        for (CustomAttributeDef fieldDef : allFields) {
            if (fieldDef.getId() == id) {
                return fieldDef;
            }
        }
        return null;
    }

    /**
     * Keys are attribute ids written as decimal strings. A key that is not an integer throws
     * NumberFormatException, and ids with no matching definition are dropped.
     */
    public static Map<Integer, Object> convertCusomAttributesFromReq(Map<String, String> customAttributesFromReq) throws ConsoleStubException {
        Map<Integer, Object> resultMap = new HashMap<>();
        CustomAttributeDef[] allFields = DcmStub.enumerateCustomAttributes(true);
        if (customAttributesFromReq != null && !customAttributesFromReq.isEmpty()) {
            for (String idString : customAttributesFromReq.keySet()) {
                Integer id = Integer.valueOf(idString);
                CustomAttributeDef def = getCustomAttributeDefById(id, allFields);
                Object value = customAttributesFromReq.get(id.toString());
                if (def != null) {
                    Object v;
                    try {
                        // Both a null value and the literal text "null" are stored as a null
                        // value. An unparseable value is also stored as null rather than failing
                        // the whole request.
                        v = (value != null && !"null".equals(value.toString())) ? covertValueByCustomAttributeType(def.getType(), value.toString()) : null;
                    } catch (ParseException e) {
                        v = null;
                    }
                    resultMap.put(id, v);
                }
            }
        }
        return resultMap;
    }

    private static Map<String, String> convertCusomAttributeFromDcmStub(Map<Integer, Object> customAttributesFromDcmStub) throws ConsoleStubException {
        Map<String, String> resultMap = new HashMap<>();
        CustomAttributeDef[] allFields = DcmStub.enumerateCustomAttributes(true);
        if (customAttributesFromDcmStub != null && !customAttributesFromDcmStub.isEmpty()) {
            for (Integer id : customAttributesFromDcmStub.keySet()) {
                CustomAttributeDef def = getCustomAttributeDefById(id, allFields);
                // Attributes with a null value or no definition are left out of the result, not
                // mapped to null.
                if (def != null && customAttributesFromDcmStub.get(id) != null) {
                    String v;
                    try {
                        v = customAttributesToString(def.getType(), customAttributesFromDcmStub.get(id));
                    } catch (ParseException e) {
                        v = null;
                    }
                    resultMap.put(id.toString(), v);
                }
            }
        }
        return resultMap;
    }

    public static JobResponse sortAndPageDevicesByTenantUser(Device[] devices, CriteriaDescriptor cd) throws ConsoleException {
        Device[] allDevices = null;
        SortDescriptor[] sortFields = cd.getSortObj();
        if (sortFields.length > 0) {
            String field = sortFields[0].getField();
            // Only the "tenantId" field is accepted here; any other sort field is rejected.
            if (!field.equals("tenantId")) {
                throw new ConsoleIllegalArgumentException("NO tenant_sorting_field found", -1);
            }
            UserInfo[] users = UserMgmtHandler.getUsers();
            Map<Integer, String> userMap = new HashMap<>();
            for (UserInfo user : users) {
                // type 4: tenant users
                if (user.getType() == 4) {
                    userMap.put(user.getId(), user.getName());
                }
            }
            allDevices = Arrays.stream(devices).
                    sorted((d1, d2) -> {
                        int order = compareTenantUserField(d1, d2, userMap);
                        // Order 1 means ascending; any other value reverses the comparison.
                        return (sortFields[0].getOrder() == 1) ? order : -order;
                    }).toArray(Device[]::new);
        }
        if (allDevices == null) {
            allDevices = devices;
        }
        PaginationDescriptor pd = cd.getPaginationObj();
        JobResponse jobResponse = writeDevices2Response(allDevices, pd);
        return jobResponse;
    }

    /**
     * Comparator by tenant user name. A negative tenant id, or an id not among the tenant users,
     * compares as smaller, with d1 checked before d2.
     */
    private static int compareTenantUserField(Device d1, Device d2, Map<Integer, String> userMap) {
        int tentantId1 = d1.getTenantId();
        if (tentantId1 < 0) {
            return -1;
        }
        int tenantId2 = d2.getTenantId();
        if (tenantId2 < 0) {
            return 1;
        }
        String tenantUserName1 = userMap.get(tentantId1);
        if (tenantUserName1 == null) {
            return -1;
        }
        String tenantUserName2 = userMap.get(tenantId2);
        if (tenantUserName2 == null) {
            return 1;
        }
        return tenantUserName1.compareTo(tenantUserName2);
    }

    private static JobResponse writeDevices2Response(Device[] allDevices, PaginationDescriptor pd) throws ConsoleIllegalArgumentException {
        // Pages are zero-based; a negative page or a page size of zero or less is rejected before
        // any division by itemsPerPage.
        int currentPage = pd.getCurrentPage();
        int itemsPerPage = pd.getRowCountPerPage();
        if (currentPage < 0 || itemsPerPage <= 0) {
            throw new ConsoleIllegalArgumentException("invalid pagination parameter", -1);
        }
        // Ceiling division, e.g. 25 devices at 10 per page gives 2 full pages plus a remainder, so
        // 3 pages.
        int totalPageCount = allDevices.length / itemsPerPage;
        if (allDevices.length % itemsPerPage != 0) {
            totalPageCount++;
        }
        // A page past the end is clamped to the last page, e.g. page 7 of 3 pages becomes page 2.
        // With no devices the page is left as requested and the result is empty.
        if (currentPage >= totalPageCount && totalPageCount > 0) {
            currentPage = totalPageCount - 1;
        }
        LinkedList<Device> ret = new LinkedList<>();
        int start = currentPage * itemsPerPage;
        // Stops at the array end, so the last page may hold fewer than itemsPerPage devices.
        for (int i = start; i < start + itemsPerPage && i < allDevices.length; i++) {
            ret.add(allDevices[i]);
        }
        JobResponse jobResponse = new JobResponse();
        CriteriaDescriptor crDes = new CriteriaDescriptor();
        PaginationDescriptor rPgDes = new PaginationDescriptor();
        rPgDes.setRowCountPerPage(itemsPerPage);
        rPgDes.setCurrentPage(currentPage);
        // The total is the count before paging, so callers can compute the page count themselves.
        rPgDes.setTotalItemsCount(allDevices.length);
        crDes.setPaginationObj(rPgDes);
        jobResponse.setCriteriaObj(crDes);
        jobResponse.setResponseObj(ret.toArray(new Device[ret.size()]));
        return jobResponse;
    }

    /**
     * Each licensed device counts as one. Exempt processors are not counted.
     */
    public static void addLicensedDevice(EntityDiscoverInfo entityDiscoverInfo) throws ConsoleInvalidLicenseException {
        if (isLicenseExempt(entityDiscoverInfo.getProcessorType())) {
            return;
        }
        LicenseManager.addLicensedDevice(1);
    }

    public static boolean addLicensedDevice(int deviceId) throws ConsoleInvalidLicenseException,ConsoleStubException {
        if(!needLicense(deviceId)){
            return false;
        }
        LicenseManager.addLicensedDevice(1);
        return true;
    }

    /**
     * Unmanaged devices never take a license, and the return value tells whether one was taken.
     */
    public static boolean addLicensedDevice(boolean isUnmanaged, String processorType) throws ConsoleInvalidLicenseException,ConsoleStubException {
        if(isUnmanaged){
            return false;
        }
        if (isLicenseExempt(processorType)) {
            return false;
        }
        LicenseManager.addLicensedDevice(1);
        return true;
    }

    public static void removeLicensedDevice(int deviceId) throws ConsoleStubException {
        if(!needLicense(deviceId)){
            return;
        }
        LicenseManager.removeLicensedDevice(1);
    }

    /**
     * Removes count licenses without checking any device, so the caller must pass only devices
     * that were counted.
     */
    public static void removeLicensedDeviceCount(int count) throws ConsoleStubException {
        LicenseManager.removeLicensedDevice(count);
    }

    /**
     * Dummy-connector devices need no license. If the processor type cannot be read, a license is
     * required.
     */
    public static boolean needLicense(int deviceId) throws ConsoleStubException {
        String connector = DcmStub.getEntityProperty(deviceId, EntityProperty.CONNECTOR_NAME);
        if(connector != null && !connector.isEmpty() &&
                connector.toLowerCase().startsWith("com.intel.dcm.plugin.dummy")){
            return false;
        }
        try {
            String processorType = DcmStub.getEntityProperty(deviceId, EntityProperty.MGMT_PROCESSOR_TYPE);
            if (!isLicenseExempt(processorType)) {
                return true;
            }
        }catch(ConsoleStubException e){
            // processor type property not available: the device still needs a license
            return true;
        }
        return false;
    }

    private static boolean isLicenseExempt(String processorType){
        // Any processor type containing "RMM4", or exactly "Intel OpenBMC", is exempt. A null type
        // is never exempt.
        return processorType != null &&
                ( processorType.contains("RMM4") || processorType.equals("Intel OpenBMC") );
    }

    public static void setOutletStatusOnPDU(OutletStatusOnPDU reqData, String user) throws ConsoleStubException {
        int pduId = reqData.getPduId();
        String[] states = DcmStub.getOutletState(pduId);
        OutletStatus[] outlets = reqData.getOutlet();
        Map<Integer, Integer> outId2Status = new HashMap<>();
        if(outlets!=null) {
            for (OutletStatus os : outlets) {
                // If an outlet id is repeated, the first requested status wins.
                outId2Status.putIfAbsent(os.getOutletId(), os.getStatusId());
            }
        }
        // Outlet ids are one-based: state index pos is outlet pos + 1. Status -1 turns an outlet
        // off and 1 turns it on, and only outlets whose current state differs are switched and
        // logged.
        for (int pos = 0; pos < states.length; pos++) {
            if ("on".equalsIgnoreCase(states[pos]) && outId2Status.containsKey(pos + 1) && outId2Status.get(pos + 1) == -1) {
                DcmStub.powerOffOutlet(pduId, pos + 1);
                ActionLogger.logActionWithOutletInfo(user, "power off outlet", reqData.getPduId(), pos + 1);
            } else if ("off".equalsIgnoreCase(states[pos]) && outId2Status.containsKey(pos + 1) && outId2Status.get(pos + 1) == 1) {
                DcmStub.powerOnOutlet(pduId, pos + 1);
                ActionLogger.logActionWithOutletInfo(user, "power on outlet", reqData.getPduId(), pos + 1);
            }
        }
    }
}
