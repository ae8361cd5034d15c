package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.dcModel.BladeSearchReq;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.bean.dcModel.GroupSearchReq;
import com.intel.console.server.bean.event.UnhealthyAcknowledgedData;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.policycontrol.EPRInfo;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class DcModel {

    private static Device[] getBladeListInternal( int groupId, BladeSearchReq searchReq ) throws ConsoleStubException {

        ArrayList<Device> deviceList = new ArrayList<>();

        EntityDetailedInfo[] nodes = DcmStub.enumerateEntitiesWithDetailsRecursively(groupId, EntityType.NODE);
        if (nodes == null) {
            nodes = new EntityDetailedInfo[0];
        }

        String typeStr = null;
        int enclosureId = searchReq.getEnclosureEntityId();

        EnclosureBladeInfo encloseInfo = null;
        if (enclosureId != 0) {
            typeStr = DcmStub.getEntityProperty(enclosureId, EntityProperty.ENTITY_TYPE);
            // Blades are limited to one enclosure only when the id names an entity of type
            // "enclosure"; any other id, or a failed enclosure lookup, leaves encloseInfo null and
            // no enclosure filter applies.
            if (!typeStr.isEmpty() && typeStr.equalsIgnoreCase("enclosure")) {
                try {
                    encloseInfo = DcmStub.getEnclosureAndBladeInfo(enclosureId);
                } catch (Exception e) {
                    encloseInfo = null;
                }
            }
        }

        // Reset for each node before the search test below.
        boolean toAdd = false;

        for (int i = 0; i < nodes.length; i++) {
            Device device = new Device();
            device.setDeviceId(nodes[i].getEntityId());

            Property[] props = nodes[i].getEntityProperty();
            DeviceType dType;
            try {
                dType = DeviceType.getEnumType(getPropertyValue(EntityProperty.DEVICE_TYPE, props));
                if (dType != DeviceType.Blade) {
                    continue;
                }
            } catch (IllegalArgumentException e) {
                // Only device type is read from the properties here, so nothing else on device has
                // been set yet; type and address are still at their defaults in this message.
                AppLogger.warn("Unsupported device type: " + device.getType() + " (" + device.getIpAddress().getIp() + ")");
                continue;
            }
            device.setType(DeviceType.getLocalString(dType));

            String assetTag = getPropertyValue(EntityProperty.PLATFORM_ID, props);
            // Blades with no platform id are left out even when no enclosure filter is active.
            if(assetTag == null) {
                continue;
            }

            if (encloseInfo != null) {
                boolean isInEnclosure = false;
                for (BladeInfo bladeInfo : encloseInfo.blades) {
                    // A blade matches its enclosure by service tag or by MAC address, compared
                    // without case; its platform id may hold either.
                    if (assetTag.equalsIgnoreCase(bladeInfo.serviceTag) || assetTag.equalsIgnoreCase(bladeInfo.MACAddress)) {
                        isInEnclosure = true;
                        break;
                    }
                }
                if (!isInEnclosure) {
                    continue;
                }
            }
            String connector = getPropertyValue(EntityProperty.CONNECTOR_NAME, props);
            // Property order decides protocol and address: a later address property overwrites an
            // earlier one, so the last address kind listed wins.
            for (int j = 0; j < props.length; ++j) {
                switch (props[j].getName()) {
                    case NAME:
                        device.setName(props[j].getValue());
                        break;
                    case BMC_ADDRESS:
                        device.setProtocol(ConsoleProtocolType.IPMI.name());
                        device.setIpAddress(new IpString(props[j].getValue()));
                        break;
                    case SNMP_ADDRESS:
                        device.setIpAddress(new IpString(props[j].getValue()));
                        break;
                    case SNMP_PROTOCOL:
                        if (props[j].getValue().equalsIgnoreCase("v3")) {
                            device.setProtocol(ConsoleProtocolType.SNMPv3.name());
                        } else {
                            device.setProtocol(ConsoleProtocolType.SNMPv1v2c.name());
                        }
                        break;
                    case HTTPS_ADDRESS:
                        if(isHttpsProtocol(connector)) {
                            device.setProtocol(ConsoleProtocolType.HTTPS.name());
                        } else {
                            device.setProtocol(ConsoleProtocolType.WS_MAN.name());
                        }
                        device.setIpAddress(new IpString(props[j].getValue()));
                        break;
                    case SSH_ADDRESS:
                        device.setProtocol(ConsoleProtocolType.SSH.name());
                        device.setIpAddress(new IpString(props[j].getValue()));
                        break;
                    case INBAND_ADDRESS:
                        if (isSSHInband(connector)) {
                            device.setProtocol(ConsoleProtocolType.SSH.name());
                            device.setIpAddress(new IpString(props[j].getValue()));
                        } else if (connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                            device.setProtocol(ConsoleProtocolType.WMI.name());
                            device.setIpAddress(new IpString(props[j].getValue()));
                        }
                        break;
                    case ASSET_TAG:
                        device.setAssetTag(props[j].getValue());
                        break;
                    case CAPABILITIES:
                        device.setCapability(fmtCapabilityString(props[j].getValue()));
                        break;
                    case DERATED_PWR:
                        // parseInt throws NumberFormatException on a non-numeric derated power,
                        // which ends the whole listing, not just this device.
                        device.setDeratedPower(Integer.parseInt(props[j].getValue()));
                        break;
                    case DESCRIPTION:
                        device.setDescription(props[j].getValue());
                        break;
                    case DEVICE_MODEL:
                        device.setModel(props[j].getValue());
                        break;
                    case DEVICE_TYPE:
                        device.setType(props[j].getValue());
                        break;
                    case MGMT_CONSOLE_URL:
                        device.setConsoleURL(props[j].getValue());
                        break;
                    case MGMT_PROCESSOR_TYPE:
                        device.setProcessorType(props[j].getValue());
                        break;
                    case RECEIVE_SNMP_ALERT:
                        device.setReceiveSnmpAlert(Boolean.valueOf(props[j].getValue()));
                        break;
                    default:
                        break;
                }
            }


            toAdd = false;
            //start of search
            if (searchReq.getFieldNameAddress() != null && !searchReq.getFieldNameAddress().trim().isEmpty()) {
                // The quick search here matches by prefix of name or IP, without case, while
                // filterDevice matches by substring.
                String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
                if ((device.getName() != null && device.getName().toLowerCase().startsWith(searchStr)) ||
                        (device.getIpAddress() != null && device.getIpAddress().getIp() != null && device.getIpAddress().getIp().toLowerCase().startsWith(searchStr))) {
                    toAdd = true;
                }
            } else {
                toAdd = true;
            }
            //end of search
            if(toAdd) {
                EntityFullPath entityFullPath = getFullPath(device.getDeviceId());
                // The full path ends with the device itself after the last " > ", so that part is
                // cut off to leave only the group path; e.g. "DC > Rack1 > node7" gives "DC >
                // Rack1". A path with no separator is used whole.
                if (entityFullPath.pathString.contains(" > ")) {
                    int last = entityFullPath.pathString.lastIndexOf(" > ");
                    if ((last > 0) && (last < entityFullPath.pathString.length())) {
                        device.setFullGroup(entityFullPath.pathString.substring(0, last));
                    }
                } else {
                    device.setFullGroup(entityFullPath.pathString);
                }
                device.setEntityPath(entityFullPath.entityPath);
                device.setGroup(entityFullPath.rackName);
                deviceList.add(device);
            } // toAdd
        }
        return deviceList.toArray(new Device[0]);
    }

    private static Device[] getDevicesListInternal(int groupId, boolean setFullPath, DeviceSearchReq searchReq) throws ConsoleStubException, ConsoleDbException {
        // -1 is passed as the first argument here while getOrphanDevice passes its group id there
        // and -1 as the second.
        Device[] allDevices = getDevicesInternalSimple(-1, groupId, false, true, setFullPath);
        return searchDevice(allDevices, searchReq, -1);
    }

    public static Device []  getOrphanDevice(GroupSearchReq searchReq) throws ConsoleStubException, ConsoleDbException {
        Device[] allDevices = getDevicesInternalSimple(searchReq.getGroupId(), -1, false, true, false);
        return searchDevice(allDevices, searchReq, -1);
    }

    /**
     * Applies each set search field in turn and returns false at the first one the device fails;
     * null or empty fields do not filter. Some steps also write to device: power status,
     * communication status.
     */
    public static boolean filterDevice(Device device, DeviceSearchReqEx searchReq, int []monitoredDevices,
                                       Map<Integer, HealthData> unhealthyDevicesMap, UnhealthyAcknowledgedData unhealthyAcknowledgeStatus,
                                       Hashtable<Integer, EPRActionInfo> eprDeviceList, EPRInfo[] eprRooms, Set<Integer> lostConnEntitieSet) {

        String deviceModelReq = searchReq.getDeviceModel();
        String capabilities = null;
        String assetTagReq = searchReq.getAssetTag();
        if(assetTagReq != null && !assetTagReq.isEmpty()) {
            String assetTag = device.getAssetTag();
            if(assetTag == null || !assetTag.toLowerCase().contains(assetTagReq.toLowerCase())) {
                return false;
            }
        }

        //start of search
        if (searchReq.getFieldNameAddress() != null && !searchReq.getFieldNameAddress().trim().isEmpty()) {
            String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
            if ((device.getName() == null || !device.getName().toLowerCase().contains(searchStr)) &&
                    (device.getIpAddress() == null || device.getIpAddress().getIp()==null || !device.getIpAddress().getIp().toLowerCase().contains(searchStr))) {
                return false;
            }
        }
        //end of search

        capabilities = device.getCapability();
        // capabilities is lower-cased here and later tested against lower-case phrases; "N/A"
        // stands for a device with none of the five capabilities listed.
        if(capabilities != null && !capabilities.isEmpty()) {
            capabilities = capabilities.toLowerCase();
            if( !capabilities.toLowerCase().contains("power monitoring") && !capabilities.toLowerCase().contains("instant power monitoring") &&
                    !capabilities.toLowerCase().contains("power control") && !capabilities.toLowerCase().contains("inlet temperature monitoring") &&
                    !capabilities.toLowerCase().contains("cpu telemetry".toLowerCase())) {
                capabilities = "N/A";
            }
        } else {
            capabilities = "N/A";
        }

        String[] deviceType = searchReq.getDeviceType();
        if( deviceType != null) {
            int i;
            // A non-null but empty type list rejects every device.
            for (i = 0; i < deviceType.length; i++) {
                if(deviceType[i].equalsIgnoreCase(device.getType())) {
                    break;
                }
            }
            if(i == deviceType.length) {
                return false;
            }
        }

        String inHierarchy = searchReq.getInHierarchy();

        if(inHierarchy != null && !inHierarchy.isEmpty()) {
            // "all" applies no hierarchy filter.
            if(inHierarchy.equalsIgnoreCase("all")) {

           } else {
                int parentId = -1;
                try {
                    // If the parent lookup fails, the hierarchy filter is skipped and the device
                    // is kept.
                    parentId = DcmStub.getPhysicalParent(device.getDeviceId());
                    if(parentId > 0 && inHierarchy.equalsIgnoreCase("no")) {
                        return false;
                    } else if(parentId <= 0 && inHierarchy.equalsIgnoreCase("yes")) {
                        return false;
                    } else if( inHierarchy.equalsIgnoreCase("yes") && searchReq.getInHierarchyGroup() > 0 ) {
                        boolean foundParent = false;
                        Integer[] idPath = device.getEntityPath();
                        if (idPath != null && idPath.length > 0) {
                            for (Integer id : idPath) {
                                // id is an Integer; == unboxes it against the int returned by the
                                // getter.
                                if (id == searchReq.getInHierarchyGroup()) {
                                    foundParent = true;
                                    break;
                                }
                            }
                        }
                        if (!foundParent) {
                            return false;
                        }
                    }

                } catch (ConsoleStubException e) {

                }


           }
        }

        String monitoringStatus = searchReq.getMonitoringStatus();
        // Any status other than "All" or "Offline" means the device must be in monitoredDevices.
        if(monitoringStatus != null && !monitoringStatus.equalsIgnoreCase("All")) {
            if( monitoringStatus.equalsIgnoreCase("Offline")) {
                if(!device.isOffline()) {
                    return false;
                }
            } else {
                boolean found = false;
                for (int id: monitoredDevices) {
                    if(id == device.getDeviceId()) {
                        found = true;
                    }
                }
                if(!found) {
                    return false;
                }
            }
        }

        if(deviceModelReq != null && !deviceModelReq.isEmpty()) {
            String model = device.getModel();
            if( model == null || !model.toLowerCase().contains(deviceModelReq.toLowerCase())) {
                return false;
            }
        }

        String desCondition = searchReq.getDescription();
        if(desCondition != null && !desCondition.isEmpty()) {
            String description = device.getDescription();
            if(description == null || !description.toLowerCase().contains(desCondition.toLowerCase())) {
                return false;
            }
        }
        String communicationStatusReq = searchReq.getCommunicationStatus();
        if( communicationStatusReq != null && !communicationStatusReq.isEmpty()) {
            // A device with lost connection is also given power status "unknown", so a later power
            // status filter sees that value.
            boolean foundInDisconnected = lostConnEntitieSet.contains(device.getDeviceId());
            if (foundInDisconnected) {
                device.setPowerStatus("unknown");
            }
            // Offline devices never pass "connected" or "lost connections"; only "all" keeps them,
            // with an offline label.
            if(communicationStatusReq.equalsIgnoreCase("connected")) {
                if(device.isOffline()) {
                    return false;
                } else  if( foundInDisconnected ) {
                    device.setCommStatus( ConsoleResource.getMessage( "Device_Con_Status_Lost"));
                    return false;
                }
                device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));
            }
            if(communicationStatusReq.equalsIgnoreCase("lost connections")) {
                if(device.isOffline()) {
                    return false;
                }
                else if ( !foundInDisconnected ){
                    device.setCommStatus(ConsoleResource.getMessage("Device_Con_Status_Connected"));
                    return false;
                } else {
                    device.setCommStatus( ConsoleResource.getMessage( "Device_Con_Status_Lost"));
                }
            }
            if(communicationStatusReq.equalsIgnoreCase("all")) {
                if(foundInDisconnected) {
                    device.setCommStatus( ConsoleResource.getMessage(device.isOffline() ? "Device_Con_Status_Offline" : "Device_Con_Status_Lost"));
                } else {
                    device.setCommStatus(ConsoleResource.getMessage(device.isOffline() ? "Device_Con_Status_Offline" : "Device_Con_Status_Connected"));
                }
            }
        }

        String powerStatus = searchReq.getPowerStatus();
        if( powerStatus != null && !powerStatus.isEmpty() && !powerStatus.equalsIgnoreCase("all")) {
            if(!powerStatus.equalsIgnoreCase(device.getPowerStatus())) {
                return false;
            }
        }

        if(!firmwareVersionFilter(device, searchReq)) {
            return false;
        }

        if(!healthStatusFilter(device, searchReq)) {
            return false;
        }

        if( !filterByCustomAttr(device, searchReq)) {
            return false;
        }

        if(!filterByEPR(device, searchReq, eprDeviceList, eprRooms)) {
            return false;
        }

        String capabilityReq = searchReq.getCapability();
        if(capabilityReq != null && !capabilityReq.isEmpty()) {
            // Each comma-separated term must hold; terms are compared without trimming, so "Power
            // Control" after ", " with a space does not match any case and adds no condition.
            String []capSearchList = capabilityReq.split(",");
            for (String capSearch : capSearchList) {
                // "None" rejects a device with any of the listed capabilities; "instant power
                // monitoring" also contains "power monitoring", so it counts too.
                if(capSearch.equalsIgnoreCase("None") &&
                        (capabilities.contains("power monitoring") || capabilities.contains("inlet temperature monitoring") || capabilities.contains("power control") || capabilities.contains("CPU telemetry".toLowerCase()))) {
                    return false;
                }
                if(capSearch.equalsIgnoreCase("Power Monitoring")) {
                    if (!(capabilities.contains("power monitoring"))) {
                        return false;
                    }
                }
                if(capSearch.equalsIgnoreCase("Temperature Monitoring")) {
                    if (!(capabilities.contains("inlet temperature monitoring"))) {
                        return false;
                    }
                }
                if(capSearch.equalsIgnoreCase("Power Control")) {
                    if (!(capabilities.contains("power control"))) {
                        return false;
                    }
                }
                if(capSearch.equalsIgnoreCase("CPU telemetry")) {
                    if (!(capabilities.contains("CPU telemetry".toLowerCase()))) {
                        return false;
                    }
                }
            }
        }

        String healthStatus = searchReq.getHealthStatus();
        if( healthStatus != null && healthStatus.length() > 0) {
            // unhealthyDevicesMap holds only unhealthy devices, so absence means normal.
            HealthData found = unhealthyDevicesMap.get(device.getDeviceId());
            if( healthStatus.equalsIgnoreCase("NORMAL")) {
                if( found != null) {
                    return false;
                }
            } else if (healthStatus.equalsIgnoreCase("ERROR")) {
                if( found == null) {
                    return false;
                }
            }
        }

        String unhealthAcknowledgeStatus = searchReq.getUnhealthAcknowledgeStatus();
        if( unhealthAcknowledgeStatus != null && unhealthAcknowledgeStatus.length() > 0) {
            HashSet<Integer> acknowledgedSet = unhealthyAcknowledgeStatus.getAcknowledgedSet();
            boolean isAck = acknowledgedSet.contains( device.getDeviceId());
            if( unhealthAcknowledgeStatus.equalsIgnoreCase("ACKNOWLEDGE")) {
                if(!isAck) {
                    return false;
                }
            } else if ( unhealthAcknowledgeStatus.equalsIgnoreCase("NONACKNOWLEDGE")) {
                if( isAck) {
                    return false;
                }
            }
        }

        String managedStatus = searchReq.getManagedStatus();

        if( managedStatus != null && managedStatus.length() > 0) {
            if( managedStatus.equalsIgnoreCase("MANAGED")) {
                if( isDeviceUnmanaged(device)) {
                    return false;
                }
            } else if ( managedStatus.equalsIgnoreCase("UNMANAGED")) {
                if( !isDeviceUnmanaged(device)) {
                    return false;
                }
            }
        }

        String noCapabilityType = searchReq.getNoCapabilityType();
        if(noCapabilityType != null && noCapabilityType.length() > 0) {
            if(noCapabilityType.equalsIgnoreCase("POWER")) {
                if(hasPwrMonCapability(device.getCapability())) {
                    return false;
                }
            } else if(noCapabilityType.equalsIgnoreCase("THERMAL")) {
                if(hasTempMonCapability(device.getCapability())) {
                    return false;
                }
            } else if(noCapabilityType.equalsIgnoreCase("HEALTH")) {
                if(hasHealthMonCapability(device.getCapability())) {
                    return false;
                }
            }
        }

        String receiveSnmpAlert=searchReq.getReceiveSnmpAlert();
        // A null value skips this filter; any text other than "true", without case, selects
        // devices that do not receive SNMP alerts.
        if (receiveSnmpAlert != null) {
            boolean selected = Boolean.valueOf(receiveSnmpAlert);
            if (selected != device.isReceiveSnmpAlert()) {
                return false;
            }
        }

        String nameContains = searchReq.getName();
        // The blank test uses the stripped name, but the match uses the name as given, with
        // surrounding spaces kept.
        if(nameContains != null && !nameContains.strip().isEmpty()) {
            if( device.getName() == null || !device.getName().toLowerCase().contains(nameContains.toLowerCase()) ) {
                return false;
            }
        }

        return true;
    }

    private static boolean healthStatusFilter(Device device, DeviceSearchReqEx searchReq) {
        String healthStatus = searchReq.getAdSearchHealthStatus();
        // Device health status must equal the requested one, without case, unless "All" is asked.
        if( healthStatus != null && !healthStatus.equalsIgnoreCase("All")) {
            if( device.getHealthStatus() == null) {
                return false;
            }
            if( device.getHealthStatus().equalsIgnoreCase(healthStatus)) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static boolean firmwareVersionFilter(Device device, DeviceSearchReqEx searchReq) {
        String firmwareVersionType = searchReq.getFirmwareVersionType();
        // Only the four named types are accepted; any other type rejects every device. The match
        // on version text is case-sensitive.
        if( firmwareVersionType  != null && !firmwareVersionType.equals("None")) {
            String firmwareVersion = "";
            switch( firmwareVersionType ) {
                case "Management Module":
                    firmwareVersion = device.getBmcVersion();
                    break;
                case "BIOS":
                    firmwareVersion = device.getBiosVersion();
                    break;
                case "SDR":
                    firmwareVersion = device.getSdrVersion();
                    break;
                case "ME":
                    firmwareVersion = device.getMeVersion();
                    break;
                default:
                    return false;
            }
            if( firmwareVersion == null || firmwareVersion.isEmpty()) {
                return false;
            } else {
                if( !firmwareVersion.contains( searchReq.getFirmwareVersionContainString())) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean filterByEPR(Device device, DeviceSearchReqEx searchReq, Hashtable<Integer,EPRActionInfo> eprDeviceList, EPRInfo[] eprRooms) {

        // A null EPR request applies no filter; an unknown value rejects the device.
        if( searchReq.getEpr() == null) {
            return true;
        }
        switch (searchReq.getEpr()) {
            case "all":
                return true;
            case "mimPower":
            case "shutDown":
            case "noAction":
                // These three values only require that the device has an EPR action; the specific
                // action kind is not compared.
                return eprDeviceList.get(device.getDeviceId()) != null;
            case "underShutDown":
            case "underMimPower":
            case "underNoAction":
                // The "under" values also require the device's EPR room to be one of eprRooms,
                // compared by room id.
                if( eprRooms == null || eprRooms.length == 0) {
                    return false;
                }
                EPRActionInfo eprAction = eprDeviceList.get(device.getDeviceId());
                if( eprAction == null ) {
                    return false;
                }
                for (EPRInfo eprRoomInfo: eprRooms) {
                    if( eprAction.getEpr_room() == eprRoomInfo.getRoomId() ){
                        return true;
                    }
                }
                return false;
        }
        return false;
    }


}
