/*
 * Converts a REST batch-add request into a one-sheet Excel workbook and hands that workbook to the
 * Excel importer as a batch-add task. addBatchAddTask first runs validateDeviceInfo on every
 * device, so a bad device rejects the whole request before any file is written. It then builds a
 * header row from the fixed column list, plus any custom attribute definitions when a device
 * carries custom attributes. It writes one row per device with cells in exactly the header order,
 * saves the file under ExcelImporter.directoryName, starts the import, and returns the task looked
 * up by the generated file name. The only state shared across calls is the static task sequence
 * counter.
 */
package com.intel.console.rest.service.batchAdd;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.BatchAddTaskDeviceDatas;
import com.intel.console.rest.model.BatchAddTaskInfo;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.rest.service.device.DeviceUtil;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dcModeling.CustomAttributeHandler;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleFileFormatException;
import com.intel.console.server.exception.ConsoleFileNotFoundException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsolePasswordCheckException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.dcm.api.constants.CustomAttributeType;
import com.intel.dcm.api.constants.ProtocolType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.Vendor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Service;

/**
 * Spring service for batch-add REST requests. Its one public method validates the devices, writes
 * them to a workbook whose column order is fixed by IMPORT_HEADERS, and starts the import of that
 * workbook.
 */
@Service
public class AddBatchAddTaskService {
    /**
     * Fixed header row of the generated sheet, shared by every request and never modified after
     * the static block. The position of each entry must match the position of the hand-written
     * cell block for the same field in addBatchAddTask, because cells are placed by a running
     * column index, not looked up by header name.
     */
    private static final List<String> IMPORT_HEADERS;

    static {
        // Fills the 52 fixed headers in column order, from NAME at column 0 to VENDOR at column
        // 51. Any header added, removed or reordered here needs the same change in the per-device
        // cell blocks.
        IMPORT_HEADERS = new ArrayList<>();
        IMPORT_HEADERS.add("NAME");
        IMPORT_HEADERS.add("TYPE");
        IMPORT_HEADERS.add("ADDRESS");
        IMPORT_HEADERS.add("USERNAME");
        IMPORT_HEADERS.add("PASSWORD");
        IMPORT_HEADERS.add("KEY");
        IMPORT_HEADERS.add("DERATEDPOWER");
        IMPORT_HEADERS.add("NAMEPLATEPOWER");
        IMPORT_HEADERS.add("SNMPCOMMUNITYSTRING");
        IMPORT_HEADERS.add("SNMPENCRYPTIONPASSWORD");
        IMPORT_HEADERS.add("SNMPAUTHENTICATIONPROTOCOL");
        IMPORT_HEADERS.add("SNMPENCRYPTIONPROTOCOL");
        IMPORT_HEADERS.add("HTTPSPORT");
        IMPORT_HEADERS.add("SSHPORT");
        IMPORT_HEADERS.add("AUTHENTICATEENTITY");
        IMPORT_HEADERS.add("SIZE");
        IMPORT_HEADERS.add("LOCATION");
        IMPORT_HEADERS.add("TYPICALPOWER");
        IMPORT_HEADERS.add("IDLEPOWER");
        IMPORT_HEADERS.add("PEAKPOWER");
        IMPORT_HEADERS.add("MODEL");
        IMPORT_HEADERS.add("OSTYPE");
        IMPORT_HEADERS.add("OSADDRESS");
        IMPORT_HEADERS.add("OSUSERNAME");
        IMPORT_HEADERS.add("OSPASSWORD");
        IMPORT_HEADERS.add("OSSSHPORT");
        IMPORT_HEADERS.add("DESCRIPTION");
        IMPORT_HEADERS.add("REPORTINLETTEMP");
        IMPORT_HEADERS.add("BIRTHDAY");
        IMPORT_HEADERS.add("CUSTOM_MGMTCONSOLEURL");
        IMPORT_HEADERS.add("WIDTH");
        IMPORT_HEADERS.add("HEIGHT");
        IMPORT_HEADERS.add("START_X");
        IMPORT_HEADERS.add("START_Y");
        IMPORT_HEADERS.add("EPR");
        IMPORT_HEADERS.add("WEIGHT_KG");
        IMPORT_HEADERS.add("PLATFORM_ID");
        IMPORT_HEADERS.add("RACK");
        IMPORT_HEADERS.add("ROW");
        IMPORT_HEADERS.add("ROOM");
        IMPORT_HEADERS.add("DC");
        IMPORT_HEADERS.add("ENCLOSURE");
        IMPORT_HEADERS.add("PROVISIONING_USER");
        IMPORT_HEADERS.add("RACKCAPACITY");
        IMPORT_HEADERS.add("RACKPOWERCAPACITY");
        IMPORT_HEADERS.add("DCPOWERCAPACITY");
        IMPORT_HEADERS.add("DC_ELECTRICITY_RATE");
        IMPORT_HEADERS.add("ROOMPOWERCAPACITY");
        IMPORT_HEADERS.add("ROWPOWERCAPACITY");
        IMPORT_HEADERS.add("GRIDX");
        IMPORT_HEADERS.add("GRIDY");
        // VENDOR is the last fixed column, so custom attribute columns appended per request start
        // at index 52.
        IMPORT_HEADERS.add("VENDOR");

    }
    /**
     * Suffix of the workbook file that this service writes and passes to the importer.
     */
    private final String BATCH_ADD_TASK_FILENAME_SUFFIX = "-restful-internal.xlsx";
    /**
     * Suffix of the second name passed to the importer alongside the written file. This class does
     * not create a file with this name itself.
     */
    private final String BATCH_ADD_TASK_ORIGINAL_FILENAME_SUFFIX = "-restful-internal-original.xlsx";

    /**
     * Process-wide counter, shared by all calls, that adds a short sequence number to each
     * generated file name.
     */
    private static AtomicLong taskSeq = new AtomicLong(0);

    /**
     * Validates every device, writes the sheet, starts the import, and returns the task info for
     * the new file. Any failure is reported as a RestException: validation errors carry specific
     * codes, file and stub problems carry INTERNAL_ERROR. A null or empty device array is rejected
     * before anything else.
     */
    public BatchAddTaskInfo addBatchAddTask(UserInfo currentUserInfo, BatchAddTaskDeviceDatas datas) {
        if (datas.getDevices() == null || datas.getDevices().length == 0) {
            throw new RestException(ErrorCode.INVALID_PARAMETER);
        }
        // Becomes true as soon as one device has a non-empty custom attribute list. Only then are
        // custom attribute definitions fetched and extra columns added.
        boolean hasCustomAttributes = false;
        for (BatchAddTaskDeviceDatas.BatchAddTaskDevice deviceInfo : datas.getDevices()) {
            // Runs on every device, even after custom attributes have been found. It may throw and
            // abort the whole request, and it sets ids on custom attribute items as a side effect.
            validateDeviceInfo(deviceInfo);
            if (!hasCustomAttributes) {
                if (deviceInfo != null && deviceInfo.getCustomAttributes() != null && deviceInfo.getCustomAttributes().size() > 0) {
                    hasCustomAttributes = true;
                }
            }
        }
        // Works on a per-request copy so that the appended custom headers never leak into the
        // shared static list.
        List<String> latestImportHeaders = new ArrayList<>();
        latestImportHeaders.addAll(IMPORT_HEADERS);
        if (hasCustomAttributes) {
            CustomAttributeDef[] customFields = null;
            try {
                // Fetches the custom attribute definitions that become extra columns. A stub
                // failure is turned into INTERNAL_ERROR.
                customFields = DcmStub.enumerateCustomAttributes(true);
            } catch (ConsoleStubException e) {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
            // If no definitions come back, only the 52 fixed headers are written, and the later
            // custom-column loop writes nothing for any device.
            if (customFields != null && customFields.length > 0) {
                for (CustomAttributeDef cad : customFields) {
                    if (cad != null) {
                        // Non-built-in attribute headers carry a trailing '*'
                        if (cad.isBuildIn()) {
                            // Built-in attribute names are used as headers unchanged.
                            latestImportHeaders.add(cad.getName());
                        } else {
                            latestImportHeaders.add(cad.getName() + "*");
                        }
                    }
                }
            }
        }

        // Builds a unique name from a random UUID plus the counter reduced to 0–999. For example,
        // with the counter at 1234 the name is the UUID followed by "-234-restful-internal.xlsx".
        // Uniqueness comes from the UUID; the sequence number only repeats every 1000 tasks.
        String uuid = UUID.randomUUID().toString();
        long taskSeqNum = taskSeq.get() % 1000;
        String fileName = uuid.concat("-" + String.valueOf(taskSeqNum) + BATCH_ADD_TASK_FILENAME_SUFFIX);
        // Uses the same UUID and sequence number as fileName, so the two names differ only in
        // their suffix.
        String originalFileName = uuid.concat("-" + String.valueOf(taskSeqNum) + BATCH_ADD_TASK_ORIGINAL_FILENAME_SUFFIX);
        // Advances the counter after both names are built, so the next call gets the next sequence
        // number.
        taskSeq.incrementAndGet();
        // The file name is appended directly to ExcelImporter.directoryName; no separator is added
        // here.
        File xlsFile = new File(ExcelImporter.directoryName + fileName);
        // Try-with-resources closes both the workbook and the file stream on success and on
        // failure. Opening the stream creates the file before any content is written.
        try (FileOutputStream outputStream = new FileOutputStream(xlsFile);
             XSSFWorkbook xssWorkbook = new XSSFWorkbook()) {
            // Single sheet holding the header row at index 0 and the device rows after it.
            XSSFSheet sheet = xssWorkbook.createSheet("restapi");
            int rowIndex = 0;
            // Row 0 gets one string cell per header in latestImportHeaders, including any custom
            // headers with their '*' marker.
            XSSFRow row = sheet.createRow(rowIndex);
            for (int columnIndex = 0; columnIndex < latestImportHeaders.size(); columnIndex++) {
                XSSFCell cell = row.createCell(columnIndex);
                cell.setCellValue(latestImportHeaders.get(columnIndex));
            }
            // Device rows start at row 1, in the same order as the request array.
            rowIndex++;

            for (int deviceIndex = 0; deviceIndex < datas.getDevices().length; deviceIndex++) {
                XSSFRow deviceRow = sheet.createRow(rowIndex);
                // Each block below writes one cell at columnIndex and then increments it. The
                // blocks must stay in IMPORT_HEADERS order; skipping an increment would shift
                // every later value under the wrong header.
                int columnIndex = 0;
                XSSFCell deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getName());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // The request's protocol value goes into the TYPE column.
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getProtocol());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getAddress());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getUserName());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getPassword());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getKey());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // Nullable numeric fields get an explicit BLANK cell when absent, so the importer
                // sees an empty cell rather than a value. String fields such as the ones above are
                // passed to setCellValue as they are.
                if (datas.getDevices()[deviceIndex].getDeratedPower() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getDeratedPower());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getNameplatePower() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getNameplatePower());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getSnmpCommunityString());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getSnmpEncryptionPassword());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getSnmpAuthenticationProtocol());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getSnmpEncryptionProtocol());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // The same null-to-BLANK pattern applies to the HTTPS and SSH ports.
                // validateDeviceInfo has already rejected values of zero or below.
                if (datas.getDevices()[deviceIndex].getHttpsPort() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getHttpsPort());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getSshPort() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getSshPort());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getAuthenticateEntity() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getAuthenticateEntity());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // Size has been validated to be a positive whole number or exactly 0.5.
                if (datas.getDevices()[deviceIndex].getSize() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getSize());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getLocation() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getLocation());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getTypicalPower() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getTypicalPower());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getIdlePower() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getIdlePower());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getPeakPower() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getPeakPower());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getModel());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getOsType());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getOsAddress());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getOsUserName());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getOsPassword());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getOsSshPort() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getOsSshPort());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getDescription());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // The inlet-temperature flag is left blank when absent instead of defaulting to a
                // value.
                if (datas.getDevices()[deviceIndex].getReportInletTemp() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getReportInletTemp());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // Birthday is written as the original request string. The format check in
                // validateDeviceInfo does not reformat it.
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getBirthday());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // The console URL fills the CUSTOM_MGMTCONSOLEURL column.
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getCustomConsoleURL());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getWidth() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getWidth());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getHeight() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getHeight());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getStartX() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getStartX());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getStartY() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getStartY());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // EPR is written with the caller's casing, even though validation matched it
                // case-insensitively.
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getEpr());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getWeight() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getWeight());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // Platform id can only be non-null here when the protocol is null or an unmanaged
                // type, because validateDeviceInfo rejects it otherwise.
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getPlatformId());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getRack());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getRow());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getRoom());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getDc());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getEnclosure());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // Provisioning user is written as given. Validation has already matched it
                // case-insensitively against existing users of type 0 or 1.
                deviceCell.setCellValue(datas.getDevices()[deviceIndex].getProvisioningUser());
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getRackCapacity() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getRackCapacity());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getRackPowerCapacity() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getRackPowerCapacity());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getDcPowerCapacity() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getDcPowerCapacity());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // The electricity rate may be 0 here, unlike the capacity fields, which validation
                // requires to be positive.
                if (datas.getDevices()[deviceIndex].getDcElectricityRate() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getDcElectricityRate());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getRoomPowerCapacity() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getRoomPowerCapacity());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getRowPowerCapacity() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getRowPowerCapacity());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getGridX() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getGridX());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                if (datas.getDevices()[deviceIndex].getGridY() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getGridY());
                }
                columnIndex++;

                deviceCell = deviceRow.createCell(columnIndex);
                // Vendor has been checked to be a non-empty name of a Vendor constant.
                if (datas.getDevices()[deviceIndex].getVendor() == null) {
                    deviceCell.setCellType(CellType.BLANK);
                } else {
                    deviceCell.setCellValue(datas.getDevices()[deviceIndex].getVendor());
                }
                columnIndex++;

                // Fills the custom columns from index 52 up to the last header. Each header has
                // its trailing '*' removed to recover the attribute name; for example "Owner*" is
                // matched as "Owner".
                for (; columnIndex < latestImportHeaders.size(); columnIndex++) {
                    String columnName = latestImportHeaders.get(columnIndex);
                    if (columnName.contains("*")) {
                        columnName = columnName.substring(0, columnName.lastIndexOf("*"));
                    }
                    boolean find = false;
                    // Looks for a device attribute whose name equals the column name, case
                    // included. Only the first matching item is used, so a second item with the
                    // same name is ignored.
                    if (datas.getDevices()[deviceIndex].getCustomAttributes() != null) {
                        for (DeviceInfo.CustomAttributeItem item : datas.getDevices()[deviceIndex].getCustomAttributes()) {
                            if (item.getCustomAttributeName().equals(columnName)) {
                                deviceCell = deviceRow.createCell(columnIndex);
                                // Text attributes had null values replaced with "" during
                                // validation, so a BLANK cell here mainly comes from other
                                // attribute types.
                                if (item.getCustomAttributeValue() == null) {
                                    deviceCell.setCellType(CellType.BLANK);
                                } else {
                                    deviceCell.setCellValue(item.getCustomAttributeValue());
                                }
                                find = true;
                                break;
                            }
                        }
                    }
                    // Columns the device has no value for get a BLANK cell, so every row has cells
                    // up to the last header.
                    if (!find) {
                        deviceCell = deviceRow.createCell(columnIndex);
                        deviceCell.setCellType(CellType.BLANK);
                    }
                }
                rowIndex++;
            }

            // Writes the complete workbook to the file in one step, after all rows are built.
            xssWorkbook.write(outputStream);
        } catch (Exception e) {
            // Any exception while creating, filling or writing the file is reported only as
            // INTERNAL_ERROR, with the cause dropped.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        // Logs the action only after the file has been written and before the import starts.
        ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ", action=addBatchAddTask, devices=" + datas.toString());
        try {
            // Starts the import of the written file, passing both generated names and the caller's
            // user id. A file-format problem means the request's data was unacceptable to the
            // importer.
            ExcelImporter.getInstance().beginImportCore(null, fileName, originalFileName, -1, null, false, false, null, true, currentUserInfo.getId());
        } catch (ConsoleFileFormatException e) {
            // Format errors are mapped to INVALID_PARAMETER. Every other listed failure is mapped
            // to INTERNAL_ERROR.
            throw new RestException(ErrorCode.INVALID_PARAMETER);
        } catch (ConsolePasswordCheckException | ConsoleIoException | ConsoleFileNotFoundException | ConsoleInvalidLicenseException
                | ConsoleStubException | ConsoleDbException | ConsoleSecurityException | IOException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        // The generated file name doubles as the key for looking up the new batch-add task.
        return GetBatchAddTaskService.getBatchAddTask(fileName);
    }

    /**
     * Checks one device and throws a RestException with a field-specific code on the first failing
     * rule, so the order of checks decides which error a caller sees. Null fields are skipped,
     * except that deviceInfo itself is dereferenced at once. It also mutates the request: custom
     * attribute items get their definition ids, and null Text values become "".
     */
    private void validateDeviceInfo(BatchAddTaskDeviceDatas.BatchAddTaskDevice deviceInfo) {
        // A platform id is allowed only when the protocol is absent or an unmanaged type. This
        // check runs before the protocol name is validated.
        if (deviceInfo.getProtocol() != null && !DeviceUtil.isUnmanagedType(deviceInfo.getProtocol()) && deviceInfo.getPlatformId() != null) {
            throw new RestException(ErrorCode.PLATFORM_ID_CANNOT_BE_SPECIFIED);
        }
        String type = deviceInfo.getProtocol();
        // A managed protocol must match a ProtocolType constant name exactly, case included.
        // Otherwise valueOf throws and the protocol is reported as invalid.
        if (type != null && !DeviceUtil.isUnmanagedType(type)) {
            try {
                ProtocolType.valueOf(type);
            } catch (Exception e) {
                throw new RestException(ErrorCode.INVALID_PROTOCOL);
            }
        }

        // A null name passes. A name that is empty or only whitespace, such as "   ", is rejected.
        if (deviceInfo.getName() != null) {
            if (deviceInfo.getName().trim().isEmpty()) {
                throw new RestException(ErrorCode.INVALID_NAME);
            }
        }

        // For this and the following numeric fields, zero is rejected along with negative values.
        if (deviceInfo.getDeratedPower() != null && deviceInfo.getDeratedPower() <= 0) {
            throw new RestException(ErrorCode.INVALID_DERATED_POWER);
        }

        if (deviceInfo.getNameplatePower() != null && deviceInfo.getNameplatePower() <= 0) {
            throw new RestException(ErrorCode.INVALID_NAMEPLATE_POWER);
        }

        if (deviceInfo.getHttpsPort() != null && deviceInfo.getHttpsPort() <= 0) {
            throw new RestException(ErrorCode.INVALID_HTTPS_PORT);
        }

        if (deviceInfo.getSshPort() != null && deviceInfo.getSshPort() <= 0) {
            throw new RestException(ErrorCode.INVALID_SSH_PORT);
        }

        Float size = deviceInfo.getSize();
        if (size != null) {
            // Accepts positive whole numbers or exactly 0.5. For example, 2.0 passes because
            // intValue is 2; 1.5 fails because intValue 1 differs from 1.5; 0 and 0.25 fail.
            if (size <= 0 || (!(size == 0.5) && size.intValue() != size)) {
                throw new RestException(ErrorCode.INVALID_SIZE);
            }
        }

        if (deviceInfo.getLocation() != null && deviceInfo.getLocation() <= 0) {
            throw new RestException(ErrorCode.INVALID_LOCATION);
        }

        if (deviceInfo.getTypicalPower() != null && deviceInfo.getTypicalPower() <= 0) {
            throw new RestException(ErrorCode.INVALID_TYPICAL_POWER);
        }

        if (deviceInfo.getIdlePower() != null && deviceInfo.getIdlePower() <= 0) {
            throw new RestException(ErrorCode.INVALID_IDLE_POWER);
        }

        if (deviceInfo.getPeakPower() != null && deviceInfo.getPeakPower() <= 0) {
            throw new RestException(ErrorCode.INVALID_PEAK_POWER);
        }

        if (deviceInfo.getWidth() != null && deviceInfo.getWidth() <= 0) {
            throw new RestException(ErrorCode.INVALID_WIDTH);
        }

        if (deviceInfo.getHeight() != null && deviceInfo.getHeight() <= 0) {
            throw new RestException(ErrorCode.INVALID_HEIGHT);
        }

        if (deviceInfo.getStartX() != null && deviceInfo.getStartX() <= 0) {
            throw new RestException(ErrorCode.INVALID_START_X);
        }

        if (deviceInfo.getStartY() != null && deviceInfo.getStartY() <= 0) {
            throw new RestException(ErrorCode.INVALID_START_Y);
        }

        if (deviceInfo.getRackCapacity() != null && deviceInfo.getRackCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_SPACE_CAPACITY);
        }

        // The rack, data center, room and row power capacity checks all report the same
        // INVALID_POWER_CAPACITY code.
        if (deviceInfo.getRackPowerCapacity() != null && deviceInfo.getRackPowerCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        }

        if (deviceInfo.getDcPowerCapacity() != null && deviceInfo.getDcPowerCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        }

        // The electricity rate only has to be non-negative, so 0 is accepted.
        if (deviceInfo.getDcElectricityRate() != null && deviceInfo.getDcElectricityRate() < 0) {
            throw new RestException(ErrorCode.INVALID_ELECTRICITY_RATE);
        }

        if (deviceInfo.getRoomPowerCapacity() != null && deviceInfo.getRoomPowerCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        }

        if (deviceInfo.getRowPowerCapacity() != null && deviceInfo.getRowPowerCapacity() <= 0) {
            throw new RestException(ErrorCode.INVALID_POWER_CAPACITY);
        }

        if (deviceInfo.getGridX() != null && deviceInfo.getGridX() <= 0) {
            throw new RestException(ErrorCode.INVALID_GRID_X_VALUE);
        }

        if (deviceInfo.getGridY() != null && deviceInfo.getGridY() <= 0) {
            throw new RestException(ErrorCode.INVALID_GRID_Y_VALUE);
        }

        if (deviceInfo.getBirthday() != null) {
            // The birthday is first tried as a timestamp with a time zone offset ("XXX"). Only if
            // that fails is it tried as a plain year-month-day date. Both parsers keep
            // SimpleDateFormat's default lenient mode.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
            try {
                df.parse(deviceInfo.getBirthday());
            } catch (ParseException e) {
                df = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    df.parse(deviceInfo.getBirthday());
                } catch (ParseException e1) {
                    // Reaching here means neither pattern parsed, and the request fails with the
                    // generic INVALID_PARAMETER code.
                    throw new RestException(ErrorCode.INVALID_PARAMETER);
                }
            }
        }

        String osType = deviceInfo.getOsType();
        // The OS type must be accepted by DeviceUtil.isInbandOsType.
        if (osType != null && !DeviceUtil.isInbandOsType(osType)) {
            throw new RestException(ErrorCode.INVALID_OS_TYPE);
        }

        // EPR must equal one of PolicyControl.EPR_STRINGS, ignoring case.
        if (deviceInfo.getEpr() != null && !Arrays.stream(PolicyControl.EPR_STRINGS).anyMatch(
                s -> s.equalsIgnoreCase(deviceInfo.getEpr()))) {
            throw new RestException(ErrorCode.INVALID_EPR);
        }

        if (deviceInfo.getProvisioningUser() != null) {
            UserInfo[] userInfos = null;
            try {
                // Loads all users each time a device names a provisioning user, so a database
                // error fails the request with INTERNAL_ERROR.
                userInfos = UserMgmtHandler.getUsers();
            } catch (ConsoleDbException e) {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
            // If the user list comes back null, the provisioning user check is skipped entirely.
            if (userInfos != null) {
                boolean find = false;
                for (UserInfo userInfo : userInfos) {
                    // The name match ignores case, and only users of type 0 or 1 count. A user
                    // with the right name but another type still leads to
                    // INVALID_PROVISIONING_USER_VALUE.
                    if (userInfo.getName().equalsIgnoreCase(deviceInfo.getProvisioningUser())) {
                        if (userInfo.getType() == 0 || userInfo.getType() == 1) {
                            find = true;
                            break;
                        }
                    }
                }
                if (!find) {
                    throw new RestException(ErrorCode.INVALID_PROVISIONING_USER_VALUE);
                }
            }
        }

        // Each custom attribute item needs a non-empty name that resolves to an existing
        // definition. Otherwise the request fails with CUSTOM_ATTR_NAME_IS_REQUIRED or
        // INVALID_PARAMETER.
        if (deviceInfo.getCustomAttributes() != null && deviceInfo.getCustomAttributes().size() > 0) {
            for (DeviceInfo.CustomAttributeItem item : deviceInfo.getCustomAttributes()) {
                if (item.getCustomAttributeName() != null && item.getCustomAttributeName().length() != 0) {
                    CustomAttributeDef ca = null;
                    try {
                        ca = CustomAttributeHandler.getCustomAttributeByName(item.getCustomAttributeName());
                    } catch (ConsoleStubException e) {
                        throw new RestException(ErrorCode.INTERNAL_ERROR);
                    }
                    if (ca == null) {
                        throw new RestException(ErrorCode.INVALID_PARAMETER);
                    }
                    // Copies the definition id onto the request item before the value checks, so
                    // an item that later fails has still been changed.
                    item.setId(ca.getId());
                    // A Text attribute accepts any value. A null value becomes "", so its sheet
                    // cell holds an empty string rather than being blank.
                    if (ca.getType() == CustomAttributeType.Text) {
                        if (item.getCustomAttributeValue() == null) {
                            item.setCustomAttributeValue("");
                        }
                    } else if (ca.getType() == CustomAttributeType.Number) {
                        // A Number attribute needs a non-empty value that Double.valueOf accepts.
                        // For example, "12.5" passes and "12a" throws NumberFormatException and is
                        // rejected.
                        if (item.getCustomAttributeValue() == null || item.getCustomAttributeValue().length() == 0) {
                            throw new RestException(ErrorCode.INVALID_CUSTOM_ATTR_VALUE);
                        }
                        try {
                            Double.valueOf(item.getCustomAttributeValue());
                        } catch (NumberFormatException e) {
                            throw new RestException(ErrorCode.INVALID_CUSTOM_ATTR_VALUE);
                        }
                    } else if (ca.getType() == CustomAttributeType.Date) {
                        if (item.getCustomAttributeValue() == null || item.getCustomAttributeValue().length() == 0) {
                            throw new RestException(ErrorCode.INVALID_CUSTOM_ATTR_VALUE);
                        }
                        // A Date attribute needs a non-empty yyyy-MM-dd value. Lenient mode is
                        // off, so an out-of-range part such as month 13 is rejected instead of
                        // rolling over into the next year.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        df.setLenient(false);
                        try {
                            df.parse(item.getCustomAttributeValue());
                        } catch (ParseException e) {
                            throw new RestException(ErrorCode.INVALID_CUSTOM_ATTR_VALUE);
                        }
                    }
                } else {
                    // An item with a null or empty name fails the whole request.
                    throw new RestException(ErrorCode.CUSTOM_ATTR_NAME_IS_REQUIRED);
                }
            }
        }

        // An empty vendor is rejected outright. Any other value must match a Vendor constant name
        // exactly, case included.
        if (deviceInfo.getVendor() != null) {
            if (deviceInfo.getVendor().isEmpty()) {
                throw new RestException(ErrorCode.INVALID_VENDORS);
            } else {
                try {
                    Vendor.valueOf(deviceInfo.getVendor());
                } catch (Exception e) {
                    throw new RestException(ErrorCode.INVALID_VENDORS);
                }
            }
        }
    }
}
