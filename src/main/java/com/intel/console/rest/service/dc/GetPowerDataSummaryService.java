/*
 * Builds a power summary for one datacenter over a time window; dcId -1 skips the datacenter type
 * check and is passed to the stub unchanged. The single highest IT equipment reading becomes the
 * peak power. The highest node readings and the highest enclosure readings, each capped at top
 * entries, become the server list and the chassis list. validate must pass before any stub call,
 * and getPropertyValue looks up each listed entity's name. Any ConsoleStubException from the stub
 * becomes an INTERNAL_ERROR RestException.
 */
package com.intel.console.rest.service.dc;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.PowerDataSummary;
import com.intel.console.rest.model.TopPowerData;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.time.OffsetDateTime;
import java.util.Date;

import org.springframework.stereotype.Service;

@Service
public class GetPowerDataSummaryService {

    /**
     * If the stub returns null or empty arrays, the matching summary fields stay unset, so a
     * window with no readings gives an empty summary rather than an error.
     */
    public PowerDataSummary getPowerDataSummary(int dcId, Integer top, OffsetDateTime startDateTime,
        OffsetDateTime endDateTime) {

        validate(dcId, top, startDateTime, endDateTime);

        PowerDataSummary powerDataSummary = new PowerDataSummary();

        Date begin = new Date(startDateTime.toInstant().toEpochMilli());
        Date end = null;
        // With no end time the window runs to the current time, and a start that is not before now
        // returns an empty summary without any stub call.
        if (endDateTime == null) {
            end = new Date();
            if (begin.before(end) == false) {
                return powerDataSummary;
            }
        } else {
            end = new Date(endDateTime.toInstant().toEpochMilli());
        }

        try {
            // Passing a null entity type with a count of 1 asks for the single top reading across
            // all equipment; its 64-bit value is cast to int for the peak power.
            PtData[] datas = DcmStub.getTopITEquipmentPower(null, 1, begin, end, dcId);
            if (datas != null && datas.length > 0) {
                powerDataSummary.setPeakPower((int) datas[0].getValue64());
            }

            PtData[] nodeDatas = DcmStub.getTopITEquipmentPower(EntityType.NODE, top, begin, end, dcId);
            PtData[] enclosureDatas = DcmStub.getTopITEquipmentPower(EntityType.ENCLOSURE, top, begin, end, dcId);

            // The copy is capped at top even if the stub hands back more rows; for example 12 rows
            // with top 5 give a 5-element array, and the loop breaks when pos reaches 5.
            int nodeLen = nodeDatas == null ? 0 : Math.min(nodeDatas.length, top);
            if (nodeDatas != null && nodeDatas.length > 0) {
                TopPowerData[] topServerPowerDatas = new TopPowerData[nodeLen];
                int pos = 0;
                for (PtData ptData : nodeDatas) {
                    if (pos == nodeLen) {
                        break;
                    }
                    topServerPowerDatas[pos] = new TopPowerData();
                    topServerPowerDatas[pos].setId(ptData.getEntityId());
                    // Each entry makes one extra getEntityProperties call to find its name; an
                    // entity without a NAME property gets an empty string.
                    topServerPowerDatas[pos]
                        .setName(getPropertyValue(EntityProperty.NAME,
                            DcmStub.getEntityProperties(ptData.getEntityId())));
                    topServerPowerDatas[pos].setDateTime(ptData.getTime());
                    topServerPowerDatas[pos].setPower(ptData.getValue64());
                    pos++;
                }

                powerDataSummary.setTopServerPowerDatas(topServerPowerDatas);
            }

            // Enclosures are capped and copied the same way as nodes, into the chassis list.
            int enclosureLen = enclosureDatas == null ? 0 : Math.min(enclosureDatas.length, top);
            if (enclosureDatas != null && enclosureDatas.length > 0) {
                TopPowerData[] topChassisPowerDatas = new TopPowerData[enclosureLen];
                int pos = 0;
                for (PtData ptData : enclosureDatas) {
                    if (pos == enclosureLen) {
                        break;
                    }
                    topChassisPowerDatas[pos] = new TopPowerData();
                    topChassisPowerDatas[pos].setId(ptData.getEntityId());
                    topChassisPowerDatas[pos]
                        .setName(getPropertyValue(EntityProperty.NAME,
                            DcmStub.getEntityProperties(ptData.getEntityId())));
                    topChassisPowerDatas[pos].setDateTime(ptData.getTime());
                    topChassisPowerDatas[pos].setPower(ptData.getValue64());
                    pos++;
                }

                powerDataSummary.setTopChassisPowerDatas(topChassisPowerDatas);
            }

            return powerDataSummary;
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Checks run in order and the first failure wins: datacenter type (skipped for -1), top
     * present, top positive, start present, and then, if an end is given, start strictly before
     * end.
     */
    public void validate(int dcId, Integer top, OffsetDateTime startDateTime, OffsetDateTime endDateTime) {

        if (dcId != -1) {
            GroupUtil.validateType(dcId, EntityType.DATACENTER);
        }

        if (top == null) {
            throw new RestException(ErrorCode.TOP_PARAMTER_IS_REQUIRED);
        }
        if (top <= 0) {
            throw new RestException(ErrorCode.INVALID_TOP_PARAMETER);
        }
        if (startDateTime == null) {
            throw new RestException(ErrorCode.START_TIME_IS_REQUIRED);
        }

        Date startTime = new Date(startDateTime.toInstant().toEpochMilli());
        Date endTime = null;
        if (endDateTime != null) {
            endTime = new Date(endDateTime.toInstant().toEpochMilli());
            // Equal start and end also fail, because before() is strict; a null end is allowed
            // here and is checked against the current time by getPowerDataSummary.
            if (endTime != null && startTime.before(endTime) == false) {
                throw new RestException(ErrorCode.START_TIME_BEFORE_END_TIME);
            }
        }
    }

    /**
     * Scans the properties in order and returns the value of the first one whose name equals the
     * requested one, or an empty string if none matches.
     */
    private static String getPropertyValue(EntityProperty name, Property[] properties) {
        String value = "";
        for (Property property : properties) {
            if (property.getName().equals(name)) {
                value = property.getValue();
                break;
            }
        }
        return value;
    }
}
