/*
 * Serves the REST endpoints for logical groups: group create, read, update and delete, group
 * membership of devices, and per-group power, thermal, health, inventory, carbon and renewable
 * energy data. Group records are wrapped by LogicalGroupResourceAssembler and member devices by
 * DeviceResourceAssembler, so both carry hypermedia links. The write endpoints carry the Admin
 * annotation. Most data calls pass EntityType.LOGICAL_GROUP to a shared service so that service
 * knows which kind of entity the id names. The carbon and renewable endpoints instead call
 * GroupUtil.validateType with that type first.
 */
package com.intel.console.rest.controller;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.rest.model.IdInfo;
import com.intel.console.rest.model.LogicalGroupInfo;
import com.intel.console.rest.service.DeleteEntityService;
import com.intel.console.rest.service.GetCarbonEmissionService;
import com.intel.console.rest.service.GetGroupHealthDataService;
import com.intel.console.rest.service.GetGroupInventoryDataService;
import com.intel.console.rest.service.GetMeasurementDataService;
import com.intel.console.rest.service.GetRenewableEnergyService;
import com.intel.console.rest.service.dc.GroupUtil;
import com.intel.console.rest.service.device.DeviceResourceAssembler;
import com.intel.console.rest.service.logicalGroup.AddLogicalGroupService;
import com.intel.console.rest.service.logicalGroup.GetLogicalGroupService;
import com.intel.console.rest.service.logicalGroup.LogicalGroupResourceAssembler;
import com.intel.console.rest.service.logicalGroup.UpdateLogicalGroupService;
import com.intel.dcm.api.constants.EntityType;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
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
public class LogicalGroupController extends BaseController {

	@Autowired
	private AddLogicalGroupService addLogicalGroupService;

	@Autowired
	private GetLogicalGroupService getLogicalGroupService;

	@Autowired
	private DeleteEntityService deleteEntityService;

	@Autowired
	private UpdateLogicalGroupService updateLogicalGroupService;

	@Autowired
	private GetMeasurementDataService getMeasurementDataService;

	/**
	 * This field has the same name as its type; in expressions Java resolves such a name to the
	 * variable before the type, so LogicalGroupResourceAssembler.toResource and
	 * LogicalGroupResourceAssembler::toResource below call this injected instance.
	 */
	@Autowired
	private LogicalGroupResourceAssembler LogicalGroupResourceAssembler;

	@Autowired
	private DeviceResourceAssembler deviceResourceAssembler;

	@Autowired
	private GetGroupHealthDataService getGroupHealthDataService;

	@Autowired
	private GetGroupInventoryDataService getGroupInventoryDataService;

	@Autowired
	private GetCarbonEmissionService getCarbonEmissionService;

	@Autowired
	private GetRenewableEnergyService getRenewableEnergyService;

	@PostMapping("/groups")
	@Admin
	public ResponseEntity<?> addLogicalGroup(@RequestBody LogicalGroupInfo logicalGroupInfo)
			throws URISyntaxException {
		// The body goes through sanitizeObj before the add service sees it, and the service's
		// returned group, not the request body, is what gets wrapped and returned.
		sanitizeObj(logicalGroupInfo);
		Resource<LogicalGroupInfo> resource = LogicalGroupResourceAssembler
				.toResource(addLogicalGroupService.add(logicalGroupInfo));
		// The Location header is the expanded self link from the assembler, so the assembler must
		// add one or getId returns null and this throws.
		return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
	}

	@DeleteMapping("/groups/{id}")
	@Admin
	public ResponseEntity<?> deleteLogicalGroup(@PathVariable("id") Integer id) {
		// Group deletion goes through the general DeleteEntityService, with the entity type naming
		// which kind of group the id refers to.
		deleteEntityService.deleteGroup(id, EntityType.LOGICAL_GROUP);
		return ResponseEntity.noContent().build();
	}

	@PutMapping("/groups/{id}")
	@Admin
	public ResponseEntity<?> updateLogicalGroup(@PathVariable("id") Integer id,
			@RequestBody LogicalGroupInfo logicalGroupInfo) throws URISyntaxException {
		sanitizeObj(logicalGroupInfo);
		// The path id overwrites whatever id the body carried, so the URL alone decides which
		// group is updated.
		logicalGroupInfo.setId(id);
		updateLogicalGroupService.update(logicalGroupInfo);
		Resource<LogicalGroupInfo> resource = LogicalGroupResourceAssembler
				.toResource(getLogicalGroupService.get(logicalGroupInfo.getId()));
		return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);

	}

	@GetMapping("/groups")
	public Resources<Resource<LogicalGroupInfo>> getAllLogicalGroup(
			@RequestParam(value = "parentId", required = false, defaultValue = "-1") Integer parentId)
			throws URISyntaxException {
		List<Resource<LogicalGroupInfo>> LogicalGroupList = getLogicalGroupService.getAll().stream()
				.map(LogicalGroupResourceAssembler::toResource).collect(Collectors.toList());
		// The add link uses methodOn with a null body; the proxy only records the call, and
		// addLogicalGroup's URISyntaxException is why this method declares it.
		return new Resources<>(LogicalGroupList,
				ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(LogicalGroupController.class).getAllLogicalGroup(parentId)).withSelfRel(),
				ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(LogicalGroupController.class).addLogicalGroup(null)).withRel("add"));
	}

	@GetMapping("/groups/{id}")
	public Resource<LogicalGroupInfo> getLogicalGroup(@PathVariable("id") Integer id) {
		return LogicalGroupResourceAssembler.toResource(getLogicalGroupService.get(id));
	}

	@GetMapping("/groups/{id}/power")
	public ResponseEntity<?> getPower(@PathVariable("id") Integer id,
			@RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
			@RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
			@RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
			@RequestParam(value = "granularity", required = false) String granularity,
			@RequestParam(value = "page", required = false) Integer page,
			@RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {
		// latest defaults to true, so a plain request returns the latest power reading and ignores
		// the range, granularity and paging values; for example, latest=false with a startDateTime
		// switches to getPowerData, and any omitted filters are passed as null.
		Object ret = latest ? getMeasurementDataService.getLatestPower(id, EntityType.LOGICAL_GROUP)
				: getMeasurementDataService.getPowerData(id, startDateTime, endDateTime, granularity, page,
						itemsPerPage, EntityType.LOGICAL_GROUP);
		return ResponseEntity.ok(ret);
	}

	@GetMapping("/groups/{id}/thermal")
	public ResponseEntity<?> getThermal(@PathVariable("id") Integer id,
			@RequestParam(value = "latest", required = false, defaultValue = "true") Boolean latest,
			@RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
			@RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
			@RequestParam(value = "granularity", required = false) String granularity,
			@RequestParam(value = "page", required = false) Integer page,
			@RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage) {
		// Same branching as getPower, using the thermal calls of the measurement service.
		Object ret = latest ? getMeasurementDataService.getLatestThermal(id, EntityType.LOGICAL_GROUP)
				: getMeasurementDataService.getThermalData(id, startDateTime, endDateTime, granularity, page,
						itemsPerPage, EntityType.LOGICAL_GROUP);
		return ResponseEntity.ok(ret);
	}

	@GetMapping("/groups/{id}/health")
	public ResponseEntity<?> getHealthData(@PathVariable("id") Integer id) {
		// Health data comes from the group health service with the logical group type.
		return ResponseEntity.ok(getGroupHealthDataService.getHealthData(id, EntityType.LOGICAL_GROUP));
	}

	@PostMapping("/groups/{id}/devices")
	@Admin
	public ResponseEntity<?> addDevice(@PathVariable("id") Integer id, @RequestBody IdInfo deviceId)
			throws URISyntaxException {

		// The body is an IdInfo naming the device; on success the response is 204 with no body.
		addLogicalGroupService.addDevice(id, deviceId);
		return ResponseEntity.noContent().build();
	}

	@DeleteMapping("/groups/{id}/devices/{deviceId}")
	@Admin
	public ResponseEntity<?> deleteDevice(@PathVariable("id") Integer id, @PathVariable("deviceId") Integer deviceId) {

		// Device removal goes through the update service, while device addition goes through the
		// add service.
		updateLogicalGroupService.deleteDevice(id, deviceId);
		return ResponseEntity.noContent().build();
	}

	@GetMapping("/groups/{id}/devices")
	public Resources<Resource<DeviceInfo>> getAllDevice(@PathVariable("id") Integer id) throws URISyntaxException {
		// Member devices are wrapped with the device assembler, so their links point to device
		// resources rather than to this group.
		List<Resource<DeviceInfo>> deviceList = getLogicalGroupService.getAllDevices(id).stream()
				.map(deviceResourceAssembler::toResource).collect(Collectors.toList());

		// The add link records addDevice on a proxy with this group's id and a null body, which is
		// never sent.
		return new Resources<>(deviceList, ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(LogicalGroupController.class).getAllDevice(id)).withSelfRel(),
				ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(LogicalGroupController.class).addDevice(id, null)).withRel("add"));

	}

	@GetMapping("/groups/{id}/inventory")
	public ResponseEntity<?> getGroupInventoryData(@PathVariable("id") Integer id) {
		// Inventory comes from the group inventory service with the logical group type.
		return ResponseEntity.ok(getGroupInventoryDataService.getInventoryData(id, EntityType.LOGICAL_GROUP));
	}

	@GetMapping("/groups/{id}/carbonEmission")
	public ResponseEntity<?> getCarbonEmission(@PathVariable("id") Integer id) {
		// validateType runs before the service, and getCarbonEmissionData takes no entity type, so
		// this call is where the logical group type is applied.
		GroupUtil.validateType(id, EntityType.LOGICAL_GROUP);
		return ResponseEntity.ok(getCarbonEmissionService.getCarbonEmissionData(id));
	}

	@GetMapping("/groups/{id}/carbonEmissionProjection")
	public ResponseEntity<?> getCarbonEmissionProjection(@PathVariable("id") Integer id) {
		GroupUtil.validateType(id, EntityType.LOGICAL_GROUP);
		// Same type check as above before the projection is fetched.
		return ResponseEntity.ok(getCarbonEmissionService.getCarbonEmissionPrediction(id));
	}

	@GetMapping("/groups/{id}/annualRenewableEnergyRatio")
	public ResponseEntity<?> getAnnualRenewableEnergyRatio(@PathVariable("id") Integer id) {
		// The renewable energy service also takes only the id, so the type is applied here first.
		GroupUtil.validateType(id, EntityType.LOGICAL_GROUP);
		return ResponseEntity.ok(getRenewableEnergyService.getAnnualRenewableEnergyRatio(id));
	}

}
