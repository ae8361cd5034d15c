/*
 * Wraps an array of CompareEntityData so that several comparison items travel as one object.
 */
package com.intel.console.server.bean.sustainability;

import com.intel.console.server.bean.BaseBean;

public class CompareEntityDataList extends BaseBean {

    private static final long serialVersionUID = 132394128794784374L;

    CompareEntityData[] datas;

    public CompareEntityData[] getDatas() {
        return datas;
    }

    public void setDatas(CompareEntityData[] datas) {
        this.datas = datas;
    }

}
