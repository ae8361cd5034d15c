package com.intel.console.server.database;

import com.intel.console.server.bean.coolingAnalysis.CoolingAnomalyStatusData;
import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.exception.ConsoleDbException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseAccess {
    private Lock shadow_lock = new ReentrantLock();
    private Lock cabinet_lock = new ReentrantLock();

    public void removeRoomBackground(int[] roomIds) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        try {
            ConnectionProvider.openTransaction(conn);

            // The ids are written into the SQL text as a quoted list, e.g. {3, 7} becomes
            // ('3','7'); an empty array gives "()".
            String roomIdString = "(";
            for (int i = 0; i < roomIds.length; i++) {
                if (i != 0) {
                    roomIdString += ",";
                }
                roomIdString = roomIdString + "'" + roomIds[i] + "'";
            }
            roomIdString += ")";
            String sql = "delete from \"T_Room_Background\""
                    + " where \"room_id\"" + " in " + roomIdString;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();

            statement.close();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to removeRoomBackground");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078078);
        } finally {
            try {
                // finalizeOperation gets result, which is true only when the delete finished, so
                // it can tell success from failure; the inner finally makes sure the connection is
                // closed even if finalizing throws.
                ConnectionProvider.finalizeOperation(conn, result, "removeRoomBackground");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void setRoomBKImg(int roomId, InputStream file, long size) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "update \"T_Room_Background\""
                    + " set \"bk_file\" = ?" + " where "
                    + "\"room_id\" = ?";

            statement = conn.prepareStatement(sql);
            int index = 1;
            // The stream length is cast to int, so a size above Integer.MAX_VALUE does not pass
            // through unchanged.
            statement.setBinaryStream(index++, file, (int)size);
            statement.setInt(index++, roomId);

            statement.executeUpdate();
            statement.close();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setRoomBKImg: %1$s", roomId);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078078);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "setRoomBKImg");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void removeRoomBKImg(int roomId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        try {
            ConnectionProvider.openTransaction(conn);

            // Removing the image also resets all four position values to 0, so a later image
            // starts with no stored placement.
            String sql = "update \"T_Room_Background\""
                    + " set \"bk_file\" = null"
                    + ", \"bk_left\" = 0,"
                    + "\"bk_right\" = 0, "
                    + "\"bk_top\" = 0, "
                    + "\"bk_bottom\" = 0 where "
                    + "\"room_id\" = ?";

            statement = conn.prepareStatement(sql);
            statement.setInt(1, roomId);

            statement.executeUpdate();
            statement.close();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to removeRoomBKImg: %1$s", roomId);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078078);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "removeRoomBKImg");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }

    }

    public void setRoomBKImgPos(RoomBackgroundData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        boolean result = false;
        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "update \"T_Room_Background\""
                    + " set \"bk_left\" = ?,"
                    + "\"bk_right\" = ?, "
                    + "\"bk_top\" = ?, "
                    + "\"bk_bottom\" = ? where "
                    + "\"room_id\" = ?";

            statement = conn.prepareStatement(sql);
            int index = 1;
            statement.setDouble(index++, data.getBkLeft());
            statement.setDouble(index++, data.getBkRight());
            statement.setDouble(index++, data.getBkTop());
            statement.setDouble(index++, data.getBkBottom());
            statement.setInt(index++, data.getRoomId());

            statement.executeUpdate();
            statement.close();
            result = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setRoomSettingParam: %1$s", data.toString());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078078);
        } finally {
            try {
                ConnectionProvider.finalizeOperation(conn, result, "setRoomSettingParam");
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Returns one Shadow per shadow id in the room, each carrying its grid points in the order the
     * rows are read.
     */
    public Shadow[] getRoomShadow(int roomId) throws ConsoleDbException {

        LinkedList<Shadow> ret = new LinkedList<Shadow>();
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {
            // This is an inner join, so a shadow with no rows in T_Shadow_Grid is not returned at
            // all.
            String query = "select a.shadow_id, a.name, a.desc, b.grid_x, b.grid_y from "
                    + "\"T_Layout_Shadow\" a, "
                    + "\"T_Shadow_Grid\" b"
                    + " where a.shadow_id = b.shadow_id and "
                    + "a.room_id =" + roomId
                    + " order by shadow_id";
            statement = conn.prepareStatement(query);

            res = statement.executeQuery();
            int lastShadowId = -1;
            Shadow shadow = null;
            LinkedList<GridData> grids = new LinkedList<GridData>();
            // Rows come ordered by shadow id, so one pass groups them: a new id closes the
            // previous shadow and starts a new one, and every row adds one grid point to the
            // current shadow.
            while (res.next()) {
                int shadowId = res.getInt("shadow_id");
                if (shadowId != lastShadowId) {
                    if (shadow != null) {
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
                grids.add(new GridData(res.getDouble("grid_x"), res.getDouble("grid_y")));
            }

            // The loop only adds a shadow when the next id appears, so the last group has to be
            // added here; with no rows nothing is added and an empty array is returned.
            if (shadow != null) {
                shadow.setGrids(grids.toArray(new GridData[grids.size()]));
                ret.add(shadow);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return ret.toArray(new Shadow[ret.size()]);
    }

    /**
     * Returns the new shadow id, or -1 if execution never reaches the id lookup.
     */
    public int addRoomShadow(Shadow shadow) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        int shadowId = -1;
        // shadow_lock serializes the shadow writes of this object, so the latest-id lookup and the
        // grid rewrite do not interleave with each other; it does not cover other instances or
        // other processes.
        shadow_lock.lock();        
        try {
            String sql = " insert into \"T_Layout_Shadow\"" 
                    + " (\"room_id\", \"name\"" 
                    + ", \"desc\")"
                    + "  values (?,?,?) ";

            int index = 1;
            statement = conn.prepareStatement(sql);
            statement.setInt(index++, shadow.getRoomId());
            statement.setString(index++, shadow.getName());
            statement.setString(index++, shadow.getDesc());

            statement.executeUpdate();

            ConnectionProvider.close(statement);

            // The id is read back from the table after the insert rather than from the statement,
            // so the insert and this read have to stay under shadow_lock to keep another insert
            // through this object from coming in between.
            shadowId = getLatestGeneratedId(conn, "T_Layout_Shadow", "shadow_id");
            GridData[] grids = shadow.getGrids();
            // A null or empty grid array still stores the shadow row, but getRoomShadow will not
            // return that shadow because its join needs at least one grid row.
            if (grids != null && grids.length > 0) {
                sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\""
                        + ", \"grid_x\", \"grid_y\") values(?,?,?)";
                statement = conn.prepareStatement(sql);
                for (int i = 0; i < grids.length; i++) {
                    index = 1;
                    statement.setInt(index++, shadowId);
                    statement.setDouble(index++, grids[i].getX());
                    statement.setDouble(index++, grids[i].getY());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078078);
        } finally {
            try {
                ConnectionProvider.close(conn, statement, null);
            } finally {
                shadow_lock.unlock();
            }
        }

        return shadowId;
    }

    public void delRoomShadow(int shadowId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        shadow_lock.lock();        
        try {
            String sql = " delete from \"T_Layout_Shadow\"" 
                    + " where shadow_id = " + shadowId;

            statement = conn.prepareStatement(sql);

            statement.executeUpdate();
            
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078078);
        } finally {
            try {
                ConnectionProvider.close(conn, statement, null);
            } finally {
                shadow_lock.unlock();
            }
        }
    }

    public void delRoomShadow(int[] roomIds) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        shadow_lock.lock();        
        try {
            // Same list format as in removeRoomBackground, e.g. {3, 7} becomes ('3','7'), and an
            // empty array gives "()".
            String roomIdString = "(";
            for (int i = 0; i < roomIds.length; i++) {
                if (i != 0) {
                    roomIdString += ",";
                }
                roomIdString = roomIdString + "'" + roomIds[i] + "'";
            }
            roomIdString += ")";
            String sql = "delete from \"T_Layout_Shadow\""
                    + " where \"room_id\"" + " in " + roomIdString;
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delRoomShadow");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078078);
        } finally {
            try {
                ConnectionProvider.close(conn, statement, null);
            } finally {
                shadow_lock.unlock();
            }
        }
    }

    /**
     * Rewrites the name, description and full grid list of an existing shadow in one transaction.
     */
    public void updateRoomShadow(Shadow shadow) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        shadow_lock.lock();        
        try {
            ConnectionProvider.openTransaction(conn);
            String sql = " update \"T_Layout_Shadow\""
                    + " set \"name\"=?,"
                    + "\"desc\"=?" + " where shadow_id=?";
            int index = 1;
            statement = conn.prepareStatement(sql);
            statement.setString(index++, shadow.getName());
            statement.setString(index++, shadow.getDesc());
            statement.setInt(index++, shadow.getShadowId());
            statement.executeUpdate();
            statement.close();

            // Grid points are replaced as a whole: all old rows for the shadow are deleted and the
            // current array is inserted again, all inside the transaction opened above.
            sql = " delete from \"T_Shadow_Grid\"" + " where shadow_id=" + shadow.getShadowId();
            statement = conn.prepareStatement(sql);
            statement.executeUpdate();
            ConnectionProvider.close(statement);
            // Clearing the reference stops the finally block from closing this statement a second
            // time when no grid insert follows.
            statement = null;

            GridData[] grids = shadow.getGrids();
            if (grids != null && grids.length > 0) {
                sql = " insert into \"T_Shadow_Grid\"(\"shadow_id\""
                        + ", \"grid_x\", \"grid_y\") values(?,?,?)";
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
            // The commit is reached only after every step has succeeded; on an SQLException this
            // call is skipped and the transaction is left to the close below.
            ConnectionProvider.finalizeOperation(conn, true, "updateRoomShadow");
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078078);
        } finally {
            try {
                ConnectionProvider.close(conn, statement, null);
            } finally {
                shadow_lock.unlock();
            }
        }

    }

    public void addCoolingAnomalyData(CoolingAnomalyStatusData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String updateSql = "update \"T_Cooling_Anomaly\""
                + " set timestamp = ?, tmax = ?, tmin = ?, tavg = ?, "
                + "dtmax = ?, dtmin = ?, dtavg = ? where \"entityId\" = ?";

        String insertSql = "insert into \"T_Cooling_Anomaly\""
                + " (\"entityId\",timestamp,tmax,tmin,tavg,"
                + "dtmax,dtmin,dtavg) values (?,?,?,?,?,?,?,?)";

        // This is an upsert in two steps: update the entity's row first, and insert only when the
        // update changed no row. The two steps are not under a lock or a transaction.
        try {
            int count = 0;
            statement = conn.prepareStatement(updateSql);

            // The update puts the entity id last (parameter 8) to match the WHERE clause, while
            // the insert puts it first; the value parameters in the two statements are shifted by
            // one.
            statement.setInt(8, data.getEntityId());
            statement.setTimestamp(1, new Timestamp(data.getDate().getTime()));

            // Each null measurement is bound as SQL NULL with a matching type, so a missing value
            // is stored as NULL and not as 0.
            if (data.getTmax() != null) {
                statement.setInt(2, data.getTmax());
            } else {
                statement.setNull(2, java.sql.Types.INTEGER);
            }

            if (data.getTmin() != null) {
                statement.setInt(3, data.getTmin());
            } else {
                statement.setNull(3, java.sql.Types.INTEGER);
            }

            if (data.getTavg() != null) {
                statement.setDouble(4, data.getTavg());
            } else {
                statement.setNull(4, java.sql.Types.DOUBLE);
            }

            if (data.getDtmax() != null) {
                statement.setInt(5, data.getDtmax());
            } else {
                statement.setNull(5, java.sql.Types.INTEGER);
            }

            if (data.getDtmin() != null) {
                statement.setInt(6, data.getDtmin());
            } else {
                statement.setNull(6, java.sql.Types.INTEGER);
            }

            if (data.getDtavg() != null) {
                statement.setDouble(7, data.getDtavg());
            } else {
                statement.setNull(7, java.sql.Types.DOUBLE);
            }

            count = statement.executeUpdate();
            statement.close();

            if (count == 0) {
                statement = conn.prepareStatement(insertSql);

                statement.setInt(1, data.getEntityId());
                statement.setTimestamp(2, new Timestamp(data.getDate().getTime()));

                if (data.getTmax() != null) {
                    statement.setInt(3, data.getTmax());
                } else {
                    statement.setNull(3, java.sql.Types.INTEGER);
                }

                if (data.getTmin() != null) {
                    statement.setInt(4, data.getTmin());
                } else {
                    statement.setNull(4, java.sql.Types.INTEGER);
                }

                if (data.getTavg() != null) {
                    statement.setDouble(5, data.getTavg());
                } else {
                    statement.setNull(5, java.sql.Types.DOUBLE);
                }

                if (data.getDtmax() != null) {
                    statement.setInt(6, data.getDtmax());
                } else {
                    statement.setNull(6, java.sql.Types.INTEGER);
                }

                if (data.getDtmin() != null) {
                    statement.setInt(7, data.getDtmin());
                } else {
                    statement.setNull(7, java.sql.Types.INTEGER);
                }

                if (data.getDtavg() != null) {
                    statement.setDouble(8, data.getDtavg());
                } else {
                    statement.setNull(8, java.sql.Types.DOUBLE);
                }

                statement.executeUpdate();
            }

        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public void delExpiredCoolingAnomalyData(int interval) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "delete from \"T_Cooling_Anomaly\""
                + " where timestamp < ?";
        try {
            statement = conn.prepareStatement(sql);

            Date now = new Date();
            // interval is taken in milliseconds, since it is subtracted from the epoch-millisecond
            // time; e.g. 3600000 removes rows older than one hour.
            statement.setTimestamp(1, new Timestamp(now.getTime() - interval));

            statement.executeUpdate();
        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to delete expired cooling anomaly data; sqlException: "
                    + e.toString(), -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public ArrayList<CoolingAnomalyStatusData> getCoolingAnomalyData(int interval) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "select * from \"T_Cooling_Anomaly\"" + " where timestamp >= ?";
        ArrayList<CoolingAnomalyStatusData> ret = new ArrayList<CoolingAnomalyStatusData>();
        ResultSet rs = null;
        try {
            statement = conn.prepareStatement(sql);

            Date now = new Date();
            // Same window as the delete: rows with a timestamp within the last interval
            // milliseconds are returned.
            statement.setTimestamp(1, new Timestamp(now.getTime() - interval));

            rs = statement.executeQuery();
            while (rs.next()) {
                CoolingAnomalyStatusData data = new CoolingAnomalyStatusData();
                // Columns are read by position, so this depends on the column order of
                // T_Cooling_Anomaly matching the insert: entityId, timestamp, tmax, tmin, tavg,
                // dtmax, dtmin, dtavg.
                data.setEntityId(rs.getInt(1));
                data.setDate(rs.getTimestamp(2));
                // getInt and getDouble give 0 for SQL NULL, so wasNull is checked right after each
                // read to turn a stored NULL back into null.
                data.setTmax(rs.getInt(3));
                if (rs.wasNull()) {
                    data.setTmax(null);
                }
                data.setTmin(rs.getInt(4));
                if (rs.wasNull()) {
                    data.setTmin(null);
                }
                data.setTavg(rs.getDouble(5));
                if (rs.wasNull()) {
                    data.setTavg(null);
                }
                data.setDtmax(rs.getInt(6));
                if (rs.wasNull()) {
                    data.setDtmax(null);
                }
                data.setDtmin(rs.getInt(7));
                if (rs.wasNull()) {
                    data.setDtmin(null);
                }
                data.setDtavg(rs.getDouble(8));
                if (rs.wasNull()) {
                    data.setDtavg(null);
                }
                ret.add(data);
            }

        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
        return ret;
    }

    public CoolingAnomalyStatusData getCoolingAnomaly(int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "select * from \"T_Cooling_Anomaly\"" + " where " 
                + "\"entityId\"=?";

        ResultSet rs = null;
        try {
            statement = conn.prepareStatement(sql);
            statement.setInt(1, entityId);
            rs = statement.executeQuery();
            // An entity with no row gives null, not an exception.
            if (!rs.next()) {
                return null;
            }

            CoolingAnomalyStatusData data = new CoolingAnomalyStatusData();
            data.setEntityId(rs.getInt(1));
            data.setDate(rs.getTimestamp(2));
            data.setTmax(rs.getInt(3));
            if (rs.wasNull()) {
                data.setTmax(null);
            }
            data.setTmin(rs.getInt(4));
            if (rs.wasNull()) {
                data.setTmin(null);
            }
            data.setTavg(rs.getDouble(5));
            if (rs.wasNull()) {
                data.setTavg(null);
            }
            data.setDtmax(rs.getInt(6));
            if (rs.wasNull()) {
                data.setDtmax(null);
            }
            data.setDtmin(rs.getInt(7));
            if (rs.wasNull()) {
                data.setDtmin(null);
            }
            data.setDtavg(rs.getDouble(8));
            if (rs.wasNull()) {
                data.setDtavg(null);
            }

            return data;

        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to add cooling anomaly data; sqlException: " + e.toString(),
                    -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    public void delCoolingAnomalyData(int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        String sql = "delete from \"T_Cooling_Anomaly\""
                + " where \"entityId\" = ?";
        try {
            statement = conn.prepareStatement(sql);

            statement.setInt(1, entityId);

            statement.executeUpdate();
        } catch (SQLException e) {
            throw new ConsoleDbException("Fail to delete cooling anomaly data; sqlException: "
                    + e.toString(), -1912078078);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    public void addRacktoCabinetPDU(int pduId, int[] rackIds) throws ConsoleDbException {
        // A null or empty rack list returns before a connection is taken or the lock is held.
        if (rackIds == null || rackIds.length == 0) {
            return;
        }
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        // cabinet_lock keeps the read of existing racks and the inserts together for callers using
        // this object.
        cabinet_lock.lock();
        try {
            String sql = "select rack_id from "
                    + "\"T_Cabinet_PDU_Mapping\""
                    + " where pdu_id = " + pduId;
            statement = conn.prepareStatement(sql);
            res = statement.executeQuery();
            // Racks already mapped to this PDU are skipped, so repeating a call does not insert
            // duplicate pairs. A rack that appears twice in rackIds is still added twice, because
            // this list is not updated inside the loop.
            ArrayList<Integer> existedRacks = new ArrayList<Integer>();
            while (res.next()) {
                existedRacks.add(res.getInt("rack_id"));
            }

            statement.close();
            sql = "insert into "
                    + "\"T_Cabinet_PDU_Mapping\"" + " ("
                    + "pdu_id" + ", " + "rack_id" + ")  VALUES (?,?)";

            statement = conn.prepareStatement(sql);
            for (int rack : rackIds) {
                if (!existedRacks.contains(rack)) {
                    statement.setInt(1, pduId);
                    statement.setInt(2, rack);
                    statement.addBatch();
                }
            }
            
            // When every rack is already mapped, the batch is empty and nothing is inserted.
            statement.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add cabinet pdu mapping");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                    -1912078078);
        } finally {
            // Here the lock is released before the connection is closed, the reverse of the shadow
            // methods; both still happen even if one of them throws.
            try {
                cabinet_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, res);
            }
        }
    }

}
