/*
 * Wraps an array of FanFailureData records as a response. The constructor and the setter both keep
 * the given array reference, and the no-argument constructor leaves it null.
 */
package com.intel.console.server.bean.fanFailure;

import com.intel.console.server.bean.BaseBean;

public class GetPredictiveFanFailureDataResponse extends BaseBean {
    private static final long serialVersionUID = -1100619266405563810L;

    private FanFailureData[] data;

    public GetPredictiveFanFailureDataResponse() {
    }

    public GetPredictiveFanFailureDataResponse(final FanFailureData[] data) {
        this.data = data;
    }

    public FanFailureData[] getData() {
        return data;
    }

    public void setData(final FanFailureData[] data) {
        this.data = data;
    }
}
