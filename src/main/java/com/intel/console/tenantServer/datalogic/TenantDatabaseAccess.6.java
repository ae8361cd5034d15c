package com.intel.console.tenantServer.datalogic;
import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.RackConnectionsData;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Data access for room backgrounds, room shadows, cooling anomaly rows and cabinet PDU to rack
 * mappings. Each method takes its own connection from ConnectionProvider and hands it back in a
 * finally block. Shadow writes are serialized on shadow_lock and cabinet mapping access on
 * cabinet_lock. The locks are per instance, so they only order callers that share one
 * TenantDatabaseAccess.
 */
public class TenantDatabaseAccess {
    /**
     * Guards the shadow tables so that an insert and the following getLatestGeneratedId call are
     * not interleaved with another shadow write from this instance.
     */
    private Lock shadow_lock = new ReentrantLock();
    /**
     * Guards T_Cabinet_PDU_Mapping so that the read-then-insert in addRacktoCabinetPDU sees a
     * stable set of existing racks.
     */
    private Lock cabinet_lock = new ReentrantLock();

    /**
     * Deletes the background rows of every given room inside one transaction opened on the
     * connection.
     */
    public void removeRoomBackground(int[] roomIds) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        // Stays false unless the delete completes, so finalizeOperation is told whether the
        // operation succeeded.
        boolean result = false;
        try
        {
            ConnectionProvider.openTransaction(conn);

            // Builds a literal IN list with each id quoted, for example {4, 9} becomes ('4','9').
            String roomIdString = "(";
            for (int i = 0; i < roomIds.length; i++)
            {
                if (i != 0)
                    roomIdString += ",";
                roomIdString += "'" + roomIds[i] + "'";
            }
            roomIdString += ")";

            String sql = "delete from \"T_Room_Background\" where \"room_id\" in " + roomIdString;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            statement.close();

            result = true;
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to removeRoomBackground");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        }

        finally
        {
            // The nested finally releases the connection even if finalizeOperation throws.
            try
            {
                ConnectionProvider.finalizeOperation(conn, result, "removeRoomBackground");

            }
            finally
            {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns the room's shadows, each with its grid points. A shadow is included only if it has
     * at least one T_Shadow_Grid row, because the query is an inner join.
     */
    public Shadow[] getRoomShadow(int roomId) throws ConsoleDbException
    {
        LinkedList<Shadow> ret = new LinkedList<Shadow>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try
        {
            String query = "select a.shadow_id, a.name, a.desc, b.grid_x, b.grid_y " +
                    "from \"T_Layout_Shadow\" a, \"T_Shadow_Grid\" b where a.shadow_id = b.shadow_id and a.room_id =" +
                    roomId + " order by shadow_id";
            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            // Starts at -1 so the first row always opens a new shadow.
            int lastShadowId = -1;
            Shadow shadow = null;
            LinkedList<GridData> grids = new LinkedList<GridData>();

            while (res.next())
            {
                // because grids has to be part of shadow, do a nest loop for reading data
                int shadowId = res.getInt("shadow_id");
                // The rows arrive ordered by shadow_id, so all rows of one shadow are adjacent. A
                // change of id means the previous shadow is complete. For example, ids 5,5,8 give
                // shadow 5 with two grids and shadow 8 with one grid.
                if (shadowId != lastShadowId)
                {
                    if (shadow != null)
                    {
                        // The grid list is copied into the shadow and then cleared, so each shadow
                        // gets only its own points.
                        shadow.setGrids(grids.toArray(new GridData[grids.size()]));
                        ret.add(shadow);

                        grids.clear();
                    }

                    shadow = new Shadow();
                    shadow.setShadowId(shadowId);
                    shadow.setName(res.getString("name"));
                    shadow.setDesc(res.getString("desc"));

                    lastShadowId = shadowId;
                }

                // Every row adds one grid point, including the row that opened the shadow.
                grids.add(new GridData(res.getDouble("grid_x"), res.getDouble("grid_y")));
            }

            // The last shadow is never followed by an id change, so it is flushed here. With no
            // rows, shadow stays null and an empty array is returned.
            if (shadow != null)
            {
                shadow.setGrids(grids.toArray(new GridData[grids.size()]));
                ret.add(shadow);
            }
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to getRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078079);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret.toArray(new Shadow[ret.size()]);
    }

    /**
     * Inserts the shadow row and then its grid points. Returns the new shadow_id, or -1 if nothing
     * got past the insert.
     */
    public int addRoomShadow(Shadow shadow) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        int shadowId = -1;

        // Held from the insert until the id is read, so the latest generated id belongs to this
        // insert and not to a concurrent one through this instance.
        shadow_lock.lock();

        try {
            String sql = " insert into \"T_Layout_Shadow\" (\"room_id\", \"name\", \"desc\") " +
                    " values (?,?,?) ";
            int index = 1;
            statement = conn.prepareStatement(sql);
            statement.setInt(index++, shadow.getRoomId());
            statement.setString(index++, shadow.getName());
            statement.setString(index++, shadow.getDesc());
            statement.executeUpdate();
            ConnectionProvider.close(statement);

            // The grid rows reference this id, so it must be read before the batch below.
            shadowId = getLatestGeneratedId(conn, "T_Layout_Shadow", "shadow_id");

            GridData[] grids = shadow.getGrids();
            // A null or empty grid array stores the shadow with no grid rows. Such a shadow is not
            // returned by getRoomShadow.
            if (grids != null && grids.length > 0) {
                sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\", \"grid_x\", \"grid_y\") values(?,?,?)";
                statement = conn.prepareStatement(sql);
                for (int i = 0; i < grids.length; i++) {
                    // Parameter positions restart at 1 for each batched row.
                    index = 1;

                    statement.setInt(index++, shadowId);
                    statement.setDouble(index++, grids[i].getX());
                    statement.setDouble(index++, grids[i].getY());

                    statement.addBatch();
                }

                statement.executeBatch();
            }
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        }
        finally
        {
            try
            {
                ConnectionProvider.close(conn, statement, null);
            }
            finally
            {
                // Always runs after the connection is closed, even if close throws.
                shadow_lock.unlock();
            }
        }

        return shadowId;
    }

    /**
     * Deletes every shadow row of the given rooms. The room ids are quoted into a literal IN list,
     * in the same way as in removeRoomBackground.
     */
    public void delRoomShadow(int[] roomIds) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        shadow_lock.lock();
        try
        {
            String roomIdString = "(";
            for (int i = 0; i < roomIds.length; i++)
            {
                if (i != 0)
                    roomIdString += ",";
                roomIdString += "'" + roomIds[i] + "'";
            }
            roomIdString += ")";

            String sql = "delete from \"T_Layout_Shadow\" where \"room_id\" in " + roomIdString;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to delRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        }
        finally {
            try
            {
                ConnectionProvider.close(conn, statement, null);
            }
            finally {
                shadow_lock.unlock();
            }
        }

    }

    /**
     * Updates the name and description, then replaces the grid set wholesale: all old grid rows
     * are deleted and the current ones inserted. This is all done in one transaction.
     */
    public void updateRoomShadow(Shadow shadow) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        shadow_lock.lock();

        try
        {
            ConnectionProvider.openTransaction(conn);

            String sql = " update \"T_Layout_Shadow\" set \"name\"=?,\"desc\"=? where shadow_id=?";
            int index = 1;
            statement = conn.prepareStatement(sql);
            statement.setString(index++, shadow.getName());
            statement.setString(index++, shadow.getDesc());
            statement.setInt(index++, shadow.getShadowId());
            statement.executeUpdate();
            statement.close();

            // Deleting before inserting means that an empty or null grid array leaves the shadow
            // with no grid points.
            sql = " delete from \"T_Shadow_Grid\" where shadow_id=" + shadow.getShadowId();
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            ConnectionProvider.close(statement);
            // Cleared so the finally block does not close this statement a second time when no
            // insert statement is created.
            statement = null;

            GridData[] grids = shadow.getGrids();
            if (grids != null && grids.length > 0) {
                sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\", \"grid_x\", \"grid_y\") values(?,?,?)";
                statement = conn.prepareStatement(sql);
                for (int i = 0; i < grids.length; i++) {
                    index = 1;

                    statement.setInt(index++, shadow.getShadowId());
                    statement.setDouble(index++, grids[i].getX());
                    statement.setDouble(index++, grids[i].getY());

                    statement.addBatch();
                }

                statement.executeBatch();
            }

            // Reached only when every step succeeded; the catch path never gets here.
            ConnectionProvider.finalizeOperation(conn, true, "updateRoomShadow");
        }
        catch (SQLException sqlException)
        {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        }
        finally
        {
            try
            {
                ConnectionProvider.close(conn, statement, null);
            }
            finally
            {
                shadow_lock.unlock();
            }
        }
    }

    /**
     * Upsert keyed on entityId. The row is updated first and inserted only if no row matched, so
     * each entity keeps at most one row through this path.
     */
    public void addCoolingAnomalyData(CoolingAnomalyStatusData data) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        // The update binds the entity at position 8 and the values at 1 to 7. The insert binds the
        // entity at 1 and the values at 2 to 8. Keep both sets of indexes in step with the column
        // lists.
        String updateSql = "update \"T_Cooling_Anomaly\" set timestamp = ?, tmax = ?, tmin = ?, tavg = ?, dtmax = ?, dtmin = ?, dtavg = ? where \"entityId\" = ?";
        String insertSql = "insert into \"T_Cooling_Anomaly\" (\"entityId\",timestamp,tmax,tmin,tavg,dtmax,dtmin,dtavg) values (?,?,?,?,?,?,?,?)";

        try
        {
            int count = 0;
            statement = conn.prepareStatement(updateSql);
            statement.setInt(8, data.getEntityId());
            statement.setTimestamp(1, new Timestamp(data.getDate().getTime()));
            // Null fields are written as SQL NULL rather than unboxed, which would throw a
            // NullPointerException.
            if(data.getTmax() != null) statement.setInt(2, data.getTmax());
            else statement.setNull(2, Types.INTEGER);

            if(data.getTmin() != null) statement.setInt(3, data.getTmin());
            else statement.setNull(3, Types.INTEGER);

            if(data.getTavg() != null) statement.setDouble(4, data.getTavg());
            else statement.setNull(4, Types.DOUBLE);

            if(data.getDtmax() != null) statement.setInt(5, data.getDtmax());
            else statement.setNull(5, Types.INTEGER);

            if(data.getDtmin() != null) statement.setInt(6, data.getDtmin());
            else statement.setNull(6, Types.INTEGER);

            if(data.getDtavg() != null) statement.setDouble(7, data.getDtavg());
            else statement.setNull(7, Types.DOUBLE);

            count = statement.executeUpdate();
            statement.close();
            // Zero updated rows means this entity has no row yet.
            if (count == 0)
            {
                statement = conn.prepareStatement(insertSql);
                statement.setInt(1, data.getEntityId());
                statement.setTimestamp(2, new Timestamp(data.getDate().getTime()));
                if(data.getTmax() != null) statement.setInt(3, data.getTmax());
                else statement.setNull(3, Types.INTEGER);

                if(data.getTmin() != null) statement.setInt(4, data.getTmin());
                else statement.setNull(4, Types.INTEGER);

                if(data.getTavg() != null) statement.setDouble(5, data.getTavg());
                else statement.setNull(5, Types.DOUBLE);

                if(data.getDtmax() != null) statement.setInt(6, data.getDtmax());
                else statement.setNull(6, Types.INTEGER);

                if(data.getDtmin() != null) statement.setInt(7, data.getDtmin());
                else statement.setNull(7, Types.INTEGER);

                if(data.getDtavg() != null) statement.setDouble(8, data.getDtavg());
                else statement.setNull(8, Types.DOUBLE);

                statement.executeUpdate();
            }
        }
        catch (SQLException e)
            {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                        -1912078078);
        }
        finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes rows whose timestamp is more than interval milliseconds old. For example, an
     * interval of 60000 removes rows older than one minute before now.
     */
    public void delExpiredCoolingAnomalyData(int interval) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        String sql = "delete from \"T_Cooling_Anomaly\" where timestamp < ?";

        try
        {
            statement = conn.prepareStatement(sql);
            Date now = new Date();
            // Measured against this JVM's clock, not the database clock.
            statement.setTimestamp(1, new Timestamp(now.getTime() - interval));
            statement.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new ConsoleDbException("Fail to delete expired cooling anomaly data; sqlException: " + e.toString(),
                    -1912078078);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Returns the rows with a timestamp within the last interval milliseconds. The cutoff is
     * computed the same way as in delExpiredCoolingAnomalyData.
     */
    public ArrayList<CoolingAnomalyStatusData> getCoolingAnomalyData(int interval) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "select * from \"T_Cooling_Anomaly\" where timestamp >= ?";

        ArrayList<CoolingAnomalyStatusData> ret = new ArrayList<>();
        ResultSet rs = null;

        try
        {
            statement = conn.prepareStatement(sql);
            Date now = new Date();
            statement.setTimestamp(1, new Timestamp(now.getTime() - interval));

            rs = statement.executeQuery();
            while(rs.next())
            {
                CoolingAnomalyStatusData data = new CoolingAnomalyStatusData();
                // Columns are read by position, so this relies on select * returning entityId,
                // timestamp, tmax, tmin, tavg, dtmax, dtmin, dtavg in that order.
                data.setEntityId(rs.getInt(1));
                data.setDate(rs.getTimestamp(2));
                data.setTmax(rs.getInt(3));
                // getInt and getDouble return 0 for SQL NULL, so wasNull must be checked right
                // after each read to restore null.
                if(rs.wasNull()) data.setTmax(null);

                data.setTmin(rs.getInt(4));
                if(rs.wasNull()) data.setTmin(null);

                data.setTavg(rs.getDouble(5));
                if(rs.wasNull()) data.setTavg(null);

                data.setDtmax(rs.getInt(6));
                if(rs.wasNull()) data.setDtmax(null);

                data.setDtmin(rs.getInt(7));
                if(rs.wasNull()) data.setDtmin(null);

                data.setDtavg(rs.getDouble(8));
                if(rs.wasNull()) data.setDtavg(null);

                ret.add(data);
            }
        }
        catch (SQLException e)
        {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                    -1912078078);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, rs);
        }

        return ret;
    }

    public void delCoolingAnomalyData(int entityId) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "delete from \"T_Cooling_Anomaly\" where \"entityId\" = ?";

        try
        {
            statement = conn.prepareStatement(sql);
            statement.setInt(1, entityId);
            statement.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new ConsoleDbException("Fail to delete cooling anomaly data; sqlException: " + e.toString(),
                    -1912078078);
        }
        finally
        {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Maps racks to a PDU and skips racks that are already mapped to it. Null or empty input
     * returns before any connection is taken.
     */
    public void addRacktoCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException
    {
        if(rackIds == null || rackIds.length == 0) return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        cabinet_lock.lock();

        try {
            // get current racks
            String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = " + pduId;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();

            ArrayList<Integer> existedRacks = new ArrayList<>();
            while(res.next())
            {
                existedRacks.add(res.getInt("rack_id"));
            }
            statement.close();

            sql = "insert into \"T_Cabinet_PDU_Mapping\" (pdu_id, rack_id)  VALUES (?,?)";

            statement = conn.prepareStatement(sql);

            for (int rack : rackIds) {
                // Only rows that already exist are filtered. An id repeated within rackIds is
                // batched once per occurrence.
                if(existedRacks.contains(rack)) continue;

                statement.setInt(1, pduId);
                statement.setInt(2, rack);
                statement.addBatch();
            }

            // If every rack was already mapped, the batch is empty.
            statement.executeBatch();
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add cabinet pdu mapping");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        }
        finally {
            try
            {
                // The lock is released before the connection is closed.
                cabinet_lock.unlock();
            }

            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Removes the given racks from one PDU. Null or empty input returns early, which also keeps
     * the IN list from being empty.
     */
    public void removeRackfromCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException
    {
        if(rackIds == null || rackIds.length == 0) return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        cabinet_lock.lock();

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(rackIds.length);
            String sql = "delete from \"T_Cabinet_PDU_Mapping\" where pdu_id = ? and rack_id in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);

            // The PDU takes position 1 and the racks follow. For example, racks {3, 7} bind 3 at
            // position 2 and 7 at position 3.
            int index = 1;
            statement.setInt(index++, pduId);
            for (int rack : rackIds) {
                statement.setInt(index, rack);
                index++;
            }

            statement.executeUpdate();
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to remove cabinet pdu mapping");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        }
        finally {
            try
            {
                cabinet_lock.unlock();
            }

            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Removes every mapping in which any given id appears either as the PDU or as the rack.
     */
    public void deleteCabinetPDU(int[] ids) throws ConsoleDbException
    {
        if(ids == null || ids.length == 0) return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        cabinet_lock.lock();

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = "delete from \"T_Cabinet_PDU_Mapping\" where \"pdu_id\" in (" + idsPlaceHoldes + ") or \"rack_id\" in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);

            // For ids {3, 7} the SQL has two "?,?" lists, and positions 1 to 4 receive 3, 7, 3, 7.
            int index = 1;

            // the ids are bound twice: once for pdu_id, once for rack_id
            for(int cnt = 2; cnt > 0; cnt--)
            {
                for (int entityId : ids)
                {
                    statement.setInt(index, entityId);
                    index++;
                }
            }

            statement.executeUpdate();
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying delete cabinet pdus");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        }
        finally {
            try
            {
                cabinet_lock.unlock();
            }

            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns the rack ids mapped to the PDU, or an empty list if there are none.
     */
    public ArrayList<Integer> getRacksFromCabinetPDU(int pduId) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        cabinet_lock.lock();

        try {
            // get current racks
            String sql = "select rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id = " + pduId;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();

            ArrayList<Integer> racks = new ArrayList<>();
            while(res.next())
            {
                racks.add(res.getInt("rack_id"));
            }

            // The finally block runs after this value is computed, releasing the lock and closing
            // the connection.
            return racks;
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying get racks for cabinet pdu");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        }
        finally {
            try
            {
                cabinet_lock.unlock();
            }

            finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * For each requested id, collects the ids it is connected to on the other side of the mapping.
     * The id is matched in both the pdu_id and the rack_id columns.
     */
    public RackConnectionsData[] getRackConnections(int[] ids) throws ConsoleDbException
    {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        Hashtable<Integer, LinkedList<Integer>> connectionTable = new Hashtable<Integer, LinkedList<Integer>>();

        try {
            String rackIdString = "(";
            for (int i = 0; i < ids.length; i++)
            {
                if (i != 0)
                    rackIdString += ",";
                rackIdString += "'" + ids[i] + "'";
                // Pre-seeding the table means that every requested id appears in the result, with
                // an empty array when it has no mappings. A duplicate id collapses to a single
                // entry.
                connectionTable.put(ids[i], new LinkedList<Integer>());
            }
            rackIdString += ")";

            // get racks that connected to PDU or PDU's that connected to rack
            String sql = "select pdu_id, rack_id from \"T_Cabinet_PDU_Mapping\" where pdu_id in " + rackIdString + " or rack_id in " + rackIdString;
            statement = conn.prepareStatement(sql);
            ResultSet res = statement.executeQuery();

            while(res.next())
            {
                int pduId = res.getInt("pdu_id");
                int rackId = res.getInt("rack_id");

                // A row can match both ends when both ids were requested, so each end whose id is
                // in the table records the other end.
                LinkedList<Integer> connections = connectionTable.get(pduId);
                if(connections != null) connections.add(rackId);

                connections = connectionTable.get(rackId);
                if(connections != null) connections.add(pduId);
            }

            // Entries follow Hashtable iteration order, not the order of ids.
            RackConnectionsData[] ret = new RackConnectionsData[connectionTable.size()];
            int index = 0;
            for(Map.Entry<Integer, LinkedList<Integer>> entry : connectionTable.entrySet()) {
                ret[index++] = new RackConnectionsData(entry.getKey(), entry.getValue().toArray(new Integer[0]));
            }
            return ret;
        }

        catch (SQLException sqlException) {
            String msg = String.format("Error while trying getRackConnections");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                    sqlException,
                    -1912078078);
        }
        finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }
}
