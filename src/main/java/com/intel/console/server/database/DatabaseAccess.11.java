package com.intel.console.server.database;
import com.intel.console.server.bean.dcModel.Disk;
import com.intel.console.server.bean.event.GetSnmpEventDetailResponse;
import com.intel.console.server.bean.event.SnmpBinding;
import com.intel.console.server.bean.event.SnmpEventConfiguration;
import com.intel.console.server.bean.setting.RecoveryKeyInfo;
import com.intel.console.server.dcModeling.SmartMonitorManager;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.serverComponentFaults.UnhealthySSDData;
import com.intel.dcm.api.helpers.RealTimeSmartData;
import com.intel.dcm.api.helpers.SmartAttribute;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DatabaseAccess {

    /**
     * Groups binding rows by event id into a map of oid to data. Ids with no bindings get no
     * entry. A null or empty array returns an empty map without opening a connection.
     */
    public HashMap<Integer, HashMap<String, String>> getSnmpBindings(int[] ids) throws ConsoleDbException {
        HashMap<Integer, HashMap<String, String>> ret = new HashMap<Integer, HashMap<String, String>>();
        if (ids == null || ids.length == 0) {
            return ret;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            // The generated placeholder count must equal ids.length, because each id is bound by
            // position starting at 1.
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
                // Creates the inner map on the first row for each event. A duplicate oid within
                // one event keeps the value from the last row read.
                if (!ret.containsKey(eventId)) {
                    ret.put(eventId, new HashMap<String, String>());
                }
                HashMap<String, String> hm = ret.get(eventId);
                hm.put(rs.getString("oid"), rs.getString("data"));
            }
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp bindings");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012531);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }

        return ret;
    }

    public GetSnmpEventDetailResponse getSnmpEventDetail(int id) throws ConsoleDbException {

        String sql = "select id, \"genericTrap\", \"specificTrap\", \"enterpriseId\", data, oid from  "
            + "(select * from \"T_Snmp_Event\" where id= ?) as t1 left join \"T_Snmp_Binding\" on id = \"eventId\"";

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            GetSnmpEventDetailResponse resp = new GetSnmpEventDetailResponse();
            SnmpEventConfiguration conf = new SnmpEventConfiguration();
            ArrayList<SnmpBinding> bindings;

            statement = conn.prepareStatement(sql);
            statement.setInt(1, id);

            rs = statement.executeQuery();

            // No row means the id does not exist in T_Snmp_Event, which is reported as an error
            // rather than as an empty response.
            if (rs.next()) {
                bindings = new ArrayList<SnmpBinding>();

                conf.setEnterpriseId(rs.getString("enterpriseId"));
                conf.setGenericTrap(rs.getInt("genericTrap"));
                conf.setSpecificTrap(rs.getInt("specificTrap"));

                String oid = rs.getString("oid");
                // only collect bindings when the event has at least one
                if (oid != null && !"".equalsIgnoreCase(oid)) {
                    String data = rs.getString("data");
                    bindings.add(new SnmpBinding(oid, data));

                    // The cursor is already on the first row, which was consumed above. Every
                    // following row comes from the same event, because the inner select fixes id.
                    while (rs.next()) {
                        bindings.add(new SnmpBinding(rs.getString("oid"), rs.getString("data")));
                    }
                }
            }
            else {
                throw new ConsoleDbException("Invalid Snmp Event Id while getting snmp event detail", -1912012531);
            }

            resp.setConf(conf);
            // bindings is always set here, because the else branch throws. An event with no
            // bindings gives an empty array, not null.
            resp.setBindings(bindings.toArray(new SnmpBinding[0]));
            return resp;
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get snmp event detail");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012531);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    /**
     * Marks the listed events as handled. Unlike getSnmpBindings, there is no early return for an
     * empty array.
     */
    public void handleSnmpEvent(int[] ids) throws ConsoleDbException {

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;

        try {
            // Runs inside a transaction, so the update is either committed by finalizeOperation or
            // rolled back in the catch block.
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
        }
        catch (Exception sqlException) {
            try {
                conn.rollback();
            }
            catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }

            String msg = "Error while trying to handle snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                -1912012530);
        }
        finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Deletes every event row that matches the enterprise id and both trap numbers, not a single
     * row, so all stored occurrences of that trap type are removed.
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
        }
        catch (Exception sqlException) {
            try {
                conn.rollback();
            }
            catch (SQLException e) {
                AppLogger.error("Fail to rollback:", e);
            }
            String msg = "Error while trying to disable snmp event";
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                -1912012539);
        }
        finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    /**
     * Distinct entity ids that have at least one SNMP event row. An empty table gives an empty
     * list.
     */
    public ArrayList<Integer> getAllEntityIdWithSNMPEvent() throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            String sql = "select DISTINCT \"entityId\" from \"T_Snmp_Event\"";

            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);

            rs = statement.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt("entityId"));
            }
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get entityId list from snmp event table");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912012531);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }

        return ids;
    }

    public ArrayList<Disk> getAllDisk() throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        ArrayList<Disk> disks = new ArrayList<Disk>();
        try {
            String sql
                = "select \"serial_number\", \"entity_id\", \"device_model\",\"firmware_version\", \"user_capacity\", \"rotation_rate\", \"capacity_byte\", \"date\", \"sector_size\"" +
                  " from \"T_Disk\"";

            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);

            rs = statement.executeQuery();
            while (rs.next()) {
                Disk d = new Disk();
                d.setSerialNumber(rs.getString("serial_number"));
                d.setEntityId(rs.getInt("entity_id"));
                d.setDeviceModel(rs.getString("device_model"));
                d.setFirmwareVersion(rs.getString("firmware_version"));
                d.setUserCapacity(rs.getString("user_capacity"));
                d.setRotationRate(rs.getString("rotation_rate"));
                d.setCapacityByte(rs.getLong("capacity_byte"));
                // getTimestamp is dereferenced directly, so the date column is expected to be
                // non-null for every disk row.
                d.setDate(new Date(rs.getTimestamp("date").getTime()));
                d.setSectorSize(rs.getString("sector_size"));
                disks.add(d);
            }
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get disk list from disk table");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, -1911750641);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }

        return disks;
    }

    /**
     * Sends all updates as one batch over a single statement. Rows are matched on the pair of
     * entity id and serial number, and only date and firmware version change.
     */
    public void updateDisk(Disk[] disks) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            String sql = "update \"T_Disk\" set \"date\" = ?, \"firmware_version\" = ? where \"entity_id\" = ? and \"serial_number\" = ?";
            st = conn.prepareStatement(sql);
            for (Disk d : disks) {
                // d.getDate() must be non-null for every disk in the array.
                st.setTimestamp(1, new Timestamp(d.getDate().getTime()));
                st.setString(2, d.getFirmwareVersion());
                st.setInt(3, d.getEntityId());
                st.setString(4, d.getSerialNumber());
                st.addBatch();
            }
            st.executeBatch();
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error occured while update disk into database");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1911750643);
        }
        finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Inserts one disk row. The date and capacity fields are required, since they are converted to
     * primitive or Timestamp values.
     */
    public void storeDisk(Disk d) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();
            String sql = "insert into \"T_Disk\" (\"serial_number\", \"entity_id\",\"device_model\", \"firmware_version\", \"user_capacity\",\"rotation_rate\", \"date\", \"capacity_byte\",\"sector_size\") "
                         + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            st.setString(1, d.getSerialNumber());
            st.setInt(2, d.getEntityId());
            st.setString(3, d.getDeviceModel());
            st.setString(4, d.getFirmwareVersion());
            st.setString(5, d.getUserCapacity());
            st.setString(6, d.getRotationRate());
            st.setTimestamp(7, new Timestamp(d.getDate().getTime()));
            st.setLong(8, d.getCapacityByte());
            st.setString(9, d.getSectorSize());
            st.executeUpdate();
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error occured while insert disk into database");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                -1911750644);
        }
        finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * Writes one row per attribute, all sharing the same serial number, entity id and timestamp.
     * That shared timestamp is what lets the latest-sample queries select a complete set by
     * max(date).
     */
    public void storeSmartAttributes(int entityId, RealTimeSmartData data, Date date) throws ConsoleDbException {
        Connection conn = null;
        PreparedStatement st = null;
        try {
            conn = ConnectionProvider.getConnection();

            String sql
                = "INSERT INTO \"T_Smart_Attribute\" " + "(\"serial_number\", \"name\", \"raw\", \"value\", \"threshold\", \"date\", \"entity_id\", \"id\")" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            st = conn.prepareStatement(sql);
            for (SmartAttribute attr : data.getAttributes()) {
                st.setString(1, data.getSerialNumber());
                st.setString(2, attr.getName());
                st.setLong(3, attr.getRaw());
                st.setLong(4, attr.getValue());
                st.setLong(5, attr.getThreshold());
                st.setObject(6, new Timestamp(date.getTime()));
                st.setInt(7, entityId);
                st.setInt(8, attr.getId());
                st.addBatch();
            }
            st.executeBatch();
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error occured while inserting server component fault history data into to database");
            // In a batch failure, the first exception's message is often generic, so the chained
            // next exception is preferred when there is one.
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg,
                    (sqlException.getNextException() == null) ? sqlException.getMessage() : sqlException.getNextException().getMessage()),
                sqlException, -1911750644);
        }
        finally {
            ConnectionProvider.close(conn, st, null);
        }
    }

    /**
     * return a map of serialNumber -> smartAttributes, the latest smart attributes of the given entityId
     */
    public HashMap<String, ArrayList<SmartAttribute>> getLatestSmartAttributes(int id) throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        try {
            // Only rows at the newest date for this entity are returned, so each disk's list is
            // its most recent sample. The date >= ? filter drops even that sample when it falls
            // outside the freshness window.
            String sql
                = "select \"serial_number\", \"entity_id\", \"name\", \"raw\", \"value\", \"threshold\", \"date\", \"id\" from \"T_Smart_Attribute\" where date >= ? and entity_id = ? and date = " +
                  "((select max(date) as date from \"T_Smart_Attribute\" where entity_id=?))";
            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);

            // only accept data collected within the last 1.5 monitoring intervals
            statement.setTimestamp(1, new Timestamp(new Date().getTime() - (long)(SmartMonitorManager.interval * 1000 * 1.5)));
            statement.setInt(2, id);
            statement.setInt(3, id);
            rs = statement.executeQuery();
            HashMap<String, ArrayList<SmartAttribute>> ret = new HashMap<String, ArrayList<SmartAttribute>>();
            while (rs.next()) {
                SmartAttribute attr = new SmartAttribute();
                String sn = rs.getString("serial_number");
                if (!ret.containsKey(sn)) {
                    ret.put(sn, new ArrayList<SmartAttribute>());
                }
                attr.setName(rs.getString("name"));
                attr.setRaw(rs.getLong("raw"));
                attr.setValue(rs.getLong("value"));
                attr.setThreshold(rs.getLong("threshold"));
                attr.setId(rs.getInt("id"));
                ret.get(sn).add(attr);
            }
            return ret;
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get data from smart attribute");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, -1911750641);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }
    }

    /**
     * Deletes every disk row that belongs to the given entity ids. Null or empty input returns
     * before any connection is opened.
     */
    public void deleteDisks(int[] ids) throws ConsoleDbException {
        if (ids == null || ids.length == 0) {
            return;
        }

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement st = null;
        try {
            // prepare sql
            ConnectionProvider.openTransaction(conn);
            String idsPlaceHolder = getIdsPlaceHolders(ids.length);
            String sql = "delete from \"T_Disk\" where entity_id in (" + idsPlaceHolder + ")";
            st = conn.prepareStatement(sql);
            // set ids into preparedStatement
            for (int i = 0; i < ids.length; i++) {
                st.setInt(i + 1, ids[i]);
            }
            // execute
            st.executeUpdate();
        }
        catch (SQLException e) {
            String msg = String.format("Error while trying to clean disk table:");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, e.getMessage()), e, -1912537085);
        }
        finally {
            // Nested finally ensures the connection and statement are closed even if
            // finalizeOperation throws.
            try {
                ConnectionProvider.finalizeOperation(conn, true, "clean disk table in DB");
            }
            finally {
                ConnectionProvider.close(conn, st, null);
            }
        }

    }

    public UnhealthySSDData[] getLatestUnhealthySmartAttributesList() throws ConsoleDbException {
        PreparedStatement statement = null;
        ResultSet rs = null;
        Connection conn = null;
        UnhealthySSDData[] ret = null;
        try {

            String sql
                = "select \"serial_number\", \"entity_id\", \"name\", \"raw\", \"value\", \"threshold\", \"date\" from \"T_Smart_Attribute\" where date >= ? and value < threshold and " +
                  "name in (?,?,?,?,?,?,?,?,?,?,?) and date = ((select max(date) as date from \"T_Smart_Attribute\" ))";
            conn = ConnectionProvider.getConnection();
            statement = conn.prepareStatement(sql);

            // The same 1.5 times interval freshness window as getLatestSmartAttributes, with
            // interval read as seconds.
            statement.setTimestamp(1, new Timestamp(new Date().getTime() - (long)(SmartMonitorManager.interval * 1000 * 1.5)));
            // These names are compared by exact string equality with the stored name column, so
            // spelling and case must match what storeSmartAttributes wrote.
            statement.setString(2, "Reported Uncorrect");
            statement.setString(3, "Program Fail Count");
            statement.setString(4, "Erase Fail Count");
            statement.setString(5, "Runtime Bad Block");
            statement.setString(6, "Airflow Temperature");
            statement.setString(7, "Power-On Hours");
            statement.setString(8, "Power Cycle Count");
            statement.setString(9, "Total LBAs Written");
            statement.setString(10, "Total LBAs Read");
            statement.setString(11, "Temperature Case");
            statement.setString(12, "Temperature Internal");
            rs = statement.executeQuery();

            ArrayList<UnhealthySSDData> datas = new ArrayList<UnhealthySSDData>();
            while (rs.next()) {
                UnhealthySSDData unhealthySSDData = new UnhealthySSDData();
                unhealthySSDData.setEntityId(rs.getInt("entity_id"));
                unhealthySSDData.setSerialNumber(rs.getString("serial_number")); //$NON-NLS-1$
                unhealthySSDData.setAttribute(rs.getString("name")); //$NON-NLS-1$
                unhealthySSDData.setRawValue(rs.getLong("raw"));
                unhealthySSDData.setValue(rs.getLong("value"));
                unhealthySSDData.setThreshold(rs.getLong("threshold")); //$NON-NLS-1$
                datas.add(unhealthySSDData);
            }
            ret = datas.toArray(new UnhealthySSDData[0]);
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to get data from smart attribute");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
                sqlException, -1911750641);
        }
        finally {
            ConnectionProvider.close(conn, statement, rs);
        }
        return ret;
    }

    /**
     * Returns null when the table is empty. Callers such as setRecoveryKeyInfo rely on that to
     * choose between insert and update.
     */
    public RecoveryKeyInfo getRecoveryKey() throws ConsoleDbException {
        RecoveryKeyInfo recoveryKeyInfo = null;

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            // The ordering by id with limit 1 means that if several rows exist, the one with the
            // lowest id is treated as the current key.
            String query = "select \"id\", \"key\" from \"T_HA_Recovery_Key\" order by id limit 1";

            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                recoveryKeyInfo = new RecoveryKeyInfo();
                recoveryKeyInfo.setId(res.getInt("id"));
                recoveryKeyInfo.setKey(res.getString("key"));
            }

        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getRecoveryKey");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        }
        finally {
            ConnectionProvider.close(conn, statement, res);
        }

        return recoveryKeyInfo;
    }

    public void setRecoveryKeyInfo(RecoveryKeyInfo recoveryKeyInfo) throws ConsoleDbException {
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {

            // This lookup uses its own connection, separate from the conn opened above, so the
            // read and the later write are not in one transaction.
            RecoveryKeyInfo currentInfo = getRecoveryKey();
            String sql = null;
            // No existing row means an insert in which id is not supplied by this code. Otherwise
            // the row with the lowest id is overwritten in place.
            if (currentInfo == null) {
                sql = "insert into \"T_HA_Recovery_Key\" (key) VALUES (?)";
                statement = conn.prepareStatement(sql);
                statement.setString(1, recoveryKeyInfo.getKey());
            }
            else {
                sql = "update \"T_HA_Recovery_Key\" set \"key\" = ? where \"id\" = ?";
                statement = conn.prepareStatement(sql);
                statement.setString(1, recoveryKeyInfo.getKey());
                statement.setInt(2, currentInfo.getId());
            }

            statement.executeUpdate();
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to setRecoveryKeyInfo");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
                -1912078078);
        }
        finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    public Map<String, String> getConnectedPassiveInstances() throws ConsoleDbException {
        Map<String, String> currentConnectedPassiveInstances = new HashMap<String, String>();

        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {

            // One entry per row reported by dcm_stat_replication, keyed by client_addr. Rows with
            // the same address keep the last hostname read.
            String query = "select client_addr, client_hostname from dcm_stat_replication()";

            statement = conn.prepareStatement(query);
            res = statement.executeQuery();

            while (res.next()) {
                currentConnectedPassiveInstances.put(res.getString("client_addr"), res.getString("client_hostname"));
            }
        }
        catch (SQLException sqlException) {
            String msg = String.format("Error while trying to getConnectedPassiveInstances");
            throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException, -1912078079);
        }
        finally {
            ConnectionProvider.close(conn, statement, res);
        }
        return currentConnectedPassiveInstances;
    }
}
