package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Request bean that pairs an entity id with a multiplier; the multiplier is kept as a String and
 * is not parsed or checked here.
 */
public class SetAggregrationMultiplierReq extends BaseBean{
    private static final long serialVersionUID = -7577049265096312750L;
    private int id;
    private String multiplier;
    
    public void setMultiplier(String mul){
        multiplier = mul;
    }
    public String getMultiplier(){
        return multiplier;
    }
    
    public void setId(int id){
        this.id = id;
    }
    public int getId(){
        return id;
    }
}
