/*
 * Copies a set of temperature readings, sorts them ascending by value and counts them into
 * whole-degree buckets from 0 to MAX_TEMPERATURE. It also stores each bucket's share of all
 * readings. The constructor must run the sort before the histogram, and analyzers rely on the
 * sorted order to take the first element as the minimum and the last as the maximum.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.dcm.api.helpers.PtData;

public class TemperatureSnapshot {
    public TemperatureSnapshot(PtData[] ptData){
        // Each reading is copied into a new PtData, so sorting never reorders the caller's array.
        this.ptData = new PtData[ptData.length];
        for(int i=0; i < this.ptData.length; i++){
            this.ptData[i] = new PtData(ptData[i].getEntityId(), ptData[i].getTime(), ptData[i].getValue64());
        }

        sortData();
        generateTemperatureHistogram();
    }

    public double[] getTemperatureHistogram(){
        return this.temperatureHistogram;
    }

    public int[] getTemperatureSampleSize(){
        return this.temperatureSampleSize;
    }

    public PtData[] getData(){
        return this.ptData;
    }

    /**
     * Valid only after sorting and for non-empty data.
     */
    public long getMinTemperature(){
        return this.ptData[0].getValue64();
    }

    /**
     * Selection sort, ascending, O(n²): each pass swaps the smallest remaining value into slot i.
     */
    protected void sortData(){
        for (int i = 0; i < this.ptData.length; i++) {
            int k = i;
            for (int j = i + 1; j < this.ptData.length; j++) {
                if (ptData[j].getValue64() < this.ptData[k].getValue64())
                    k = j;
            }
            PtData tmpPtData =  this.ptData[i];
            this.ptData[i] = this.ptData[k];
            this.ptData[k] = tmpPtData;
        }
    }

    protected void generateTemperatureHistogram(){
        this.temperatureSampleSize = new int[MAX_TEMPERATURE + 1];
        this.temperatureHistogram = new double[MAX_TEMPERATURE + 1];
        for(int i = 0; i < this.temperatureHistogram.length; i++)
            this.temperatureSampleSize[i] = 0;
        for(int i = 0; i < ptData.length; i++){
            // The value is truncated to an int index, so readings are expected to be non-negative.
            int temperatureIndex = (int)ptData[i].getValue64();
            // Anything hotter than MAX_TEMPERATURE is counted in the top bucket, so 55 lands in
            // bucket 50.
            if(temperatureIndex > MAX_TEMPERATURE)
                temperatureIndex = MAX_TEMPERATURE;
            this.temperatureSampleSize[temperatureIndex]++;
        }

        for(int i = 0; i < this.temperatureHistogram.length; i++){
            // Stores the share of all readings, so 3 of 12 readings at 24 gives 0.25; with no
            // readings every entry is 0/0, which is NaN.
            this.temperatureHistogram[i] = this.temperatureSampleSize[i]/(double) ptData.length;
        }
    }

    protected PtData[] ptData;
    protected int[] temperatureSampleSize;
    protected double[] temperatureHistogram;
    static protected int MAX_TEMPERATURE = 50;
}
