/*
 * Validates and carries out one control action on a device: power on, power off, reconnect, or
 * toggling power monitoring. controlDevice checks the id, and validateControl trims and checks the
 * action name. A case-insensitive chain then picks the branch. Power branches read the device's
 * capability string first, refuse actions it does not list, and log the action before the stub
 * call. Stub failures anywhere in the chain become DEVICE_COMMUNICATION_FAILED or INTERNAL_ERROR.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.ControlAction;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.DcModelAction;
import com.intel.console.server.dcModeling.DcModelActionLogger;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.PowerOffOption;
import com.intel.dcm.api.exceptions.DcmErrorCode;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class ControlDeviceService {

    /**
     * Upper-case names accepted by validateControl. Because only these seven pass, the final else
     * in controlDevice is reached only by the two power monitoring actions.
     */
    private Set<String> validActions = Set.of("POWERON", "POWEROFF", "SOFTPOWEROFF", "HARDPOWEROFF", "RECONNECT",
            "ENABLE_POWER_MONITORING_CAP", "DISABLE_POWER_MONITORING_CAP");
    private String CAPABILITY_DISABLED = "CAPABILITY_DISABLED";

    public void controlDevice(Integer deviceId, ControlAction action) {

        DeviceUtil.validateIsDevice(deviceId);
        // Must run before the dispatch because it trims the action in place, so the comparisons
        // below see the trimmed name.
        validateControl(action);

        // Compared with the high 16 bits of a stub exception's SDK error code in the catch below.
        Long ErrorCodeComFailed = DcmErrorCode.DCM_COMMUNICATION_ERROR.value() | DcmErrorCode.GENERIC_DCM_ERROR.value();
        try {
            if (action.getControlAction().equalsIgnoreCase("POWERON")) {
                String capString = DcmStub.getEntityProperty(deviceId, EntityProperty.CAPABILITIES);
                if (!capString.contains(NodeCapabilityType.POWER_ON.getDescription())) {
                    throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
                }
                DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.PowerOn, deviceId);
                DcmStub.powerOnServer(deviceId);
            } else if (action.getControlAction().equalsIgnoreCase("POWEROFF")) {
                String capString = DcmStub.getEntityProperty(deviceId, EntityProperty.CAPABILITIES);
                // Plain POWEROFF prefers a soft power-off and falls back to hard only when soft is
                // not listed but hard is. With neither listed, the action is refused.
                if (capString.contains(NodeCapabilityType.SOFT_POWER_OFF.getDescription())) {
                    DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.PowerOff, deviceId);
                    DcmStub.powerOffServer(deviceId, PowerOffOption.SOFT_OFF);
                } else if (capString.contains(NodeCapabilityType.HARD_POWER_OFF.getDescription())) {
                    DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.PowerOff, deviceId);
                    DcmStub.powerOffServer(deviceId, PowerOffOption.HARD_OFF);
                } else {
                    throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
                }
            } else if (action.getControlAction().equalsIgnoreCase("SOFTPOWEROFF")) {
                String capString = DcmStub.getEntityProperty(deviceId, EntityProperty.CAPABILITIES);
                if (!capString.contains(NodeCapabilityType.SOFT_POWER_OFF.getDescription())) {
                    throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
                }
                DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.PowerOff, deviceId);
                DcmStub.powerOffServer(deviceId, PowerOffOption.SOFT_OFF);
            } else if (action.getControlAction().equalsIgnoreCase("HARDPOWEROFF")) {
                String capString = DcmStub.getEntityProperty(deviceId, EntityProperty.CAPABILITIES);
                if (!capString.contains(NodeCapabilityType.HARD_POWER_OFF.getDescription())) {
                    throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
                }
                DcModelActionLogger.logEntityAction(AAInterceptor.getCurrentUserName(), DcModelAction.PowerOff, deviceId);
                DcmStub.powerOffServer(deviceId, PowerOffOption.HARD_OFF);
            } else if (action.getControlAction().equalsIgnoreCase("RECONNECT")) {
                String deviceType = GetDeviceService.get(deviceId).getDeviceType();
                // Reconnect is refused for device types starting with "Unmanaged" and for devices
                // whose OFFLINE property is "TRUE" in any case. A ConsoleIllegalArgumentException
                // from reconnect maps to DEVICE_COMMUNICATION_FAILED and any other
                // ConsoleException to INTERNAL_ERROR.
                if (deviceType.startsWith("Unmanaged")) {
                    throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
                }
                String offline = DcmStub.getEntityProperty(deviceId, EntityProperty.OFFLINE);
                if ("TRUE".equalsIgnoreCase(offline)) {
                    throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
                } else {
                    try {
                        DcModel.reconnect(deviceId);
                    } catch (ConsoleIllegalArgumentException e) {
                        throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
                    } catch (ConsoleException e) {
                        throw new RestException(ErrorCode.INTERNAL_ERROR);
                    }
                }
            } else {
                // Capabilities are lower-cased so the "power monitoring" search ignores case. A
                // missing disabled-flags property is read as 0.
                String caps = DcmStub.getEntityProperty(deviceId, EntityProperty.CAPABILITIES).toLowerCase();
                String value = DcmStub.getEntityProperty(deviceId, EntityProperty.CAPABILITY_DISABLED);
                if (value == null) {
                    value = "0";
                }
                int valueInt = Integer.valueOf(value);
                if (action.getControlAction().equalsIgnoreCase("ENABLE_POWER_MONITORING_CAP")) {

                    // Enabling is allowed when the capability is listed or bit 0x04 is already
                    // set. It clears bits 0x01 and 0x04 and keeps the rest, so a stored 7 becomes
                    // 7 & ~5 = 2.
                    if (caps.indexOf("power monitoring") != -1 || (valueInt & 0x04) != 0) {
                        valueInt &= ~0x05;
                    } else {
                        throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
                    }
                } else if (action.getControlAction().equalsIgnoreCase("DISABLE_POWER_MONITORING_CAP")) {

                    // Disabling needs the capability listed and sets bits 0x01 and 0x04, so a
                    // stored 2 becomes 2 | 5 = 7.
                    if (caps.indexOf("power monitoring") != -1) {
                        valueInt |= 0x05;
                    } else {
                        throw new RestException(ErrorCode.ACTION_IS_NOT_SUPPORT);
                    }
                }
                try {
                    DcModel.setEntityProperty(deviceId, CAPABILITY_DISABLED, String.valueOf(valueInt));
                } catch (ConsoleIllegalArgumentException e) {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }
        } catch (ConsoleStubException e) {
            // The low 16 bits are masked off, so any SDK code whose high part matches maps to
            // DEVICE_COMMUNICATION_FAILED whatever its low bits.
            if ((e.getSDKErrorCode() & 0xFFFF0000L) == ErrorCodeComFailed) {
                throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
            } else {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
        }
    }

    /**
     * Rejects a null or empty action, trims it and stores the trimmed value back into the caller's
     * object, then requires its upper-case form to be in validActions. The empty check comes
     * before trimming, so an all-blank action passes it, trims to "" and is rejected as
     * INVALID_CONTROL_ACTION rather than CONTROL_ACTION_IS_REQUIRED.
     */
    public void validateControl(ControlAction action) {
        if (action.getControlAction() == null || action.getControlAction().length() == 0) {
            throw new RestException(ErrorCode.CONTROL_ACTION_IS_REQUIRED);
        } else {
            action.setControlAction(action.getControlAction().trim());
        }

        if (!validActions.contains(action.getControlAction().toUpperCase())) {
            throw new RestException(ErrorCode.INVALID_CONTROL_ACTION);
        }
    }
}
