/*
 * Serves the discovery task endpoints under /discoveryTasks, each passing its work to one injected
 * discovery service. Returned tasks are wrapped by the task resource assembler so they carry
 * links. Add and control run the body through the inherited sanitizeObj before the service call,
 * and only list, add and control build links of their own.
 */
package com.intel.console.rest.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.ControlAction;
import com.intel.console.rest.model.DiscoveryTask;
import com.intel.console.rest.service.discovery.AddDiscoveryTaskService;
import com.intel.console.rest.service.discovery.ControlDiscoveryTaskService;
import com.intel.console.rest.service.discovery.DeleteDiscoveryTaskService;
import com.intel.console.rest.service.discovery.DiscoveryTaskResourceAssembler;
import com.intel.console.rest.service.discovery.GetDiscoveryTaskService;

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
public class DiscoveryController extends BaseController{
    @Autowired
    private GetDiscoveryTaskService getDiscoveryTaskService;

    @Autowired
    private DeleteDiscoveryTaskService deleteDiscoveryTaskService;

    @Autowired
    private AddDiscoveryTaskService addDiscoveryTaskService;

    @Autowired
    private ControlDiscoveryTaskService controlDiscoveryTaskService;

    @Autowired
    private DiscoveryTaskResourceAssembler discoveryTaskResourceAssembler;

    @GetMapping("/discoveryTasks")
    public Resources<Resource<DiscoveryTask>> getAllDiscoveryTasks() throws URISyntaxException {
        // Every task from the service goes through the assembler, so each entry in the collection
        // carries its own links.
        List<Resource<DiscoveryTask>> TaskList = getDiscoveryTaskService.getAllDiscoveryTasks().stream()
                .map(discoveryTaskResourceAssembler::toResource)
                .collect(Collectors.toList());

        // methodOn only records the call, so addDiscoveryTask(null) builds the add link without
        // running the handler; that recording is why this method declares URISyntaxException.
        return new Resources<>(TaskList,
                linkTo(methodOn(DiscoveryController.class).getAllDiscoveryTasks()).withSelfRel(),
                linkTo(methodOn(DiscoveryController.class).addDiscoveryTask(null)).withRel("add")
        );
    }

    @GetMapping("/discoveryTasks/{taskId}")
    public Resource<DiscoveryTask> getDiscoveryTask(@PathVariable("taskId") Integer taskId){
        return discoveryTaskResourceAssembler.toResource(getDiscoveryTaskService.getDiscoveryTask(taskId));
    }

    @DeleteMapping("/discoveryTasks/{taskId}")
    @Admin
    public ResponseEntity<?> deleteDiscoveryTask(@PathVariable("taskId") Integer taskId){
        deleteDiscoveryTaskService.deleteDiscoveryTask(taskId);
        // Answers 204 No Content with no body once the delete service returns.
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/discoveryTasks")
    @Admin
    public ResponseEntity<?> addDiscoveryTask(@RequestBody DiscoveryTask task) throws URISyntaxException {
        sanitizeObj(task);
        // Unlike device add, the service returns the created task itself, so no second read by id
        // is needed before wrapping it.
        Resource<DiscoveryTask> resource = discoveryTaskResourceAssembler.toResource(
                                        addDiscoveryTaskService.addDiscoveryTask(task));
        // The expanded self link of the new task becomes the Location header of the 201 response.
        return ResponseEntity
                .created(new URI(resource.getId().expand().getHref()))
                .body(resource);
    }

    @PostMapping("/discoveryTasks/{taskId}/control")
    @Admin
    public ResponseEntity<?> controlDiscoveryTask(@PathVariable("taskId") Integer taskId, @RequestBody ControlAction action) throws URISyntaxException {
        sanitizeObj(action);

        controlDiscoveryTaskService.controlDiscoveryTask(taskId, action);
        // Answers 202 Accepted with the task read again after the control call, so the body shows
        // its state at that moment.
        return ResponseEntity
                .accepted()
                .body(discoveryTaskResourceAssembler.toResource(getDiscoveryTaskService.getDiscoveryTask(taskId)));
    }
}
