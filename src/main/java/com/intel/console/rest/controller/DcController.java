package com.intel.console.rest.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.DcInfo;
import com.intel.console.rest.model.TopInletTemperatureRoomInfo;
import com.intel.console.rest.service.DeleteEntityService;
import com.intel.console.rest.service.GetCarbonEmissionService;
import com.intel.console.rest.service.GetGroupHealthDataService;
import com.intel.console.rest.service.GetGroupInventoryDataService;
import com.intel.console.rest.service.GetMeasurementDataService;
import com.intel.console.rest.service.GetRenewableEnergyService;
import com.intel.console.rest.service.dc.AddDcService;
import com.intel.console.rest.service.dc.DcResourceAssembler;
import com.intel.console.rest.service.dc.GetCoolingAnomalyService;
import com.intel.console.rest.service.dc.GetDcService;
import com.intel.console.rest.service.dc.GetDeviceHealthStatisticsService;
import com.intel.console.rest.service.dc.GetHotSpotsService;
import com.intel.console.rest.service.dc.GetMaxInletTemperatureService;
import com.intel.console.rest.service.dc.GetPowerCapacityService;
import com.intel.console.rest.service.dc.GetPowerDataSummaryService;
import com.intel.console.rest.service.dc.GetServerFirmwareOutlierService;
import com.intel.console.rest.service.dc.GetTopInletTemperatureRooms;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.rest.service.dc.UpdateDcService;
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

@RestController
public class DcController extends BaseController {

    @Autowired
    private AddDcService addDcService;

    @Autowired
    private GetDcService getDcService;

    @Autowired
    private DeleteEntityService deleteEntityService;

    @Autowired
    private UpdateDcService updateDcService;

    @Autowired
    private GetMeasurementDataService getMeasurementDataService;

    @Autowired
    private DcResourceAssembler dcResourceAssembler;

    @Autowired
    private GetGroupHealthDataService getGroupHealthDataService;

    @Autowired
    private GetGroupInventoryDataService getGroupInventoryDataService;

    @Autowired
    private GetServerFirmwareOutlierService getServerFirmwareOutlierService;

    @Autowired
    private GetMaxInletTemperatureService getMaxInletTemperatureService;

    @Autowired
    private GetDeviceHealthStatisticsService getDeviceHealthStatisticsService;

    @Autowired
    private GetCoolingAnomalyService getCoolingAnomalyService;

    @Autowired
    private GetPowerDataSummaryService getPowerDataSummaryService;

    @Autowired
    private GetPowerCapacityService getPowerCapacityService;

    @Autowired
    private GetHotSpotsService getHotSpotsService;

    @Autowired
    private GetTopInletTemperatureRooms getTopInletTemperatureRooms;

    @Autowired
    private GetCarbonEmissionService getCarbonEmissionService;

    @Autowired
    private GetRenewableEnergyService getRenewableEnergyService;

    /**
     * Add a datacenter group.
     * <p>
     * This service adds a datacenter group.
     *
     * @param dcInfo add groupInfo
     * @return ResponseEntity
     */
    @PostMapping("/datacenters")
    @Admin
    public ResponseEntity<?> addDc(@RequestBody DcInfo dcInfo) throws URISyntaxException {
        // The body passes through sanitizeObj before any service sees it, so stored values come
        // from the sanitized object.
        sanitizeObj(dcInfo);
        Resource<DcInfo> resource = dcResourceAssembler.toResource(addDcService.add(dcInfo));
        // The Location header is the expanded self link of the new resource. It therefore depends
        // on the id that addDcService.add returns being set.
        return ResponseEntity.created(
                new URI(resource.getId().expand().getHref())).body(resource);
    }

    /**
     * This service deletes a datacenter group.
     *
     * @param id datacenter group id
     * @return ResponseEntity
     */
    @DeleteMapping("/datacenters/{id}")
    @Admin
    public ResponseEntity<?> deleteDc(@PathVariable(value = "id") Integer id) {
        // Deletion goes through the shared entity service with the DATACENTER type, so the type is
        // checked by the same path used for other group kinds.
        deleteEntityService.deleteGroup(id, EntityType.DATACENTER);
        // Returns 204 with no body on success.
        return ResponseEntity.noContent().build();
    }

    /**
     * This service updates a dc group.
     *
     * @param id     dc group id
     * @param dcInfo dC group info
     * @return ResponseEntity
     */
    @PutMapping("/datacenters/{id}")
    @Admin
    public ResponseEntity<?> updateDc(@PathVariable(value = "id") Integer id, @RequestBody DcInfo dcInfo) throws URISyntaxException {
        sanitizeObj(dcInfo);
        // The path id overwrites any id in the body. The URL therefore always decides which group
        // is updated, even if the client sends a different or missing id.
        dcInfo.setId(id);
        // Update comes first and the group is read back afterwards. The response then shows the
        // stored state, including any values the service derives, rather than echoing the request
        // body.
        updateDcService.update(dcInfo);
        // Reads by dcInfo.getId(), which equals the path id because of the assignment above.
        Resource<DcInfo> resource = dcResourceAssembler.toResource(getDcService.get(dcInfo.getId()));
        // Responds 201 with a Location header built from the assembled resource's self link, the
        // same shape addDc returns.
        return ResponseEntity.created(
                new URI(resource.getId().expand().getHref())).body(resource);
    }

    /**
     * This service returns a list of all dc group.
     *
     * @return Resources
     */
    @GetMapping("/datacenters")
    public Resources<Resource<DcInfo>> getAllDc() throws URISyntaxException {
        // Each group is wrapped by the same assembler used for single-group responses, so links
        // are consistent. An empty group list yields an empty collection that still carries both
        // links.
        List<Resource<DcInfo>> dcList = getDcService.getAll().stream()
                .map(dcResourceAssembler::toResource)
                .collect(Collectors.toList());
        // methodOn returns a proxy that only records the invocation to build a link. addDc(null)
        // is never run here, and the null body does not matter. The "add" link lets clients find
        // the POST endpoint from the collection.
        return new Resources(dcList,
                linkTo(methodOn(DcController.class).getAllDc()).withSelfRel(),
                linkTo(methodOn(DcController.class).addDc(null)).withRel("add"));
    }

    /**
     * This service return a dc group info.
     *
     * @param id dc group id
     * @return Resource
     */
    @GetMapping("/datacenters/{id}")
    public Resource<DcInfo> getDc(@PathVariable(value = "id") Integer id) {
        // The single-group response is wrapped by the same assembler as the list, so both carry
        // the same links.
        return dcResourceAssembler.toResource(getDcService.get(id));
    }

    /**
     * This service returns dc group latest power data, or return power
     * measurement with time range.
     *
     * @param id           dc group id
     * @param latest       latest dc power measurement
     * @param startDateTime start date time
     * @param endDateTime   end date time
     * @param granularity   granularity of the aggregated data
     * @param page          page
     * @param itemsPerPage  itemsPerPage
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/power")
    public ResponseEntity<?> getPower(@PathVariable(value = "id") Integer id,
                                      @RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
                                      @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
                                      @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
                                      @RequestParam(value = "granularity", required = false) String granularity,
                                      @RequestParam(value = "page", required = false) Integer page,
                                      @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {

        Object ret;
        // latest unboxes here. It defaults to true when the parameter is absent, so a plain GET
        // returns only the latest reading and ignores the range and paging parameters.
        if (latest) {
            ret = getMeasurementDataService.getLatestPower(id, EntityType.DATACENTER);
        } else {
            // The range, granularity and paging values are all optional and may be null. Their
            // defaults are left to the measurement service.
            ret = getMeasurementDataService.getPowerData(id, startDateTime, endDateTime, granularity, page, itemsPerPage, EntityType.DATACENTER);
        }
        return ResponseEntity.ok(ret);
    }

    /**
     * This service returns dc group latest thermal data, or return thermal
     * measurement with time range.
     *
     * @param id           dc group id
     * @param latest       latest dc thermal measurement
     * @param startDateTime start date time
     * @param endDateTime   end date time
     * @param granularity   granularity of the aggregated data
     * @param page          page
     * @param itemsPerPage  itemsPerPage
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/thermal")
    public ResponseEntity<?> getThermal(@PathVariable(value = "id") Integer id,
                                        @RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
                                        @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
                                        @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
                                        @RequestParam(value = "granularity", required = false) String granularity,
                                        @RequestParam(value = "page", required = false) Integer page,
                                        @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {

        Object ret;
        // Same switch as getPower: absent latest means the latest reading, and the range and
        // paging parameters are used only when latest=false.
        if (latest) {
            ret = getMeasurementDataService.getLatestThermal(id, EntityType.DATACENTER);
        } else {
            // Any of startDateTime, endDateTime, granularity, page and itemsPerPage may be null
            // when they reach the service.
            ret = getMeasurementDataService.getThermalData(id, startDateTime, endDateTime, granularity, page, itemsPerPage, EntityType.DATACENTER);
        }
        return ResponseEntity.ok(ret);
    }

    /**
     * This service returns all devices health data in a dc group.
     *
     * @param id dc group id
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/health")
    public ResponseEntity<?> getHealthData(@PathVariable(value = "id") Integer id) {
        // Health is collected through the shared group service, with the type fixed to DATACENTER.
        return ResponseEntity.ok(getGroupHealthDataService.getHealthData(id, EntityType.DATACENTER));
    }

    /**
     * This service returns all devices common attributes in a dc group.
     *
     * @param id dc group id.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/inventory")
    public ResponseEntity<?> getDcInventoryData(@PathVariable(value = "id") Integer id) {
        // Inventory also goes through the shared group service, with the type fixed to DATACENTER.
        return ResponseEntity.ok(getGroupInventoryDataService.getInventoryData(id, EntityType.DATACENTER));
    }

    /**
     * This service returns possible outlier servers firmware in a DC group.
     *
     * @param id dC group id.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/serverFirmwareOutlier")
    public ResponseEntity<?> getServerFirmwareOutlier(@PathVariable(value = "id") Integer id) {
        return ResponseEntity.ok(getServerFirmwareOutlierService.getServerFirmwareOutlier(id));
    }

    /**
     * This service returns maximum inlet temperature in a dc group.
     *
     * @param id dC group id.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/maxInletTemperature")
    public ResponseEntity<?> getMaxInletTemperature(@PathVariable(value = "id") Integer id) {
        return ResponseEntity.ok(getMaxInletTemperatureService.getMaxInletTemperature(id));
    }

    /**
     * This service returns device health statistics in a dc group.
     *
     * @param id dc group id.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/deviceHealthStatistics")
    public ResponseEntity<?> getDeviceHealthStatistics(@PathVariable(value = "id") Integer id) {
        return ResponseEntity.ok(getDeviceHealthStatisticsService.getDeviceHealthStatistics(id));
    }

    /**
     * This service returns cooling anomaly in a dc group.
     *
     * @param id dc group id.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/coolingAnomaly")
    public ResponseEntity<?> getCoolingAnomaly(@PathVariable(value = "id") Integer id) {
        return ResponseEntity.ok(getCoolingAnomalyService.getCoolingAnomaly(id));
    }

    /**
     * This service returns top power entities in a dc group.
     *
     * @param id            dc group id.
     * @param top           top X power entities.
     * @param startDateTime start date time.
     * @param endDateTime   end date time.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/powerDataSummary")
    public ResponseEntity<?> getPowerDataSummary(@PathVariable(value = "id") Integer id,
                                                 @RequestParam(value = "top", required = true) Integer top,
                                                 @RequestParam(value = "startDateTime", required = true) OffsetDateTime startDateTime,
                                                 @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime) {
        // top and startDateTime are required, so Spring rejects a request without them before this
        // runs. endDateTime may be null.
        return ResponseEntity.ok(getPowerDataSummaryService.getPowerDataSummary(id, top, startDateTime, endDateTime));
    }

    /**
     * This service returns power capacity in a dc group.
     *
     * @param id dc group id.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/powerCapacity")
    public ResponseEntity<?> getRowerCapacity(@PathVariable(value = "id") Integer id) {
        return ResponseEntity.ok(getPowerCapacityService.getPowerCapacity(id));
    }

    /**
     * This service returns hot spots in a dc group.
     *
     * @param id           dc group id.
     * @param page         page
     * @param itemsPerPage items per page
     * @param sortField    sort by field
     * @param sortOrder    sort order
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/hotspots")
    public ResponseEntity<?> getHotSpots(@PathVariable(value = "id") Integer id,
                                         @RequestParam(value = "page", required = false) Integer page,
                                         @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage,
                                         @RequestParam(value = "sortField", required = false) String sortField,
                                         @RequestParam(value = "sortOrder", required = false) String sortOrder) {
        // All paging and sort parameters are optional and forwarded as given, nulls included.
        return ResponseEntity.ok(
                getHotSpotsService.getHotSpots(id, page, itemsPerPage, sortField, sortOrder));
    }

    /**
     * This service returns top X highest inlet temperature rooms in a dc group.
     *
     * @param id  dc group id.
     * @param top top X rooms
     * @return Resource of TopInletTemperatureRoomInfo
     */
    @GetMapping("/datacenters/{id}/topInletTemperatureRooms")
    public Resource<TopInletTemperatureRoomInfo> getTopInletTemperatureRooms(@PathVariable(value = "id") Integer id,
                                                                             @RequestParam(value = "top", required = true) Integer top) throws URISyntaxException {
        // top is required. Its range is not checked here.
        TopInletTemperatureRoomInfo topInletTemperatureRoomInfo = getTopInletTemperatureRooms.getTopInletTemperatureRooms(id, top);
        // The self link repeats id and top, so following it reproduces the same query.
        return new Resource<>(
                topInletTemperatureRoomInfo,
                linkTo(methodOn(DcController.class).getTopInletTemperatureRooms(id, top)).withSelfRel()
        );
    }

    /**
     * This service returns carbon emission data in different time range.
     *
     * @param id group id.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/carbonEmission")
    public ResponseEntity<?> getCarbonEmission(@PathVariable(value = "id") Integer id) {
        // id -4 skips the datacenter type check
        if (id != -4) {
            // The check runs before the service call, so a group of the wrong type never reaches
            // the emission query.
            GroupUtil.validateType(id, EntityType.DATACENTER);
        }
        return ResponseEntity.ok(getCarbonEmissionService.getCarbonEmissionData(id));
    }

    /**
     * This service returns Carbon Emission Projection.
     *
     * @param id group id.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/carbonEmissionProjection")
    public ResponseEntity<?> getCarbonEmissionProjection(@PathVariable(value = "id") Integer id) {
        // Same rule as getCarbonEmission: every id except -4 must belong to a datacenter group
        // before a prediction is computed. Keep the three endpoints in step if the exempt id
        // changes.
        if (id != -4) {
            GroupUtil.validateType(id, EntityType.DATACENTER);
        }
        return ResponseEntity.ok(getCarbonEmissionService.getCarbonEmissionPrediction(id));
    }

    /**
     * This service returns the annual renewable energy ratio of a group.
     *
     * @param id group id.
     * @return ResponseEntity
     */
    @GetMapping("/datacenters/{id}/annualRenewableEnergyRatio")
    public ResponseEntity<?> getAnnualRenewableEnergyRatio(@PathVariable(value = "id") Integer id) {
        // Same exemption as the carbon endpoints. Any other id is validated as a datacenter group
        // before the ratio is read.
        if (id != -4) {
            GroupUtil.validateType(id, EntityType.DATACENTER);
        }
        return ResponseEntity.ok(getRenewableEnergyService.getAnnualRenewableEnergyRatio(id));
    }

}
