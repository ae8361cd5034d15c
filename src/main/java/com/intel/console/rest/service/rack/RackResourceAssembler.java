/*
 * Wraps a RackInfo in a Spring HATEOAS Resource that carries links to the rack's own endpoints and
 * to its devices, each named by a rel such as self, power or delete. The links are built from
 * controller method signatures filled with the rack id. A URISyntaxException while building them
 * is logged, and null is returned instead of a resource.
 */
package com.intel.console.rest.service.rack;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.DeviceController;
import com.intel.console.rest.controller.RackController;
import com.intel.console.rest.model.RackInfo;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

@Component
public class RackResourceAssembler implements ResourceAssembler<RackInfo, Resource<RackInfo>> {
    @Override
    public Resource<RackInfo> toResource(RackInfo rackInfo) {
        try {
            // methodOn records the call on a proxy instead of running the controller method, so
            // the nulls and the rackInfo argument only fill out each signature for link building.
            return new Resource<>(rackInfo,
                linkTo(methodOn(RackController.class).getRack(rackInfo.getId())).withSelfRel(),
                linkTo(methodOn(RackController.class).getPower(rackInfo.getId(), null, null, null, null, null, null))
                    .withRel("power"),
                linkTo(methodOn(RackController.class).getThermal(rackInfo.getId(),  null, null, null, null, null, null))
                    .withRel("thermal"),
                linkTo(methodOn(RackController.class).getHealthData(rackInfo.getId()))
                    .withRel("health"),
                linkTo(methodOn(RackController.class).getRackInventoryData(rackInfo.getId()))
                    .withRel("inventory"),
                linkTo(methodOn(DeviceController.class).getAllDevice(rackInfo.getId(), null, null, null, null, null, null, null))
                    .withRel("devices"),
                linkTo(methodOn(RackController.class).updateRack(rackInfo.getId(), rackInfo)).withRel("update"),
                linkTo(methodOn(RackController.class).deleteRack(rackInfo.getId())).withRel("delete"));
        } catch (URISyntaxException e) {
            AppLogger.error(e);
            // Callers receive null rather than an exception when link building fails.
            return null;
        }
    }
}
