/*
 * Serves a paged, sorted and filtered query for historical events. getHistoricalEvents first runs
 * validateParams, which checks the entity and the time range and parses the severity string into a
 * map from event category to a set of numeric severity codes. The method then turns that map, the
 * time window and the entity's sub-entity ids into a flat list of FilterDescriptor objects with
 * bracket and AND flags. It sends that list, with pagination and sort settings, to
 * EventReqHandler.enumerateEventData and maps each returned EventData into a HistoricalEventInfo.
 * Stub, database and I/O failures surface as a RestException with INTERNAL_ERROR.
 */
package com.intel.console.rest.service.event;

import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.GeneralPageData;
import com.intel.console.rest.model.HistoricalEventInfo;
import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.springframework.stereotype.Service;

@Service
public class GetHistoricalEventService {

    /**
     * Field names accepted for sortField; after trimming, the match is exact and case-sensitive.
     */
    private static List<String> validFields=Arrays.asList("severity", "entityName","assetTag","eventType","description","timestamp");
    /**
     * A severity's position in this list is its numeric code, so CUSTOM is 0 and ALL is 5; indexOf
     * turns names into codes and get turns codes back into names.
     */
    private static List<String> validSeverities=Arrays.asList("CUSTOM","CRITICAL","ERROR","WARNING","INFORMATIVE","ALL");
    /**
     * The codes of the five real severities, CUSTOM through INFORMATIVE, used as the severity
     * filter when a category asks for ALL or gives no severity.
     */
    private static String[] validSeverityValues={"0","1","2","3","4"};

    /**
     * Returns one page of events with its totals. Only startDateTime is required; a null entityId,
     * page, itemsPerPage, sortField or sortOrder falls back to all entities, page 0, 10 rows,
     * timestamp and descending.
     */
    public GeneralPageData getHistoricalEvents(
            Integer entityId, String severity, OffsetDateTime startDateTime, OffsetDateTime endDateTime,
            Integer page, Integer itemsPerPage,
            String sortField, String sortOrder) {

        // Filled by validateParams with PREDEFINED_EVENT and/or NOTIFICATION keys, each mapped to
        // severity codes as strings; only categories named in the severity string get a key, or
        // both when severity is null or has a bare list.
        Map<String, Set<String>> severityTypes = new HashMap<>();
        //Validate all the parameters.
        validateParams(entityId,severity,severityTypes,startDateTime,endDateTime,page,itemsPerPage,sortField,sortOrder);
        // -1 means no entity, so the sub-entity lookup and the entity filter are both skipped
        // below.
        if(entityId==null){
            entityId=-1;
        }

        GeneralPageData ret = new GeneralPageData();
        Date start = new Date(startDateTime.toInstant().toEpochMilli());
        Date end = null;
        // With no end time the window runs up to now, and a start at or after now returns an empty
        // page with no totals set.
        if (endDateTime == null) {
            end = new Date();
            if(!start.before(end)){
                //if no end time, return empty list if start time is after current time.
                return ret;
            }
        }else{
            end = new Date(endDateTime.toInstant().toEpochMilli());
        };
        // Filter strings keep whole seconds only, so an end of 10:00:00.500 becomes 10:00:01.500,
        // is formatted as 10:00:01, and timestamp < 10:00:01 keeps events stamped 10:00:00.
        end = new Date(end.getTime() + 1000); //expand end time by 1s to make sure seconds after endDateTime included in timestamp<end of filter.

        //pagination
        CriteriaDescriptor crDes = new CriteriaDescriptor();
        PaginationDescriptor paDes = new PaginationDescriptor();
        if(page == null){
            paDes.setCurrentPage(0);
        }else{
            paDes.setCurrentPage(page);
        }
        if(itemsPerPage == null){
            paDes.setRowCountPerPage(10);
        }else{
            paDes.setRowCountPerPage(itemsPerPage);
        }
        crDes.setPaginationObj(paDes);

        //sorting
        SortDescriptor[] sortObjs=new SortDescriptor[1];
        sortObjs[0] = new SortDescriptor();
        if(sortField == null){
            sortObjs[0].setField("timestamp");
        }else{
            sortObjs[0].setField(sortField.trim());
        }

        if(sortOrder == null){
            sortObjs[0].setOrder(2);   //desc
        }else{
            // Validation allows only asc or desc here, so desc maps to 2 and asc to 1.
            sortObjs[0].setOrder("desc".equalsIgnoreCase(sortOrder.trim().toLowerCase())?2:1);
        }
        crDes.setSortObj(sortObjs);

        //filter
        ArrayList<FilterDescriptor> fds = new ArrayList<>();
        // Opens a bracket; the same object is added again later, with the end-time and entity
        // filters, to open the second group when two categories are queried.
        FilterDescriptor stime = new FilterDescriptor();
        stime.setField("timestamp");
        stime.setOp(">=");
        stime.setOpTarget(new String[]{formatDateToGMTString(start)});
        stime.setBracketBefore(true);
        fds.add(stime);

        FilterDescriptor etime = new FilterDescriptor();
        etime.setField("timestamp");
        etime.setOp("<");
        etime.setOpTarget(new String[]{formatDateToGMTString(end)});

        fds.add(etime);

        //entityId
        FilterDescriptor subfd = new FilterDescriptor();
        ArrayList<String> allEntityIdsStrings = null;
        if(entityId != -1) {
            try {
                // The ids come back as strings and all become targets of a single "=" filter on
                // entityId.
                allEntityIdsStrings=EventReqHandler.getAllSubEntityIds(entityId);
            } catch (ConsoleStubException e) {
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
            
            // If the entity has no sub-entities the entity filter holds the entity itself, so
            // only its events match.
            if(allEntityIdsStrings.isEmpty()){
                allEntityIdsStrings.add(String.valueOf(entityId));
            }
            if(!allEntityIdsStrings.isEmpty()){
                subfd.setField("entityId");
                subfd.setOp("=");
                subfd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
                fds.add(subfd);
            }
        }

        // True only when both categories are present; it is cleared after the first pass, so only
        // the first category's group is followed by a repeat of the shared filters.
        boolean hasNext = severityTypes.size() > 1;
        // Each category adds a group: its category filters, then a severity filter that closes the
        // bracket. With two categories, the first group's severity filter is not ANDed with what
        // follows. The time and entity filters are then repeated to open the next group. HashMap
        // order decides which category comes first.
        for(String category : severityTypes.keySet()){
            //category filter.
            if(category.equalsIgnoreCase("PREDEFINED_EVENT")) {
                // Predefined events have both notificationId and customEventId at -1, the same
                // test the response mapping below uses to label them.
                FilterDescriptor preEvent = new FilterDescriptor();
                preEvent.setField("notificationId");
                preEvent.setOp("=");
                preEvent.setOpTarget(new String[]{String.valueOf(-1)});
                fds.add(preEvent);
                //customEventId=-1 for preEvent.
                FilterDescriptor customEventFilter = new FilterDescriptor();
                customEventFilter.setField("customEventId");
                customEventFilter.setOp("=");
                customEventFilter.setOpTarget(new String[]{String.valueOf(-1)});
                fds.add(customEventFilter);
            }else{
                // Notification events need notificationId > 0 or customEventId > 0; this filter
                // opens a bracket and is not ANDed to the customEventId filter, which closes it.
                FilterDescriptor notifi = new FilterDescriptor();
                notifi.setField("notificationId");
                notifi.setOp(">");
                notifi.setOpTarget(new String[]{String.valueOf(0)});
                notifi.setBracketBefore(true);
                notifi.setBracketAfter(false);
                notifi.setAndWithNextfield(false);
                fds.add(notifi);
                FilterDescriptor customEventFilter = new FilterDescriptor();
                customEventFilter.setField("customEventId");
                customEventFilter.setOp(">");
                customEventFilter.setOpTarget(new String[]{String.valueOf(0)});
                customEventFilter.setBracketBefore(false);
                customEventFilter.setBracketAfter(true);
                fds.add(customEventFilter);
            }

            //severity filter
            if (severityTypes.get(category).size() > 0
                    && !severityTypes.get(category).contains(String.valueOf(validSeverities.indexOf("ALL")))) {
                // A set holding code 5 (ALL) goes to the else branch instead, so that code never
                // reaches the filter.
                FilterDescriptor severityFilter = new FilterDescriptor();
                severityFilter.setField("severity");
                severityFilter.setOp("=");
                severityFilter.setOpTarget(severityTypes.get(category).toArray(new String[]{}));
                severityFilter.setBracketAfter(true);
                severityFilter.setAndWithNextfield(!hasNext);
                fds.add(severityFilter);
            }else{ //ALL or no severity given
                // An empty set or ALL lists all five codes 0 to 4, which keeps a severity filter
                // in place to close the group's bracket.
                FilterDescriptor severityFilter = new FilterDescriptor();
                severityFilter.setField("severity");
                severityFilter.setOp("=");
                severityFilter.setOpTarget(validSeverityValues);
                severityFilter.setBracketAfter(true);
                severityFilter.setAndWithNextfield(!hasNext);
                fds.add(severityFilter);
            }

            if(hasNext){
                fds.add(stime);
                fds.add(etime);
                if(entityId != -1 && !allEntityIdsStrings.isEmpty()) {
                    fds.add(subfd);
                }
            }
            hasNext = false;

        }

        crDes.setFilterObj(fds.toArray(new FilterDescriptor[]{}));
        JobBaseResponse response=null;
        try {
            response = EventReqHandler.enumerateEventData(crDes);
        } catch (ConsoleStubException | ConsoleIllegalArgumentException | ConsoleConfigException | ConsoleDbException | ConsoleSecurityException | IOException e) {
            throw new RestException(ErrorCode.INTERNAL_ERROR);
        }

        // Totals, page size and page number come from the pagination descriptor in the response,
        // not from the request; a response of any other type gives an empty page.
        if(response instanceof JobResponse){
            JobResponse res = (JobResponse)response;
            ret.setTotalItems(res.getCriteriaObj().getPaginationObj().getTotalItemsCount());
            ret.setItemsPerPage(res.getCriteriaObj().getPaginationObj().getRowCountPerPage());
            ret.setPage(res.getCriteriaObj().getPaginationObj().getCurrentPage());
            Object datas = res.getResponseObj();
            if (datas instanceof EventData[]) {
                EventData[] eventDatas = (EventData[]) datas;
                List<Object> events = new ArrayList<>();
                for (int i = 0; i < eventDatas.length; i++) {
                    HistoricalEventInfo event = new HistoricalEventInfo();
                    event.setEventId(eventDatas[i].getId());
                    event.setEntityId(eventDatas[i].getEntityId());
                    event.setEntityName(eventDatas[i].getEntityName());
                    event.setAssetTag(eventDatas[i].getAssetTag());
                    event.setDescription(eventDatas[i].getDescription());
                    // Maps the numeric code back to its name by position; for example, 2 becomes
                    // ERROR.
                    event.setSeverity(validSeverities.get(eventDatas[i].getSeverity()));
                    event.setEventType(eventDatas[i].getEventType());
                    event.setEventCategory((eventDatas[i].getNotificationId().intValue() == -1 && eventDatas[i].getCustomEventId() == -1)?
                            "PREDEFINED_EVENT":"NOTIFICATION");
                    event.setTimestamp(eventDatas[i].getTimestamp());
                    events.add(event);
                }
                ret.setDataList(events);

            }
        }
        return ret;
    }

    /**
     * Checks entity and severity, then time, then pagination, so the first failing check decides
     * the error code. Filling severityTypes is a side effect that getHistoricalEvents depends on.
     */
    public void validateParams(Integer entityId, String severity, Map<String, Set<String>> severityTypes,
                               OffsetDateTime startDateTime, OffsetDateTime endDateTime,
                               Integer page, Integer itemsPerPage,
                               String sortField, String sortOrder){
        //validate entityId & severity
        validateIdandServerity(entityId, severity, severityTypes);
        //validate time
        validateTime(startDateTime,endDateTime);

        //validate Pagination
        validatePagination(page,itemsPerPage,sortField,sortOrder);
    }

    /**
     * Checks that a given entity exists, then parses severity into groups split by "|". Each group
     * is either "CATEGORY:sev1,sev2" for one category or a bare "sev1,sev2" applied to both. Names
     * are trimmed and upper-cased. Example: "notification:critical,error|warning" gives
     * NOTIFICATION {1,2,3} and PREDEFINED_EVENT {3}.
     */
    private void validateIdandServerity(Integer entityId, String severity, Map<String, Set<String>> severityTypes){
        if(entityId != null && entityId != -1){
            try {
                // Called only for its exception: an invalid-id error from the stub becomes
                // TARGET_NOT_EXISTED, and any other stub error becomes INTERNAL_ERROR.
                DcmStub.getEntityProperty(entityId,EntityProperty.ENTITY_TYPE);
            } catch (ConsoleStubException e) {
                //error code of the stub when the target entity does not exist
                throw new RestException(e.getErrorCode()==ConsoleErrorCode.ERR_SDK_INVALID_ID? ErrorCode.TARGET_NOT_EXISTED:ErrorCode.INTERNAL_ERROR);
            }
        }
        if(severityTypes==null){
            severityTypes = new HashMap<>();
        }
        if (severity != null) {
            //category:severity1,severity2|category:severity1,severity2
            String[] severityStrs= severity.trim().split("\\|");
            // Happens for input made only of separators, such as "|", because split drops trailing
            // empty strings.
            if(severityStrs.length == 0){
                throw new RestException(ErrorCode.INVALID_SEVERITY);
            }

            for (String str:severityStrs) {
                if(str.indexOf(":") != -1){
                    String[] items=str.split(":");
                    // Rejects a category with no severities, such as "NOTIFICATION:", as well as a
                    // group with more than one colon.
                    if(items.length != 2){
                        throw new RestException(ErrorCode.INVALID_SEVERITY);
                    }
                    String category=items[0].trim().toUpperCase();
                    if(!category.equalsIgnoreCase("PREDEFINED_EVENT")&&!category.equalsIgnoreCase("NOTIFICATION")){
                        throw new RestException(ErrorCode.INVALID_SEVERITY);
                    }
                    if(!severityTypes.containsKey(category)){
                        HashSet<String> values=new HashSet<>();
                        severityTypes.put(category,values);
                    }
                    String[] sndItems=items[1].trim().split(",");
                    for (String sndStr:sndItems) {
                        String sndSeverity=sndStr.trim().toUpperCase();
                        if(!validSeverities.contains(sndSeverity)){
                            throw new RestException(ErrorCode.INVALID_SEVERITY);
                        }
                        // Once ALL is in the set, the rest of this group is skipped; names listed
                        // before ALL stay, but the query treats any set containing ALL as all
                        // severities.
                        if(severityTypes.get(category).contains(String.valueOf(validSeverities.indexOf("ALL")))) {
                            break;
                        }
                        severityTypes.get(category).add(String.valueOf(validSeverities.indexOf(sndSeverity)));
                    }
                }else {
                    String[] items=str.trim().split(",");
                    List<String> categories= Arrays.asList("PREDEFINED_EVENT","NOTIFICATION");
                    for (String item:items) {
                        String sndSeverity=item.trim().toUpperCase();
                        if(!validSeverities.contains(sndSeverity)){
                            throw new RestException(ErrorCode.INVALID_SEVERITY);
                        }
                        for (String category:categories){
                            if(!severityTypes.containsKey(category)) {
                                HashSet<String> values = new HashSet<>();
                                severityTypes.put(category, values);
                            }
                            // As in the colon branch, a category already holding ALL takes no
                            // further codes from this bare list.
                            if(severityTypes.get(category).contains(String.valueOf(validSeverities.indexOf("ALL")))) {
                                continue;
                            }
                            severityTypes.get(category).add(String.valueOf(validSeverities.indexOf(sndSeverity)));
                        }
                    }
                }
            }
        } else{
            //init severityTypes
            if(!severityTypes.containsKey("PREDEFINED_EVENT")) {
                // With no severity string, both categories get empty sets, which the query treats
                // as all severities.
                HashSet<String> values = new HashSet<>();
                severityTypes.put("PREDEFINED_EVENT", values);
            }
            if(!severityTypes.containsKey("NOTIFICATION")) {
                HashSet<String> values = new HashSet<>();
                severityTypes.put("NOTIFICATION", values);
            }
        }
    }

    /**
     * Requires a start time; when an end time is given, the start must be strictly before it, so
     * equal times are rejected.
     */
    private void validateTime(OffsetDateTime startDateTime, OffsetDateTime endDateTime){
        //validate time
        if(startDateTime == null){
            throw new RestException(ErrorCode.START_TIME_IS_REQUIRED);
        }
        Date startTime = new Date(startDateTime.toInstant().toEpochMilli());
        Date endTime = null;
        if(endDateTime != null){
            endTime=new Date(endDateTime.toInstant().toEpochMilli());
            if(endTime != null && !startTime.before(endTime)){
                throw new RestException(ErrorCode.START_TIME_BEFORE_END_TIME);
            }
        }
    }

    /**
     * Page may be 0 but not negative, and itemsPerPage must be at least 1. sortField must be one
     * of validFields, and sortOrder must be asc or desc in any case. The trimmed copies are local,
     * so getHistoricalEvents trims again.
     */
    private void validatePagination(Integer page, Integer itemsPerPage, String sortField, String sortOrder){
        if(page != null && page < 0){
            throw new RestException(ErrorCode.INVALID_PAGE);
        }
        if(itemsPerPage != null && itemsPerPage <= 0){
            throw new RestException(ErrorCode.INVALID_ITEMS_PER_PAGE);
        }
        if(sortField != null){
            sortField=sortField.trim();
            if(!validFields.contains(sortField)){
                throw new RestException(ErrorCode.INVALID_SORT_FIELD);
            }
        }
        if(sortOrder != null){
            //DESC,desc,asc,ASC
            sortOrder = sortOrder.trim().toLowerCase();
            if(!sortOrder.equalsIgnoreCase("asc") && !sortOrder.equalsIgnoreCase("desc")){
                throw new RestException(ErrorCode.INVALID_SORT_ORDER);
            }
        }
    }


    /**
     * Formats in GMT to whole seconds with " GMT" appended, dropping milliseconds; no locale is
     * passed, so the month abbreviation follows the JVM default locale. Null returns null.
     */
    private String formatDateToGMTString(Date date) {
        if (date == null) {
            return null;
        }

        String format = "dd MMM yyyy HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String timeZone = "GMT";

        sdf.setTimeZone(TimeZone.getTimeZone(timeZone));

        return sdf.format(date) + " " + timeZone;
    }

}
