/*
 * Serves two read-only analysis lists: unhealthy SSDs, and unhealthy devices under an optional
 * ancestor. Each handler fetches its list from a service and wraps it in a Resources collection.
 * The self link is built by replaying the handler call on a methodOn proxy, so the link follows
 * the mapping if the path changes.
 */
package com.intel.console.rest.controller;

import static org.springframework.hateoas.mvc.ControllerLinkBuilder.linkTo;
import static org.springframework.hateoas.mvc.ControllerLinkBuilder.methodOn;

import com.intel.console.rest.Infrastructure.BaseController;
import com.intel.console.rest.model.UnhealthyDevice;
import com.intel.console.rest.model.UnhealthySSD;
import com.intel.console.rest.service.GetSSDDataService;
import com.intel.console.rest.service.analysis.GetUnhealthyDeviceService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.hateoas.Resources;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class AnalysisController extends BaseController {

    @Autowired
    private GetSSDDataService getSSDDataService;

    @Autowired
    private GetUnhealthyDeviceService getUnhealthyDeviceService;

    @GetMapping("/analysis/unhealthySSDs")
    public Resources<?> getUnhealthySSDs(){
        List<UnhealthySSD> unhealthySSDList = getSSDDataService.getUnhealthySSDs();

        // methodOn only records the call instead of running it, so building the self link does not
        // query the service a second time.
        return new Resources(
                unhealthySSDList,
                linkTo(methodOn(AnalysisController.class).getUnhealthySSDs()).withSelfRel()
        );
    }

    @GetMapping("/analysis/unhealthyDevices")
    public Resources<?> getUnhealthyDevices(@RequestParam(value = "ancestorId", required = false, defaultValue = "-1") Integer ancestorId){
        // ancestorId falls back to -1, the value RestConst.ROOT holds, when the query parameter is
        // absent. A non-numeric value fails binding before this method runs.
        List<UnhealthyDevice> unhealthyDeviceList = getUnhealthyDeviceService.getUnhealthyDevices(ancestorId);

        return new Resources(
                unhealthyDeviceList,
                linkTo(methodOn(AnalysisController.class).getUnhealthyDevices(ancestorId)).withSelfRel()
        );
    }
}
