/*
 * Wraps an array of PredefinedEventSettingData; toString uses Arrays.toString, which prints null
 * for a null array and otherwise calls each element's own toString.
 */
package com.intel.console.server.bean.event;

import com.intel.console.server.bean.BaseBean;

import java.util.Arrays;

public class PredefinedEventSettingDataArray extends BaseBean {

	private static final long serialVersionUID = 1L;

	PredefinedEventSettingData[] dataArray;

	@Override
	public String toString() {
		return "PredefinedEventSettingDataArray [dataArray="
				+ Arrays.toString(dataArray) + "]";
	}

	public PredefinedEventSettingData[] getDataArray() {
		return dataArray;
	}

	public void setDataArray(PredefinedEventSettingData[] dataArray) {
		this.dataArray = dataArray;
	}

}
