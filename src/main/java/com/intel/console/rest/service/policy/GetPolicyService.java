/*
 * Reads policies from PolicyControl and converts each PolicyData into a REST PolicyInfo with
 * PolicyUtil.convertPolicyData. getAll passes IdRequest(-1) and turns a null result into an empty
 * list. get maps a null result, or an invalid-id error, to TARGET_NOT_EXISTED. DeletePolicyService
 * calls get as its existence check before removing a policy.
 */
package com.intel.console.rest.service.policy;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.PolicyInfo;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.policycontrol.PolicyControl;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class GetPolicyService {

    /**
     * get all policies
     *
     * @return policy list
     * @throws RestException
     */
    public List<PolicyInfo> getAll() throws RestException {
        try {
            PolicyData[] alllPolicies = PolicyControl.getPolicies(new IdRequest(-1));

            if (alllPolicies != null) {
                // Elements are converted one by one, and the array order is kept in the returned
                // list.
                return Arrays.stream(alllPolicies).map(p -> PolicyUtil.convertPolicyData(p)).collect(Collectors.toList());
            }
        } catch (ConsoleStubException | ConsoleDbException e) {
            AppLogger.error("Failed to get policies:" + e.getMessage());
            // Unlike get, this maps only ERR_SDK_INVALID_ID to TARGET_NOT_EXISTED, and it passes
            // the server message along in both cases.
            throw new RestException(e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID ? ErrorCode.TARGET_NOT_EXISTED
                                                                    : ErrorCode.INTERNAL_ERROR, e.getMessage());
        }
        // Reached only when the server returns null, so callers get an empty list rather than
        // null.
        return new LinkedList<>();
    }

    /**
     * get policy
     *
     * @param policyId of the policy to be get
     * @return specified policy
     * @throws RestException
     */
    public PolicyInfo get(int policyId) throws RestException {
        try {
            PolicyData policyData = PolicyControl.getPolicy(policyId);

            if (policyData == null) {
                // A missing policy is reported with the same code as the invalid-id errors handled
                // below.
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            return PolicyUtil.convertPolicyData(policyData);

        } catch (ConsoleStubException e) {
            AppLogger.error("Failed to get policy:" + e.getMessage());
            // Either invalid-id code means no such policy; any other stub error becomes
            // INTERNAL_ERROR without the message.
            if (e.getErrorCode() == ConsoleErrorCode.ERR_SDK_INVALID_ID
                || e.getErrorCode() == ConsoleErrorCode.ERR_PL_ILL_ENTITY_ID) {
                throw new RestException(ErrorCode.TARGET_NOT_EXISTED);
            }
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }
    }
}
