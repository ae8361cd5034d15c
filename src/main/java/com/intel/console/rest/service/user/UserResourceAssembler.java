/*
 * Builds a Spring HATEOAS Resource for a GeneralUserInfo, with three links to UserController
 * handlers that all use the user's id. A URISyntaxException raised while the links are built is
 * logged, and null is returned in place of a resource, so callers have to expect a null result.
 */
package com.intel.console.rest.service.user;

import com.intel.console.rest.controller.UserController;
import com.intel.console.rest.model.GeneralUserInfo;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.stereotype.Component;

/**
 * Wraps a user with self, update and delete links built from its id.
 */
@Component
public class UserResourceAssembler implements ResourceAssembler<GeneralUserInfo, Resource<GeneralUserInfo>> {
    @Override
    public Resource<GeneralUserInfo> toResource(GeneralUserInfo userInfo) {
        try {
            // methodOn returns a proxy that records the invoked handler and its arguments without
            // running its body, and linkTo turns that recorded call into a URI. The null passed to
            // updateUser only fills its second parameter.
            return new Resource<>(userInfo,
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(UserController.class).getUser(userInfo.getId())).withSelfRel(),
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(UserController.class).updateUser(userInfo.getId(), null)).withRel("update"),
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(UserController.class).deleteUser(userInfo.getId())).withRel("delete"));
        } catch (URISyntaxException e) {
            AppLogger.error(e);
            // Callers get null, not a resource, when building any of the three links fails.
            return null;
        }
    }
}
