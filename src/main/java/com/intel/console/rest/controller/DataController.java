/*
 * Serves read-only measurement, capacity, power-status and low-utilization data under /data, plus
 * one analysis trigger. Each handler passes its request parameters unchanged to an injected
 * service and returns that service's result as a 200 body. Optional parameters that are omitted
 * reach the services as null, except entityId on the capacity endpoints, which defaults to -1. The
 * analyze endpoint checks the calling user's type first and refuses when it is 2.
 */
package com.intel.console.rest.controller;

import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.LatestMeasurementDataRequest;
import com.intel.console.rest.service.GetLowUtilizationServersService;
import com.intel.console.rest.service.GetMeasurementDataService;
import com.intel.console.rest.service.GetPowerStatusHistoryService;
import com.intel.console.rest.service.capacity.GetCapacityService;
import com.intel.console.rest.service.user.UserUtil;
import com.intel.console.server.bean.setting.UserInfo;

import java.net.URISyntaxException;
import java.time.OffsetDateTime;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DataController extends BaseController {
    @Autowired
    private GetMeasurementDataService getMeasurementDataService;
    @Autowired
    private GetCapacityService getCapacityService;
    @Autowired
    private GetPowerStatusHistoryService getPowerStatusHistoryService;
    @Autowired
    private GetLowUtilizationServersService getLowUtilizationServersService;
    /**
     * A proxy for the current request, used only by analyzeLowUtilizationServers to find the
     * calling user.
     */
    @Autowired
    private HttpServletRequest request;

    @GetMapping("/data/measurementData")
    public ResponseEntity<?> getMeasurementData(
            @RequestParam(value = "entityId", required = true) Integer entityId,
            @RequestParam(value = "measurementType", required = true) String measurementType,
            @RequestParam(value = "startDateTime", required = true) OffsetDateTime startDateTime,
            @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
            @RequestParam(value = "page", required = false) Integer page,
            @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage,
            @RequestParam(value = "granularity", required = false) String granularity) {

        // Paging and granularity are optional and arrive as null when absent, so the service
        // chooses the defaults.
        return ResponseEntity.ok(getMeasurementDataService.getMeasurementData(entityId, measurementType, startDateTime, endDateTime, page, itemsPerPage, granularity));
    }

    /**
     * Spring fills the array from a comma-separated value or repeated parameters, e.g.
     * entityIds=4,9 or entityIds=4&entityIds=9 both give [4, 9].
     */
    @GetMapping("/data/bulkMeasurementData")
    public ResponseEntity<?> getBulkMeasurementData(
            @RequestParam(value = "entityIds", required = true) Integer[] entityIds,
            @RequestParam(value = "measurementType", required = true) String measurementType,
            @RequestParam(value = "startDateTime", required = true) OffsetDateTime startDateTime,
            @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
            @RequestParam(value = "granularity", required = false) String granularity) {

        return ResponseEntity.ok(getMeasurementDataService.getBulkMeasurementData(entityIds, measurementType, startDateTime, endDateTime, granularity));
    }

    @PostMapping("/data/latestMeasurementData")
    public ResponseEntity<?> getLatestMeasurementData(@RequestBody LatestMeasurementDataRequest latestMeasurementDataRequest) throws URISyntaxException {
        // The request is a POST only so that it can carry a body; it reads data and is sanitized
        // before it reaches the service.
        sanitizeObj(latestMeasurementDataRequest);

        return ResponseEntity.ok(getMeasurementDataService.getLatestMeasurementData(latestMeasurementDataRequest));
    }

    @GetMapping("/data/powerCapacity")
    public ResponseEntity<?> getPowerCapacity(@RequestParam(value = "entityId", required = false, defaultValue = "-1") Integer entityId) throws URISyntaxException {
        return ResponseEntity.ok(getCapacityService.getEntityPowerCapacity(entityId));
    }

    @GetMapping("/data/spaceCapacity")
    public ResponseEntity<?> getSpaceCapacity(@RequestParam(value = "entityId", required = false, defaultValue = "-1") Integer entityId) throws URISyntaxException {
        return ResponseEntity.ok(getCapacityService.getEntitySpaceCapacity(entityId));
    }

    @GetMapping("/data/weightCapacity")
    public ResponseEntity<?> getWeightCapacity(@RequestParam(value = "entityId", required = false, defaultValue = "-1") Integer entityId) throws URISyntaxException {
        return ResponseEntity.ok(getCapacityService.getEntityWeightCapacity(entityId));
    }

    @GetMapping("/data/powerStatusHistory")
    public ResponseEntity<?> getPowerStatusHistory(@RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
                                                   @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime) {
        // Both bounds are optional and reach the service as null when absent.
        return ResponseEntity.ok(getPowerStatusHistoryService.getPowerStatusHistory(startDateTime, endDateTime));
    }

    @GetMapping("/data/lowUtilizationServers")
    public ResponseEntity<?> getLowUtilizationServers() {
        return ResponseEntity.ok(getLowUtilizationServersService.getLowUtilizationServers());
    }

    /**
     * A POST because it starts an analysis instead of only reading stored results, which the GET
     * above returns.
     */
    @PostMapping("/data/lowUtilizationServers/analyze")
    public ResponseEntity<?> analyzeLowUtilizationServers() {
        UserInfo user = UserUtil.getCurrentUser(request);
        // A user whose type is 2 gets a RestException with NO_PRIVILEDGE; every other type runs
        // the analysis and gets its result.
        if (user.getType() == 2) {
            throw new RestException(ErrorCode.NO_PRIVILEDGE);
        } else {
            return ResponseEntity.ok(getLowUtilizationServersService.analyze());
        }
    }
}
