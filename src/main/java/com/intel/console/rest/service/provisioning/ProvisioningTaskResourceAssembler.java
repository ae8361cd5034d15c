/*
 * Wraps a ProvisioningTask in a Spring HATEOAS Resource that carries self, delete and control
 * links, each built from a ProvisioningController method called with the task's id.
 */
package com.intel.console.rest.service.provisioning;

import com.intel.console.rest.controller.ProvisioningController;
import com.intel.console.rest.model.ProvisioningTask;
import com.intel.console.server.infrastructure.AppLogger;

import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.stereotype.Component;

@Component
public class ProvisioningTaskResourceAssembler implements ResourceAssembler<ProvisioningTask, Resource<ProvisioningTask>> {

    /**
     * methodOn records a call on a controller proxy so that linkTo can build the link URI; the
     * control link passes null for the action argument. Any exception is logged and null is
     * returned in place of a resource, so callers receive null on failure.
     */
    @Override
    public Resource<ProvisioningTask> toResource(ProvisioningTask task) {
        try {
            return new Resource<>(task, new Link[]{
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ProvisioningController.class).getProvisioningTask(task.getTaskId())).withSelfRel(),
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ProvisioningController.class).deleteProvisioningTask(task.getTaskId())).withRel("delete"),
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ProvisioningController.class).controlProvisioningTask(task.getTaskId(), null)).withRel("control")});
        } catch (Exception e) {
            AppLogger.error(e);
            return null;
        }
    }
}
