/*
 * Wraps a LogicalGroupInfo in a Spring HATEOAS Resource that carries links to the controller's
 * operations for that group, so REST responses show where to read, change or delete it.
 */
package com.intel.console.rest.service.logicalGroup;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.LogicalGroupController;
import com.intel.console.rest.model.LogicalGroupInfo;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

/**
 * The type Logical group resource assembler.
 */
@Component
public class LogicalGroupResourceAssembler implements ResourceAssembler<LogicalGroupInfo, Resource<LogicalGroupInfo>> {
    @Override
    public Resource<LogicalGroupInfo> toResource(LogicalGroupInfo logicalGroupInfo) {
        try {
            // Each methodOn proxy call only records the controller method and its arguments, so
            // linkTo can build a URI from the group id. The null arguments leave the optional
            // parameters out, and the update link passes the info itself as the body argument.
            return new Resource<>(logicalGroupInfo,
                    linkTo(methodOn(LogicalGroupController.class).getLogicalGroup(logicalGroupInfo.getId())).withSelfRel(),
                    linkTo(methodOn(LogicalGroupController.class).getPower(logicalGroupInfo.getId(), null, null, null, null, null, null)).withRel("power"),
                    linkTo(methodOn(LogicalGroupController.class).getThermal(logicalGroupInfo.getId(), null, null, null, null, null, null)).withRel("thermal"),
                    linkTo(methodOn(LogicalGroupController.class).getHealthData(logicalGroupInfo.getId())).withRel("health"),
                    linkTo(methodOn(LogicalGroupController.class).getGroupInventoryData(logicalGroupInfo.getId())).withRel("inventory"),
                    linkTo(methodOn(LogicalGroupController.class).getAllDevice(logicalGroupInfo.getId())).withRel("devices"),
                    linkTo(methodOn(LogicalGroupController.class).updateLogicalGroup(logicalGroupInfo.getId(), logicalGroupInfo)).withRel("update"),
                    linkTo(methodOn(LogicalGroupController.class).deleteLogicalGroup(logicalGroupInfo.getId())).withRel("delete"));
        } catch (URISyntaxException e) {
            // On a URISyntaxException the error is logged and null is returned, so callers get no
            // resource rather than an exception.
            AppLogger.error(e);
            return null;
        }
    }
}
