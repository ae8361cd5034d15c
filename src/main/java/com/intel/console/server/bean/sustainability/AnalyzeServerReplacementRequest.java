/*
 * Request body for a server replacement analysis, split into a remove half and an add half. Each
 * half has a boolean flag with a power, a starting month and a datacenter id beside it. Nothing
 * here links a flag to its values, so values can be set while the flag is false and both flags can
 * be true at once.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;

public class AnalyzeServerReplacementRequest extends BaseBean {

    private static final long serialVersionUID = 6808010909326781915L;

    /**
     * When set, the remove group of power, starting month and datacenter id describes the side
     * being taken out.
     */
    private boolean hasRemove;

    /**
     * An int with no unit or sign check at this level; the default of 0 cannot be told apart from
     * an explicit zero.
     */
    private int removePower;

    private int removeStartingMonth;

    private int removeDcId;

    /**
     * Counterpart of hasRemove for the add side, using the add fields.
     */
    private boolean hasAdd;

    private int addPower;

    private int addStartingMonth;

    private int addDcId;

    public int getRemovePower() {
        return removePower;
    }

    public void setRemovePower(int removePower) {
        this.removePower = removePower;
    }

    public int getRemoveStartingMonth() {
        return removeStartingMonth;
    }

    public void setRemoveStartingMonth(int removeStartingMonth) {
        this.removeStartingMonth = removeStartingMonth;
    }

    public int getRemoveDcId() {
        return removeDcId;
    }

    public void setRemoveDcId(int removeDcId) {
        this.removeDcId = removeDcId;
    }

    public int getAddPower() {
        return addPower;
    }

    public void setAddPower(int addPower) {
        this.addPower = addPower;
    }

    public int getAddStartingMonth() {
        return addStartingMonth;
    }

    public void setAddStartingMonth(int addStartingMonth) {
        this.addStartingMonth = addStartingMonth;
    }

    public int getAddDcId() {
        return addDcId;
    }

    public void setAddDcId(int addDcId) {
        this.addDcId = addDcId;
    }

    public boolean isHasRemove() {
        return hasRemove;
    }

    public void setHasRemove(boolean hasRemove) {
        this.hasRemove = hasRemove;
    }

    public boolean isHasAdd() {
        return hasAdd;
    }

    public void setHasAdd(boolean hasAdd) {
        this.hasAdd = hasAdd;
    }

}
