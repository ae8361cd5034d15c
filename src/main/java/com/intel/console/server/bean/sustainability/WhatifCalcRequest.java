/*
 * One what-if input: a datacenter id, the month it takes effect, PUE, CEF and IT power values.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;

public class WhatifCalcRequest extends BaseBean {

    private static final long serialVersionUID = -3326205441239466203L;

    private int dcId;

    private int effectiveMonth;

    private double pue;

    private double cef;

    /**
     * An int here, while WhatifCalcParameter holds IT power as long, so a value beyond the int
     * range taken from those bounds would not fit without narrowing.
     */
    private int itPwr;

    public int getDcId() {
        return dcId;
    }

    public void setDcId(int dcId) {
        this.dcId = dcId;
    }

    public int getEffectiveMonth() {
        return effectiveMonth;
    }

    public void setEffectiveMonth(int effectiveMonth) {
        this.effectiveMonth = effectiveMonth;
    }

    public double getPue() {
        return pue;
    }

    public void setPue(double pue) {
        this.pue = pue;
    }

    public double getCef() {
        return cef;
    }

    public void setCef(double cef) {
        this.cef = cef;
    }

    public int getItPwr() {
        return itPwr;
    }

    public void setItPwr(int itPwr) {
        this.itPwr = itPwr;
    }
}
