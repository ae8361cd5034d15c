/*
 * Accepts externally reported component health for a device, checks it, collapses repeated
 * component names, converts each entry to the SDK's HealthRawData, pushes the batch through
 * DcmStub and then writes an action-log line. The order matters: validation guarantees non-null
 * component names before they become Hashtable keys, and the log is written only once the push has
 * returned. The deduplication replaces the component array inside the caller's ExternalHealthData.
 * A stub error for an invalid id becomes TARGET_NOT_EXISTED; any other becomes INTERNAL_ERROR.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.ComponentHealthInfo;
import com.intel.console.rest.model.ExternalHealthData;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.helpers.HealthRawData;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class PushDeviceHealthDataService {

    /**
     * Accepted status words; contains is case-sensitive, so "fault" or "Normal" is rejected.
     */
    private static HashSet<String> validHealthStatus = new HashSet<>();

    static {
        validHealthStatus.addAll(Arrays.asList("FAULT", "NORMAL", "UNKNOWN"));
    }

    public void pushHealthData(int id, ExternalHealthData healthData) {
        DeviceUtil.validateIsDevice(id);
        validateHealthData(healthData);
        filterDuplicatedComponents(healthData);

        try {
            // Each entry becomes HealthRawData with FAULT renamed to ERROR and a null description
            // sent as an empty string.
            HealthRawData[] healthDatas = Stream.of(healthData.getComponentHealth())
                    .map(h -> new HealthRawData(h.getComponent(), convertHealthStatusForSDK(h.getStatus()), h.getDescription() != null ? h.getDescription() : ""))
                    .collect(Collectors.toList())
                    .toArray(new HealthRawData[0]);

            // A null forceOverwrite is treated as false, both for the push and for the log line.
            DcmStub.pushHealthData(id,
                    healthDatas,
                    healthData.getForceOverwrite() == null ? false : healthData.getForceOverwrite());
            logAction(id, healthData.getForceOverwrite() == null ? false : healthData.getForceOverwrite(), healthDatas);
        } catch (ConsoleStubException e) {
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID
                    ? ErrorCode.TARGET_NOT_EXISTED
                    : ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * Builds a bracketed list such as [[component=CPU, description=, status=ERROR],[...]] from the
     * converted entries, so the logged status is the SDK form; a failure to resolve the device
     * path is only logged and does not fail the request.
     */
    private void logAction(int deviceId, boolean forceOverwrite, HealthRawData[] healthDatas) {
        try {
            EntityFullPath deviceFullPath = DataAccess.getFullPathName(deviceId);

            StringBuilder healthData = new StringBuilder();
            healthData.append("[");
            if (healthDatas.length > 0) {
                for (int index = 0; index < healthDatas.length; index++) {
                    healthData.append("[component=" + healthDatas[index].getComponentname() + ", description=" + healthDatas[index].getDesc() + ", status=" + healthDatas[index].getStatus() + "]");
                    if (index != healthDatas.length - 1) {
                        healthData.append(",");
                    }
                }
            }
            healthData.append("]");

            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                    ", action=pushHealthData, deviceFullPath=" + deviceFullPath.pathString +
                    ", forceOverwrite=" + forceOverwrite +
                    ", componentHealth=" + healthData.toString());
        } catch (ConsoleStubException e) {
            AppLogger.error("Failed to log action when push health data. " + e.getMessage());
        }
    }

    private void validateHealthData(ExternalHealthData healthData) {
        // A null body, a missing array and an empty array are all reported as
        // COMPONENT_NAME_IS_REQUIRED.
        if (healthData == null || healthData.getComponentHealth() == null || healthData.getComponentHealth().length == 0) {
            throw new RestException(ErrorCode.COMPONENT_NAME_IS_REQUIRED);
        }
        for (ComponentHealthInfo healthInfo : healthData.getComponentHealth()) {
            // Names made only of whitespace are rejected, but accepted names are kept untrimmed.
            if (healthInfo.getComponent() == null || healthInfo.getComponent().trim().isEmpty()) {
                throw new RestException(ErrorCode.COMPONENT_NAME_IS_REQUIRED);
            }
            if (healthInfo.getStatus() == null) {
                throw new RestException(ErrorCode.COMPONENT_STATUS_IS_REQUIRED);
            }
            if (!validHealthStatus.contains(healthInfo.getStatus())) {
                throw new RestException(ErrorCode.COMPONENT_STATUS_IS_INVALID);
            }
        }
    }

    /**
     * Maps the API status FAULT to the SDK's ERROR; NORMAL and UNKNOWN pass through unchanged.
     */
    private static String convertHealthStatusForSDK(String status) {
        if ("FAULT".equalsIgnoreCase(status)) {
            return "ERROR";
        }
        return status;
    }

    private void filterDuplicatedComponents(ExternalHealthData healthData) {
        // Keyed by component name, so a later entry replaces an earlier one: CPU NORMAL followed
        // by CPU FAULT leaves a single CPU FAULT entry. Names differing only in case or whitespace
        // stay separate.
        Hashtable filterResult = new Hashtable<String, ComponentHealthInfo>();
        for (ComponentHealthInfo healthInfo : healthData.getComponentHealth()) {
            filterResult.put(healthInfo.getComponent(), healthInfo);
        }
        // Hashtable iteration order is not the request order, so the pushed and logged entries may
        // appear reordered.
        healthData.setComponentHealth((ComponentHealthInfo[]) filterResult.values().toArray(new ComponentHealthInfo[0]));
    }
}
