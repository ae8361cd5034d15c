/*
 * Carries a FRU field name and the value to match for it, as two plain strings with direct getters
 * and setters and no validation.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class GetProvConfigReq extends BaseBean {

    private static final long serialVersionUID = -8613246365546315812L;
    private String fruField;
    private String fruValue;

    public String getFruField()
    {
        return fruField;
    }
    public void setFruField(String fruField)
    {
        this.fruField = fruField;
    }
    public String getFruValue()
    {
        return fruValue;
    }
    public void setFruValue(String fruValue)
    {
        this.fruValue = fruValue;
    }
}
