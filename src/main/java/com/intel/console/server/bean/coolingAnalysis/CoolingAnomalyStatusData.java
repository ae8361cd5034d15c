/*
 * Holds one room cooling anomaly event and turns it into a readable message. The constructor
 * parses the semicolon-separated key:value event text into six nullable temperature fields.
 * generateInfo then looks up the entity name and, when the database setting asks for Fahrenheit,
 * rebuilds the event text from those fields before formatting the final sentence. generateInfo
 * overwrites eventInfo, so after a call the stored text is the rewritten one.
 */
package com.intel.console.server.bean.coolingAnalysis;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.util.Date;

public class CoolingAnomalyStatusData  extends BaseBean {

	private static final long serialVersionUID = -6705276962501813522L;

	private int entityId;
	private String name;
	private Date date;

	/**
	 * Each statistic stays null unless a matching key was parsed or its setter called, and
	 * generateInfo emits only the non-null ones.
	 */
	private Integer tmax;
	private Integer tmin;
	private Double tavg;
	private Integer dtmax;
	private Integer dtmin;
	private Double dtavg;

    private String eventInfo;

	public CoolingAnomalyStatusData(){}

	public CoolingAnomalyStatusData(int entityId, Date date, String eventInfo) {
        dtmin = null;
        dtmax = null;
        tmin = null;
        tmax = null;
        dtavg = null;
        tavg = null;
        this.date = date;
        this.eventInfo = eventInfo;
        this.entityId = entityId;
        // For 'Max Temperature:30;Average Temperature:27.5' the two items set tmax to 30 and tavg
        // to 27.5. An item with no colon or more than one is skipped. eventInfo must be non-null.
        String[] items = eventInfo.split(";");
        for(int i = 0;i < items.length; i++){
            String datas[] = items[i].split(":");
            if(datas.length != 2) continue;
            setValue(datas[0], datas[1]);
        }
    }

    /**
     * Keys match ignoring case but otherwise exactly, so surrounding spaces prevent a match.
     * Unknown keys are ignored, and a value that does not parse throws NumberFormatException.
     */
    public void setValue(String type, String value){
        if(type.equalsIgnoreCase("Max Temperature")){
            tmax =   Integer.parseInt(value);
        }else if(type.equalsIgnoreCase("Minimum Temperature")){
            tmin = Integer.parseInt(value);
        }else if(type.equalsIgnoreCase("Average Temperature")){
            tavg = Double.parseDouble(value);
        }else if(type.equalsIgnoreCase("Max Temperature increase")){
            dtmax = Integer.parseInt(value);
        }else if(type.equalsIgnoreCase("Minimum Temperature increase")){
            dtmin = Integer.parseInt(value);
        }else if(type.equalsIgnoreCase("Average Temperature increase")){
            dtavg = Double.parseDouble(value);
        }
    }

    public String generateInfo(){

        // Local variable, separate from the name field, which stays unchanged. The trailing space
        // lets '%sis' read as a name followed by ' is', and on lookup failure the name stays
        // empty.
        String name = "";
        try {
           name = DcmStub.getEntityProperty(entityId, EntityProperty.NAME) + " ";
        } catch (ConsoleStubException e) {
            AppLogger.warn("get entity name failed");
        }

        boolean useFahrenheit = DatabaseAccess.getInstance().getDisplayFahrenheitConfiguration();
        if(useFahrenheit){
            String newEventInfo = "";
            float newValue = 0.0f;
            if(tmax != null){
                // Converts Celsius to Fahrenheit with one decimal: 25 gives 32 + 45 = 77.0, and
                // round(x*10)/10 keeps a single digit.
                newValue = Math.round((32+tmax.intValue() * 1.8)*10) / 10.0f ;
                newEventInfo += "Max Temperature:" + newValue + ";";
            }
            if(tmin != null) {
                newValue = Math.round((32+tmin.intValue() * 1.8)*10) / 10.0f ;
                newEventInfo += "Minimum Temperature:" + newValue + ";";
            }
            if(tavg != null){
                newValue = (float)Math.round((32+tavg * 1.8)*10) / 10.0f ;
                newEventInfo += "Average Temperature:" + newValue + ";";
            }
            if(dtmax != null){
                // Temperature increases are differences, so they are scaled by 1.8 without the 32
                // offset: a rise of 5 gives 5 * 18 / 10.0 = 9.0.
                newValue = dtmax.intValue() * 18 / 10.0f ;
                newEventInfo += "Max Temperature increase:" + newValue + ";";
            }
            if(dtmin != null){
                newValue = dtmin.intValue() * 18 / 10.0f ;
                newEventInfo += "Minimum Temperature increase:" + newValue + ";";
            }
            if(dtavg != null){
                newValue = (float)(dtavg * 18)/10.0f ;
                newEventInfo += "Average Temperature increase:"+ newValue + ";";
            }

            eventInfo = newEventInfo;
        }
        // Replaces the final character, the trailing ';' in the rebuilt text, with a period; the
        // text must not be empty at this point.
        eventInfo = eventInfo.substring(0,eventInfo.length()-1) + ".";
        return String.format("The cooling status of the room %sis evaluated as an anomaly. The temperature distribution deviates from historical data. %s", name , eventInfo);
    }

	public Integer getTmax() {
		return tmax;
	}

	public void setTmax(Integer tmax) {
		this.tmax = tmax;
	}

	public Integer getTmin() {
		return tmin;
	}

	public void setTmin(Integer tmin) {
		this.tmin = tmin;
	}

	public Double getTavg() {
		return tavg;
	}

	public void setTavg(Double tavg) {
		this.tavg = tavg;
	}

	public Integer getDtmax() {
		return dtmax;
	}

	public void setDtmax(Integer dtmax) {
		this.dtmax = dtmax;
	}

	public Integer getDtmin() {
		return dtmin;
	}

	public void setDtmin(Integer dtmin) {
		this.dtmin = dtmin;
	}

	public Double getDtavg() {
		return dtavg;
	}

	public void setDtavg(Double dtavg) {
		this.dtavg = dtavg;
	}

	public int getEntityId() {
		return entityId;
	}

	public void setEntityId(int entityId) {
		this.entityId = entityId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

}
