package com.intel.console.rest.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.RackInfo;
import com.intel.console.rest.service.DeleteEntityService;
import com.intel.console.rest.service.GetCarbonEmissionService;
import com.intel.console.rest.service.GetGroupHealthDataService;
import com.intel.console.rest.service.GetGroupInventoryDataService;
import com.intel.console.rest.service.GetMeasurementDataService;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.rest.service.rack.AddRackService;
import com.intel.console.rest.service.rack.GetRackService;
import com.intel.console.rest.service.rack.RackResourceAssembler;
import com.intel.console.rest.service.rack.UpdateRackService;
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
 * The Rack Controller.
 *
 */
@RestController
public class RackController extends BaseController {
    @Autowired
    private AddRackService addRackService;
        @Autowired
    private GetRackService getRackService;

    @Autowired
    private DeleteEntityService deleteEntityService;

    @Autowired
    private UpdateRackService updateRackService;

    @Autowired
    private GetMeasurementDataService getMeasurementDataService;

    @Autowired
    private RackResourceAssembler RackResourceAssembler;

    @Autowired
    private GetGroupHealthDataService getGroupHealthDataService;

    @Autowired
    private GetGroupInventoryDataService getGroupInventoryDataService;

    @Autowired
    private GetCarbonEmissionService getCarbonEmissionService;

    /**
     * The POST call to add a rack.
     * @param rackInfo rack information contained in JSON
     * @return - the rack information
     * @throws URISyntaxException if the resource link is not a valid URI
     */
    @PostMapping(value = "/racks")
    @Admin
    public ResponseEntity<?> addRack(@RequestBody RackInfo rackInfo) throws URISyntaxException {
        sanitizeObj(rackInfo);
        // The add service returns only the new id. The rack is then re-read, so the response
        // reflects what was stored rather than the request body.
        int rackId = addRackService.add(rackInfo);

        Resource<RackInfo> resource = RackResourceAssembler.toResource(getRackService.get(rackId));

        return ResponseEntity
                .created(new URI(resource.getId().expand().getHref()))
                .body(resource);
    }

    /**
     * The DELETE call to delete a rack.
     * @param id rack id
     * @return - no contents
     */
    @DeleteMapping(value = "/racks/{id}")
    @Admin
    public ResponseEntity<?> deleteRack(@PathVariable("id") Integer id) {
        // Deletion goes through the generic group delete, tagged RACK, instead of a rack-specific
        // service.
        deleteEntityService.deleteGroup(id, EntityType.RACK);
        return ResponseEntity.noContent().build();
    }

    /**
     * The PUT call to update rack information.
     * @param id rack id
     * @param rackInfo rack information contained in JSON
     * @return - the updated rack information
     * @throws URISyntaxException if the resource link is not a valid URI
     */
    @PutMapping(value = "/racks/{id}")
    @Admin
    public ResponseEntity<?> updateRack(@PathVariable("id") Integer id, @RequestBody RackInfo rackInfo)
            throws URISyntaxException {
        sanitizeObj(rackInfo);
        // The path id overwrites any id in the body, so a body id can never redirect the update to
        // another rack. This must follow sanitizeObj so the path id is the value kept.
        rackInfo.setId(id);
        updateRackService.update(rackInfo);
        Resource<RackInfo> resource =
                RackResourceAssembler.toResource(getRackService.get(rackInfo.getId()));

        // This returns 201 Created with a Location header even though the update changes an
        // existing rack. Clients that check the status code should expect 201, not 200.
        return ResponseEntity
                .created(new URI(resource.getId().expand().getHref()))
                .body(resource);
    }

    /**
     * The GET call to fetch all racks.
     * @param parentId parent id, -1 if not given
     * @return - the list of racks
     * @throws URISyntaxException if a link is not a valid URI
     */
    @GetMapping(value = "/racks")
    public Resources<Resource<RackInfo>> getAllRack(
            @RequestParam(value = "parentId", required = false, defaultValue = "-1") Integer parentId)
            throws URISyntaxException {
        // The value -1 is the default when parentId is absent. It is passed to getAll unchanged,
        // and the service decides what it means.
        List<Resource<RackInfo>> RackList = getRackService.getAll(parentId).stream()
                .map(RackResourceAssembler::toResource)
                .collect(Collectors.toList());

        // The self link repeats the parentId that was received, including the default -1. The add
        // link relies on methodOn not invoking addRack.
        return new Resources<>(RackList,
                linkTo(methodOn(RackController.class).getAllRack(parentId)).withSelfRel(),
                linkTo(methodOn(RackController.class).addRack(null)).withRel("add"));
    }

    /**
     * The GET call to fetch specific rack.
     * @param id rack id
     * @return - the rack
     */
    @GetMapping(value = "/racks/{id}")
    public Resource<RackInfo> getRack(@PathVariable("id") Integer id) {
        return RackResourceAssembler.toResource(getRackService.get(id));
    }

    /**
     * The GET call to fetch latest or historical power data for specific rack.
     * @param id rack id
     * @param latest latest
     * @param startDateTime startDateTime
     * @param endDateTime endDateTime
     * @param granularity granularity
     * @param page page
     * @param itemsPerPage itemsPerPage
     * @return - the Power data
     */
    @GetMapping(value = "/racks/{id}/power")
    public ResponseEntity<?> getPower(@PathVariable("id") Integer id,
                                      @RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
                                      @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
                                      @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
                                      @RequestParam(value = "granularity", required = false) String granularity,
                                      @RequestParam(value = "page", required = false) Integer page,
                                      @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {
        // latest defaults to true. In that case the date range, granularity and paging parameters
        // are ignored, and they are used only when latest=false. Any of them may be null when they
        // reach the service. An explicit empty latest parameter could bind to null, and unboxing
        // null here would throw.
        Object ret = (latest) ?
                getMeasurementDataService.getLatestPower(id, EntityType.RACK) :
                getMeasurementDataService.getPowerData(id, startDateTime, endDateTime, granularity,
                        page, itemsPerPage, EntityType.RACK);
        return ResponseEntity.ok(ret);
    }

    /**
     * The GET call to fetch latest or historical thermal data for specific rack.
     * @param id rack id
     * @param latest latest
     * @param startDateTime startDateTime
     * @param endDateTime endDateTime
     * @param granularity granularity
     * @param page page
     * @param itemsPerPage itemsPerPage
     * @return - the Thermal data
     */
    @GetMapping(value = "/racks/{id}/thermal")
    public ResponseEntity<?> getThermal(@PathVariable("id") Integer id,
                                        @RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
                                        @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
                                        @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
                                        @RequestParam(value = "granularity", required = false) String granularity,
                                        @RequestParam(value = "page", required = false) Integer page,
                                        @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {
        // This follows the same rule as getPower: latest=true (the default) ignores the range and
        // paging parameters, and latest=false passes them on as they are, possibly null.
        Object ret = (latest) ?
                getMeasurementDataService.getLatestThermal(id, EntityType.RACK) :
                getMeasurementDataService.getThermalData(id, startDateTime, endDateTime, granularity,
                        page, itemsPerPage, EntityType.RACK);
        return ResponseEntity.ok(ret);
    }

    /**
     * The health data endpoint for groups.
     * @param id - the id of the group
     * @return returns the health data of the group
     */
    @GetMapping(value = "/racks/{id}/health")
    public ResponseEntity<?> getHealthData(@PathVariable("id") Integer id) {
        return ResponseEntity.ok(getGroupHealthDataService.getHealthData(id, EntityType.RACK));
    }

    /**
     * The inventory data endpoint for groups.
     * @param  id - the id of the group
     * @return returns the inventory data of the group
     */
    @GetMapping(value = "/racks/{id}/inventory")
    public ResponseEntity<?> getRackInventoryData(@PathVariable("id") Integer id) {
        return ResponseEntity.ok(getGroupInventoryDataService.getInventoryData(id, EntityType.RACK));
    }

    /**
     * The GET call to fetch carbon emission data for specific rack.
     * @param id rack id
     * @return - the carbon emission data
     */
    @GetMapping(value = "/racks/{id}/carbonEmission")
    public ResponseEntity<?> getCarbonEmission(@PathVariable("id") Integer id) {
        // The id is checked to be a rack before the lookup. The carbon service takes no entity
        // type, so this check is the only place that holds requests to racks.
        GroupUtil.validateType(id, EntityType.RACK);
        return ResponseEntity.ok(getCarbonEmissionService.getCarbonEmissionData(id));
    }
}
