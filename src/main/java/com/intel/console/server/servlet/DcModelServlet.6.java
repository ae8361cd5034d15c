package com.intel.console.server.servlet;
import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.IdRequest;
import com.intel.console.server.bean.IdResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.dcModel.DeviceSearchReq;
import com.intel.console.server.bean.dcModel.ExportHierarchyRequest;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRackPositionChangeData;
import com.intel.console.server.bean.dcModel.RoomRowData;
import com.intel.console.server.bean.dcModel.ServerPlacementRequest;
import com.intel.console.server.bean.dcModel.ServerPlacementResp;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.dcModeling.DcModel;
import com.intel.console.server.dcModeling.EntityFullPath;
import com.intel.console.server.dcModeling.ExportHierarchyHandler;
import com.intel.console.server.dcModeling.LayoutSnapshotManager;
import com.intel.console.server.dcModeling.ServerPlacementHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.global.JobContext;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.login.UserMgmtHandler;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet handlers for data-center model requests. Each handler reads its request object from the
 * job context and writes a JobResponse. A missing job request or request object yields an error
 * response before any model call.
 */
public class DcModelServlet extends BaseServlet {

    private String getDirectDevicesInGroup(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException, ConsoleDbException, ConsoleSecurityException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getDirectDevicesInGroup(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getChassisAndBladeInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getChassisAndBladeInfo(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getDeviceSummaryInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        DeviceSearchReq reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (DeviceSearchReq) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getDeviceTree(reqData));
        return writeJavaObjToResponse(resp, response);
    }

    private String getDeviceManagementInfo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getDeviceManagementInfo(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getConnectorName(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getConnectorName(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getBackground(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException, ConsoleStubException {
        JobContext context = getJobContext(req);
        RoomBackgroundData reqData = null;
        if (context.jobRequest != null) {
            reqData = (RoomBackgroundData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            // This handler reports failures with code -1, while the other handlers in this class
            // use 0.
            return errorResponse(resp, context, -1, "request data is empty or in invalid format");
        }

        RoomBackgroundData data = null;
        int snapshotId = reqData.getSnapshotId();
        int roomId = reqData.getRoomId();
        // snapshot id 0 means the live layout; any other id reads a saved snapshot
        if (snapshotId == 0) {
            data = DcModel.getRoomBackground(reqData.getRoomId());
        } else {
            data = LayoutSnapshotManager.getInstance().getRoomBackground(snapshotId, roomId);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(data);

        return writeJavaObjToResponse(resp, response);
    }

    private String getRoomPosition(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null || reqData.getId() == null || reqData.getId().length < 2) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // Index 0 is the snapshot id and index 1 is the room id. The length check above guarantees
        // both exist.
        int snapshotId = reqData.getId()[0];
        int roomId = reqData.getId()[1];
        RoomPositionData data = null;
        if (snapshotId == 0) {
            // Live layout: stored rack positions are enriched with live entity properties, paths,
            // row parents and PDU links before returning. Snapshot ids other than 0 skip all of
            // this and return the saved layout as stored.
            int[] rackIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.RACK);
            Hashtable<Integer, HashSet<Integer>> rackConnections = new Hashtable<>();
            data = DatabaseAccess.getInstance().getRoomRackPosition(rackIds);

            for (RackPositionData rack : data.getRacks()) {
                int count = 0;
                Property[] props = DcmStub.getEntityProperties(rack.getId());
                for (Property prop : props) {
                    // Property names are compared with ==, so this relies on the names being the
                    // same instances as the EntityProperty constants.
                    if (prop.getName() == EntityProperty.NAME) {
                        rack.setName(prop.getValue());
                        count++;
                    } else if (prop.getName() == EntityProperty.DIMENSION) {
                        // A non-numeric dimension value throws NumberFormatException out of the
                        // whole request.
                        rack.setSize(Integer.parseInt(prop.getValue()));
                        count++;
                    }

                    // Stop scanning once both name and dimension are found. A rack missing either
                    // property scans the full list.
                    if (count >= 2) {
                        break;
                    }
                }

                EntityFullPath path = DataAccess.getFullPath(rack.getId());
                // Strips the first and last character of the full path string. A path of "/a/b/"
                // becomes "a/b". A string shorter than two characters would throw.
                rack.setPath(path.pathString.substring(1, path.pathString.length() - 1));
                rack.setRowId(DcmStub.getPhysicalParent(rack.getId()));

                rack.setCabinetPDU(DcModel.isCabinetPDU(props));
                // Every rack gets an entry, even an empty one, so the two-way pass below can add
                // PDU links to any rack in this room.
                HashSet<Integer> connections = new HashSet<>();
                // Only cabinet PDU racks start with outgoing connections, taken from the database.
                // Every other rack starts with an empty set.
                if (rack.isCabinetPDU()) {
                    List<Integer> ids = DatabaseAccess.getInstance().getRacksFromCabinetPDU(rack.getId());
                    connections.addAll(ids);
                }
                rackConnections.put(rack.getId(), connections);
            }

            // make cabinet PDU connections two-way: each connected rack also lists the PDU rack
            for (Map.Entry<Integer, HashSet<Integer>> entry : rackConnections.entrySet()) {
                for (Integer subRackId : entry.getValue()) {
                    // A null result means the connected rack is not in this room, so the link is
                    // kept only on the PDU side.
                    HashSet<Integer> rackPDUs = rackConnections.get(subRackId);
                    if (rackPDUs != null) {
                        rackPDUs.add(entry.getKey());
                    }
                }
            }

            // The sets are copied into arrays only after the two-way pass, so each rack sees links
            // added by PDU racks processed later.
            for (RackPositionData rack : data.getRacks()) {
                HashSet<Integer> connections = rackConnections.get(rack.getId());
                if (connections != null) {
                    rack.setConnections(connections.toArray(new Integer[connections.size()]));
                }
            }

            int[] rowIds = DcmStub.enumerateEntitiesRecursively(roomId, EntityType.ROW);
            RoomRowData[] rowDatas = new RoomRowData[rowIds.length];
            for (int i = 0; i < rowIds.length; i++) {
                rowDatas[i] = new RoomRowData();
                rowDatas[i].setId(rowIds[i]);
                CustomizedInfo ci = new CustomizedInfo(DcmStub.getEntityProperty(rowIds[i], EntityProperty.CUSTOMIZED_INFO));

                String orientation = ci.GetValue("ORIENTATION");
                // A missing or empty ORIENTATION defaults to 0. A non-numeric value throws
                // NumberFormatException.
                rowDatas[i].setOrientation((orientation == null || orientation.length() == 0) ? 0 : Integer.parseInt(orientation));
            }
            data.setRows(rowDatas);

            data.setRoomId(roomId);

            // the user's last view is stored as "centerX;centerY;zoom"
            String conf = DatabaseAccess.getInstance().getConfiguration(UserMgmtHandler.getCurrentUserId(req), "room_" + roomId + "_view_data");
            if (conf != null) {
                String[] items = conf.split(";");
                // Stored values with fewer than three parts are ignored, and the defaults in the
                // response are kept. Extra parts beyond three are ignored.
                if (items.length >= 3) {
                    double centerX = Double.parseDouble(items[0]);
                    double centerY = Double.parseDouble(items[1]);
                    double centerZ = Double.parseDouble(items[2]);
                    // NaN is replaced with 0 so the client never receives NaN. Malformed numbers
                    // still throw NumberFormatException.
                    data.setLatestViewCenterX(Double.isNaN(centerX) ? 0 : centerX);
                    data.setLatestViewCenterY(Double.isNaN(centerY) ? 0 : centerY);
                    data.setLatestViewZoom(Double.isNaN(centerZ) ? 0 : centerZ);
                }
            }
        } else {
            data = LayoutSnapshotManager.getInstance().getRoomPosition(snapshotId, roomId);
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(data);

        return writeJavaObjToResponse(resp, response);
    }


    private String saveRoomRackChangeData(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        RoomRackPositionChangeData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (RoomRackPositionChangeData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        DatabaseAccess.getInstance().saveRoomRackChangeData(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String setRoomMappingPos(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        RoomBackgroundData reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (RoomBackgroundData) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        DcModel.setRoomMappingPos(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntityPath(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEntityPath(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntityPathEntities(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEntityPathEntities(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntityFullPath(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEntityFullPath(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntityFullPathArray(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Returns only the entityPath part of the full path, not the path string.
        response.setResponseObj(DcModel.getFullPath(reqData.getId()).entityPath);

        return writeJavaObjToResponse(resp, response);
    }

    private String getEntitysFullPath(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getEntitysFullPath(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String exportHierarchy(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        ExportHierarchyRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (ExportHierarchyRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The export request is parked in the session. The returned URL points the client at
        // exportHierarchyDo, which reads it back in the same session to stream the file.
        req.getSession().setAttribute("ExportHierarchyID", reqData);

        String url = req.getRequestURL().toString();
        // Appends the action parameter to the plain request URL. The query string of this request
        // is not part of getRequestURL, so it is not carried over.
        url += "?action=exportHierarchyDo";

        JobResponse response = new JobResponse();
        response.setResponseObj(url);

        return writeJavaObjToResponse(resp, response);
    }

    /**
     * Streams the hierarchy workbook straight to the response and returns null, so the caller
     * writes nothing further. With no parked request in the session, it returns null and writes
     * nothing.
     */
    private String exportHierarchyDo(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        Object obj = req.getSession().getAttribute("ExportHierarchyID");
        if (obj == null) {
            return null;
        }
        ExportHierarchyRequest reqData = (ExportHierarchyRequest) obj;
        // The download name carries the current date, for example "Hierarchy_2024_03_15.xlsx" —
        // the format is year_month_day.
        String fileName = "Hierarchy_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".xlsx";
        // Headers must be set before export writes to the output stream, because they cannot
        // change once the body is committed.
        resp.setContentType("text/vnd.ms_excel; charset=UTF-8");
        resp.setHeader("Content-Disposition", "attachment; filename=" + fileName);
        try {
            ExportHierarchyHandler exportHandler = new ExportHierarchyHandler();
            exportHandler.export(reqData, resp.getOutputStream());
        } catch (Exception e) {
            AppLogger.error("Export hierarchy data failed with exception:" + e.getMessage());
        }

        return null;
    }

    private String getRoomShadow(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null || reqData.getId() == null || reqData.getId().length < 2) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        Shadow[] shadows = null;
        // Index 0 is the snapshot id (0 for the live layout) and index 1 is the room id, as in
        // getRoomPosition.
        if (reqData.getId()[0] == 0) {
            shadows = DatabaseAccess.getInstance().getRoomShadow(reqData.getId()[1]);
        } else {
            shadows = LayoutSnapshotManager.getInstance().getRoomShadow(reqData.getId()[0], reqData.getId()[1]);
        }
        response.setResponseObj(shadows);
        return writeJavaObjToResponse(resp, response);
    }

    private String addRoomShadow(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        Shadow reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (Shadow) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        // The database assigns the new shadow id, which is returned so the client can refer to
        // this shadow later.
        int shadowId = DatabaseAccess.getInstance().addRoomShadow(reqData);
        JobResponse response = new JobResponse();
        response.setResponseObj(new IdResponse(shadowId));

        return writeJavaObjToResponse(resp, response);
    }

    private String delRoomShadow(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        DatabaseAccess.getInstance().delRoomShadow(reqData.getId());

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String updateRoomShadow(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        Shadow reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (Shadow) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        DatabaseAccess.getInstance().updateRoomShadow(reqData);

        JobResponse response = new JobResponse();
        response.setResponseObj(null);

        return writeJavaObjToResponse(resp, response);
    }

    private String getAllSnapshots(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(LayoutSnapshotManager.getInstance().getAllSnapshots(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getRowReverse(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        IdArrayRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdArrayRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null || reqData.getId() == null || reqData.getId().length < 2) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        // Both array elements are passed to the snapshot manager in order, first index 0 and then
        // index 1. The length check above ensures both exist.
        response.setResponseObj(LayoutSnapshotManager.getInstance().getRowReverse(reqData.getId()[0], reqData.getId()[1]));

        return writeJavaObjToResponse(resp, response);
    }

    private String getTelemetrylRackViewInfo(HttpServletRequest req, HttpServletResponse resp) throws ConsoleException, IOException {
        IdRequest reqData = null;
        JobContext context = getJobContext(req);
        if (context.jobRequest != null) {
            reqData = (IdRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        response.setResponseObj(DcModel.getTelemetrylRackViewInfo(reqData.getId()));

        return writeJavaObjToResponse(resp, response);
    }

    private String getServerPlacement(HttpServletRequest req, HttpServletResponse resp) throws IOException, ConsoleException {
        ServerPlacementRequest reqData = null;
        JobContext context = getJobContext(req);

        // The previous placement result is cleared first. If validation fails or getPlacement
        // throws, no stale result is left in the session.
        context.session.removeAttribute("com.intel.dcm.server_placement");

        if (context.jobRequest != null) {
            reqData = (ServerPlacementRequest) context.jobRequest.getRequestObj();
        }

        if (reqData == null) {
            return errorResponse(resp, context, 0, "request data is empty or in invalid format");
        }

        JobResponse response = new JobResponse();
        ServerPlacementResp result = ServerPlacementHandler.getPlacement(reqData);
        response.setResponseObj(result);

        // The latest placement result is kept in the session under this key for later requests in
        // the same session.
        context.session.setAttribute("com.intel.dcm.server_placement", result);

        return writeJavaObjToResponse(resp, response);
    }


}
