package com.intel.console.server.dataAccess;

import com.intel.dcm.api.helpers.RawPtData;

/**
 * This class keeps track of the current data point from each data source.
 */
class QueueItem
{
    /**
     * Holds the point itself; the queue orders items by this point's timestamp.
     */
    public final RawPtData data;
    public final RawDataType dataType;
    public final int index;
    
    /**
     * The index is the position of the point within its source's current batch array.
     */
    public QueueItem(RawPtData data, RawDataType dataType, int index)
    {
        this.data = data;
        this.dataType = dataType;
        this.index = index;
    }
}
