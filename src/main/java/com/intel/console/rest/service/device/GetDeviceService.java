/*
 * Serves device lookups for the REST layer: listing devices, optionally narrowed by physical
 * parent and by search filters, and fetching one device by id. Both list methods ask DcModel for
 * the device list and keep the devices whose physical parent from DcmStub matches the requested
 * parent, or all devices when the parent is -1. Each kept device is converted with
 * DeviceUtil.convertDeviceInfo. The filtered variant first turns the raw query strings into a
 * DeviceSearchReqEx through getValidDeviceSearchReqEx, which trims, validates and normalizes them.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.bean.dcModel.DeviceSearchReqEx;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GetDeviceService {

    /**
     * Lists every device under parent, with -1 meaning no parent filter.
     * DeviceUtil.validateParentType runs before the try, so anything it throws escapes without the
     * INTERNAL_ERROR wrapping below.
     */
    public List<DeviceInfo> getAll(int parent) throws RestException {
        DeviceUtil.validateParentType(parent);

        try {
            // Uses the same call as the filtered variant with a null search request, which is also
            // what getValidDeviceSearchReqEx returns when no filter is given.
            Device[] allDevices = DcModel.getDeviceList(-1, null, -1, false);
            if (allDevices == null) {
                return new LinkedList<>();
            }

            /* Filter by parent */
            return Arrays.stream(allDevices).filter(d -> {
                // A device whose parent lookup fails is logged and dropped, rather than failing
                // the whole listing.
                try {
                    return (parent == -1) ? true : (DcmStub.getPhysicalParent(d.getDeviceId()) == parent);
                } catch (ConsoleStubException e) {
                    AppLogger.warn("Failed to getPhysicalParent:" + e.getMessage());
                    return false;
                }

            }).map(d -> {
                // A conversion failure is logged and yields null, so the returned list can hold
                // null entries at those positions.
                try {
                    return DeviceUtil.convertDeviceInfo(d);
                } catch (ConsoleStubException | ConsoleDbException e) {
                    AppLogger.warn("Failed to convert device data:" + e.getMessage());
                    return null;
                }
            }).collect(Collectors.toList());

        } catch (Exception e) {
            // Any other failure in the lookup or the stream is reported as INTERNAL_ERROR carrying
            // the original message.
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Static, unlike the list methods. Looks up one device by id, fills in its path with
     * DcModel.setDeviceListPath before conversion, and logs stub or database failures before
     * mapping them to INTERNAL_ERROR.
     */
    public static DeviceInfo get(int deviceId) throws RestException {
        try {
            Set<Integer> deviceIds = new HashSet<>();
            deviceIds.add(deviceId);
            Device[] devices = DcModel.getDeviceList(deviceIds);

            if (devices == null || devices.length == 0) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            // populate the device paths
            DcModel.setDeviceListPath(devices);

            // Only the first element of the result is converted.
            DeviceInfo deviceInfo = DeviceUtil.convertDeviceInfo(devices[0]);
            return deviceInfo;
        } catch (ConsoleStubException | ConsoleDbException ex) {
            AppLogger.warn("Failed to get device:" + ex.getMessage());
            throw new RestException(ErrorCode.INTERNAL_ERROR, ex.getMessage());
        }
    }

    /**
     * Runs the same pipeline as the parent-only getAll, but with a search request built from the
     * query strings. The status values are validated before any device is read, so a bad status
     * fails with its own error code instead of INTERNAL_ERROR.
     */
    public List<DeviceInfo> getAll(int parent, String name, String model, String description, String serialNumber,
        String powerStatus, String monitoringStatus, String healthStatus) {
        DeviceUtil.validateParentType(parent);
        DeviceSearchReqEx deviceSearchReqEx =
            getValidDeviceSearchReqEx(name, model, description, serialNumber, powerStatus, monitoringStatus,
                healthStatus);

        try {
            Device[] allDevices = DcModel.getDeviceList(-1, deviceSearchReqEx, -1, false);
            if (allDevices == null) {
                return new LinkedList<>();
            }

            /* Filter by parent */
            return Arrays.stream(allDevices).filter(d -> {
                try {
                    return (parent == -1) ? true : (DcmStub.getPhysicalParent(d.getDeviceId()) == parent);
                } catch (ConsoleStubException e) {
                    AppLogger.warn("Failed to getPhysicalParent:" + e.getMessage());
                    return false;
                }

            }).map(d -> {
                try {
                    return DeviceUtil.convertDeviceInfo(d);
                } catch (ConsoleStubException | ConsoleDbException e) {
                    AppLogger.warn("Failed to convert device data:" + e.getMessage());
                    return null;
                }
            }).collect(Collectors.toList());

        } catch (Exception e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Returns null when every filter is null, meaning no search request. Otherwise it trims each
     * value, copies name, model and description as given, and stores serialNumber as the asset
     * tag. Each of the three status fields is checked case-insensitively against a fixed list and
     * defaults to "All" when absent.
     */
    private DeviceSearchReqEx getValidDeviceSearchReqEx(String name, String model, String description,
        String serialNumber, String powerStatus, String monitoringStatus, String healthStatus) {
        if (name == null && model == null && description == null && serialNumber == null && powerStatus == null
            && monitoringStatus == null && healthStatus == null) {
            return null;
        }

        // Trimming happens before validation, so " on " passes the power check as "on".
        name = (name == null) ? name : name.trim();
        model = (model == null) ? model : model.trim();
        description = (description == null) ? description : description.trim();
        serialNumber = (serialNumber == null) ? serialNumber : serialNumber.trim();

        powerStatus = (powerStatus == null) ? powerStatus : powerStatus.trim();
        monitoringStatus = (monitoringStatus == null) ? monitoringStatus : monitoringStatus.trim();
        healthStatus = (healthStatus == null) ? healthStatus : healthStatus.trim();

        DeviceSearchReqEx deviceSearchReqEx = new DeviceSearchReqEx();

        deviceSearchReqEx.setName(name);
        deviceSearchReqEx.setDeviceModel(model);
        deviceSearchReqEx.setDescription(description);
        deviceSearchReqEx.setAssetTag(serialNumber);

        // Accepted power values are All, On, Off and Unknown in any letter case; the value is
        // stored as given, not normalized to one case.
        if (powerStatus != null && !powerStatus.equalsIgnoreCase("All") && !powerStatus.equalsIgnoreCase("On")
            && !powerStatus.equalsIgnoreCase("Off") && !powerStatus.equalsIgnoreCase("Unknown")) {
            throw new RestException(ErrorCode.INVALID_POWER_STATUS);
        }

        if (powerStatus == null) {
            deviceSearchReqEx.setPowerStatus("All");
        } else {
            deviceSearchReqEx.setPowerStatus(powerStatus);
        }

        if (monitoringStatus != null && !monitoringStatus.equalsIgnoreCase("All")
            && !monitoringStatus.equalsIgnoreCase("BeingMonitored")
            && !monitoringStatus.equalsIgnoreCase("FailToMonitor") && !monitoringStatus.equalsIgnoreCase("Offline")) {
            throw new RestException(ErrorCode.INVALID_MONITORING_STATUS);
        }

        // The REST names are translated to the strings the search request uses: "beingmonitored"
        // becomes "Monitored" and "FailToMonitor" becomes "Not Monitored", while All and Offline
        // pass through unchanged.
        if (monitoringStatus != null) {
            if (monitoringStatus.equalsIgnoreCase("BeingMonitored")) {
                monitoringStatus = "Monitored";
            } else if (monitoringStatus.equalsIgnoreCase("FailToMonitor")) {
                monitoringStatus = "Not Monitored";
            }
        }

        if (monitoringStatus == null) {
            deviceSearchReqEx.setMonitoringStatus("All");
        } else {
            deviceSearchReqEx.setMonitoringStatus(monitoringStatus);
        }

        // Health accepts All, OK, NOT OK and Unknown, ignoring case. The inner space in NOT OK
        // must be present after trimming, so "NOTOK" is rejected with INVALID_HEALTH_STATUS.
        if (healthStatus != null && !healthStatus.equalsIgnoreCase("All") && !healthStatus.equalsIgnoreCase("OK")
            && !healthStatus.equalsIgnoreCase("NOT OK") && !healthStatus.equalsIgnoreCase("Unknown")) {
            throw new RestException(ErrorCode.INVALID_HEALTH_STATUS);
        }

        if (healthStatus == null) {
            deviceSearchReqEx.setAdSearchHealthStatus("All");
        } else {
            deviceSearchReqEx.setAdSearchHealthStatus(healthStatus);
        }

        return deviceSearchReqEx;
    }
}
