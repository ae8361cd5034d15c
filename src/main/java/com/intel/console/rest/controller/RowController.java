/*
 * Serves the REST endpoints under /rows that create, list, read, update and delete row groups, and
 * that return their power, thermal, health, inventory and carbon-emission data. Write endpoints
 * pass the request body through the inherited sanitizeObj, hand it to a row service, and then wrap
 * the stored row with rowResourceAssembler so responses carry hypermedia links. Read endpoints
 * mostly delegate to shared group services and pass EntityType.ROW, so those services treat the id
 * as a row. Spring injects every service field.
 */
package com.intel.console.rest.controller;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.RowInfo;
import com.intel.console.rest.service.DeleteEntityService;
import com.intel.console.rest.service.GetCarbonEmissionService;
import com.intel.console.rest.service.GetGroupHealthDataService;
import com.intel.console.rest.service.GetGroupInventoryDataService;
import com.intel.console.rest.service.GetMeasurementDataService;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.rest.service.row.AddRowService;
import com.intel.console.rest.service.row.GetRowService;
import com.intel.console.rest.service.row.RowResourceAssembler;
import com.intel.console.rest.service.row.UpdateRowService;
import com.intel.dcm.api.constants.EntityType;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Link;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.Resources;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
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
public class RowController extends BaseController {

    @Autowired
    private AddRowService addRowService;

    @Autowired
    private GetRowService getRowService;

    @Autowired
    private DeleteEntityService deleteEntityService;

    @Autowired
    private UpdateRowService updateRowService;

    /**
     * Shared by the power and thermal endpoints, which choose between its latest-value and
     * time-range methods.
     */
    @Autowired
    private GetMeasurementDataService getMeasurementDataService;

    /**
     * Turns each RowInfo into a Resource with links, and its self link becomes the Location header
     * on add and update.
     */
    @Autowired
    private RowResourceAssembler rowResourceAssembler;

    @Autowired
    private GetGroupHealthDataService getGroupHealthDataService;

    @Autowired
    private GetGroupInventoryDataService getGroupInventoryDataService;

    @Autowired
    private GetCarbonEmissionService getCarbonEmissionService;

    @PostMapping("/rows")
    @Admin
    public ResponseEntity<?> addRow(@RequestBody RowInfo rowInfo) throws URISyntaxException {
        // The body is sanitized before any service sees it, so add always works on the sanitized
        // object.
        sanitizeObj(rowInfo);
        
        // The row returned by the service is assembled, not the request body, so the response
        // reflects whatever add stored or filled in.
        Resource<RowInfo> resource = rowResourceAssembler.toResource(addRowService.add(rowInfo));
        // The Location comes from the resource's self link: expand() with no arguments yields a
        // plain href, and new URI may throw the declared URISyntaxException; the reply is 201
        // Created with the resource as body.
        return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
    }

    @DeleteMapping("/rows/{id}")
    @Admin
    public ResponseEntity<?> deleteRow(@PathVariable("id") Integer id) {
        // Deletion goes through the generic entity-delete service, and EntityType.ROW tells it
        // which kind of group the id refers to; the reply is 204 with no body.
        deleteEntityService.deleteGroup(id, EntityType.ROW);

        return ResponseEntity.noContent().build();
    }

    @PutMapping("/rows/{id}")
    @Admin
    public ResponseEntity<?> updateRow(@PathVariable("id") Integer id, @RequestBody RowInfo rowInfo)
            throws URISyntaxException {
        sanitizeObj(rowInfo);
        
        // The path id overwrites any id in the body, so the URL alone decides which row gets
        // updated.
        rowInfo.setId(id);
        updateRowService.update(rowInfo);

        // The row is read back after the update instead of echoing the request, so the body and
        // Location reflect the stored state.
        Resource<RowInfo> resource = rowResourceAssembler.toResource(getRowService.get(rowInfo.getId()));
        return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
    }

    @GetMapping("/rows")
    public Resources<Resource<RowInfo>> getAllRow(
            @RequestParam(value = "parentId", required = false, defaultValue = "-1") Integer parentId
    ) throws URISyntaxException {
        // When parentId is omitted, -1 is passed to getAll; each returned RowInfo is assembled
        // into a linked resource in list order.
        List<Resource<RowInfo>> RowList = getRowService.getAll(parentId)
                .stream()
                .map(rowResourceAssembler::toResource)
                .collect(Collectors.toList());

        // methodOn records a proxy call rather than running the method, so getAllRow(parentId)
        // only yields a self link that keeps the parentId query, and addRow(null) only yields the
        // POST /rows link with rel "add".
        return new Resources<>(RowList,
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RowController.class).getAllRow(parentId)).withSelfRel(),
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(RowController.class).addRow(null)).withRel("add"));
    }


    @GetMapping("/rows/{id}")
    public Resource<RowInfo> getRow(@PathVariable("id") Integer id) {
        // Single-row lookup, assembled the same way as the list and add results.
        return rowResourceAssembler.toResource(getRowService.get(id));
    }


    @GetMapping("/rows/{id}/power")
    public ResponseEntity<?> getPower(
            @PathVariable("id") Integer id,
            @RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
            @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
            @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
            @RequestParam(value = "granularity", required = false) String granularity,
            @RequestParam(value = "page", required = false) Integer page,
            @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {

        // Because latest defaults to true, the time-range parameters are ignored unless
        // latest=false is sent; with latest=false and no range given, nulls are passed on to
        // getPowerData.
        Object ret = latest ?
                getMeasurementDataService.getLatestPower(id, EntityType.ROW) :
                getMeasurementDataService.getPowerData(id, startDateTime, endDateTime, granularity, page, itemsPerPage, EntityType.ROW);

        return ResponseEntity.ok(ret);
    }

    @GetMapping("/rows/{id}/thermal")
    public ResponseEntity<?> getThermal(
            @PathVariable("id") Integer id,
            @RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
            @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
            @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
            @RequestParam(value = "granularity", required = false) String granularity,
            @RequestParam(value = "page", required = false) Integer page,
            @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {

        // Same choice as the power endpoint: latest omitted or true returns the latest thermal
        // value, while latest=false passes the range, granularity and paging parameters through.
        Object ret = latest ?
                getMeasurementDataService.getLatestThermal(id, EntityType.ROW) :
                getMeasurementDataService.getThermalData(id, startDateTime, endDateTime, granularity, page, itemsPerPage, EntityType.ROW);

        return ResponseEntity.ok(ret);
    }

    @GetMapping("/rows/{id}/health")
    public ResponseEntity<?> getHealthData(@PathVariable("id") Integer id) {
        // Health data for the row, computed by the shared group health service.
        return ResponseEntity.ok(getGroupHealthDataService.getHealthData(id, EntityType.ROW));
    }

    @GetMapping("/rows/{id}/inventory")
    public ResponseEntity<?> getRowInventoryData(@PathVariable("id") Integer id) {
        // Inventory data for the row, gathered by the shared group inventory service.
        return ResponseEntity.ok(getGroupInventoryDataService.getInventoryData(id, EntityType.ROW));
    }

    @GetMapping("/rows/{id}/carbonEmission")
    public ResponseEntity<?> getCarbonEmission(@PathVariable("id") Integer id) {
        // The carbon-emission service receives only the id, so the row type is handed separately
        // to GroupUtil.validateType before the lookup runs.
        GroupUtil.validateType(id, EntityType.ROW);
        return ResponseEntity.ok(getCarbonEmissionService.getCarbonEmissionData(id));
    }
}
