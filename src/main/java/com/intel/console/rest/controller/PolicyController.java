/*
 * Serves the REST endpoints for policies, with full create, read, update and delete. Each returned
 * policy is wrapped by PolicyResourceAssembler for its links. Create and update both re-read the
 * policy through GetPolicyService after writing, so responses show stored state. The write
 * endpoints carry the Admin annotation.
 */
package com.intel.console.rest.controller;

import com.intel.console.rest.Infrastructure.Admin;
import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.PolicyInfo;
import com.intel.console.rest.service.policy.AddPolicyService;
import com.intel.console.rest.service.policy.DeletePolicyService;
import com.intel.console.rest.service.policy.GetPolicyService;
import com.intel.console.rest.service.policy.PolicyResourceAssembler;
import com.intel.console.rest.service.policy.UpdatePolicyService;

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
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PolicyController extends BaseController {

	@Autowired
	private AddPolicyService addPolicyService;

	@Autowired
	private GetPolicyService getPolicyService;

	@Autowired
	private DeletePolicyService deletePolicyService;

	@Autowired
	private UpdatePolicyService updatePolicyService;

	@Autowired
	private PolicyResourceAssembler policyResourceAssembler;

	@PostMapping("/policies")
	@Admin
	public ResponseEntity<?> addPolicy(@RequestBody PolicyInfo policyInfo) throws URISyntaxException {
		sanitizeObj(policyInfo);
		// The add service returns only the new id, so the policy is fetched again by that id to
		// build the response body and its self link.
		int policyId = addPolicyService.add(policyInfo);
		Resource<PolicyInfo> resource = policyResourceAssembler.toResource(getPolicyService.get(policyId));
		// The expanded self link becomes the Location header; the assembler must add one or getId
		// returns null.
		return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
	}

	@DeleteMapping("/policies/{id}")
	@Admin
	public ResponseEntity<?> deletePolicy(@PathVariable("id") Integer id) {
		deletePolicyService.delete(id);
		// Sends 204 with no body once the delete service returns.
		return ResponseEntity.noContent().build();
	}

	@PutMapping("/policies/{id}")
	@Admin
	public ResponseEntity<?> updatePolicy(@PathVariable("id") Integer id, @RequestBody PolicyInfo policyInfo)
			throws URISyntaxException {
		sanitizeObj(policyInfo);
		// The path id overrides any id in the body before the update runs.
		policyInfo.setPolicyId(id);
		updatePolicyService.update(policyInfo);
		Resource<PolicyInfo> resource = policyResourceAssembler
				.toResource(getPolicyService.get(policyInfo.getPolicyId()));
		return ResponseEntity.created(new URI(resource.getId().expand().getHref())).body(resource);
	}

	@GetMapping("/policies")
	public Resources<Resource<PolicyInfo>> getAllPolicies() throws URISyntaxException {
		List<Resource<PolicyInfo>> policyList = getPolicyService.getAll().stream()
				.map(policyResourceAssembler::toResource).collect(Collectors.toList());
		// The add link is built from a proxy call with a null body that never executes.
		return new Resources<>(policyList,
				ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(PolicyController.class).getAllPolicies()).withSelfRel(),
				ControllerLinkBuilder.linkTo(ControllerLinkBuilder.methodOn(PolicyController.class).addPolicy(null)).withRel("add"));
	}

	@GetMapping("/policies/{id}")
	public Resource<PolicyInfo> getPolicy(@PathVariable("id") Integer id) {
		return policyResourceAssembler.toResource(getPolicyService.get(id));
	}
}
