/*
 * Creates a policy from a REST request. It validates the request, converts it to server-side
 * PolicyData, forces a zero threshold and reserve budget for the minimum-power type, writes an
 * action-log entry naming the current user, and hands the data to PolicyControl.setPolicy. Server
 * exceptions are translated into RestException codes for the REST layer.
 */
package com.intel.console.rest.service.policy;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.PolicyInfo;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.PolicyType;

import org.springframework.stereotype.Service;

@Service
public class AddPolicyService {

    public int add(PolicyInfo policyInfo) throws RestException {

        // Validation must come first: it rejects malformed hour strings that convertPolicyInfo
        // would otherwise feed to Integer.parseInt.
        PolicyUtil.validateAdd(policyInfo);
        PolicyData reqData = PolicyUtil.convertPolicyInfo(policyInfo);

        // For Policy type "Minimum Power Policy", set Threshold and ReserveBudget to 0
        if (PolicyType.MIN_PWR.name().equals(reqData.getType())) {
            reqData.setThreshold(0);
            reqData.setReserveBudget(0);
        }
        try {
            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ",action=setPolicy,policyData="
                              + com.intel.console.server.policycontrol.PolicyUtil.toActionLogString(reqData));
            PolicyControl.setPolicy(reqData);

            // The id is read from reqData after setPolicy returns; convertPolicyInfo itself sets
            // it only when the request carried one.
            return reqData.getPolicyId();
        } catch (ConsoleStubException e) {
            AppLogger.error("Failed to add policy:" + e.getMessage());
            // Both invalid-id codes mean the target is unknown; every other stub error becomes
            // INTERNAL_ERROR and its message is dropped.
            if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID
                || e.getErrorCode() == ConsoleErrorCode.ERR_PL_ILL_ENTITY_ID) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleIllegalArgumentException e) {
            AppLogger.error("Failed to add policy:" + e.getMessage());
            // Argument errors keep the server message so the client sees the reason.
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        }
    }

}
