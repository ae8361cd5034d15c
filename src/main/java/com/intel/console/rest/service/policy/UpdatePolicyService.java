/*
 * Applies a partial update to an existing policy. It rejects any change of type or target, loads
 * the stored policy, checks the threshold and reserve-budget bounds for the custom type, merges
 * the request onto the stored data, and zeroes threshold and budget for the minimum-power type. It
 * then logs the new and old data with the current user and calls PolicyControl.updatePolicy. The
 * method is synchronized, so read-merge-write sequences through this bean do not interleave.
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
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.PolicyType;

import org.springframework.stereotype.Service;

@Service
public class UpdatePolicyService {

    public synchronized void update(PolicyInfo policyInfo) throws RestException {
        PolicyUtil.validateUpdate(policyInfo);

        try {
            PolicyData oldPolicyData = PolicyControl.getPolicy(policyInfo.getPolicyId());

            // The type is taken from the stored policy, because validateUpdate forbids the request
            // from carrying one.
            if (PolicyType.CUSTOM_PWR_LIMIT.name().equals(oldPolicyData.getType())) {
                // Check if threshold and reserve budget is valid if type is Custom Policy
                if (policyInfo.getThreshold() != null && policyInfo.getThreshold() <= 0) {
                    throw new RestException(ErrorCode.INVALID_THRESHOLD);
                }
                if (policyInfo.getReserveBudget() != null && policyInfo.getReserveBudget() < 0) {
                    throw new RestException(ErrorCode.INVALID_RESERVE_BUDGET);
                }
            }

            PolicyData policyData = PolicyUtil.convertPolicyInfo(policyInfo, oldPolicyData);

            // For Policy type "Minimum Power Policy", set Threshold and ReserveBudget to 0
            if (PolicyType.MIN_PWR.name().equals(oldPolicyData.getType())) {
                policyData.setThreshold(0);
                policyData.setReserveBudget(0);
            }

            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ",action=updatePolicy,newPolicyData="
                              + com.intel.console.server.policycontrol.PolicyUtil.toActionLogString(policyData) + ",oldPolicyData="
                              + com.intel.console.server.policycontrol.PolicyUtil.toActionLogString(oldPolicyData));

            PolicyControl.updatePolicy(policyData);
        } catch (ConsoleStubException e) {
            // Errors map exactly as in AddPolicyService: either invalid-id code means the target
            // is unknown, and anything else is INTERNAL_ERROR.
            if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID
                || e.getErrorCode() == ConsoleErrorCode.ERR_PL_ILL_ENTITY_ID) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        } catch (ConsoleIllegalArgumentException e) {
            throw new RestException(ErrorCode.INVALID_PARAMETER, e.getMessage());
        }
    }

}
