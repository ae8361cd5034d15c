/*
 * Wraps an EPRRoomInfo in a Spring HATEOAS Resource with a self link to getEPRRoom and a delete
 * link to deleteEPRRoom, both keyed by the room id.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.controller.ConfigController;
import com.intel.console.rest.model.EPRRoomInfo;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.stereotype.Component;

@Component
public class EPRRoomResourceAssembler implements ResourceAssembler<EPRRoomInfo, Resource<EPRRoomInfo>> {
    @Override
    public Resource<EPRRoomInfo> toResource(EPRRoomInfo eprRoomInfo) {
        // Unlike the custom attribute assembler, this one catches no checked exception and offers
        // no update link.
        return new Resource<>(eprRoomInfo,
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ConfigController.class).getEPRRoom(eprRoomInfo.getId())).withSelfRel(),
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ConfigController.class).deleteEPRRoom(eprRoomInfo.getId())).withRel("delete"));
    }
}
