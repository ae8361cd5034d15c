/*
 * Merges several time-series sources for one node or group into CSV lines ordered by timestamp.
 * The constructor fetches one batch per enabled data kind from DcmStub, sorts each batch by time
 * and queues the earliest point of each. Each getEntry call then takes every queued point sharing
 * the smallest timestamp into one CSVEntry. It refills the queue from the same batch, or from the
 * next batch reached through the enumeration handle. rawDataHandler and dataQueue are shared
 * between the two, and getEntry returns null once every source is used up.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.AggregationPeriod;
import com.intel.dcm.api.helpers.EnumerationRawData;
import com.intel.dcm.api.helpers.RawPtData;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * This class keeps handlers for raw data retrieved from each data source
 * and returns the next line to be dumped.
 */
class QueryHandler
{
    /**
     * Maps each data kind to the batch currently being read; getEntry replaces an entry when it
     * fetches a further batch, so that a QueueItem index always points into the array stored here.
     */
    private HashMap<RawDataType, EnumerationRawData> rawDataHandler;
    /**
     * Holds at most one pending point per source, ordered by timestamp, so peek always yields the
     * earliest point not yet written.
     */
    private PriorityQueue<QueueItem> dataQueue;
    private String name;
    
    /**
     * Constructor function, retrieves all data points from the first enumerator.
     * @param id Group or node id
     * @param name Group name or node name
     * @param startTime dump start time
     * @param endTime dump end time
     * @param nodePowerMonitor true if producing max_power and min_power
     * @param nodeCUPSMonitor true if producing cpu_used, memory_used and io_used
     * @param cpuUtilMonitor true if producing cpu_util
     * @param outletMonitor true if producing outlet_temp
     * @param airflowMonitor true if producing airflow.
     * @param pduPower true if producing pdu_power.
     * @param pduHumidity true if producing humidity.
     * @throws ConsoleStubException
     *      Exception with description of the exception.
     */
    public QueryHandler(int id, String name, Date startTime, Date endTime, 
            boolean nodePowerMonitor, boolean nodeCUPSMonitor, boolean cpuUtilMonitor, 
            boolean outletMonitor, boolean airflowMonitor, boolean pduPower, boolean pduHumidity) throws ConsoleStubException
    {
        this.name = name;
        rawDataHandler = new HashMap<RawDataType, EnumerationRawData>();
        // IT equipment power and the three inlet temperatures are fetched whatever the flags; the
        // other kinds are added only when their flag is set.
        rawDataHandler.put(RawDataType.IT_EQPMNT_PWR, DcmStub.dumpMetricData(id, MetricType.IT_EQPMNT_PWR, startTime, endTime));
        if (nodePowerMonitor)
        {
            rawDataHandler.put(RawDataType.MAX_PWR, DcmStub.dumpMeasurementData(id, QueryType.MAX_PWR, startTime, endTime));
            rawDataHandler.put(RawDataType.MIN_PWR, DcmStub.dumpMeasurementData(id, QueryType.MIN_PWR, startTime, endTime));
        }
        if (nodeCUPSMonitor)
        {
            rawDataHandler.put(RawDataType.CPU_USED, DcmStub.dumpMeasurementData(id, QueryType.CPU_USED, startTime, endTime));
            rawDataHandler.put(RawDataType.MEMORY_USED, DcmStub.dumpMeasurementData(id, QueryType.MEMORY_USED, startTime, endTime));
            rawDataHandler.put(RawDataType.IO_USED, DcmStub.dumpMeasurementData(id, QueryType.IO_USED, startTime, endTime));
        }
        rawDataHandler.put(RawDataType.MAX_INLET_TEMP, DcmStub.dumpMeasurementData(id, QueryType.MAX_INLET_TEMP, startTime, endTime));
        rawDataHandler.put(RawDataType.AVG_INLET_TEMP, DcmStub.dumpMeasurementData(id, QueryType.AVG_INLET_TEMP, startTime, endTime));
        rawDataHandler.put(RawDataType.MIN_INLET_TEMP, DcmStub.dumpMeasurementData(id, QueryType.MIN_INLET_TEMP, startTime, endTime));
        if (outletMonitor)
        {
            rawDataHandler.put(RawDataType.AVG_OUTLET_TEMP, DcmStub.dumpMeasurementData(id, QueryType.AVG_OUTLET_TEMP, startTime, endTime));
        }
        
        if (airflowMonitor) {
            rawDataHandler.put(RawDataType.AIRFLOW, DcmStub.dumpMeasurementData(id, QueryType.AIRFLOW, startTime, endTime));
        }
        
        if (cpuUtilMonitor) {
            rawDataHandler.put(RawDataType.CPU_UTIL, DcmStub.dumpMeasurementData(id, QueryType.CPU_UTIL, startTime, endTime));
        }

        if (pduPower) {
            // Only PDU power uses an aligned start; all other sources use startTime unchanged.
            Date alignedStartTime = getAlignedStartTime(true, startTime);
            rawDataHandler.put(RawDataType.PDU_PWR, DcmStub.dumpMeasurementData(id, QueryType.PDU_PWR, alignedStartTime, endTime));
        } else {
            // PDU_PWR always gets a map entry, an empty EnumerationRawData when the flag is off.
            rawDataHandler.put(RawDataType.PDU_PWR, new EnumerationRawData());
        }
        
        if (pduHumidity) {
            rawDataHandler.put(RawDataType.HUMIDITY, DcmStub.dumpMeasurementData(id, QueryType.HUMIDITY, startTime, endTime));
        }
        
        // Initial capacity equals the number of sources, since each source has at most one item
        // queued at a time.
        dataQueue = new PriorityQueue<QueueItem> (rawDataHandler.size(),
                new Comparator<QueueItem>()
                {
                    @Override
                    public int compare(QueueItem o1, QueueItem o2)
                    {
                        // Returns the sign of the difference rather than casting the long to int,
                        // which could truncate and invert the order for gaps larger than about 24
                        // days in milliseconds.
                        long diff = o1.data.getTime().getTime() - o2.data.getTime().getTime();
                        if (diff == 0)
                        {
                            return 0;
                        }
                        if (diff > 0)
                        {
                            return 1;
                        }
                        return -1;
                    }
                }
        );
        for (Map.Entry<RawDataType, EnumerationRawData> entry : rawDataHandler.entrySet())
        {
            RawPtData[] rawPt = entry.getValue().getQueryData();
            // Sorting matters because getEntry walks each batch by increasing index; the queue
            // only orders the heads across sources, not the points within one batch.
            sortByTime(rawPt);
            if (rawPt != null && rawPt.length > 0)
            {
                dataQueue.offer(new QueueItem(rawPt[0], entry.getKey(), 0));
            }
        }
    }

    private Date getAlignedStartTime(boolean isPower, Date startTime) throws ConsoleStubException {
        // round the start time up to the coarsest available aggregation period
        AggregationPeriod[] availablePeriods = DcmStub.getQueryAggegationPeriodList(null, null,
                isPower ? QueryType.AVG_PWR : QueryType.AVG_INLET_TEMP);
        // With no aggregation periods the current time is returned rather than startTime.
        if (availablePeriods.length < 1) return new Date();
        int granularity = availablePeriods[availablePeriods.length - 1].getValue();
        // Worked example: granularity 300 and a start of 1000 s give diff 100, so the result is
        // 1200 s; a start of 900 s is already aligned and returned as is.
        long seconds = startTime.getTime() / 1000;
        long diff = seconds % granularity;
        if (diff == 0) {
            return startTime;
        } else {
            Date ret = new Date();
            ret.setTime((seconds + granularity - diff) * 1000);
            return ret;
        }
    }
    
    private void sortByTime(RawPtData[] data)
    {
        Arrays.sort(data, new Comparator<RawPtData>()
                {
            @Override
            public int compare(RawPtData o1, RawPtData o2)
            {
                long diff = o1.getTime().getTime() - o2.getTime().getTime();
                if (diff == 0)
                {
                    return 0;
                }
                if (diff > 0)
                {
                    return 1;
                }
                return -1;
            }
                }
        );
    }
    
    /**
     * Builds the next CSV line from all queued points whose timestamp equals the earliest one, or
     * returns null when no points remain.
     */
    public CSVEntry getEntry() throws ConsoleStubException
    {
        if (dataQueue.isEmpty())
        {
            return null;
        }
        // initializing line
        Date ts = dataQueue.peek().data.getTime();
        // The Fahrenheit display setting is read from the database for each line built.
        CSVEntry line = new CSVEntry(name, ts, DatabaseAccess.getInstance().getDisplayFahrenheitConfiguration());
        QueueItem qi = null;
        RawPtData[] rdArray = null;
        EnumerationRawData rdHandler = null;

        do 
        {
            qi  = dataQueue.poll();
            line.fillValue(qi.dataType, qi.data);
            rdHandler = rawDataHandler.get(qi.dataType);
            rdArray = rdHandler.getQueryData();
            // At the end of a batch the source continues only if its enumeration handle is
            // positive and the next batch is non-empty; otherwise it leaves the queue for good.
            if (qi.index == rdArray.length - 1)
            {
                if (rdHandler.getEnumerationHandle() > 0)
                {
                    rdHandler = DcmStub.getNextRawData(rdHandler.getEnumerationHandle());
                    rdArray = rdHandler.getQueryData();
                    if (rdArray != null && rdArray.length > 0)
                    {
                        sortByTime(rdArray);
                        // The new batch must replace the stored one before queuing index 0, since
                        // later calls look up the array by data type.
                        rawDataHandler.put(qi.dataType, rdHandler);
                        dataQueue.offer(new QueueItem(rdArray[0], qi.dataType, 0));
                    }
                }
            }
            else
            {
                // Advances within the same batch; the successor enters the queue in time order
                // among the other sources.
                dataQueue.offer(new QueueItem(rdArray[qi.index + 1], qi.dataType, qi.index + 1));
            }
        }
        while (!dataQueue.isEmpty() && dataQueue.peek().data.getTime().getTime() == ts.getTime());
        return line;
    }
}
