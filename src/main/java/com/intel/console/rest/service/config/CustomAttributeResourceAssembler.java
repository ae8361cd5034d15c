/*
 * Wraps a CustomAttribute in a Spring HATEOAS Resource with self, update and delete links, each
 * built from a ConfigController method keyed by the attribute's id.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.controller.ConfigController;
import com.intel.console.rest.model.CustomAttribute;
import com.intel.console.server.infrastructure.AppLogger;

import java.net.URISyntaxException;

import org.springframework.hateoas.Resource;
import org.springframework.hateoas.ResourceAssembler;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.stereotype.Component;

@Component
public class CustomAttributeResourceAssembler
        implements ResourceAssembler<CustomAttribute, Resource<CustomAttribute>> {
    @Override
    public Resource<CustomAttribute> toResource(
            CustomAttribute customAttribute) {
        try {
            // methodOn records the controller call on a proxy instead of running it, so the
            // arguments only shape the link URIs.
            return new Resource<>(customAttribute,
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ConfigController.class).getCustomAttribute(customAttribute.getId())).withSelfRel(),
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ConfigController.class).updateCustomAttribute(
                            customAttribute.getId(), customAttribute)).withRel("update"),
                    ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(ConfigController.class).deleteCustomAttribute(customAttribute.getId())).withRel("delete"));
        } catch (URISyntaxException e) {
            // On a URISyntaxException the error is logged and the method falls through to return
            // null, so the caller gets no resource.
            AppLogger.error(e);
        }
        return null;
    }}
