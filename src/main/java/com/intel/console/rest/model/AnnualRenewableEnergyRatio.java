/*
 * Plain data holder for a starting date and an annual renewable-energy ratio. Both are kept as
 * strings with no parsing or validation, so their format is whatever the caller sets.
 */
package com.intel.console.rest.model;

public class AnnualRenewableEnergyRatio {
    private String startingDate;
    private String annualRenewableEnergyRatio;

    public String getStartingDate() {
        return startingDate;
    }

    public void setStartingDate(String startingDate) {
        this.startingDate = startingDate;
    }

    public String getAnnualRenewableEnergyRatio() {
        return annualRenewableEnergyRatio;
    }

    public void setAnnualRenewableEnergyRatio(String annualRenewableEnergyRatio) {
        this.annualRenewableEnergyRatio = annualRenewableEnergyRatio;
    }
}
