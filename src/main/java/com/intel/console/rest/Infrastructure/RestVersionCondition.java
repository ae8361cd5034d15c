/*
 * Spring MVC request condition that lets a handler match only when the client's Accept-Version
 * header asks for at least the handler's version. A missing or unparsable header counts as 1.0.
 * When several handlers match, compareTo ranks the one with the higher version first, so the
 * client gets the newest handler its version allows.
 */
package com.intel.console.rest.Infrastructure;

import com.intel.console.server.infrastructure.AppLogger;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.condition.RequestCondition;

public class RestVersionCondition implements RequestCondition<RestVersionCondition> {

    private final String VERSION_HEADER = "Accept-Version";
    private final double DEFAULT_VERSION = 1.0;

    private double version;

    public RestVersionCondition(double version){
        this.version = version;
    }

    @Override
    public RestVersionCondition combine(RestVersionCondition other) {
        // Spring calls combine on the type-level condition with the method-level one as other, so
        // the method's version wins.
        return new RestVersionCondition(other.getVersion());
    }

    @Override
    public RestVersionCondition getMatchingCondition(HttpServletRequest httpServletRequest) {
        double requestVersion = DEFAULT_VERSION;
        String versionHeader = httpServletRequest.getHeader(VERSION_HEADER);
        if (versionHeader != null){
            try {
                // "2.5" parses to 2.5; "v2" throws, a warning is logged, and the request keeps the
                // 1.0 default.
                requestVersion = Double.parseDouble(versionHeader);
            }
            catch (NumberFormatException ex){
                AppLogger.warn("invalid version request", ex);
            }
        }
        // Returning null tells Spring this handler does not match, so a 1.0 request against a 2.0
        // condition is rejected here.
        if (requestVersion >= version){
            return this;
        }
        else
            return null;
    }

    @Override
    public int compareTo(RestVersionCondition other, HttpServletRequest httpServletRequest) {
        // A negative result means this condition is preferred. With this at 2.0 and other at 1.0,
        // delta is -1.0 and the method returns -1, so the 2.0 handler wins.
        double delta = other.getVersion() - version;
        return delta > 0 ? 1 : (delta == 0 ? 0 : -1);
    }

    public double getVersion(){
        return this.version;
    }
}
