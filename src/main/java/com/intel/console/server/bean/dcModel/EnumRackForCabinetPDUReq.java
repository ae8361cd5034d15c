/*
 * Request bean pairing a row id with a PDU id. Both ints default to 0 until set, and neither
 * setter checks them against each other.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;

public class EnumRackForCabinetPDUReq extends BaseBean{

  private static final long serialVersionUID = -4620781272244946192L;

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int value) {
        rowId = value;
    }

    public int getPduId() {
        return pduId;
    }

    public void setPduId(int value) {
        pduId = value;
    }

    private int rowId;

    private int pduId;

}
