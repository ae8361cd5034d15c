/*
 * Serves provisioning tasks over REST under /provisioningTasks: list, fetch one, create, delete,
 * and send a control action to a task. Each handler delegates to an injected service, then wraps
 * task objects with the shared resource assembler so responses carry hypermedia links. The create,
 * delete and control endpoints are marked @Admin. The create and control endpoints pass their
 * request bodies through the inherited sanitizeObj before any service sees them.
 */
package com.intel.console.rest.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.ControlAction;
import com.intel.console.rest.model.ProvisioningTask;
import com.intel.console.rest.service.provisioning.AddProvisioningTaskService;
import com.intel.console.rest.service.provisioning.ControlProvisioningTaskService;
import com.intel.console.rest.service.provisioning.DeleteProvisioningTaskService;
import com.intel.console.rest.service.provisioning.GetProvisioningTaskService;
import com.intel.console.rest.service.provisioning.ProvisioningTaskResourceAssembler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.Resources;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ProvisioningController extends BaseController {
    @Autowired
    private GetProvisioningTaskService getProvisioningTaskService;

    @Autowired
    private AddProvisioningTaskService addProvisioningTaskService;

    @Autowired
    private ProvisioningTaskResourceAssembler provisioningTaskResourceAssembler;

    @Autowired
    private DeleteProvisioningTaskService deleteProvisioningTaskService;

    @Autowired
    private ControlProvisioningTaskService controlProvisioningTaskService;

    @GetMapping(value = "/provisioningTasks")
    public Resources<Resource<ProvisioningTask>> getAllProvisioningTasks() throws URISyntaxException {

        List<Resource<ProvisioningTask>> TaskList = getProvisioningTaskService.getAllProvisioningTasks().stream()
                .map(provisioningTaskResourceAssembler::toResource)
                .collect(Collectors.toList());

        // methodOn records a proxied call only to build link URLs, so the null argument to
        // addProvisioningTask never reaches the handler; the collection gets a self link and an
        // "add" link pointing at the POST endpoint.
        return new Resources<>(TaskList
                ,linkTo(methodOn(ProvisioningController.class).getAllProvisioningTasks()).withSelfRel()
                ,linkTo(methodOn(ProvisioningController.class).addProvisioningTask(null)).withRel("add"));
    }

    @GetMapping(value = "/provisioningTasks/{taskId}")
    public Resource<ProvisioningTask> getProvisioningTask(@PathVariable("taskId") Integer taskId) {

        // The service result goes straight to the assembler, so the single-task response is shaped
        // the same way as each entry in the list.
        return provisioningTaskResourceAssembler.toResource(getProvisioningTaskService.getProvisioningTask(taskId));
    }

    @PostMapping(value = "/provisioningTasks")
    @Admin
    public ResponseEntity<?> addProvisioningTask(@RequestBody ProvisioningTask task)
            throws URISyntaxException {
        // Sanitizing first means the add service and the returned resource both work on the
        // cleaned object.
        sanitizeObj(task);

        Resource<ProvisioningTask> resource = provisioningTaskResourceAssembler.toResource(
                addProvisioningTaskService.addProvisioningTask(task));

        // The Location header of the 201 response is taken from the assembled resource's own link,
        // expanded with no template values.
        return ResponseEntity
                .created(new URI(resource.getId().expand().getHref()))
                .body(resource);
    }

    @DeleteMapping(value = "/provisioningTasks/{taskId}")
    @Admin
    public ResponseEntity<?> deleteProvisioningTask(@PathVariable("taskId") Integer taskId) {
        deleteProvisioningTaskService.deleteProvisioningTask(taskId);
        // A successful delete answers 204 with an empty body.
        return ResponseEntity.noContent().build();
    }

    @PostMapping(value = "/provisioningTasks/{taskId}/control")
    @Admin
    public ResponseEntity<?> controlProvisioningTask(@PathVariable("taskId") Integer taskId,
            @RequestBody ControlAction action)
            throws URISyntaxException {
        // The control action is sanitized before it is handed to the control service.
        sanitizeObj(action);
        controlProvisioningTaskService.controlProvisioningTask(taskId, action);

        // The task is read again after the control call, so the 202 body shows the task as stored
        // at that moment rather than the request input.
        return ResponseEntity
                .accepted()
                .body(provisioningTaskResourceAssembler
                        .toResource(getProvisioningTaskService.getProvisioningTask(taskId)));
    }
}
