/*
 * Wraps a DcInfo in a Spring HATEOAS Resource. It adds a self link and a set of named relation
 * links to the DcController endpoints (power, thermal, health, inventory, analytics, update and
 * delete) and to the room listing in RoomController. Every link is built from the datacenter id
 * alone. methodOn records a call on a proxy of the controller, and linkTo turns it into a URI from
 * the controller mappings, so the links follow any change to those mappings.
 */
package com.intel.console.rest.service.dc;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.DcController;
import com.intel.console.rest.controller.RoomController;
import com.intel.console.rest.model.DcInfo;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

@Component
public class DcResourceAssembler implements ResourceAssembler<DcInfo, Resource<DcInfo>> {

    /**
     * The controller methods are never run here; the proxy only records them. The null arguments
     * fill the optional parameters so that each link fixes only the datacenter id. updateDc is
     * given dc as its body argument, but only its mapping affects the link.
     */
    @Override
    public Resource<DcInfo> toResource(DcInfo dc) {
        try {
            return new Resource<>(dc,
                    linkTo(methodOn(DcController.class).getDc(dc.getId())).withSelfRel(),
                    linkTo(methodOn(DcController.class).getPower(dc.getId(), null, null, null, null, null, null)).withRel("power"),
                    linkTo(methodOn(DcController.class).getThermal(dc.getId(), null, null, null, null, null, null)).withRel("thermal"),
                    linkTo(methodOn(DcController.class).getHealthData(dc.getId())).withRel("health"),

                    linkTo(methodOn(DcController.class).getDcInventoryData(dc.getId())).withRel("inventory"),
                    linkTo(methodOn(DcController.class).getServerFirmwareOutlier(dc.getId())).withRel("serverFirmwareOutlier"),
                    linkTo(methodOn(DcController.class).getMaxInletTemperature(dc.getId())).withRel("maxInletTemperature"),
                    linkTo(methodOn(DcController.class).getDeviceHealthStatistics(dc.getId())).withRel("deviceHealthStatistics"),
                    linkTo(methodOn(DcController.class).getCoolingAnomaly(dc.getId())).withRel("coolingAnomaly"),
                    linkTo(methodOn(DcController.class).getPowerDataSummary(dc.getId(), null, null, null)).withRel("powerDataSummary"),
                    linkTo(methodOn(DcController.class).getTopInletTemperatureRooms(dc.getId(), null)).withRel("topInletTemperatureRooms"),

                    linkTo(methodOn(DcController.class).getRowerCapacity(dc.getId())).withRel("powerCapacity"),
                    linkTo(methodOn(DcController.class).getHotSpots(dc.getId(), null, null, null, null)).withRel("hotspots"),

                    linkTo(methodOn(RoomController.class).getAllRoom(dc.getId())).withRel("rooms"),
                    linkTo(methodOn(DcController.class).updateDc(dc.getId(), dc)).withRel("update"),
                    linkTo(methodOn(DcController.class).deleteDc(dc.getId())).withRel("delete")
            );
        }
        catch (URISyntaxException e) {
            // If building any link throws URISyntaxException, the error is logged and the method
            // returns null, so callers receive no resource at all rather than a partial one.
            AppLogger.error(e);
        }
        return null;
    }
}
