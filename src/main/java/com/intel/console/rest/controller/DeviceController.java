/*
 * Serves the device endpoints under /devices as Spring REST handlers, each passing its work to one
 * injected service and turning the result into an HTTP response. Write handlers run the request
 * body through the inherited sanitizeObj first, copy ids from the path onto the body, call the
 * write service, then read the entity back and wrap it with an assembler. Clients therefore get
 * the stored state plus links rather than an echo of what they sent. Read handlers either return
 * the service result as is or wrap lists in Resources with a self link built through methodOn. The
 * current user for add and update is taken from the injected request.
 */
package com.intel.console.rest.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.ControlAction;
import com.intel.console.rest.model.DeviceInfo;
import com.intel.console.rest.model.ExternalHealthData;
import com.intel.console.rest.model.OutletOnPDU;
import com.intel.console.rest.model.SSDSmartData;
import com.intel.console.rest.service.DeleteEntityService;
import com.intel.console.rest.service.GetCarbonEmissionService;
import com.intel.console.rest.service.GetMeasurementDataService;
import com.intel.console.rest.service.GetSSDDataService;
import com.intel.console.rest.service.device.AddDeviceService;
import com.intel.console.rest.service.device.ControlDeviceService;
import com.intel.console.rest.service.device.DeviceResourceAssembler;
import com.intel.console.rest.service.device.DeviceUtil;
import com.intel.console.rest.service.device.GetDeviceHealthDataService;
import com.intel.console.rest.service.device.GetDeviceInventoryService;
import com.intel.console.rest.service.device.GetDeviceService;
import com.intel.console.rest.service.device.GetOutletOnPDUService;
import com.intel.console.rest.service.device.GetRealTimeComponentFaultsService;
import com.intel.console.rest.service.device.GetRealTimeHealthDataService;
import com.intel.console.rest.service.device.GetRealTimePDUDataService;
import com.intel.console.rest.service.device.GetRealTimeSNMPWalkDataService;
import com.intel.console.rest.service.device.GetRealTimeSensorDataService;
import com.intel.console.rest.service.device.GetRealTimeUPSDataService;
import com.intel.console.rest.service.device.OutletOnPDUResourceAssembler;
import com.intel.console.rest.service.device.PushDeviceHealthDataService;
import com.intel.console.rest.service.device.UpdateDeviceService;
import com.intel.console.rest.service.device.UpdateOutletOnPDUService;
import com.intel.console.rest.service.user.UserUtil;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.RealTimePduData;
import com.intel.dcm.api.helpers.RealTimeUpsData;
import com.intel.dcm.api.helpers.SnmpVariable;
import com.intel.dcm.intf.plugin.helpers.ComponentFault;
import com.intel.dcm.intf.plugin.helpers.GenericSensorData;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.util.Arrays;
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
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DeviceController extends BaseController {
    @Autowired
    private AddDeviceService addDeviceService;

    @Autowired
    private GetDeviceService getDeviceService;

    @Autowired
    private DeleteEntityService deleteEntityService;

    @Autowired
    private UpdateDeviceService updateDeviceService;

    @Autowired
    private GetMeasurementDataService getMeasurementDataService;

    @Autowired
    private DeviceResourceAssembler deviceResourceAssembler;

    @Autowired
    private GetDeviceHealthDataService getDeviceHealthDataService;

    @Autowired
    private GetDeviceInventoryService getDeviceInventoryService;

    @Autowired
    private GetSSDDataService getSSDDataService;

    @Autowired
    private GetRealTimeSNMPWalkDataService getRealTimeSNMPWalkDataServce;

    @Autowired
    private GetRealTimeSensorDataService getRealTimeSensorDataService;

    @Autowired
    private GetRealTimeUPSDataService getRealTimeUPSDataService;

    @Autowired
    private GetRealTimePDUDataService getRealTimePDUDataService;

    @Autowired
    private GetRealTimeHealthDataService getRealTimeHealthDataService;

    @Autowired
    private GetRealTimeComponentFaultsService getRealTimeComponentFaultsService;

    @Autowired
    private GetOutletOnPDUService getOutletOnPDUService;

    @Autowired
    private UpdateOutletOnPDUService updateOutletOnPDUService;

    @Autowired
    private ControlDeviceService controlDeviceService;

    @Autowired
    private OutletOnPDUResourceAssembler outletOnPDUResourceAssembler;

    @Autowired
    private PushDeviceHealthDataService pushDeviceHealthDataService;

    /**
     * Spring injects a request-scoped proxy here, so this singleton controller still sees the
     * request being handled on the current thread when it asks UserUtil for the user.
     */
    @Autowired
    private HttpServletRequest request;

    @Autowired
    private GetCarbonEmissionService getCarbonEmissionService;

    @PostMapping("/devices")
    @Admin
    public ResponseEntity<?> addDevice(@RequestBody DeviceInfo deviceData) throws URISyntaxException {
        // The body is sanitized before the add service sees it, so the stored device is built from
        // the processed values.
        sanitizeObj(deviceData);
        int deviceId = addDeviceService.add(UserUtil.getCurrentUser(request), deviceData);

        // The device is read back by the new id instead of echoing deviceData, so fields the add
        // service or store fills in show up in the response.
        Resource<DeviceInfo> resource = deviceResourceAssembler.toResource(getDeviceService.get(deviceId));

        // resource.getId() is the self link put on by the assembler; expanding it fills any
        // template variables, and the resulting href becomes the Location header of the 201
        // response.
        return ResponseEntity
            .created(new URI(resource.getId().expand().getHref()))
            .body(resource);
    }

    @DeleteMapping("/devices/{id}")
    @Admin
    public ResponseEntity<?> deleteDevice(@PathVariable("id") Integer id) {
        deleteEntityService.deleteDevice(id);
        return ResponseEntity.noContent().build();
    }

    @PutMapping("/devices/{id}")
    @Admin
    public ResponseEntity<?> updateDevice(@PathVariable("id") Integer id, @RequestBody DeviceInfo deviceData) throws URISyntaxException {
        //input validation
        sanitizeObj(deviceData);

        // The id from the path overwrites any id in the body, so a client cannot update a
        // different device than the URL names.
        deviceData.setId(id);
        // Runs after sanitizeObj and setId, so the service gets the processed body with the path
        // id.
        updateDeviceService.update(UserUtil.getCurrentUser(request), deviceData);

        //build response
        Resource<DeviceInfo> resource = deviceResourceAssembler.toResource(getDeviceService.get(deviceData.getId()));

        // Like addDevice, this answers 201 Created with the re-read device and its self link as
        // Location, not 200.
        return ResponseEntity
            .created(new URI(resource.getId().expand().getHref()))
            .body(resource);
    }

    /**
     * An absent parentId comes in as -1 rather than null; the other filters stay null when not
     * given, and all are passed through unchanged to getAll.
     */
    @GetMapping("/devices")
    public Resources<Resource<DeviceInfo>> getAllDevice(
        @RequestParam(value = "parentId", required = false, defaultValue = "-1") Integer parentId,
        @RequestParam(value = "name", required = false) String name,
        @RequestParam(value = "model", required = false) String model,
        @RequestParam(value = "description", required = false) String description,
        @RequestParam(value = "serialNumber", required = false) String serialNumber,
        @RequestParam(value = "powerStatus", required = false) String powerStatus,
        @RequestParam(value = "monitoringStatus", required = false) String monitoringStatus,
        @RequestParam(value = "healthStatus", required = false) String healthStatus
    ) throws URISyntaxException {
        List<Resource<DeviceInfo>> DeviceList = getDeviceService.
            getAll(parentId, name, model, description, serialNumber, powerStatus, monitoringStatus, healthStatus).stream()
            .map(deviceResourceAssembler::toResource)
            .collect(Collectors.toList());

        // methodOn records the call on a proxy without running the handler, so addDevice(null)
        // only yields the URL for the add link. The self link repeats every filter so it points
        // back at this same filtered list.
        return new Resources<>(DeviceList,
            linkTo(methodOn(DeviceController.class).getAllDevice(parentId, name, model, description, serialNumber, powerStatus, monitoringStatus, healthStatus)).withSelfRel(),
            linkTo(methodOn(DeviceController.class).addDevice(null)).withRel("add")
        );
    }

    @GetMapping("/devices/{id}")
    public Resource<DeviceInfo> getDevice(@PathVariable("id") Integer id){
        return deviceResourceAssembler.toResource(getDeviceService.get(id));
    }

    @GetMapping("/devices/{id}/power")
    public ResponseEntity<?> getPower(@PathVariable("id") Integer id,
                                      @RequestParam(value="latest",required = false, defaultValue = "true") Boolean latest,
                                      @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
                                      @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
                                      @RequestParam(value = "granularity", required = false) String granularity,
                                      @RequestParam(value = "page", required = false) Integer page,
                                      @RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage){
        // latest defaults to true, so the time range, granularity and paging parameters only take
        // effect when the caller sends latest=false; in that case any of them may still be null
        // when omitted.
        Object ret = latest ? getMeasurementDataService.getLatestPower(id, null) :
            getMeasurementDataService.getPowerData(id, startDateTime, endDateTime, granularity, page, itemsPerPage, null);
        return ResponseEntity.ok(ret);
    }

    @GetMapping("/devices/{id}/thermal")
    public ResponseEntity<?> getThermal(@PathVariable("id") Integer id,
                                      @RequestParam(value ="latest", required = false, defaultValue = "true") Boolean latest,
                                      @RequestParam(value = "startDateTime", required = false) OffsetDateTime startDateTime,
                                      @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
                                      @RequestParam(value = "granularity", required = false) String granularity,
                                      @RequestParam(value = "page", required = false) Integer page,
                                      @RequestParam(value = "itemsPerPage",required = false) Integer itemsPerPage){
        // Same branching as getPower: with latest left at its default true, only the latest
        // thermal reading is fetched and the range and paging parameters are ignored.
        Object ret = latest ? getMeasurementDataService.getLatestThermal(id, null) :
            getMeasurementDataService.getThermalData(id, startDateTime, endDateTime, granularity, page, itemsPerPage, null);
        return ResponseEntity.ok(ret) ;
    }

    @GetMapping("/devices/{id}/health")
    public ResponseEntity<?> getHealthData(@PathVariable("id") Integer id) {
        // The service result goes out as the 200 body with no links and no wrapping.
        return ResponseEntity.ok(getDeviceHealthDataService.getHealthData(id));
    }

    @PostMapping("/devices/{id}/health")
    @Admin
    public ResponseEntity<?> pushHealthData(@PathVariable("id") Integer id, @RequestBody ExternalHealthData healthData) {
        pushDeviceHealthDataService.pushHealthData(id,healthData);
        // Answers 200 with an empty body; the pushed data is not echoed back.
        return ResponseEntity.ok(null);
    }

    @GetMapping("/devices/{id}/inventory")
    public ResponseEntity<?> getDeviceInventoryData(@PathVariable("id") Integer id) {
        return ResponseEntity.ok(getDeviceInventoryService.getDeviceInventoryData(id));
    }

    @GetMapping("/devices/{id}/SSDSmartData")
    public Resources<?> getSSDSmartData(@PathVariable("id") Integer id) {
        // The list goes out inside Resources with only a self link; an empty list still yields 200
        // with an empty collection.
        List<SSDSmartData> ssdSmartDataList = getSSDDataService.getSSDSmartData(id);
        return new Resources<>(ssdSmartDataList,
            linkTo(methodOn(DeviceController.class).getSSDSmartData(id)).withSelfRel()
        );
    }

    @GetMapping("/devices/{id}/realTimeSNMPWalkData")
    public Resources<?> getRealTimeSNMPWalkData(@PathVariable("id") Integer id, @RequestParam(value="oid", required=true) String oid){
        List<SnmpVariable> snmpVariables = getRealTimeSNMPWalkDataServce.getRealTimeSNMPWalkData(id, oid);
        return new Resources<>(snmpVariables,
                linkTo(methodOn(DeviceController.class).getRealTimeSNMPWalkData(id,oid)).withSelfRel()
        );
    }

    @GetMapping("/devices/{id}/realTimeSensorData")
    public Resources<?> getRealTimeSensorData(@PathVariable("id") Integer id){
        List<GenericSensorData> genericSensorDatas = getRealTimeSensorDataService.getRealTimeSensorData(id);
        return new Resources<>(genericSensorDatas,
                linkTo(methodOn(DeviceController.class).getRealTimeSensorData(id)).withSelfRel()
        );
    }

    @GetMapping("/devices/{id}/realTimeUPSData")
    public Resources<?> getRealTimeUPSData(@PathVariable("id")  Integer id){
        RealTimeUpsData realTimeUpsData = getRealTimeUPSDataService.getRealTimeUPSData(id);

        // The single UPS result is wrapped in a one-element list so the response has the same
        // collection shape as the other real-time endpoints. A null result would give a list
        // holding one null.
        return new Resources<>(Arrays.asList(realTimeUpsData),
                linkTo(methodOn(DeviceController.class).getRealTimeUPSData(id)).withSelfRel()
        );
    }

    @GetMapping("/devices/{id}/realTimePDUData")
    public Resources<?> getRealTimePDUData(@PathVariable("id") Integer id){
        RealTimePduData realTimePduData = getRealTimePDUDataService.getRealTimePDUData(id);

        // Same one-element wrapping as the UPS endpoint, so clients read PDU data as a collection
        // too.
        return new Resources<>(Arrays.asList(realTimePduData),
                linkTo(methodOn(DeviceController.class).getRealTimePDUData(id)).withSelfRel()
        );
    }


    @GetMapping("/devices/{id}/realTimeHealthData")
    public Resources<?> getRealTimeHealthData(@PathVariable("id") Integer id){
        // The service method is spelled getRealtimeHealthData, with a lowercase t, unlike this
        // handler.
        List<HealthRawData> healthRawDatas = getRealTimeHealthDataService.getRealtimeHealthData(id);

        return new Resources<>(healthRawDatas,
                linkTo(methodOn(DeviceController.class).getRealTimeHealthData(id)).withSelfRel()
        );
    }

    @GetMapping("/devices/{id}/realTimeComponentFaults")
    public Resources<?> getRealTimeComponentFaults(@PathVariable("id") Integer id){
        List<ComponentFault> componentFaults = getRealTimeComponentFaultsService.getRealTimeComponentFaults(id);

        return new Resources<>(componentFaults,
                linkTo(methodOn(DeviceController.class).getRealTimeComponentFaults(id)).withSelfRel()
        );
    }

    //get all outlet on PDU
    @GetMapping("/devices/{id}/outlets")
    public Resources<Resource<OutletOnPDU>> getAllOutletOnPDU(@PathVariable("id") Integer id) throws URISyntaxException {
        // Each outlet on the device is run through the outlet assembler, so every entry carries
        // its own links inside the collection.
        List<Resource<OutletOnPDU>> OutletOnPDUList = getOutletOnPDUService.getAllOutletOnPDUService(id).stream()
            .map(outletOnPDUResourceAssembler::toResource)
            .collect(Collectors.toList());

        return new Resources<>(OutletOnPDUList,
            linkTo(methodOn(DeviceController.class).getAllOutletOnPDU(id)).withSelfRel());
    }

    @GetMapping("/devices/{id}/outlets/{outletId}")
    public Resource<OutletOnPDU> getOutletOnPDU(@PathVariable("id") Integer id, @PathVariable("outletId") Integer outletId){
        // The device id and outlet id together pick the outlet; both come from the path.
        return outletOnPDUResourceAssembler.toResource(getOutletOnPDUService.getOutletOnPDUServer(id,outletId));
    }

    //update outlet on PDU
    @PutMapping("/devices/{id}/outlets/{outletId}")
    @Admin
    public ResponseEntity<?> updateOutletOnPDU(@PathVariable("id") Integer id, @PathVariable("outletId") Integer outletId, @RequestBody OutletOnPDU outletOnPDU) throws URISyntaxException {
        // Sanitizing runs before the path ids are set, so pduId and outletId always end up as the
        // values from the URL whatever the body held.
        sanitizeObj(outletOnPDU);
        outletOnPDU.setPduId(id);
        outletOnPDU.setOutletId(outletId);
        // After the update the outlet is read back by the same two path ids to build the response
        // from the stored state.
        updateOutletOnPDUService.updateOutletOnPDUService(outletOnPDU);

        //build response
        Resource<OutletOnPDU> resource = outletOnPDUResourceAssembler.toResource(getOutletOnPDUService.getOutletOnPDUServer(id, outletId));

        // Like the device update, this answers 201 Created with the outlet's self link as
        // Location.
        return ResponseEntity
            .created(new URI(resource.getId().expand().getHref()))
            .body(resource);
    }

    @PostMapping("/devices/{id}/control")
    @Admin
    public ResponseEntity<?> controlDevice(@PathVariable("id") Integer id, @RequestBody ControlAction action) throws URISyntaxException {
        sanitizeObj(action);

        // The action is handed to the service with the path id; the body is sanitized before this
        // call.
        controlDeviceService.controlDevice(id, action);

        // Answers 202 Accepted with the device as read right after the control call returns.
        return ResponseEntity
                .accepted()
                .body(deviceResourceAssembler.toResource(getDeviceService.get(id)));
    }

    @GetMapping("/devices/{id}/carbonEmission")
    public ResponseEntity<?> getCarbonEmission(@PathVariable("id") Integer id){
        // This is the only handler in this controller that runs the device check itself before
        // calling its service.
        DeviceUtil.validateIsDevice(id);
        return ResponseEntity.ok(getCarbonEmissionService.getCarbonEmissionData(id));
    }

}
