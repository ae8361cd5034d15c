/*
 * Writes a rack capacity report as CSV. It prints one header line with the weight unit inserted
 * into the weight column titles, then one CRLF-terminated row per GroupData, in array order, with
 * location, space, power and weight figures. Negative figures mark a value as unavailable and
 * print as N/A. weightUnit only labels the header; the bean values are written as they stand.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.dataAccess.GroupData;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;

import java.io.PrintWriter;

public class ExportRackCapacityData {
	
	private PrintWriter writer;
	private GroupData[] datas;
	
	/**
	 * Label text substituted into the four weight headers through the %1$s positional reference.
	 */
	private String weightUnit;

	public ExportRackCapacityData(PrintWriter writer, GroupData[] datas, String weightUnit) {
		this.writer = writer;
		this.datas = datas;
		this.weightUnit = weightUnit;
	}

	
	
	public void export() throws ConsoleStubException {
		
		// The header ends with println's line separator, while data rows end in an explicit
		// "\r\n".
		writer.println(String.format( "Rack Name,dc,room,row,"
				+ "Space - Total (U),Space - Used (U),Space - Available (U), Space - Continuous (U), Space - Utilization, "
				+ "Power - Total (W), Power - Used (W), Power - Available (W), Power - Utilization, "
				+ "Weight - Total (%1$s), Weight - Used (%1$s), Weight - Available (%1$s), Weight - Utilization", weightUnit));
		for (GroupData rack : datas) {
			StringBuilder sb = new StringBuilder(256);
			// Text fields pass through ConsoleUtility.getCsvTxt before being joined with commas;
			// numeric fields are appended unquoted.
			sb.append(ConsoleUtility.getCsvTxt(rack.getName()));
			sb.append(',');
			sb.append(ConsoleUtility.getCsvTxt(rack.getDc()));
			sb.append(',');
			sb.append(ConsoleUtility.getCsvTxt(rack.getRoom()));
			sb.append(',');
			sb.append(ConsoleUtility.getCsvTxt(rack.getRow()));
			
			sb.append(',');
			sb.append((rack.getSpaceCapacity() >= 0) ? rack.getSpaceCapacity() : "N/A");
			sb.append(',');
			// Space figures other than capacity are cast to double, so 12 used units print as
			// "12.0".
			sb.append((rack.getSpaceUsed() >= 0) ? (double)rack.getSpaceUsed() : "N/A");
			sb.append(',');
			sb.append((rack.getSpaceAvailable() >= 0) ? (double)rack.getSpaceAvailable() : "N/A");
			sb.append(',');
			sb.append((rack.getMaxContinuousSpaceAvailable() >= 0) ? (double)rack.getMaxContinuousSpaceAvailable() : "N/A");
			sb.append(',');
			// Utilization is a ratio scaled to percent with two decimals: 0.756 prints "75.60%".
			sb.append((rack.getSpaceUtilization() >= 0) ? String.format("%1.2f",rack.getSpaceUtilization()*100.0)+"%" : "N/A");
						
			sb.append(',');
			sb.append((rack.getPowerCapacity() >= 0) ? rack.getPowerCapacity() : "N/A");
			sb.append(',');
			sb.append((rack.getPowerUsed() >= 0) ? rack.getPowerUsed() : "N/A");
			sb.append(',');
			sb.append((rack.getPowerAvailable() >= 0) ? rack.getPowerAvailable() : "N/A");
			sb.append(',');
			sb.append((rack.getPowerUtilization() >= 0) ? String.format("%1.2f",rack.getPowerUtilization()*100.0)+"%" : "N/A");
			
			sb.append(',');
			// Weights are written as whole numbers through %.0f.
			sb.append((rack.getWeightCapacity() >= 0) ? String.format("%.0f",rack.getWeightCapacity()) : "N/A");
			sb.append(',');
			sb.append((rack.getWeightUsed() >= 0) ? String.format("%.0f",rack.getWeightUsed()) : "N/A");
			sb.append(',');
			
			// Available weight depends on capacity: with a known capacity a negative available
			// value prints 0, and only an unknown capacity prints N/A.
			if (rack.getWeightCapacity() >= 0 ) {
			sb.append( (rack.getWeightAvailable()>=0) ?  String.format("%.0f",rack.getWeightAvailable()) : 0);
			}
			else {
			sb.append("N/A");	
			}
			sb.append(',');
			sb.append((rack.getWeightUtilization() >= 0) ? String.format("%1.2f",rack.getWeightUtilization()*100.0)+"%" : "N/A");
				
			sb.append("\r\n");
			writer.print(sb.toString());
		}
		
		// The writer is flushed but left open for the caller.
		writer.flush();
		
		
	}
}
