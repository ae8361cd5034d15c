/*
 * Records a full picture of the data-center layout (rooms, rows, racks, devices, their properties
 * and current measurements, plus shadows and their grid cells) into snapshot tables, and reads
 * those snapshots back for display. init schedules a daily timer task that runs takeSnapshot and
 * then cleanExpiredSnapshots. takeSnapshot writes a header row, entity properties, parent/child
 * links, shadows and grid cells over one connection, and stamps end_time last. Entities are stored
 * as name/value rows keyed by snapshot_id and entity_id, and each reader rebuilds one object per
 * entity by ordering on entity_id and starting a new object whenever the id changes. The
 * room→row→rack→device tree lives in T_Entity_Mapping_Snapshot, so room-level readers reach racks
 * through two mapping hops.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.dataAccess.EntityMeasurementData;
import com.intel.console.server.bean.dataAccess.RackData;
import com.intel.console.server.bean.dataAccess.RackDeviceMeasurementData;
import com.intel.console.server.bean.dcModel.GetVisualRackInfoResponse;
import com.intel.console.server.bean.dcModel.GridData;
import com.intel.console.server.bean.dcModel.LayoutSnapeshot;
import com.intel.console.server.bean.dcModel.RackPositionData;
import com.intel.console.server.bean.dcModel.RoomBackgroundData;
import com.intel.console.server.bean.dcModel.RoomPositionData;
import com.intel.console.server.bean.dcModel.RoomRowData;
import com.intel.console.server.bean.dcModel.Shadow;
import com.intel.console.server.bean.dcModel.VisualRackDeviceInfo;
import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.dataAccess.DataAccess;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.CustomizedInfo;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.AggregationLevel;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.constants.MetricType;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.api.helpers.GroupUtilizationEx;
import com.intel.dcm.api.helpers.HealthData;
import com.intel.dcm.api.helpers.HealthRawData;
import com.intel.dcm.api.helpers.PtData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularMatrixException;

/**
 * Holds one timer for the daily job; every reader opens and closes its own connection, so readers
 * share no state with each other or with a running snapshot.
 */
public class LayoutSnapshotManager {
	/**
	 * Created on the first getInstance call and handed out afterwards; init and close act on the
	 * timer fields of this object.
	 */
	private static LayoutSnapshotManager instance;
	/**
	 * Configuration key whose value init expects as "hour:minute", for example "2:15".
	 */
	private final String snapshotTimeConfKey = "SNAPSHOT_TIME";
	private final String snapshotTimerName = "take_snapshot_timer";
	/**
	 * Both the timer and the task are created by init when no timer exists and are released and
	 * nulled by close, so init can run again after close.
	 */
	private Timer snapshotTimer;
	private TimerTask timerTask;
	/**
	 * Static flag that is set for the length of a takeSnapshot run, so a call that arrives during
	 * a run logs a warning and returns without writing anything.
	 */
	private static AtomicBoolean isCreatingSnapshot = new AtomicBoolean(false);
	
	/**
	 * Written into the version column of each new T_Layout_Snapshot row by createSnapshot.
	 */
	public static final float SNAPSHOT_VER = 1.2f;
	/**
	 * Chooses which extra properties getRoomRackData reads. The five capacity constants map to one
	 * stored percentage each. The other constants take the default branch there, which reads
	 * capacity figures plus a property named exactly like the constant, for example
	 * MAX_INLET_TEMP.
	 */
	public static enum RackDataType{
		AVG_INLET_TEMP,
		MAX_INLET_TEMP,
		MIN_INLET_TEMP,
		POWER_CAPACITY,
		PEAK_POWER_CAPACITY,
		DERATED_POWER_CAPACITY,
		SPACE_CAPACITY,
		COMPONENT_HEALTH,
		WEIGHT_CAPACITY
	}
	/**
	 * Returns the same object on every call once the first call has created it.
	 */
	public static LayoutSnapshotManager getInstance(){
		if(instance == null){
			instance = new LayoutSnapshotManager();
		}
		return instance;
	}
	/**
	 * Parses the configured time, works out the delay to its next occurrence, and schedules the
	 * task to run every 24 hours from then. Any malformed value falls back to 14:30. Example: with
	 * "2:15" configured and the clock at 10:00, 02:15 today has already passed, so the start moves
	 * to 02:15 tomorrow and the delay is 16 h 15 min. init must not run twice without close in
	 * between, because Timer rejects a task that is already scheduled with IllegalStateException.
	 */
	public synchronized void init(){
		String snapshotTime = Configuration.getProperty(snapshotTimeConfKey);
		int splitPos = snapshotTime.indexOf(":");
		int hour = 14;
		int minute = 30;
		try{
			// A split position of -1 means there is no colon, as in "1430", and 0 means the hour
			// part is empty, as in ":30". Both are routed to the default time.
			if(splitPos <= 0){
				throw new NumberFormatException("invalid format");
			}
			hour = Integer.parseInt(snapshotTime.substring(0, splitPos));
			// The minute is everything after the first colon, so "14:" gives parseInt("") and
			// "14:30:00" gives parseInt("30:00"). Both throw NumberFormatException and the catch
			// restores 14:30.
			minute = Integer.parseInt(snapshotTime.substring(splitPos+1, snapshotTime.length()));
			// Out-of-range values such as "24:00" or "9:60" parse cleanly, so they are rejected
			// here and also end up at the default.
			if(hour < 0 || hour >= 24 || minute < 0 || minute >= 60 ){
				throw new NumberFormatException("invalid format");
			}
		}catch(NumberFormatException e){
			AppLogger.warn("Invalid snapshot time configuration:" + snapshotTime + ". Default time will be used.");
			hour = 14;
			minute = 30;
		}
		
		// Everything below the minute is zeroed so the start lands exactly on the configured
		// minute.
		Date now = new Date();
		Calendar executionTime = Calendar.getInstance();
		executionTime.set(Calendar.HOUR_OF_DAY, hour);
		executionTime.set(Calendar.MINUTE, minute);
		executionTime.set(Calendar.SECOND, 0);
		executionTime.set(Calendar.MILLISECOND, 0);
		
		// Moving a time that has already passed today to tomorrow keeps the delay non-negative;
		// Timer throws IllegalArgumentException for a negative delay.
		if(executionTime.getTime().before(now)){
			executionTime.add(Calendar.DAY_OF_YEAR, 1);
		}
		
		// The timer thread carries a fixed name. The task is built alongside the timer because a
		// TimerTask can be scheduled only once.
		if(snapshotTimer == null){
			snapshotTimer = new Timer(snapshotTimerName);
			timerTask = new SnapshotTimerTask();
		}
		
		long delay = executionTime.getTimeInMillis()-now.getTime();
		// 24 hours in milliseconds is 86,400,000, which fits in an int. The L suffix makes the
		// product a long to match the scheduleAtFixedRate parameter.
		long period = 1000 * 60 * 60 * 24L;
		// With fixed-rate scheduling, each run is timed from the first scheduled start rather than
		// from the end of the previous run, so the daily time does not drift.
		snapshotTimer.scheduleAtFixedRate(timerTask, delay, period);
		
	}
	
	/**
	 * Cancels the task before the timer, then purges the cancelled entries from the queue and
	 * drops the timer. Both fields end up null, so a later init builds fresh objects.
	 */
	public synchronized void close(){
		if(timerTask != null){
			timerTask.cancel();
			timerTask = null;
		}
		if(snapshotTimer != null){
			snapshotTimer.purge();
			snapshotTimer.cancel();
			snapshotTimer = null;
		}
	}
	
	/**
	 * Runs the snapshot steps in a fixed order. The header row comes first because its generated
	 * id keys every later insert. end_time is written last, so getAllSnapshots, which lists only
	 * rows with an end_time, shows the snapshot only after every part is in place. If any step
	 * throws, the error is logged and swallowed and the partial snapshot keeps a null end_time.
	 */
	public void takeSnapshot(){
		// A run still in progress causes this call to return at once instead of writing a second
		// snapshot alongside it.
		if(isCreatingSnapshot.get()){
			AppLogger.warn("last taking snapshot process is not finished");
			return;
		}
		isCreatingSnapshot.set(true);
		Connection conn = null;
		try{
			AppLogger.info("begin to take snapshot");
			// One connection is shared by all the write steps and closed in finally. Each step
			// closes only its own statement.
			conn = ConnectionProvider.getConnection();
			AppLogger.info("begin to create snapshot");
			// The id returned here becomes the snapshot_id for every row written by the steps that
			// follow.
			int snapShotId = createSnapshot(conn);
			AppLogger.info("begin to create entity snapshot");
			// Entity properties go in before the mapping rows, but the two steps are independent;
			// both read live data, not each other's output.
			createEntitySnapshort(snapShotId, conn);
			AppLogger.info("begin to create entity mapping snapshot");
			createEntityMappingSnapshort(snapShotId, conn);
			AppLogger.info("begin to create shadow snapshot");
			createShadowSnapshort(snapShotId, conn);
			AppLogger.info("begin to create shadow grids snapshot");
			createShadowGridsSnapshort(snapShotId, conn);
			AppLogger.info("begin to update snapshot end time");
			// Marks the snapshot complete. This is the only step that makes it visible in the
			// listing and eligible for cleanExpiredSnapshots.
			updateSnapshotEndTime(snapShotId, conn);
			AppLogger.info("end to take snapshot");
		}catch(Exception e){
			e.printStackTrace();
			AppLogger.error("Failed to take snapshot:" + e.getMessage());
		}finally{
			// The flag is cleared on both success and failure, so the next scheduled run is never
			// blocked by an earlier error.
			isCreatingSnapshot.set(false);
			ConnectionProvider.close(conn, null, null);
		}
	}
	
	/**
	 * Lists completed snapshots in ascending id order. A roomId of -1 returns all of them. Any
	 * other id returns only the snapshots that stored at least one property row for that entity,
	 * which means snapshots taken while the room existed. No match gives an empty array.
	 */
	public LayoutSnapeshot[] getAllSnapshots(int roomId) throws ConsoleDbException{
		LinkedList<LayoutSnapeshot> ret = new LinkedList<LayoutSnapeshot>();
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try{
			String query = null;
			if(roomId == -1){
				query = "select snapshot_id,version,creation_time,end_time from \"T_Layout_Snapshot\" where end_time is not null order by snapshot_id";
			}
			else{
				query = "select snapshot_id,version,creation_time,end_time from \"T_Layout_Snapshot\" where end_time is not null and snapshot_id in (select distinct(snapshot_id) from \"T_Entity_Snapshot\" where entity_id='" + roomId +"') order by snapshot_id";
			}
			statement = conn.prepareStatement(query);
			res =  statement.executeQuery();
			while(res.next()){
				LayoutSnapeshot snapshot = new LayoutSnapeshot();
				// The column index advances in step with the select list: id, version,
				// creation_time, end_time.
				int index = 1;
				snapshot.setSnapshotId(res.getInt(index++));
				snapshot.setVersion(res.getFloat(index++));
				snapshot.setCreationTime(res.getTimestamp(index++));
				snapshot.setEndTime(res.getTimestamp(index++));
				ret.add(snapshot);
			}
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getAllSnapshots");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return ret.toArray(new LayoutSnapeshot[ret.size()]);
	}
	/**
	 * Reads the REVERSE flag stored for a row. It returns false when the snapshot has no such row,
	 * and Boolean.parseBoolean turns any value other than a case-insensitive "true" (null
	 * included) into false as well.
	 */
	public boolean getRowReverse(int snapshotId, int rowId) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		try{
			String query = "select property_value from \"T_Entity_Snapshot\" where snapshot_id=? and entity_id=? and property_name in ('REVERSE')";
			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			statement.setInt(2, rowId);
			res = statement.executeQuery();
			if(res.next() == false){
				return false;
			}
			
			boolean value = Boolean.parseBoolean(res.getString("property_value"));
			return value;
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRowReverse from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		}catch (org.apache.commons.math3.linear.SingularMatrixException e) {
			AppLogger.error(e);
			return false;
		}finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
	}
	/**
	 * Returns the stored background image bytes for a room, or null when the snapshot has no
	 * bk_file row for it. The image lives in raw_value rather than property_value.
	 */
	public byte[] getRoomBackgroundImg(int snapshotId, int roomId) throws ConsoleDbException, IOException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		InputStream file = null;
		ByteArrayOutputStream out = null;
		
		try{
			String query = "select property_name, raw_value from \"T_Entity_Snapshot\" where snapshot_id=? and entity_id=? and property_name in ('bk_file')";
			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			statement.setInt(2, roomId);
			res = statement.executeQuery();
			if(res.next() == false){
				return null;
			}
			file = res.getBinaryStream("raw_value");
			out = new ByteArrayOutputStream();
			int num = -1;
			byte[] buf = new byte[2048];
			// The loop copies the blob in chunks of up to 2048 bytes. read returns -1 at end of
			// stream and otherwise the count actually filled, and only that many bytes are
			// written.
			while((num = file.read(buf)) != -1){
				out.write(buf, 0, num);
			}
			return out.toByteArray();
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to get a getRoomBackgroundImg from snapshot: roomId=%1$s", roomId);
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			// Each close sits in its own try with errors ignored, so a failure while closing
			// neither hides the returned bytes or a thrown exception nor stops the other resources
			// from closing.
			try{
				ConnectionProvider.close(conn, statement, res);
			}catch(Exception e){}
			
			try{
				if(file != null) file.close();
			}catch(Exception e){}
			
			try{
				if(out != null) out.close();
			}catch(Exception e){}
		}
	}
	/**
	 * Rebuilds the background image rectangle from the four bk_ properties. It returns null when
	 * none of them were stored. A missing individual edge keeps RoomBackgroundData's default
	 * value. A non-numeric value throws NumberFormatException out of the method.
	 */
	public RoomBackgroundData getRoomBackgroundImgPos(int snapshotId, int roomId) throws ConsoleDbException, IOException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		RoomBackgroundData ret = null;
		
		try{
			String query = "select property_name, property_value from \"T_Entity_Snapshot\" where snapshot_id=? and entity_id=? and property_name in ('bk_left','bk_right','bk_top','bk_bottom')";
			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			statement.setInt(2, roomId);
			res = statement.executeQuery();
			while(res.next()){
				if(ret==null)
					ret = new RoomBackgroundData();
				
				String name = res.getString("property_name");
				String value = res.getString("property_value");
				
				if ("bk_left".equalsIgnoreCase(name)) {
					ret.setBkLeft(Float.parseFloat(value));
				} else if ("bk_right".equalsIgnoreCase(name)) {
					ret.setBkRight(Float.parseFloat(value));
				} else if ("bk_top".equalsIgnoreCase(name)) {
					ret.setBkTop(Float.parseFloat(value));
				} else if ("bk_bottom".equalsIgnoreCase(name)) {
					ret.setBkBottom(Float.parseFloat(value));
				}
				
			}
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRoomBackgroundImgPos from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return ret;
	}
	
	/**
	 * Rebuilds a room's calibration data and then derives the inverse transform. It returns null
	 * when the room has no rows in this snapshot. Most numeric properties are set by reflection,
	 * and the rest by the name checks in the catch branch. After loading, the 3×3 matrix h00..h22
	 * is inverted and the result is stored in r00..r22.
	 */
	public RoomBackgroundData getRoomBackground(int snapshotId, int roomId) throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		RoomBackgroundData ret = null;
		
		try{
			String query = "select property_name, property_value from \"T_Entity_Snapshot\" where snapshot_id=? and entity_id=? and property_name in ('NAME','x1','y1','a1','b1','x2','y2','a2','b2','x3','y3','a3','b3','min_x','min_y','max_x','max_y','h00','h01','h02','h10','h11','h12','h20','h21','h22','ORIGIN','DCNAME')";
			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			statement.setInt(2, roomId);
			res = statement.executeQuery();
			while(res.next()){
				if(ret==null)
					ret = new RoomBackgroundData();
				
				String name = res.getString("property_name");
				String value = res.getString("property_value");
				try{
					// Builds the setter name from the upper-cased property name, so "x1" looks for
					// setX1(double) and "h12" for setH12(double). invoke unboxes the Float
					// argument and widens it to double. Names for which no such public setter
					// exists fall through to the explicit branches below.
					Method mt = ret.getClass().getMethod("set"+name.toUpperCase(), double.class);
					mt.invoke(ret, Float.parseFloat(value));
				}catch(NoSuchMethodException e){
					if ("min_x".equalsIgnoreCase(name)) {
						ret.setMinX(Float.parseFloat(value));
					} else if ("min_y".equalsIgnoreCase(name)) {
						ret.setMinY(Float.parseFloat(value));
					} else if ("max_x".equalsIgnoreCase(name)) {
						ret.setMaxX(Float.parseFloat(value));
					} else if ("max_y".equalsIgnoreCase(name)) {
						ret.setMaxY(Float.parseFloat(value));
					} else if ("ORIGIN".equalsIgnoreCase(name)) {
						ret.setOriginPos(Integer.parseInt(value));
					} else if ("NAME".equalsIgnoreCase(name)) {
						ret.setRoomName(value);
					} else if ("DCNAME".equalsIgnoreCase(name)) {
						ret.setDcName(value);
					}
				}catch(Exception e){
					AppLogger.error("Failed to get room back ground:" + e.getMessage());
					throw new ConsoleDbException("internal error", ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
				}
			}
			
			// room not present in this snapshot
			if(ret == null){
				return null;
			}
			
			// The nine stored entries form H row by row. Example: if H is diag(2, 2, 1), the LU
			// inverse is diag(0.5, 0.5, 1), so r00 = 0.5, r11 = 0.5 and r22 = 1, with every other
			// r entry 0.
			double h[][] = new double[][]{
					{ret.getH00(), ret.getH01(), ret.getH02()},
					{ret.getH10(), ret.getH11(), ret.getH12()},
					{ret.getH20(), ret.getH21(), ret.getH22()}
			};
			// LU decomposition supplies the inverse. For a singular H, such as one with an
			// all-zero row, getInverse throws SingularMatrixException instead of returning.
			RealMatrix rm = new LUDecomposition(MatrixUtils.createRealMatrix(h)).getSolver().getInverse();
			double[][] r = rm.getData();
			ret.setR00(r[0][0]);
			ret.setR01(r[0][1]);
			ret.setR02(r[0][2]);
			ret.setR10(r[1][0]);
			ret.setR11(r[1][1]);
			ret.setR12(r[1][2]);
			ret.setR20(r[2][0]);
			ret.setR21(r[2][1]);
			ret.setR22(r[2][2]);
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRoomBackground from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		}catch (org.apache.commons.math3.linear.SingularMatrixException e) {
			AppLogger.error(e);
			return ret;
		}finally {
			ConnectionProvider.close(conn, statement, res);
		}
		return ret;
	}
	
	/**
	 * Returns per-rack values for one display metric in a room. Rack ids come from getRoomRackIds
	 * and are inlined as an IN list. The property names needed for the chosen metric form a second
	 * list, and the result rows are folded into one RackData per rack. Example: racks 5 and 7 with
	 * POWER_CAPACITY query entity_id in (5,7) for 'NAME', 'CABINETPDU' and 'POWER_PERCENTAGE'.
	 */
	public RackData[] getRoomRackData(int snapshotId, int roomId, String rackDataTypeStr) throws ConsoleDbException{
		// An unknown metric name makes valueOf throw IllegalArgumentException before any database
		// work.
		RackDataType dataType = RackDataType.valueOf(rackDataTypeStr);
		LinkedList<RackData> ret = new LinkedList<RackData>();

		Integer[] rackIds = getRoomRackIds(snapshotId, roomId);
		// A room without racks returns early, which also keeps an empty "()" list out of the
		// query.
		if(rackIds.length == 0){
			return new RackData[0];
		}
		
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < rackIds.length; i++) {
			if(i > 0) sb.append(",");
			sb.append(rackIds[i]);
		}
		sb.append(")");
		String rackIdsString = sb.toString();
		
		LinkedList<String> propsList = new LinkedList<String>();
		propsList.add("NAME");
		propsList.add("CABINETPDU");
		switch(dataType){
		case POWER_CAPACITY:
			propsList.add("POWER_PERCENTAGE");
			break;
		case PEAK_POWER_CAPACITY:
			propsList.add("PEAK_POWER_PERCENTAGE");
			break;
		case DERATED_POWER_CAPACITY:
			propsList.add("DERATED_POWER_PERCENTAGE");
			break;
		case SPACE_CAPACITY:
			propsList.add("SPACE_PERCENTAGE");
			break;
		case WEIGHT_CAPACITY:
			propsList.add("WEIGHT_PERCENTAGE");
			break;
		// Temperature and health metrics read the capacity figures, the rack's IT power, and the
		// stored property named after the metric itself. The last branch below puts that value
		// into temperature.
		default:
			propsList.add("CAPACITY");
			propsList.add("POWERCAPACITY");
			propsList.add("WEIGHTCAPACITY");
			propsList.add("IT_EQUIPMENT_PWR");
			propsList.add(dataType.name());
			break;
		}
		sb = new StringBuilder("(");
		for (int i = 0; i < propsList.size(); i++) {
			if(i > 0) sb.append(",");
			sb.append("'");
			sb.append(propsList.get(i));
			sb.append("'");
		}
		sb.append(")");
		String propsString = sb.toString();
		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select entity_id, property_name, property_value from"
					+ "\"T_Entity_Snapshot\" where snapshot_id=? and entity_id in " + rackIdsString + " "
					+ "and property_name in " + propsString + " order by entity_id";
			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			// Rows arrive sorted by entity_id, so each rack's rows are contiguous and a change of
			// id closes the previous rack. Example: rows (5,NAME), (5,POWER_PERCENTAGE), (7,NAME)
			// produce two RackData objects. The starting -1 never equals a real id, so the first
			// row always opens a rack.
			int lastId = -1;
			RackData rackData = null;
			res = statement.executeQuery();
			while(res.next()){
				int entityId = res.getInt(1);
				if(entityId != lastId){
					if(rackData != null){
						ret.add(rackData);
					}
					rackData = new RackData();
					rackData.setId(entityId);
					lastId = entityId;
				}
				String name = res.getString(2);
				String value = res.getString(3);
				if ("NAME".equalsIgnoreCase(name)) {
					rackData.setName(res.getString(3));
				} else if ("CABINETPDU".equalsIgnoreCase(name)) {
					rackData.setCabinetPDU(Boolean.parseBoolean(value));
				} else if ("POWER_PERCENTAGE".equalsIgnoreCase(name)) {
					rackData.setPowerCapPercentage(Float.parseFloat(value));
				} else if ("PEAK_POWER_PERCENTAGE".equalsIgnoreCase(name)) {
					rackData.setPowerPeakPercentage(Float.parseFloat(value));
				} else if ("DERATED_POWER_PERCENTAGE".equalsIgnoreCase(name)) {
					rackData.setPowerDeratedPercentage(Float.parseFloat(value));
				} else if ("SPACE_PERCENTAGE".equalsIgnoreCase(name)) {
					rackData.setSpaceCapPercentage(Float.parseFloat(value));
				}
				else if ("CAPACITY".equalsIgnoreCase(name)) {
					// An empty CAPACITY is skipped because the writer stores "" when a rack lacks
					// the dimension property, and parseInt("") would throw. POWERCAPACITY below
					// has the same guard for the same reason.
					if (value != null && value.length() > 0)
						rackData.setCapacity(Integer.parseInt(value));
				}
				else if ("WEIGHT_PERCENTAGE".equalsIgnoreCase(name)) {
					rackData.setWeightCapPercentage(Float.parseFloat(value));
				}
				else if ("WEIGHTCAPACITY".equalsIgnoreCase(name)) {
					rackData.setWeightCapacity(Integer.parseInt(value));
				}
				else if ("POWERCAPACITY".equalsIgnoreCase(name)) {
					if (value != null && value.length() > 0)
						rackData.setPowerCapacity(Integer.parseInt(value));
				}
				else if ("IT_EQUIPMENT_PWR".equalsIgnoreCase(name)) {
					rackData.setPower(Integer.parseInt(value));
				}
				else if (dataType.name().equalsIgnoreCase(name)) {
					rackData.setTemperature(Integer.parseInt(value));
				}
			}
			// The final rack has no following id change, so it is added here after the loop.
			if(rackData != null){
				ret.add(rackData);
			}
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRoomRackData from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return ret.toArray(new RackData[ret.size()]);
	}
	
	/**
	 * Builds a room's floor plan with up to three queries on one connection: properties of the
	 * room's racks, the rows directly under the room, and each rack's parent row, which becomes
	 * its rowId. Racks are kept in a Hashtable keyed by id, so the returned rack order is
	 * unspecified. The rows are still returned when the room has no racks.
	 */
	public RoomPositionData getRoomPosition(int snapshotId, int roomId) throws ConsoleDbException{
		RoomPositionData ret = null;
		Hashtable<Integer, RackPositionData> rackPositions = new Hashtable<Integer, RackPositionData>();
		
		Integer[] rackIds = getRoomRackIds(snapshotId, roomId);
		
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < rackIds.length; i++) {
			if(i > 0) sb.append(",");
			sb.append(rackIds[i]);
		}
		sb.append(")");
		String rackIdsString = sb.toString();
		
		LinkedList<String> propsList = new LinkedList<String>();
		propsList.add("NAME");
		propsList.add("CABINETPDU");
		propsList.add("CAPACITY");
		propsList.add("GRIDX");
		propsList.add("GRIDY");
		sb = new StringBuilder("(");
		for (int i = 0; i < propsList.size(); i++) {
			if(i > 0) sb.append(",");
			sb.append("'");
			sb.append(propsList.get(i));
			sb.append("'");
		}
		sb.append(")");
		String propsString = sb.toString();
		
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		
		String query = null;
		int lastId = -1;
		RackPositionData rackPositionData = null;
		try {
			// Both rack queries are skipped for a room without racks, because the IN list would be
			// "()".
			if(rackIds.length != 0){
				query = "select entity_id, property_name, property_value from "
						+ "\"T_Entity_Snapshot\" where snapshot_id=? and entity_id in " + rackIdsString + " "
						+ "and property_name in " + propsString + " order by entity_id";
				statement = conn.prepareStatement(query);
				statement.setInt(1, snapshotId);
				res = statement.executeQuery();
				while(res.next()){
					int entityId = res.getInt(1);
					if(entityId != lastId){
						if(rackPositionData != null){
							// The finished rack is stored under lastId, which at this point is
							// still the id of the previous rack.
							rackPositions.put(lastId, rackPositionData);
						}
						rackPositionData = new RackPositionData();
						rackPositionData.setId(entityId);
						lastId = entityId;
					}
					String name = res.getString(2);
					String value = res.getString(3);
					if ("NAME".equalsIgnoreCase(name)) {
						rackPositionData.setName(res.getString(3));
					} else if ("CABINETPDU".equalsIgnoreCase(name)) {
						rackPositionData.setCabinetPDU(Boolean.parseBoolean(value));
					}
					else if ("CAPACITY".equalsIgnoreCase(name)) {
						if (value != null && value.length() > 0)
							rackPositionData.setSize(Integer.parseInt(value));
					}
					else if ("GRIDX".equalsIgnoreCase(name)) {
						rackPositionData.setX(Float.parseFloat(value));
					}
					else if ("GRIDY".equalsIgnoreCase(name)) {
						rackPositionData.setY(Float.parseFloat(value));
					}
				}
				// The last rack is flushed after the loop, keyed by its own id.
				if(rackPositionData != null){
					rackPositions.put(rackPositionData.getId(), rackPositionData);
				}
				// Only the statement and result set are closed here. The connection stays open for
				// the row query that follows.
				ConnectionProvider.close(null, statement, res);
			}
			
			// Rows are the mapping children of the room within the same snapshot. The snapshot id
			// is bound twice because the outer query and the subquery each filter on it.
			query = "select entity_id, property_name, property_value from \"T_Entity_Snapshot\" "
					+ "where snapshot_id=? and entity_id in (select child_id from \"T_Entity_Mapping_Snapshot\" "
					+ "where snapshot_id=? and parent_id=?) and property_name in('NAME','ORIENTATION') order by entity_id";
			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			statement.setInt(2, snapshotId);
			statement.setInt(3, roomId);
			lastId = -1;
			RoomRowData rowData = null;
			LinkedList<RoomRowData> rowDatas = new LinkedList<RoomRowData>();
			res = statement.executeQuery();
			while(res.next()){
				int entityId = res.getInt(1);
				if(entityId != lastId){
					if(rowData != null){
						rowDatas.add(rowData);
					}
					rowData = new RoomRowData();
					rowData.setId(entityId);
					lastId = entityId;
				}
				
				String name = res.getString(2);
				String value = res.getString(3);
				if ("ORIENTATION".equalsIgnoreCase(name)) {
					rowData.setOrientation(Integer.parseInt(value));
				} else if ("NAME".equalsIgnoreCase(name)) {
					rowData.setName(value);
				}
			}
			if(rowData != null){
				rowDatas.add(rowData);
			}
			
			ConnectionProvider.close(null, statement, res);
			
			// In this mapping a rack's parent is its row, so each result row assigns that row id
			// to the matching rack. A mapping row for a rack missing from the table is ignored.
			if(rackIds.length != 0){
				query = "select parent_id, child_id from \"T_Entity_Mapping_Snapshot\" where snapshot_id=? and child_id in " + rackIdsString;
				statement = conn.prepareStatement(query);
				statement.setInt(1, snapshotId);
				res = statement.executeQuery();
				while(res.next()){
					int rowId = res.getInt(1);
					int rackId = res.getInt(2);
					
					rackPositionData = rackPositions.get(rackId);
					if(rackPositionData != null){
						rackPositionData.setRowId(rowId);
					}
				}
			}
			
			ret = new RoomPositionData();
			ret.setRacks(rackPositions.values().toArray(new RackPositionData[0]));
			ret.setRoomId(roomId);
			ret.setRows(rowDatas.toArray(new RoomRowData[rowDatas.size()]));
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRoomPosition from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		
		return ret;
	}
	
	/**
	 * Returns the racks directly under a row, with grid position, capacity, PDU flag and slot
	 * order. GRIDX and GRIDY come back as -1 for racks that had no stored position when the
	 * snapshot was taken, because the writer defaults them to -1.
	 */
	public RackData[] getRowRackData(int snapshotId, int rowId) throws ConsoleDbException {
		LinkedList<RackData> ret = new LinkedList<RackData>();

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select entity_id, property_name, property_value from \"T_Entity_Snapshot\" "
					+ "where snapshot_id=? and entity_id in (select child_id from \"T_Entity_Mapping_Snapshot\" "
					+ "where snapshot_id=? and parent_id=?) and "
					+ "property_name in('NAME','CAPACITY','GRIDX','GRIDY', 'CABINETPDU','SLOTORDER') order by entity_id";
			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			statement.setInt(2, snapshotId);
			statement.setInt(3, rowId);
			int lastId = -1;
			RackData rackData = null;
			res = statement.executeQuery();
			while (res.next()) {
				int entityId = res.getInt(1);
				if (entityId != lastId) {
					if (rackData != null) {
						ret.add(rackData);
					}
					rackData = new RackData();
					rackData.setId(entityId);
					lastId = entityId;
				}

				String name = res.getString(2);
				String value = res.getString(3);
				if ("NAME".equalsIgnoreCase(name)) {
					rackData.setName(value);
				} else if ("CAPACITY".equalsIgnoreCase(name)) {
					if (value != null && value.length() > 0)
						rackData.setCapacity(Integer.parseInt(value));
				} else if ("GRIDX".equalsIgnoreCase(name)) {
					rackData.setGridX(Float.parseFloat(value));
				} else if ("GRIDY".equalsIgnoreCase(name)) {
					rackData.setGridY(Float.parseFloat(value));
				} else if ("CABINETPDU".equalsIgnoreCase(name)) {
					rackData.setCabinetPDU(Boolean.parseBoolean(value));
				} else if ("SLOTORDER".equalsIgnoreCase(name)) {
					rackData.setSlotOrder(Integer.parseInt(value));
				}
			}
			if (rackData != null) {
				ret.add(rackData);
			}
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRowRackData from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}

		return ret.toArray(new RackData[ret.size()]);
	}
	
	/**
	 * Returns the room's shadows, each carrying all of its grid cells. The inner join drops a
	 * shadow that has no grid rows. Example: rows (3,1,1), (3,1,2), (4,5,5) give shadow 3 with two
	 * cells and shadow 4 with one.
	 */
	public Shadow[] getRoomShadow(int snapshotId, int roomId) throws ConsoleDbException {
		LinkedList<Shadow> ret = new LinkedList<Shadow>();

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select a.shadow_id, a.name, a.desc, b.grid_x, b.grid_y from \"T_Layout_Shadow_Snapshot\" a, "
					+ "\"T_Shadow_Grid_Snapshot\" b where a.shadow_id = b.shadow_id "
					+ "and a.room_id =? and a.snapshot_id=? and b.snapshot_id=? order by shadow_id";
			statement = conn.prepareStatement(query);
			statement.setInt(1, roomId);
			statement.setInt(2, snapshotId);
			statement.setInt(3, snapshotId);

			res = statement.executeQuery();
			int lastShadowId = -1;
			Shadow shadow = null;
			LinkedList<GridData> grids = new LinkedList<GridData>();
			while (res.next()) {
				int shadowId = res.getInt("shadow_id");
				// On a new shadow_id, the accumulated cells are copied into the previous shadow
				// and the shared list is cleared, so cells never carry over from one shadow to the
				// next.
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

			if (shadow != null) {
				shadow.setGrids(grids.toArray(new GridData[grids.size()]));
				ret.add(shadow);
			}
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRoomShadow from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}

		return ret.toArray(new Shadow[ret.size()]);
	}
	
	/**
	 * Returns, for each requested rack, its slot count and the location details of its devices.
	 * Every id is entered in the table first, so a rack with no devices still appears, with space
	 * 0 and no devices. The join yields the rack's own rows (entity_id = parent_id) and its
	 * children's rows. Rack rows supply only CAPACITY, and child rows build one
	 * VisualRackDeviceInfo each. Output order follows Hashtable iteration, not the order of ids.
	 */
	public GetVisualRackInfoResponse[] getRacksDeviceLocationData(int snapshotId, int[] ids) throws ConsoleDbException{
		// Per-rack accumulator: the rack id, its slot count read from the rack's CAPACITY row, and
		// the devices collected so far.
		class VisualRackInfoWrapper{
			public int id;
			public int space;
			LinkedList<VisualRackDeviceInfo> deviceList = new LinkedList<VisualRackDeviceInfo>();
			
			public VisualRackInfoWrapper(int id){
				this.id = id;
			}
		}
		Hashtable<Integer, VisualRackInfoWrapper> visualRacks = new Hashtable<Integer, VisualRackInfoWrapper>();
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < ids.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(ids[i]);
			visualRacks.put(ids[i], new VisualRackInfoWrapper(ids[i]));
		}
		sb.append(")");
		String rackIdsString = sb.toString();

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select a.entity_id, a.property_name, a.property_value,b.parent_id from "
					+ "\"T_Entity_Snapshot\" a, \"T_Entity_Mapping_Snapshot\" b where "
					+ "a.snapshot_id=? and b.snapshot_id=? and b.parent_id in " + rackIdsString + " and "
					+ "(a.entity_id=b.parent_id or a.entity_id=b.child_id) "
					+ "and a.property_name in ('NAME','CAPACITY','TYPE','SIZE','LOCATION','MODE','ASSETTAG','BLADENUM') order by a.entity_id";
			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			statement.setInt(2, snapshotId);
			int lastId = -1;
			int lastRackId = -1;
			VisualRackDeviceInfo deviceData = null;
			res = statement.executeQuery();
			while (res.next()) {
				int entityId = res.getInt(1);
				int rackId = res.getInt(4);
				// When a new entity starts, the device just finished is handed to the rack
				// recorded in lastRackId, the rack it belonged to when it began.
				if (entityId != lastId) {
					if (deviceData != null) {
						VisualRackInfoWrapper rackInfo = visualRacks.get(lastRackId);
						if (rackInfo != null) {
							rackInfo.deviceList.add(deviceData);
						}
					}
					// The rack's own rows open no device object; setting deviceData to null keeps
					// the previous device from being added a second time at the next id change.
					if (entityId != rackId) {
						deviceData = new VisualRackDeviceInfo();
						deviceData.setId(entityId);
						lastRackId = rackId;
					} else {
						deviceData = null;
					}
					lastId = entityId;
				}

				String name = res.getString(2);
				String value = res.getString(3);
				// A rack's own rows repeat once per child mapping row, so space may be set several
				// times with the same value. A rack with no children has no mapping rows, so its
				// space stays 0.
				if (entityId == rackId) {
					// rack capacity
					if ("CAPACITY".equalsIgnoreCase(name)) {
						VisualRackInfoWrapper rackInfo = visualRacks.get(rackId);
						if (rackInfo != null && value != null && value.length() > 0) {
							rackInfo.space = Integer.parseInt(value);
						}
					}
				} else {
					if ("NAME".equalsIgnoreCase(name)) {
						deviceData.setName(value);
					} else if ("TYPE".equalsIgnoreCase(name)) {
						deviceData.setType(value);
					} else if ("SIZE".equalsIgnoreCase(name)) {
						deviceData.setSize(Float.parseFloat(value));
					} else if ("LOCATION".equalsIgnoreCase(name)) {
						deviceData.setLoc(Integer.parseInt(value));
					} else if ("MODE".equalsIgnoreCase(name)) {
						deviceData.setModel(value);
					} else if ("ASSETTAG".equalsIgnoreCase(name)) {
						deviceData.setAssetTag(value);
					} else if ("BLADENUM".equalsIgnoreCase(name)) {
						deviceData.setBladeNum(Integer.parseInt(value));
					}
				}
			}
			if (deviceData != null) {
				VisualRackInfoWrapper rackInfo = visualRacks.get(lastRackId);
				if (rackInfo != null) {
					rackInfo.deviceList.add(deviceData);
				}
			}
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRacksDeviceLocationData from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		int index = 0;
		Collection<VisualRackInfoWrapper> allRacks = visualRacks.values();
		GetVisualRackInfoResponse[] ret = new GetVisualRackInfoResponse[allRacks.size()];
		for (VisualRackInfoWrapper rackInfo : allRacks) {
			GetVisualRackInfoResponse resp = new GetVisualRackInfoResponse();
			resp.setId(rackInfo.id);
			resp.setSpace(rackInfo.space);
			resp.setDevices(rackInfo.deviceList.toArray(new VisualRackDeviceInfo[0]));
			ret[index++] = resp;
		}
		return ret;
	}
	
	/**
	 * Returns current device measurements grouped by rack. The join matches only child entities,
	 * so no rack rows appear. Each device starts with itPower and temp at -1, which stays as the
	 * marker when that measurement was not stored. Example: a node with AVG_TEMP 24 and no
	 * IT_POWER row comes back as temp 24 and itPower -1. Every requested rack is present even with
	 * no devices.
	 */
	public RackDeviceMeasurementData[] getRacksDeviceMeasurementData(int snapshotId, int[] ids) throws ConsoleDbException{
		class RackInfoWrapper{
			public int id;
			LinkedList<EntityMeasurementData> deviceList = new LinkedList<EntityMeasurementData>();
			
			public RackInfoWrapper(int id){
				this.id = id;
			}
		}
		Hashtable<Integer, RackInfoWrapper> rackTable = new Hashtable<Integer, RackInfoWrapper>();
		StringBuilder sb = new StringBuilder("(");
		for (int i = 0; i < ids.length; i++) {
			if (i > 0)
				sb.append(",");
			sb.append(ids[i]);
			rackTable.put(ids[i], new RackInfoWrapper(ids[i]));
		}
		sb.append(")");
		String rackIdsString = sb.toString();

		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		try {
			String query = "select a.entity_id, a.property_name, a.property_value,b.parent_id from "
					+ "\"T_Entity_Snapshot\" a, \"T_Entity_Mapping_Snapshot\" b where "
					+ "a.snapshot_id=? and b.snapshot_id=? and b.parent_id in " + rackIdsString + " and "
					+ "a.entity_id=b.child_id "
					+ "and a.property_name in ('AVG_TEMP','IT_POWER','STATUS', 'HEALTH_STATUS') "
					+ "order by a.entity_id";
			
			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			statement.setInt(2, snapshotId);
			int lastId = -1;
			int lastRackId = -1;
			EntityMeasurementData deviceData = null;
			res = statement.executeQuery();
			while (res.next()) {
				int entityId = res.getInt(1);
				int rackId = res.getInt(4);
				if (entityId != lastId) {
					if (deviceData != null) {
						RackInfoWrapper rackInfo = rackTable.get(lastRackId);
						if (rackInfo != null) {
							rackInfo.deviceList.add(deviceData);
						}
					}
					if (entityId != rackId) {
						deviceData = new EntityMeasurementData();
						deviceData.setId(entityId);
						deviceData.setItPower(-1);
						deviceData.setTemp(-1);
						lastRackId = rackId;
					} else {
						deviceData = null;
					}
					lastId = entityId;
				}

				String name = res.getString(2);
				String value = res.getString(3);
				// The null check guards rows for an entity equal to its own parent id, which opens
				// no device object.
				if(deviceData != null){
					if ("AVG_TEMP".equalsIgnoreCase(name)) {
						deviceData.setTemp(Integer.parseInt(value));
					} else if ("IT_POWER".equalsIgnoreCase(name)) {
						deviceData.setItPower(Integer.parseInt(value));
					}
					else if ("STATUS".equalsIgnoreCase(name)) {
						deviceData.setStatus(Integer.parseInt(value));
					}else if ("HEALTH_STATUS".equalsIgnoreCase(name)) {
						deviceData.setHealthStatus(value);
					}
				}
			}
			if (deviceData != null) {
				RackInfoWrapper rackInfo = rackTable.get(lastRackId);
				if (rackInfo != null) {
					rackInfo.deviceList.add(deviceData);
				}
			}
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRacksDeviceMeasurementData from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}
		int index = 0;
		Collection<RackInfoWrapper> allRacks = rackTable.values();
		RackDeviceMeasurementData[] ret = new RackDeviceMeasurementData[allRacks.size()];
		for (RackInfoWrapper rackInfo : allRacks) {
			RackDeviceMeasurementData resp = new RackDeviceMeasurementData();
			resp.setId(rackInfo.id);
			resp.setDevices(rackInfo.deviceList.toArray(new EntityMeasurementData[0]));
			ret[index++] = resp;
		}
		return ret;
	}
	
	/**
	 * Finds the racks of a room through two mapping hops in one self-join: room→row in a, row→rack
	 * in b. It opens and closes its own connection, separate from any connection the caller holds.
	 */
	private Integer[] getRoomRackIds(int snapshotId, int roomId) throws ConsoleDbException {
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		ResultSet res = null;
		LinkedList<Integer> ret = new LinkedList<Integer>();
		
		try {
			String query = 
					"select b.child_id from \"T_Entity_Mapping_Snapshot\" a,\"T_Entity_Mapping_Snapshot\" b "
							+ "where a.snapshot_id=? and a.parent_id=? and b.snapshot_id=? and b.parent_id=a.child_id";

			statement = conn.prepareStatement(query);
			statement.setInt(1, snapshotId);
			statement.setInt(2, roomId);
			statement.setInt(3, snapshotId);
			res = statement.executeQuery();
			while (res.next()) {
				ret.add(res.getInt("child_id"));
			}
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to getRoomRackIds from snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()),
					sqlException, ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, res);
		}

		return ret.toArray(new Integer[ret.size()]);
	}
	/**
	 * Inserts the header row with this version and the current time and leaves end_time null until
	 * updateSnapshotEndTime runs. The generated id is read back on the same connection. Only the
	 * statement is closed, because the caller owns the connection.
	 */
	private int createSnapshot(Connection conn) throws ConsoleDbException{
		PreparedStatement statement = null;
		int snapshotId = -1;
		try {
			String sql = " insert into \"T_Layout_Snapshot\" (\"version\", \"creation_time\") " 
					   + " values (?,?) ";
			statement = conn.prepareStatement(sql);
			statement.setFloat(1, SNAPSHOT_VER);
			statement.setTimestamp(2, new Timestamp((new Date()).getTime()));
			statement.executeUpdate();
			snapshotId = DatabaseAccess.getInstance().getLatestGeneratedId(conn, "T_Layout_Snapshot", "snapshot_id");
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to create snapshot");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.close(null, statement, null);
		}
		return snapshotId;
	}
	/**
	 * Setting end_time marks the snapshot complete. getAllSnapshots lists only rows that have it,
	 * and cleanExpiredSnapshots ages rows out by it.
	 */
	private void updateSnapshotEndTime(int snapshotId, Connection conn) throws ConsoleDbException{
		PreparedStatement statement = null;
		try {
			String sql = " update \"T_Layout_Snapshot\" set end_time=? where snapshot_id=?";
			statement = conn.prepareStatement(sql);
			statement.setTimestamp(1, new Timestamp((new Date()).getTime()));
			statement.setInt(2, snapshotId);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to updateSnapshotEndTime");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.close(null, statement, null);
		}
	}
	/**
	 * Collects one property list per room: name, the name of its physical parent data center,
	 * origin, calibration points, matrix H, bounds, background position and background image.
	 * Numbers are written with %f, six fractional digits (1.5 becomes "1.500000"), and
	 * getRoomBackground parses them back with Float.parseFloat.
	 */
	private void addRoomData(Hashtable<Integer, LinkedList<PropertyBean>> allEntities) throws ConsoleStubException, ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, ConsoleIllegalArgumentException, IOException{
		EntityDetailedInfo[] rooms =  DcmStub.enumerateEntitiesWithDetails(-1, EntityType.ROOM);
		for(EntityDetailedInfo room : rooms){
			LinkedList<PropertyBean> entityProperties = new LinkedList<PropertyBean>();
			entityProperties.add(new PropertyBean("TYPE", "ROOM"));
			entityProperties.add(new PropertyBean("NAME", getPropertyValue(EntityProperty.NAME, room.getEntityProperty())));
			int dcId = DcmStub.getPhysicalParent(room.getEntityId());
			String dcName = getPropertyValue(EntityProperty.NAME, DcmStub.getEntityProperties(dcId));
			entityProperties.add(new PropertyBean("DCNAME", dcName));
			// Room 12 reads the configuration "room_12_origin"; a missing value is stored as "0".
			String conf = "room_" + room.getEntityId() + "_origin";
			String originValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
			entityProperties.add(new PropertyBean("ORIGIN", originValue==null?"0":originValue));

			RoomBackgroundData roomPos = DcModel.getRoomBackground(room.getEntityId());
			// Calibration and bounds are stored only when the room has them. Otherwise
			// getRoomBackground finds no h entries and inverts a matrix of default values.
			if(roomPos != null){
				//entity_id, property_name, property_value
				entityProperties.add(new PropertyBean("x1", String.format("%f", roomPos.getX1())));
				entityProperties.add(new PropertyBean("y1",String.format("%f", roomPos.getY1())));
				entityProperties.add(new PropertyBean("a1", String.format("%f", roomPos.getA1())));
				entityProperties.add(new PropertyBean("b1", String.format("%f", roomPos.getB1())));
				
				entityProperties.add(new PropertyBean("x2",String.format("%f", roomPos.getX2())));
				entityProperties.add(new PropertyBean("y2",String.format("%f", roomPos.getY2())));
				entityProperties.add(new PropertyBean("a2", String.format("%f", roomPos.getA2())));
				entityProperties.add(new PropertyBean("b2", String.format("%f", roomPos.getB2())));
				
				entityProperties.add(new PropertyBean("x3",String.format("%f", roomPos.getX3())));
				entityProperties.add(new PropertyBean("y3",String.format("%f", roomPos.getY3())));
				entityProperties.add(new PropertyBean("a3", String.format("%f", roomPos.getA3())));
				entityProperties.add(new PropertyBean("b3", String.format("%f", roomPos.getB3())));
				
				entityProperties.add(new PropertyBean("h00", String.format("%f", roomPos.getH00())));
				entityProperties.add(new PropertyBean("h01", String.format("%f", roomPos.getH01())));
				entityProperties.add(new PropertyBean("h02", String.format("%f", roomPos.getH02())));
				entityProperties.add(new PropertyBean("h10", String.format("%f", roomPos.getH10())));
				entityProperties.add(new PropertyBean("h11", String.format("%f", roomPos.getH11())));
				entityProperties.add(new PropertyBean("h12", String.format("%f", roomPos.getH12())));
				entityProperties.add(new PropertyBean("h20", String.format("%f", roomPos.getH20())));
				entityProperties.add(new PropertyBean("h21", String.format("%f", roomPos.getH21())));
				entityProperties.add(new PropertyBean("h22", String.format("%f", roomPos.getH22())));
				
				entityProperties.add(new PropertyBean("min_x", String.format("%f", roomPos.getMinX())));
				entityProperties.add(new PropertyBean("min_y", String.format("%f", roomPos.getMinY())));
				entityProperties.add(new PropertyBean("max_x", String.format("%f", roomPos.getMaxX())));
				entityProperties.add(new PropertyBean("max_y", String.format("%f", roomPos.getMaxY())));
			}
			RoomBackgroundData roomBKPos =  DatabaseAccess.getInstance().getRoomBackgroundImgPos(room.getEntityId());
			if(roomBKPos != null){
				//entity_id, property_name, property_value
				entityProperties.add(new PropertyBean("bk_left", String.format("%f", roomBKPos.getBkLeft())));
				entityProperties.add(new PropertyBean("bk_right", String.format("%f", roomBKPos.getBkRight())));
				entityProperties.add(new PropertyBean("bk_top", String.format("%f", roomBKPos.getBkTop())));
				entityProperties.add(new PropertyBean("bk_bottom", String.format("%f", roomBKPos.getBkBottom())));
			}
			
			byte[] rawValue = DatabaseAccess.getInstance().getRoomBackgroundImg(room.getEntityId());
			// The image is stored only when it is non-empty, as raw bytes under bk_file, with a
			// null property_value.
			if(rawValue != null && rawValue.length > 0){
				PropertyBean rawProperty = new PropertyBean();
				rawProperty.setName("bk_file");
				rawProperty.setRawValue(rawValue);
				entityProperties.add(rawProperty);
			}
			
			allEntities.put(room.getEntityId(), entityProperties);
		}
	}
	/**
	 * Gathers the live state of every room, row, rack and rack-mounted device and writes it in two
	 * batches. The first batch holds rooms, rows and racks with their utilization figures. The map
	 * is then cleared and refilled with devices, their measurements, status and health, and saved
	 * again. Utilization, measurement and health data are attached only to ids already in the map,
	 * so entities outside these lists get none.
	 */
	private void createEntitySnapshort(int snapshotId, Connection conn) throws ConsoleStubException, ConsoleInternalException, ConsoleDbException, ConsoleSecurityException, IOException, ConsoleIllegalArgumentException{
		Hashtable<Integer, LinkedList<PropertyBean>> allEntities = new Hashtable<Integer, LinkedList<PropertyBean>>();
		addRoomData(allEntities);
		
		EntityDetailedInfo[] rows  =  DcmStub.enumerateEntitiesWithDetails(-1, EntityType.ROW);
		for(EntityDetailedInfo row : rows){
			LinkedList<PropertyBean> entityProperties = new LinkedList<PropertyBean>();
			entityProperties.add(new PropertyBean("TYPE", "ROW"));
			entityProperties.add(new PropertyBean("NAME", getPropertyValue(EntityProperty.NAME, row.getEntityProperty())));
			// Orientation comes from the row's customized info; a missing or blank value is stored
			// as "0".
			CustomizedInfo rowCustomInfo = new CustomizedInfo(DcmStub.getEntityProperty(row.getEntityId(), EntityProperty.CUSTOMIZED_INFO));
			String orientation = rowCustomInfo.GetValue("ORIENTATION");
			entityProperties.add(new PropertyBean("ORIENTATION", (orientation==null||orientation.trim().length()==0)?"0":orientation));
			// The list is stored before REVERSE is appended, which still works because the map
			// holds this same list object.
			allEntities.put(row.getEntityId(), entityProperties);
			//reverse
			String conf = "row_" + row.getEntityId() + "_reverse";
			String reverseValue = DatabaseAccess.getInstance().getConfiguration(0, conf);
			entityProperties.add(new PropertyBean("REVERSE", (reverseValue==null||reverseValue.trim().length()==0)?"false":reverseValue));
		}
		
		//get current rack pos
		RackPositionData[] allRackPos = DatabaseAccess.getInstance().getAllRackPosition();
		EntityDetailedInfo[] racks = DcmStub.enumerateEntitiesWithDetails(-1, EntityType.RACK);
		for(EntityDetailedInfo rack : racks){
			LinkedList<PropertyBean> entityProperties = new LinkedList<PropertyBean>();
			entityProperties.add(new PropertyBean("TYPE", "RACK"));
			entityProperties.add(new PropertyBean("NAME", getPropertyValue(EntityProperty.NAME, rack.getEntityProperty())));
			entityProperties.add(new PropertyBean("CABINETPDU", DcModel.isCabinetPDU(rack.getEntityProperty()) ? "true" : "false"));
			entityProperties.add(new PropertyBean("CAPACITY", getPropertyValue(EntityProperty.DIMENSION, rack.getEntityProperty())));
			entityProperties.add(new PropertyBean("POWERCAPACITY", getPropertyValue(EntityProperty.PDU_PWR_LIMIT, rack.getEntityProperty())));
			entityProperties.add(new PropertyBean("SLOTORDER", String.valueOf(DcModel.getRackSlotOrder(rack
					.getEntityProperty()))));
			// weight capacity
			WeightUtil.WeightStatistics ws = WeightUtil.getStatistics(rack.getEntityId(), EntityType.RACK,
					rack.getEntityProperty(), DataAccessUtil.getWeightUnitConf());
			if (ws != null) {
				entityProperties.add(new PropertyBean("WEIGHTCAPACITY", String.format("%d", (int)ws.getCapacity())));
				entityProperties.add(new PropertyBean("WEIGHT_PERCENTAGE", String.format("%f", ws.getUsed() / ws.getCapacity() * 100)));
			}
			//rack pos
			double gridX = -1;
			double gridY = -1;
			for(RackPositionData pos : allRackPos){
				if(pos.getId() == rack.getEntityId()){
					gridX = pos.getX();
					gridY = pos.getY();
					break;
				}
			}
			entityProperties.add(new PropertyBean("GRIDX", String.format("%f", gridX)));
			entityProperties.add(new PropertyBean("GRIDY", String.format("%f", gridY)));
			
			//rack power
			PtData[] queryData = DataAccess.getCurrentData(rack.getEntityId(), null, MetricType.IT_EQPMNT_PWR, true, AggregationLevel.SELF);
			if(queryData != null && queryData.length > 0){
				// The last element of the returned data is taken as the current value. Formatting
				// with %d stores it as a whole number, which the readers parse with parseInt.
				entityProperties.add(new PropertyBean("IT_EQUIPMENT_PWR", String.format("%d", queryData[queryData.length-1].getValue64())));
			}
			
			//rack MAX_INLET_TEMP
			queryData = DataAccess.getCurrentData(rack.getEntityId(), QueryType.MAX_INLET_TEMP, null, false, AggregationLevel.SELF);
			if(queryData != null && queryData.length > 0){
				entityProperties.add(new PropertyBean("MAX_INLET_TEMP", String.format("%d", queryData[queryData.length-1].getValue64())));
			}
			
			//rack avg TEMP
			queryData = DataAccess.getCurrentData(rack.getEntityId(), QueryType.AVG_INLET_TEMP, null, false, AggregationLevel.SELF);
			if(queryData != null && queryData.length > 0){
				entityProperties.add(new PropertyBean("AVG_INLET_TEMP", String.format("%d", queryData[queryData.length-1].getValue64())));
			}
			
			//rack MIN_INLET_TEMP
			queryData = DataAccess.getCurrentData(rack.getEntityId(), QueryType.MIN_INLET_TEMP, null, false, AggregationLevel.SELF);
			if(queryData != null && queryData.length > 0){
				entityProperties.add(new PropertyBean("MIN_INLET_TEMP", String.format("%d", queryData[queryData.length-1].getValue64())));
			}
			allEntities.put(rack.getEntityId(), entityProperties);
		}
		
		//rack power capacity
		GroupUtilizationEx[] allRacksData = DcmStub.aggregateGroupUtilizationBatch(-1, EntityType.RACK, 1, false);
		for(GroupUtilizationEx rackUtilData : allRacksData){
			LinkedList<PropertyBean> entityProperties = allEntities.get(rackUtilData.getGroupId());
			if(entityProperties != null){
				entityProperties.add(new PropertyBean("POWER_PERCENTAGE", String.format("%f", rackUtilData.getPowerUtilization()*100)));
				entityProperties.add(new PropertyBean("PEAK_POWER_PERCENTAGE", String.format("%f", rackUtilData.getMaxPowerUtilization()*100)));
				entityProperties.add(new PropertyBean("DERATED_POWER_PERCENTAGE", String.format("%f", rackUtilData.getDeratedPowerUtilization()*100)));
			}
		}
		
		//rack space capacity
		allRacksData = DcmStub.aggregateGroupUtilizationBatch(-1, EntityType.RACK, 2, false);
		for(GroupUtilizationEx rackUtilData : allRacksData){
			LinkedList<PropertyBean> entityProperties = allEntities.get(rackUtilData.getGroupId());
			if(entityProperties != null){
				entityProperties.add(new PropertyBean("SPACE_PERCENTAGE", String.format("%f", rackUtilData.getSpaceUtilization()*100)));
			}
		}
		
		//add to database
		saveEntitySnapshort(snapshotId, conn, allEntities);
		// Clearing keeps the second save from writing the room, row and rack rows again.
		allEntities.clear();
		
		Hashtable<Integer, String> deviceCapabilities = new Hashtable<Integer, String>();
		int[] rackIds = new int[racks.length];
		for(int i=0;i< racks.length;i++){
			rackIds[i] = racks[i].getEntityId();
		}
		// Device placement is read from live data through DataAccess, not from the snapshot reader
		// of the same name in this class.
		GetVisualRackInfoResponse[] visualRacks = DataAccess.getRacksDeviceLocationData(rackIds);
		for(GetVisualRackInfoResponse visualRack : visualRacks){
			for(VisualRackDeviceInfo deviceInfo : visualRack.getDevices()){
				LinkedList<PropertyBean> entityProperties = new LinkedList<PropertyBean>();
				entityProperties.add(new PropertyBean("NAME", deviceInfo.getName()));
				entityProperties.add(new PropertyBean("TYPE", deviceInfo.getType()));
				entityProperties.add(new PropertyBean("SIZE", String.format("%f", deviceInfo.getSize())));
				entityProperties.add(new PropertyBean("LOCATION", String.format("%d", deviceInfo.getLoc())));
				entityProperties.add(new PropertyBean("MODE", deviceInfo.getModel()));
				entityProperties.add(new PropertyBean("ASSETTAG", deviceInfo.getAssetTag()));
				// Only enclosures carry a blade count.
				if(deviceInfo.getType().equalsIgnoreCase("ENCLOSURE")){
					entityProperties.add(new PropertyBean("BLADENUM", String.format("%d", deviceInfo.getBladeNum())));
				}
				
				allEntities.put(deviceInfo.getId(), entityProperties);
				// Capabilities are kept by device id because STATUS below depends on them together
				// with the power reading.
				deviceCapabilities.put(deviceInfo.getId(), deviceInfo.getCapabilities());
			}
		}
		
		// For nodes and enclosures, current inlet temperature and IT power are fetched for every
		// entity of the type, but only devices already collected from racks receive them.
		EntityType[] deviceTypes = {EntityType.NODE, EntityType.ENCLOSURE};
		for(EntityType entityType : deviceTypes){
			//temperatures
			PtData[] deviceMeasurementDatas = DcmStub.getAllCurrentMeasurementData(entityType, QueryType.AVG_INLET_TEMP.toString());
			for(PtData ptdata: deviceMeasurementDatas){
				LinkedList<PropertyBean> entityProperties = allEntities.get(ptdata.getEntityId());
				if(entityProperties != null){
					entityProperties.add(new PropertyBean("AVG_TEMP", String.format("%d", ptdata.getValue64())));
				}
			}
			
			//it power
			deviceMeasurementDatas = DcmStub.getAllCurrentMeasurementData(entityType, MetricType.IT_EQPMNT_PWR.toString());
			for(PtData ptdata: deviceMeasurementDatas){
				LinkedList<PropertyBean> entityProperties = allEntities.get(ptdata.getEntityId());
				if(entityProperties != null){
					entityProperties.add(new PropertyBean("IT_POWER", String.format("%d", ptdata.getValue64())));
					
					//Status: Active(1):Has valid Node/Enclosure Power sensors, Inactive(0): no sensors or sensors have invalid values
					String capability = deviceCapabilities.get(ptdata.getEntityId());
					// STATUS is 1 only when the lower-cased capability string passes the
					// power-monitoring check and the reading is not -1. A reading of -1, a missing
					// capability or a failed check gives 0.
					if(capability != null && DcModel.hasPwrMonCapability(capability.toLowerCase()) && ptdata.getValue64() != -1){
						entityProperties.add(new PropertyBean("STATUS", String.format("%d", 1)));
					}
					else{
						entityProperties.add(new PropertyBean("STATUS", String.format("%d", 0)));
					}
				}
			}
		}
		
		// The status of the first raw health entry becomes HEALTH_STATUS, and only for devices
		// already in the map.
		HealthData[] allHealthData = DcmStub.getAllLatestHealthDatas("SYSTEM"); 
		if(allHealthData != null && allHealthData.length != 0 ){
			for(HealthData data : allHealthData){
				LinkedList<PropertyBean> entityProperties = allEntities.get(data.getEntityId());
				if(entityProperties != null ){
					HealthRawData[] rawData = data.getHealthRawData();
					if(rawData != null && rawData.length != 0 ){
						entityProperties.add(new PropertyBean("HEALTH_STATUS",rawData[0].getStatus()));
					}
				}
			}
		}
		
		// Device rows are saved in a second batch on the same connection and snapshot id.
		saveEntitySnapshort(snapshotId, conn, allEntities);
	}
	/**
	 * Writes the parent/child links for the whole tree in one batch. Recursion starts from every
	 * room with parent -1, descends through rows and racks, and ends at nodes and enclosures.
	 */
	private void createEntityMappingSnapshort(int snapshotId, Connection conn) throws ConsoleStubException, ConsoleDbException{
		PreparedStatement statement = null;
		try {
			String sql = " insert into \"T_Entity_Mapping_Snapshot\" (\"snapshot_id\", \"parent_id\", \"child_id\") " 
					   + " values (?,?,?) ";
			statement = conn.prepareStatement(sql);
			addEntityMappingStatement(snapshotId, -1, EntityType.ROOM, statement);
            statement.executeBatch();
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to saveEntitySnapshort");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.close(null, statement, null);
		}
	}
	/**
	 * Copies every current shadow into the snapshot table in one insert-select, with the snapshot
	 * id inlined as a literal. The grid cells are copied by the next method in the same way, so
	 * the two tables line up on shadow_id.
	 */
	private void createShadowSnapshort(int snapshotId, Connection conn) throws ConsoleDbException{
		PreparedStatement statement = null;
		try {
			String sql = " insert into \"T_Layout_Shadow_Snapshot\""
					   + "(\"snapshot_id\", \"shadow_id\",\"room_id\", \"name\", \"desc\") "
					   + "select '" + snapshotId + "', "
					   + "\"shadow_id\", \"room_id\", \"name\", \"desc\" from \"T_Layout_Shadow\"" ;
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to createShadowSnapshort");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.close(null, statement, null);
		}
	}
	private void createShadowGridsSnapshort(int snapshotId, Connection conn) throws ConsoleDbException{
		PreparedStatement statement = null;
		try {
			String sql = " insert into \"T_Shadow_Grid_Snapshot\"(\"snapshot_id\", "
					   + "\"shadow_id\",\"grid_x\", \"grid_y\") "
					   + "select '" + snapshotId + "', "
					   + "\"shadow_id\", \"grid_x\", \"grid_y\" from \"T_Shadow_Grid\"" ;
			statement = conn.prepareStatement(sql);
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to createShadowGridsSnapshort");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.close(null, statement, null);
		}
	}
	/**
	 * Adds one batch entry per property of each entity and executes them all at once. Ordinary
	 * properties carry null raw bytes, and the background image carries bytes with a null value.
	 * Hashtable iteration order does not matter, because every reader sorts by entity_id.
	 */
	private void saveEntitySnapshort(int snapshotId, Connection conn, Hashtable<Integer, LinkedList<PropertyBean>> allEntities) throws ConsoleDbException{
		PreparedStatement statement = null;
		try {
			String sql = " insert into \"T_Entity_Snapshot\" (\"snapshot_id\", \"entity_id\", \"property_name\", \"property_value\", \"raw_value\") " 
					   + " values (?,?,?,?,?) ";
			statement = conn.prepareStatement(sql);
			
			for(Integer entityId : allEntities.keySet()){
				LinkedList<PropertyBean> properties = allEntities.get(entityId);
				for(PropertyBean prop: properties){
					int index = 1;
					statement.setInt(index++, snapshotId);
					statement.setInt(index++, entityId);
					statement.setString(index++, prop.getName());
					statement.setString(index++, prop.getValue());
					statement.setBytes(index++, prop.getRawValue());
					statement.addBatch();
				}
			}
			statement.executeBatch();
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to saveEntitySnapshort");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_UPDATE_CONFIGURATION);
		} finally {
			ConnectionProvider.close(null, statement, null);
		}
	}
	
	/**
	 * Deletes header rows whose end_time is more than one calendar year before now. Rows with a
	 * null end_time are never matched, because a comparison with NULL is not true in SQL.
	 */
	private void cleanExpiredSnapshots() throws ConsoleDbException{
		Connection conn = ConnectionProvider.getConnection();
		PreparedStatement statement = null;
		
		try {
			String query = "delete from \"T_Layout_Snapshot\" where end_time < ?";
			statement = conn.prepareStatement(query);
			Calendar now = Calendar.getInstance();
			now.add(Calendar.YEAR, -1);
			statement.setTimestamp(1, new Timestamp(now.getTimeInMillis()));
			statement.executeUpdate();
		} catch (SQLException sqlException) {
			String msg = String.format("Error while trying to call cleanExpiredSnapshots");
			throw new ConsoleDbException(String.format("%1$s; sqlException: %2$s", msg, sqlException.getMessage()), sqlException,
					ConsoleErrorCode.ERR_SETTING_SQL_FAIL_GET_CONFIGURATION);
		} finally {
			ConnectionProvider.close(conn, statement, null);
		}
	}

	/**
	 * Recursive walk: enumerates the entities of the given type under parent and records (parent,
	 * child) for each, except at the top, where parent is -1. It then descends into each child
	 * using the subtypes for its level. Example: room 1 → row 10 → rack 100 → node 1000 adds
	 * (1,10), (10,100) and (100,1000). Nodes and enclosures have no subtypes, so recursion stops
	 * there.
	 */
	private void addEntityMappingStatement(int snapshotId, int parent, EntityType type, PreparedStatement statement) throws ConsoleStubException, SQLException{
		EntityType[] subTypes = null;
		switch(type){
		case ROOM:
			subTypes = new EntityType[]{EntityType.ROW};
			break;
		case ROW:
			subTypes = new EntityType[]{EntityType.RACK};
			break;
		case RACK:
			subTypes = new EntityType[]{EntityType.NODE, EntityType.ENCLOSURE};
			break;
		default:
			break;
		}
		int[] ids = DcmStub.enumerateEntities(parent, type);
		for(int id : ids){
			if(parent != -1){
				int index = 1;
				statement.setInt(index++, snapshotId);
				statement.setInt(index++, parent);
				statement.setInt(index++, id);
				statement.addBatch();
			}
			
			if(subTypes != null){
				for(EntityType subType : subTypes){
					addEntityMappingStatement(snapshotId, id, subType, statement);
				}
			}
		}
	}
	/**
	 * Runs on the timer thread and calls the outer instance. Cleanup runs even after a failed
	 * snapshot, because takeSnapshot swallows its own errors. A cleanup failure is only logged, so
	 * the timer keeps its daily schedule.
	 */
	class SnapshotTimerTask extends TimerTask
	{
		@Override
		public void run() {
			takeSnapshot();
			try{
				cleanExpiredSnapshots();
			}
			catch(ConsoleDbException e){
				AppLogger.warn("cleanExpiredSnapshots return exception:" + e.getMessage());
			}
			
		}
	}
	/**
	 * Returns the value of the first property whose name matches, or "" when none does. That empty
	 * result is why CAPACITY and POWERCAPACITY are length-checked before parsing.
	 */
	private String getPropertyValue(EntityProperty name, Property[] properties){
		String value = "";
		for(Property property : properties){
			if(property.getName().equals(name)){
				value = property.getValue();
				break;
			}
		}
		return value;
	}
	/**
	 * Same lookup over a snapshot property list, matching names exactly and returning "" when
	 * nothing matches.
	 */
	private String getPropertyValue(String name, LinkedList<PropertyBean> properties){
		String value = "";
		for(PropertyBean property : properties){
			if(property.getName().equals(name)){
				value = property.getValue();
				break;
			}
		}
		return value;
	}
}
