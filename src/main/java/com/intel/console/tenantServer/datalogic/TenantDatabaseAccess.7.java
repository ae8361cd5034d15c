package com.intel.console.tenantServer.datalogic;

import com.intel.console.server.bean.dataAccess.DeviceWithComponentFault;
import com.intel.console.server.bean.dataAccess.SelectedEntity;
import com.intel.console.server.bean.dataAccess.ServerComponentFaultHistoryData;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpBinding;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TenantDatabaseAccess {

    /**
     * Stores one row per non-NORMAL raw fault of the given health sample, all stamped with the
     * sample time. Returns without touching the database when the sample is null or has no raw
     * data.
     */
    public void addServerComponentFaultHistory(HealthData healthData) throws ConsoleDbException {
        if (healthData == null || healthData.getHealthRawData() == null || healthData.getHealthRawData().length < 1)
            return;

        Connection conn = null;
        PreparedStatement st = null;
        HealthRawData[] faults = healthData.getHealthRawData();
        Date timestamp = healthData.getTimeStamp();
        int entityId = healthData.getEntityId();

        try {
            conn = ConnectionProvider.getConnection();
            // Inserts the fault only if no entry for the same component and entity exists at or after this time
            String sql = "INSERT INTO \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\", \"timestamp\")" +
                        "SELECT ?, ?, ?, ? " +
                        "WHERE NOT EXISTS (SELECT timestamp FROM \"T_Component_Fault_History\" WHERE timestamp >= ? and \"component_name\" = ? and \"entityId\" = ?);";
            st = conn.prepareStatement(sql);

            // Faults whose status equals NORMAL (case-insensitive) are skipped, so a batch may be
            // empty and executeBatch then inserts nothing.
            for (HealthRawData fault : faults) {
                if (!fault.getStatus().equalsIgnoreCase(DeviceWithComponentFault.Status.NORMAL.toString())) {
                    st.setInt(1, entityId);
                    st.setString(2, fault.getComponentname());
                    // The description is trimmed before storage; a null description throws here,
                    // before any batch is sent.
                    st.setString(3, fault.getDesc().trim());
                    st.setObject(4, new Timestamp(timestamp.getTime()));
                    // Parameter 5 repeats the insert time for the NOT EXISTS check, so a fault is
                    // dropped if its component already has a row for this entity at the same or a
                    // later timestamp.
                    st.setObject(5, new Timestamp(timestamp.getTime()));
                    // Parameters 6 and 7 repeat the component and entity of parameters 2 and 1;
                    // the duplicate check only matches rows for this same pair.
                    st.setString(6, fault.getComponentname());
                    st.setInt(7, entityId);
                    st.addBatch();
                }
            }
            st.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component fault history data into to database");
            // PostgreSQL batch failures carry the useful driver message on the chained exception,
            // so that one is reported when present while the original is kept as the cause.
            SQLException cause = sqlException.getNextException() != null ? sqlException.getNextException() : sqlException;
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, cause.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Returns all fault and back-to-normal rows for one entity in the order the database yields
     * them; an entity with no history gives an empty list.
     */
    public ArrayList<ServerComponentFaultHistoryData> getServerComponentFaultHistoryData(int entityId) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet res = null;

        try {
            conn = ConnectionProvider.getConnection();
            // The entity id is an int, so concatenating it cannot inject SQL text.
            String sql = "select component_name, description, timestamp from \"T_Component_Fault_History\" where \"entityId\" = " + entityId;
            st = conn.prepareStatement(sql);
            res = st.executeQuery();
            ArrayList<ServerComponentFaultHistoryData> ret = new ArrayList<>();

            while (res.next()) {
                ServerComponentFaultHistoryData data = new ServerComponentFaultHistoryData();
                data.setComponentName(res.getString("component_name"));
                data.setDesc(res.getString("description"));
                data.setTimestamp(res.getTimestamp("timestamp"));
                ret.add(data);
            }
            return ret;
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while retrieving component fault data from database");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, res);
        }
    }

    /**
     * Inserts one row per component with the same description and the current time. These rows are
     * not checked against existing history, unlike fault inserts.
     */
    public void addServerComponentBackToNormalHistory(int entityId, ArrayList<String> components, String healthStr) throws ConsoleDbException {
        if (components == null || components.isEmpty())
            return;

        Connection conn = null;
        PreparedStatement st = null;

        try {
            conn = ConnectionProvider.getConnection();
            String sql = "insert into \"T_Component_Fault_History\" (\"entityId\", \"component_name\", \"description\", \"timestamp\")  VALUES (?, ?, ?, ?)";
            st = conn.prepareStatement(sql);

            for (String str : components) {
                st.setInt(1, entityId);
                st.setString(2, str);
                st.setString(3, healthStr);
                // A new Timestamp is made per component, so rows in one batch may differ by a few
                // milliseconds.
                st.setObject(4, new Timestamp(new Date().getTime()));
                st.addBatch();
            }
            st.executeBatch();
        } catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component back to normal data into to database");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Returns the user's selected entity ids, most recently selected first.
     */
    public List<SelectedEntity> getSelectedEntitySortedByTime(int userId) throws ConsoleDbException {
        List<SelectedEntity> ret = new LinkedList<>();
        // The connection is taken before the try block, so a failure to obtain it propagates
        // without going through the close in finally.
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;

        try {

            String query = "select \"entity_id\" from \"T_User_Entity\" where user_id=? order by timestamp desc";
            statement = conn.prepareStatement(query);
            statement.setInt(1, userId);
            res = statement.executeQuery();

            while (res.next()) {
                SelectedEntity data = new SelectedEntity();
                data.setEntityId(res.getInt("entity_id"));
                ret.add(data);
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getUserEntitySortedByTime");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return ret;
    }

    /**
     * Re-selects entities for a user: existing rows for these ids are deleted, then reinserted
     * with a common current time, which moves them to the front of the time-sorted list. Both
     * steps run in one transaction so a failure leaves the previous selection.
     */
    public void addSelectedEntity(int userId, int[] entityIds) throws ConsoleDbException {
        if (entityIds == null || entityIds.length == 0)
            return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        boolean successful = false;

        try {
            ConnectionProvider.openTransaction(conn);

            String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            // The delete uses one placeholder per id, e.g. three ids give "user_id=? and entity_id
            // in (?,?,?)" with parameters 1 to 4.
            String sql = "delete from \"T_User_Entity\" where user_id=? and entity_id in (" + idsPlaceHoldes + ")";
            st = conn.prepareStatement(sql);

            int paramIndex = 1;
            st.setInt(paramIndex++, userId);
            for (int entityId : entityIds) {
                st.setInt(paramIndex++, entityId);
            }

            st.executeUpdate();
            // The delete statement is closed here because st is reassigned and only the last
            // statement is closed in finally.
            st.close();

            sql = "insert into \"T_User_Entity\" (\"user_id\", \"entity_id\", \"timestamp\")  values (?, ?, ?)";
            st = conn.prepareStatement(sql);

            // One timestamp is shared by all inserted rows so they keep equal recency.
            Timestamp currentTime = new Timestamp(new Date().getTime());
            for (int entityId : entityIds) {
                paramIndex = 1;
                st.setInt(paramIndex++, userId);
                st.setInt(paramIndex++, entityId);
                st.setTimestamp(paramIndex++, currentTime);
                st.addBatch();
            }
            st.executeBatch();

            successful = true;
        } catch (SQLException sqlException) {
            String msg = String.format("Failed to execute addSelectedEntity");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            try {
                // finalizeOperation runs before close so the commit or rollback happens on a
                // still-open connection; the nested finally closes the connection even if
                // finalizing throws.
                ConnectionProvider.finalizeOperation(conn, successful, "addSelectedEntity");
            } finally {
                ConnectionProvider.close(conn, st, null);
            }
        }
    }

    /**
     * An entityId of -1 clears every selection of the user; any other value removes just that one
     * entity.
     */
    public void removeSelectedEntity(int userId, int entityId) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            String sql;
            if (entityId == -1) {
                sql = "delete from \"T_User_Entity\" where user_id=?";
            } else {
                sql = "delete from \"T_User_Entity\" where user_id=? and entity_id=?";
            }
            st = conn.prepareStatement(sql);

            int paramIndex = 1;
            st.setInt(paramIndex++, userId);
            if (entityId != -1) {
                st.setInt(paramIndex++, entityId);
            }

            st.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Failed to execute removeSelectedEntity");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Removes the given entities from every user's selection. A null array throws
     * NullPointerException; an empty one returns without querying.
     */
    public void removeSelectedEntity(int[] entityIds) throws ConsoleDbException {
        if (entityIds.length == 0)
            return;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
            String sql = "delete from \"T_User_Entity\" where \"entity_id\" in (" + idsPlaceHoldes + ")";
            st = conn.prepareStatement(sql);

            int paramIndex = 1;
            for (int entityId : entityIds) {
                st.setInt(paramIndex++, entityId);
            }
            st.executeUpdate();
        } catch (SQLException sqlException) {
            String msg = String.format("Failed to execute removeSelectedEntity");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078078);
        } finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Stores an SNMP event and its variable bindings in one transaction. oids and octetValue are
     * parallel lists: the binding at index i pairs oids[i] with octetValue[i], so octetValue must
     * be at least as long as oids.
     */
    public void storeSnmpEvent(String enterpriseId, int genericTrap, int specificTrap, int entityId, Date eventTime,
            String message, ArrayList<String> oids, ArrayList<String> octetValue) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet ret = null;
        int id = 0;

        try {
            ConnectionProvider.openTransaction(conn);

            // The id is drawn from the sequence first so the same value can be used for the event
            // row and as eventId in every binding row.
            String sql = "SELECT nextval('\"T_Snmp_Event_id_seq\"');";
            statement = conn.prepareStatement(sql);
            ret = statement.executeQuery();
            if (ret.next()) {
                id = ret.getInt(1);
            }
            ret.close();
            statement.close();

            sql = "INSERT INTO \"T_Snmp_Event\"(\"id\", \"genericTrap\", \"specificTrap\", \"entityId\", \"timestamp\", \"message\", \"enterpriseId\") VALUES (?, ?, ?, ?, ?, ?, ?);";
            statement = conn.prepareStatement(sql);

            int fieldIndex = 1;
            statement.setInt(fieldIndex++, id);
            statement.setInt(fieldIndex++, genericTrap);
            statement.setInt(fieldIndex++, specificTrap);
            statement.setInt(fieldIndex++, entityId);
            statement.setTimestamp(fieldIndex++, new Timestamp(eventTime.getTime()));
            statement.setString(fieldIndex++, message);
            statement.setString(fieldIndex++, enterpriseId);
            statement.executeUpdate();
            statement.close();

            sql = "insert into \"T_Snmp_Binding\"(\"eventId\",\"data\",\"oid\") values (?, ?, ?)";
            statement = conn.prepareStatement(sql);
            // An empty oids list stores the event with no bindings.
            for (int i = 0; i < oids.size(); i++) {
                statement.setInt(1, id);
                statement.setString(2, octetValue.get(i));
                statement.setString(3, oids.get(i));
                statement.addBatch();
            }
            statement.executeBatch();
            statement.close();

            ConnectionProvider.finalizeOperation(conn, true, "store snmp event finalized");
        } catch (Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to add a snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012540);
        } finally {
            ConnectionProvider.close(conn, statement, ret);
        }
    }

    /**
     * Deletes SNMP events older than the configured number of days, e.g. a setting of 30 removes
     * events whose timestamp is more than 30 days before now().
     */
    public void maintainSnmpEvents() throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;

        try {
            ConnectionProvider.openTransaction(conn);

            // The property is parsed as an int before being put into the SQL, so only a number
            // reaches the interval literal; a non-numeric value throws NumberFormatException,
            // which is not caught here.
            String sql = "delete from \"T_Snmp_Event\" where now() - timestamp > interval '" + Integer.parseInt(Configuration.getProperty(InternalProperty.SNMP_EVENT_RECYCLING_INTERVAL.toString())) + " day'";
            st = conn.prepareStatement(sql);
            st.executeUpdate();
        } catch (SQLException e) {
            String msg = String.format("Error while trying to clean snmp event table:");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, -1912537085);
        } finally {
            try {
                // The operation is finalized with success true even when the delete failed.
                ConnectionProvider.finalizeOperation(conn, true, "clean snmp event table in DB");
            } finally {
                ConnectionProvider.close(conn, st, null);
            }
        }
    }

    /**
     * Returns bindings grouped by event id, each group mapping oid to data. Events without
     * bindings have no key; if an event repeats an oid, the last row read wins.
     */
    public HashMap<Integer, HashMap<String, String>> getSnmpBindings(int[] ids) throws ConsoleDbException {
        HashMap<Integer, HashMap<String, String>> ret = new HashMap<>();
        if (ids == null || ids.length == 0)
            return ret;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            String idsPlaceHolders = getIdsPlaceHolders(ids.length);
            String sql = "select \"eventId\", data, oid from \"T_Snmp_Binding\" where \"eventId\" in (" + idsPlaceHolders + ")";
            statement = conn.prepareStatement(sql);

            int index = 1;
            for (int eventId : ids) {
                statement.setInt(index, eventId);
                index++;
            }
            rs = statement.executeQuery();

            while (rs.next()) {
                int eventId = rs.getInt("eventId");
                if (!ret.containsKey(eventId)) {
                    ret.put(eventId, new HashMap<>());
                }
                HashMap<String, String> hm = ret.get(eventId);
                hm.put(rs.getString("oid"), rs.getString("data"));
            }
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp bindings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012531);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
        return ret;
    }

    /**
     * Reads one event's trap configuration and all its bindings. An unknown id throws
     * ConsoleDbException.
     */
    public GetSnmpEventDetailResponse getSnmpEventDetail(int id) throws ConsoleDbException {
        String sql = "select id, \"genericTrap\", \"specificTrap\", \"enterpriseId\", data, oid from  (select * from \"T_Snmp_Event\" where id= ?) as t1 left join \"T_Snmp_Binding\" on id = \"eventId\"";
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            GetSnmpEventDetailResponse resp = new GetSnmpEventDetailResponse();
            SnmpEventConfiguration conf = new SnmpEventConfiguration();
            statement = conn.prepareStatement(sql);
            statement.setInt(1, id);
            rs = statement.executeQuery();

            if (!rs.next()) {
                throw new ConsoleDbException("Invalid Snmp Event Id while getting snmp event detail", -1912012531);
            }

            ArrayList<SnmpBinding> bindings = new ArrayList<>();
            conf.setEnterpriseId(rs.getString("enterpriseId"));
            conf.setGenericTrap(rs.getInt("genericTrap"));
            conf.setSpecificTrap(rs.getInt("specificTrap"));

            // The left join yields a null oid when the event has no bindings
            String oid = rs.getString("oid");
            // An event with no bindings yields one joined row with null oid and data, so an empty
            // binding array is returned. An empty oid in the first row is treated the same way,
            // and the remaining rows are then not read.
            if (oid != null && !"".equalsIgnoreCase(oid)) {
                String data = rs.getString("data");
                bindings.add(new SnmpBinding(oid, data));
                while (rs.next()) {
                    bindings.add(new SnmpBinding(rs.getString("oid"), rs.getString("data")));
                }
            }

            resp.setConf(conf);
            resp.setBindings(bindings.toArray(new SnmpBinding[0]));
            return resp;
        } catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp event detail");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012531);
        } finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    /**
     * Marks the given events as handled in one transaction. A null ids array throws inside the try
     * and is rethrown as ConsoleDbException after rollback.
     */
    public void handleSnmpEvent(int[] ids) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            ConnectionProvider.openTransaction(conn);

            String idsPlaceHolders = getIdsPlaceHolders(ids.length);
            String sql = "update \"T_Snmp_Event\" set \"handled\" = 1 where \"id\" in (" + idsPlaceHolders + ")";
            statement = conn.prepareStatement(sql);

            int index = 1;
            for (int eventId : ids) {
                statement.setInt(index, eventId);
                index++;
            }
            statement.executeUpdate();
            statement.close();

            ConnectionProvider.finalizeOperation(conn, true, "handle snmp event finalized");
        } catch (Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to handle snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012530);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes every stored event matching the enterprise id and generic and specific trap of the
     * given configuration.
     */
    public void disableSnmpEvent(SnmpEventConfiguration c) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            ConnectionProvider.openTransaction(conn);

            String sql = "delete from \"T_Snmp_Event\" where \"enterpriseId\"=? and \"genericTrap\"=? and \"specificTrap\"=?";
            statement = conn.prepareStatement(sql);
            statement.setString(1, c.getEnterpriseId());
            statement.setInt(2, c.getGenericTrap());
            statement.setInt(3, c.getSpecificTrap());
            statement.executeUpdate();
            statement.close();

            ConnectionProvider.finalizeOperation(conn, true, "disable snmp event finalized");
        } catch (Exception sqlException) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to disable snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012539);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }
}
