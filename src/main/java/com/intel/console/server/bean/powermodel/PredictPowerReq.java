package com.intel.console.server.bean.powermodel;

import com.intel.console.server.bean.BaseBean;

/**
 * java bean for predict power request
 *
 */
public class PredictPowerReq extends BaseBean
{
	private static final long serialVersionUID = -1841486738159005038L;
	
	private int modelId;
	/**
	 * The array is stored as given, so later changes by the caller show through this request.
	 */
	private double[] utilizationData;
	
	/**
	 * @return the modelId
	 */
	public int getModelId()
	{
		return modelId;
	}
	
	/**
	 * @param modelId the modelId to set
	 */
	public void setModelId(int modelId)
	{
		this.modelId = modelId;
	}

	/**
	 * @return the utilizationData
	 */
	public double[] getUtilizationData() {
		return utilizationData;
	}

	/**
	 * @param utilizationData the utilizationData to set
	 */
	public void setUtilizationData(double[] utilizationData) {
		// Keeps the caller's array rather than a copy.
		this.utilizationData = utilizationData;
	}
}
