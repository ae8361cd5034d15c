/*
 * Wraps a RowInfo in a Spring HATEOAS Resource. It adds links to the row's own endpoints on
 * RowController (self, power, thermal, health, inventory, update, delete) and to the rack list on
 * RackController for this row's id. methodOn records each controller call on a proxy instead of
 * running it, so building links has no side effects; the null arguments leave those parameters
 * unset.
 */
package com.intel.console.rest.service.row;

import com.intel.console.rest.controller.RackController;
import com.intel.console.rest.controller.RowController;
import com.intel.console.rest.model.RowInfo;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

@Component
public class RowResourceAssembler implements ResourceAssembler<RowInfo, Resource<RowInfo>> {

    @Override
    public Resource<RowInfo> toResource(RowInfo rowInfo) {
        // Every link is built from rowInfo.getId(), so the id must already be set, as
        // AddRowService and GetRowService do before returning a row.
        try {
            return new Resource<>(rowInfo,
                    linkTo(methodOn(RowController.class).getRow(rowInfo.getId())).withSelfRel(),
                    linkTo(methodOn(RowController.class).getPower(rowInfo.getId(),null, null, null, null, null, null)).withRel("power"),
                    linkTo(methodOn(RowController.class).getThermal(rowInfo.getId(), null, null, null, null,null,null)).withRel("thermal"),
                    linkTo(methodOn(RowController.class).getHealthData(rowInfo.getId())).withRel("health"),
                    linkTo(methodOn(RowController.class).getRowInventoryData(rowInfo.getId())).withRel("inventory"),
                    linkTo(methodOn(RackController.class).getAllRack(rowInfo.getId())).withRel("racks"),
                    linkTo(methodOn(RowController.class).updateRow(rowInfo.getId(), rowInfo)).withRel("update"),
                    linkTo(methodOn(RowController.class).deleteRow(rowInfo.getId())).withRel("delete")
            );
        } catch (URISyntaxException e) {
            // If a link cannot be built, the error is logged and null is returned in place of a
            // resource, so callers get null rather than an exception.
            AppLogger.error(e);
            return null;
        }
    }
}
