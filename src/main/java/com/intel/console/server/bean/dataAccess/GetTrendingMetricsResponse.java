/*
 * Groups the two result lists of a trending-metrics query, energy-cost entries and IT-efficiency
 * entries, into one bean. Both lists start null and are stored and returned by reference, so a
 * caller that never sets one gets null rather than an empty list.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

import java.util.List;

public class GetTrendingMetricsResponse extends BaseBean{

	private static final long serialVersionUID = 5440823878764193859L;
	
	private List<GetTrendingMetricsResponseEnergyCost> energyCost;
	private List<GetTrendingMetricsResponseITEfficiency> itEfficiency;

	public List<GetTrendingMetricsResponseEnergyCost> getEnergyCost() {
		return energyCost;
	}
	public void setEnergyCost(List<GetTrendingMetricsResponseEnergyCost> energyCost) {
		this.energyCost = energyCost;
	}
	public List<GetTrendingMetricsResponseITEfficiency> getItEfficiency() {
		return itEfficiency;
	}
	public void setItEfficiency(
			List<GetTrendingMetricsResponseITEfficiency> itEfficiency) {
		this.itEfficiency = itEfficiency;
	}
}
