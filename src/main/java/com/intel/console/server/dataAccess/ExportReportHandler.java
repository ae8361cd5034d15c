/*
 * Exports console reports in two forms. The export* methods print CSV sections to the PrintWriter
 * given at construction: rack capacity, power characteristics, hotspots, unhealthy devices,
 * utilization, daily trending and firmware versions. Temperatures are converted to Fahrenheit when
 * the stored setting asks for it. The CPU export builds a CSV in a StringBuffer from CPU
 * telemetry, node and enclosure details and inventory, then has generateSignaturedContent append a
 * signature. The static SiAAS export packs each telemetry record into a little-endian binary
 * block, Base64-encodes it and wraps all of them in one pretty-printed JSON certificate.
 * exportSiAASData and exportCpuData catch every Throwable and return an error message instead of
 * throwing.
 */
package com.intel.console.server.dataAccess;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.intel.console.server.bean.coolingAnalysis.ServerPtData;
import com.intel.console.server.bean.dataAccess.GetServerPowerDistributionRequest;
import com.intel.console.server.bean.dataAccess.GetTrendingDataRequestData;
import com.intel.console.server.bean.dataAccess.GetTrendingDataResponseData;
import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.bean.dataAccess.ServerComponentFault;
import com.intel.console.server.bean.dataAccess.ServerModelData;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.setting.ExportSiAASReq;
import com.intel.console.server.bean.setting.ServerCPUExportReq;
import com.intel.console.server.bean.setting.SiAASExportData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.WeightUtil;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.global.CustomDateSerializer;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.security.RSAUtil;
import com.intel.console.server.infrastructure.security.SecurityUtility;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.CPUTelemetry;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.GroupUtilization;
import com.intel.dcm.api.helpers.Inventory;
import com.intel.dcm.api.helpers.InventoryProperty;
import com.intel.dcm.api.helpers.InventoryResource;
import com.intel.dcm.api.helpers.InventoryResourceCategory;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.api.helpers.ServerCPUTelemetry;
import com.intel.dcm.api.helpers.SiAASTelemetry;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Handles the export data request and writes the data to the writer in CSV format
 */
public class ExportReportHandler {

    /**
     * Placeholder for CPU export cells whose value is null, empty or unknown; getCpuBrandString
     * also receives it as its fallback result.
     */
    private String nullValue = "NA";

    /**
     * Destination of every CSV section printed by the export* methods; the CPU and SiAAS exports
     * build and return strings instead and never write here.
     */
    private PrintWriter writer;
    /**
     * Datacenter entity id for the hotspot, health, utilization and trending exports; -1 switches
     * their titles to the plural "all datacenters" wording and makes trending rows carry the name
     * "all".
     */
    private int entityId;
    /**
     * Read once in the constructor, so a later change to the setting only affects handlers created
     * afterwards.
     */
    private boolean displayFahrenheit;

    // NOTE: Z ex: -0700
    private final static String TIME_FORMAT = "yyyy/MM/dd HH:mm:ssZ";

    /**
     * Fetches the Fahrenheit flag from the database here, so constructing a handler already needs
     * database access.
     */
    public ExportReportHandler(PrintWriter writer, int entityId){
        this.writer = writer;
        this.entityId = entityId;
        this.displayFahrenheit = DatabaseAccess.getInstance().getDisplayFahrenheitConfiguration();
    }

    /**
     * Get rack capacity data and write to writer as CSV format
     *
     * @throws ConsoleStubException
     * @throws ConsoleDbException
     * @throws ConsoleSecurityException
     */
    public void exportRackCapacity() throws ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        this.writer.println("Rack capacity data");
        GroupData[] data = DataAccess.getGroupInfoList(true, 0, EntityType.RACK);
        // The unit label returned here goes, together with the same array, to
        // ExportRackCapacityData, which writes the rows after the title.
        String weightUnit = DataAccessUtil.convertGroupWeightData(data);
        new ExportRackCapacityData(this.writer, data, weightUnit).export();
    }


    /**
     * Gets overall server power characteristic data and writes this data to writer as CSV format
     *
     * @throws ConsoleStubException
     * @throws ConsoleInternalException
     * @throws ConsoleDbException
     * @throws ConsoleSecurityException
     */
    // TODO: Organize the dependency between classes and methods
    public void exportPowerCharacteristicsDistribution() throws ConsoleStubException, ConsoleInternalException, ConsoleDbException, ConsoleSecurityException {
        // The header is printed once; the rows come from
        // DataAccess.fillServerPowerDistributionData, which receives the writer and prints to it
        // once per model.
        this.writer.println("Power characteristics distribution");
        this.writer.println("Name,dc,room,row,rack,enclosure,Device model,Active Idle Power, Peak Power");

        ServerModelData[] modelDatas =  DataAccess.getPowerCharDistribution().getServerModelDatas();
        // A single request object is reused, and only its model is overwritten before each call,
        // so every other request field stays the same for all models.
        GetServerPowerDistributionRequest req = new GetServerPowerDistributionRequest();
        for (int i = 0; i < modelDatas.length; ++i){
            ServerModelData modelData = modelDatas[i];
            req.setModel(modelData.getModel());
            DataAccess.fillServerPowerDistributionData(this.writer, req, true);
        }
    }

    /**
     * Gets list of the hot spot data flagged in a data center and writes this data to writer as CSV format
     *
     * @throws IOException
     * @throws ConsoleException
     * @throws ConsoleStubException
     */
    public void exportHotspots() throws IOException, ConsoleException, ConsoleStubException {
        // The two %s slots pick "all"/"s" or "selected"/"", so -1 reads "Hotspots of all
        // datacenters" and any other id reads "Hotspots of selected datacenter".
        this.writer.println(String.format("Hotspots of %s datacenter%s", this.entityId == -1 ? "all" : "selected", this.entityId == -1 ? "s" : ""));
        this.writer.println("Name,Path,Temperature");

        ServerPtData[] data = DataAccess.getHotspots(this.entityId);
        for (int i = 0; i < data.length; ++i) {
            // Name and path are escaped by getCsvTxt; the temperature cell is printed separately
            // so that it can be converted to Fahrenheit.
            this.writer.print(ConsoleUtility.getCsvTxt(data[i].getName()) + "," +
                    ConsoleUtility.getCsvTxt(this.getEntityPath(data[i].getEntityPath()))+ ",");
            this.writeTemperatureValue(data[i].getValue());
            this.writer.println();
        }
    }

    /**
     * Gets a list of unhealthy devices from ServerComponentFaults and writes this data to writer in CSV format
     *
     * @throws ConsoleStubException
     */
    public void exportUnhealthyDevices() throws ConsoleStubException {
        // Faults are fetched before anything is printed, so a stub failure here leaves no partial
        // section in the writer.
        ArrayList<ServerComponentFault> healthData = ServerComponentFaults.getServerComponentFaultsList(EntityType.DATACENTER, this.entityId, "all");
        this.writer.println("Unhealthy devices");
        this.writer.println("Name,Path,Component,Description");
        for (int i = 0; i < healthData.size(); ++i){
            ServerComponentFault data = healthData.get(i);
            String path = this.getEntityPath(data.getEntityPath());
            // Each fault becomes one row; resolving its path costs one DcmStub property lookup per
            // id in the entity path.
            String line = ConsoleUtility.getCsvTxt(data.getEntityName()) + "," +
                    ConsoleUtility.getCsvTxt(path) + "," +
                    data.getComponentName() + "," +
                    ConsoleUtility.getCsvTxt(data.getDesc()) ;
            this.writer.println(line);
        }
    }

    /**
     * Walks the id array from its last element to its first and looks up each NAME via DcmStub, so
     * ids {a, b, c} give name(c)/name(b)/name(a). An empty array gives the empty string, and a
     * stub failure propagates as ConsoleStubException.
     */
    private String getEntityPath(Integer[] pathArray) throws ConsoleStubException {
        String path = "";
        for (int j = pathArray.length - 1; j >= 0; --j){
            String name = DcmStub.getEntityProperty(pathArray[j], EntityProperty.NAME);
            path += name;
            // Index 0 is appended last, so skipping the separator there leaves no trailing slash.
            if (j != 0){
                path += "/";
            }
        }
        return path;
    }

    /**
     * Gets utilization data from DcmStub and writes the data to print writer as CSV format
     *
     * @throws ConsoleStubException
     */
    public void exportUtilizationData() throws ConsoleStubException {
        // Space and power figures come from the aggregate for entityId, and weight figures come
        // from WeightUtil for the datacenter.
        GroupUtilization data = DcmStub.aggregateGroupUtilization(this.entityId);
        WeightUtil.WeightStatistics weightStatistics = WeightUtil.getStatistics(entityId, EntityType.DATACENTER);

        // Negative weight totals are clamped to 0 before any unit conversion is applied.
        weightStatistics.setCapacity(Math.max(0 , weightStatistics.getCapacity()));
        weightStatistics.setUsed(Math.max(0 , weightStatistics.getUsed()));

        String weightUnitConf = DataAccessUtil.getWeightUnitConf();
        String weightUnit = "kg";
        // Only the setting "1" selects pounds; any other value, including null, keeps kilograms.
        // Pounds are kg × 2.204622622 rounded, so 100 kg becomes 220 lb.
        if ("1".equals(weightUnitConf)) {
            weightUnit = "lb";
            weightStatistics.setCapacity(Math.max(Math.round(2.204622622 * weightStatistics.getCapacity()) , 0));
            weightStatistics.setUsed(Math.max(Math.round(2.204622622 * weightStatistics.getUsed()) , 0));
        } else {
            // Kilograms are only rounded to whole numbers, so 12.6 becomes 13.
            weightStatistics.setCapacity(Math.max(Math.round(weightStatistics.getCapacity()) , 0));
            weightStatistics.setUsed(Math.max(Math.round(weightStatistics.getUsed()) , 0));
        }


        this.writer.println(String.format("Power space and weight capacity summary of %s datacenter%s", this.entityId == -1 ? "all" : "selected", this.entityId == -1 ? "s" : ""));
        // %1$s is used twice so that both weight columns show the same unit.
        this.writer.println(String.format("Total space capacity (U),Used space capacity (U),Total power capacity (W),Used power capacity (W),Total weight capacity (%1$s),Used weight capacity (%1$s)"
                                        , weightUnit));
        // Used space and used power are clamped at 0, while the capacity columns are printed as
        // the aggregate returns them.
        this.writer.println(data.getSpaceCapacity() + "," + Math.max(data.getSpaceUsed() , 0) + "," +
                data.getPowerCapacity() + "," + Math.max(data.getPowerUsed() , 0) + ","
                + weightStatistics.getCapacity() + "," + weightStatistics.getUsed());
    }

    /**
     * Gets trending data list and writes this data to the writer in CSV format
     *
     * @throws ConsoleStubException
     * @throws ConsoleDbException
     */
    public void exportTrendingData() throws ConsoleStubException, ConsoleDbException {
        // One request object serves both queries. Entity, page 1, the null last time and "1day"
        // stay set, and idConfig, isPower and dataTypes are switched for the temperature query.
        GetTrendingDataRequestData trendingData = new GetTrendingDataRequestData();
        trendingData.setEntityId(entityId);
        trendingData.setIdConfig("dashboard_daily_power_entity");
        trendingData.setIsPower(true);
        trendingData.setDataTypes(new String[]{"IT_EQPMNT_PWR"});
        trendingData.setTimePage(1);
        trendingData.setLastTrendingTime(null);
        trendingData.setTimeType("1day");

        GetTrendingDataResponseData powerData = DataAccess.getTrendingData(trendingData);

        trendingData.setIdConfig("dashboard_daily_temp_entity");
        trendingData.setIsPower(false);
        trendingData.setDataTypes(new String[]{"MAX_INLET_TEMP"});

        GetTrendingDataResponseData thermalData = DataAccess.getTrendingData(trendingData);

        this.writer.println(String.format("Power/temperature trending for %s datacenter%s in a day", this.entityId == -1 ? "all" : "selected", this.entityId == -1 ? "s" : ""));
        this.writer.println("Name,Time,Highest temperature of all devices, Total IT equipment power");

        // NOTE: All of the power data and thermal data should be identical in terms of the number of elements and the
        // delta seconds. This is a strong pre-condition of the export trending data function.
        PtData[] powerDatas = powerData.getDatas()[0].getPtDatas();
        // Only the first series of each response is used. The row count follows the power series,
        // the thermal point at the same index supplies the temperature, and the timestamp is also
        // taken from the thermal point.
        PtData[] thermalDatas = thermalData.getDatas()[0].getPtDatas();

        // The name is "all" for -1; otherwise it is the escaped entity name from the power
        // response.
        String name = this.entityId == -1 ? "all" : ConsoleUtility.getCsvTxt(powerData.getEntityName());

        // Times are formatted with TIME_FORMAT in the JVM default time zone: a slash-separated
        // date, the time and a numeric offset.
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);

        for (int i = 0; i < powerDatas.length; ++i){
            this.writer.print(String.format(
                    "%s,%s,",
                    name,
                    timeFormat.format(thermalDatas[i].getTime())
            ));
            // NOTE: Handle thermal data NaN -> -1
            if (thermalDatas[i].getValue64() != -1){
                // A thermal value of -1 leaves the temperature cell empty; any other value may be
                // converted to Fahrenheit.
                this.writeTemperatureValue(thermalDatas[i].getValue64());
            }
            this.writer.print(',');
            // NOTE: Handle power data NaN -> (empty string)
            if (powerDatas[i].getValue64() != -1L){
                // A power value of -1 leaves the last cell empty, so such a row ends with the
                // comma.
                this.writer.print(powerDatas[i].getValue64());
            }
            this.writer.println();
        }
    }

    /**
     * Prints Celsius unchanged, or, with displayFahrenheit set, F = 32 + 1.8·C rounded to one
     * decimal: 25 gives 770/10 = 77.0 and 26 gives 788/10 = 78.8.
     */
    private void writeTemperatureValue(long value){
        if (this.displayFahrenheit) {
            this.writer.print(Math.round(((32 + value * (1.8)) * 10))/(float)10);
        } else {
            this.writer.print(value);
        }
    }

    /**
     * Gets the firmware information data from DcModel and writes this data to the writer as CSV format
     *
     * @throws ConsoleStubException
     * @throws ConsoleDbException
     */
    public void exportFirmwareInfo() throws ConsoleStubException, ConsoleDbException {
        // The device list is loaded and setDeviceListPath runs over it before the loop, which then
        // resolves each device's entity path through getEntityPath.
        Device[] devices = DcModel.getDeviceList(-1,null,-1,false);
        DcModel.setDeviceListPath(devices);
        this.writer.println("Firmware Version");
        this.writer.println("Name,Path,Management Module Firmware Version");

        for (int i = 0; i < devices.length; ++i){
            Device data = devices[i];
            String path = this.getEntityPath(data.getEntityPath());
            // A device without a BMC version gets an empty third cell rather than the text "null".
            String version = data.getBmcVersion() == null ? "" : data.getBmcVersion();
            String line = ConsoleUtility.getCsvTxt(data.getName()) + "," +
                    ConsoleUtility.getCsvTxt(path) + "," +
                    version ;
            this.writer.println(line);
        }
    }


    /**
     * Export SiAAS telemetry data from DCM
     */
    public static String exportSiAASData(ExportSiAASReq req) {
        // Any Throwable, including the RuntimeExceptions from convert2IntelTelemetryData, is
        // logged and returned as a message starting "Failed to export SiAAS data", so callers must
        // tell that apart from JSON.
        try {
            SiAASExportData exportData = new SiAASExportData();
            // Exactly one state certificate is created, and every telemetry record ends up in its
            // telemetry data list.
            SiAASExportData.StateCertificate stateCertificate = new SiAASExportData.StateCertificate();
            exportData.setStateCertificates(new SiAASExportData.StateCertificate[]{stateCertificate});
            // The certificate timestamp is the current time in UTC, formatted as ISO-8601 with an
            // offset.
            stateCertificate.setTimestamp(ZonedDateTime.now(ZoneId.of("UTC")).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));

            SiAASExportData.CustomerId customerId = new SiAASExportData.CustomerId();
            // Ship-to and sold-to values are copied from the request unchanged.
            customerId.setShipTo(req.getShipto());
            customerId.setSoldTo(req.getSoldto());
            stateCertificate.setCustomerId(customerId);

            // All SiAAS telemetry is dumped in one stub call; the request's custom prefix only
            // matters for CUSTOM hardware ids.
            SiAASTelemetry[] siAASTelemetries = DcmStub.dumpSiAASTelemetry();
            List<SiAASExportData.IntelTelemetryData> intelTelemetryData = convert2IntelTelemetryData(siAASTelemetries, req.getCustomIdPrefix());

            stateCertificate.setIntelTelemetryData(intelTelemetryData);

            ObjectMapper objectMapper = new ObjectMapper();
            String jsonStr = null;

            try {
                // A serialization failure is only logged, so the method then returns null rather
                // than JSON or an error message.
                jsonStr = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(exportData);
            } catch (JsonProcessingException e) {
                AppLogger.error("JSON processing exeption");
            }

            return jsonStr;
        } catch (Throwable e){
            String msg = "Failed to export SiAAS data with e=" + e;
            AppLogger.error(msg, e);
            return msg;
        }
    }


    /**
     * Export the cpu telemetry data with signature, or the error message on failure
     */
    public String exportCpuData(ServerCPUExportReq req) {
        // Any failure becomes a message starting "Failed to exportCpuData()"; a null returned
        // after a signing failure is passed through as is.
        try {
            String ret = this.getExportCpuData(req);
            return ret;
        } catch (Throwable e){
            String msg = "Failed to exportCpuData() with e=" + e;
            AppLogger.error(msg, e);
            return msg;
        }
    }

    /**
     * Reverses the id and encodes it as ASCII, so "CC01" becomes the bytes of "10CC"; callers copy
     * exactly four of these bytes into the buffer.
     */
    private static byte[] getFeatureIdBytes(String featureId) {
        // Feature ids are written in reversed character order
        return new StringBuilder(featureId).reverse().toString().getBytes(Charset.forName("ASCII"));
    }

    /**
     * Convert the SiAAS telemetry to the intel telemetry data with the specified format
     * @param siAASTelemetries SiAASTelemetry to convert
     * @param customIdPrefix prefix of CUSTOM hardware ids
     * @return list of IntelTelemetryData
     */
    private static List<SiAASExportData.IntelTelemetryData> convert2IntelTelemetryData(SiAASTelemetry[] siAASTelemetries, String customIdPrefix) {
        // Converts each record, in input order, into one entry holding component details and a
        // Base64 binary block. Any of these aborts the whole conversion with a RuntimeException:
        // an unsupported id type, a hardware id value that is not hex, a PPIN over 32 bytes, or a
        // feature id not four characters long.
        List<SiAASExportData.IntelTelemetryData> retList = new ArrayList<>(siAASTelemetries.length);

        // Shared source of zero padding for the 32-byte hardware id field; it is only read, never
        // written.
        byte[] zeros = new byte[32];

        // One encoder and the cache of reversed feature id bytes below are reused across all
        // records, so each distinct id is reversed only once.
        Base64.Encoder base64Encoder = Base64.getEncoder();
        // Cache of the byte arrays representing feature id
        HashMap<String, byte[]> featureIdCache = new HashMap<>();

        for (SiAASTelemetry t : siAASTelemetries) {
            SiAASExportData.IntelTelemetryData itd = new SiAASExportData.IntelTelemetryData();
            // The entry is added to the result before it is filled; an exception later discards
            // the whole list anyway.
            retList.add(itd);

            SiAASExportData.ComponentDetail componentDetail = new SiAASExportData.ComponentDetail();
            itd.setComponentDetail(componentDetail);

            componentDetail.setType(t.getComponentType());
            componentDetail.setSource("DCM");

            // A null hardware id leaves componentDetail without a hardwareId, and later fills the
            // buffer field with 32 zero bytes.
            if (t.getHardwareId() != null) {
                SiAASExportData.HardwareId hardwardId = new SiAASExportData.HardwareId();
                hardwardId.setType(t.getHardwareIdType());
                if (t.getHardwareIdType() == SiAASTelemetry.IdType.PPIN) {
                    // PPIN ids are stored upper-cased and must already be hex, because the same
                    // value is decoded to bytes below.
                    hardwardId.setValue(t.getHardwareId().toUpperCase(Locale.US));
                } else if(t.getHardwareIdType() == SiAASTelemetry.IdType.CUSTOM) {
                    // CUSTOM ids become prefix + ":" + id, ASCII-encoded and written as upper-case
                    // hex. Prefix "AB" and id "7" give the 4-byte text "AB:7" shown as 8 hex
                    // digits, so every stored value can be decoded at the buffer step.
                    hardwardId.setValue(Hex.encodeHexString((customIdPrefix + ":" + t.getHardwareId()).getBytes(Charset.forName("ASCII"))).toUpperCase(Locale.US));
                } else {
                    throw new RuntimeException("Unsupported HardwareIdType: " + t.getHardwareIdType());
                }
                componentDetail.setHardwareId(hardwardId);
            }

            SiAASExportData.TelemetryData telemetryData = new SiAASExportData.TelemetryData();
            itd.setTelemetryData(telemetryData);

            // The little-endian byte buffer for the telemetry data which contains:
            // 1. MTDB feature id - 4 bytes
            // 2. The meter counter unit - 4 bytes
            // 3. The hardward id - 32 bytes (padding with 0x00 if shorter than 32 bytes)
            // 4. Count of the remaining features - 4 bytes
            // 5. Reserved - 4 bytes
            // 6. MMRC feature id and master meter ref count - 8 bytes
            // 7. other features like CC01 - 8 bytes for each
            //   a. feature id - 4 bytes
            //   b. feature count - 4 bytes
            ByteBuffer bb = ByteBuffer.allocate(56 + 8 * t.getTelemetryData().size());
            // Little-endian order only affects putInt, so 60000 is written low byte first; feature
            // id bytes are copied raw.
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // Only the first four bytes of the cached reversed id are copied.
            bb.put(featureIdCache.computeIfAbsent("MTDB", ExportReportHandler::getFeatureIdBytes), 0, 4);
            bb.putInt(t.getMeterCounterUnit());

            if  (t.getHardwareId() != null) {
                byte[] hardwardIdBytes;
                try {
                    // The stored hex value, not the raw id, is decoded, so PPIN and CUSTOM ids
                    // both yield raw bytes; odd-length or non-hex text throws.
                    hardwardIdBytes = Hex.decodeHex(componentDetail.getHardwareId().getValue());
                } catch (DecoderException e) {
                    throw new RuntimeException("Cannot convert to telemetry data because the hardward id is not a Hex string: HWID=" + componentDetail.getHardwareId().getValue());
                }
                // Above 32 bytes, a PPIN aborts the conversion, while a CUSTOM id only logs a
                // warning and is cut to its first 32 bytes below. For example, "AB:" plus a
                // 30-character id gives 33 bytes.
                if (hardwardIdBytes.length > 32) {
                    // TODO: figure out how to handle CUSTOM hardware id which may longer than 32 bytes
                    if (t.getHardwareIdType() == SiAASTelemetry.IdType.PPIN) {
                        throw new RuntimeException("Cannot convert to telemetry data because the hardward id (type: PPIN) is longer than 32 bytes: HWID=" + t.getHardwareId());
                    } else {
                        AppLogger.warn("Hardward id (type: CUSTOM) is longer than 32 bytes: HWID=" + t.getHardwareId());
                    }
                }
                // Short ids are left-aligned and zero-padded, so an 8-byte PPIN is followed by 24
                // zero bytes.
                if (hardwardIdBytes.length < 32) {
                    bb.put(hardwardIdBytes);
                    bb.put(zeros, 0, 32 - hardwardIdBytes.length);
                } else {
                    bb.put(hardwardIdBytes, 0, 32);
                }
            } else {
                bb.put(zeros, 0, 32);
            }

            // Count of the remaining features
            bb.putInt(1 + t.getTelemetryData().size());

            // Reserved
            bb.putInt(0);

            // MMRC Feature - Master Meter Ref Count
            bb.put(featureIdCache.computeIfAbsent("MMRC", ExportReportHandler::getFeatureIdBytes), 0, 4);
            // The MMRC entry is always present, which is why the feature count written above is
            // one more than the number of telemetry features.
            bb.putInt(t.getMasterMeterRefCount());

            // Each remaining feature adds its reversed four-byte id and a little-endian count,
            // matching the 8 bytes per feature reserved in the allocation.
            for (SiAASTelemetry.TelemetryData feature : t.getTelemetryData()) {
                String featureId = feature.getFeatureId();
                // Any length other than 4 is rejected because exactly four bytes are copied; a
                // shorter id would not supply enough bytes for the put.
                if (featureId.length() != 4) {
                    throw new RuntimeException("Cannot convert to telemetry data because the length of feature id is not 4: FID=" + featureId);
                }

                bb.put(featureIdCache.computeIfAbsent(featureId, ExportReportHandler::getFeatureIdBytes), 0, 4);
                bb.putInt(feature.getFeatureCount());
            }

            // The whole backing array is encoded, so 88 bytes become a 120-character Base64
            // string.
            telemetryData.setValue(base64Encoder.encodeToString(bb.array()));
        }

        return retList;
    }






    /**
     * Export the cpu telemetry Data with signature
     * @throws Exception
     */
    public String  getExportCpuData(ServerCPUExportReq req) throws Exception
    {
        //1.Get public key
        String publicKey  = com.intel.console.server.infrastructure.security.SecurityManager.getKeyByAlias("dcm-pub");

        //2.Get csv content
        String csvContent = this.getCpuData(req);

        //3.Get signaturedContent
        String ret = generateSignaturedContent(publicKey, csvContent);

        // Returns the CSV followed by the signature, or null when signing fails inside
        // generateSignaturedContent. Failures in the key lookup or in building the CSV propagate
        // as exceptions to exportCpuData's catch.
        return  ret;
    }

    /**
     * A text that does not match fails with ParseException, which getCpuData passes up to
     * exportCpuData's catch.
     */
    public  Date str2Date(String date) throws ParseException
    {
        // A trailing "Z" is turned into " UTC" so that the pattern below can parse it
        date = date.replace("Z", " UTC");
        // The pattern needs milliseconds, a literal T and a space before the zone. The Z letter in
        // a SimpleDateFormat pattern parses either a zone name such as UTC or a numeric offset
        // such as +0800.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
        Date d = format.parse(date);

        return d;
    }


    /**
     * Export the cpu using data
     */
    public String  getCpuData(ServerCPUExportReq req) throws ConsoleStubException, ParseException {
        // The CSV is built in memory with CRLF line ends: the header, rows for CPUs with
        // telemetry, rows for devices without telemetry, then the time trailer.
        StringBuffer sb    = new StringBuffer();

        //1.1 Get telemetryData
        Date  startTime = this.str2Date(req.getStartTime());
        Date  endTime   = this.str2Date(req.getEndTime());
        // A null dump is treated as no telemetry, so the export still lists inventory devices with
        // NA cells.
        ServerCPUTelemetry[] datas    = DcmStub.dumpServerCPUTelemetry(startTime, endTime);
        datas = (datas == null) ? new  ServerCPUTelemetry[0] : datas;

        //1.2 Get metric list
        HashMap<String, String> metricMap = this.getCpuMetricMap(datas);

        //2.Export Head
        String  head        = this.getCsvHead(metricMap);
        // The columns after the eight fixed ones come from metricMap; later loops iterate it in
        // the same order because the map is not changed in between.
        sb.append(head+"\r\n");

        //3. Get all devices
        //3.1 Device info including node and enclosure
        HashMap<Integer, Device> deviceMapAll     = new HashMap<Integer, Device>();
        //3.2 All supported node device info
        HashMap<Integer, Device> deviceMapInventory     = new HashMap<Integer, Device>();
        //3.3 All supported node device info, but not have cpu telemetry data
        // Initialized with all supported node info, later will the remove the nodes that have data.
        // So left is the nodes that not have cpu data
        HashMap<Integer, Device> deviceMapInventoryNoCpuData     = new HashMap<Integer, Device>();

        // Node and enclosure details are merged before the telemetry records, so a device known
        // from entity details keeps those names and properties over the telemetry's.
        EntityDetailedInfo[] nodes      = DcmStub.enumerateEntitiesWithDetails(-1, EntityType.NODE);
        EntityDetailedInfo[] enclosures = DcmStub.enumerateEntitiesWithDetails(-1, EntityType.ENCLOSURE);

        this.buildDeviceMap(req, nodes, deviceMapAll, deviceMapInventory, deviceMapInventoryNoCpuData);
        this.buildDeviceMap(req, enclosures, deviceMapAll, deviceMapInventory, deviceMapInventoryNoCpuData);
        // Devices seen only in telemetry go into deviceMapAll and the no-data map but not into
        // deviceMapInventory, so no inventory is fetched for them.
        this.buildDeviceMap(req, datas, deviceMapAll, deviceMapInventory, deviceMapInventoryNoCpuData);


        //4. Get inventoryMap
        Inventory[] ins = null;
        HashMap<Integer, Inventory> inventoryMap = new HashMap<Integer, Inventory>();
        // Inventory is fetched only for deviceMapInventory ids; it supplies brand strings and CPU
        // indexes.
        ins = this.buildInventoryMap(deviceMapInventory, ins, inventoryMap);

        //5 ExportData
        this.exportCpuData(sb, datas, metricMap, deviceMapAll, deviceMapInventoryNoCpuData, inventoryMap);

        //6 ExportNoCpuData
        this.exportNoCpuData(sb, metricMap, deviceMapAll, deviceMapInventoryNoCpuData, inventoryMap);

        //7 ExportTime
        this.exportTime(sb, startTime, endTime);

        // Rows follow the call order above. exportCpuData first removes every telemetry entity
        // from deviceMapInventoryNoCpuData, so exportNoCpuData writes only devices without
        // samples, and the time trailer comes last.
        return sb.toString();
    }

    /**
     * Build the inventoryMap, including nodes/enclosures
     * @throws ConsoleStubException
     */
    private Inventory[] buildInventoryMap(HashMap<Integer, Device> deviceMapInventory, Inventory[] ins, HashMap<Integer, Inventory> inventoryMap) throws ConsoleStubException {
        // With no candidate ids the stub is not called, inventoryMap stays empty, and the
        // passed-in array, null from getCpuData, is returned.
        if(deviceMapInventory.size() > 0){
            Set<Integer> idSet = deviceMapInventory.keySet();
            int[] ids = new int[idSet.size()];
            int i = 0;
            for(Integer one : idSet){
                ids[i++] = one;
            }

            // One batched request covers all ids; null entries are skipped, and each inventory is
            // keyed by its own entity id.
            ins = DcmStub.getEntityInventory(ids);

            for(Inventory one : ins){
                if (one != null) {
                    inventoryMap.put(one.getEntityId(), one);
                }
            }
        }
        return ins;
    }


    /**
     * Build the deviceMaps from entity details of nodes or enclosures
     * @throws ConsoleStubException
     */
    private void buildDeviceMap(ServerCPUExportReq req, EntityDetailedInfo[] nodes, HashMap<Integer, Device> deviceMapAll, HashMap<Integer, Device> deviceMapInventory, HashMap<Integer, Device> deviceMapInventoryNoCpuData) throws ConsoleStubException {
        // Adds an entity only if its id is new, so the first source to report an id wins; name,
        // asset tag, model and capabilities come from entity properties.
        for(EntityDetailedInfo one : nodes){
            //1. All device list, including node/enclsoure
            Device device = deviceMapAll.get(one.getEntityId());
            if (device == null) {
                device = new Device();
                device.setDeviceId(one.getEntityId());
                device.setName(ConsoleUtility.getProperty(one.getEntityProperty(), EntityProperty.NAME));
                device.setAssetTag(ConsoleUtility.getProperty(one.getEntityProperty(), EntityProperty.ASSET_TAG));
                device.setModel(ConsoleUtility.getProperty(one.getEntityProperty(), EntityProperty.DEVICE_MODEL));
                device.setCapability(ConsoleUtility.getProperty(one.getEntityProperty(), EntityProperty.CAPABILITIES));

                deviceMapAll.put(device.getDeviceId(), device);

                // With the capability filter on, only devices passing hasMonCpuTelemetryCapability
                // become inventory and no-data candidates; otherwise every new device does.
                // Filtered devices stay in deviceMapAll for name lookups.
                if(req.isHasCapability()) {
                    if (DcModel.hasMonCpuTelemetryCapability(device.getCapability())){
                        deviceMapInventory.put(device.getDeviceId(), device);
                        deviceMapInventoryNoCpuData.put(device.getDeviceId(), device);
                    }
                } else {
                    deviceMapInventory.put(device.getDeviceId(), device);
                    deviceMapInventoryNoCpuData.put(device.getDeviceId(), device);
                }

            }
        }
    }


    /**
     * Build the deviceMap for node with cpu telemetry data
     */
    private void buildDeviceMap(ServerCPUExportReq req, ServerCPUTelemetry[] datas, HashMap<Integer, Device> deviceMapAll, HashMap<Integer, Device> deviceMapInventory, HashMap<Integer, Device> deviceMapInventoryNoCpuData){
        // Creates devices for telemetry entities not yet known, using the sample's own name, asset
        // tag and model and the fixed capability text "cpu telemetry".
        for(ServerCPUTelemetry one : datas){
            Device device = deviceMapAll.get(one.getEntityId());
            if (device == null) {
                device = new Device();
                device.setDeviceId(one.getEntityId());
                device.setName(one.getName());
                device.setAssetTag(one.getAssetTag());
                device.setModel(one.getDeviceModel());
                device.setCapability("cpu telemetry");
                deviceMapAll.put(device.getDeviceId(), device);

                // These devices enter the no-data map only to be removed again, since
                // exportCpuData removes every telemetry entity id.
                if(req.isHasCapability()) {
                    if (DcModel.hasMonCpuTelemetryCapability(device.getCapability())){
                        deviceMapInventoryNoCpuData.put(device.getDeviceId(), device);
                    }
                } else {
                    deviceMapInventoryNoCpuData.put(device.getDeviceId(), device);
                }
            }
        }
    }




    /**
     * Appends a tagged JSON dump between blank CRLF lines; for a null object the text "null" is
     * appended.
     */
    private void debugData(StringBuffer sb, String tag, Object req){
        String json = this.getJsonFromObject(req);
        sb.append("\r\n\r\n");
        sb.append("======="+tag+"=======\r\n");
        sb.append(json);
        sb.append("\r\n\r\n");
    }

    /**
     * Pretty-prints with null fields omitted and Dates written by CustomDateSerializer; it returns
     * null for null input or for a serialization failure, which is only logged.
     */
    public static String getJsonFromObject(Object req) {
        if(req == null) {
            return null;
        }
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        SimpleModule myModule = new SimpleModule();
        myModule.addSerializer(Date.class, new CustomDateSerializer());
        objectMapper.registerModule(myModule);

        String jsonStr = null;
        try {
            jsonStr = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(req);
        } catch (JsonProcessingException e) {
            AppLogger.error(e.getMessage());
        }
        return jsonStr;
    }


    /**
     * Export the startTime/endTime/exportTime
     */
    private void exportTime(StringBuffer sb, Date startTime, Date endTime) {
        // Appends three CRLF-prefixed trailer lines: the requested start, the requested end and
        // the current time, all in TIME_FORMAT and the JVM default zone.
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);
        sb.append("\r\nstartTime:" + timeFormat.format(startTime));
        sb.append("\r\nendTime:"   + timeFormat.format(endTime));
        sb.append("\r\nexportTime:"   + timeFormat.format(new Date()));
    }


    /**
     * Export the cpu telemetry data
     */
    private void exportCpuData(StringBuffer sb, ServerCPUTelemetry[] datas, HashMap<String, String> metricMap , HashMap<Integer, Device> deviceMapAll, HashMap<Integer, Device> deviceMapNoCpuData,  HashMap<Integer, Inventory> inventoryMap) {
        SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);

        if(datas.length > 0) {
            for (ServerCPUTelemetry one : datas) {
                // The removal happens before the device lookup, so a telemetry entity leaves the
                // no-data list even when it yields no rows.
                deviceMapNoCpuData.remove(one.getEntityId());
                Device device = deviceMapAll.get(one.getEntityId());

                if (device == null) {
                    continue;
                }


                CPUTelemetry[] list = one.getCpuList();
                // A null CPU list produces no rows for this record.
                list = list == null ? new CPUTelemetry[0] : list;

                for (int i = 0; i < list.length; ++i) {
                    CPUTelemetry tmp = list[i];
                    // Each CPU is one row; name, asset tag and model prefer the telemetry value,
                    // then the device's, then NA.
                    sb.append(ConsoleUtility.getCsvTxt(this.getCsvValue(this.getNonNullValue(one.getName(), device.getName()))));
                    sb.append("," + this.getCsvValue(this.getNonNullValue(one.getAssetTag(), device.getAssetTag())));
                    sb.append("," + this.getCsvValue(this.getNonNullValue(one.getDeviceModel(), device.getModel())));
                    sb.append("," + tmp.getCpuIndex());
                    // The brand comes from telemetry; otherwise it is taken from the inventory CPU
                    // at position i, but only when the inventory and telemetry CPU counts agree.
                    sb.append("," + this.getCpuBrandString(tmp.getCpuBrand(), inventoryMap, one.getEntityId(), list, i, nullValue));
                    sb.append("," + timeFormat.format(one.getTime()));
                    sb.append("," + one.getSampleInterval());
                    sb.append("," + one.getSampleCount());

                    Map<String, String> map = tmp.getTelemetryList();
                    map = map == null ? new HashMap<>() : map;

                    // Metric cells follow metricMap key order so they line up with the header; a
                    // metric this CPU lacks, or an empty value, becomes NA.
                    for (String key : metricMap.keySet()) {
                        String value = map.get(key);
                        if (value == null || value.length() == 0) {
                            sb.append("," + nullValue);
                            continue;
                        }
                        sb.append("," + value);
                    }
                    sb.append("\r\n");
                }
            }
        }

    }


    /**
     * Get no null value from given values.
     */
    private String getNonNullValue(String one, String two){
        // An empty string counts as missing, so "" falls back to the second value, which may
        // itself be null.
        if(one == null || one.length() == 0){
            return two;
        }
        return one;
    }


    /**
     * Export no cpu telemetry data
     */
    private void exportNoCpuData(StringBuffer sb,  HashMap<String, String> metricMap, HashMap<Integer, Device> deviceMapAll, HashMap<Integer, Device> deviceMapNoCpuData, HashMap<Integer, Inventory> inventoryMap) {
        // Only devices without any telemetry sample remain here; rows follow the HashMap's key
        // order.
        for(Integer  entityId : deviceMapNoCpuData.keySet()){
            Device device = deviceMapAll.get(entityId);
            if (device == null) {
                continue;
            }

            // Writes one row per inventory processor, with its position as CPU #; a device without
            // processor inventory still gets one row with CPU # NA.
            ArrayList<Integer> list   = this.getCpuIndexList(inventoryMap, entityId);
            if(list.size() > 0){
                for(int i = 0; i < list.size(); ++i){
                    Integer tmp = list.get(i);
                    this.writeOneNoCpuData(sb, metricMap, i, inventoryMap, device,  entityId, tmp);
                }
            } else {
                Integer tmp = -1;
                this.writeOneNoCpuData(sb, metricMap, 0, inventoryMap, device,  entityId, tmp);
            }
        }
    }

    /**
     * Get none empty Value from the input value
     */
    private String getCsvValue(String value){
        // Null or empty strings become nullValue, so an empty asset tag prints NA.
        return value != null && value.length() > 0 ? value : nullValue;
    }

    /**
     * Write One no cpu telmetry data record
     */
    private void writeOneNoCpuData(StringBuffer sb,  HashMap<String, String> metricMap, int index, HashMap<Integer, Inventory> inventoryMap, Device device,  Integer entityId, Integer tmp) {
        sb.append(ConsoleUtility.getCsvTxt(this.getCsvValue(device.getName())));
        sb.append("," + this.getCsvValue(device.getAssetTag()));
        sb.append("," + this.getCsvValue(device.getModel()));
        // A negative index, the -1 used for devices without processor inventory, prints NA.
        sb.append("," + (tmp >= 0 ? tmp : nullValue)  );
        // No telemetry list is passed, so the inventory CPU at index is used without the count
        // check.
        sb.append("," + this.getCpuBrandString(null,inventoryMap, entityId, null, index, nullValue));
        // Timestamp, sampling interval and sample count are always NA, followed by one NA per
        // metric column.
        sb.append("," + nullValue);
        sb.append("," + nullValue);
        sb.append("," + nullValue);
        for (String key : metricMap.keySet()) {
            sb.append("," + nullValue);
        }
        sb.append("\r\n");
    }


    /**
     * Get csv head
     */
    private String getCsvHead(HashMap<String, String> metricMap) {
        // Eight fixed columns, then one column per metric key, each preceded by a comma and a
        // space.
        StringBuffer sb = new StringBuffer();
        sb.append("Name,Serial Number,Device Model,CPU #,CPU Brand String,Timestamp,Sampling Interval,Sample Counts");
        if (metricMap == null || metricMap.size() == 0) {
            return sb.toString();
        }
        for (String key : metricMap.keySet()) {
            sb.append(", " + key);
        }
        return sb.toString();
    }

    /**
     * Get the metric type map from telemetry data
     */
    private HashMap<String, String> getCpuMetricMap(ServerCPUTelemetry[] datas) {
        // Collects the union of metric names over every CPU of every record; values are
        // overwritten and later only the keys are used, as the column set.
        HashMap<String, String> ret = new HashMap<String,String>();
        for(ServerCPUTelemetry one : datas){
            CPUTelemetry[] list = one.getCpuList();
            list = list == null ? new CPUTelemetry[0] : list;
            for(CPUTelemetry tmp : list){
                Map<String, String> map = tmp.getTelemetryList();
                map = map == null ? new HashMap<>() : map;
                for(String key : map.keySet()){
                    String value = map.get(key);
                    ret.put(key,value);
                }
            }
        }
        return ret;
    }

    /**
     * Get the cpu brand string from
     * 1.cpuBrand
     * 2.inventory
     * 3.error(index number of telemtry and inventory not match)
     */
    private String getCpuBrandString(String  cpuBrand, HashMap<Integer, Inventory> inventoryMap, int entityId, CPUTelemetry[] list, int index, String nullValue) {
        // A non-empty telemetry brand wins; otherwise the inventory categories of type PROCESSOR,
        // matched case-insensitively, are searched.
        if(cpuBrand != null && cpuBrand.length()  > 0){
            return cpuBrand;
        }

        String ret = nullValue;

        Inventory one   = inventoryMap.get(entityId);
        if(one != null && one.getResourceCategories() != null){
            for(InventoryResourceCategory two : one.getResourceCategories()){
                if(two.getType().equalsIgnoreCase("PROCESSOR")) {
                    InventoryResource[] cpus = two.getResources();
                    // A processor category with no resources yields nullValue.
                    if (cpus.length == 0) {
                        return ret;
                    }

                    InventoryResource three;
                    if (list != null) {
                        // With a telemetry list the counts must agree; otherwise an error text
                        // becomes the cell, so 2 inventory CPUs against 1 telemetry CPU give
                        // "Error:not match between CPUInventory(2) and CPUTelemetry(1)".
                        if (cpus.length != list.length) {
                            return "Error:not match between CPUInventory(" + cpus.length + ") and CPUTelemetry(" + list.length + ")";
                        }
                        three = cpus[index];
                    } else {
                        three = cpus[index];
                    }

                    // The first property named Model, in any case, is the brand; without one the
                    // search moves on to the next category and finally returns nullValue.
                    for (InventoryProperty four : three.getProperties()) {
                        if (four.getName().equalsIgnoreCase("Model")) {
                            return four.getValue();
                        }
                    }
                }
            }
            return ret;
        }

        return ret;
    }


    /**
     * Get the cpu Index list
     */
    private ArrayList<Integer> getCpuIndexList(HashMap<Integer, Inventory> inventoryMap, int entityId) {
        // Returns 0..n-1 for the processors of each PROCESSOR category, restarting per category,
        // so two categories of 2 give [0, 1, 0, 1]. An empty category returns what was collected
        // so far, and missing inventory gives an empty list.
        ArrayList<Integer> ret = new ArrayList<Integer>();

        Inventory one   = inventoryMap.get(entityId);
        if(one != null && one.getResourceCategories() != null){
            for(InventoryResourceCategory two : one.getResourceCategories()){
                if(two.getType().equalsIgnoreCase("PROCESSOR")) {
                    InventoryResource[] cpus = two.getResources();
                    if (cpus.length == 0) {
                        return ret;
                    }

                    for (int i = 0; i < cpus.length; ++i) {
                        ret.add(i);
                    }
                }
            }
            return ret;
        }

        return ret;
    }

    /**
     * Generate the signatured content result
     * @return SignaturedContent
     */
    public static String generateSignaturedContent(String publicKey, String csvContent) {
        // Hashes the CSV with SHA-256, salts the hash, then RSA-encrypts the salted hash plus the
        // salt with the public key; the result is appended after three CRLFs. Any failure is
        // logged and returns null.
        try {
            String csvContentHash = SecurityUtility.getSHA256(csvContent);
            String salt = SecurityUtility.generateSalt();
            String saltedHash = SecurityUtility.generateSaltHash(csvContentHash, salt);
            String sig =  RSAUtil.encryptByPublicKey(saltedHash + salt, publicKey);
            String ret = csvContent + "\r\n\r\n\r\n" + sig;
            return ret;
        } catch (Throwable t) {
            AppLogger.error("Failted to generateSignaturedContent() with t=" + t, t);
            return null;
        }
    }


    // Just a unit test for SiAAS data.
    public static void main(String []argv) throws DecoderException {


        // Builds one PPIN record with four features, so the block should be 56 + 8 * 4 = 88 bytes
        // with a feature count of 5. The PPIN's 16 hex digits become 8 bytes followed by 24 zero
        // bytes.
        SiAASTelemetry t = new SiAASTelemetry();
        t.setComponentType(SiAASTelemetry.ComponentType.CPU);
        t.setHardwareId("3EE500AF2B13B257");
        t.setHardwareIdType(SiAASTelemetry.IdType.PPIN);
        t.setMasterMeterRefCount(30);
        t.setMeterCounterUnit(60000);

        t.setTelemetryData(new ArrayList<>());
        t.getTelemetryData().add(new SiAASTelemetry.TelemetryData("CC01", 10));
        t.getTelemetryData().add(new SiAASTelemetry.TelemetryData("CC02", 5));
        t.getTelemetryData().add(new SiAASTelemetry.TelemetryData("AP05", 10));
        t.getTelemetryData().add(new SiAASTelemetry.TelemetryData("AP09", 5));

        List<SiAASExportData.IntelTelemetryData> x = convert2IntelTelemetryData(new SiAASTelemetry[]{t}, "INTEL");

        System.out.println(x);

        int[] expected = new int[]{
                0x42, 0x44, 0x54, 0x4D, // "BDTM"
                0x60, 0xEA, 0x00, 0x00, // meterCount = 60000
                // HWID
                0x3E, 0xE5, 0x00, 0xAF, 0x2B, 0x13, 0xB2, 0x57,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                // Count of remaining features: 5
                0x05, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00,
                0x43, 0x52, 0x4D, 0x4D, // "CRMM"
                30, 0, 0, 0, // master meter ref count
                // Other Telemetry data
                0x31, 0x30, 0x43, 0x43, // "10CC"
                10, 0, 0, 0, // count
                0x32, 0x30, 0x43, 0x43, // "20CC"
                5, 0, 0, 0,
                0x35, 0x30, 0x50, 0x41, // "50PA"
                10, 0, 0, 0,
                0x39, 0x30, 0x50, 0x41, // "90PA"
                5, 0, 0, 0

        };

        // Decodes the Base64 value back to raw bytes for the comparison.
        byte[] got = Base64.getDecoder().decode(x.get(0).getTelemetryData().getValue());

        System.out.println("Same length: " + (expected.length == got.length));

        for (int i = 0; i < expected.length; ++i) {
            // Masking and casting maps table entries above 127 onto Java's signed bytes, so 0xEA
            // becomes -22 and compares equal; the check stops at the first difference.
            if ((byte) (expected[i] & 0xFF) != got[i]) {
                System.out.println(String.format("Different in byte %d, expected: %d, got %d", i, expected[i] & 0xFF, got[i]));
                return;
            }
        }

        System.out.println("Byte array matches the expected one");
    }
}
