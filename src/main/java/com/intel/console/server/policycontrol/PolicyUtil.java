/*
 * Builds a one-line, brace-delimited text summary of a power policy for action logs.
 * toActionLogString collects the policy's basic fields, then appends the schedule text from
 * getScheduleInfo and the per-child priority list from getChildrenInfo. getChildrenInfo looks up
 * the entity's direct children through PolicyControl. Each helper catches its own failures and
 * returns an empty string, so a failed schedule or child lookup drops only that section, not the
 * whole summary.
 */
package com.intel.console.server.policycontrol;

import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.policyControl.IntegerProperty;
import com.intel.console.server.bean.policyControl.PolicyData;
import com.intel.console.server.bean.policyControl.PolicyEntityInfo;
import com.intel.console.server.bean.policyControl.SimpleEntityInfo;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.Date;
import java.util.HashMap;

public class PolicyUtil {

    /**
     * Output has the form {entity name=<path>,policy name=P,policy enabled=true,policy
     * type=T,reserve budget (W)=50,power cap (W)=400,schedule=...,child priorities=[...]}, and
     * only state 1 counts as enabled.
     */
    public static String toActionLogString(PolicyData data) {
        String name = data.getName();
        int entityId = data.getEntityId();
        String entityName = data.getEntityName();
        int state = data.getState();
        String type = data.getType();
        int reserveBudget = data.getReserveBudget();
        int threshold = data.getThreshold();

        try {
            //get entity full path
            String pathString = entityName;
            try {
                EntityFullPath fullPathName = DataAccess.getFullPathName(entityId);
                pathString = fullPathName.pathString;
            } catch (Throwable t) {
                AppLogger.error("Failed to get entity path with t=" + t, t);
            }
            // the basic info
            String ret = "{entity name=" + pathString
                    + ",policy name=" + name
                    + ",policy enabled=" + (state == 1)
                    + ",policy type=" + type
                    + ",reserve budget (W)=" + reserveBudget
                    + ",power cap (W)=" + threshold
                    + getScheduleInfo(data)
                    + getChildrenInfo(data)
                    + "}";

            return ret;
        } catch (Throwable t) {
            // If building the summary itself fails, the caller still gets a string, carrying only
            // the policy name.
            AppLogger.error("Failed to run PolicyData.toActionLogString() with t=" + t, t);
            return "{policy name=" + name + "}";
        }
    }
    
    /**
     * Treats the value as minutes since midnight and renders zero-padded HH:MM. For example, 570
     * gives hour 9 and minute 30, so "09:30". Zero and negative inputs, including the -1 used for
     * an unset hour, return an empty string.
     */
    private static String getHourMintuesFromInt(int startHour){
        if(startHour <= 0)
            return "";
        int hour = startHour /60;
        int min = startHour %60;
        StringBuilder sbSchedule = new StringBuilder();
        sbSchedule.append(hour >= 10 ? ("" + hour): ("0" + hour));
        sbSchedule.append(":");
        sbSchedule.append(min >= 10 ? ("" + min): ("0" + min));
        return sbSchedule.toString();
    }

    private static String getScheduleInfo(PolicyData data) {
        Date startTime = data.getStartTime();
        Date endTime = data.getEndTime();
        int startHour = data.getStartHour();
        int endHour = data.getEndHour();
        String[] days = data.getDays();

        // Any exception in here, such as from a null days array, is caught below and the schedule
        // section is then left out entirely.
        try {
            // Permanent only when there are no days, both dates are null and both hours are -1.
            // With no days and both hours -1 but a date set, it is Specific Time. Anything else is
            // Recurrent, which prints every field.
            StringBuilder sbSchedule = new StringBuilder();

            // permanent policy
            if (days.length == 0 && startTime == null && endTime == null && startHour == -1 && endHour == -1) {
                String schedule = "Permanent Policy";
                sbSchedule.append(",schedule=" + schedule);
            } else if (days.length == 0 && startHour == -1 && endHour == -1) { // specific start/end Time
                String schedule = "Specific Time";
                sbSchedule.append(",schedule=" + schedule);
                sbSchedule.append(",start time=" + startTime);
                sbSchedule.append(",end time=" + endTime);
            } else { // recurrent
                String schedule = "Recurrent";
                // recurrent
                sbSchedule.append(",schedule=" + schedule);
                sbSchedule.append(",start time=" + startTime);
                sbSchedule.append(",end time=" + endTime);
                sbSchedule.append(",start hour=" + getHourMintuesFromInt(startHour));
                sbSchedule.append(",end hour=" + getHourMintuesFromInt(endHour));
                sbSchedule.append(",days=[");
                // Days are comma-joined inside brackets, for example [Mon,Tue], with no prefix
                // before the first.
                for (int i = 0; i < days.length; i++) {
                    String prefix = i == 0 ? "" : ",";
                    sbSchedule.append(prefix + days[i]);
                }
                sbSchedule.append("]");
            }

            return sbSchedule.toString();
        } catch (Throwable t) {
            AppLogger.error("Failed to get policy getScheduleInfo with t=" + t, t);
            return "";
        }
    }

    private static String getChildrenInfo(PolicyData data) {
        int entityId = data.getEntityId();
        IntegerProperty[] info = data.getInfo();

        try {
            // Translates stored priority values 1 to 4 into their labels for the log text.
            HashMap<Integer, String> priorityMap = new HashMap<>();
            priorityMap.put(1, "low");
            priorityMap.put(2, "medium");
            priorityMap.put(3, "high");
            priorityMap.put(4, "critical");
            // get children info
            PolicyEntityInfo childInfos = PolicyControl.getDirectChildren(new IdRequest(entityId));
            SimpleEntityInfo[] children = childInfos.getEntities();
            IntegerProperty[] childrenToBeMerge = info;
            StringBuilder sb = new StringBuilder();

            // get children info
            sb.append(",child priorities=[");
            String priority = "medium";
            // Each child starts as medium and is overridden only when the policy's info array has
            // an entry with the same id. If several entries match, the last one wins.
            for (int i = 0; i < children.length; i++) {
                priority = "medium";
                for (int j = 0; j < childrenToBeMerge.length; j++) {
                    if (children[i].getId() == childrenToBeMerge[j].getId()) {
                        priority = priorityMap.get(childrenToBeMerge[j].getValue());
                    }
                }

                String prefix = i == 0 ? "" : ",";
                sb.append(prefix + "{child name:" + children[i].getName() + ",priority:" + priority + "}");
            }
            sb.append("]");

            return sb.toString();
            
        } catch (Throwable t) {
            AppLogger.error("Failed to policy getChildrenInfo with t=" + t, t);
            return "";
        }
    }
}
