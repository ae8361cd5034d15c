/*
 * Serves the REST endpoints for event notifications, with full create, read, update and delete.
 * Every returned notification is wrapped by NotificationResourceAssembler so it carries links. The
 * create and update endpoints both respond with the stored record and a Location header taken from
 * its self link. The write endpoints carry the Admin annotation.
 */
package com.intel.console.rest.controller;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.NotificationInfo;
import com.intel.console.rest.service.notification.AddNotificationService;
import com.intel.console.rest.service.notification.DeleteNotificationService;
import com.intel.console.rest.service.notification.GetNotificationService;
import com.intel.console.rest.service.notification.NotificationResourceAssembler;
import com.intel.console.rest.service.notification.UpdateNotificationService;

import java.net.URI;
import java.net.URISyntaxException;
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
public class NotificationController extends BaseController {

	@Autowired
	private AddNotificationService addNotificationService;

	@Autowired
	private DeleteNotificationService deleteNotificationService;

	@Autowired
	private GetNotificationService getNotificationService;

	@Autowired
	private UpdateNotificationService updateNotificationService;

	@Autowired
	private NotificationResourceAssembler notificationResourceAssembler;

	@PostMapping("/event/notifications")
	@Admin
	public ResponseEntity<?> addNotification(@RequestBody NotificationInfo notification) throws URISyntaxException {
		// sanitizeObj is applied to the body before the add service; the record the service
		// returns is what gets wrapped.
		sanitizeObj(notification);
		Resource<NotificationInfo> resource = notificationResourceAssembler
				.toResource(addNotificationService.addNotification(notification));
		// The Location header is the expanded self link, so the assembler must supply one or getId
		// returns null.
		return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
	}

	@GetMapping("/event/notifications")
	public Resources<Resource<NotificationInfo>> getAllNotifications(
			@RequestParam(value = "targetId", required = false, defaultValue = "-1") Integer targetId)
			throws URISyntaxException {
		// When targetId is omitted the service receives -1, and each returned notification is
		// wrapped separately.
		List<Resource<NotificationInfo>> notificationList = getNotificationService.getAllNotifications(targetId)
				.stream().map(notificationResourceAssembler::toResource).collect(Collectors.toList());
		// methodOn only records addNotification with a null body to build the add link; it never
		// runs it.
		return new Resources<>(notificationList,
				ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(NotificationController.class).getAllNotifications(targetId)).withSelfRel(),
				ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(NotificationController.class).addNotification(null)).withRel("add"));
	}

	@GetMapping("/event/notifications/{notificationId}")
	public Resource<NotificationInfo> getNotification(@PathVariable("notificationId") Integer notificationId) {
		return notificationResourceAssembler.toResource(getNotificationService.getNotification(notificationId));
	}

	@PutMapping("/event/notifications/{notificationId}")
	@Admin
	public ResponseEntity<?> updateNotification(@PathVariable("notificationId") Integer notificationId,
			@RequestBody NotificationInfo notification) throws URISyntaxException {
		sanitizeObj(notification);
		// The path id replaces any id in the body, so the URL decides which notification is
		// changed.
		notification.setNotificationId(notificationId);
		updateNotificationService.updateNotification(notification);
		Resource<NotificationInfo> resource = notificationResourceAssembler
				.toResource(getNotificationService.getNotification(notification.getNotificationId()));
		return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
	}

	@DeleteMapping("/event/notifications/{notificationId}")
	@Admin
	public ResponseEntity<?> deleteNotification(@PathVariable("notificationId") Integer notificationId) {
		deleteNotificationService.deleteNotification(notificationId);
		// Sends 204 with no body once the delete service returns.
		return ResponseEntity.noContent().build();
	}

}
