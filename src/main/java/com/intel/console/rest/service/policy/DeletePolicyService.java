/*
 * Deletes one policy. It first confirms the policy exists through GetPolicyService.get, which
 * throws TARGET_NOT_EXISTED otherwise, then loads the policy again for the action log, and finally
 * removes it. The method is synchronized, so deletes through this bean run one at a time.
 */
package com.intel.console.rest.service.policy;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.policycontrol.PolicyControl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeletePolicyService {

    @Autowired
    private GetPolicyService getPolicyService;

    public synchronized void delete(int policyId) throws RestException {
        //check that the policy exists
        getPolicyService.get(policyId);

        // If loading the data for the log entry fails, the failure is only logged and the delete
        // still goes ahead.
        try {
            PolicyData oldData = PolicyControl.getPolicy(policyId);
            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ",action=removePolicy,policyData="
                              + com.intel.console.server.policycontrol.PolicyUtil.toActionLogString(oldData));
        } catch (ConsoleStubException e) {
            AppLogger.error("Failed to add action log when delete policy policyId=" + policyId);
        }

        // The single id is wrapped in a one-element array request.
        PolicyControl.removePolicies(new IdArrayRequest(new int[] { policyId }));
    }
}
