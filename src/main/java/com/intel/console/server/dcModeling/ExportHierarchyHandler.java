/*
 * Builds the sheet with a depth-first walk. export sets up the columns and the header, resolves
 * the start group and the names of its parents, and then exportGroup writes one row per group
 * before recursing into its children, so each group's row comes directly before the rows of its
 * descendants. The instance fields columns, sheet, rowIndex and exportDevice hold the state of one
 * export and are shared by exportGroup, exportDevice and writeRow, so one instance must not run
 * two exports at once. The names of enclosing groups travel down as an EnumMap path that each
 * level copies before adding its own name.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.ExportHierarchyRequest;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.excelimport.ExcelImporter.TABLE_HEADER;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes the physical hierarchy under a group (datacenter, room, row or rack; all datacenters for
 * an id of 0 or less) as an .xlsx sheet in the layout the Excel import reads: the import header
 * names, one row per group with TYPE and NAME left empty (the rows that import as groups only),
 * the names of the group and its parents in the DC, ROOM, ROW and RACK columns, and the group
 * settings in their import columns. With exportDevice, every device placed directly in a rack
 * follows its rack as a row with NAME and TYPE (the protocol, or the unmanaged device type); the
 * credentials are not exported and must be filled in before such a file is imported.
 */
public class ExportHierarchyHandler {

    /**
     * The position of each header in this list is its column index in every row, and the header
     * row writes the enum names in this order.
     */
    private static final List<TABLE_HEADER> GROUP_COLUMNS = Arrays.asList(
            TABLE_HEADER.NAME, TABLE_HEADER.TYPE,
            TABLE_HEADER.DC, TABLE_HEADER.ROOM, TABLE_HEADER.ROW, TABLE_HEADER.RACK,
            TABLE_HEADER.DCPOWERCAPACITY, TABLE_HEADER.DC_ELECTRICITY_RATE,
            TABLE_HEADER.ROOMPOWERCAPACITY,
            TABLE_HEADER.ROWPOWERCAPACITY, TABLE_HEADER.ROWWEIGHTCAPACITY_KG,
            TABLE_HEADER.RACKPOWERCAPACITY, TABLE_HEADER.RACKCAPACITY, TABLE_HEADER.RACK_SLOT_ORDER,
            TABLE_HEADER.GRIDX, TABLE_HEADER.GRIDY, TABLE_HEADER.RACKDIRECTION,
            TABLE_HEADER.RACKWEIGHTCAPACITY_KG, TABLE_HEADER.RACKWEIGHT_KG, TABLE_HEADER.RACKMISCWEIGHT_KG);

    /**
     * Appended after the group columns only when devices are exported, so a sheet with groups only
     * has no device columns.
     */
    private static final List<TABLE_HEADER> DEVICE_COLUMNS = Arrays.asList(
            TABLE_HEADER.ADDRESS, TABLE_HEADER.MODEL, TABLE_HEADER.DESCRIPTION, TABLE_HEADER.PLATFORM_ID,
            TABLE_HEADER.SIZE, TABLE_HEADER.LOCATION, TABLE_HEADER.DERATEDPOWER, TABLE_HEADER.NAMEPLATEPOWER,
            TABLE_HEADER.WEIGHT_KG, TABLE_HEADER.HTTPSPORT, TABLE_HEADER.SSHPORT, TABLE_HEADER.AUTHENTICATEENTITY,
            TABLE_HEADER.OSTYPE, TABLE_HEADER.OSADDRESS, TABLE_HEADER.OSUSERNAME, TABLE_HEADER.OSSSHPORT,
            TABLE_HEADER.REPORTINLETTEMP, TABLE_HEADER.BIRTHDAY, TABLE_HEADER.CUSTOM_MGMTCONSOLEURL);

    /**
     * Set up afresh by each export call; writeRow reads columns and sheet and advances rowIndex.
     */
    private List<TABLE_HEADER> columns;
    private XSSFSheet sheet;
    private int rowIndex;
    private boolean exportDevice;

    public void export(ExportHierarchyRequest request, OutputStream os) throws Exception {
        exportDevice = request.isExportDevice();
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and addAll
        // on it would throw UnsupportedOperationException.
        columns = new ArrayList<TABLE_HEADER>(GROUP_COLUMNS);
        if (exportDevice) {
            columns.addAll(DEVICE_COLUMNS);
        }

        // The workbook is closed by try-with-resources after it has been written; the output
        // stream is only flushed and never closed, so the caller keeps ownership of it.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            sheet = workbook.createSheet("Hierarchy");
            rowIndex = 0;
            // Row 0 is the header; group and device rows start at 1.
            XSSFRow header = sheet.createRow(rowIndex++);
            for (int i = 0; i < columns.size(); i++) {
                header.createCell(i).setCellValue(columns.get(i).name());
            }

            if (request.getId() <= 0) {
                // Each datacenter starts with an empty parent path, since nothing lies above it.
                for (EntityDetailedInfo dc : DcmStub.enumerateEntitiesWithDetails(-1, EntityType.DATACENTER)) {
                    exportGroup(dc.getEntityId(), EntityType.DATACENTER, dc.getEntityProperty(),
                            new EnumMap<TABLE_HEADER, String>(TABLE_HEADER.class));
                }
            } else {
                Property[] props = DcmStub.getEntityProperties(request.getId());
                EntityType type = EntityType.valueOf(
                        DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, props).toUpperCase());
                // For a start entity that is not a datacenter, room, row or rack, the sheet keeps
                // only its header row.
                if (getNameColumn(type) != null) {
                    // the names of the parents go into their columns of every row
                    EnumMap<TABLE_HEADER, String> path = new EnumMap<TABLE_HEADER, String>(TABLE_HEADER.class);
                    // Walks upward until the parent id is 0 or less; for a rack in row "R1", room
                    // "A" and datacenter "DC1" this fills ROW, ROOM and DC, and a parent of any
                    // other type is passed over.
                    int parentId = DcmStub.getPhysicalParent(request.getId());
                    while (parentId > 0) {
                        Property[] parentProps = DcmStub.getEntityProperties(parentId);
                        TABLE_HEADER column = getNameColumn(EntityType.valueOf(
                                DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, parentProps).toUpperCase()));
                        if (column != null) {
                            path.put(column, DcModel.getPropertyValue(EntityProperty.NAME, parentProps));
                        }
                        parentId = DcmStub.getPhysicalParent(parentId);
                    }
                    exportGroup(request.getId(), type, props, path);
                }
            }

            workbook.write(os);
        }
        os.flush();
    }

    private void exportGroup(int id, EntityType type, Property[] props, EnumMap<TABLE_HEADER, String> parentPath)
            throws Exception {
        // Copied so that siblings do not see each other's names; the children receive this path
        // with the group's own name added.
        EnumMap<TABLE_HEADER, String> path = new EnumMap<TABLE_HEADER, String>(parentPath);
        path.put(getNameColumn(type), DcModel.getPropertyValue(EntityProperty.NAME, props));

        // Settings go only into this row's cells and not into the path, so children never inherit
        // them.
        EnumMap<TABLE_HEADER, String> cells = new EnumMap<TABLE_HEADER, String>(path);
        CustomizedInfo ci = new CustomizedInfo(DcModel.getPropertyValue(EntityProperty.CUSTOMIZED_INFO, props));
        String powerLimit = DcModel.getPropertyValue(EntityProperty.PDU_PWR_LIMIT, props);
        EntityType childType = null;
        // Each case fills its own capacity columns and names the type of its children; only a rack
        // leaves childType null, which makes its devices the next rows.
        switch (type) {
            case DATACENTER:
                cells.put(TABLE_HEADER.DCPOWERCAPACITY, powerLimit);
                cells.put(TABLE_HEADER.DC_ELECTRICITY_RATE, ci.GetValue("electricityRate"));
                childType = EntityType.ROOM;
                break;
            case ROOM:
                cells.put(TABLE_HEADER.ROOMPOWERCAPACITY, powerLimit);
                childType = EntityType.ROW;
                break;
            case ROW:
                cells.put(TABLE_HEADER.ROWPOWERCAPACITY, powerLimit);
                cells.put(TABLE_HEADER.ROWWEIGHTCAPACITY_KG, ci.GetValue(WeightUtil.CI_WEIGHT_CAPACITY));
                childType = EntityType.RACK;
                break;
            case RACK:
                cells.put(TABLE_HEADER.RACKPOWERCAPACITY, powerLimit);
                cells.put(TABLE_HEADER.RACKCAPACITY, DcModel.getPropertyValue(EntityProperty.DIMENSION, props));
                cells.put(TABLE_HEADER.RACK_SLOT_ORDER, ci.GetValue("slotOrder"));
                cells.put(TABLE_HEADER.RACKWEIGHTCAPACITY_KG, ci.GetValue(WeightUtil.CI_WEIGHT_CAPACITY));
                cells.put(TABLE_HEADER.RACKWEIGHT_KG, ci.GetValue(WeightUtil.CI_WEIGHT));
                cells.put(TABLE_HEADER.RACKMISCWEIGHT_KG, ci.GetValue(WeightUtil.CI_MISC_WEIGHT));
                // Queried with a single rack id, so the first entry of the returned racks is this
                // rack's position.
                RackPositionData position = DatabaseAccess.getInstance().getRoomRackPosition(new int[] { id }).getRacks()[0];
                // (-1, -1) is an unplaced rack
                if (position.getX() != -1 || position.getY() != -1) {
                    // Written when at least one coordinate differs from -1, so a rack at (-1, 4)
                    // still exports both coordinates and its direction.
                    cells.put(TABLE_HEADER.GRIDX, formatNumber(position.getX()));
                    cells.put(TABLE_HEADER.GRIDY, formatNumber(position.getY()));
                    cells.put(TABLE_HEADER.RACKDIRECTION, String.valueOf(position.getDir()));
                }
                break;
            default:
                break;
        }
        // The group's row is written before any child row, which gives the sheet its depth-first
        // order.
        writeRow(cells);

        // Devices are listed only under racks; devices placed directly in a datacenter, room or
        // row are not exported.
        if (childType != null) {
            for (EntityDetailedInfo child : DcmStub.enumerateEntitiesWithDetails(id, childType)) {
                exportGroup(child.getEntityId(), childType, child.getEntityProperty(), path);
            }
        } else if (exportDevice) {
            for (Device device : DcModel.getDirectDevicesInGroup(id, false, false)) {
                exportDevice(device, path);
            }
        }
    }

    private void exportDevice(Device device, EnumMap<TABLE_HEADER, String> path) {
        EnumMap<TABLE_HEADER, String> cells = new EnumMap<TABLE_HEADER, String>(path);
        cells.put(TABLE_HEADER.NAME, device.getName());
        // the import takes a protocol for a managed device and the device type for an unmanaged one
        cells.put(TABLE_HEADER.TYPE, DeviceType.isUnmanaged(device.getType()) ? device.getType() : device.getProtocol());
        // The IP address object can be absent, in which case ADDRESS stays empty instead of
        // failing.
        cells.put(TABLE_HEADER.ADDRESS, device.getIpAddress() != null ? device.getIpAddress().getIp() : null);
        cells.put(TABLE_HEADER.MODEL, device.getModel());
        cells.put(TABLE_HEADER.DESCRIPTION, device.getDescription());
        cells.put(TABLE_HEADER.PLATFORM_ID, device.getPlatformId());
        cells.put(TABLE_HEADER.SIZE, toText(device.getSize()));
        cells.put(TABLE_HEADER.LOCATION, toText(device.getLocation()));
        // A derated power of 0 or less leaves the cell empty.
        if (device.getDeratedPower() > 0) {
            cells.put(TABLE_HEADER.DERATEDPOWER, String.valueOf(device.getDeratedPower()));
        }
        cells.put(TABLE_HEADER.NAMEPLATEPOWER, toText(device.getNameplatePower()));
        // Unlike derated power, a weight of 0 is written as "0", and only a negative weight leaves
        // the cell empty; a weight of 12.0 is written as "12".
        if (device.getWeight() >= 0) {
            cells.put(TABLE_HEADER.WEIGHT_KG, formatNumber(device.getWeight()));
        }
        cells.put(TABLE_HEADER.HTTPSPORT, toText(device.getHttpsPort()));
        cells.put(TABLE_HEADER.SSHPORT, toText(device.getSshPort()));
        cells.put(TABLE_HEADER.AUTHENTICATEENTITY, toText(device.getAuthenticateEntity()));
        cells.put(TABLE_HEADER.OSTYPE, device.getOsType());
        cells.put(TABLE_HEADER.OSADDRESS, device.getOsAddress());
        cells.put(TABLE_HEADER.OSUSERNAME, device.getOsUsername());
        cells.put(TABLE_HEADER.OSSSHPORT, toText(device.getOsSshPort()));
        cells.put(TABLE_HEADER.REPORTINLETTEMP, toText(device.getReportIntletTemp()));
        cells.put(TABLE_HEADER.BIRTHDAY, device.getBirthDay());
        cells.put(TABLE_HEADER.CUSTOM_MGMTCONSOLEURL, device.getCustomConsoleURL());
        writeRow(cells);
    }

    /**
     * Values go in as text cells, which the import reads for text and number columns alike; empty
     * values leave the cell out.
     */
    private void writeRow(EnumMap<TABLE_HEADER, String> cells) {
        // The post-increment gives each row the next free index, so rows never overwrite one
        // another.
        XSSFRow row = sheet.createRow(rowIndex++);
        for (int i = 0; i < columns.size(); i++) {
            String value = cells.get(columns.get(i));
            // Null and empty values create no cell at all, so a missing value and an empty string
            // look the same in the sheet.
            if (value != null && !value.isEmpty()) {
                row.createCell(i).setCellValue(value);
            }
        }
    }

    /**
     * Maps the four group types to their name columns; any other type gives null, which export
     * uses to skip an unsupported start group.
     */
    private static TABLE_HEADER getNameColumn(EntityType type) {
        switch (type) {
            case DATACENTER:
                return TABLE_HEADER.DC;
            case ROOM:
                return TABLE_HEADER.ROOM;
            case ROW:
                return TABLE_HEADER.ROW;
            case RACK:
                return TABLE_HEADER.RACK;
            default:
                return null;
        }
    }

    private static String toText(Object value) {
        // A null-safe toString for boxed numbers and other objects, so an unset value yields no
        // cell.
        return value != null ? value.toString() : null;
    }

    /**
     * Whole numbers without a fraction, e.g. 3.0 gives "3".
     */
    private static String formatNumber(double value) {
        // Math.rint equals the value only for whole numbers: 2.5 gives "2.5", while -1.0 gives
        // "-1" through the long cast.
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
