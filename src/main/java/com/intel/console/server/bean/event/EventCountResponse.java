/*
 * Plain response bean holding two ints, setting and count, both 0 until set.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

public class EventCountResponse extends BaseBean
{
    private static final long serialVersionUID = 1591688534895199034L;

    private int setting;
    private int count;

    public int getSetting()
    {
        return setting;
    }

    public void setSetting(int setting)
    {
        this.setting = setting;
    }

    public int getCount()
    {
        return count;
    }

    public void setCount(int count)
    {
        this.count = count;
    }
}
