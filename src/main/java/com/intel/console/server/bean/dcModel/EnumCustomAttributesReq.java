/*
 * Request bean carrying a single includeBuildIn flag, read through isIncludeBuildIn, which stays
 * false until setIncludeBuildIn is called.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class EnumCustomAttributesReq
    extends BaseBean {

    private boolean includeBuildIn;

    /**
     * @return includeBuildIn.
     */
    public boolean isIncludeBuildIn() {
        return includeBuildIn;
    }

    /**
     * @param includeBuildIn includeBuildIn.
     */
    public void setIncludeBuildIn(boolean includeBuildIn) {
        this.includeBuildIn = includeBuildIn;
    }
}
