/*
 * Wraps an array of IdProperty entries in a bean; getDatas returns the very array given to
 * setDatas, and it stays null until set.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class IdPropertyArray extends BaseBean {
    private IdProperty[] datas;
    private static final long serialVersionUID = 5906258122585802277L;

    /**
     * @return the datas
     */
    public IdProperty[] getDatas() {
        return datas;
    }

    /**
     * @param datas
     *            the datas to set
     */
    public void setDatas(IdProperty[] datas) {
        this.datas = datas;
    }


}
