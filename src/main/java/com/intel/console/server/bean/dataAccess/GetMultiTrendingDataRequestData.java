/*
 * Bundles several trending-data requests into one bean as an array of GetTrendingDataRequestData.
 * The array is stored by reference and is null until set.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class GetMultiTrendingDataRequestData extends BaseBean {
	private static final long serialVersionUID = 4150573778635036670L;
	private GetTrendingDataRequestData[] datas;

	public GetTrendingDataRequestData[] getDatas() {
		return datas;
	}

	public void setDatas(GetTrendingDataRequestData[] datas) {
		this.datas = datas;
	}
}
