/*
 * Reports the outlets of a PDU for the REST layer, choosing the data source by the PDU's
 * capability string from DcmStub. Without either outlet monitoring capability, it fabricates
 * OUTLET_NUM outlets numbered from 1, each with status UNKNOWN. With real-time outlet monitoring,
 * it lists the devices plugged into outlets from DcModel; with outlet state monitoring, it adds or
 * overwrites statuses from DcmStub.getOutletState. getOutletOnPDUServer builds on the full list
 * and picks one outlet by position.
 */
package com.intel.console.rest.service.device;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.OutletOnPDU;
import com.intel.console.server.bean.dcModel.DeviceOnOutlet;
import com.intel.console.server.bean.dcModel.DevicesOnPDU;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class GetOutletOnPDUService {

    public List<OutletOnPDU> getAllOutletOnPDUService(Integer pduId) {

        PduUtil.valideIsPDU(pduId);

        List<OutletOnPDU> ret = new ArrayList<>();
        String capability = null;
        String outletNumStr = null;
        try {
            // Both properties are read in one try, so a stub failure on either becomes
            // INTERNAL_ERROR with no message.
            capability = DcmStub.getEntityProperty(pduId, EntityProperty.CAPABILITIES);
            outletNumStr = DcmStub.getEntityProperty(pduId, EntityProperty.OUTLET_NUM);
        } catch (ConsoleStubException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        if (!capability.contains("Real-time outlet monitoring")
            && !capability.contains("Outlet state monitoring")) {
            // Stays -1 when the property is missing or empty, which yields an empty list; "8"
            // instead yields outlets 1 through 8.
            int outletNum = -1;
            if (outletNumStr != null && outletNumStr.length() > 0) {
                outletNum = Integer.valueOf(outletNumStr);
            }

            if (outletNum > 0) {
                for (int i = 0; i < outletNum; i++) {
                    OutletOnPDU outlet = new OutletOnPDU();
                    outlet.setOutletId(i + 1);
                    outlet.setStatus("UNKNOWN");
                    outlet.setPduId(pduId);
                    ret.add(outlet);
                }
            }

            return ret;
        }

        try {
            if (capability.contains("Real-time outlet monitoring")) {
                final boolean CACHE_TYPE_NORMAL = false;
                DevicesOnPDU devicesOnPDU = DcModel.getDevicesOnPDU(pduId, CACHE_TYPE_NORMAL, -1);

                if (devicesOnPDU != null && devicesOnPDU.getOutlet() != null && devicesOnPDU.getOutlet().length > 0) {
                    for (DeviceOnOutlet outlet : devicesOnPDU.getOutlet()) {
                        if (outlet != null) {
                            // The outlet id is the outlet string parsed as an integer, and the
                            // status starts as UNKNOWN until the state step below.
                            ret.add(new OutletOnPDU(Integer.valueOf(outlet.getOutlet()), outlet.getDeviceId(),
                                "UNKNOWN", devicesOnPDU.getPduId()));
                        }
                    }
                }
            }

            if (capability.contains("Outlet state monitoring")) {
                String[] states = DcmStub.getOutletState(pduId);
                // mark records how many outlets the real-time step produced. With none, one outlet
                // per state is created and numbered i + 1. Otherwise state i is applied to list
                // entry i by position, and states beyond mark are ignored: with 4 outlets and 6
                // states, states 5 and 6 are dropped.
                int mark = ret.size();
                for (int i = 0; i < states.length; i++) {
                    OutletOnPDU outlet = null;
                    if (mark == 0) {
                        outlet = new OutletOnPDU();

                        outlet.setOutletId(i + 1);
                        outlet.setStatus(states[i].toUpperCase());
                        outlet.setPduId(pduId);
                        ret.add(outlet);
                    } else if (i < mark) {
                        outlet = ret.get(i);
                        outlet.setStatus(states[i].toUpperCase());
                    }
                }
            }
        } catch (ConsoleIllegalArgumentException ce) {
            throw new RestException(ErrorCode.DEVICE_DOES_NOT_SUPPORT_CAP);
        } catch (ConsoleStubException ce) {
            // Only the upper 16 bits of the SDK code are compared, so any code with
            // PduUtil.ErrorCodeComFailed in those bits maps to DEVICE_COMMUNICATION_FAILED; other
            // stub errors become INTERNAL_ERROR.
            if ((ce.getSDKErrorCode() & 0xFFFF0000L) == PduUtil.ErrorCodeComFailed) {
                throw new RestException(ErrorCode.DEVICE_COMMUNICATION_FAILED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
        return ret;
    }

    /**
     * Returns the outlet at 1-based position outletId in the full list, so outletId 3 returns the
     * third entry. Ids outside 1..size give TARGET_NOT_EXISTED, and the match is by list position,
     * not by the stored outlet id.
     */
    public OutletOnPDU getOutletOnPDUServer(Integer pduId, Integer outletId) {

        PduUtil.valideIsPDU(pduId);

        List<OutletOnPDU> ret = getAllOutletOnPDUService(pduId);
        if (ret == null || outletId <= 0 || outletId > ret.size()) {
            throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
        }

        return ret.get(outletId - 1);
    }
}
