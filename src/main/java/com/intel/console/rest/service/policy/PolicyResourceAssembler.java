/*
 * Wraps a PolicyInfo in a Spring HATEOAS Resource carrying three links built from PolicyController
 * methods, all using the policy's id: self points to getPolicy, "update" to updatePolicy and
 * "delete" to deletePolicy. methodOn records the call so that linkTo can build the URI; the
 * controller method is not run.
 */
package com.intel.console.rest.service.policy;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.PolicyController;
import com.intel.console.rest.model.PolicyInfo;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

@Component
public class PolicyResourceAssembler implements ResourceAssembler<PolicyInfo, Resource<PolicyInfo>> {

    @Override
    public Resource<PolicyInfo> toResource(PolicyInfo policyInfo) {
        try {
            // The policyInfo passed to updatePolicy only serves to build the link.
            return new Resource<>(policyInfo, linkTo(methodOn(PolicyController.class).getPolicy(policyInfo.getPolicyId())).withSelfRel(),
                                  linkTo(methodOn(PolicyController.class).updatePolicy(policyInfo.getPolicyId(), policyInfo)).withRel("update"),
                                  linkTo(methodOn(PolicyController.class).deletePolicy(policyInfo.getPolicyId())).withRel("delete"));
        } catch (URISyntaxException e) {
            AppLogger.error(e);
            // Callers must handle a null result when a link URI cannot be built.
            return null;
        }
    }
}
