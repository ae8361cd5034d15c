package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

/**
 * Response listing the blades of a chassis together with its slot count.
 */
public class GetChassisAndBladeInfoResponse extends BaseBean {

    private static final long serialVersionUID = 6150171522282196130L;
    
    private int slotNumber;
    
    /**
     * Nothing here ties the array length to slotNumber; either may be set without the other.
     */
    private BladeInfoBean[] blades;

    
    /**
     * @return the slotNumber
     */
    public int getSlotNumber() {
        return slotNumber;
    }

    
    /**
     * @param slotNumber the slotNumber to set
     */
    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    
    /**
     * @return the blades
     */
    public BladeInfoBean[] getBlades() {
        return blades;
    }
 
    
    /**
     * @param blades the blades to set
     */
    public void setBlades(BladeInfoBean[] blades) {
        this.blades = blades;
    }

}
