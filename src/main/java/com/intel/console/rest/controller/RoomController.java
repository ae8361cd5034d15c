package com.intel.console.rest.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.RoomInfo;
import com.intel.console.rest.service.DeleteEntityService;
import com.intel.console.rest.service.GetCarbonEmissionService;
import com.intel.console.rest.service.GetGroupHealthDataService;
import com.intel.console.rest.service.GetGroupInventoryDataService;
import com.intel.console.rest.service.GetMeasurementDataService;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.rest.service.room.AddRoomService;
import com.intel.console.rest.service.room.GetRoomService;
import com.intel.console.rest.service.room.RoomResourceAssembler;
import com.intel.console.rest.service.room.UpdateRoomService;
import com.intel.dcm.api.constants.EntityType;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The Room controller.
 *
 */
@RestController
public class RoomController extends BaseController {
    @Autowired
    private AddRoomService addRoomService;
        @Autowired
    private GetRoomService getRoomService;

    @Autowired
    private DeleteEntityService deleteEntityService;

    @Autowired
    private UpdateRoomService updateRoomService;

    @Autowired
    private GetMeasurementDataService getMeasurementDataService;

    @Autowired
    private RoomResourceAssembler roomResourceAssembler;

    @Autowired
    private GetGroupHealthDataService getGroupHealthDataService;

    @Autowired
    private GetGroupInventoryDataService getGroupInventoryDataService;

    @Autowired
    private GetCarbonEmissionService getCarbonEmissionService;
    /**
     * The POST call to add a room.
     * @param roomInfo room information contained in JSON
     * @return - the room information
     * @throws URISyntaxException if the resource link is not a valid URI
     */
    @PostMapping(value = "/rooms")
    @Admin
    public ResponseEntity<?> addRoom(@RequestBody RoomInfo roomInfo) throws URISyntaxException {
        sanitizeObj(roomInfo);
        // Unlike the rack controller, the add service here returns the stored room itself. The
        // response is therefore built without a second read.
        Resource<RoomInfo> resource = roomResourceAssembler.toResource(addRoomService.add(roomInfo));

        return ResponseEntity
                .created(new URI(resource.getId().expand().getHref()))
                .body(resource);
    }

    /**
     * The DELETE call to delete a room.
     * @param id room id
     * @return - no contents
     */
    @DeleteMapping(value = "/rooms/{id}")
    @Admin
    public ResponseEntity<?> deleteRoom(@PathVariable("id") Integer id)
    {
        // Deletion goes through the generic group delete, tagged ROOM. The same service also
        // deletes racks, so the type tag is what keeps the two apart.
        deleteEntityService.deleteGroup(id, EntityType.ROOM);
        return ResponseEntity.noContent().build();
    }

    /**
     * The PUT call to update room information.
     * @param id room id
     * @param roomInfo room information contained in JSON
     * @return - the updated room information
     * @throws URISyntaxException if the resource link is not a valid URI
     */
    @PutMapping(value = "/rooms/{id}")
    @Admin
    public ResponseEntity<?> updateRoom(@PathVariable("id") Integer id, @RequestBody RoomInfo roomInfo)
            throws URISyntaxException {
        sanitizeObj(roomInfo);
        // The path id overwrites any id in the body, so the update always targets the room named
        // in the URL. This happens after sanitizing so the path id is the value kept.
        roomInfo.setId(id);
        updateRoomService.update(roomInfo);
        Resource<RoomInfo> resource = roomResourceAssembler.
                toResource(getRoomService.get(roomInfo.getId()));

        // This returns 201 Created for an update of an existing room, the same as the rack update.
        // The Location header is the room's own self link.
        return ResponseEntity
                .created(new URI(resource.getId().expand().getHref()))
                .body(resource);
    }

    /**
     * The GET call to fetch all rooms.
     * @param parentId parent id, -1 if not given
     * @return - the list of rooms
     * @throws URISyntaxException if a link is not a valid URI
     */
    @GetMapping(value = "/rooms")
    public Resources<Resource<RoomInfo>> getAllRoom(
            @RequestParam(value = "parentId", required = false, defaultValue = "-1") Integer parentId)
            throws URISyntaxException {
        // The value -1 stands in when parentId is not supplied and is handed to getAll unchanged.
        // Each room is wrapped with its own links.
        List<Resource<RoomInfo>> roomList = getRoomService.getAll(parentId).stream()
                .map(roomResourceAssembler::toResource)
                .collect(Collectors.toList());

        // The self link echoes the received parentId. The add link is built through methodOn,
        // which never executes addRoom, so the null body is never used.
        return new Resources<>(roomList,
                linkTo(methodOn(RoomController.class).getAllRoom(parentId)).withSelfRel(),
                linkTo(methodOn(RoomController.class).addRoom(null)).withRel("add"));
    }

    /**
     * The GET call to fetch specific room.
     * @param id room id
     * @return - the room
     */
    @GetMapping(value = "/rooms/{id}")
    public Resource<RoomInfo> getRoom(@PathVariable("id") Integer id) {
        return roomResourceAssembler.toResource(getRoomService.get(id));
    }

    /**
     * The GET call to fetch latest or historical power data for specific room.
     * @param id room id
     * @param latest latest
     * @param startDateTime startDateTime
     * @param endDateTime endDateTime
     * @param granularity granularity
     * @param page page
     * @param itemsPerPage itemsPerPage
     * @return - the Power data
     */
    @GetMapping(value = "/rooms/{id}/power")
    public ResponseEntity<?> getPower(@PathVariable("id") Integer id,
                                      @RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
                                      @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
                                      @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
                                      @RequestParam(value = "granularity", required = false) String granularity,
                                      @RequestParam(value = "page", required = false) Integer page,
                                      @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {
        // With latest left at its default of true, only the newest reading is fetched, and the
        // range and paging parameters are ignored. With latest=false, all of them are passed
        // through, possibly null.
        Object ret = (latest) ?
                getMeasurementDataService.getLatestPower(id, EntityType.ROOM) :
                getMeasurementDataService.getPowerData(id, startDateTime, endDateTime, granularity,
                        page, itemsPerPage, EntityType.ROOM);
        return ResponseEntity.ok(ret);
    }

    /**
     * The GET call to fetch latest or historical thermal data for specific room.
     * @param id room id
     * @param latest latest
     * @param startDateTime startDateTime
     * @param endDateTime endDateTime
     * @param granularity granularity
     * @param page page
     * @param itemsPerPage itemsPerPage
     * @return - the Thermal data
     */
    @GetMapping(value = "/rooms/{id}/thermal")
    public ResponseEntity<?> getThermal(@PathVariable("id") Integer id,
                                        @RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
                                        @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
                                        @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
                                        @RequestParam(value = "granularity", required = false) String granularity,
                                        @RequestParam(value = "page", required = false) Integer page,
                                        @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {
        // Thermal data follows the same selection as power: the newest reading by default, and the
        // ranged, paged query only when latest=false.
        Object ret = (latest) ?
                getMeasurementDataService.getLatestThermal(id, EntityType.ROOM) :
                getMeasurementDataService.getThermalData(id, startDateTime, endDateTime, granularity,
                        page, itemsPerPage, EntityType.ROOM);
        return ResponseEntity.ok(ret);
    }

    /**
     * The health data endpoint for groups.
     * @param id - the id of the group
     * @return returns the health data of the group
     */
    @GetMapping(value = "/rooms/{id}/health")
    public ResponseEntity<?> getHealthData(@PathVariable("id") Integer id) {
        // The ROOM tag tells the shared health service how to resolve the group id.
        return ResponseEntity.ok(getGroupHealthDataService.getHealthData(id, EntityType.ROOM));
    }

    /**
     * The inventory data endpoint for groups.
     * @param  id - the id of the group
     * @return returns the inventory data of the group
     */
    @GetMapping(value = "/rooms/{id}/inventory")
    public ResponseEntity<?> getRoomInventoryData(@PathVariable("id") Integer id) {
        return ResponseEntity.ok(getGroupInventoryDataService.getInventoryData(id, EntityType.ROOM));
    }

    /**
     * The GET call to fetch carbon emission data for specific room.
     * @param id room id
     * @return - the carbon emission data
     */
    @GetMapping(value = "/rooms/{id}/carbonEmission")
    public ResponseEntity<?> getCarbonEmission(@PathVariable("id") Integer id) {
        // The id must belong to a room before the carbon data is looked up. The carbon service is
        // not given the type, so this call is the only type check.
        GroupUtil.validateType(id, EntityType.ROOM);
        return ResponseEntity.ok(getCarbonEmissionService.getCarbonEmissionData(id));
    }
}
