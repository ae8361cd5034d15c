/*
 * Bundles an array of ServerModelData and an array of ServerAgeData with a timeOfReset long. The
 * arrays are stored and returned by reference, not copied; unset arrays read null and timeOfReset
 * reads 0.
 */
package com.intel.console.server.bean.dataAccess;

import com.intel.console.server.bean.BaseBean;

public class PowerCharDistributionResponse extends BaseBean {

	private static final long serialVersionUID = 8709949580704708539L;


	private ServerModelData[] serverModelDatas;
	private ServerAgeData[] serverAgeDatas;
	private long timeOfReset;
	public ServerModelData[] getServerModelDatas() {
		return serverModelDatas;
	}
	public void setServerModelDatas(ServerModelData[] serverModelDatas) {
		this.serverModelDatas = serverModelDatas;
	}
	public ServerAgeData[] getServerAgeDatas() {
		return serverAgeDatas;
	}
	public void setServerAgeDatas(ServerAgeData[] serverAgeDatas) {
		this.serverAgeDatas = serverAgeDatas;
	}
	public long getTimeOfReset() {
		return timeOfReset;
	}
	public void setTimeOfReset(long timeOfReset) {
		this.timeOfReset = timeOfReset;
	}


}
