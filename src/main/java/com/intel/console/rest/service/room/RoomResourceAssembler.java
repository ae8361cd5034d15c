/*
 * Wraps a RoomInfo in a Spring HATEOAS Resource that carries links to the room's own endpoints and
 * to its rows. Each link is built by calling a RoomController or RowController method on a
 * methodOn proxy, which records the call so that linkTo can derive the URL from that method's
 * mapping.
 */
package com.intel.console.rest.service.room;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.RoomController;
import com.intel.console.rest.controller.RowController;
import com.intel.console.rest.model.RoomInfo;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

@Component
public class RoomResourceAssembler implements ResourceAssembler<RoomInfo, Resource<RoomInfo>> {
    @Override
    public Resource<RoomInfo> toResource(RoomInfo entity) {
        try {
            // add link rel
            return new Resource<>(entity,
                    linkTo(methodOn(RoomController.class).getRoom(entity.getId())).withSelfRel(),
                    linkTo(methodOn(RoomController.class).getPower(entity.getId(), null, null,
                            null, null, null, null)).withRel("power"),
                    linkTo(methodOn(RoomController.class).getThermal(entity.getId(), null, null,
                            null, null, null, null)).withRel("thermal"),
                    linkTo(methodOn(RoomController.class).getHealthData(entity.getId())).
                            withRel("health"),
                    linkTo(methodOn(RoomController.class).getRoomInventoryData(entity.getId())
                    ).withRel("inventory"),
                    linkTo(methodOn(RowController.class).getAllRow(entity.getId()))
                            .withRel("rows"),
                    linkTo(methodOn(RoomController.class).updateRoom(entity.getId(), entity))
                            .withRel("update"),
                    linkTo(methodOn(RoomController.class).deleteRoom(entity.getId()))
                            .withRel("delete")
            );
        } catch (URISyntaxException e) {
            // The checked URISyntaxException comes from the proxied controller method signatures;
            // here it is logged and null is returned, so the caller gets no resource instead of an
            // exception.
            AppLogger.error (e);
            return null;
        }
    }
}
