/*
 * Writes devices as CSV to a PrintWriter: one header row, then one row per device with fourteen
 * fixed columns and, optionally, one column per custom attribute. Status and health values are
 * replaced with localized text. The writer is flushed but not closed.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.dcm.api.helpers.CustomAttributeDef;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class ExportDeviceSearchResult {

	private Device[] deviceList;
	private PrintWriter writer;
	private boolean includeCustomAttributes;
	
	/**
	 * Includes the custom attribute columns by default.
	 */
	public ExportDeviceSearchResult(PrintWriter writer, Device[] deviceList) {
		this(writer, deviceList, true);
	}
	
	public ExportDeviceSearchResult(PrintWriter writer, Device[] deviceList, boolean includeCustomAttributes) {
		this.deviceList = deviceList;
		this.writer = writer;
		this.includeCustomAttributes = includeCustomAttributes;
	}
	
	public void export() throws ConsoleStubException 
	{
		String header = "Name, Address, Serial Number, Device Model, Status, Capability, " +
				"Location, Description, Management Module Firmware Version, BIOS Version, SDR Version, ME Version, Health Status, Health Data Timestamp";
		CustomAttributeDef[] customFields = null;
			
		if (includeCustomAttributes)
		{
			// Fetched once, so the header and every row use the same attribute list and order;
			// built-in names appear plain and all others get a trailing asterisk.
			customFields = DcmStub.enumerateCustomAttributes(true);
			if(customFields != null)
			{
				for(CustomAttributeDef field : customFields)
				{
					header += ("," + (field.isBuildIn() ? field.getName() : (field.getName() + "*")));
				}
			}
		}
		writer.println(header);
		DcModel.setDeviceListPath(deviceList);
		for(Device device : deviceList)
		{
			String powerState = null;
			
			// A null power status adds nothing; on, off and unknown, in any case, append " | " and
			// a localized word to the status column.
			if (device.getPowerStatus() == null) {
				powerState = "";
			} else if (device.getPowerStatus().equalsIgnoreCase("on")) 
			{
				powerState = " | " + ConsoleResource.getMessage("Power_Status_On");
			} else if (device.getPowerStatus().equalsIgnoreCase("off")) 
			{
				powerState = " | " + ConsoleResource.getMessage("Power_Status_Off");
			} else if (device.getPowerStatus().equalsIgnoreCase("unknown")) 
			{
				powerState = " | " + ConsoleResource.getMessage("Power_Status_Unknown");
			}

			String name = ConsoleUtility.getCsvTxt(device.getName());
			String model = ConsoleUtility.getCsvTxt(device.getModel());
			String desc = ConsoleUtility.getCsvTxt(device.getDescription());

			StringBuilder sb= new StringBuilder();
			sb.append((name != null ? name : ""));
			sb.append(',');
			sb.append((device.getIpAddress() != null ? device.getIpAddress() : ""));
			sb.append(',');
			// The third column, headed Serial Number, is filled from the asset tag.
			sb.append((device.getAssetTag() != null ? ConsoleUtility.getCsvTxt(device.getAssetTag()) : ""));
			sb.append(',');
			sb.append((model != null ? model : ""));
			sb.append(',');
			sb.append((device.getCommStatus() != null ? device.getCommStatus() : "") + powerState);
			sb.append(',');
			sb.append((device.getCapability() != null ? device.getCapability() : ""));
			sb.append(',');
			sb.append((device.getFullGroup() != null ? ConsoleUtility.getCsvTxt(device.getFullGroup()) : ""));
			sb.append(',');
			sb.append((desc != null ? desc : ""));
			sb.append(',');
			sb.append((device.getBmcVersion() != null ? ConsoleUtility.getCsvTxt(device.getBmcVersion()) : ""));
			sb.append(',');
			sb.append((device.getBiosVersion() != null ? ConsoleUtility.getCsvTxt(device.getBiosVersion()) : ""));
			sb.append(',');
			sb.append((device.getSdrVersion() != null ? ConsoleUtility.getCsvTxt(device.getSdrVersion()) : ""));
			sb.append(',');
			sb.append((device.getMeVersion() != null ? ConsoleUtility.getCsvTxt(device.getMeVersion()) : ""));
			sb.append(',');
			// OK, NOT OK and Unknown, in any case, are replaced with localized text; any other
			// value is written unchanged.
			if(device.getHealthStatus() != null) {
				String status = device.getHealthStatus();
				if(status.equalsIgnoreCase("OK")) {
					status = ConsoleResource.getMessage("Health_Status_OK");
				}
				else if(status.equalsIgnoreCase("NOT OK")) {
					status = ConsoleResource.getMessage("Health_Status_NOT_OK");
				}
				else if(status.equalsIgnoreCase("Unknown")) {
					status = ConsoleResource.getMessage("Health_Status_Unknown");
				}
				sb.append(status);
			}
			else {
				sb.append("");
			}
			sb.append(',');
			if(device.getHealthDataTimestamp() != null) {
				Date d = device.getHealthDataTimestamp();
				// Prints an ISO 8601 style time with an offset such as +02:00 or Z; the single S
				// prints milliseconds without zero padding, so 5 ms appears as 5.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SXXX");
				sb.append(sdf.format(d));
			}
			else {
				sb.append("");
			}
			
			if (includeCustomAttributes)
			{
				Map<String,String> customValues = device.getCustomValues();
				if(customFields != null)
				{
					for(CustomAttributeDef field : customFields)
					{
						// A missing value map still emits one empty cell per attribute, keeping
						// every row aligned with the header.
						if (customValues == null) 
						{
							sb.append(",");
						} else {
							// Values are keyed by the attribute id as a string, so id 7 looks up
							// "7".
							String customValue = customValues.get("" + field.getId());
							customValue = ConsoleUtility.getCsvTxt(customValue);
							sb.append(',');
							sb.append(customValue != null ? customValue : "");
						}
					}
				}
			}
			// Rows end with CRLF, while the header, written with println, ends with the platform
			// line separator.
			sb.append("\r\n");
			writer.print(sb.toString());
		}
		writer.flush();
	}

}
