/*
 * Request body for a server consolidation analysis: the servers involved and the month the
 * analysis starts from.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;

public class AnalyzeServerConsolidationRequest extends BaseBean {

    private static final long serialVersionUID = -707919619189022397L;

    /**
     * Each entry gives a server's active idle power, datacenter and room; the array is neither
     * copied nor checked for null.
     */
    private ConsolidatedServer[] servers;

    private int startingMonth;

    public ConsolidatedServer[] getServers() {
        return servers;
    }

    public void setServers(ConsolidatedServer[] servers) {
        this.servers = servers;
    }

    public int getStartingMonth() {
        return startingMonth;
    }

    public void setStartingMonth(int startingMonth) {
        this.startingMonth = startingMonth;
    }
}
