/*
 * Collects readings in insertion order, duplicates included. It renders them one per line, with
 * each entity labelled by the translator currently set in TemperatureConfiguration.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.dcm.api.helpers.PtData;

import java.util.ArrayList;

public class TemperatureSpots{

    public void AddTemperatureSpot(PtData ptData){
        this.temperatureSpotList.add(ptData);
    }

    public PtData[] getTemperatureSpots(){
        // Returns a new array on each call, so changing it leaves the list untouched.
        return this.temperatureSpotList.toArray(new PtData[0]);
    }

    public String getTemperatureSpotDescription() {

        PtData[] temperatureSpots = getTemperatureSpots();
        StringBuilder descriptionBuilder = new StringBuilder();
        if(temperatureSpots.length > 0) {
            for(int i=0; i < temperatureSpots.length; i++){
                // Each line ends with CRLF; an empty list yields "".
                descriptionBuilder.append(String.format("Inlet temperature of %s at %s is %d degrees. \r\n",
                        TemperatureConfiguration.getEntityIdTranslator().getTranslation(temperatureSpots[i].getEntityId()),
                        temperatureSpots[i].getTime().toString(),
                        temperatureSpots[i].getValue64()));
            }
        }

        return descriptionBuilder.toString();
    }

    protected ArrayList<PtData> temperatureSpotList = new ArrayList<>();
}
