/*
 * Carries an array of SNMP event configurations to disable. The array is stored as given and is
 * null until set.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class DisableSnmpEventRequest extends BaseBean
{
    private static final long serialVersionUID = 717759456279140280L;

    private SnmpEventConfiguration[] event;

    public SnmpEventConfiguration[] getEvent()
    {
        return event;
    }

    public void setEvent ( SnmpEventConfiguration[] event )
    {
        this.event = event;
    }
}
