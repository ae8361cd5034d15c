package com.intel.console.server.database;

import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.event.EventData;
import com.intel.console.server.bean.report.Report;
import com.intel.console.server.bean.report.ReportSection;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DatabaseAccess {

    private Lock discovery_task_lock = new ReentrantLock();
    private Lock import_task_lock = new ReentrantLock();
    private Lock event_ack_lock = new ReentrantLock();

    public int getLatestGeneratedId(Connection connect, String table, String field) throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet result = null;
        try {
            // The table and field names are quoted and concatenated, not bound, so they must come
            // from code, never from user input. The quoting keeps mixed-case identifiers exact.
            String sql = "select max(\"" + field + "\") from \"" + table + "\"";
            statement = connect.prepareStatement(sql);
            result = statement.executeQuery();
            // An aggregate query always yields one row. On an empty table max is NULL and getInt
            // returns 0.
            if(result.next()) {
                return result.getInt(1);
            }
            String msg = "failed to get latest generated value for "+field;
            throw new ConsoleDbException(msg, -1912078078);
        } catch (SQLException sqlException) {
            String msg = String.format("failed to get latest generated value for "+field);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            // Only the statement and result set are closed. The connection belongs to the caller.
            ConnectionProvider.close(null, statement, result);
        }
    }

    /**
     * delete task.
     */
    public void deleteDiscoveryTask(int taskId) throws ConsoleDbException {
        // The connection is taken before the lock, and it is closed in the inner finally. That
        // finally runs even if unlock throws, so the connection is not leaked.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // Serialises deletes from the discovery task table against other holders of
        // discovery_task_lock in this instance.
        discovery_task_lock.lock();
        try {
            String sql = "delete from \"T_Discovery_Task_Info\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to deleteDiscoveryTask");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        }finally{
            try {
                discovery_task_lock.unlock();
            }finally{
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * delete import task.
     */
    public void deleteImportTask(int taskId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        // Same pattern as deleteDiscoveryTask, using the import task lock and the import task
        // table.
        import_task_lock.lock();
        try {
            String sql = "delete from \"T_Import_Task_Info\" where task_id = ?";
            statement = conn.prepareStatement(sql);
            statement.setInt(1, taskId);
            statement.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to delete import task");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        }finally{
            try {
                import_task_lock.unlock();
            }finally{
                ConnectionProvider.close(conn, statement, null);
            }
        }
    }

    /**
     * edit AcknowledgeEventNote
     */
    public void editAcknowledgeEventNote(String note, int[] eventIds) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        // Shares event_ack_lock with acknowledgeEventData so note edits do not run while
        // acknowledgement rows are being replaced.
        event_ack_lock.lock();
        try {
            ConnectionProvider.openTransaction(conn);

			String sql = "update" +
					"\"T_Event_Acknowledged\" set \"note\"=? where id = ?;";
            statement = conn.prepareStatement(sql);
            // One batch entry per id, each pairing the same note with one id. An empty array gives
            // an empty batch and the transaction is still finalised.
            for(int id : eventIds) {
                int fieldIndex = 1;
                statement.setString(fieldIndex++, note);
                statement.setInt(fieldIndex++, id);
                statement.addBatch();
            }
            statement.executeBatch();

            ConnectionProvider.finalizeOperation(conn, true, "edit table in DB");
        } catch (SQLException sqlException) {
            // Rolls back every batched update on failure. A rollback failure is only logged, so
            // the original SQLException is the one rethrown.
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to editAcknowledgeEventNote event: note=%1$s, eventIds=%2$s", note, eventIds);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012540);
        } finally {
            try {
                event_ack_lock.unlock();
            }finally{
                ConnectionProvider.close(conn, statement, ret);
            }
        }
    }

    /**
     * acknowledge Event Data
     * clean events data
     */
    public void acknowledgeEventData(String note, ArrayList<EventData> events) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        // Serialises acknowledgement writes with editAcknowledgeEventNote, which uses the same
        // lock, so a delete-then-insert replacement cannot interleave with a note update.
        event_ack_lock.lock();
        try {
            ConnectionProvider.openTransaction(conn);

            // Each event takes a fresh value from the acknowledged-event sequence, and that value
            // is both deleted and inserted as the row id, so the first delete normally matches
            // nothing.
            for(EventData data : events) {

                String sql = "SELECT nextval('\"T_Event_Acknowledged_id_seq\"');";
                statement = conn.prepareStatement(sql);
                ret = statement.executeQuery();
                if (ret.next()) {
                    id = ret.getInt(1);
                }
                ret.close();
                statement.close();


                // The three statements run as one multi-statement call. The second delete removes
                // any earlier acknowledgement with the same entity, event type and description, so
                // re-acknowledging an event replaces its row and never duplicates it.
                sql = "delete from \"T_Event_Acknowledged\" where id = ?;" +
                        "delete from \"T_Event_Acknowledged\" where \"entityId\" = ? and \"eventType\" = ? and \"description\" = ?;" +
                        "INSERT INTO \"T_Event_Acknowledged\"" +
                        "(\"id\", \"description\", \"timestamp\", \"currentValue\", \"severity\", \"eventCategory\", \"eventType\", \"entityId\", \"condition\", \"threshold\", \"notificationId\"" +
                        ", \"entityName\", \"customEventId\", \"assetTag\", \"note\")" +
                        " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";

                String eventType = data.getEventType();
                statement = conn.prepareStatement(sql);
                int fieldIndex = 1;
                // The first four parameters feed the two deletes in order: new id, entity id,
                // event type and description. The insert's fifteen values start at index 5.
                statement.setInt(fieldIndex++, id);
                statement.setInt(fieldIndex++, data.getEntityId());
                statement.setString(fieldIndex++, eventType);
                statement.setString(fieldIndex++, data.getDescription());


                statement.setInt(fieldIndex++, id);
                statement.setString(fieldIndex++, data.getDescription());
                // data.getTimestamp() is dereferenced without a null check, so every event must
                // carry a timestamp. Otherwise a NullPointerException escapes the SQLException
                // handler and no rollback runs here.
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
                statement.setString(fieldIndex++, note);
                statement.executeUpdate();
                statement.close();
            }

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");
        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to acknowledgeEventData event: note=%1$s, events=%2$s", note, events);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012540);
        } finally {
            try {
                event_ack_lock.unlock();
            }finally{
                ConnectionProvider.close(conn, statement, ret);
            }
        }
    }

    /**
     * save ReportSections
     */
    public ReportSection[] editReportSections(ReportSection[] datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        try {
            ConnectionProvider.openTransaction(conn);


            // All sections share one transaction, so a failure on any element rolls back the
            // sections saved before it.
            for(ReportSection data : datas) {


                // Each section is saved by id: a positive id updates the existing row, otherwise a
                // new id is drawn from the section sequence and written back into the element. The
                // returned array therefore carries the ids of the rows it created.
                if(data.getId() > 0) {
                    String sql = "update \"T_ReportSection\" set \"name\"=?, \"desc\"=?, \"userId\"=?, \"parentId\"=?"
                            + ", \"positionIndex\"=?, \"template\"=?, \"paras\"=? where \"id\"=?;";
                    int fieldIndex = 1;
                    statement = conn.prepareStatement(sql);
                    statement.setString(fieldIndex++, data.getName());
                    statement.setString(fieldIndex++, data.getDesc());
                    statement.setInt(fieldIndex++, data.getUserId());
                    statement.setInt(fieldIndex++, data.getParentId());
                    statement.setInt(fieldIndex++, data.getPositionIndex());
                    statement.setString(fieldIndex++, data.getTemplate());
                    statement.setString(fieldIndex++, data.getParas());
                    statement.setInt(fieldIndex++, data.getId());
                    statement.executeUpdate();
                    statement.close();
                }else {

                    // If the sequence query returns no row, id keeps the value from the previous
                    // new section, or 0 for the first one.
                    String sql = "SELECT nextval('\"T_ReportSection_id_seq\"');";
                    statement = conn.prepareStatement(sql);
                    ret = statement.executeQuery();
                    if (ret.next()) {
                        id = ret.getInt(1);
                        data.setId(id);
                    }
                    ret.close();
                    statement.close();

                    sql = "INSERT INTO \"T_ReportSection\"(\"id\", \"name\", \"desc\", \"userId\", \"parentId\""
                            + ", \"positionIndex\", \"template\", \"paras\" )"
                            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
                    int fieldIndex = 1;
                    statement = conn.prepareStatement(sql);
                    statement.setInt(fieldIndex++, id);
                    statement.setString(fieldIndex++, data.getName());
                    statement.setString(fieldIndex++, data.getDesc());
                    statement.setInt(fieldIndex++, data.getUserId());
                    statement.setInt(fieldIndex++, data.getParentId());
                    statement.setInt(fieldIndex++, data.getPositionIndex());
                    statement.setString(fieldIndex++, data.getTemplate());
                    statement.setString(fieldIndex++, data.getParas());
                    statement.executeUpdate();
                    statement.close();
                }
            }

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return datas;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            // datas.length is read here, so a null array fails with a NullPointerException before
            // this message is built.
            String msg = String.format("Error while trying to add some report sections. length=%1$s", datas.length);
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012540);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * save ReportSection
     */
    public ReportSection editReportSection(ReportSection data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        try {
            ConnectionProvider.openTransaction(conn);


            // Same id rule as editReportSections: a positive id updates, anything else inserts
            // with a sequence id that is written back into data.
            if(data.getId() > 0) {
                String sql = "update \"T_ReportSection\" set \"name\"=?, \"desc\"=?, \"userId\"=?, \"parentId\"=?"
                        + ", \"positionIndex\"=?, \"template\"=?, \"paras\"=? where \"id\"=?;";
                int fieldIndex = 1;
                statement = conn.prepareStatement(sql);
                statement.setString(fieldIndex++, data.getName());
                statement.setString(fieldIndex++, data.getDesc());
                statement.setInt(fieldIndex++, data.getUserId());
                statement.setInt(fieldIndex++, data.getParentId());
                statement.setInt(fieldIndex++, data.getPositionIndex());
                statement.setString(fieldIndex++, data.getTemplate());
                statement.setString(fieldIndex++, data.getParas());
                statement.setInt(fieldIndex++, data.getId());
                statement.executeUpdate();

            }else {

                String sql = "SELECT nextval('\"T_ReportSection_id_seq\"');";
                statement = conn.prepareStatement(sql);
                ret = statement.executeQuery();
                if (ret.next()) {
                    id = ret.getInt(1);
                    data.setId(id);
                }
                ret.close();
                statement.close();

                sql = "INSERT INTO \"T_ReportSection\"(\"id\", \"name\", \"desc\", \"userId\", \"parentId\""
                        + ", \"positionIndex\", \"template\", \"paras\" )"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
                int fieldIndex = 1;
                statement = conn.prepareStatement(sql);
                statement.setInt(fieldIndex++, id);
                statement.setString(fieldIndex++, data.getName());
                statement.setString(fieldIndex++, data.getDesc());
                statement.setInt(fieldIndex++, data.getUserId());
                statement.setInt(fieldIndex++, data.getParentId());
                statement.setInt(fieldIndex++, id);
                statement.setString(fieldIndex++, data.getTemplate());
                statement.setString(fieldIndex++, data.getParas());
                statement.executeUpdate();
            }

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return data;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to add a report section: id=%1$s, name=%2$s", data.getId(), data.getName());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012540);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * del ReportSection
     */
    public IdArrayRequest delReportSections(IdArrayRequest datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        try {
            ConnectionProvider.openTransaction(conn);

            // Builds one placeholder per id so that each id is bound as an int parameter. For
            // example, three ids give three placeholders, bound at indexes 1 to 3.
            String idsPlaceHoldes = getIdsPlaceHolders(datas.getId().length);
            String sql = "delete from \"T_ReportSection\" where \"id\" in ("+idsPlaceHoldes+")";

            statement = conn.prepareStatement(sql);
            int index = 1;
            // JDBC parameter indexes start at 1, so index runs from 1 to the number of ids.
            for(int  entityId: datas.getId()){
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return datas;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to delete report sections: ids=%1$s", datas.getId());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012540);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * del ReportSection By Parent Id Array
     */
    public IdArrayRequest delReportSectionsByParentIds(IdArrayRequest datas) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        try {
            ConnectionProvider.openTransaction(conn);

            // Deletes the child sections of the given parents. Sections whose own id is in the
            // list are not matched unless they are also listed as a parent.
            String idsPlaceHoldes = getIdsPlaceHolders(datas.getId().length);
            String sql = "delete from \"T_ReportSection\" where \"parentId\" in ("+idsPlaceHoldes+")";
            statement = conn.prepareStatement(sql);
            int index = 1;
            for(int  entityId: datas.getId()){
                statement.setInt(index, entityId);
                index++;
            }
            statement.executeUpdate();

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return datas;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to delete report sections by parent ids: ids=%1$s", datas.getId());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012540);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * save Report
     */
    public Report editReport(Report data) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;
        try {
            ConnectionProvider.openTransaction(conn);

            // errCode 0 means the name check passed. -1 means another report already uses this
            // name, and the method then returns early without writing.
            data.setErrCode(0);
            String sql = "SELECT \"id\" FROM \"T_Report\" WHERE \"name\"=?";
            // When editing an existing report, its own row is excluded so that keeping the same
            // name is not reported as a clash. The id is an int appended to the SQL text, not a
            // bound parameter.
            if(data.getId() > 0){
                sql += " and \"id\" != "+data.getId();
            }
            statement = conn.prepareStatement(sql);
            int fieldIndex = 1;
            statement.setString(fieldIndex++, data.getName());
            ret = statement.executeQuery();
            if(ret.next()){
                data.setErrCode(-1);
            }
            ret.close();
            statement.close();

            // A duplicate name returns before the update or insert, leaving the row unchanged.
            if (data.getErrCode() != 0){
                return data;
            }

            // A positive id means update in place. Zero or a negative id means a new row whose id
            // is taken from the report sequence.
            if(data.getId() > 0){
                sql = "update \"T_Report\" set \"name\"=?, \"desc\"=?, \"latestRunDate\"=?"
                        + ", \"userId\"=?, \"emailEnable\"=?, \"smtpId\"=?, \"attachment\"=?"
                        + ", \"receiverEmail\"=?, \"scheduleType\"=?, \"specificTime\"=?"
                        + ", \"intervalType\"=?, \"intervalDays\"=?, \"startDate\"=?"
                        + ", \"endDate\"=? where \"id\"=?;";
                fieldIndex = 1;
                statement = conn.prepareStatement(sql);
                statement.setString(fieldIndex++, data.getName());
                statement.setString(fieldIndex++, data.getDesc());
                // getTimeValue passes null through, so unset dates are stored as SQL NULL instead
                // of failing.
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getLatestRunDate()));

                statement.setInt(fieldIndex++, data.getUserId());
                statement.setInt(fieldIndex++, data.getEmailEnable());
                statement.setInt(fieldIndex++, data.getSmtpId());
                statement.setString(fieldIndex++, data.getAttachment());
                statement.setString(fieldIndex++, data.getReceiverEmail());
                statement.setInt(fieldIndex++, data.getScheduleType());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getSpecificTime()));
                statement.setInt(fieldIndex++, data.getIntervalType());
                statement.setInt(fieldIndex++, data.getIntervalDays());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getStartDate()));
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getEndDate()));
                statement.setInt(fieldIndex++, data.getId());
                statement.executeUpdate();

            }else {

                // The id is read from the sequence before the insert so it can be written into
                // data and returned to the caller.
                sql = "SELECT nextval('\"T_Report_id_seq\"');";
                statement = conn.prepareStatement(sql);
                ret = statement.executeQuery();
                if (ret.next()) {
                    id = ret.getInt(1);
                    data.setId(id);
                }
                ret.close();
                statement.close();

                sql = "INSERT INTO \"T_Report\"(\"id\", \"name\", \"desc\", \"latestRunDate\", \"userId\""
                        + ", \"emailEnable\", \"smtpId\", \"attachment\", \"receiverEmail\""
                        + ", \"scheduleType\", \"specificTime\", \"intervalType\", \"intervalDays\""
                        + ", \"startDate\", \"endDate\") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
                fieldIndex = 1;
                statement = conn.prepareStatement(sql);
                statement.setInt(fieldIndex++, id);
                statement.setString(fieldIndex++, data.getName());
                statement.setString(fieldIndex++, data.getDesc());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getLatestRunDate()));

                statement.setInt(fieldIndex++, data.getUserId());
                statement.setInt(fieldIndex++, data.getEmailEnable());
                statement.setInt(fieldIndex++, data.getSmtpId());
                statement.setString(fieldIndex++, data.getAttachment());
                statement.setString(fieldIndex++, data.getReceiverEmail());
                statement.setInt(fieldIndex++, data.getScheduleType());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getSpecificTime()));
                statement.setInt(fieldIndex++, data.getIntervalType());
                statement.setInt(fieldIndex++, data.getIntervalDays());
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getStartDate()));
                statement.setTimestamp(fieldIndex++, getTimeValue(data.getEndDate()));
                statement.executeUpdate();
            }

            ConnectionProvider.finalizeOperation(conn, true, "clean table in DB");

            return data;

        } catch (SQLException sqlException) {
            try {
                conn.rollback();
            } catch(SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = String.format("Error while trying to add a report: id=%1$s, name=%2$s", data.getId(), data.getName());
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012540);
        }finally{
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * Converts a java.util.Date to a SQL Timestamp with millisecond precision, and maps null to
     * null so optional dates can be bound directly.
     */
    private Timestamp getTimeValue(Date input) {
        if(input == null) {
            return null;
        }
        return new Timestamp(input.getTime());
    }
}
