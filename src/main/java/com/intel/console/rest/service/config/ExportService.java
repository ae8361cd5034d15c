/*
 * Serves PCC export and SiAAS configuration requests. exportPCCData checks a time window, formats
 * it into a ServerCPUExportReq and hands it to ExportReportHandler. exportPCCSiAASData reads three
 * SiAAS settings through DatabaseAccess.getConfiguration and exports with them. getSiAASConfig and
 * updateSiAASConfig read and write those same three settings, plus the global CPU telemetry
 * monitoring property exposed as enablePCC. The three key constants tie the SiAAS methods
 * together.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.SiAASConfig;
import com.intel.console.server.bean.setting.ExportSiAASReq;
import com.intel.console.server.bean.setting.ServerCPUExportReq;
import com.intel.console.server.bean.setting.UserInfo;
import com.intel.console.server.dataAccess.ExportReportHandler;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.GlobalProperty;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class ExportService {

    /**
     * Configuration keys for the SiAAS sold-to, ship-to and custom id prefix values; every SiAAS
     * read and write in this class goes through these three names.
     */
    private static final String SIAAS_SOLD_TO = "siaas_sold_to";
    private static final String SIAAS_SHIP_TO = "siaas_ship_to";
    private static final String SIAAS_CUSTOM_ID_PREFIX = "siaas_custom_id_prefix";

    public String exportPCCData(OffsetDateTime startDateTime, OffsetDateTime endDateTime, Boolean hasCapability) {
        // Runs first, so a missing start or a non-increasing window is rejected before a handler
        // is built.
        validate(startDateTime, endDateTime);
        ExportReportHandler handler = new ExportReportHandler(null, -1);
        ServerCPUExportReq reqData = new ServerCPUExportReq();

        Date requestBegin = new Date(startDateTime.toInstant().toEpochMilli());
        // A null end means "up to now", so the current time is used.
        Date requestEnd = endDateTime == null ? new Date() : new Date(endDateTime.toInstant().toEpochMilli());
        // The pattern gives milliseconds and an RFC 822 numeric zone offset such as +0000,
        // formatted in the JVM default time zone.
        SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS Z");
        reqData.setStartTime(ft.format(requestBegin));
        reqData.setEndTime(ft.format(requestEnd));
        reqData.setHasCapability(hasCapability);
        try {
            return handler.getExportCpuData(reqData);
        } catch (Exception e) {
            AppLogger.error("Failed to export PCC data:" + e.getMessage());
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Start is required and end is optional. When both are set, the start must be strictly
     * earlier, so equal instants fail with START_TIME_BEFORE_END_TIME.
     */
    private void validate(OffsetDateTime startDateTime, OffsetDateTime endDateTime) throws RestException {
        if (startDateTime == null) {
            throw new RestException(ErrorCode.START_TIME_IS_REQUIRED);
        } else {
            Date startTime = new Date(startDateTime.toInstant().toEpochMilli());

            Date endTime = null;
            if (endDateTime != null) {
                endTime = new Date(endDateTime.toInstant().toEpochMilli());
                if (endTime != null && !startTime.before(endTime)) {
                    throw new RestException(ErrorCode.START_TIME_BEFORE_END_TIME);
                }
            }
        }
    }

    public String exportPCCSiAASData() {

        String soldTo = null;
        String shipTo = null;
        String customIdPrefix = null;
        try {
            soldTo = DatabaseAccess.getInstance().getConfiguration(0,SIAAS_SOLD_TO);
            // Settings are checked in the order sold-to, ship-to, prefix, so when several are
            // missing only the sold-to error is reported.
            if (soldTo == null || soldTo.isEmpty()) {
                throw new RestException(ErrorCode.SOLDTO_IS_REQUIRED);
            }
            shipTo = DatabaseAccess.getInstance().getConfiguration(0,SIAAS_SHIP_TO);
            if (shipTo == null || shipTo.isEmpty()) {
                throw new RestException(ErrorCode.SHIPTO_IS_REQUIRED);
            }

            customIdPrefix = DatabaseAccess.getInstance().getConfiguration(0,SIAAS_CUSTOM_ID_PREFIX);
            if (customIdPrefix == null || customIdPrefix.isEmpty()) {
                throw new RestException(ErrorCode.CUSTOMIDPREFIX_IS_REQUIRED);
            }
        } catch (ConsoleDbException | ConsoleInternalException | ConsoleSecurityException e) {
            AppLogger.error("Failed to export PCC SiAAS data:" + e.getMessage());
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        ExportSiAASReq req = new ExportSiAASReq();
        req.setSoldto(soldTo);
        req.setShipto(shipTo);
        req.setCustomIdPrefix(customIdPrefix);

        // The request carries the three settings checked above, and the handler's result is
        // returned unchanged.
        return ExportReportHandler.exportSiAASData(req);
    }

    /**
     * Returns the three SiAAS settings and the PCC flag; any exception along the way is logged and
     * turned into INTERNAL_ERROR.
     */
    public SiAASConfig getSiAASConfig() {
        SiAASConfig config = new SiAASConfig();
        try {
            config.setSoldTo(DatabaseAccess.getInstance().getConfiguration(0,SIAAS_SOLD_TO));
            config.setShipTo(DatabaseAccess.getInstance().getConfiguration(0,SIAAS_SHIP_TO));
            config.setCustomIdPrefix(DatabaseAccess.getInstance().getConfiguration(0,SIAAS_CUSTOM_ID_PREFIX));

            String enablePCC= DcmStub.getGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING);
            // The global property is matched case-insensitively and reported as lower-case "true"
            // or "false"; any other value gives a null enablePCC. A null property value makes
            // equalsIgnoreCase throw, which the catch below maps to INTERNAL_ERROR.
            if (enablePCC.equalsIgnoreCase("true"))
                config.setEnablePCC("true");
            else if (DcmStub.getGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING).equalsIgnoreCase("false"))
                config.setEnablePCC("false");
            else
                config.setEnablePCC(null);


            // Unset settings are reported as empty strings, so the three text fields are never
            // null in the result.
            if(config.getSoldTo() == null) {
                config.setSoldTo("");
            }
            if (config.getShipTo() == null) {
                config.setShipTo("");
            }
            if (config.getCustomIdPrefix() == null) {
                config.setCustomIdPrefix("");
            }
            return config;
        } catch (Exception e) {
            AppLogger.error("Failed to get SiAAS config:" + e.getMessage());
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Works as a partial update: a null field means "leave unchanged", while an empty string is
     * rejected. All checks run before any write, so a rejected request changes nothing.
     */
    public void updateSiAASConfig(SiAASConfig siAASConfig, UserInfo user) {
        if (siAASConfig.getSoldTo() != null && siAASConfig.getSoldTo().isEmpty()) {
            throw new RestException(ErrorCode.INVALID_SOLDTO);
        }
        if (siAASConfig.getShipTo() != null && siAASConfig.getShipTo().isEmpty()) {
            throw new RestException(ErrorCode.INVALID_SHIPTO);
        }
        // The prefix must be 1 to 5 characters, so "ABCDE" passes and "ABCDEF" fails with
        // INVALID_CUSTOMIDPREFIX.
        if (siAASConfig.getCustomIdPrefix() != null
                && (siAASConfig.getCustomIdPrefix().isEmpty() || siAASConfig.getCustomIdPrefix().length() > 5)) {
            throw new RestException(ErrorCode.INVALID_CUSTOMIDPREFIX);
        }
        if (siAASConfig.getEnablePCC() != null){
            // Only a change to enablePCC is refused for users of type 2; they may still update the
            // three text settings.
            if(user.getType() == 2) {
                throw new RestException(ErrorCode.NO_PRIVILEDGE);
            }
            if (!siAASConfig.getEnablePCC().equalsIgnoreCase("true") &&
                    !siAASConfig.getEnablePCC().equalsIgnoreCase("false")) {
                throw new RestException(ErrorCode.INVALID_ENABLEPCC_VALUE);
            }
        }

        try {
            // Each setting's old value is read before the write so the audit line can record both.
            // Settings are written one after another, so a failure part-way leaves earlier writes
            // in place.
            if (siAASConfig.getSoldTo() != null) {
                String oldData= DatabaseAccess.getInstance().getConfiguration(0,SIAAS_SOLD_TO);
                ActionLogger.info("username=" + user.getName() + ",action=setConfiguration SIAAS_SOLD_TO" +
                        ",newData=" + siAASConfig.getSoldTo() + ",oldValue=" + oldData);
                DatabaseAccess.getInstance().setConfiguration(0,SIAAS_SOLD_TO, siAASConfig.getSoldTo());
            }
            if (siAASConfig.getShipTo() != null) {
                String oldData= DatabaseAccess.getInstance().getConfiguration(0,SIAAS_SHIP_TO);
                ActionLogger.info("username=" + user.getName() + ",action=setConfiguration SIAAS_SHIP_TO" +
                        ",newData=" + siAASConfig.getShipTo() + ",oldValue=" + oldData );
                DatabaseAccess.getInstance().setConfiguration(0,SIAAS_SHIP_TO, siAASConfig.getShipTo());
            }
            if (siAASConfig.getCustomIdPrefix() != null) {
                String oldData= DatabaseAccess.getInstance().getConfiguration(0,SIAAS_CUSTOM_ID_PREFIX);
                ActionLogger.info("username=" + user.getName() + ",action=setConfiguration SIAAS_CUSTOM_ID_PREFIX" +
                        ",newData=" + siAASConfig.getCustomIdPrefix() + ",oldValue=" + oldData );
                DatabaseAccess.getInstance().setConfiguration(0,SIAAS_CUSTOM_ID_PREFIX, siAASConfig.getCustomIdPrefix());
            }
            if (siAASConfig.getEnablePCC() != null) {
                String oldValue= DcmStub.getGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING);
                // The property is stored as "True" or "False" with a capital first letter,
                // whatever case the request used; the validation above guarantees that exactly one
                // of these two branches runs.
                if (siAASConfig.getEnablePCC().equalsIgnoreCase("true"))
                {
                    DcmStub.setGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING, "True");
                    ActionLogger.info("username=" + user.getName() + ",action=setGlobalProperty " +
                            "ENABLE_CPU_TELEMETRY_MONITORING,newData=true,oldVlaue=" + oldValue);
                }

                if (siAASConfig.getEnablePCC().equalsIgnoreCase("false")) {
                    DcmStub.setGlobalProperty(GlobalProperty.ENABLE_CPU_TELEMETRY_MONITORING, "False");
                    ActionLogger.info("username=" + user.getName() + ",action=setGlobalProperty " +
                            "ENABLE_CPU_TELEMETRY_MONITORING,newData=false,oldValue=" + oldValue);
                }
            }
        } catch (Exception e) {
            AppLogger.error("Failed to update SiAAS config:" + e.getMessage());
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }
}
