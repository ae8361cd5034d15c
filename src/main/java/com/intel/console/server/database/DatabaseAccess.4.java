package com.intel.console.server.database;

import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.policycontrol.EPRInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Database operations for reports, events, compressed events, acknowledged events and
 * EPR records, along with the shared singleton accessor.
 */
public class DatabaseAccess {

    /**
     * volatile makes a published instance visible to other threads.
     */
    private static volatile DatabaseAccess instance;

    private Lock epr_task_lock = new ReentrantLock();

    private Lock event_data_lock = new ReentrantLock();

    private Lock event_ack_lock = new ReentrantLock();

    private Lock epr_action_lock = new ReentrantLock();

    /**
     * Deletes every report whose id is in the request and returns the same request object
     * unchanged.
     */
    public IdArrayRequest delReports(IdArrayRequest datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;

        try {
            ConnectionProvider.openTransaction(conn);
            String idsPlaceHoldes = getIdsPlaceHolders(datas.getId().length);

            String sql = "delete from \"T_Report\" where \"id\" in (" + idsPlaceHoldes + ")";

            statement = conn.prepareStatement(sql);
            int index = 1;
            // Parameters are bound from index 1 in array order, matching the placeholders built
            // above.
            for (int entityId : datas.getId()) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to delete reports: ids=%1$s",
                datas.getId());
            // Wraps the SQL error with the message text and an error code. The original exception
            // is kept as the cause.
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                -1912012540);
        } finally {
            ConnectionProvider.close(conn, statement, ret);
        }

        return datas;
    }

    public void syncEnvetCompressData() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;

        // Holding event_data_lock stops addEvent and removeEvent from changing T_Event while the
        // compressed table is being rebuilt.
        event_data_lock.lock();

        try {
            ConnectionProvider.openTransaction(conn);

            syncEnvetCompressDataInternal(conn);

            ConnectionProvider.finalizeOperation(conn, true, "sync envet compress data in DB");
        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to syncEnvetCompressData()");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                -1912012540);
        } finally {
            try {
                event_data_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, ret);
            }
        }
    }

    /**
     * Rebuilds the compressed event table from the V_Event_Compress_Output view.
     */
    public void syncEnvetCompressDataInternal(Connection conn) throws SQLException {
        // Only the statement is closed here, and any close failure is ignored. The connection
        // stays open for the caller.
        PreparedStatement statement = null;
        try {
            // Two statements run in one call. The whole compressed table is cleared and then
            // refilled from the V_Event_Compress_Output view. The caller owns the connection and
            // its transaction, so this method neither commits nor closes the connection.
            String sql = "delete from \"T_Event_Compress\";";
            sql +=
                "\tINSERT INTO \"T_Event_Compress\" ( \t\t\tcount,id, description, \"timestamp\", \"currentValue\", severity, \"eventCategory\", \"eventType\", \"entityId\", condition, threshold, \"notificationId\", \"customEventId\", \"entityName\", \"assetTag\"\r\n"
                    +
                    "\t\t)\tselect t2.count,t2.id, t2.description, t2.\"timestamp\", t2.\"currentValue\", t2.severity, t2.\"eventCategory\", t2.\"eventType\", t2.\"entityId\", t2.condition, t2.threshold, t2.\"notificationId\", t2.\"customEventId\", t2.\"entityName\", t2.\"assetTag\"\r\n"
                    +
                    "\tfrom \"V_Event_Compress_Output\" as t2;";

            statement = conn.prepareStatement(sql);

            statement.executeUpdate();
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {
            }
        }
    }

    public int addEvent(EventData data) throws ConsoleDbException {
        int dbEventId = addEventToDB(data);
        // The cache is updated only after the database write has succeeded. If addEventToDB
        // throws, this line is never reached.
        EventReqHandler.updateLatestEventData(dbEventId, data);
        return dbEventId;
    }

    private int addEventToDB(EventData data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;

        // event_data_lock serialises every writer of T_Event and T_Event_Compress in this
        // instance. This keeps the count, delete and insert sequence from interleaving between
        // threads.
        event_data_lock.lock();

        try {
            ConnectionProvider.openTransaction(conn);
            // The id is drawn from the sequence before the insert so it can be set explicitly on
            // the row. The same id is then reused for the compressed row and returned to the
            // caller. If the query yields no row, id stays 0.
            String sql = "SELECT nextval('\"T_Event_id_seq\"');";
            statement = conn.prepareStatement(sql);
            ret = statement.executeQuery();

            if (ret.next()) {
                id = ret.getInt(1);
            }

            ret.close();
            statement.close();
            ret = null;
            statement = null;

            // Two statements are sent in one prepared string: a delete of any row with the new id,
            // then the insert. Both id parameters are bound to the same sequence value, which is
            // why id is set twice below.
            sql = "delete from \"T_Event\" where id = ?;";
            sql +=
                "INSERT INTO \"T_Event\"(\"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", \"eventCategory\", \"eventType\", \"entityId\", \"condition\", \"threshold\", \"notificationId\", \"entityName\", \"customEventId\", \"assetTag\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            String eventType = data.getEventType();
            statement = conn.prepareStatement(sql);
            int fieldIndex = 1;
            // Binds the id for the delete, then the first insert column. The remaining setters
            // must stay in the exact column order of the INSERT list.
            statement.setInt(fieldIndex++, id);
            statement.setInt(fieldIndex++, id);
            statement.setString(fieldIndex++, data.getDescription());
            // The timestamp is copied from the event's date into a SQL Timestamp with the same
            // millisecond value.
            statement.setTimestamp(fieldIndex++, new Timestamp(data.getTimestamp().getTime()));
            statement.setInt(fieldIndex++, data.getCurrentValue());
            statement.setInt(fieldIndex++, data.getSeverity());
            statement.setString(fieldIndex++, data.getEventCategory());
            statement.setString(fieldIndex++, eventType);
            statement.setInt(fieldIndex++, data.getEntityId());
            statement.setInt(fieldIndex++, data.getCondition());
            statement.setInt(fieldIndex++, data.getThreshold());
            statement.setInt(fieldIndex++, data.getNotificationId());
            statement.setString(fieldIndex++, data.getEntityName());
            statement.setInt(fieldIndex++, data.getCustomEventId());
            statement.setString(fieldIndex++, data.getAssetTag());
            statement.executeUpdate();
            statement.close();
            statement = null;
            // The id must be stored on the data before addEventCompressToDB runs, because that
            // method reads data.getId() for the compressed row.
            data.setId(id);
            // This runs on the same connection and transaction, so the event row and its
            // compressed row commit or roll back together.
            addEventCompressToDB(conn, data);
            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to add a event: id=%1$s, description=%2$s",
                data.getId(),
                data.getDescription());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                -1912012540);
        } finally {
            // The lock is released before the connection is closed. The nested finally makes sure
            // close still runs if unlock throws.
            try {
                event_data_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, ret);
            }
        }

        return id;
    }

    private void addEventCompressToDB(Connection conn, EventData data) throws SQLException {
        PreparedStatement statement = null;
        ResultSet rs = null;

        int count = 0;
        int fieldIndex = 1;
        try {
            // The count is taken after the new row is already in T_Event within the same
            // transaction, so it includes this event. The first occurrence of an entity, type and
            // description triple therefore stores a count of 1.
            String sql = "select count(*) as count from \"T_Event\" where \"entityId\"=? and \"eventType\"=? and \"description\"=?;";
            statement = conn.prepareStatement(sql);
            fieldIndex = 1;
            statement.setInt(fieldIndex++, data.getEntityId());
            statement.setString(fieldIndex++, data.getEventType());
            statement.setString(fieldIndex++, data.getDescription());
            rs = statement.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
            rs.close();
            rs = null;
            statement.close();
            statement = null;

            // The compressed table keeps one row per entity, event type and description. The old
            // row is deleted before the insert so the newest event replaces it, and the count is
            // refreshed.
            sql = "delete from \"T_Event_Compress\" where \"entityId\"=? and \"eventType\"=? and \"description\"=?;";
            sql +=
                "INSERT INTO \"T_Event_Compress\"(\"count\", \"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", \"eventCategory\", \"eventType\", \"entityId\", \"condition\", \"threshold\", \"notificationId\", \"entityName\", \"customEventId\", \"assetTag\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

            String eventType = data.getEventType();
            statement = conn.prepareStatement(sql);
            fieldIndex = 1;
            // The first three parameters bind the WHERE clause of the delete. The insert's values
            // start at the fourth index, so the binding order must follow the order of the two
            // concatenated statements.
            statement.setInt(fieldIndex++, data.getEntityId());
            statement.setString(fieldIndex++, data.getEventType());
            statement.setString(fieldIndex++, data.getDescription());
            statement.setInt(fieldIndex++, count);
            statement.setInt(fieldIndex++, data.getId());
            statement.setString(fieldIndex++, data.getDescription());
            statement.setTimestamp(fieldIndex++, new Timestamp(data.getTimestamp().getTime()));
            statement.setInt(fieldIndex++, data.getCurrentValue());
            statement.setInt(fieldIndex++, data.getSeverity());
            statement.setString(fieldIndex++, data.getEventCategory());
            statement.setString(fieldIndex++, eventType);
            statement.setInt(fieldIndex++, data.getEntityId());
            statement.setInt(fieldIndex++, data.getCondition());
            statement.setInt(fieldIndex++, data.getThreshold());
            statement.setInt(fieldIndex++, data.getNotificationId());
            statement.setString(fieldIndex++, data.getEntityName());
            statement.setInt(fieldIndex++, data.getCustomEventId());
            statement.setString(fieldIndex++, data.getAssetTag());
            statement.executeUpdate();
            statement.close();
            statement = null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException e) {

            }
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (Exception e) {

            }
        }

    }

    public void removeEvent(int[] eventIds, boolean isCompressed) throws ConsoleDbException {
        if (isCompressed) {
            // Both branches use event_data_lock because both change T_Event and T_Event_Compress.
            removeEventCompress(eventIds, event_data_lock);
        } else {
            removeEventEx(eventIds, "T_Event", event_data_lock);
        }
    }

    /**
     * For each id, the entity, type and description key is read from its compressed row. Every
     * T_Event row with that key is then deleted, along with the compressed row, so one compressed
     * id can remove many raw events. Ids with no compressed row are skipped.
     */
    public void removeEventCompress(int[] eventIds, Lock lock) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        lock.lock();
        int id = -1;
        int entityId = -1;
        String eventType = "";
        String description = "";
        boolean hasData = false;

        try {
            ConnectionProvider.openTransaction(conn);
            for (int i = 0; i < eventIds.length; i++) {
                id = eventIds[i];
                String sql = "select \"entityId\",\"eventType\",\"description\" from \"T_Event_Compress\" where \"id\"=?;";
                statement = conn.prepareStatement(sql);
                int fieldIndex = 1;
                statement.setInt(fieldIndex++, id);
                rs = statement.executeQuery();
                // This is reset on every loop pass so a missing id does not reuse the key left
                // from the previous id.
                hasData = false;
                if (rs.next()) {
                    hasData = true;
                    entityId = rs.getInt(1);
                    eventType = rs.getString(2);
                    description = rs.getString(3);
                }
                rs.close();
                rs = null;
                statement.close();
                statement = null;

                if (hasData) {
                    sql =
                        "delete from \"T_Event\" where \"entityId\" = ? and \"eventType\" = ? and \"description\" = ?;";
                    statement = conn.prepareStatement(sql);
                    fieldIndex = 1;
                    statement.setInt(fieldIndex++, entityId);
                    statement.setString(fieldIndex++, eventType);
                    statement.setString(fieldIndex++, description);
                    statement.executeUpdate();
                    statement.close();
                    statement = null;

                    sql = "delete from \"T_Event_Compress\" where \"id\" = ?;";
                    statement = conn.prepareStatement(sql);
                    fieldIndex = 1;
                    statement.setInt(fieldIndex++, id);
                    statement.executeUpdate();
                    statement.close();
                    statement = null;
                }
            }

            // All deletions for the whole id array commit together. A failure on any id rolls back
            // every earlier id in the batch.
            ConnectionProvider.finalizeOperation(conn, true, "removeEventCompress");
        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to delete event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                -1912012539);
        } finally {
            try {
                lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    public void removeEventAck(int[] eventIds) throws ConsoleDbException {
        // Acknowledged events use a separate lock from T_Event, so acknowledged deletes do not
        // block event writes.
        removeEventEx(eventIds, "T_Event_Acknowledged", event_ack_lock);
    }

    /**
     * The table name is concatenated into the SQL, while the ids are bound as parameters. A null
     * or empty id array returns without running any query, and the lock is still released in
     * finally.
     */
    public void removeEventEx(int[] eventIds, String tableName, Lock lock) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        lock.lock();

        try {
            if (eventIds == null || eventIds.length <= 0) {
                return;
            }

            String idsPlaceHoldes = getIdsPlaceHolders(eventIds.length);

            String sql = "delete from \"" + tableName + "\" where id in (" + idsPlaceHoldes + ") ";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : eventIds) {
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();

            // Deleting raw events changes the grouped counts, so for T_Event the compressed table
            // is rebuilt on the same connection.
            if ("T_Event".equals(tableName))
                syncEnvetCompressDataInternal(conn);
        } catch (SQLException sqlException) {
            String msg = "Error while trying to delete event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                -1912012539);
        } finally {
            try {
                lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Inserts one EPR record. The statement runs without openTransaction or finalizeOperation.
     */
    public void addEPRTaskInfo(EPRInfo record) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        epr_task_lock.lock();

        try {
            String sql =
                "insert into \"T_EPR_Record\" (\"entity_id\", \"policy_id\", \"start_date\", \"room_id\")  VALUES (?,?,?,?)";

            statement = conn.prepareStatement(sql);
            statement.setInt(1, record.getEntityId());
            statement.setInt(2, record.getPolicyId());
            // The start date is truncated to whole seconds. For example, 1234567 ms becomes
            // 1234000 ms.
            statement.setTimestamp(3, new Timestamp((record.getStartDate().getTime() / 1000) * 1000));
            statement.setInt(4, record.getRoomId());
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to add ERP records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                -1912078078);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Builds a comma-separated list of JDBC placeholders for an IN clause. For a length of 3 the
     * loop produces "?,?,?," and the final delete drops the trailing comma, giving "?,?,?".
     * Callers bind one value per placeholder starting at index 1, in the order of their id array.
     */
    public static String getIdsPlaceHolders(int length) {
        StringBuilder idsPlaceholders = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            idsPlaceholders.append("?,");
        }

        // Removes the single trailing comma left by the loop, so the result holds exactly length
        // placeholders.
        idsPlaceholders.delete(idsPlaceholders.length() - 1, idsPlaceholders.length());

        return idsPlaceholders.toString();
    }

    /**
     * A null or empty id array returns before a connection is taken. The rows removed are matched
     * on entity_id.
     */
    public void deleteEPRActionInfo(int ids[]) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        epr_action_lock.lock();

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql = "delete from \"T_EPR_Action\" where \"entity_id\" in (" + idsPlaceHoldes + ")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : ids) {
                statement.setInt(index, entityId);
                index++;
            }

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to update ERP action");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                -1912078078);
        } finally {
            try {
                epr_action_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * byRoom selects whether the ids match room_id or entity_id. A null or empty array deletes
     * nothing.
     */
    public void deleteEPRTaskInfo(int ids[], boolean byRoom) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        epr_task_lock.lock();

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
            String sql;
            if (byRoom) {
                sql = "delete from \"T_EPR_Record\" where \"room_id\" in (" + idsPlaceHoldes + ")";
            } else {
                sql = "delete from \"T_EPR_Record\" where \"entity_id\" in (" + idsPlaceHoldes + ")";
            }
            statement = conn.prepareStatement(sql);
            int index = 1;
            for (int entityId : ids) {
                statement.setInt(index, entityId);
                index++;
            }

            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to remove EPR records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException,
                -1912078078);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * Room-level records are rows where room_id equals entity_id. With no ids, every such row is
     * returned, ordered by start_date ascending. With ids, the result has no explicit order.
     */
    public EPRInfo[] getRoomLevelEPRTaskInfo(int roomIds[]) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();

        epr_task_lock.lock();

        try {
            String query = null;
            if (roomIds != null && roomIds.length > 0) {
                String idsPlaceHoldes = getIdsPlaceHolders(roomIds.length);

                query =
                    "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where \"room_id\" = \"entity_id\" and \"room_id\" in ("
                        + idsPlaceHoldes + ")";
                statement = conn.prepareStatement(query);
                int index = 1;
                for (int entityId : roomIds) {
                    statement.setInt(index, entityId);
                    index++;
                }
            } else {
                query =
                    "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where "
                        + " \"room_id\" = \"entity_id\" order by start_date asc";
                statement = conn.prepareStatement(query);
            }

            res = statement.executeQuery();
            while (res.next()) {
                EPRInfo task = new EPRInfo();
                task.setRoomId(res.getInt("room_id"));
                task.setEntityId(res.getInt("entity_id"));
                task.setPolicyId(res.getInt("policy_id"));
                task.setStartDate(res.getTimestamp("start_date"));

                ret.add(task);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get EPR records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException, -1912078078);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, null);
            }

        }
        // The list is copied into an array. An empty list gives a zero-length array, never null.
        return ret.toArray(new EPRInfo[0]);
    }

    /**
     * Only non-room rows are returned, where room_id differs from entity_id. getByRoom selects
     * whether the ids filter on room_id or entity_id. With null or empty ids, all such rows are
     * returned.
     */
    public EPRInfo[] getEPRTaskInfo(int ids[], boolean getByRoom) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        ArrayList<EPRInfo> ret = new ArrayList<EPRInfo>();

        epr_task_lock.lock();

        try {
            String query = null;
            if (ids != null && ids.length > 0) {
                String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
                if (getByRoom) {
                    query =
                        "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where "
                            + "\"room_id\" <> \"entity_id\" and \"room_id\" in (" + idsPlaceHoldes + ")";
                } else {
                    query =
                        "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where "
                            + "\"room_id\" <> \"entity_id\" and \"entity_id\" in (" + idsPlaceHoldes + ")";
                }

                statement = conn.prepareStatement(query);
                int index = 1;
                for (int entityId : ids) {
                    statement.setInt(index, entityId);
                    index++;
                }
            } else {
                query =
                    "select \"room_id\", \"entity_id\", \"policy_id\", \"start_date\" from \"T_EPR_Record\" where "
                        + " \"room_id\" <> \"entity_id\" ";
                statement = conn.prepareStatement(query);
            }

            res = statement.executeQuery();
            while (res.next()) {
                EPRInfo task = new EPRInfo();
                task.setRoomId(res.getInt("room_id"));
                task.setEntityId(res.getInt("entity_id"));
                task.setPolicyId(res.getInt("policy_id"));
                task.setStartDate(res.getTimestamp("start_date"));

                ret.add(task);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get EPR records");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s",
                msg,
                sqlException.getMessage()),
                sqlException, -1912078078);
        } finally {
            try {
                epr_task_lock.unlock();
            } finally {
                ConnectionProvider.close(conn, statement, res);
            }

        }
        return ret.toArray(new EPRInfo[0]);
    }

    // Getter for singleton instance of class

    public static DatabaseAccess getInstance() {
        if (instance == null) {
            instance = new DatabaseAccess();
        }

        return instance;
    }
}
