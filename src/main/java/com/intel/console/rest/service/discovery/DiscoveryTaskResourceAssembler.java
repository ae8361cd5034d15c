/*
 * Wraps a discovery task in a hypermedia resource with self, delete and control links built from
 * the controller's mappings. When a link cannot be built it logs the error and returns null in
 * place of a resource, so callers must handle null.
 */
package com.intel.console.rest.service.discovery;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.DiscoveryController;
import com.intel.console.rest.model.DiscoveryTask;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

@Component
public class DiscoveryTaskResourceAssembler implements ResourceAssembler<DiscoveryTask, Resource<DiscoveryTask>> {
	public Resource<DiscoveryTask> toResource(DiscoveryTask task) {
		Resource<DiscoveryTask> rs = null;
		try {
			// methodOn records the controller call on a proxy without running it, so the null
			// control body only fills the argument. Each of the three links uses the same task id
			// in its URI.
			rs = new Resource<DiscoveryTask>(task, linkTo(
					methodOn(DiscoveryController.class).getDiscoveryTask(task.getTaskId())).withSelfRel(),
					linkTo(methodOn(DiscoveryController.class).deleteDiscoveryTask(task.getTaskId()))
							.withRel("delete"),
					linkTo(methodOn(DiscoveryController.class).controlDiscoveryTask(task.getTaskId(), null))
							.withRel("control"));
		} catch (URISyntaxException e) {
			AppLogger.error(e);
		}

		// Stays null when URISyntaxException was caught above.
		return rs;
	}
}
