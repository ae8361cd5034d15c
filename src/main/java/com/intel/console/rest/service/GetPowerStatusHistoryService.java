/*
 * Turns power-state history fetched through DcmStub for an optional time window into REST model
 * reports. getPowerStatusHistory converts the OffsetDateTime bounds to Date and fetches
 * EntitySystemStatusReport objects. It copies the identity fields of each report into an
 * EntityPowerStatusReport and rebuilds its data points as PowerStatusEvent entries, mapping each
 * data type through toPowerStatusEventType. A ConsoleStubException from the fetch is surfaced as a
 * RestException with INTERNAL_ERROR.
 */
package com.intel.console.rest.service;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.EntityPowerStatusReport;
import com.intel.console.rest.model.PowerStatusEvent;
import com.intel.console.rest.model.PowerStatusEventType;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.helpers.EntitySystemStatusReport;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetPowerStatusHistoryService {

    public List<EntityPowerStatusReport> getPowerStatusHistory(
        OffsetDateTime startDateTime, OffsetDateTime endDateTime) {
        List<EntityPowerStatusReport> reportList = new ArrayList<>(); 

        // A missing bound stays null and is handed to DcmStub as null. The conversion keeps the
        // instant and drops the offset, so 10:00+02:00 and 08:00Z give the same Date.
        Date startTime = null;
        Date endTime = null;
        if (startDateTime != null) {
            startTime = new Date(startDateTime.toInstant().toEpochMilli());
        }
        if (endDateTime != null) {
            endTime = new Date(endDateTime.toInstant().toEpochMilli());
        }

        try {
            List<EntitySystemStatusReport> originalReports = DcmStub.getEntitySystemStatusReport(
                startTime, endTime);
            for (EntitySystemStatusReport report : originalReports) {
                EntityPowerStatusReport restReport = new EntityPowerStatusReport();

                // copy fields
                restReport.setEntityId(report.getEntityId());
                restReport.setUuid(report.getUuid());
                restReport.setSku(report.getSku());
                restReport.setAddress(report.getAddress());
                restReport.setSerialNumber(report.getSerialNumber());

                // copy power status data points.
                List<PowerStatusEvent> powerStatusHistory = new ArrayList<>();
                // Events keep the order in which report.getData() yields them; no sorting or
                // filtering by the time window happens here.
                for (EntitySystemStatusReport.DataPoint data : report.getData()) {
                    PowerStatusEvent event = new PowerStatusEvent();
                    event.setEventType(toPowerStatusEventType(data.getType()));
                    event.setDateTime(data.getTimestamp());
                    powerStatusHistory.add(event);
                }
                restReport.setPowerStatusHistory(powerStatusHistory);

                reportList.add(restReport);
            }
            return  reportList;
        } catch (ConsoleStubException e) {
            // The stub failure's cause is not carried over; callers only see the generic internal
            // error code.
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Maps each DCM data type onto the REST constant of the same name. The default branch sends
     * any constant not listed to UNKNOWN, so a new upstream type shows up as UNKNOWN rather than
     * failing.
     */
    private PowerStatusEventType toPowerStatusEventType(EntitySystemStatusReport.DataType type) {
        switch (type) {
            case ADDED:
                return PowerStatusEventType.ADDED;
            case ON:
                return PowerStatusEventType.ON;
            case OFF:
                return PowerStatusEventType.OFF;
            case REMOVED:
                return PowerStatusEventType.REMOVED;
            case UNKNOWN:
                return PowerStatusEventType.UNKNOWN;
            default:
                return PowerStatusEventType.UNKNOWN;
        }
    }
}
