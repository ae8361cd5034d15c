/*
 * Serves tenant-scoped event operations over HTTP. These cover event listing (optionally jumping
 * to the page around the session's login time), event statistics and SNMP event detail, plus the
 * tenant's SNMP trap receivers, email receivers and email grouping and format settings. doJob
 * reads the op name from the job context and hands off to one private handler. Each handler takes
 * the request object already built from the class that getRequestObjClass picks in the static
 * table, answers a missing one with an error response, and writes a JobResponse back. Ownership is
 * checked against context.userId through TenantDcModel.checkOwnerId or
 * EventReqHandler.isEntityOwnedByTenantUser, and created or edited receivers get the caller as
 * owner. Email operations act only while TenantMailProxy reports itself available; otherwise they
 * still return an empty success response.
 */
package com.intel.console.tenantServer.servlet;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.event.EmailReceiverData;
import com.intel.console.server.bean.event.EventCategory;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.event.EventDataRequest;
import com.intel.console.server.bean.event.EventStatisticData;
import com.intel.console.server.bean.event.EventStatisticReq;
import com.intel.console.server.bean.event.SnmpTrapRecieverData;
import com.intel.console.server.bean.setting.EmailConfig;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.event.emailGroup.EmailGroupConfig;
import com.intel.console.server.exception.ConsoleConfigException;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.datamanagement.CriteriaObjHandler;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.console.server.report.dashboard.ReportDashboard;
import com.intel.console.server.snmpEvent.SnmpEventHandler;
import com.intel.console.tenantServer.datalogic.TenantDatabaseAccess;
import com.intel.console.tenantServer.dcModeling.TenantDcModel;
import com.intel.console.tenantServer.event.TenantMailProxy;
import com.intel.console.tenantServer.event.TenantSnmpTrapRecieverManager;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NotImplementedException;

public class TenantEventServlet extends TenantBaseServlet
{
    private static final long serialVersionUID = -799539199168834090L;
    
    /**
     * Each validation failure in the handlers below reports this one generic unknown-error code
     * together with a text message.
     */
    private static final int ERR_RES_CODE = ConsoleErrorCode.ERR_UNKNOWN;
    /**
     * Maps an op name to the class its request body is turned into. An op that is not a key here,
     * such as getEmailConfig, gets null from getRequestObjClass, so its handler must not read a
     * request object. IdRequest is shared by every op that only needs an id, and add, edit and
     * test share the receiver data classes.
     */
    private static final HashMap<String, Class> REQUEST_OBJ_CLASS_MAP = new HashMap<>();

    static
    {
        //request object class for each op
        REQUEST_OBJ_CLASS_MAP.put("getEventStatisticData", EventStatisticReq.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateEventData", EventDataRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateEventDataCompressedView", EventDataRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getSnmpTrapReceivers", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("addSnmpTrapReceiver", SnmpTrapRecieverData.class);
        REQUEST_OBJ_CLASS_MAP.put("editSnmpTrapReceiver", SnmpTrapRecieverData.class);
        REQUEST_OBJ_CLASS_MAP.put("deleteSnmpTrapReceiver", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("testSnmpTrapReceiver", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getEmailReceivers", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("addEmailReceiver", EmailReceiverData.class);
        REQUEST_OBJ_CLASS_MAP.put("editEmailReceiver", EmailReceiverData.class);
        REQUEST_OBJ_CLASS_MAP.put("editEmailConfig", EmailConfig.class);
        REQUEST_OBJ_CLASS_MAP.put("deleteEmailReceiver", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("testEmailReceiver", EmailReceiverData.class);
        REQUEST_OBJ_CLASS_MAP.put("configAlert", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("enumerateSnmpEventData", IdRequest.class);
        REQUEST_OBJ_CLASS_MAP.put("getSnmpEventDetail", IdRequest.class);
    }
    
    private static final HashSet<String> VIEW_PRIVILEGE_OPS = new HashSet<>();

    /**
     * The first statement adds enumerateEventData to VIEW_PRIVILEGE_OPS. The second adds the eight
     * ops that create, change or delete receivers or configuration to the privilegedOps set,
     * keeping them apart from the read-only ops.
     */
    static
    {
        VIEW_PRIVILEGE_OPS.add("enumerateEventData");
        //ops that modify receivers or configuration
        privilegedOps.addAll(
                      Arrays.asList("addSnmpTrapReceiver",
                                    "editSnmpTrapReceiver",
                                    "deleteSnmpTrapReceiver",
                                    "editEmailConfig",
                                    "addEmailReceiver",
                                    "editEmailReceiver",
                                    "deleteEmailReceiver",
                                    "configAlert"
                        ));
    }
    
    /**
     * Compares context.op by exact, case-sensitive string match against each supported name and
     * returns whatever string the chosen handler returns. The names are distinct, so the order of
     * the tests does not change the result. Any op not matched ends in NotImplementedException
     * carrying the op name, which propagates out of doJob instead of becoming an error response.
     */
    @Override
    protected String doJob(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException, ConsoleException
    {
        JobContext context = getJobContext(req);

        if(context.op.equals("enumerateEventData"))
        {
            return enumerateEventData(req, resp);
        }
        else if(context.op.equals("enumerateEventDataCompressedView"))
        {
            return enumerateEventDataCompressedView(req, resp);
        }        
        else if(context.op.equals("getSnmpTrapReceivers"))
        {
            return getSnmpTrapRecievers(req, resp);
        }
        else if(context.op.equals("addSnmpTrapReceiver"))
        {
            return addSnmpTrapReciever(req, resp);
        }
        else if(context.op.equals("editSnmpTrapReceiver"))
        {
            return editSnmpTrapReciever(req, resp);
        }
        else if(context.op.equals("deleteSnmpTrapReceiver"))
        {
            return deleteSnmpTrapReciever(req, resp);
        }
        else if(context.op.equals("testSnmpTrapReceiver"))
        {
            return testSnmpTrapReciever(req, resp);
        }
        else if(context.op.equals("getEmailConfig"))
        {
            return getEmailConfig(req, resp);
        }
        else if(context.op.equals("editEmailConfig"))
        {
            return editEmailConfig(req, resp);
        }
        else if(context.op.equals("getEmailReceivers"))
        {
            return getEmailReceivers(req, resp);
        }
        else if(context.op.equals("addEmailReceiver"))
        {
            return addEmailReceiver(req, resp);
        }
        else if(context.op.equals("editEmailReceiver"))
        {
            return editEmailReceiver(req, resp);
        }
        else if(context.op.equals("deleteEmailReceiver"))
        {
            return deleteEmailReceiver(req, resp);
        }
        else if(context.op.equals("testEmailReceiver"))
        {
            return testEmailReceiver(req, resp);
        }
        else if(context.op.equals("getSnmpEventDetail"))
        {
            return getSnmpEventDetail(req, resp);
        }
        else if(context.op.equals("getEventStatisticData"))
        {
            return getEventStatisticData(req, resp);
        }
        else
        {
            throw new NotImplementedException(context.op);
        }
    }

    private String getSnmpEventDetail(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        JobResponse response = new JobResponse();

        IdRequest reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }
        // Looks up the entity the SNMP event belongs to and checks that the caller owns it before
        // any detail is read. If checkOwnerId throws, the detail fetch never runs, so an event id
        // belonging to another tenant yields no data.
        TenantDcModel.checkOwnerId(TenantDatabaseAccess.getInstance().getSnmpEventEntityId(reqData.getId()), context.userId);
        response.setResponseObj(SnmpEventHandler.getSnmpEventDetail(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    @Override
    protected Class getRequestObjClass(String op)
    {
        // Returns null for any op that is not a key in REQUEST_OBJ_CLASS_MAP.
        return REQUEST_OBJ_CLASS_MAP.get(op);
    }

    private String getEventStatisticData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        EventStatisticReq reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (EventStatisticReq) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        int userId = UserMgmtHandler.getCurrentUserId(req);
        int entityId;

        // The request id is mapped to an entity scope. -1 passes through unchanged, -2 becomes the
        // entity behind the caller's report dashboard, and any other value is used as the entity
        // id itself. For example, id 57 requests statistics for entity 57, and -2 might resolve to
        // whatever entity the dashboard is set to.
        if(reqData.getId() == -1)
        {
            entityId = -1;
        }
        else if(reqData.getId() == -2)
        {
            entityId = ReportDashboard.getDashboardEntityId(userId);
        }
        else
        {
            entityId = reqData.getId();
        }
        
        // The client's date is forwarded with the entity and user, so the statistics are computed
        // relative to the client's clock rather than the server's.
        EventStatisticData event = EventReqHandler.getEventStatisticData(reqData.getClientDate(), entityId, context.userId);

        JobResponse response = new JobResponse();
        response.setResponseObj(event);
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns events whose entity is in an id list made up only of entities owned by the caller.
     * The request id picks the scope: -3 gives an empty list, -1 covers every owned entity found
     * by a recursive enumeration under -1, and any other id covers that entity and its owned
     * subtree. The caller's own filters are kept, and the ownership filter is added to them.
     * Either the current page or the login page from setLoginEventData is then fetched, and
     * successful results are decorated before writing.
     */
    private String enumerateEventData(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null;

        EventDataRequest reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (EventDataRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        
        // The criteria object is checked against EventData's fields first, and a rejected one goes
        // straight back to the client as a JobErrorResponse. A missing criteria object is replaced
        // by an empty CriteriaDescriptor, so the later getFilterObj and setFilterObj calls always
        // have a target.
        CriteriaDescriptor crDes = null;
        if(context.jobRequest != null)
        {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if(crDes != null)
        {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class, crDes);
            if (errRes != null)
            {
                return writeJavaObjToResponse(resp, errRes);
            }
        }
        else
        {
            crDes = new CriteriaDescriptor();
        }
        //no node set: empty result
        if (reqData.getId() == -3)
        {  
            // -3 answers with a normal JobResponse holding zero rows, not an error, so the client
            // handles it like any empty page.
            EventData[] ret = new EventData[0];
            JobResponse rep = new JobResponse();
            rep.setResponseObj(ret);
            response = rep;
        }
        //EntityId=-1, system events
        else if (reqData.getId() == -1) 
        {
            if (reqData.isGotoLoginPage()) //goto login last page
            {
                // In the -1 scope with the login-page flag set, no entity filter is added. Only
                // the caller's filters plus the login-time filter applied inside setLoginEventData
                // limit the result.
                ArrayList<FilterDescriptor> fds = new ArrayList<>();
                FilterDescriptor[] tmpfds = crDes.getFilterObj();       
                if (tmpfds != null)
                {
                    for (int i = 0; i < tmpfds.length; i++)
                    {
                        fds.add(tmpfds[i]);
                    }
                }
                //goto login last page
                response = setLoginEventData(fds, crDes, req, reqData);
            }
            else //system event
            {
            	// The filters are copied into a list because the array from the criteria cannot
            	// grow and the ownership filter must be appended to it.
            	ArrayList<FilterDescriptor> fds = new ArrayList<>();
                FilterDescriptor[] tmpfds = crDes.getFilterObj();
                if (tmpfds != null)
                    for (int i = 0; i < tmpfds.length; i++)
                        fds.add(tmpfds[i]);
            	ArrayList<String> allEntityIdsStrings = new ArrayList<>();
               
                // Walks every entity reachable under -1 and keeps each owned one once. The
                // contains test on the list is linear, so this dedup step grows with the square of
                // the entity count.
                EntityDetailedInfo[] subs =
                        DcmStub.enumerateEntitiesWithDetailsRecursively(reqData.getId(), null);
                for(EntityDetailedInfo subInfo : subs)
                {
                    if (EventReqHandler.isEntityOwnedByTenantUser(subInfo.getEntityProperty(), context.userId) 
                        && !allEntityIdsStrings.contains(String.valueOf(subInfo.getEntityId())))
                    {
                        allEntityIdsStrings.add(String.valueOf(subInfo.getEntityId()));
                    }
                }
                // When nothing is owned, the query is skipped and an empty array is returned, so a
                // filter with no targets is never sent.
                if (!allEntityIdsStrings.isEmpty())
                {
                    // One FilterDescriptor carries every owned id as a target of "=" on entityId.
                    // With owned ids 4, 9 and 12, the targets are "4", "9" and "12".
                    FilterDescriptor fd = new FilterDescriptor();
                    fd.setField("entityId");
                    fd.setOp("=");
                    fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
                    fds.add(fd);
                    if (reqData.isGotoLoginPage())
                    {
                        response = setLoginEventData(fds,crDes, req, reqData);
                    }
                    else
                    {
                        // The combined filters replace crDes's filter array in place before the
                        // query, so crDes afterwards holds the ownership filter as well.
                        crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
                        response = EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
                    }
                }
                else
                {
                    EventData[] ret = new EventData[0];
                    JobResponse rep = new JobResponse();
                    rep.setResponseObj(ret);
                    response = rep;
                }
            }               
        }
        else
        {
            ArrayList<FilterDescriptor> fds = new ArrayList<>();
            FilterDescriptor[] tmpfds = crDes.getFilterObj();
            if (tmpfds != null)
            {
                for (int i = 0; i < tmpfds.length; i++)
                {
                    fds.add(tmpfds[i]);
                }
            }
            
            // The root check is not caught, so a request for an entity the caller does not own
            // fails as a whole. Sub entities that fail the same check below are only dropped from
            // the list.
            TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
            // This EventReqHandler helper takes no user id, so ownership is filtered per id in the
            // loop that follows.
            ArrayList<String> allEntityIdsStrings = EventReqHandler.getAllSubEntityIds(reqData.getId());    
            ArrayList<String> tenantEntityIdsStrings = new ArrayList<String>();
            //keep only the entities owned by the current tenant user
            for (String entityId : allEntityIdsStrings)
            {
                try
                {
                    // Any exception, whether from parsing the id string or from the ownership
                    // check, simply leaves that id out of the result.
                    TenantDcModel.checkOwnerId(Integer.valueOf(entityId), context.userId);
                }
                catch (Exception e)
                {
                    continue;
                }
                tenantEntityIdsStrings.add(entityId);
            }
            allEntityIdsStrings = tenantEntityIdsStrings;
            if (!allEntityIdsStrings.isEmpty())
            {
                FilterDescriptor fd = new FilterDescriptor();
                fd.setField("entityId");
                fd.setOp("=");
                fd.setOpTarget(allEntityIdsStrings.toArray(new String[0]));
                fds.add(fd);
                if (reqData.isGotoLoginPage()) //goto login last page
                {
                    //goto login last page
                    response = setLoginEventData(fds, crDes, req, reqData);
                }
                else
                {
                    crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
                    response = EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
                }
            }
            else
            {
                EventData[] ret = new EventData[0];
                JobResponse rep = new JobResponse();
                rep.setResponseObj(ret);
                response = rep;
            }
        }
        // Only a JobResponse is decorated; a JobErrorResponse from EventReqHandler goes to the
        // client unchanged. Any payload that is not an EventData array is turned into an error
        // before the decorating calls, which change the array elements in place.
        if (response instanceof JobResponse)
        {
            Object datas = ((JobResponse)response).getResponseObj();
            if(! (datas instanceof EventData[]))
            {
                return errorResponse(resp, context, ERR_RES_CODE, "Invalid response data format!");
            }
            // Entity paths are added before ids in notification text are replaced with names.
            EventReqHandler.addEntityPathInfo((EventData[]) datas);
            EventReqHandler.replaceIdWithNameInNotification((EventData[])datas);
        }
        return writeJavaObjToResponse(resp, response);
    }

    private String enumerateEventDataCompressedView(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        JobBaseResponse response = null; 

        EventDataRequest reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (EventDataRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }
        CriteriaDescriptor crDes = null;
        if(context.jobRequest != null)
        {
            crDes = context.jobRequest.getCriteriaObj();
        }
        if(crDes != null)
        {
            JobErrorResponse errRes = CriteriaObjHandler.checkCriteriaObj(EventData.class, crDes);
            if (errRes != null)
            {
                return writeJavaObjToResponse(resp, errRes);
            }
        }
        else
        {
            crDes = new CriteriaDescriptor();
        }
        // Any id of zero or below (0, -1, -2, -3) yields an empty list here; only a real positive
        // entity id is queried.
        if (reqData.getId() <= 0) // no NodeSet
        {  
            EventData[] ret = new EventData[0];
            JobResponse rep = new JobResponse();
            rep.setResponseObj(ret);
            response = rep;
        }
        else
        {
            // The caller must own the requested entity. The compressed query itself is given the
            // root id, not a list of owned sub entities as the full view builds.
            TenantDcModel.checkOwnerId(reqData.getId(), context.userId);
            response = EventReqHandler.enumerateEventDataCompressedView(reqData.getId(), crDes);
        }
        if (response instanceof JobResponse)
        {
            Object datas = ((JobResponse)response).getResponseObj();
            // The entity name is fetched once, outside the loop, because every row is attributed
            // to the same requested entity.
            String entityName = DcmStub.getEntityProperty(reqData.getId(), EntityProperty.NAME);
            if(! (datas instanceof EventData[]))
            {
                return errorResponse(resp, context, ERR_RES_CODE, "Invalid response data format!");
            }
            // Each compressed row is rewritten to carry the requested root's id and name, then
            // gets its path. Its category is also converted to the string form produced by
            // EventCategory.convertEventCategoryToStr.
            for (EventData data : ((EventData[]) datas))
            {
                data.setEntityId(reqData.getId());
                data.setEntityName(entityName);
                // Add entity path information
                EventReqHandler.addEntityPathInfo(data);
                data.setEventCategory(EventCategory.convertEventCategoryToStr(data.getEventCategory()));
            }

        }
        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Returns the ids, as strings, of the given root entity and all its sub entities (not only children)
     * that are owned by the given tenant user.
     *
     * @param rootId root entity id; 0 for all datacenters, -2 for all logical groups, -1 for none
     * @param userId tenant user id
     * @return - the ids for this entity or sub entities
     * @throws com.intel.console.server.exception.ConsoleStubException
     */
    public static ArrayList<String> getAllSubEntityIds(int rootId, int userId) throws ConsoleStubException
    {
        ArrayList<String> retArrayList = new ArrayList<String>();

        int[] roots = null;
        // -1 means no root, so an empty list is returned without any stub calls.
        if (rootId == -1)
        {
            return retArrayList;
        }
            
        else if (rootId == 0)
            roots = DcmStub.enumerateEntities(-1, EntityType.DATACENTER);
        else if (rootId == -2)
            roots = DcmStub.enumerateEntities(-1, EntityType.LOGICAL_GROUP);
        else
        {
            roots = new int[1];
            roots[0] = rootId;
        }
        //<entity id, entity id string>, removes duplicates
        HashMap<Integer,String> idMap = new HashMap<Integer,String>();
        // A root the user does not own is skipped together with its whole subtree, even if some
        // sub entities under it are owned by the user.
        for (int id: roots)
        {
            Property[] properties = DcmStub.getEntityProperties(id);
            if (EventReqHandler.isEntityOwnedByTenantUser(properties, userId) ) 
            {
                // Keying the map by entity id means an entity reached from more than one root, or
                // listed twice, appears only once.
                idMap.put(id, new Integer(id).toString());
                String  entityType = DcModel.getPropertyValue(EntityProperty.ENTITY_TYPE, properties);
                // A node is treated as a leaf, so the recursive enumeration is run only for
                // container types such as datacenters or groups.
                if (!(entityType.equals(EntityType.NODE.name())))
                {
                    EntityDetailedInfo[] subs =
                            DcmStub.enumerateEntitiesWithDetailsRecursively(id, null);
                    for(EntityDetailedInfo subInfo : subs)
                    {
                        if (EventReqHandler.isEntityOwnedByTenantUser(subInfo.getEntityProperty(), userId) )
                        {
                            idMap.put(subInfo.getEntityId(), new Integer(subInfo.getEntityId()).toString());
                        }
                    }
                }


            }
        }
        // The ids come out in HashMap iteration order, not in tree or numeric order. For example,
        // rootId 0 with owned datacenter 3 whose owned subs are 4 and 5 yields "3", "4" and "5" in
        // no set order.
        retArrayList.addAll(idMap.values());
        return retArrayList;
    }
    
    /**
     * Chooses which page of the unfiltered event list to show after login. It first counts events
     * at or after the session's login time, then sets crDes to the page index where that count
     * ends and fetches that page without the time filter. Finally it flags the boundary row so the
     * client can draw a login divider. It expects crDes to carry a pagination object and the
     * session to hold the login time.
     */
    private JobResponse setLoginEventData(ArrayList<FilterDescriptor> fds,
            CriteriaDescriptor crDes, HttpServletRequest req, 
            EventDataRequest reqData) throws ConsoleStubException, 
            ConsoleIllegalArgumentException, ConsoleConfigException, 
            ConsoleDbException, ConsoleSecurityException, IOException
    {
        
        FilterDescriptor fdTime = new FilterDescriptor();
        fdTime.setField("timestamp");
        fdTime.setOp(">=");
        // The same login-time string is used both as the filter target and, below, as input to
        // Date's string parser, so it must be in a form both accept.
        String loginTimeStr = (String) req.getSession().getAttribute("com.intel.dcm.login_time");
        fdTime.setOpTarget(new String[] {loginTimeStr});
        fds.add(fdTime);
        crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
        JobResponse tempResponse = 
            (JobResponse) EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
        PaginationDescriptor pageInfo = tempResponse.getCriteriaObj().getPaginationObj();
        // Example: 45 events since login with 20 rows per page gives ceil(2.25) = 3 pages, so page
        // index 2 is chosen, covering items 40 to 59, where the 45th post-login item sits if those
        // events come first. With zero matching events, index 0 is used.
        int totalPages = (int) Math.ceil((double) pageInfo.getTotalItemsCount() / pageInfo.getRowCountPerPage());
        crDes.getPaginationObj().setCurrentPage(totalPages > 0 ? totalPages - 1 : 0);
        // The time filter is removed again, so the caller's fds list ends up as it came in. crDes
        // keeps the new page index and the filters without the time filter.
        fds.remove(fdTime);
        crDes.setFilterObj(fds.toArray(new FilterDescriptor[0]));
        JobResponse response = (JobResponse)EventReqHandler.enumerateEventData(crDes, reqData.isCompressed());
        //login time
        Date loginTime = new Date(loginTimeStr);
        EventData[] events = (EventData[]) response.getResponseObj();
        if (events != null && events.length > 0)
        {
            int i = 0;
            // Finds the first event with a timestamp strictly before login and flags the one just
            // above it. Example with login time L and timestamps L+5, L+2, L-1: the loop stops at
            // i = 2 and flags events[1]. An event stamped exactly L counts as after login. If the
            // very first event is already before login, nothing is flagged.
            for(i = 0; i < events.length; i++)
            {
                if (events[i].getTimestamp().before(loginTime))
                {
                    if (i >= 1)
                    {
                        events[i - 1].setLoginSplit(true);
                    }
                    break;
                }
            }
            //no event is before login time
            if (i == events.length )
            {
                if (i >=1)
                    events[i - 1].setLoginSplit(true);
            }
            return response;
        }
        else
            return response;
    }
    // <editor-fold 
    //                 defaultstate="collapsed" 
    //                 desc="SnmpTrapReciever Interface">
    private String getSnmpTrapRecievers(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // The request object must be present, but the receivers listed are chosen by
        // context.userId alone.
        response.setResponseObj(TenantSnmpTrapRecieverManager.getInstance().getSnmpTrapRecievers(context.userId).toArray(new SnmpTrapRecieverData[0]));
        return writeJavaObjToResponse(resp, response);
    }
    
    private String addSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        SnmpTrapRecieverData reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (SnmpTrapRecieverData) context.jobRequest.getRequestObj();
            // The owner is overwritten with the session user, so any owner id sent by the client
            // is ignored. This is done before the null check only because reqData may be absent.
            if (reqData != null)
                reqData.setOwnerId(context.userId);

        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        // The job context is passed so the manager can use the caller's details. A failure
        // propagates as an exception instead of an error response.
        TenantSnmpTrapRecieverManager.getInstance().addSnmpTrapReciever(context, reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String editSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        SnmpTrapRecieverData reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (SnmpTrapRecieverData) context.jobRequest.getRequestObj();
            // As in add, the edited receiver is forced to belong to the caller before the manager
            // sees it.
            if (reqData != null)
                reqData.setOwnerId(context.userId);

        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        TenantSnmpTrapRecieverManager.getInstance().editSnmpTrapReciever(context, reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String deleteSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        // Both the id and the caller's id are passed, so the manager can limit the delete to that
        // user's receiver.
        TenantSnmpTrapRecieverManager.getInstance().deleteSnmpTrapReciever(context, reqData.getId(), context.userId);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String testSnmpTrapReciever(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        // Sends a test trap for the stored receiver with this id, scoped to the caller.
        TenantSnmpTrapRecieverManager.getInstance().testSnmpTrapReciever(reqData.getId(), context.userId);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    //</editor-fold>
    // <editor-fold 
    //                 defaultstate="collapsed" 
    //                 desc="EmailReciever Interface">
    private String getEmailReceivers(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // When the mail proxy is unavailable, the response object stays null rather than being an
        // empty array.
        if (TenantMailProxy.isAvailable())
        {
            response.setResponseObj(TenantMailProxy.getInstance().getEmailReceivers(context.userId).toArray(new EmailReceiverData[0]));
        }
        return writeJavaObjToResponse(resp, response);
    }
    
    private String addEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        EmailReceiverData reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (EmailReceiverData) context.jobRequest.getRequestObj();
            if (reqData != null)
                reqData.setOwnerId(context.userId);
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        // The action is logged only after the proxy call returns. An add that throws is therefore
        // not logged, and an unavailable proxy yields success with no log entry.
        if (TenantMailProxy.isAvailable())
        {
            TenantMailProxy.getInstance().addEmailReceiver(reqData);
            ActionLogger.info("username=" + context.user + ",action=addEmailReceiver,data=" + reqData);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String editEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        EmailReceiverData reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (EmailReceiverData) context.jobRequest.getRequestObj();
            if (reqData != null)
                reqData.setOwnerId(context.userId);
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        if (TenantMailProxy.isAvailable())
        {
            // The stored receiver is read before the edit, so the action log can record both the
            // old and new values.
            EmailReceiverData oldData = TenantMailProxy.getInstance().getEmailReceiverById(context.userId, reqData.getId());
            TenantMailProxy.getInstance().editEmailReceiver(reqData);
            ActionLogger.info("username=" + context.user + ",action=editEmailReceiver,newData=" + reqData + ",oldData=" + oldData);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String getEmailConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);

        EmailConfig reqData = new EmailConfig();
        // No request object is read, since this op has no entry in the request-class table.
        // Outside the available branch the response is a blank EmailConfig.
        if (TenantMailProxy.isAvailable())
        {

            EmailGroupConfig groupConfig = TenantMailProxy.getInstance().getEmailGroupConfig(context.userId);
            reqData.setIdGroupConfig(groupConfig.getId());
            reqData.setOwnerId(groupConfig.getOwnerId());
            reqData.setEnabledGroup(groupConfig.isEnabled());
            reqData.setGroupBy(groupConfig.getGroupBy());
            reqData.setGroupWait(groupConfig.getGroupWait());
            reqData.setRepeatInterval(groupConfig.getRepeatInterval());

            String emailFormatEnabled = null;
            String emailFormatString = null;

            emailFormatEnabled = DatabaseAccess.getInstance().getConfiguration(context.userId, "emailFormatEnabled");
            emailFormatString = DatabaseAccess.getInstance().getConfiguration(context.userId, "emailFormatString");

            // A missing setting counts as disabled. Only the text "true", in any letter case,
            // enables the custom format.
            reqData.setEnabledFormat(emailFormatEnabled != null && emailFormatEnabled.equalsIgnoreCase("true"));
            //fall back to the default format when none is stored
            reqData.setEmailFormat(emailFormatString == null || emailFormatString.length() == 0
                                        ? "[DCM] ${timestamp}: ${entity_name} (${severity}) - ${event_type}"
                                        : emailFormatString);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(reqData);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String editEmailConfig(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        EmailConfig reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (EmailConfig) context.jobRequest.getRequestObj();
            if (reqData != null)
                reqData.setOwnerId(context.userId);
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        if (TenantMailProxy.isAvailable())
        {

            // The current group config is read before the new one is saved, so the log line can
            // show old and new. The group id comes from the client, but the owner comes from the
            // session.
            EmailGroupConfig oldData = TenantMailProxy.getInstance().getEmailGroupConfig(context.userId);
            EmailGroupConfig groupConfig = new EmailGroupConfig();
            groupConfig.setId(reqData.getIdGroupConfig());
            groupConfig.setOwnerId(reqData.getOwnerId());
            groupConfig.setEnabled(reqData.isEnabledGroup());
            groupConfig.setGroupBy(reqData.getGroupBy());
            groupConfig.setGroupWait(reqData.getGroupWait());
            groupConfig.setRepeatInterval(reqData.getRepeatInterval());

            TenantMailProxy.getInstance().editEmailGroupConfig(groupConfig);

            ActionLogger.info("username=" + context.user + ",action=editEmailGroupConfig,newData=" + groupConfig + ",oldData=" + oldData);

            String oldValue = DatabaseAccess.getInstance().getConfiguration(context.userId, "emailFormatEnabled");
            // The flag is stored as the literal "true" or "false", matching what getEmailConfig
            // parses back.
            String newValue = reqData.isEnabledFormat() ? "true" : "false";
            DatabaseAccess.getInstance().setConfiguration(context.userId, "emailFormatEnabled", newValue);
            ActionLogger.info("username=" + context.user + ",action=setConfiguration_emailFormatEnabled,newData=" + newValue + ",oldData=" + oldValue);

            oldValue = DatabaseAccess.getInstance().getConfiguration(context.userId, "emailFormatString");
            // An empty or missing format stores the default template, so the stored setting is
            // never blank. For example, a request with "" saves the default template string.
            newValue = reqData.getEmailFormat() == null || reqData.getEmailFormat().length() == 0
                           ? "[DCM] ${timestamp}: ${entity_name} (${severity}) - ${event_type}"
                           : reqData.getEmailFormat();
            DatabaseAccess.getInstance().setConfiguration(context.userId, "emailFormatString", newValue);
            ActionLogger.info("username=" + context.user + ",action=setConfiguration_emailFormatString,newData=" + newValue + ",oldData=" + oldValue);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String deleteEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        IdRequest reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        if (TenantMailProxy.isAvailable())
        {
            // The receiver is fetched before it is deleted, so the log records what was removed.
            EmailReceiverData data = TenantMailProxy.getInstance().getEmailReceiverById(context.userId, reqData.getId());
            TenantMailProxy.getInstance().deleteEmailReceiver(reqData.getId(), context.userId);
            ActionLogger.info("username=" + context.user + ",action=deleteEmailReceiver,data=" + data);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }
    
    private String testEmailReceiver(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException
    {
        JobContext context = getJobContext(req);
        EmailReceiverData reqData = null;
        if(context.jobRequest != null)
        {
            reqData = (EmailReceiverData) context.jobRequest.getRequestObj();
        }
        if(reqData == null)
        {
            return errorResponse(resp, context, ERR_RES_CODE, "request data is empty or in invalid format");
        }

        // The test uses the receiver data exactly as sent, without setting its owner. The caller's
        // id is passed to the proxy separately.
        if (TenantMailProxy.isAvailable())
        {
            TenantMailProxy.getInstance().testEmailReceiver(reqData, context.userId);
        }
        JobResponse response = new JobResponse();
        response.setResponseObj(null);
        return writeJavaObjToResponse(resp, response);
    }


    //</editor-fold>
}
