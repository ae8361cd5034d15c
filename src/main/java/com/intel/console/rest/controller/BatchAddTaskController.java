/*
 * Exposes batch-add tasks under /batchAddTasks: create, list, fetch one, delete, and send a
 * control action. Create, delete and control carry @Admin, and create and control pass the request
 * body through sanitizeObj before any service sees it. Every returned task goes through
 * BatchAddTaskResourceAssembler. Its self link also supplies the Location header on create, and
 * its output is the response body after a control action.
 */
package com.intel.console.rest.controller;

import static com.intel.console.rest.Infrastructure.RestConst.REL_ADD;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.BatchAddTaskDeviceDatas;
import com.intel.console.rest.model.BatchAddTaskInfo;
import com.intel.console.rest.model.ControlAction;
import com.intel.console.rest.service.batchAdd.AddBatchAddTaskService;
import com.intel.console.rest.service.batchAdd.BatchAddTaskResourceAssembler;
import com.intel.console.rest.service.batchAdd.ControlBatchAddTaskService;
import com.intel.console.rest.service.batchAdd.DeleteBatchAddTaskService;
import com.intel.console.rest.service.batchAdd.GetBatchAddTaskService;
import com.intel.console.rest.service.user.UserUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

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
public class BatchAddTaskController extends BaseController
{
    @Autowired
    private AddBatchAddTaskService addBatchAddTaskService;

    @Autowired
    private GetBatchAddTaskService getBatchAddTaskService;

    @Autowired
    private DeleteBatchAddTaskService deleteBatchAddTaskService;

    @Autowired
    private ControlBatchAddTaskService controlBatchAddTaskService;

    @Autowired
    private BatchAddTaskResourceAssembler batchAddTaskResourceAssembler;

    /**
     * Spring injects a proxy for the current request here, so each call reads its own caller's
     * request. It is used only to find the current user when a task is created.
     */
    @Autowired
    private HttpServletRequest request;

    @PostMapping("/batchAddTasks")
    @Admin
    public ResponseEntity<?> addBatchAddTask(@RequestBody BatchAddTaskDeviceDatas batchAddTaskDeviceDatas) throws URISyntaxException
    {
        // Sanitising first means the service and the assembler see only the cleaned device data.
        sanitizeObj(batchAddTaskDeviceDatas);
        Resource<BatchAddTaskInfo> batchAddTask = batchAddTaskResourceAssembler.toResource(addBatchAddTaskService.addBatchAddTask(UserUtil.getCurrentUser(request), batchAddTaskDeviceDatas));
        // Responds 201 Created. expand() with no arguments resolves the self link's template so
        // the Location header is a concrete URI; a malformed href raises URISyntaxException.
        return ResponseEntity
                .created( new URI( batchAddTask.getId().expand().getHref() ) )
                .body(batchAddTask);
    }

    @DeleteMapping("/batchAddTasks/{taskId}")
    @Admin
    public ResponseEntity<?> deleteBatchAddTask(@PathVariable("taskId") Integer taskId)
    {
        deleteBatchAddTaskService.deleteBatchAddTask(taskId);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/batchAddTasks")
    public Resources<Resource<BatchAddTaskInfo>> getAllBatchAddTask() throws URISyntaxException
    {
        // Each task is wrapped on its own, so every list entry carries its own links.
        List<Resource<BatchAddTaskInfo>> batchAddTasks = getBatchAddTaskService.getAllBatchAddTask().stream()
                .map(batchAddTaskResourceAssembler::toResource)
                .collect(Collectors.toList());

        // The null argument is never used: methodOn only records the call to derive the POST URL
        // for the add link.
        return new Resources<>(batchAddTasks ,
                linkTo(methodOn(BatchAddTaskController.class).getAllBatchAddTask()).withSelfRel(),
                linkTo(methodOn(BatchAddTaskController.class).addBatchAddTask(null)).withRel(REL_ADD));
    }

    @GetMapping("/batchAddTasks/{taskId}")
    public Resource<BatchAddTaskInfo> getBatchAddTask(@PathVariable("taskId") Integer taskId)
    {
        return batchAddTaskResourceAssembler.toResource(getBatchAddTaskService.getBatchAddTask(taskId));
    }

    @PostMapping("/batchAddTasks/{taskId}/control")
    @Admin
    public ResponseEntity<?> controlBatchAddTask(@PathVariable("taskId") Integer taskId, @RequestBody ControlAction action) throws URISyntaxException
    {
        sanitizeObj(action);
        // The task is read again after the control call, so the 202 body shows its stored state
        // after the action; 202 Accepted allows the action to finish later.
        controlBatchAddTaskService.controlBathcAddTask(taskId, action);
        return ResponseEntity.accepted().body(batchAddTaskResourceAssembler.toResource(getBatchAddTaskService.getBatchAddTask(taskId)));
    }
}
