/*
 * Wraps a list of TopInletTemperatureRoomInfoItem entries in a single content property; the list
 * is stored and returned as given, without copying.
 */
package com.intel.console.rest.model;

import java.util.List;

public class TopInletTemperatureRoomInfo {
    private List<TopInletTemperatureRoomInfoItem> content;

    public TopInletTemperatureRoomInfo(List<TopInletTemperatureRoomInfoItem> content) {
        this.content = content;
    }

    public List<TopInletTemperatureRoomInfoItem> getContent() {
        return content;
    }

    public void setContent(List<TopInletTemperatureRoomInfoItem> content) {
        this.content = content;
    }
}
