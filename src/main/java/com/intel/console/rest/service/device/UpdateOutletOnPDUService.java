/*
 * Applies a partial update to one PDU outlet: a new power state, a new associated device, or both.
 * It checks that the target is a PDU, reads its capability text from DcmStub, then validates the
 * associated device against the PDU's current device model before any power action runs, so a bad
 * device id stops the request before the outlet is switched. The power change is applied next and
 * the association last, reusing the DevicesOnPDU fetched during validation. Communication failures
 * are told apart from other stub errors by comparing the upper 16 bits of the SDK code with
 * PduUtil.ErrorCodeComFailed.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.OutletOnPDU;
import com.intel.console.server.bean.dcModel.DeviceOnOutlet;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.bean.dcModel.IdName;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class UpdateOutletOnPDUService {
    public void updateOutletOnPDUService(OutletOnPDU outletOnPDU) {
        PduUtil.valideIsPDU(outletOnPDU.getPduId());

        String capability = null;
        try {
            capability = DcmStub.getEntityProperty(outletOnPDU.getPduId(), EntityProperty.CAPABILITIES);
        } catch (ConsoleStubException e1) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        // The PDU must offer real-time outlet monitoring, or both outlet state monitoring and
        // control; each feature is then rechecked for the field being changed. Matching is by
        // substring on the returned capability text.
        if (!(capability.contains("Real-time outlet monitoring") ||
                (capability.contains("Outlet state monitoring") && capability.contains("Outlet state control")))) {
            throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP);
        }

        DevicesOnPDU devicesOnPDU = null;
        // A null associated device id means no association change is requested; likewise a null
        // status leaves the power state untouched.
        if (outletOnPDU.getAssociatedDeviceId() != null) {
            if (!capability.contains("Real-time outlet monitoring")) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP, "The outlet does not support associate device operation");
            }
            devicesOnPDU = validateAssociatedDeviceId(outletOnPDU);
        }

        if (outletOnPDU.getStatus() != null) {
            // ON and OFF are accepted in any case, and the later power call uses the same
            // case-insensitive comparison.
            if (!(outletOnPDU.getStatus().equalsIgnoreCase("ON") || outletOnPDU.getStatus().equalsIgnoreCase("OFF"))) {
                throw new RestException(ErrorCode.INVALID_STATUS);
            }

            if (!(capability.contains("Outlet state monitoring") && capability.contains("Outlet state control"))) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP, "The outlet does not support power on or off operation");
            }
            setOutletState(outletOnPDU);
        }

        if (outletOnPDU.getAssociatedDeviceId() != null) {
            if (!capability.contains("Real-time outlet monitoring")) {
                throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP, "the outlet does not support associate device operation");
            }
            associatedDevice(outletOnPDU, devicesOnPDU);
        }
    }

    private DevicesOnPDU validateAssociatedDeviceId(OutletOnPDU outletOnPDU) {
        DevicesOnPDU ret = null;
        try {
            // A ConsoleIllegalArgumentException from the model is reported as the PDU lacking the
            // capability.
            ret = DcModel.getDevicesOnPDU(outletOnPDU.getPduId(), false, -1);
        } catch (ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP);
        } catch (ConsoleStubException e) {
            if ((e.getSDKErrorCode() & 0xFFFF0000L) == PduUtil.ErrorCodeComFailed) {
                throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
            } else {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
        }

        List<Integer> Ids = Arrays.stream(ret.getDevices()).map(IdName::getId).collect(Collectors.toList());
        // The value -1 skips the membership check and is passed through as-is; any other id must
        // belong to a device listed for this PDU, e.g. with devices 12 and 15 listed, 12 is
        // accepted and 20 is rejected.
        if (outletOnPDU.getAssociatedDeviceId() != -1 && (!Ids.contains(outletOnPDU.getAssociatedDeviceId()))) {
            throw new RestException(ErrorCode.INVALID_ASSOCIATED_DEVICE_ID);
        }

        return ret;
    }

    private void setOutletState(OutletOnPDU outletOnPDU) throws RestException {
        String[] states = null;
        try {
            states = DcmStub.getOutletState(outletOnPDU.getPduId());
        } catch (ConsoleStubException e) {
            if ((e.getSDKErrorCode() & 0xFFFF0000L) == PduUtil.ErrorCodeComFailed) {
                throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
            } else {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
        }

        // Outlet ids are 1-based against the state array read from the PDU: with 8 states, ids 1
        // to 8 are valid and 0 or 9 gives TARGET_NOT_EXISTED.
        int outletId = outletOnPDU.getOutletId();
        if (!(outletId > 0 && outletId <= states.length)) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        } else {
            try {
                if ("ON".equalsIgnoreCase(outletOnPDU.getStatus())) {
                    DcmStub.powerOnOutlet(outletOnPDU.getPduId(), outletId);
                    // The action is logged only after the power call returns without an exception.
                    ActionLogger.logActionWithOutletInfo(AAInterceptor.getCurrentUserName(), "power on outlet", outletOnPDU.getPduId(), outletId);
                } else if ("OFF".equalsIgnoreCase(outletOnPDU.getStatus())) {
                    DcmStub.powerOffOutlet(outletOnPDU.getPduId(), outletId);
                    ActionLogger.logActionWithOutletInfo(AAInterceptor.getCurrentUserName(), "power off outlet", outletOnPDU.getPduId(), outletId);
                }
            } catch (ConsoleStubException e) {
                if ((e.getSDKErrorCode() & 0xFFFF0000L) == PduUtil.ErrorCodeComFailed) {
                    throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
                } else {
                    throw new RestException(ErrorCode.INTERNAL_ERROR);
                }
            }
        }
    }

    private void associatedDevice(OutletOnPDU outletOnPDU, DevicesOnPDU devicesOnPDU) throws RestException {
        //validate the outlet exists in the devicesOnPDU
        boolean outletExist = false;
        // Only a non-empty outlet list is searched; a null model, null list or empty list leaves
        // outletExist false and ends in TARGET_NOT_EXISTED.
        if (!(devicesOnPDU == null ||
                devicesOnPDU.getOutlet() == null ||
                devicesOnPDU.getOutlet().length <= 0)) {
            for (DeviceOnOutlet outlet : devicesOnPDU.getOutlet()) {
                if (outlet != null && outlet.getOutlet() == outletOnPDU.getOutletId()) {
                    outletExist = true;
                    // Updates the matching entry inside the fetched model; the whole model is then
                    // written back by setDevicesOnPDU.
                    outlet.setDeviceId(outletOnPDU.getAssociatedDeviceId());
                    break;
                }
            }

            try {
                ActionLogger.logAssociateDeviceWithOutletInfo(AAInterceptor.getCurrentUserName(), "setDevicesOnPDU", outletOnPDU.getAssociatedDeviceId(), outletOnPDU.getPduId(), outletOnPDU.getOutletId());
            } catch (ConsoleStubException e) {
                // A logging failure is recorded but does not stop the association from being
                // saved.
                AppLogger.info("Failed to add action log for setDevicesOnPDU " + e.getMessage());
            }
            DcModel.setDevicesOnPDU(devicesOnPDU);
        }

        if (!outletExist){
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }
    }
}
