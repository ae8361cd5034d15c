package com.intel.console.server.dataAnalysis;

import com.intel.dcm.api.helpers.PtData;

public class UtilizationDistribution {
	double[] utilization;
	
	public UtilizationDistribution(PtData[] powerData, int activeIdlePwr, long estimatedPeakPwr) {
		this.utilization = new double[powerData.length];
		
		// Each sample is scaled so that activeIdlePwr maps to 0.0 and estimatedPeakPwr to 1.0. For
		// example, 150 with idle 100 and peak 200 gives 0.5. Values outside that range give
		// results below 0 or above 1.
		for(int i = 0; i < powerData.length; i++) {
			this.utilization[i] = (double)(powerData[i].getValue64() - activeIdlePwr) /
					(estimatedPeakPwr - activeIdlePwr);
		}
		
		// can be more efficient by a binary insertion sort in the for loop above
		quickSort(0, this.utilization.length - 1);
	}
	
	/**
	 * Returns the fraction of values that are not greater than the given argument
	 */
	public double getPercentage(double uVal) {
		// can be more efficient by binary search
		for(int i = 0; i < utilization.length; i++) {
			// The array is sorted ascending, so the first larger element's index equals the count
			// of values not greater than uVal. For example, 3 of 4 values at or below uVal gives
			// 0.75.
			if(utilization[i] > uVal) {
				return (double)i / utilization.length;
			}
		}
		
		return 1.0;
	}
	
	/**
	 * Returns the utilization value at the given percentage 
	 */
	public double getPercentileValue(double percentage) {
		// Index is floor(length * percentage) minus 1, so 0.5 of 10 values gives index 4. Small
		// percentages are clamped to 0, and a percentage above 1.0 indexes past the end.
		int index = (int)(utilization.length * percentage) - 1;
		if (index < 0) {
		    index = 0;
		}
		return utilization[index];
	}
	
	/**
	 * Returns the average utilization for all datapoints
	 */
	public double getAverageValue() {
		double avg = 0.0;
		for(int i = 0; i < utilization.length; i++) {
			avg += utilization[i];
		}
		
		// An empty distribution yields 0.0/0, which is NaN.
		return avg/utilization.length;
	}
	
	/**
	 * Selection sort on the same array as quickSort. It runs in O(n^2) and leaves the array
	 * ascending.
	 */
	protected void sortData() {
		for(int i = 0; i < utilization.length; i++) {
			int k = i;
			for(int j = i + 1; j < utilization.length; j++) {
				if(utilization[k] > utilization[j]) {
					k = j;
				}
			}
			
			double tmp = utilization[k];
			utilization[k] = utilization[i];
			utilization[i] = tmp;
		}
	}
	
	protected void quickSort(int start, int end) {
		int i = start, j = end;
		double pivot = utilization[i];
		// Scanning stops at elements equal to the pivot, so equal values get swapped. Both indices
		// still move, which keeps the scan going on runs of duplicates.
		while(i < j) {
			while(utilization[i] < pivot)
				i++;
			while(utilization[j] > pivot)
				j--;
			if(i <= j) {
				double tmp = utilization[i];
				utilization[i] = utilization[j];
				utilization[j] = tmp;
				i++;
				j--;
			}
		}
		
		// After partitioning, start..j holds values no greater than the pivot and i..end holds
		// values no less than it. Recursion depth grows with the length of unbalanced partitions.
		if(start < j)
			quickSort(start, j);
		if(i < end)
			quickSort(i, end);
	}
}
