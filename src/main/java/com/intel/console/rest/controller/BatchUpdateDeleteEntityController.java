/*
 * Handles a single admin-only PUT on /entities that applies a batch of updates and deletions. The
 * body is sanitised, then passed together with five injected room, row, rack and device services
 * to the batch service, which does the work. The controller holds these services only to hand them
 * on, and it returns 204 with no body on success.
 */
package com.intel.console.rest.controller;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.BatchUpdateAndDeleteInfo;
import com.intel.console.rest.service.batchUpdate.BatchUpdateAndDeleteEntityService;
import com.intel.console.rest.service.device.GetDeviceService;
import com.intel.console.rest.service.device.UpdateDeviceService;
import com.intel.console.rest.service.rack.UpdateRackService;
import com.intel.console.rest.service.room.UpdateRoomService;
import com.intel.console.rest.service.row.UpdateRowService;

import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class BatchUpdateDeleteEntityController extends BaseController
{
    @Autowired
    private BatchUpdateAndDeleteEntityService batchUpdateAndDeleteEntityService;

    @Autowired
    private UpdateRoomService updateRoomService;

    @Autowired
    private UpdateRowService updateRowService;

    @Autowired
    private UpdateRackService updateRackService;

    @Autowired
    private GetDeviceService getDeviceService;

    @Autowired
    private UpdateDeviceService updateDeviceService;

    @PutMapping("/entities")
    @Admin
    public ResponseEntity<?> batchUpdateAndDeleteEntity(@RequestBody BatchUpdateAndDeleteInfo batchUpdateAndDeleteInfo) throws URISyntaxException
    {
        sanitizeObj(batchUpdateAndDeleteInfo);
        // The services are passed by position in the order room update, row update, rack update,
        // device lookup, device update, so this order must match the batch service method's
        // parameters.
        batchUpdateAndDeleteEntityService.batchUpdateAndDeleteEntity(batchUpdateAndDeleteInfo,
                updateRoomService,
                updateRowService,
                updateRackService,
                getDeviceService,
                updateDeviceService
        );
        return ResponseEntity.noContent().build();
    }
}
