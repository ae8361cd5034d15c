/*
 * Wraps a NotificationInfo as a HATEOAS resource with self, "update" and "delete" links, each
 * built from a NotificationController method for the notification's id.
 */
package com.intel.console.rest.service.notification;

import com.intel.console.rest.controller.NotificationController;
import com.intel.console.rest.model.NotificationInfo;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.stereotype.Component;

@Component
public class NotificationResourceAssembler implements ResourceAssembler<NotificationInfo, Resource<NotificationInfo>> {
    @Override
    public Resource<NotificationInfo> toResource(NotificationInfo notification) {
        try {
            // methodOn records each controller call so linkTo can derive its URI. The update link
            // passes null as the body argument, and only the id goes into the link.
            return new Resource<>(notification,
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(NotificationController.class).getNotification(notification.getNotificationId())).withSelfRel(),
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(NotificationController.class).updateNotification(notification.getNotificationId(), null)).withRel("update"),
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(NotificationController.class).deleteNotification(notification.getNotificationId())).withRel("delete"));
        } catch (URISyntaxException e) {
            // On URISyntaxException, the error is logged and null is returned in place of a
            // resource, so callers receive null.
            AppLogger.error(e);
            return null;
        }
    }
}
