/*
 * Exposes the console's configuration REST endpoints under /configuration: miscellaneous settings,
 * predefined events, EPR rooms, custom attributes, SiAAS settings and telemetry exports. Each
 * handler hands its work to one injected service and shapes the HTTP reply. Reads of plain lists
 * are wrapped in a map under a single "content" key. EPR rooms and custom attributes go through
 * resource assemblers and come back as HATEOAS resources with links. Write handlers are marked
 * @Admin and pass the request body to sanitizeObj before any service sees it.
 */
package com.intel.console.rest.controller;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.CustomAttribute;
import com.intel.console.rest.model.EPRRoomInfo;
import com.intel.console.rest.model.MiscConfigInfo;
import com.intel.console.rest.model.PredefinedEventInfo;
import com.intel.console.rest.model.SiAASConfig;
import com.intel.console.rest.service.config.AddCustomAttributeService;
import com.intel.console.rest.service.config.AddEPRRoomService;
import com.intel.console.rest.service.config.CustomAttributeResourceAssembler;
import com.intel.console.rest.service.config.DeleteCustomAttributeService;
import com.intel.console.rest.service.config.DeleteEPRRoomService;
import com.intel.console.rest.service.config.EPRRoomResourceAssembler;
import com.intel.console.rest.service.config.ExportService;
import com.intel.console.rest.service.config.GetAllEPRRoomService;
import com.intel.console.rest.service.config.GetCustomAttributeService;
import com.intel.console.rest.service.config.GetMiscConfigService;
import com.intel.console.rest.service.config.GetPredefinedEventService;
import com.intel.console.rest.service.config.UpdateCustomAttributeService;
import com.intel.console.rest.service.config.UpdateMiscConfigService;
import com.intel.console.rest.service.config.UpdatePredefinedEventService;
import com.intel.console.rest.service.user.UserUtil;
import com.intel.console.server.bean.setting.UserInfo;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resource;
import org.springframework.hateoas.Resources;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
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
public class ConfigController extends BaseController {
    @Autowired
    private GetMiscConfigService getMiscConfigService;
    @Autowired
    private UpdateMiscConfigService updateMiscConfigService;
    @Autowired
    private GetPredefinedEventService getPredefinedEventService;
    @Autowired
    private UpdatePredefinedEventService updatePredefinedEventService;
    @Autowired
    private GetAllEPRRoomService getAllEPRRoomService;
    @Autowired
    private AddEPRRoomService addEPRRoomService;
    /**
     * The field has the same name as its type, and in expressions such as
     * EPRRoomResourceAssembler::toResource Java resolves that name to this field, so the injected
     * instance is the one that gets called.
     */
    @Autowired
    private EPRRoomResourceAssembler EPRRoomResourceAssembler;
    @Autowired
    private DeleteEPRRoomService deleteEPRRoomService;
    @Autowired
    private ExportService exportService;
    @Autowired
    private AddCustomAttributeService addCustomAttributeService;
    @Autowired
    private UpdateCustomAttributeService updateCustomAttributeService;
    @Autowired
    private DeleteCustomAttributeService deleteCustomAttributeService;
    @Autowired
    private CustomAttributeResourceAssembler customAttributeResourceAssembler;
    /**
     * Spring injects a proxy here that resolves to the request being handled on the current
     * thread, so this one field works across concurrent calls; updateSiAASConfig uses it to find
     * the calling user.
     */
    @Autowired
    private HttpServletRequest request;

    @GetMapping("/configuration/misc")
    public ResponseEntity<?> getMiscConfig(@RequestParam(value = "name", required = false) String name) {
        // With no name parameter the whole list is returned wrapped as {"content": [...]}; with a
        // name the single entry from getOne is returned unwrapped, so clients get a different JSON
        // shape depending on the parameter.
        if (name == null) {
            List<MiscConfigInfo> miscConfigInfoList = getMiscConfigService.getAll();
            HashMap<String, Object> ret = new LinkedHashMap<String, Object>();
            ret.put("content", miscConfigInfoList);
            return ResponseEntity.ok(ret);
        } else {
            return ResponseEntity.ok(getMiscConfigService.getOne(name));
        }

    }

    @Admin
    @PutMapping("/configuration/misc")
    public ResponseEntity<?> updateMiscConfig(@RequestBody MiscConfigInfo miscConfigInfo) throws URISyntaxException {
        // Sanitizing comes first so that the update service only receives the processed object.
        sanitizeObj(miscConfigInfo);

        updateMiscConfigService.update(miscConfigInfo);

        // The reply echoes the request object after sanitizing; it is not read back from the
        // service.
        return ResponseEntity.ok(miscConfigInfo);
    }

    @GetMapping("/configuration/predefinedEvents")
    public ResponseEntity<?> getAllPredefinedEvent() {
        List<PredefinedEventInfo> PredefinedEventInfoList = getPredefinedEventService.getAll();

        // A map with the single key "content" gives the list the same envelope that getMiscConfig
        // uses for its list case.
        HashMap<String, Object> ret = new LinkedHashMap<String, Object>();
        ret.put("content", PredefinedEventInfoList);

        return ResponseEntity.ok(ret);
    }

    @Admin
    @PutMapping("/configuration/predefinedEvents")
    public ResponseEntity<?> updatePredefinedEvent(@RequestBody PredefinedEventInfo predefinedEventInfo) throws URISyntaxException {
        sanitizeObj(predefinedEventInfo);

        updatePredefinedEventService.update(predefinedEventInfo);

        return ResponseEntity.ok(predefinedEventInfo);
    }

    @GetMapping("/configuration/EPRRooms")
    public Resources<Resource<EPRRoomInfo>> getAllEPRRoom() throws URISyntaxException {
        List<Resource<EPRRoomInfo>> EPRRoomInfoList = getAllEPRRoomService.getAll().stream()
                .map(EPRRoomResourceAssembler::toResource)
                .collect(Collectors.toList());

        // methodOn records the call only to build a URL, so passing null to addEPRRoom here just
        // produces the "add" link next to the self link and runs neither method.
        return new Resources<>(EPRRoomInfoList,
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ConfigController.class).getAllEPRRoom()).withSelfRel(),
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ConfigController.class).addEPRRoom(null)).withRel("add"));
    }

    @GetMapping("/configuration/EPRRooms/{roomid}")
    public Resource<EPRRoomInfo> getEPRRoom(@PathVariable("roomid") Integer roomid) {
        // The room id from the path goes straight to the service, so an unknown id is handled
        // entirely by the service.
        return EPRRoomResourceAssembler.toResource(getAllEPRRoomService.get(roomid));
    }

    @Admin
    @PostMapping("/configuration/EPRRooms")
    public ResponseEntity<?> addEPRRoom(@RequestBody EPRRoomInfo eprRoomInfo) throws URISyntaxException {
        sanitizeObj(eprRoomInfo);

        // The assembler builds the resource from the object the service returns, not the request
        // body, so its self link reflects whatever id the service assigned.
        Resource<EPRRoomInfo> resource = EPRRoomResourceAssembler.toResource(addEPRRoomService.add(eprRoomInfo));
        // The self link is expanded with no arguments and its href becomes the Location header of
        // the 201 Created response.
        return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
    }

    @Admin
    @DeleteMapping("/configuration/EPRRooms/{roomid}")
    public ResponseEntity<?> deleteEPRRoom(@PathVariable("roomid") Integer roomid) {
        deleteEPRRoomService.delete(roomid);
        // A successful delete answers 204 with no body.
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/configuration/cpuTelemetry")
    public ResponseEntity<?> exportPCCData(
            @RequestParam(value = "startDateTime", required = true) OffsetDateTime startDateTime,
            @RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
            @RequestParam(value = "hasCapability", required = false, defaultValue = "true") Boolean hasCapability,
            HttpServletRequest request) {
        // endDateTime may be null because it is optional, and hasCapability is true when the
        // parameter is omitted; both go to the export service as they are.
        String pccData = exportService.exportPCCData(startDateTime, endDateTime, hasCapability);

        // The CSV text is sent as an attachment, so browsers offer a file download instead of
        // showing the data inline.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("text/csv; charset=UTF-8"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=IntelPCCTelemetryData.csv")
                .body(pccData);
    }

    @GetMapping("/configuration/SiAASConfig")
    public ResponseEntity<?> getSiAASConfig() {
        return ResponseEntity.ok(exportService.getSiAASConfig());
    }

    @Admin
    @PutMapping("/configuration/SiAASConfig")
    public ResponseEntity<?> updateSiAASConfig(@RequestBody SiAASConfig siAASConfig) throws URISyntaxException {
        sanitizeObj(siAASConfig);

        // The current user is taken from the injected request proxy and passed along so the
        // service can associate the change with that user.
        UserInfo user = UserUtil.getCurrentUser(request);
        exportService.updateSiAASConfig(siAASConfig, user);

        // Unlike the other update handlers, this reply re-reads the configuration from the service
        // instead of echoing the request body.
        return ResponseEntity.ok(exportService.getSiAASConfig());
    }

    @GetMapping("/configuration/SiAASTelemetry")
    public ResponseEntity<?> exportPCCSiAASData() {
        String pccData = exportService.exportPCCSiAASData();

        // Same download pattern as exportPCCData, but the body is sent with a text/json type and a
        // .json file name.
        return ResponseEntity.ok()
                .contentType(MediaType.parseMediaType("text/json; charset=UTF-8"))
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=IntelPCCTelemetryData.json")
                .body(pccData);
    }

    @GetMapping("/configuration/customAttributes")
    public Resources<Resource<CustomAttribute>> getAllCustomAttribute() throws URISyntaxException {
        // getAllCustomAttribute is called as a static method of the service class, not through an
        // injected instance; the links are built the same way as in getAllEPRRoom.
        List<Resource<CustomAttribute>> customAttributeList = GetCustomAttributeService.getAllCustomAttribute().stream()
                .map(customAttributeResourceAssembler::toResource)
                .collect(Collectors.toList());

        return new Resources<>(customAttributeList,
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ConfigController.class).getAllCustomAttribute()).withSelfRel(),
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ConfigController.class).addCustomAttribute(null)).withRel("add"));
    }

    @GetMapping("/configuration/customAttributes/{attributeId}")
    public Resource<CustomAttribute> getCustomAttribute(@PathVariable("attributeId") Integer attributeId) {
        // Also a static call on the service class; the result is then wrapped by the injected
        // assembler.
        CustomAttribute attribute = GetCustomAttributeService.getCustomAttribute(attributeId);

        return customAttributeResourceAssembler.toResource(attribute);
    }

    @Admin
    @PostMapping("/configuration/customAttributes")
    public ResponseEntity<?> addCustomAttribute(@RequestBody CustomAttribute customAttribute) throws URISyntaxException {
        sanitizeObj(customAttribute);
        // As with EPR rooms, the resource and its Location come from the object the service
        // returns.
        Resource<CustomAttribute> resource = customAttributeResourceAssembler.toResource(addCustomAttributeService.addCustomAttribute(customAttribute));
        return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
    }

    @Admin
    @PutMapping("/configuration/customAttributes/{attributeId}")
    public ResponseEntity<?> updateCustomAttribute(@PathVariable("attributeId") Integer attributeId,
                                                   @RequestBody CustomAttribute customAttribute) throws URISyntaxException {
        sanitizeObj(customAttribute);
        // The id in the path overwrites any id in the body, so the path always chooses which
        // attribute is updated, e.g. PUT /configuration/customAttributes/7 with an id of 3 in the
        // body updates 7.
        customAttribute.setId(attributeId);
        Resource<CustomAttribute> resource = customAttributeResourceAssembler.toResource(updateCustomAttributeService.updateCustomAttribute(customAttribute));
        // This update also answers 201 Created with a Location header from the resource's self
        // link, the same way addCustomAttribute does.
        return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
    }

    @Admin
    @DeleteMapping("/configuration/customAttributes/{attributeId}")
    public ResponseEntity<?> deleteCustomAttribute(@PathVariable("attributeId") Integer attributeId) {
        // Deletion is delegated entirely to the service, and the reply is an empty 204.
        deleteCustomAttributeService.deleteCustomAttribute(attributeId);
        return ResponseEntity.noContent().build();
    }
}
