/*
 * Serves the REST endpoints for event handler URLs and historical events, handing each request to
 * an injected service. Handler records pass through EventHandlerResourceAssembler on the way out
 * so they carry hypermedia links. The create response builds its Location header from the self
 * link that assembler attaches. The write endpoints carry the Admin annotation and the reads do
 * not. Historical event queries skip the assembler and return the service result unchanged.
 */
package com.intel.console.rest.controller;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.HandlerURL;
import com.intel.console.rest.service.event.AddEventHandlerService;
import com.intel.console.rest.service.event.DeleteEventHandlerService;
import com.intel.console.rest.service.event.EventHandlerResourceAssembler;
import com.intel.console.rest.service.event.GetEventHandlerService;
import com.intel.console.rest.service.event.GetHistoricalEventService;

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
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class EventController extends BaseController {

	@Autowired
	private AddEventHandlerService addEventHandlerService;

	@Autowired
	private DeleteEventHandlerService deleteEventHandlerService;

	@Autowired
	private GetEventHandlerService getEventHandlerService;

	/**
	 * Every handler returned by a read or create endpoint goes through this assembler, and the
	 * create endpoint depends on it adding a self link.
	 */
	@Autowired
	private EventHandlerResourceAssembler eventHandlerResourceAssembler;
	
	@Autowired
	private GetHistoricalEventService getHistoricalEventService;

	@GetMapping("/event/eventHandlers")
	public Resources<Resource<HandlerURL>> getAllHandlerURLs() throws URISyntaxException {
		// Each handler is wrapped on its own, so every entry carries its own links; an empty
		// service list still yields a collection with the self and add links.
		List<Resource<HandlerURL>> handlerURLList = getEventHandlerService.getAllEventHandler().stream()
				.map(eventHandlerResourceAssembler::toResource).collect(Collectors.toList());
		// methodOn records the call on a proxy rather than running it, so null can stand in for
		// the body; because addHandlerURL declares URISyntaxException, this method must declare it
		// as well.
		return new Resources<>(handlerURLList,
				ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(EventController.class).getAllHandlerURLs()).withSelfRel(),
				ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(EventController.class).addHandlerURL(null)).withRel("add"));
	}

	@GetMapping("/event/eventHandlers/{eventHandlerId}")
	public Resource<HandlerURL> getHandlerURL(@PathVariable("eventHandlerId") Integer eventHandlerId) {
		return eventHandlerResourceAssembler.toResource(getEventHandlerService.getEventHandler(eventHandlerId));
	}

	@PostMapping("/event/eventHandlers")
	@Admin
	public ResponseEntity<?> addHandlerURL(@RequestBody HandlerURL handlerURL) throws URISyntaxException {
		// sanitizeObj from BaseController is applied to the body before it is handed to the add
		// service.
		sanitizeObj(handlerURL);
		Resource<HandlerURL> resource = eventHandlerResourceAssembler
				.toResource(addEventHandlerService.addEventHandler(handlerURL));
		// getId returns the resource's self link, and expanding it with no arguments yields the
		// href used as the 201 Location header; without a self link, getId returns null and this
		// line throws.
		return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
	}

	@DeleteMapping("/event/eventHandlers/{eventHandlerId}")
	@Admin
	public ResponseEntity<?> deleteHandlerURL(@PathVariable("eventHandlerId") Integer eventHandlerId) {
		deleteEventHandlerService.deleteEventHandler(eventHandlerId);
		// Sends 204 with no body only after the delete service returns normally.
		return ResponseEntity.noContent().build();
	}

	@GetMapping("/event/historicalEvents")
	public ResponseEntity<?> getHistoricalEvents(@RequestParam(value = "entityId", required = false) Integer entityId,
			@RequestParam(value = "severity", required = false) String severity,
			@RequestParam(value = "startDateTime", required = true) OffsetDateTime startDateTime,
			@RequestParam(value = "endDateTime", required = false) OffsetDateTime endDateTime,
			@RequestParam(value = "page", required = false) Integer page,
			@RequestParam(value = "itemsPerPage", required = false) Integer itemsPerPage,
			@RequestParam(value = "sortField", required = false) String sortField,
			@RequestParam(value = "sortOrder", required = false) String sortOrder) {

		// Only startDateTime is required; every other filter, paging and sort value reaches the
		// service as null when omitted, and whatever object the service returns becomes the 200
		// body.
		return ResponseEntity.ok(getHistoricalEventService.getHistoricalEvents(entityId, severity, startDateTime,
				endDateTime, page, itemsPerPage, sortField, sortOrder));
	}
}
