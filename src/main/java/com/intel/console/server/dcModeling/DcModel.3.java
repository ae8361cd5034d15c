package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceCustomSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.firmwareAnalysis.FirmwareAnalysis;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfoEx;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class DcModel {

    private static boolean filterByCustomAttr(Device device, DeviceSearchReqEx req) {
        Map<String, String> customAttr = device.getCustomValues();
        int warrantyCond = req.getWarrantyDays();

        if (warrantyCond >= 0) {
            // 4 is warranty date attribute ID
            int customAttrId = 4;

            if (customAttr == null || customAttr.size() == 0) {
                // no custom attributes for the device
                return false;
            }

            String warraty = customAttr.get("" + customAttrId);
            if (warraty == null) {
                // no warranty attribute set
                return false;
            }

            Calendar current = Calendar.getInstance();
            current.setTime(new Date());
            current.add(Calendar.DAY_OF_YEAR, warrantyCond);

            try {
                Date warrayDate = (new SimpleDateFormat("yyyy-MM-dd")).parse(warraty);
                if (warrayDate == null) {
                    return false;
                } else if (warrayDate != null && warrayDate.after(current.getTime())) {
                    return false;
                }
            } catch (ParseException ex) {
                // Warranty date value in device custom attribute is incorrect
                AppLogger.warn(ex);
                return false;
            }
        }

        String vendorEmailCond = req.getVendorEmail();
        if (vendorEmailCond != null && !vendorEmailCond.isEmpty()) {
            int vendorEmailAttrId = -1;
            try {
                vendorEmailAttrId = CustomAttributeHandler.getVendorEmailAttrId();
            } catch (ConsoleStubException ex) {
                // ignore stub exception
            }

            if (vendorEmailAttrId >= 0) {
                if (customAttr == null || customAttr.size() == 0) {
                    // no custom attributes for the device
                    return false;
                }

                String vendorEmail = customAttr.get("" + vendorEmailAttrId);
                if (vendorEmail == null) {
                    // no vendor email attribute set
                    return false;
                }

                String[] vendorEmailCandiates = vendorEmailCond.split(";");
                boolean emailMatched = false;
                for (String vendorEmailCandiate : vendorEmailCandiates) {
                    if (vendorEmail.indexOf(vendorEmailCandiate) != -1) {
                        emailMatched = true;
                        break;
                    }
                }

                if (!emailMatched) {
                    return false;
                }
            }
        }

        DeviceCustomSearchReq[] conditions = req.getCustomConditions();
        if (conditions == null || conditions.length == 0) {
            return true;
        }

        for (DeviceCustomSearchReq condition : conditions) {
            if ("Text".equalsIgnoreCase(condition.getType())) {
                if (condition.getValue() != null) {
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        if (! "<>".equals(condition.getSelectedOperator())) {
                            return false;
                        }
                    }
                    else {
                        if (condition.getSelectedOperator().equalsIgnoreCase("=")) {
                            if (! textValue.toLowerCase().contains(condition.getValue().toLowerCase())) {
                                return false;
                            }
                        }
                        else {
                            if (textValue.toLowerCase().contains(condition.getValue().toLowerCase())) {
                                return false;
                            }
                        }
                    }
                }
            }
            else if ("Number".equalsIgnoreCase(condition.getType())) {
                if (condition.getValue() != null && condition.getSelectedOperator() != null) {
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        if (! "<>".equals(condition.getSelectedOperator())) {
                            return false;
                        }
                    }
                    else {
                        double searchValue = Double.parseDouble(condition.getValue());
                        double deviceValue = Double.parseDouble(textValue);
                        if ("=".equals(condition.getSelectedOperator())) {
                            if (searchValue != deviceValue) {
                                return false;
                            }
                        }
                        else if (">".equals(condition.getSelectedOperator())) {
                            if (deviceValue <= searchValue) {
                                return false;
                            }
                        }
                        else if ("<".equals(condition.getSelectedOperator())) {
                            if (deviceValue >= searchValue) {
                                return false;
                            }
                        }
                        else if (">=".equals(condition.getSelectedOperator())) {
                            if (deviceValue < searchValue) {
                                return false;
                            }
                        }
                        else if ("<=".equals(condition.getSelectedOperator())) {
                            if (deviceValue > searchValue) {
                                return false;
                            }
                        }
                        else if ("<>".equals(condition.getSelectedOperator())) {
                            if (deviceValue == searchValue) {
                                return false;
                            }
                        }
                    }
                }
            }
            else if ("Date".equalsIgnoreCase(condition.getType())) {
                SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");

                if (condition.isStartSelected() == false && condition.getStart() != null) {
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        if (! "<>".equals(condition.getSelectedOperator())) {
                            return false;
                        }
                        continue;
                    }
                    else {
                        try {
                            Date deviceValueD = customAttrDateFormat.parse(textValue);
                            if (deviceValueD == null) {
                                return false;
                            }
                            Date searchValueD = condition.getStart();
                            long searchValue = searchValueD.getTime();
                            long deviceValue = deviceValueD.getTime();

                            if ("=".equals(condition.getSelectedOperator())) {
                                if (searchValue != deviceValue) {
                                    return false;
                                }
                            }
                            else if (">".equals(condition.getSelectedOperator())) {
                                if (deviceValue <= searchValue) {
                                    return false;
                                }
                            }
                            else if ("<".equals(condition.getSelectedOperator())) {
                                if (deviceValue >= searchValue) {
                                    return false;
                                }
                            }
                            else if (">=".equals(condition.getSelectedOperator())) {
                                if (deviceValue < searchValue) {
                                    return false;
                                }
                            }
                            else if ("<=".equals(condition.getSelectedOperator())) {
                                if (deviceValue > searchValue) {
                                    return false;
                                }
                            }
                            else if ("<>".equals(condition.getSelectedOperator())) {
                                if (deviceValue == searchValue) {
                                    return false;
                                }
                            }
                        } catch (ParseException ex) {
                            // Date value in device custom attribute is incorrect
                            AppLogger.warn(ex);
                            return false;
                        }
                    }
                }

                if (condition.isStartSelected() && condition.getStart() != null) {
                    // search for devices whose date is not before start time
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        return false;
                    }

                    try {
                        Date deviceValue = customAttrDateFormat.parse(textValue);
                        if (deviceValue == null) {
                            return false;
                        }
                        else {
                            if (deviceValue.before(condition.getStart())) {
                                return false;
                            }
                        }
                    } catch (ParseException ex) {
                        // Date value in device custom attribute is incorrect
                        AppLogger.warn(ex);
                        return false;
                    }
                }

                if (condition.isEndSelected() && condition.getEnd() != null) {
                    // search for devices whose date is not after end time
                    String textValue = customAttr.get("" + condition.getAttrId());
                    if (textValue == null) {
                        return false;
                    }

                    try {
                        Date deviceValue = customAttrDateFormat.parse(textValue);
                        if (deviceValue == null) {
                            return false;
                        }
                        else {
                            if (deviceValue.after(condition.getEnd())) {
                                return false;
                            }
                        }
                    } catch (ParseException ex) {
                        // Date value in device custom attribute is incorrect
                        AppLogger.warn(ex);
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     *  Get devices or rack devices under designated parent group.
     * @param excludeDevicesInGroup devices of this group are left out of the result
     * @param groupId parent group to search from
     * @param direct if true, only direct child group is searched
     * @param getRack get rack device or not
     * @param getPath get the full path in the result or not
     * @return search result
     */
    private static Device[] getDevicesInternalSimple(int excludeDevicesInGroup, int groupId, boolean direct, boolean getRack,
            boolean getPath) throws ConsoleStubException {
        return getDevicesInternalSimple(excludeDevicesInGroup, groupId, direct, getRack, getPath, true, true);
    }

    /**
     *  Get devices or rack devices under designated parent group.
     * @param excludeDevicesInGroup devices of this group are left out of the result
     * @param groupId parent group to search from
     * @param direct if true, only direct child group is searched
     * @param getRack get rack device or not
     * @param getPath get the full path in the result or not
     * @param getLatestDataTime if true, the latest data time of each device is queried
     * @param getInventory if true, inventory data is queried
     * @return search result
     */
    static Device[] getDevicesInternalSimple(int excludeDevicesInGroup, int groupId, boolean direct, boolean getRack,
            boolean getPath, boolean getLatestDataTime, boolean getInventory) throws ConsoleStubException {
        ArrayList<Device> deviceList = new ArrayList<>();
        EntityDetailedInfoEx[] unitNodes, chassisNodes;

        AppLogger.debug("Enter getDevicesInternalSimple, calling getSubEntityDetails...");

        if (direct) {
            unitNodes = DcmStub.getSubEntityDetails(groupId, EntityType.NODE, getRack, getPath);
        }
        else {
            unitNodes = DcmStub.getSubEntityDetailsRecursively(groupId, EntityType.NODE, getRack, getPath);
        }

        for (EntityDetailedInfoEx info : unitNodes) {
            Property[] props = info.getEntityProperty();
            props = DiscoverInfoCustomizer.applyDiscoveredProperties(props);
            info.setEntityProperty(props);
        }

        AppLogger.debug("getSubEntityDetails for Node returned.");

        int[] entityIds = Arrays.stream(unitNodes).mapToInt(aEDI -> aEDI.getEntityId()).toArray();

        if (direct) {
            chassisNodes = DcmStub.getSubEntityDetails(groupId, EntityType.ENCLOSURE, getRack, getPath);
        }
        else {
            chassisNodes = DcmStub.getSubEntityDetailsRecursively(groupId, EntityType.ENCLOSURE, getRack, getPath);
        }

        for (EntityDetailedInfoEx info : chassisNodes) {
            Property[] props = info.getEntityProperty();
            props = DiscoverInfoCustomizer.applyDiscoveredProperties(props);
            info.setEntityProperty(props);
        }

        AppLogger.debug("getSubEntityDetails for ENCLOSURE returned.");

        String[] biosVersion = new String[entityIds.length];

        @SuppressWarnings("unchecked")
        List<String[]>[] systemComponentFirmware = new ArrayList[entityIds.length];

        if(getInventory) {
            // Query BIOS version separately
            AppLogger.debug(String.format("Calling getBiosVersionFromInventory for %d entities", entityIds.length));
            List<String> biosVersionsFromSDK = DcmStub.getBiosVersionFromInventory(entityIds);
            AppLogger.debug(String.format("getBiosVersionFromInventory returned %d entities", biosVersionsFromSDK.size()));

            if (biosVersionsFromSDK != null) {
                if (biosVersionsFromSDK.size() == entityIds.length) {
                    biosVersion = biosVersionsFromSDK.toArray(String[]::new);
                }
            }

            AppLogger.debug(String.format("Calling getFirmwareVersionFromInventory for %d entities", entityIds.length));
            List<List<String[]>> firmwareVersionsFromSDK = DcmStub.getFirmwareVersionFromInventory(entityIds);
            AppLogger.debug(String.format("getFirmwareVersionFromInventory returned %d entities", firmwareVersionsFromSDK.size()));

            if (firmwareVersionsFromSDK != null) {
                if (firmwareVersionsFromSDK.size() == entityIds.length) {
                    int index = 0;
                    for (List<String[]> fwVersions : firmwareVersionsFromSDK) {
                        if (index < unitNodes.length) {
                            systemComponentFirmware[index] = FirmwareAnalysis.getSystemComponentFirmware(fwVersions, biosVersion[index], unitNodes[index].getEntityProperty());
                        }
                        else {
                            systemComponentFirmware[index] = FirmwareAnalysis.getSystemComponentFirmware(fwVersions, biosVersion[index], new Property[0]);
                        }
                        index++;
                    }
                }
            }
        }

        // unit nodes first, then chassis nodes
        EntityDetailedInfoEx[] nodes = Stream.concat(
                Arrays.stream(unitNodes), 
                Arrays.stream(chassisNodes)
        ).toArray(EntityDetailedInfoEx[]::new);

        // get device to exclude
        int[] excludeNodeDevices = null, excludeChassisDevices = null;
        if (excludeDevicesInGroup > 0) {
            AppLogger.debug("Calling DcmStub.enumerateEntities...");
            excludeNodeDevices = DcmStub.enumerateEntities(excludeDevicesInGroup, EntityType.NODE);
            excludeChassisDevices = DcmStub.enumerateEntities(excludeDevicesInGroup, EntityType.ENCLOSURE);
            AppLogger.debug("DcmStub.enumerateEntities returned");
        }
        else {
            excludeNodeDevices = new int[0];
            excludeChassisDevices = new int[0];
        }

        int [] excludeDevices = new int[excludeNodeDevices.length + excludeChassisDevices.length];
        for (int i = 0; i < excludeNodeDevices.length; i++) {
            excludeDevices[i] = excludeNodeDevices[i];
        }
        for (int i = 0; i < excludeChassisDevices.length; i++) {
            excludeDevices[i + excludeNodeDevices.length] = excludeChassisDevices[i];
        }

        Map<Integer, EPRActionInfo> allEPRInfo = null;
        try {
            allEPRInfo = DatabaseAccess.getInstance().getAllEPRActionInfo();
        } catch (ConsoleDbException ex) {
            AppLogger.warn("get epr actions met exception: " + ex.getMessage(), ex);
        }

        boolean exclude = false;
        // loop the properties and fill in the device properties
        AppLogger.debug("start looping nodes");
        for (int i = 0; i < nodes.length; i++) {

            // exclude node devices in exclude list
            exclude = false;
            for (int j = 0; j < excludeDevices.length; j++) {
                if (nodes[i].getEntityId() == excludeDevices[j]) {
                    exclude = true;
                    break;
                }
            }

            if (exclude) {
                continue;
            }

            Property[] props = nodes[i].getEntityProperty();
            Device device = new Device();
            device.setDeviceId(nodes[i].getEntityId());
            Map<Integer, Object> customFields = nodes[i].getCustomeAttributes();
            if (customFields != null) {
                SimpleDateFormat customAttrDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Map<String, String> customValues = new HashMap<>();
                for (Map.Entry<Integer, Object> attr : customFields.entrySet()) {
                    if (attr.getValue() != null && attr.getValue() instanceof Date) {
                        String strValue = customAttrDateFormat.format((Date) attr.getValue());
                        customValues.put(attr.getKey().toString(), strValue);
                    }
                    else if (attr.getValue() != null && attr.getValue() instanceof Double) {
                        // in case the number value is saved as a real number,
                        // convert it into a string value without the exponential part
                        String strValue = attr.getValue().toString();
                        if (strValue.indexOf("E") >= 0) {
                            BigDecimal bigDecimal = new BigDecimal((Double)attr.getValue());
                            strValue = bigDecimal.toString();
                        }
                        customValues.put(attr.getKey().toString(), strValue);
                    }
                    else {
                        customValues.put(attr.getKey().toString(), attr.getValue().toString());
                    }
                }
                device.setCustomValues(customValues);
            }
            String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, props);
            setDeviceProperties(props, device, connector);
            if (i < biosVersion.length) {
                String temp = biosVersion[i];
                if (temp != null) 
                    device.setBiosVersion(temp);
            }            

            // Generate default remote console URL for devices other than SSH inband, WMI and dummy ones
            if (
                (!isSSHInband(connector)) &&
                (!connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) &&
                (!connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyPlugin")) &&
                (!connector.equalsIgnoreCase("com.intel.dcm.plugin.DummyEnclosurePlugin")) &&
                (device.getCustomConsoleURL() == null ||
                device.getCustomConsoleURL().length() == 0)) {
                    device.setCustomConsoleURL("https://" + device.getIpAddress() + ":443");
            }

            DeviceType dType = null;
            // Set the type. First, use the type returned by Get Entity Detail.
            try {
                dType = DeviceType.getEnumType(device.getType());
            } catch (IllegalArgumentException ex) {
                AppLogger.warn("Unsupported device type: " + device.getType() + " (" + device.getIpAddress().getIp() + ")");
                continue;
            }

            if (dType == DeviceType.Unknown ||
                dType == DeviceType.Unmanaged_chassis) {
                // For unknown types, the type and model are taken
                // from the node's customized info.
                String customInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props);
                String typeAndModel[] = DcModel.getTypeModel(customInfo);
                try {
                    dType = DeviceType.getEnumType(typeAndModel[0]);
                } catch (IllegalArgumentException ex) {
                    dType = DeviceType.Unknown;
                }
                if (dType == DeviceType.Unknown) {
                    dType = DeviceType.Unmanaged_server;
                }
                device.setModel(typeAndModel[1]);
            }

            device.setType(dType.getStrVal());

            // set the group if asked
            if (getRack) {
                device.setGroup(nodes[i].getRack());
            }
            if (getPath) {
                String pathString = nodes[i].getPathString();
                // PathString usually ends with the rack where the concerned device is located.
                if (pathString != null && pathString.contains(" > ")) {
                    int last = pathString.lastIndexOf(" > ");
                    if (last > 0 && last < pathString.length()) {
                        device.setFullGroup(pathString.substring(0, last));
                    }
                }
                else {
                    device.setFullGroup(pathString);
                }
                device.setEntityPath(nodes[i].getIdPath());
                device.setGroup(nodes[i].getRack());
            }
            if (
                i < systemComponentFirmware.length && 
                device.getBmcVersion() != null &&
                (device.getType().equals(DeviceType.Server.getStrVal()) ||
                 device.getType().equals(DeviceType.Blade.getStrVal()))
               ) {
                device.setComponentFirmwares(systemComponentFirmware[i]);
            }

            if (allEPRInfo != null) {
                device.setEprInfo(allEPRInfo.get(device.getDeviceId()));
            }
            deviceList.add(device);
        }

        if (getLatestDataTime && !deviceList.isEmpty() ) {
            // get latest data time for all devices simultaneously
            int[] nodeId = new int[deviceList.size()];
            boolean[] isInsPwr = new boolean[deviceList.size()];
            int i = 0;
            for (Device device : deviceList) {
                nodeId[i] = device.getDeviceId();
                // set for PDU devices
                try {
                    DeviceType dType = DeviceType.getEnumType(device.getType());
                    isInsPwr[i] = (dType == DeviceType.PDU) ? true : false;
                } catch (IllegalArgumentException ex) {
                }
                ++i;
            }
            Date[] latestDataTime = DcmStub.getLatestDataTime(nodeId, isInsPwr);

            i = 0;
            for (Device device : deviceList) {
                device.setLatestTime(latestDataTime[i++]);
            }
        }

        AppLogger.debug("Calling fillDeviceRoom...");
        fillDeviceRoom(groupId, deviceList);
        AppLogger.debug("Returned fillDeviceRoom...");

        return deviceList.toArray(new Device[0]);
    }
}
