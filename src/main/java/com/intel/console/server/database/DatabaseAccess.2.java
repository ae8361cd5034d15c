package com.intel.console.server.database;
import com.intel.console.server.bean.IpString;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dcModel.DiscoveryTaskInfo;
import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.bean.policyControl.EPRActionInfo;
import com.intel.console.server.dcModeling.DeviceDetails;
import com.intel.console.server.dcModeling.NewlyAddedDeviceDetails;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.dcm.intf.plugin.helpers.Vendor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Access to the discovery, import and EPR tables. Each table group has its own lock, so writers of
 * one group never wait on another group. The locks are instance fields, so they only order callers
 * that share the same DatabaseAccess object.
 */
public class DatabaseAccess {

	private Lock discovery_task_lock = new ReentrantLock();
	private Lock import_task_lock = new ReentrantLock();
	private Lock epr_task_lock = new ReentrantLock();
	private Lock epr_action_lock = new ReentrantLock();

	public void deleteDiscoveryDeviceInfo(int taskId) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// Deleting device rows holds the discovery lock, so it cannot overlap editDiscoveryTask on
		// the same instance.
		discovery_task_lock.lock();
		try {
			String sql = ("delete from \"T_Discovery_Device_Info\" where task_id=?");
			statement = conn.prepareStatement(sql);
			statement.setInt(1, taskId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to deleteDiscoveryDeviceInfo"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
			throw exc;
		} finally {
			// Unlocking sits in its own try so the connection is still closed if unlock throws.
			// The lock is taken just before the try, so this finally only ever releases a lock
			// that is held.
			try {
				discovery_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public List<NewlyAddedDeviceDetails> getDiscoveryDeviceList(Connection conn, int taskId) throws ConsoleDbException {
		// A caller-supplied connection is reused; with null the method opens its own connection
		// and is responsible for closing it.
		boolean usingExternalConn = conn != null;
		if (!usingExternalConn) {
			conn = ConnectionProvider.getConnection();
		}
		PreparedStatement statement = null;
		ResultSet res = null;

		try {
			String sql = ("select \"id\", \"added_time\" " +
				"from \"T_Discovery_Device_Info\" where task_id = " + taskId);
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			List<NewlyAddedDeviceDetails> ret = new LinkedList<NewlyAddedDeviceDetails>();
			while (res.next()) {
				NewlyAddedDeviceDetails item = new NewlyAddedDeviceDetails();
				item.setAddedDeviceId(res.getInt("id"));
				item.setAddedDeviceTime(res.getTimestamp("added_time"));

				ret.add(item);
			}
			// An empty list, not null, is returned when the task has no devices.
			return ret;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to getDiscoveryDeviceList"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
			throw exc;
		} finally {
			// an externally supplied connection is left open for the caller
			ConnectionProvider.close(usingExternalConn ? null : conn, statement, res);
		}
	}

	public DeviceDetails[] getDiscoveryDeviceDetails(int taskId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		try {
			String sql = ("select \"id\", \"address\", \"serial\", \"type\", \"model\", \"capability\" " +
				"from \"T_Discovery_Device_Info\" where task_id = " + taskId);
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			List<DeviceDetails> ret = new LinkedList<DeviceDetails>();
			while (res.next()) {
				DeviceDetails item = new DeviceDetails();
				item.setDeviceId(res.getInt("id"));
				item.setIpAddress(new IpString(res.getString("address")));
				item.setSerialNumber(res.getString("serial"));
				item.setDeviceType(res.getString("type"));
				item.setCapability(res.getString("capability"));
				item.setDeviceModel(res.getString("model"));

				ret.add(item);
			}
			// With no rows for the task this returns an empty array rather than null.
			return ret.toArray(new DeviceDetails[0]);
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to getDiscoveryDeviceList"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
			throw exc;
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
	}

	public void addEPRActionInfo(EPRActionInfo info) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// Inserts hold the same lock as every EPR action read and update, so readers never see a
		// partial set of changes made through this instance.
		epr_action_lock.lock();
		try {
			String sql = ("insert into \"T_EPR_Action\" (\"entity_id\", \"user_action\", \"epr_action\", \"epr_room\")" +
				"  VALUES (?,?,?,?)");
			statement = conn.prepareStatement(sql);

			statement.setInt(1, info.getEntity_id());
			statement.setInt(2, info.getUser_action());
			statement.setInt(3, info.getEpr_action());
			statement.setInt(4, info.getEpr_room());

			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to add ERP action for entity " + info.getEntity_id()));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void editEPRActionInfo(int[] ids, int action) throws ConsoleDbException {
		// Returning before any connection or lock is taken means an empty id list never builds an
		// "in ()" clause and never touches the table.
		if (ids == null || ids.length == 0)
			return;

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		epr_action_lock.lock();
		try {
			String idsPlaceHoldes = getIdsPlaceHolders(ids.length);
			String sql = "update \"T_EPR_Action\" set \"user_action\" = ? " +
					"where \"entity_id\" in (" + idsPlaceHoldes + ")";
			statement = conn.prepareStatement(sql);

			// Parameter order must match the SQL: the first placeholder is the new action, then
			// one per id. For ids {7, 9} the bindings are index 1 = action, 2 = 7, 3 = 9.
			// getIdsPlaceHolders must therefore yield exactly ids.length placeholders.
			int index = 1;
			statement.setInt(index, action);
			index++;

			for (int entityId : ids) {
				statement.setInt(index, entityId);
				index++;
			}

			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to update ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void updateEPRActionInfo(EPRActionInfo action) throws ConsoleDbException {
		// A null action is ignored rather than reaching the getters below.
		if (action == null)
			return;

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		String sql = "update \"T_EPR_Action\" set \"epr_action\" = ?, \"epr_room\" = ? " +
				"where \"entity_id\" = ?";
		epr_action_lock.lock();
		try {
			statement = conn.prepareStatement(sql);
			statement.setInt(1, action.getEpr_action());
			statement.setInt(2, action.getEpr_room());
			statement.setInt(3, action.getEntity_id());
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to update ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void editEPRTaskInfo(int[] entityIds, int roomId) throws ConsoleDbException {
		// A null or empty array is a no-op, so the IN list always holds at least one placeholder.
		if (entityIds == null || entityIds.length == 0)
			return;

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// EPR record updates use a separate lock from EPR actions, so they do not wait on action
		// queries.
		epr_task_lock.lock();
		try {
			String idsPlaceHoldes = getIdsPlaceHolders(entityIds.length);
			String sql = "update \"T_EPR_Record\" set \"room_id\" = ? " +
					"where \"entity_id\" in (" + idsPlaceHoldes + ")";
			statement = conn.prepareStatement(sql);

			// Same binding order as in editEPRActionInfo: the room id goes first at index 1, then
			// each entity id from index 2 on.
			int index = 1;
			statement.setInt(index, roomId);
			index++;

			for (int entityId : entityIds) {
				statement.setInt(index, entityId);
				index++;
			}

			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to update ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
			throw exc;
		} finally {
			try {
				epr_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public HashSet<Integer> getEntitiesByEPRAction(int action) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		epr_action_lock.lock();
		try {
			String sql = ("select \"entity_id\" from \"T_EPR_Action\" where user_action = " + action);
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			// Duplicate entity ids collapse into a single entry in the set.
			HashSet<Integer> ret = new HashSet<Integer>();
			while (res.next()) {
				ret.add(res.getInt("entity_id"));
			}
			return ret;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public Hashtable<Integer, EPRActionInfo> getEntityEPRActions(int action) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// The table is created before the lock is taken and filled only inside it. On an SQL error
		// it is discarded because the exception propagates.
		Hashtable<Integer, EPRActionInfo> ret = new Hashtable<Integer, EPRActionInfo>();

		epr_action_lock.lock();
		try {
			String sql = ("select \"entity_id\",\"epr_action\", \"epr_room\" from \"T_EPR_Action\" where user_action = " + action);
			statement = conn.prepareStatement(sql);
			ResultSet res = statement.executeQuery();
			while (res.next()) {
				int entityId = res.getInt("entity_id");
				// Column 2 is epr_action and column 3 is epr_room. user_action is taken from the
				// argument because it is the filter value, and a repeated entity id keeps the last
				// row read.
				ret.put(entityId, new EPRActionInfo(entityId, action, res.getInt(2), res.getInt(3)));
			}
			return ret;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public EPRActionInfo getEPRActionInfo(int entityId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		epr_action_lock.lock();
		try {
			String sql = ("select \"user_action\", \"epr_action\", \"epr_room\" from \"T_EPR_Action\" where entity_id = "
					+ entityId);
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			// Only the first matching row is used. Null is returned when the entity has no row.
			if (res.next()) {
				// Columns are read by position in select order: user_action, epr_action, epr_room.
				EPRActionInfo info = new EPRActionInfo(entityId, res.getInt(1), res.getInt(2), res.getInt(3));
				return info;
			}
			return null;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	public Map<Integer, EPRActionInfo> getAllEPRActionInfo() throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		Map<Integer, EPRActionInfo> ret = new HashMap<Integer, EPRActionInfo>();

		epr_action_lock.lock();
		try {
			String sql = ("select \"entity_id\", \"user_action\", \"epr_action\", \"epr_room\" from \"T_EPR_Action\"");
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			while (res.next()) {
				// Column 1 serves both as the map key and as the entity id. If an entity appears
				// more than once, the later row replaces the earlier one.
				ret.put(res.getInt(1), new EPRActionInfo(res.getInt(1), res.getInt(2), res.getInt(3), res.getInt(4)));
			}
			return ret;
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	public EPRActionInfo[] getRoomLevelEPRActionInfo(int roomId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;

		epr_action_lock.lock();
		try {
			String sql = ("select \"entity_id\", \"user_action\", \"epr_action\" from \"T_EPR_Action\""
					+ "where \"epr_room\" =" + roomId);
			statement = conn.prepareStatement(sql);
			res = statement.executeQuery();
			ArrayList<EPRActionInfo> results = new ArrayList<EPRActionInfo>();
			while (res.next()) {
				EPRActionInfo info = new EPRActionInfo();
				info.setEntity_id(res.getInt(1));
				info.setUser_action(res.getInt(2));
				info.setEpr_action(res.getInt(3));
				// epr_room is not selected, so it is filled from the argument that every returned
				// row matched.
				info.setEpr_room(roomId);
				results.add(info);
			}

			// With no matching rows this returns a zero-length array, not null.
			return (EPRActionInfo[]) results.toArray(new EPRActionInfo[0]);
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to query ERP action"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078079);
			throw exc;
		} finally {
			try {
				epr_action_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, res);
			}
		}
	}

	public void editDiscoveryTask(DiscoveryTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		discovery_task_lock.lock();
		try {
			String sql = ("update \"T_Discovery_Task_Info\""
					+ "set create_date = ?, protocol = ?, start_ip = ?, end_ip = ?, mask = ?, protocol_info = ?, "
					+ "discovered_count = ?, elapsed = ?,begin_date = ?, "
					+ "schedule_type = ?, specific_time = ?,interval_type = ?, interval_days = ?, "
					+ "start_date = ?, end_date = ?, has_cpu_telemetry = ?, new_added_count = ?, "
					+ "validate_device_identity = ?, vendor=? where task_id = " + task.getTaskId());
			statement = conn.prepareStatement(sql);
			int index = 1;
			// The index++ pattern ties each value to its placeholder position, so the setter order
			// must follow the column order in the SQL above.
			statement.setTimestamp(index++, new Timestamp(task.getCreate_date().getTime()));
			statement.setString(index++, task.getProtocolType());
			statement.setString(index++, task.getStartIp());
			statement.setString(index++, task.getEndIp());
			statement.setString(index++, task.getNetMask());
			String protoclInfoString = null;
			// Protocol properties are joined as name=value pairs separated by ';'. For example,
			// properties a=1 and b=2 give "a=1;b=2". If the list is empty the string stays null,
			// and that null is what gets passed to encrypt.
			for (PropertyBean prop : task.getProtocolInfo()) {
				if (protoclInfoString == null) {
					protoclInfoString = prop.getName() + "=" +prop.getValue();
				} else {
					protoclInfoString += (";" + prop.getName() + "=" +prop.getValue());
				}
			}
			String protocol = SecurityHandler.getInstance().getDatabasePasswordEncrypter().encrypt(protoclInfoString);
			statement.setString(index++, protocol);
			statement.setInt(index++, task.getDiscoveredCount());
			// The elapsed value is narrowed to int, so values above Integer.MAX_VALUE wrap around
			// instead of being stored as given.
			statement.setInt(index++, (int)task.getElapsed());
			statement.setTimestamp(index++, new Timestamp(task.getBegin_date().getTime()));
			statement.setInt(index++, task.getScheduleType());
			statement.setTimestamp(index++, new Timestamp(task.getSpecificTime().getTime()));
			statement.setInt(index++, task.getIntervalType());
			statement.setInt(index++, task.getIntervalDays());
			statement.setTimestamp(index++, new Timestamp(task.getStartDate().getTime()));
			// Only the end date may be null and is then stored as SQL NULL. Create, begin,
			// specific and start dates are dereferenced directly and must be set.
			statement.setTimestamp(index++, task.getEndDate() == null ? null : new Timestamp(task.getEndDate().getTime()));
			statement.setBoolean(index++, task.isCpuTelemetryCap());
			statement.setInt(index++, task.getNewAddedCount());
			statement.setBoolean(index++, task.isValidateDeviceIdentity());
			// A task with no vendor is recorded as Vendor.ANY, so the column is never left empty.
			statement.setString(index++, task.getVendor() != null ? task.getVendor().name() : Vendor.ANY.name());
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to editDiscoveryTask"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
			throw exc;
		} finally {
			try {
				discovery_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void editImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		import_task_lock.lock();
		try {
			String sql = ("update \"T_Import_Task_Info\""
					+ "set imported_count = ?, failed_count = ?,end_date = ? where task_id = " + task.getTaskId());
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setInt(index++, task.getSuccessCount());
			statement.setInt(index++, task.getFailCount());
			// The end date is dereferenced directly and must be set before this update.
			statement.setTimestamp(index++, new Timestamp(task.getEnd_date().getTime()));
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to editImportTask"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
			throw exc;
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void updateImportTask(ImportTaskInfo task) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		import_task_lock.lock();
		try {
			String sql = ("update \"T_Import_Task_Info\""
					+ "set imported_count = ?, failed_count = ?,elapsed = ?,cancelled = ? where task_id = ?");
			statement = conn.prepareStatement(sql);
			int index = 1;
			statement.setInt(index++, task.getSuccessCount());
			statement.setInt(index++, task.getFailCount());
			// elapsed is bound as a long here, unlike the int cast used for discovery tasks.
			statement.setLong(index++, task.getElapsed());
			statement.setBoolean(index++, task.getCancelled());
			// Unlike editImportTask, the task id is bound as a parameter and not concatenated into
			// the SQL.
			statement.setInt(index++, task.getTaskId());
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to editImportTask"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
			throw exc;
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}

	public void updateImportTaskBatch(ArrayList<GeneralTaskInfo> tasks) throws ConsoleDbException, ConsoleInternalException, ConsoleSecurityException
	{
		Connection conn = null;
		conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;

		// The batch update shares the import lock with editImportTask and updateImportTask, so the
		// three never write concurrently on one instance.
		import_task_lock.lock();
		try {
			String sql = ("update \"T_Import_Task_Info\""
					+ "set imported_count = ?, failed_count = ?,elapsed = ? where task_id = ?");
			statement = conn.prepareStatement(sql);
			// Each loop pass queues one update built from the current bindings. Every parameter is
			// set again before addBatch, so values never carry over from the previous task.
			for (GeneralTaskInfo task : tasks) {
				int index = 1;
				statement.setInt(index++, task.getSuccessCount());
				statement.setInt(index++, task.getFailCount());
				statement.setLong(index++, task.getElapsed());
				// The task id is the last placeholder, so the index is not advanced after it. The
				// same four positions are rebound for each batch entry.
				statement.setInt(index, task.getTaskId());
				statement.addBatch();
			}
			// All rows go to the database in one batch while the import lock is held. An empty
			// task list executes an empty batch.
			statement.executeBatch();
		} catch (SQLException sqlException) {
			String msg = (String.format("Error while trying to editImportTask"));
			ConsoleDbException exc = new ConsoleDbException(String.format(
					"%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, -1912078078);
			throw exc;
		} finally {
			try {
				import_task_lock.unlock();
			} finally {
				ConnectionProvider.close(conn, statement, null);
			}
		}
	}
}
