/*
 * Builds the hypermedia form of a batch-add task for REST responses by attaching three links to
 * the task data: a self link to its lookup, a "delete" link and a "control" link, each built from
 * the task id through the controller's handler methods.
 */
package com.intel.console.rest.service.batchAdd;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.controller.BatchAddTaskController;
import com.intel.console.rest.model.BatchAddTaskInfo;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.stereotype.Component;

@Component
public class BatchAddTaskResourceAssembler implements ResourceAssembler<BatchAddTaskInfo, Resource<BatchAddTaskInfo>> {

	@Override
	public Resource<BatchAddTaskInfo> toResource(BatchAddTaskInfo BatchAddTaskInfo) {
		Resource<BatchAddTaskInfo> ret  = null;
		try{
			// methodOn only records the handler call so a URI can be built, and does not run it,
			// so passing null as the control body is enough to produce the "control" link.
			ret = new Resource<>(BatchAddTaskInfo, linkTo(methodOn(BatchAddTaskController.class).getBatchAddTask(BatchAddTaskInfo.getTaskId()))
					.withSelfRel(),
					linkTo(methodOn(BatchAddTaskController.class).deleteBatchAddTask(BatchAddTaskInfo.getTaskId()))
							.withRel("delete"),
					linkTo(methodOn(BatchAddTaskController.class).controlBatchAddTask(BatchAddTaskInfo.getTaskId(), null))
							.withRel("control"));
		}catch (URISyntaxException e){
			// If any link cannot be built, the error is logged and the method returns null instead
			// of a resource.
			AppLogger.error(e);
		}
		return ret;
	}
}
