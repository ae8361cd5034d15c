/*
 * Wraps an outlet model in a HATEOAS resource whose links point back to the device controller's
 * read and update endpoints for that outlet, keyed by the outlet's PDU id and outlet id.
 */
package com.intel.console.rest.service.device;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.DeviceController;
import com.intel.console.rest.model.OutletOnPDU;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

@Component
public class OutletOnPDUResourceAssembler implements ResourceAssembler<OutletOnPDU, Resource<OutletOnPDU>> {

    @Override
    public Resource<OutletOnPDU> toResource(OutletOnPDU outletOnPDU) {
        try {
            // methodOn records the controller call on a proxy so linkTo can derive its URI; the
            // null only fills the body parameter of the update method and does not appear in the
            // link.
            Resource<OutletOnPDU> ret = new Resource<>(
                    outletOnPDU,
                    linkTo(methodOn(DeviceController.class).
                            getOutletOnPDU(outletOnPDU.getPduId(), outletOnPDU.getOutletId())).withSelfRel(),
                    linkTo(methodOn(DeviceController.class).
                            updateOutletOnPDU(outletOnPDU.getPduId(), outletOnPDU.getOutletId(), null)).withRel("update"));
            return ret;
        } catch (URISyntaxException e) {
            AppLogger.error(e);
        }
        // Reached only after a URISyntaxException has been logged, so callers get null instead of
        // a resource.
        return null;
    }
}
