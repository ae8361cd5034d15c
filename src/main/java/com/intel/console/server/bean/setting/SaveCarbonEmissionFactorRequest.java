package com.intel.console.server.bean.setting;

import com.intel.console.server.bean.BaseBean;

import java.util.Arrays;

public class SaveCarbonEmissionFactorRequest extends BaseBean
{
	private static final long serialVersionUID = 1528606979815509216L;

	/**
	 * The array is stored and returned as the same instance, not copied.
	 */
	private int[] entityIds;
	private CarbonEmissionFactorConfig cefConfig;

	@Override
	public String toString()
	{
		// Arrays.toString prints "null" for a missing entityIds array.
		return "SaveCarbonEmissionFactorRequest [entityIds=" + Arrays.toString(entityIds) + ", cefConfig=" + cefConfig + "]";
	}

	/**
	 * @return the cefConfig
	 */
	public CarbonEmissionFactorConfig getCefConfig()
	{
		return cefConfig;
	}

	/**
	 * @param cefConfig
	 *            the cefConfig to set
	 */
	public void setCefConfig(CarbonEmissionFactorConfig cefConfig)
	{
		this.cefConfig = cefConfig;
	}

	/**
	 * @return the entityIds
	 */
	public int[] getEntityIds()
	{
		return entityIds;
	}

	/**
	 * @param entityIds the entityIds to set
	 */
	public void setEntityIds(int[] entityIds)
	{
		this.entityIds = entityIds;
	}

}
