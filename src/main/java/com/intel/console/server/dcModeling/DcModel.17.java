package com.intel.console.server.dcModeling;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.dcModel.CabinetPDUInfo;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingRequset;
import com.intel.console.server.bean.dcModel.CabinetPDUMappingResponse;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.Entity;
import com.intel.console.server.bean.dcModel.EnumRackForCabinetPDUReq;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Static helpers for the data-center model. One lock guards room-layout reads and writes. It is a
 * ReentrantLock because getRoomBackground holds it while calling setDefaultRoomBackground, which
 * locks it again.
 */
public class DcModel {
    private static Lock    set_layout_lock = new ReentrantLock();

    /**
     * Builds a Device from the entity's properties. Cases run in property-array order, so when
     * several address properties are present, the last one decides the protocol and IP.
     * INBAND_OS_TYPE and the connector-derived OS type also overwrite each other in that order.
     */
    public static Device getDeviceManagementInfo(int id) throws ConsoleStubException {

        Property[] ps = DcmStub.getEntityProperties(id);
        Device device = new Device();
        device.setDeviceId(id);
        DeviceType dType = null;

        for (int i = 0; i < ps.length; i++) {
            switch (ps[i].getName()) {
                case NAME:
                    device.setName(ps[i].getValue());
                    break;
                case BMC_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.IPMI.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SNMP_ADDRESS:
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SNMP_PROTOCOL:
                    if (ps[i].getValue().equalsIgnoreCase("v3")) {
                        device.setProtocol(ConsoleProtocolType.SNMPv3.name());
                    } else {
                        device.setProtocol(ConsoleProtocolType.SNMPv1v2c.name());
                    }
                    break;
                case HTTPS_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.WS_MAN.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case SSH_ADDRESS:
                    device.setProtocol(ConsoleProtocolType.SSH.name());
                    device.setIpAddress(new IpString(ps[i].getValue()));
                    break;
                case INBAND_ADDRESS:
                    // The connector is looked up from the same property array. If it is absent,
                    // the Windows comparison depends on what getPropertyValue returns for a
                    // missing name.
                    String connector = DcModel.getPropertyValue(EntityProperty.CONNECTOR_NAME, ps);
                    if (isSSHInband(connector)) {
                        device.setOsType(DcModel.getInbandSSHOSType(connector));
                    } else if (connector.equalsIgnoreCase("com.intel.dcm.plugin.WMIWindowsPlugin")) {
                        device.setOsType("Windows");
                    }
                    device.setOsAddress(ps[i].getValue());
                    break;
                case ASSET_TAG:
                    device.setAssetTag(ps[i].getValue());
                    break;
                case CAPABILITIES:
                    device.setCapability(ps[i].getValue());
                    break;
                case DERATED_PWR:
                    // Integer.parseInt throws NumberFormatException on an empty or non-numeric
                    // value, which aborts the whole lookup.
                    device.setDeratedPower(Integer.parseInt(ps[i].getValue()));
                    break;
                case DESCRIPTION:
                    device.setDescription(ps[i].getValue());
                    break;
                case DEVICE_MODEL:
                    device.setModel(ps[i].getValue());
                    break;
                case DEVICE_TYPE:
                    device.setType(ps[i].getValue());
                    break;
                case MGMT_CONSOLE_URL:
                    device.setConsoleURL(ps[i].getValue());
                    break;
                case MGMT_PROCESSOR_TYPE:
                    device.setProcessorType(ps[i].getValue());
                    break;
                case RECEIVE_SNMP_ALERT:
                    device.setReceiveSnmpAlert(Boolean.valueOf(ps[i].getValue()));
                    break;
                case BMC_GUID:
                    device.setBmcGuid(ps[i].getValue());
                    break;
                case NODE_STATUS:
                    device.setPowerStatus(ps[i].getValue());
                    break;
                case INBAND_USERNAME:
                    device.setOsUsername(ps[i].getValue());
                    break;
                case INBAND_OS_TYPE:
                    device.setOsType(ps[i].getValue());
                    break;
            }
        }

        // If getEnumType throws, dType stays null rather than Unknown, so the customized-info
        // fallback below is not taken.
        try {
            dType = DeviceType.getEnumType(device.getType());
        } catch (IllegalArgumentException e) {
            AppLogger.warn("Unsupported device type: " +device.getType()+" ("+device.getIpAddress().getIp()+")");
        }
        // For Unknown types, the type and model come from the customized-info string. Element 0 is
        // the type and element 1 the model, which replaces any DEVICE_MODEL value.
        if (dType == DeviceType.Unknown) {
            String customInfo = DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, ps);
            String[] typeAndModel = DcModel.getTypeModel(customInfo);
            try {
                dType = DeviceType.getEnumType(typeAndModel[0]);
            } catch (IllegalArgumentException e) {
                dType = DeviceType.Unknown;
            }
            // Anything still unresolved is reported as an unmanaged server.
            if (dType == DeviceType.Unknown)
                dType = DeviceType.Unmanaged_server;
            device.setModel(typeAndModel[1]);
        }
        device.setType(DeviceType.getLocalString(dType));

        return device;
    }

    /**
     * A direct child counts as unmanaged when it has no physical parent (parent id 0).
     */
    private static boolean containsDirectUnmanagedDevice(int groupId) throws ConsoleStubException {
        // enumerate children entities of the given group ID
        int[] childIds = DcmStub.enumerateEntities(groupId, null);

        for (int id : childIds) {
            if (DcmStub.getPhysicalParent(id) == 0) // no physical parent means unmanaged
                return true;
        }
        return false;
    }

    public static String getConnectorName(int deviceId) throws ConsoleStubException {
        String connector;
        connector = DcmStub.getEntityProperty(deviceId, EntityProperty.CONNECTOR_NAME);
        return connector;
    }

    /**
     * Stores the reference point just set, then derives the affine mapping H from background pixel
     * coordinates (x, y) to grid cell coordinates (a, b). Three point pairs are needed. Set points
     * 2 and 3 re-read the full stored record. Set point 0 means the caller passed all three points
     * at once. Any other set point returns null after storing, with no mapping computed.
     */
    public static RoomBackgroundData setRoomMappingPos(RoomBackgroundData data)
            throws ConsoleDbException, ConsoleIllegalArgumentException, IOException {
        DatabaseAccess.getInstance().setRoomMappingPos(data);

        RoomBackgroundData newData = null;
        if (data.getSetPoint() == 2 || data.getSetPoint() == 3) {
            newData = DatabaseAccess.getInstance().getRoomBackground(data.getRoomId());
        } else if (data.getSetPoint() == 0) {
            newData = data; // default
        } else {
            return null;
        }

        if (newData == null) {
            return null;
        }

        // Point 2 must share the grid row (b) of point 1, and point 3 must share its column (a).
        // This keeps the two grid axes along the lines through point 1.
        if (data.getSetPoint() == 2) {
            if (newData.getB2() != newData.getB1())
                throw new ConsoleIllegalArgumentException("The second point must be in the same row as the first point in the grid",
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1);
            // the mapping is only computed once the third point is set
            return null;
        } else if (data.getSetPoint() == 3 || data.getSetPoint() == 0) {
            if (newData.getA3() != newData.getA1())
                throw new ConsoleIllegalArgumentException("The third point must be in the same column as the first point in the grid",
                        ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE, -1);
        }

        // Columns are homogeneous points [x, y, 1] and [a, b, 1]. H satisfies H·P = Q, so H =
        // Q·P⁻¹. If the three pixel points are collinear, P is singular and LUDecomposition throws
        // SingularMatrixException to the caller.
        double[][] p = { { newData.getX1(), newData.getX2(), newData.getX3() },
                { newData.getY1(), newData.getY2(), newData.getY3() }, { 1, 1, 1 } };

        double[][] q = { { newData.getA1(), newData.getA2(), newData.getA3() },
                { newData.getB1(), newData.getB2(), newData.getB3() }, { 1, 1, 1 } };

        RealMatrix mp = MatrixUtils.createRealMatrix(p);
        RealMatrix mq = MatrixUtils.createRealMatrix(q);

        RealMatrix mh = mq.multiply(new LUDecomposition(mp).getSolver().getInverse());
        double d[][] = mh.getData();

        newData.setH00(d[0][0]);
        newData.setH01(d[0][1]);
        newData.setH02(d[0][2]);
        newData.setH10(d[1][0]);
        newData.setH11(d[1][1]);
        newData.setH12(d[1][2]);
        newData.setH20(d[2][0]);
        newData.setH21(d[2][1]);
        newData.setH22(d[2][2]);

        // Only the nine H entries are persisted here; the reverse mapping is derived on read.
        DatabaseAccess.getInstance().setRoomMappingParam(newData);

        return newData;
    }

    /**
     * Returns the room layout, creating the default one on first access. It adds R = H⁻¹, which
     * maps grid cells back to pixel coordinates.
     */
    public static RoomBackgroundData getRoomBackground(int roomId)
            throws ConsoleDbException, IOException, ConsoleIllegalArgumentException, ConsoleInternalException, ConsoleSecurityException {
        RoomBackgroundData data = null;
        set_layout_lock.lock();
        try {
            data = DatabaseAccess.getInstance().getRoomBackground(roomId);
            if (data == null) {
                data = setDefaultRoomBackground(roomId, 0);
            } else {
                // The origin corner is kept as a separate configuration entry named like
                // "room_5_origin".
                String conf = "room_" + roomId + "_origin";
                String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
                if (originValue != null)
                    data.setOriginPos(Integer.parseInt(originValue));
            }
            double[][] h = { { data.getH00(), data.getH01(), data.getH02() },
                    { data.getH10(), data.getH11(), data.getH12() },
                    { data.getH20(), data.getH21(), data.getH22() } };
            RealMatrix rm = new LUDecomposition(MatrixUtils.createRealMatrix(h)).getSolver().getInverse();
            double r[][] = rm.getData();
            data.setR00(r[0][0]);
            data.setR01(r[0][1]);
            data.setR02(r[0][2]);
            data.setR10(r[1][0]);
            data.setR11(r[1][1]);
            data.setR12(r[1][2]);
            data.setR20(r[2][0]);
            data.setR21(r[2][1]);
            data.setR22(r[2][2]);
        } catch (SingularMatrixException e) { // this may happen when all h00~h22 equal 0
            AppLogger.info("exception: " + e.getMessage());
        } finally {
            set_layout_lock.unlock();
        }
        return data;
    }

    /**
     * Creates a 10000 x 10000 background split into 100 x 100 cells, each 100 units wide and high.
     * Three cell centres are then mapped to grid cells (1,1), (2,1) and (1,2). originPos selects
     * the corner where cell (1,1) lies: 0 = bottom left, 1 = top left, 2 = top right, 3 = bottom
     * right.
     */
    public static RoomBackgroundData setDefaultRoomBackground(int roomId, int originPos)
            throws ConsoleDbException, IOException, ConsoleIllegalArgumentException {
        set_layout_lock.lock();
        try {
            int minX = 0;
            int minY = 0;
            int maxX = 10000;
            int maxY = 10000;
            DatabaseAccess.getInstance().setRoomBackground(roomId, minX, minY, maxX, maxY);
            // gridWidth = (10000 - 0) / 100.0 = 100.0. The same holds for gridHeight.
            double gridWidth = (maxX - minX) / 100.0;
            double gridHeight = (maxY - minY) / 100.0;
            double a1, a2, a3;
            double b1, b2, b3;
            double x1, x2, x3;
            double y1, y2, y3;
            RoomBackgroundData mappingData = new RoomBackgroundData();
            mappingData.setRoomId(roomId);
            mappingData.setSetPoint(0);

            // Example for originPos 0: the points are (50, 9950), (150, 9950) and (50, 9850). The
            // resulting mapping is a = x/100 + 0.5 and b = 100.5 - y/100.
            if(originPos == 0){
                x1 = minX + gridWidth / 2d;  //bottom left
                y1 = maxY - gridHeight / 2d;
                x2 = minX + gridWidth + gridWidth / 2d;  //bottom right
                y2 = maxY - gridHeight / 2d;
                x3 = minX + gridWidth / 2d;  //top left
                y3 = maxY - (gridHeight + gridHeight / 2d);
            } else if(originPos == 1){
                x1 = minX + gridWidth / 2d;  //top left
                y1 = minY + gridHeight / 2d;
                x2 = minX + gridWidth + gridWidth / 2d;  //top right
                y2 = minY + gridHeight / 2d;
                x3 = minX + gridWidth / 2d;  //bottom left
                y3 = minY + (gridHeight + gridHeight / 2d);
            } else if(originPos == 2){
                x1 = maxX - gridWidth / 2d;  //top right
                y1 = minY + gridHeight / 2d;
                x2 = maxX - (gridWidth + gridWidth / 2d);  //top left
                y2 = minY + gridHeight / 2d;
                x3 = maxX - gridWidth / 2d;  //bottom right
                y3 = minY + (gridHeight + gridHeight / 2d);
            } else if (originPos == 3) {
                x1 = maxX - gridWidth / 2d;  //bottom right
                y1 = maxY - gridHeight / 2d;
                x2 = maxX - (gridWidth + gridWidth / 2d);  //bottom left
                y2 = maxY - gridHeight / 2d;
                x3 = maxX - gridWidth / 2d;  //top right
                y3 = maxY - (gridHeight + gridHeight / 2d);
            } else {
                 throw new ConsoleIllegalArgumentException("Illegal room origin position value:"+originPos,
                                            ConsoleIllegalArgumentException.ConsoleIllegalArgumentExceptionReason.ILLEGAL_VALUE,
                                            -1895890944);
            }

            // The grid points satisfy the same-row and same-column checks in setRoomMappingPos: b2
            // == b1 and a3 == a1.
            mappingData.setX1(x1);
            mappingData.setY1(y1);
            a1 = 1.0;
            b1 = 1.0;
            mappingData.setA1(a1);
            mappingData.setB1(b1);

            mappingData.setX2(x2);
            mappingData.setY2(y2);
            a2 = 2.0;
            b2 = 1.0;
            mappingData.setA2(a2);
            mappingData.setB2(b2);

            mappingData.setX3(x3);
            mappingData.setY3(y3);
            a3 = 1.0;
            b3 = 2.0;
            mappingData.setA3(a3);
            mappingData.setB3(b3);

            // Set point 0 makes setRoomMappingPos use this object directly instead of re-reading
            // it from the database.
            RoomBackgroundData ret = setRoomMappingPos(mappingData);
            if (ret == null) {
                return null;
            }

            // The bounds are copied onto the result because the mapping object built here does not
            // carry them.
            ret.setRoomId(roomId);
            ret.setMinX(0);
            ret.setMinY(0);
            ret.setMaxX(maxX);
            ret.setMaxY(maxY);
            return ret;
        } finally {
            set_layout_lock.unlock();
        }
    }

    /**
     * Returns the chain of physical ancestors, nearest parent first, excluding the entity itself.
     * The walk stops at the first parent id that is 0 or negative.
     */
    public static IdName[] getEntityPath(int entityId) throws ConsoleStubException {
        List<IdName> ret = new LinkedList<>();
        int parent = entityId;

        do {
            parent = DcmStub.getPhysicalParent(parent);
            if (parent > 0) {
                IdName idName = new IdName();
                idName.setId(parent);
                idName.setName(getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(parent)));
                ret.add(idName);
            }
        } while (parent > 0);

        return ret.toArray(new IdName[ret.size()]);
    }

    /**
     * Same walk as getEntityPath, but each ancestor carries its entity type, name and description.
     * The type field is set to the entity type.
     */
    public static Entity[] getEntityPathEntities(int entityId) throws ConsoleStubException {
        List<Entity> ret = new LinkedList<>();
        int parent = entityId;

        do {
            parent = DcmStub.getPhysicalParent(parent);
            if (parent > 0) {
                Property[] props = DcmStub.getEntityProperties(parent);
                Entity entity = new Entity();
                entity.setId(parent);
                entity.setEntityType(getPropertyValue(EntityProperty.ENTITY_TYPE, props));
                entity.setName(getPropertyValue(EntityProperty.NAME, props));
                entity.setType(entity.getEntityType());
                entity.setDescription(getPropertyValue(EntityProperty.DESCRIPTION, props));
                ret.add(entity);
            }
        } while (parent > 0);

        return ret.toArray(new Entity[ret.size()]);
    }
    // capabilities: a ';'-separated list, compared case-insensitively

    public static boolean hasCapability(String entityCapabilities, String capability) {
        if (entityCapabilities == null || capability == null) {
            return false;
        }
        String[] caps = entityCapabilities.toLowerCase().split(";");
        capability = capability.toLowerCase();
        for (String cap : caps) {
            if (capability.equals(cap.trim())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasMonCpuTelemetryCapability(String capabilities) {
        return DcModel.hasCapability(capabilities, "cpu telemetry");
    }

    public static boolean hasPwrMonCapability(String capabilities) {
        return DcModel.hasCapability(capabilities, "power monitoring")
                || DcModel.hasCapability(capabilities, "instant power monitoring");
    }

    public static boolean hasTempMonCapability(String capabilities) {
        return DcModel.hasCapability(capabilities, "inlet temperature monitoring");
    }

    /**
     * The mixed case here does not matter, because the comparison lowercases both sides.
     */
    public static boolean hasHealthMonCapability(String capabilities) {
        return DcModel.hasCapability(capabilities, "Health monitoring");
    }

    /**
     * An unknown task id does nothing. The cancel flag is set under the task's write lock so
     * readers of the task info see it consistently. The database update comes afterward; if it
     * fails, the failure is only logged and the in-memory flag stays set.
     */
    public static void cancelImportTask(IdRequest reqData) {
        if (ExcelImporter.importTaskInfos.containsKey(reqData.getId())) {
            ImportTaskInfo importTaskInfo = ExcelImporter.importTaskInfos.get(reqData.getId());
            try {
                importTaskInfo.lockWriteLock();
                importTaskInfo.setCancelled(true);
            } finally {
                importTaskInfo.unlockWriteLock();
            }
            try {
                DatabaseAccess.getInstance().updateImportTask(importTaskInfo);
            } catch (Exception e) {
                AppLogger.info("exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * A cabinet PDU is a RACK entity whose customized info has rackType 1. op 0 adds the racks to
     * the PDU, and op 1 removes them. Stub failures are logged and swallowed, so the method then
     * returns without changing anything.
     */
    public static void ProcessCabinetPDUMapping(CabinetPDUMappingRequset pduMapping) throws ConsoleIllegalArgumentException, ConsoleDbException {
         if(pduMapping == null ||
            pduMapping.getRackIds() == null){
            throw new ConsoleIllegalArgumentException("Invalid parameters!", -1);
         }

         try {
            //check the pdu is indeed a cabinet pdu
            String type = DcmStub.getEntityProperty(pduMapping.getPduId(), EntityProperty.ENTITY_TYPE);
            if(!type.equalsIgnoreCase(EntityType.RACK.name())){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(pduMapping.getPduId(), EntityProperty.CUSTOMIZED_INFO));
            String rackTypeString = ci.GetValue("rackType");
            // A missing rackType is treated as 0, which is rejected as not a cabinet PDU. A
            // non-numeric value throws NumberFormatException.
            int rackTypeValue = (rackTypeString != "")? Integer.parseInt(rackTypeString) : 0;
            if(rackTypeValue != 1){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            switch (pduMapping.getOp()) {
                case 0:
                    DatabaseAccess.getInstance().addRacktoCabinetPDU(pduMapping.getPduId(), pduMapping.getRackIds());
                    break;
                case 1:
                    DatabaseAccess.getInstance().removeRackfromCabinetPDU(pduMapping.getPduId(), pduMapping.getRackIds());
                    break;
                default:
                    throw new ConsoleIllegalArgumentException("Invalid option for cabinet pdu mapping!", -1);
            }
        } catch (ConsoleStubException e) {
            AppLogger.warn("Fail to get cabinet pdu info from SDK with exception:"+  e.getMessage());
        }
    }

    /**
     * Lists the racks mapped to a cabinet PDU, with each rack's parent (its row) name. A stub
     * failure is logged, and the racks gathered so far are returned, possibly none.
     */
    public static CabinetPDUInfo[] getCabinetPDUMapping(int pduId) throws ConsoleDbException, ConsoleIllegalArgumentException {
        ArrayList<CabinetPDUInfo> rackDetails = new ArrayList<CabinetPDUInfo>();
         try {
            //check the pdu is indeed a cabinet pdu
            String type = DcmStub.getEntityProperty(pduId, EntityProperty.ENTITY_TYPE);
            if(!type.equalsIgnoreCase(EntityType.RACK.name())){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(pduId, EntityProperty.CUSTOMIZED_INFO));
            String rackTypeString = ci.GetValue("rackType");
            int rackTypeValue = (rackTypeString != "")? Integer.parseInt(rackTypeString) : 0;
            if(rackTypeValue != 1){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            Integer[] racks = DatabaseAccess.getInstance().getRacksFromCabinetPDU(pduId)
                                                            .toArray(new Integer[0]);
            for( int rack: racks) {
                String rackName = DcmStub.getEntityProperty(rack, EntityProperty.NAME);
                int parent = DcmStub.getPhysicalParent(rack);
                String rowName = DcmStub.getEntityProperty(parent, EntityProperty.NAME);

                CabinetPDUInfo info = new CabinetPDUInfo();
                info.setRackId(rack);
                info.setRackName(rackName);
                info.setRowName(rowName);
                rackDetails.add(info);
            }
        } catch (ConsoleStubException e) {
            AppLogger.warn("Fail to get cabinet pdu info with exception:"+  e.getMessage());
        }

        return rackDetails.toArray(new CabinetPDUInfo[rackDetails.size()]);
    }

    /**
     * Lists racks in the given row that could still be attached to the PDU. The PDU itself, racks
     * already mapped to it, and other cabinet PDUs are excluded. Stub failures are logged and give
     * a partial or empty list.
     */
    public static CabinetPDUMappingResponse enumerateRacksForCabinetPDU(EnumRackForCabinetPDUReq req) throws ConsoleDbException, ConsoleIllegalArgumentException {
        CabinetPDUMappingResponse ret =new CabinetPDUMappingResponse();
        ArrayList<CabinetPDUInfo> rackDetails = new ArrayList<CabinetPDUInfo>();

        try {
            // The rack list is fetched before the PDU checks, so an invalid PDU still costs this
            // enumeration.
            int[] totalRacks = DcmStub.enumerateEntities(req.getRowId(), EntityType.RACK);
            //check the pdu is indeed a cabinet pdu
            String type = DcmStub.getEntityProperty(req.getPduId(), EntityProperty.ENTITY_TYPE);
            if(!type.equalsIgnoreCase(EntityType.RACK.name())){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(req.getPduId(), EntityProperty.CUSTOMIZED_INFO));
            String rackTypeString = ci.GetValue("rackType");
            int rackTypeValue = (rackTypeString != "")? Integer.parseInt(rackTypeString) : 0;
            if(rackTypeValue != 1){
                throw new ConsoleIllegalArgumentException("the pduId specified is not a cabinet PDU!", -1);
            }

            ArrayList<Integer> associatedRacks =
                    DatabaseAccess.getInstance().getRacksFromCabinetPDU(req.getPduId());
            for( int rack: totalRacks) {
                if(rack != req.getPduId() &&                    //filter the pdu out
                    !associatedRacks.contains(rack) &&          //filter out existing racks
                    !DcModel.isCabinetPDU(rack)) {              //filter out cabinet pdu's
                    CabinetPDUInfo info = new CabinetPDUInfo();
                    info.setRackId(rack);
                    info.setRackName(DcmStub.getEntityProperty(rack, EntityProperty.NAME));
                    rackDetails.add(info);
                }
            }
        } catch (ConsoleStubException e) {
            AppLogger.warn("Fail to enumerate rack info for cabinet pdu with exception:"+  e.getMessage());
        }

        ret.setRacks(rackDetails.toArray(new CabinetPDUInfo[rackDetails.size()]));
        return ret;
    }
}
