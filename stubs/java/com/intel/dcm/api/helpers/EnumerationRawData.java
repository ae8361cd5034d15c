// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.api.helpers;

import java.io.Serializable;

public class EnumerationRawData implements Serializable {
	private static final long serialVersionUID = 1L;
	private int enumerationHandle;
	private RawPtData[] queryData = new RawPtData[0];

	public EnumerationRawData() {}
	public EnumerationRawData(int enumerationHandle, RawPtData[] queryData) { this.enumerationHandle = enumerationHandle; this.queryData = queryData; }
	public int getEnumerationHandle() { return enumerationHandle; }
	public RawPtData[] getQueryData() { return queryData; }
}
