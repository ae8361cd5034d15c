package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Entity Capability Info
 */
public class EntityCapabilityInfo extends BaseBean {

    private static final long serialVersionUID = -2071459221976249526L;

    /**
     * Every capability flag starts out false, so a capability that is never set reads as absent.
     */
    private boolean hasHumidityCap;
    /**
     * Some setter names do not match their fields: setHasCUPsCap writes hasCUPSCap and
     * setHasHumidity writes hasHumidityCap. Bean-style property binding therefore sees the setters
     * under those names, not the getter names.
     */
    private boolean hasCUPSCap;
    private boolean hasHealthCap;
    private boolean hasSmartCap;
    private boolean hasVisualRackCap;
    private boolean hasInventoryCap;
    private boolean hasSELLogFetchingCap;

    /**
     * Check if it has capability for CUPS
     *
     * @return the capability for CUPS
     */
    public boolean isHasCUPSCap() {
        return hasCUPSCap;
    }

    /**
     * Set the capability for CUPS
     *
     * @param hasCUPSCap The capability for CUPS
     */
    public void setHasCUPsCap(boolean hasCUPSCap) {
        this.hasCUPSCap = hasCUPSCap;
    }

    /**
     * Check if it can support humidity
     *
     * @return whether it can support humidity
     */
    public boolean isHasHumidityCap() {
        return hasHumidityCap;
    }

    /**
     * Set the capability for supporting humidity
     *
     * @param hasHumidityCap the capability for supporting humidity
     */
    public void setHasHumidity(boolean hasHumidityCap) {
        this.hasHumidityCap = hasHumidityCap;
    }

    /**
     * Check if it has health capability
     *
     * @return The health capability
     */
    public boolean isHasHealthCap() {
        return hasHealthCap;
    }

    /**
     * Set the health capability
     *
     * @param hasHealthCap The health capability
     */
    public void setHasHealthCap(boolean hasHealthCap) {
        this.hasHealthCap = hasHealthCap;
    }

    /**
     * Check if it has smart capability
     *
     * @return The smart capability
     */
    public boolean isHasSmartCap() {
        return hasSmartCap;
    }

    /**
     * Set the smart capability
     *
     * @param hasSmartCap The smart capability
     */
    public void setHasSmartCap(boolean hasSmartCap) {
        this.hasSmartCap = hasSmartCap;
    }

    /**
     * Check if it has capability for visual rack
     *
     * @return the capability for visual rack
     */
    public boolean isHasVisualRackCap() {
        return hasVisualRackCap;
    }

    /**
     * Set the capability for visual rack
     *
     * @param hasVisualRackCap the capability for visual rack
     */
    public void setHasVisualRackCap(boolean hasVisualRackCap) {
        this.hasVisualRackCap = hasVisualRackCap;
    }

    /**
     * Get the capability for inventory
     *
     * @return The capability for inventory
     */
    public boolean isHasInventoryCap() {
        return hasInventoryCap;
    }

    /**
     * Set the capability for inventory
     *
     * @param hasInventoryCap The capability for inventory
     */
    public void setHasInventoryCap(boolean hasInventoryCap) {
        this.hasInventoryCap = hasInventoryCap;
    }

    /**
     * Check if it has the capability of the sel log fetching
     *
     * @return if it has the capability of the sel log fetching
     */
    public boolean isHasSELLogFetchingCap() {
        return hasSELLogFetchingCap;
    }

    /**
     * Set the capability of sel log fetching
     *
     * @param hasSELLogFetchingCap the capability of sel log fetching
     */
    public void setHasSELLogFetchingCap(boolean hasSELLogFetchingCap) {
        this.hasSELLogFetchingCap = hasSELLogFetchingCap;
    }
}
