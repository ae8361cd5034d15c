/*
 * Builds a response object from a SustainabilityOverviewData. It keeps the timestamp and copies
 * the stats into a new CarbonEmissionStatsData, giving the month and annual emission arrays their
 * own copies so that later writes to the source arrays don't reach this object. The CUE value is
 * rounded when positive and replaced by -1.0 otherwise.
 */
package com.intel.console.rest.model;

import com.intel.console.server.bean.sustainability.SustainabilityOverviewData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public class CarbonEmissionData {
    private Date timestamp;
    private CarbonEmissionStatsData stats;

    /**
     * Reads data.getStats() repeatedly, so both data and its stats must be non-null or the
     * constructor throws NullPointerException.
     */
    public CarbonEmissionData(SustainabilityOverviewData data) {
        this.timestamp = data.getTimestamp();

        this.stats = new CarbonEmissionStatsData();
        stats.setEntityId(data.getStats().getEntityId());
        stats.setEntityName(data.getStats().getEntityName());
        stats.setStartingDate(data.getStats().getStartingDate());
        // A null or zero-length source array is not copied. The matching stats field then stays
        // null rather than becoming an empty array, and the annual array below follows the same
        // rule.
        if(data.getStats().getMonthEmission() != null && data.getStats().getMonthEmission().length > 0) {
            long[] monthData = new long[data.getStats().getMonthEmission().length];
            System.arraycopy(data.getStats().getMonthEmission(), 0, monthData,
                0, data.getStats().getMonthEmission().length);
            stats.setMonthEmission(monthData);
        }

        if(data.getStats().getAnnualEmission() != null && data.getStats().getAnnualEmission().length > 0) {
            long[] annualData = new long[data.getStats().getAnnualEmission().length];
            System.arraycopy(data.getStats().getAnnualEmission(), 0, annualData,
                0, data.getStats().getAnnualEmission().length);
            stats.setAnnualEmission(annualData);
        }

        // A plain long copy. Unlike the arrays, this value is always set, even when it is 0.
        stats.setTotalAnnualEmission(data.getStats().getTotalAnnualEmission());

        if(data.getCue() > 0) {
            // Rounds to at most two decimals, for example 1.456 becomes 1.46. The text is parsed
            // back by Double.valueOf, so the format always uses '.' as the decimal mark
            // regardless of the default locale.
            DecimalFormat df = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
            stats.setCue(Double.valueOf(df.format(data.getCue())));
        } else {
            stats.setCue(-1.0); // N/A
        }
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public CarbonEmissionStatsData getStats() {
        return stats;
    }

    public void setStats(CarbonEmissionStatsData stats) {
        this.stats = stats;
    }
}
