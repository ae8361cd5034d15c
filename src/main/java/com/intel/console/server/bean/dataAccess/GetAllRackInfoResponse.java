/*
 * Wraps an array of query data as the single payload of a rack-info response.
 */
package com.intel.console.server.bean.dataAccess;

public class GetAllRackInfoResponse {
	private QueryData[] data;

	public QueryData[] getData() {
		return data;
	}
	public void setData(QueryData[] data) {
		this.data = data;
	}
}
