/*
 * Produces CSV text of an entity's recent unhealthy event logs for an email attachment: a fixed
 * header row, then one quoted row per log entry from the latest dumping SEL log, each line ending
 * in CRLF. When the log count disagrees with ServerComponentFaults or the stub call fails, the
 * header is followed by an error line instead of data.
 */
package com.intel.console.server.event.emailGroup.email;

import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.serverComponentFaults.ServerComponentFaults;
import com.intel.dcm.api.helpers.EntityDumpingSelLog;
import com.intel.dcm.api.helpers.LogEntry;

public class EmailAttachmentUtil {
	public static String getRecentUnhealthyLogs(int entityId){
		StringBuilder stringBuilder=new StringBuilder();
	    stringBuilder.append("createTime");
	    stringBuilder.append(',');
	    stringBuilder.append("platform");
	    stringBuilder.append(',');
	    stringBuilder.append("logMessageBody");
	    stringBuilder.append(',');
	    stringBuilder.append("logMessageSeverity");
	    stringBuilder.append(',');
	    stringBuilder.append("rawRedfishLogBody");
	    stringBuilder.append("\r\n");
	    LogEntry[] logEntrys=null;
	    // The same text is logged and also placed in the CSV body on either failure path.
	    String recentUnhealthyLogsErrorMessage="Attach recent unhealthy event logs to email failed with exception, please check log for more information.";
		try {
			EntityDumpingSelLog dummpingSelLog=DcmStub.getLatestDumpingSelLog(entityId);
			if(dummpingSelLog!=null){
				logEntrys=dummpingSelLog.getLogArray();
				//double check log number	
				int expectedNumber=ServerComponentFaults.getHasRecentUnhealthyLogsCount(entityId);
				if(logEntrys==null||logEntrys.length!=expectedNumber){
					AppLogger.error("Attach recent unhealthy event logs to email failed with inconsistency, deviceId: "+entityId+", expected log number: "+String.valueOf(expectedNumber)+", actual log number: "+(logEntrys==null?"NULL":String.valueOf(logEntrys.length)));
					stringBuilder.append(recentUnhealthyLogsErrorMessage);
					stringBuilder.append("\r\n");
					return stringBuilder.toString();
				}
			}	
		} catch (ConsoleStubException e) {
			AppLogger.error(recentUnhealthyLogsErrorMessage, e);
			stringBuilder.append(recentUnhealthyLogsErrorMessage);
			stringBuilder.append("\r\n");	
			return stringBuilder.toString();
		}	
		// A null dumping log leaves logEntrys null, so only the header row is returned.
		if(logEntrys != null)
		{
			for(LogEntry log : logEntrys){
				// Null entries are skipped, so there may be fewer rows than array slots.
				if(log!=null){
					StringBuilder sb=new StringBuilder();
					String startQuete = "\"";
		            String endQuete = "\"";
		            sb.append(startQuete+(log.createTime != null ? log.createTime : "")+endQuete);
		            sb.append(',');
		            if(log.platform != null)
		            {
		            	// Doubles each embedded quote as CSV requires, and writes the escaped text
		            	// back into the LogEntry itself.
		            	log.platform = log.platform.replaceAll("\"", "\"\"");
		            }
		            sb.append(startQuete+(log.platform != null ? log.platform : "")+endQuete);
		            sb.append(',');
		            //escape special character: "
		            if(log.logMessageBody != null)
		            {
		            	log.logMessageBody = log.logMessageBody.replaceAll("\"", "\"\"");
		            }
		            sb.append(startQuete+(log.logMessageBody != null ? log.logMessageBody : "")+endQuete);
		            sb.append(',');
		            sb.append(startQuete+(log.logMessageSeverity != null ? log.logMessageSeverity : "")+endQuete);
		            sb.append(',');
		            //escape special character: "
		            if(log.rawRedfishLogBody != null)
		            {
		            	log.rawRedfishLogBody = log.rawRedfishLogBody.replaceAll("\"", "\"\"");
		            }
		            sb.append(startQuete+(log.rawRedfishLogBody != null ? log.rawRedfishLogBody : "")+endQuete);
		            sb.append("\r\n");
				    stringBuilder.append(sb.toString());	
				}				
			}
		}		
		return stringBuilder.toString();	
	}
}
