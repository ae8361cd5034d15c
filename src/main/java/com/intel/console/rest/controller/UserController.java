/*
 * Serves the REST endpoints under /configuration/users that list, read, create, update and delete
 * console users. Every service call receives the injected HttpServletRequest along with its
 * arguments, so the user services can read details of the current request. Results pass through
 * userResourceAssembler to become linked resources. Add and delete carry @Admin, while get, list
 * and update do not.
 */
package com.intel.console.rest.controller;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.GeneralUserInfo;
import com.intel.console.rest.service.user.AddUserService;
import com.intel.console.rest.service.user.DeleteUserService;
import com.intel.console.rest.service.user.GetUserService;
import com.intel.console.rest.service.user.UpdateUserService;
import com.intel.console.rest.service.user.UserResourceAssembler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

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
public class UserController extends BaseController {

    @Autowired
    private GetUserService getUserService;

    @Autowired
    private AddUserService addUserService;

    @Autowired
    private UpdateUserService updateUserService;

    @Autowired
    private DeleteUserService deleteUserService;

    @Autowired
    private UserResourceAssembler userResourceAssembler;

    /**
     * Spring injects a request-scoped proxy here, so although the controller is a singleton, each
     * call reaches the HTTP request currently being handled.
     */
    @Autowired
    private HttpServletRequest request;


    @GetMapping("/configuration/users")
    public Resources<Resource<GeneralUserInfo>> getAllUsers(@RequestParam(value = "currentUser", required = false, defaultValue = "false") Boolean currentUser) throws URISyntaxException {
        // currentUser defaults to false and is passed with the request to getAllConsoleUsers, and
        // each returned user is assembled into a linked resource.
        List<Resource<GeneralUserInfo>> consoleUserList = getUserService.getAllConsoleUsers(request, currentUser)
                .stream()
                .map(userResourceAssembler::toResource)
                .collect(Collectors.toList());

        // The self link is built from getAllUsers(null), so unlike the row listing it does not
        // repeat the currentUser query, and addUser(null) only supplies the POST link with rel
        // "add".
        return new Resources<>(consoleUserList,
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(UserController.class).getAllUsers(null)).withSelfRel(),
                ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(UserController.class).addUser(null)).withRel("add"));
    }

    @GetMapping("/configuration/users/{userId}")
    public Resource<GeneralUserInfo> getUser(@PathVariable("userId") Integer userId) {
        // Single-user lookup, also given the request along with the path id.
        return userResourceAssembler.toResource(getUserService.getConsoleUser(request, userId));
    }

    @PostMapping("/configuration/users")
    @Admin
    public ResponseEntity<?> addUser(@RequestBody GeneralUserInfo userInfo) throws URISyntaxException {
        // The body is sanitized before the add service sees it.
        sanitizeObj(userInfo);
        
        // The user returned by addConsoleUser is assembled, so the response shows the stored user
        // rather than the raw request body.
        Resource<GeneralUserInfo> resource = userResourceAssembler.toResource(addUserService.addConsoleUser(request, userInfo));

        // The Location comes from the assembled self link, and the reply is 201 Created.
        return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
    }

    @PutMapping("/configuration/users/{userId}")
    public ResponseEntity<?> updateUser(@PathVariable("userId") Integer userId, @RequestBody GeneralUserInfo userInfo)
            throws URISyntaxException {
        sanitizeObj(userInfo);
        
        // The path userId overwrites any id in the body, so the URL decides which user gets
        // updated.
        userInfo.setId(userId);
        updateUserService.updateConsoleUser(request, userInfo);

        // The user is re-read by userId after the update, so the response reflects the stored
        // state.
        Resource<GeneralUserInfo> resource = userResourceAssembler.toResource(getUserService.getConsoleUser(request, userId));
        return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
    }

    @DeleteMapping("/configuration/users/{userId}")
    @Admin
    public ResponseEntity<?> deleteUser(@PathVariable("userId") Integer userId) {
        // Deletion goes through the request-aware delete service, and the reply is 204 with no
        // body.
        deleteUserService.deleteConsoleUser(request, userId);

        return ResponseEntity.noContent().build();
    }
}
