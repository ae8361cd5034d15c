/*
 * Writes an array of events as CSV to a writer the caller supplies. It emits one header line, then
 * one row per event with severity, entity, serial number, category, type, description and
 * timestamp. Missing values are written as "N/A", and the writer is flushed but left open for the
 * caller.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EventCategory;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;

import java.io.PrintWriter;

public class ExportEventData 
{
    private EventData[] eventData;
    private PrintWriter writer;
    
	public ExportEventData(PrintWriter writer, EventData[] eventData)
	{
		this.eventData = eventData;
		this.writer = writer;
	}
    public void export() throws ConsoleStubException
    {
        // The header ends with the platform line separator via println, while each row below ends
        // with an explicit CRLF.
        writer.println("Severity, Entity, Serial Number, Category, Event Type, Description, Time Stamp");

		for(EventData event : this.eventData)
		{
		    // Severity codes 0 to 4 become names; any other code is written as "N/A".
		    StringBuilder sb = new StringBuilder(256);
		    	
		    //Severity
		    switch(event.getSeverity())
		    {
		    	case 0:
		    		sb.append("Custom");
		    		break;
		    	case 1:
		    		sb.append("Critical");
			    	break;
		    	case 2:
		    		sb.append("Error");
			    	break;
		    	case 3:
		    		sb.append("Warning");
			    	break;
		    	case 4:
		    		sb.append("Info");
			    	break;
		    	default:
		    		sb.append("N/A");
		    }
		    sb.append(',');
		    // Entity, serial number and description are wrapped in double quotes before getCsvTxt;
		    // category, type and timestamp get no added quotes.
		    sb.append(ConsoleUtility.getCsvTxt(event.getEntityName() != null ? "\"" + event.getEntityName() + "\"" : "N/A"));
	        
		    sb.append(',');
		    sb.append(ConsoleUtility.getCsvTxt(event.getAssetTag() != null ? "\"" + event.getAssetTag() + "\"" : "N/A"));

		    sb.append(',');
		    sb.append(ConsoleUtility.getCsvTxt(event.getEventCategory() != null ? EventCategory.convertEventCategoryToStr(event.getEventCategory()) : "N/A"));
	    
		    sb.append(',');
		    sb.append(ConsoleUtility.getCsvTxt(event.getEventType()!=null ? event.getEventType() : "N/A"));
	        
		    sb.append(',');
		    sb.append(ConsoleUtility.getCsvTxt(event.getDescription() != null ? "\"" + event.getDescription()  + "\"" : "N/A"));

		    sb.append(',');
		    sb.append(ConsoleUtility.getCsvTxt(event.getTimestamp() != null ? event.getTimestamp().toString() : "N/A"));
		        
		    sb.append("\r\n");
		                    
		    writer.print(sb.toString());
		}
			
		writer.flush();
    }
    
 }
