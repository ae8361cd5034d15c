package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.dcModel.BladeInfoBean;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceOnOutlet;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.DeviceTree;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.bean.dcModel.DevicevGatewayItem;
import com.intel.console.server.bean.dcModel.GetChassisAndBladeInfoResponse;
import com.intel.console.server.bean.dcModel.GroupvGatewayItem;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.TreeItem;
import com.intel.console.server.bean.license.LicenseInfo;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.BladeInfo;
import com.intel.dcm.intf.plugin.helpers.EnclosureBladeInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class DcModel {

    public static String getBatchEstimator(int[] deviceIds) throws ConsoleStubException {
        String pwrEstimator = null;
        for (int i = 0; i < deviceIds.length; i++) {
            String tmp = DcmStub.getEntityProperty(deviceIds[i], EntityProperty.PWR_ESTIMATOR);
            if (tmp == null) {
                tmp = "";
            }
            // The first device sets the reference value. A missing estimator counts as an empty
            // string, so it only matches other devices that have none.
            if (pwrEstimator == null) {
                pwrEstimator = tmp;
            } else if (!pwrEstimator.equalsIgnoreCase(tmp)) {
                // A single mismatch, ignoring case, ends the scan. Returns null when deviceIds is
                // empty.
                return "PowerEstimator:N/A";
            }
        }
        return pwrEstimator;
    }

    public static IdResponse getEstimatorType(int[] deviceIds) throws ConsoleStubException {
        int[] eType = new int[deviceIds.length];
        Property[] ps = null;
        String deviceType = null;
        String connName = null;
        String capabilities = null;
        String[] typeAndModel = null;
        for (int i = 0; i < deviceIds.length; i++) {
            ps = DcmStub.getEntityProperties(deviceIds[i]);
            deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            // Kinds: 0 when the device reports power monitoring, 1 for servers on SSH inband or
            // WMI without it, 2 for other servers and unknown devices, 3 for network devices, and
            // 4 for storage devices.
            if (DeviceType.Server.getStrVal().equalsIgnoreCase(deviceType)) {
                connName = getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if (isSSHInband(connName)
                        || "com.intel.dcm.plugin.WMIWindowsPlugin".equalsIgnoreCase(connName)) {
                    if (hasPwrMonCapability(capabilities)) {
                        eType[i] = 0;
                    } else {
                        eType[i] = 1;
                    }
                } else {
                    if (hasPwrMonCapability(capabilities)) {
                        eType[i] = 0;
                    } else {
                        eType[i] = 2;
                    }
                }
            } else if (DeviceType.Network_device.getStrVal().equalsIgnoreCase(deviceType)) {
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if (hasPwrMonCapability(capabilities)) {
                    eType[i] = 0;
                } else {
                    eType[i] = 3;
                }
            } else if (DeviceType.Storage_device.getStrVal().equalsIgnoreCase(deviceType)) {
                capabilities = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if (hasPwrMonCapability(capabilities)) {
                    eType[i] = 0;
                } else {
                    eType[i] = 4;
                }
            } else if (DeviceType.Unknown.getStrVal().equalsIgnoreCase(deviceType)) {
                typeAndModel =
                        getTypeModel(getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps));
                // getTypeModel is expected to return at least one element, because index 0 is read
                // without a length check.
                if (DeviceType.Unmanaged_network_device.getStrVal().equalsIgnoreCase(
                        typeAndModel[0])) {
                    eType[i] = 3;
                } else if (DeviceType.Unmanaged_storage_device.getStrVal().equalsIgnoreCase(
                        typeAndModel[0])) {
                    eType[i] = 4;
                } else {
                    eType[i] = 2;
                }
            }
        }
        // Every device must share the same estimator kind or the result falls back to 0. An empty
        // deviceIds array throws here, because eType[0] does not exist. Devices whose type matches
        // no branch keep 0.
        int estimatorCapability = eType[0];
        int i = 1;
        for (i = 1; i < eType.length; i++) {
            if (estimatorCapability != eType[i]) {
                estimatorCapability = 0;
                break;
            }
        }
        IdResponse response = new IdResponse();
        response.setId(estimatorCapability);
        return response;
    }

    public static DevicesOnPDU getDevicesOnPDU(int pduId, boolean tenantUser, int userId)
            throws ConsoleStubException, ConsoleIllegalArgumentException {
        Property[] properties = DcmStub.getEntityProperties(pduId);

        // verify whether the PDU supports real-time outlet monitoring
        if (!hasCapability(getPropertyValue(EntityProperty.CAPABILITIES, properties),
                "Real-time outlet monitoring")) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("OUTLET_MONITORING_UNSUPPORTED"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    -1895890944);
        }

        // Integer.valueOf throws NumberFormatException when the outlet count is missing or not
        // numeric; the check below only rejects parsed values of zero or less.
        int outletNum = Integer.valueOf(getPropertyValue(EntityProperty.OUTLET_NUM, properties));
        // if the pdu didn't register its outlet number, throw an exception
        if (outletNum <= 0) {
            throw new ConsoleIllegalArgumentException(
                    ConsoleResource.getMessage("OUTLET_MONITORING_UNSUPPORTED"),
                    ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                    -1895890944);
        }

        DeviceOnOutlet[] outlets = new DeviceOnOutlet[outletNum];
        for (int i = 0; i < outletNum; i++) {
            // outlet index starts from 1
            outlets[i] = new DeviceOnOutlet();
            outlets[i].setOutlet(i + 1);
            outlets[i].setDeviceId(-1);  // default -1
        }

        // get the devices in the same rack
        int rackId = DcmStub.getPhysicalParent(pduId);
        EntityDetailedInfo[] entityDetails = DcmStub.enumerateEntitiesWithDetails(
                rackId, EntityType.NODE);
        LinkedList<IdName> devices = new LinkedList<IdName>();
        for (EntityDetailedInfo detail : entityDetails) {
            Property[] ps = detail.getEntityProperty();
            String deviceType = getPropertyValue(EntityProperty.DEVICE_TYPE, ps);
            if (!DeviceType.PDU.getStrVal().equals(deviceType)
                    && !DeviceType.UPS.getStrVal().equals(deviceType)) {
                String capability = getPropertyValue(EntityProperty.CAPABILITIES, ps);
                if (!hasPwrMonCapability(capability)) {
                    // Ownership is checked only after the device type and capability filters, so
                    // the owner lookup runs just for devices that would be listed.
                    if (tenantUser && userId != TenantDcModel.getOwnerId(detail.getEntityId())) {
                        continue; // for tenant user, only consider the servers owned by the user
                    }
                    devices.add(new IdName(detail.getEntityId(),
                            getPropertyValue(EntityProperty.NAME, ps)));
                    String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
                    // The estimator has the form "PDUOutletEstimator:pduId,outlet;pduId,outlet".
                    // Only pairs for this PDU mark an outlet, and an outlet number outside
                    // 1..outletNum throws ArrayIndexOutOfBoundsException.
                    if (estimator.startsWith("PDUOutletEstimator:")) {
                        String part = estimator.substring("PDUOutletEstimator:".length());
                        String[] pduAndOutlets = part.split(";");
                        for (String pduAndOutlet : pduAndOutlets) {
                            String dId[] = pduAndOutlet.split(",");
                            if (dId.length != 2) {
                                AppLogger.error("Invalid power estimator: " + estimator);
                            } else if (Integer.parseInt(dId[0].trim()) == pduId) {
                                // If two devices name the same outlet, the one enumerated later
                                // wins.
                                outlets[Integer.parseInt(dId[1].trim()) - 1].setDeviceId(
                                        detail.getEntityId());
                            }
                        }
                    }
                }
            }
        }

        DevicesOnPDU dop = new DevicesOnPDU();
        dop.setPduId(pduId);
        dop.setDevices(devices.toArray(new IdName[0]));
        dop.setOutlet(outlets);
        return dop;
    }

    public static void setDevicesOnPDU(DevicesOnPDU dop) {
        Hashtable<Integer, String> deviceEstimator = new Hashtable<Integer, String>();
        int pduId = dop.getPduId();
        // Builds the new pairs for this PDU for each device. For example, outlets 2 and 5 on PDU 7
        // for one device give "7,2;7,5". Outlets holding -1 are unassigned and skipped.
        for (DeviceOnOutlet outlet : dop.getOutlet()) {
            if (outlet.getDeviceId() != -1) {
                String estimator = deviceEstimator.get(outlet.getDeviceId());
                if (estimator == null) {
                    deviceEstimator.put(outlet.getDeviceId(), pduId + "," + outlet.getOutlet());
                } else {
                    deviceEstimator.put(outlet.getDeviceId(),
                            estimator + ";" + pduId + "," + outlet.getOutlet());
                }
            }
        }
        for (IdName device : dop.getDevices()) {
            Property[] ps = null;
            try {
                ps = DcmStub.getEntityProperties(device.getId());
            } catch (ConsoleStubException e) {
                continue;
            }
            String estimator = getPropertyValue(EntityProperty.PWR_ESTIMATOR, ps);
            // Pairs that name other PDUs are kept and appended after the new pairs for this PDU;
            // old pairs for this PDU are dropped, because the submitted outlets replace them.
            if (estimator.startsWith("PDUOutletEstimator:")) {
                String part = estimator.substring("PDUOutletEstimator:".length());
                String[] pduAndOutlets = part.split(";");
                for (String pduAndOutlet : pduAndOutlets) {
                    String dId[] = pduAndOutlet.split(",");
                    if (dId.length != 2) {
                        AppLogger.error("Invalid power estimator: " + estimator);
                    } else {
                        int oldPDUId = Integer.parseInt(dId[0].trim());
                        if (oldPDUId != pduId) {
                            try {
                                // This reads the other PDU only to confirm it still exists. A pair
                                // whose PDU can no longer be read is dropped from the estimator.
                                ps = DcmStub.getEntityProperties(oldPDUId);
                            } catch (ConsoleStubException ex) {
                                continue;
                            }
                            String newEstimator = deviceEstimator.get(device.getId());
                            if (newEstimator == null) {
                                deviceEstimator.put(device.getId(), pduAndOutlet);
                            } else {
                                deviceEstimator.put(device.getId(), newEstimator
                                        + ";" + pduAndOutlet);
                            }
                        }
                    }
                }
                // reset the estimator if necessary
                if (deviceEstimator.get(device.getId())== null) {
                    deviceEstimator.put(device.getId(), "");
                }
            }
        }
        for (Map.Entry<Integer, String> kv : deviceEstimator.entrySet()) {
            String estimator = null;
            // An empty value means clear the estimator, so null is written instead of a bare
            // prefix. Devices that had a different estimator kind and got no outlet are never
            // touched.
            if (!kv.getValue().isEmpty()) {
                estimator = "PDUOutletEstimator:" + kv.getValue();
            }
            setPowerEstimator(kv.getKey(), estimator);
        }
    }

    public static GetChassisAndBladeInfoResponse getChassisAndBladeInfo(int chassisId)
            throws ConsoleStubException {
        GetChassisAndBladeInfoResponse response = new GetChassisAndBladeInfoResponse();

        EnclosureBladeInfo encloseInfo = DcmStub.getEnclosureAndBladeInfo(chassisId);
        // A null enclosure result is returned as zero slots and no blades rather than as an error.
        if (encloseInfo == null) {
            response.setSlotNumber(0);
            response.setBlades(new BladeInfoBean[0]);
            return response;
        }
        response.setSlotNumber(encloseInfo.slotNumberinChassis);
        List<BladeInfoBean> bladeBeans = new ArrayList<>(encloseInfo.blades.length);
        for (BladeInfo bladeInfo : encloseInfo.blades) {
            bladeBeans.add(new BladeInfoBean(bladeInfo));
        }
        response.setBlades(bladeBeans.toArray(new BladeInfoBean[bladeBeans.size()]));

        return response;
    }

    public static void setDeviceListPath(Device[] devices) {
        for (Device device : devices) {
            EntityFullPath entityFullPath = getFullPath(device.getDeviceId());
            // The full group is the path with its last " > " segment removed, which is the
            // entity's own name. A path without a separator is used whole. The check last > 0
            // leaves fullGroup unset when the separator is at the very start.
            if (entityFullPath.pathString.contains(" > ")) {
                int last = entityFullPath.pathString.lastIndexOf(" > ");
                if (last > 0 && last < entityFullPath.pathString.length()) {
                    device.setFullGroup(entityFullPath.pathString.substring(0, last));
                }
            } else {
                device.setFullGroup(entityFullPath.pathString);
            }
            device.setEntityPath(entityFullPath.entityPath);
            device.setGroup(entityFullPath.rackName);
        }
    }

    /**
     * @return index of the entity with the id
     */
    private static int findWithId(final DevicevGatewayItem[] devicesInfo, final int id) {
        // Binary search over devicesInfo, which must already be sorted by ascending id
        // (getDeviceTree sorts it before calling). Returns -1 when the id is absent or the array
        // is empty, since h starts at -1 and the loop never runs.
        int l = 0, h = devicesInfo.length - 1, m = -1;
        int pos = -1;
        while (l <= h) {
            m = (l + h) / 2;
            if (devicesInfo[m].getId() == id) {
                return m;
            }
            if (devicesInfo[m].getId() > id) {
                h = m - 1;
            } else {
                l = m + 1;
            }
        }
        return pos;
    }

    public static DeviceTree getDeviceTree(final DeviceSearchReq searchReq)
            throws ConsoleStubException {
        boolean exceedNodeLimit = false;

        LinkedList<DevicevGatewayItem> devicevGatewayList = new LinkedList<DevicevGatewayItem>();
        Object[] subEntityDetails = DcmStub
                .getSubEntityDetails(-1, EntityType.NODE, false, false);
        Object[] subEntityDetails1 = DcmStub.getSubEntityDetails(-1,
                EntityType.ENCLOSURE, false, false);
        // A null result from the stub is treated as an empty list, so the concatenation below
        // still works. Nodes come first and then enclosures.
        if (subEntityDetails == null) {
            subEntityDetails = new EntityDetailedInfo[0];
        }
        if (subEntityDetails1 == null) {
            subEntityDetails1 = new EntityDetailedInfo[0];
        }
        EntityDetailedInfo[] nodes = new EntityDetailedInfo[subEntityDetails.length
                + subEntityDetails1.length];
        for (int i = 0; i < subEntityDetails.length; i++) {
            nodes[i] = (EntityDetailedInfo) subEntityDetails[i];
        }
        for (int i = 0; i < subEntityDetails1.length; i++) {
            nodes[i + subEntityDetails.length] = (EntityDetailedInfo) subEntityDetails1[i];
        }

        LicenseInfo lInfo = LicenseManager.getInstalledLicenseInfo();
        if (lInfo.getNodeLimit() > 0 && lInfo.getNodeLimit() < nodes.length) {
            exceedNodeLimit = true;
            // Sorting by id before truncation makes the kept subset deterministic: the first
            // nodeLimit entities by ascending id. Without the sort, which nodes survive would
            // depend on the order the stub returns them.
            Arrays.sort(nodes, new Comparator<EntityDetailedInfo>() {
                @Override
                public int compare(EntityDetailedInfo o1, EntityDetailedInfo o2) {
                    // Subtracting ids works as an ascending order only while the difference fits
                    // in an int; ids far apart in sign would overflow and break the ordering.
                    return o1.getEntityId() - o2.getEntityId();
                }
            });
        }

        // A node limit of zero or less means no limit; the tree is cut only when a positive limit
        // is below the node count. For example a limit of 50 with 60 nodes and chassis keeps the
        // 50 lowest ids and flags exceedNodeLimit.
        int newLen = (lInfo.getNodeLimit() > 0 && lInfo.getNodeLimit() < nodes.length) ?
                lInfo.getNodeLimit() : nodes.length;
        EntityDetailedInfo[] newNodes = new EntityDetailedInfo[newLen];
        for (int i = 0; i < newLen; i++) {
            newNodes[i] = nodes[i];
        }

        boolean toAdd = false;
        for (int i = 0; i < newLen; i++) {
            Property[] props = newNodes[i].getEntityProperty();
            DevicevGatewayItem gatewayItem = new DevicevGatewayItem();
            gatewayItem.setId(newNodes[i].getEntityId());
            for (int j = 0; j < props.length; j++) {
                switch (props[j].getName()) {
                case NAME:
                    gatewayItem.setTitle(props[j].getValue());
                    gatewayItem.setTooltip(props[j].getValue());
                    break;
                case BMC_ADDRESS:
                case SNMP_ADDRESS:
                case HTTPS_ADDRESS:
                case SSH_ADDRESS:
                case INBAND_ADDRESS:
                    // Each of these address properties overwrites the one before, so the IP shown
                    // is whichever appears last in the property order.
                    gatewayItem.setIp(props[j].getValue());
                    break;
                default:
                    break;
                }
            }

            toAdd = false;
            // A blank search string matches everything. Otherwise the search is a case-insensitive
            // substring match on the name or on the last address property seen.
            if (searchReq.getFieldNameAddress() == null
                    || searchReq.getFieldNameAddress().trim().isEmpty()) {
                toAdd = true;
            } else {
                String searchStr = searchReq.getFieldNameAddress().trim().toLowerCase();
                if ((gatewayItem.getTitle() != null && gatewayItem.getTitle().toLowerCase()
                        .contains(searchStr))
                        || (gatewayItem.getIp() != null && gatewayItem.getIp().toLowerCase()
                                .contains(searchStr))) {
                    toAdd = true;
                }
            }
            if (toAdd) {
                devicevGatewayList.add(gatewayItem);
            }
        }

        EntityDetailedInfo[] groupsDetailInfo = DcmStub.enumerateEntitiesWithDetails(0,
                EntityType.LOGICAL_GROUP);
        GroupvGatewayItem[] groupsInfo = new GroupvGatewayItem[groupsDetailInfo.length];
        DevicevGatewayItem[] devicesInfo = devicevGatewayList.toArray(new DevicevGatewayItem[0]);
        // Must be sorted by id here because findWithId below relies on ascending order.
        Arrays.sort(devicesInfo, new Comparator<DevicevGatewayItem>() {

            @Override
            public int compare(DevicevGatewayItem o1, DevicevGatewayItem o2) {
                return o1.getId() - o2.getId();
            }

        });

        int pos = -1;
        for (int i = 0; i < groupsDetailInfo.length; i++) {
            groupsInfo[i] = new GroupvGatewayItem();
            groupsInfo[i].setTitle("");
            groupsInfo[i].setDescription("");
            groupsInfo[i].setId(groupsDetailInfo[i].getEntityId());

            for (Property ps : groupsDetailInfo[i].getEntityProperty()) {
                switch (ps.getName()) {
                case NAME:
                    groupsInfo[i].setTitle(ps.getValue());
                    groupsInfo[i].setTooltip(ps.getValue());
                    break;
                case DESCRIPTION:
                    groupsInfo[i].setDescription(ps.getValue());
                    break;
                default:
                    break;
                }
            }

            int[] idNodes = DcmStub.enumerateEntities(groupsDetailInfo[i].getEntityId(),
                    EntityType.NODE);
            int[] idChassises = DcmStub.enumerateEntities(groupsDetailInfo[i].getEntityId(),
                    EntityType.ENCLOSURE);
            int[] idAll = new int[idNodes.length + idChassises.length];
            for (int j = 0; j < idNodes.length; j++) {
                idAll[j] = idNodes[j];
            }
            for (int j = 0; j < idChassises.length; j++) {
                idAll[j + idNodes.length] = idChassises[j];
            }

            ArrayList<DevicevGatewayItem> subEntityList = new ArrayList<DevicevGatewayItem>();
            for (int deviceId : idAll) {
                pos = findWithId(devicesInfo, deviceId);
                if (pos >= 0) {
                    devicesInfo[pos].setParentId(groupsInfo[i].getId());
                    // The child is a copy, so it carries the group id just set as parent, while
                    // devicesInfo keeps the same object that later groups may overwrite.
                    subEntityList.add(new DevicevGatewayItem(devicesInfo[pos]));
                    // Removing a device that belongs to a group leaves only ungrouped devices in
                    // the list, and those become root items beside the groups. A device in several
                    // groups is appended to each group's children but removed once.
                    devicevGatewayList.remove(devicesInfo[pos]);
                }
            }
            groupsInfo[i].setChildren(subEntityList.toArray(new DevicevGatewayItem[0]));
        }

        ArrayList<TreeItem> rootItems = new ArrayList<TreeItem>();

        for (TreeItem item : groupsInfo) {
            rootItems.add(item);
        }
        for (TreeItem item : devicevGatewayList) {
            rootItems.add(item);
        }

        DeviceTree deviceTree = new DeviceTree();
        deviceTree.setDevices(devicesInfo);
        deviceTree.setGroups(rootItems.toArray(new TreeItem[0]));
        deviceTree.setExceedNodeLimit(exceedNodeLimit);
        deviceTree.setNodeLimit(lInfo.getNodeLimit());
        return deviceTree;
    }
}
