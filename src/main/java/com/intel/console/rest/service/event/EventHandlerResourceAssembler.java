/*
 * Wraps a handler URL in a resource with self and delete links, both built from its id through the
 * EventController mappings.
 */
package com.intel.console.rest.service.event;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.EventController;
import com.intel.console.rest.model.HandlerURL;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

@Component
public class EventHandlerResourceAssembler implements ResourceAssembler<HandlerURL, Resource<HandlerURL>> {
	public Resource<HandlerURL> toResource(HandlerURL e) {
		Resource<HandlerURL> resource = new Resource<HandlerURL>(e,
				linkTo(methodOn(EventController.class).getHandlerURL(e.getId())).withSelfRel(),
				linkTo(methodOn(EventController.class).deleteHandlerURL(e.getId())).withRel("delete"));
		return resource;
	}
}
