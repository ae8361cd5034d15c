/*
 * Copies events from the T_Event table into CSV archive files and then deletes them from the
 * database, keeping a snapshot table that lets the next run resume where the last one stopped.
 * doMaintain drives one run: archiveEvents reads the newest snapshot, reopens its file at the
 * recorded offset or later starts a new timestamp-named file, and writes one CSV line per event up
 * to maxEventTimestamp. updateSnapshot closes the file and inserts a snapshot row with the file
 * path and end offset, and cleanEventFromDb then deletes the same timestamp range. The current
 * path, file and stream are instance state that these steps share in this order.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EventSeverity;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.infrastructure.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang.StringEscapeUtils;

public class EventMaintainWorker {
    /**
     * Archive file names are this prefix plus the formatted timestamp of the file's first event,
     * with .csv appended by openNewArchiveFile.
     */
    private static final String archiveFilePrefix = "event_archive_";
    /**
     * Written once at offset 0 of each new or recreated file; its column order must stay in step
     * with EventObj.toCsvLine.
     */
    private final static String csvFileHeader = "id,severity,entityName,assetTag,eventType,description,timestamp,entityId,"
            + "notificationId,customEventId,currentValue,condition,threshold\n";
    /**
     * Gives names with underscores only, such as
     * event_archive_<year>_<month>_<day>_<hour>_<minute>_<second>, with no sub-second part, so two
     * files begun in the same second collide and the later one gets a numeric suffix.
     */
    private final static String datetimeFormatPattern = "yyyy_MM_dd_HH_mm_ss";
    
    private String archiveFileFolder = null;
    /**
     * Compared against the file length after multiplying by 1000 * 1000, so the default 50 rolls
     * to a new file once a file reaches 50,000,000 bytes.
     */
    private int maxArchieFileLength = 50; // mb
    private Connection dbConn = null;
    /**
     * Serves as the inclusive upper bound of both the archive query and the delete, so the rows
     * written out and the rows removed are selected by the same condition.
     */
    private Timestamp maxEventTimestamp = null;
    
    /**
     * closeFileStreams and openFileStreams treat a non-null currentArchiveFile as the sign that a
     * stream is open.
     */
    private Path currentArchiveFilePath = null;
    private File currentArchiveFile = null;
    private RandomAccessFile currentArchiveFileStream = null;

    public EventMaintainWorker(
            String archiveFileFolder,
            int maxArchieFileLength,
            Connection dbConn, 
            Timestamp maxEventTimestamp) {
        this.archiveFileFolder = archiveFileFolder;
        this.maxArchieFileLength = maxArchieFileLength;
        this.dbConn = dbConn;
        this.maxEventTimestamp = maxEventTimestamp;
    }
    
    /**
     * The delete sits in finally, so events up to maxEventTimestamp are removed from the database
     * even when archiving or the snapshot insert throws; the original exception then propagates
     * after the delete, unless the delete throws and replaces it.
     */
    public void doMaintain() throws SQLException, IOException {
        try {
            SnapshotInfo nextSnapshot = archiveEvents();
            updateSnapshot(nextSnapshot);    
        } finally {
            cleanEventFromDb(maxEventTimestamp);
        }
    }
    
    /**
     * Resumes writing at the file and offset of the latest snapshot when that file sits in the
     * configured folder, then appends every event up to maxEventTimestamp in ascending timestamp
     * order. If the query returns no rows, firstEventObj and eventObj stay null and the snapshot
     * event fields keep their defaults.
     */
    private SnapshotInfo archiveEvents()throws SQLException, IOException {
        // Never null: with no snapshot row it comes back with a null path, so nothing is reopened
        // and the first saved event opens a fresh file.
        SnapshotInfo lastSnapshot = getLastSnapshotInfo();
        SnapshotInfo nextSnapshot = new SnapshotInfo();
        LocalDateTime now = LocalDateTime.now();
        // Wall-clock start of this run, stored with the end time in the snapshot row; it is
        // unrelated to the event timestamps.
        nextSnapshot.setStartTimestamp(Timestamp.valueOf(now));
        
        openCurrentArchiveFile(lastSnapshot);
        
        // Inclusive bound matching the delete in cleanEventFromDb; ascending order makes the first
        // row the earliest event and the last row the latest.
        String sql = "select * from \"T_Event\" where \"timestamp\" <= ? order by timestamp asc";
        PreparedStatement st = dbConn.prepareStatement(sql);
        st.setTimestamp(1, maxEventTimestamp);
        ResultSet res = st.executeQuery();
        
        EventObj firstEventObj = null;
        EventObj eventObj = null;
        // After the loop eventObj still refers to the last row read, which the snapshot records as
        // the last event.
        while(res.next()) {
            eventObj = new EventObj();
            eventObj.setId(res.getLong("id")); 
            eventObj.setSeverity(res.getInt("severity"));
            eventObj.setEntityName(res.getString("entityName"));
            eventObj.setAssetTag(res.getString("assetTag"));
            eventObj.setEventType(res.getString("eventType"));
            eventObj.setDescription(res.getString("description"));
            eventObj.setTimestamp(res.getTimestamp("timestamp"));
            eventObj.setEntityId(res.getLong("entityId"));
            eventObj.setNotificationId(res.getLong("notificationId"));
            eventObj.setCustomEventId(res.getLong("customEventId"));
            eventObj.setCurrentValue(res.getInt("currentValue"));
            eventObj.setCondition(res.getInt("condition"));
            eventObj.setThreshold(res.getInt("threshold"));
            
            if (firstEventObj == null) {
                firstEventObj = eventObj;
            }
            // May open a new file before writing, either because no file is open yet or because
            // the current one has reached the size limit.
            saveToFile(eventObj);
        }
        res.close();
        st.close();
        
        // The end time is taken after all rows are written, so it covers the file writes as well
        // as the query.
        LocalDateTime end = LocalDateTime.now();
        nextSnapshot.setEndTimestamp(Timestamp.valueOf(end));
        
        // On an empty result these fields stay at the SnapshotInfo defaults of -1 and the fixed
        // placeholder timestamp.
        if (firstEventObj != null) {
            nextSnapshot.setFirstEventId(firstEventObj.getId());
            nextSnapshot.setFirstEventTimestamp(firstEventObj.getTimestamp());
            
            nextSnapshot.setLastEventId(eventObj.getId());
            nextSnapshot.setLastEventTimestamp(eventObj.getTimestamp());
        }
        
        // The file pointer sits just past the last written line, so the next run seeks here and
        // overwrites nothing that was archived. These reads need an open stream, which exists only
        // if at least one event was written or a previous file was reopened; otherwise they are skipped.
        if (currentArchiveFileStream != null) {
            nextSnapshot.setLastArchiveFilePath(currentArchiveFilePath.toString());
            nextSnapshot.setLastArchiveFileOffset(currentArchiveFileStream.getFilePointer());
        }
        
        return nextSnapshot;
    }

    /**
     * Deletes snapshot rows whose endTimestamp is 90 days or more before now; it removes rows only
     * and leaves archive files in place. Since the caller runs it after doMaintain has inserted a
     * snapshot stamped with the current time, the newest row, which the next run resumes from,
     * survives.
     */
    public void dropObsoleteSnapshots() throws SQLException, IOException {
        LocalDateTime end = LocalDateTime.now().minusDays(90);
        
        String deleteSnapshotSql = 
                "delete from \"T_Event_Archive_SnapShot\" "
                + "where \"endTimestamp\" <= ?";
        try (PreparedStatement deleteSnapshot = dbConn.prepareStatement(deleteSnapshotSql)) {
            deleteSnapshot.setTimestamp(1, Timestamp.valueOf(end));
            deleteSnapshot.executeUpdate();
        }
    }
    
    private void updateSnapshot(SnapshotInfo currentSnapshot) throws SQLException, IOException {
               
        //first close file for safe
        closeFileStreams();
            
        // The column list and placeholder order must match the setter sequence below, which
        // advances fieldIndex by one per value.
        String insertSnapshotSql = 
                "insert into \"T_Event_Archive_SnapShot\"" +
                "(\"startTimestamp\", \"endTimestamp\", \"firstEventTimestamp\", \"firstEventId\"," +
                "\"lastEventTimestamp\", \"lastEventId\", \"lastArchiveFilePath\", \"lastArchiveFileOffset\")" +
                "values (?,?,?,?,?,?,?,?)";
        try (PreparedStatement insertSnapshot = dbConn.prepareStatement(insertSnapshotSql)) {
            
            int fieldIndex = 1;
            insertSnapshot.setTimestamp(fieldIndex++, currentSnapshot.getStartTimestamp());
            insertSnapshot.setTimestamp(fieldIndex++, currentSnapshot.getEndTimestamp());
            insertSnapshot.setTimestamp(fieldIndex++, currentSnapshot.getFirstEventTimestamp());
            insertSnapshot.setLong(fieldIndex++, currentSnapshot.getFirstEventId());
            insertSnapshot.setTimestamp(fieldIndex++, currentSnapshot.getLastEventTimestamp());
            insertSnapshot.setLong(fieldIndex++, currentSnapshot.getLastEventId());
            // Null when this run neither wrote an event nor reopened a file, because archiveEvents
            // then leaves the path unset.
            insertSnapshot.setString(fieldIndex++, currentSnapshot.getLastArchiveFilePath());
            insertSnapshot.setLong(fieldIndex++, currentSnapshot.getLastArchiveFileOffset());
            insertSnapshot.executeUpdate();    
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("event maintainer create new snapshot, last event Id:")
        .append(currentSnapshot.getLastEventId())
        .append(", archive file:")
        .append(currentSnapshot.getLastArchiveFilePath())
        .append(", offset:")
        .append(currentSnapshot.getLastArchiveFileOffset());        
        AppLogger.debug(sb.toString());
    }
    
    /**
     * Removes the same inclusive range that archiveEvents selected, then calls
     * syncEnvetCompressDataInternal on the same connection before logging.
     */
    private void cleanEventFromDb(Timestamp timestamp) throws SQLException, IOException {
        String deleteEventSql = 
                "delete from \"T_Event\" where \"timestamp\" <= ?";
        try (PreparedStatement deleteEvent = dbConn.prepareStatement(deleteEventSql)) {
            deleteEvent.setTimestamp(1, timestamp);
            deleteEvent.executeUpdate();    
        }
        
        DatabaseAccess.getInstance().syncEnvetCompressDataInternal(dbConn);
        
        StringBuilder sb = new StringBuilder();
        sb.append("event maintainer delete events from db, timestamp:")
          .append(timestamp);
        AppLogger.debug(sb.toString());
    }
    
    /**
     * The size is checked before writing, so a file can pass the limit by up to one line: with a
     * limit of 50 and a file at 49,999,990 bytes, a 200-byte line is still appended (50,000,190
     * bytes) and the next event starts a new file named after its own timestamp.
     */
    private void saveToFile(EventObj eventObj) throws IOException {
        if (currentArchiveFileStream == null){
            openNewArchiveFile(eventObj.getTimestamp());
        } else{
            if (currentArchiveFile.length() >= maxArchieFileLength * 1000 * 1000) { //mb->b
                openNewArchiveFile(eventObj.getTimestamp());
            }
        }
        // getBytes encodes with the platform default charset.
        currentArchiveFileStream.write(eventObj.toCsvLine().getBytes());
    }
    
    /**
     * Mode rw creates the file when absent and keeps existing content; seek(offset) then makes the
     * next write start at offset, overwriting anything stored from there on.
     */
    private void openFileStreams(Path archiveFilePath, long offset, boolean appendHeader) throws IOException {
        // The previous stream is closed before the fields are replaced, so only one stream is held
        // at a time.
        if (currentArchiveFile != null) {
            currentArchiveFileStream.close();
        }

        currentArchiveFilePath = archiveFilePath;
        currentArchiveFile = currentArchiveFilePath.toFile();
        currentArchiveFileStream = new RandomAccessFile(currentArchiveFile, "rw");
        currentArchiveFileStream.seek(offset);
        // Only new or recreated files get the header; a resumed file already begins with one.
        if (appendHeader) {
            currentArchiveFileStream.write(csvFileHeader.getBytes());
        }
    }
    
    /**
     * Called only from updateSnapshot after archiving; a worker that never opened a file skips the
     * close.
     */
    private void closeFileStreams() throws IOException {
        if (currentArchiveFile != null) {
            currentArchiveFileStream.close();
        }
    }
    
    /**
     * Resumes only when the snapshot names a non-blank path whose parent folder equals the
     * configured folder; in every other case no stream is opened here and saveToFile starts a new
     * file.
     */
    private void openCurrentArchiveFile(SnapshotInfo snapshotInfo) throws IOException {
        if (snapshotInfo != null
                && snapshotInfo.getLastArchiveFilePath() != null
                && !snapshotInfo.getLastArchiveFilePath().isBlank()) {
            Path lastArchiveFilePath = Paths.get(snapshotInfo.getLastArchiveFilePath());
            //if user change setting path outside, start from a new file.
            Path archiveFileFolderPath =  Paths.get(archiveFileFolder);
            // Path.equals compares the paths as written, so a relative and an absolute form of the
            // same folder count as different and a new file is started.
            if (lastArchiveFilePath.getParent().equals(archiveFileFolderPath)) {
                boolean appendHeader = false;
                // A missing file is recreated at the same path from offset 0 with a header, rather
                // than seeking into an empty file.
                if (Files.notExists(lastArchiveFilePath)) {
                    snapshotInfo.setLastArchiveFileOffset(0); //start from a new one
                    appendHeader = true;
                    AppLogger.warn("event maintainer dont find the archive file of the latest snapshot, start from a new archive file.");
                }
                openFileStreams(Paths.get(snapshotInfo.getLastArchiveFilePath()), 
                        snapshotInfo.getLastArchiveFileOffset(), appendHeader);
            }
        }
    }

    /**
     * Names the file after the timestamp of the first event it will hold, not after the current
     * time.
     */
    private void openNewArchiveFile(Timestamp beginTime) throws IOException {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(datetimeFormatPattern);
        String fileNameCandidate = archiveFilePrefix + formatter.format(beginTime.toLocalDateTime());
        
        int i = 0;
        Path nextArchiveFilePath = null;
        // Probes candidates until one does not exist: if the base name exists and base_0 exists
        // too, i has reached 1 and base_1 is used.
        while (true) {
            nextArchiveFilePath = Paths.get(archiveFileFolder, fileNameCandidate + ".csv");
            if (Files.exists(nextArchiveFilePath) == false) {
                break;
            }
            fileNameCandidate = archiveFilePrefix + formatter.format(beginTime.toLocalDateTime()) + "_" + i;
            i++;
        }
                
        AppLogger.info("event maintainer create new archive file:" + nextArchiveFilePath);
        // A new file always starts at offset 0 with the header.
        openFileStreams(nextArchiveFilePath, 0, true);
    }
    
    /**
     * Takes the row with the highest snapshotId and copies only the id, last-event fields and file
     * position, so the other fields keep their defaults. With no row it returns an empty
     * SnapshotInfo, never null.
     */
    private SnapshotInfo getLastSnapshotInfo() throws SQLException {
        SnapshotInfo info = new SnapshotInfo();
        String sql = "SELECT * from \"T_Event_Archive_SnapShot\" order by \"snapshotId\" desc limit 1;";
        PreparedStatement st = dbConn.prepareStatement(sql);
        ResultSet res = st.executeQuery();
        
        if (res.next()) {
            info.setSnapshotId(res.getLong("snapshotId"));
            info.setLastEventId(res.getLong("lastEventId"));
            info.setLastEventTimestamp(res.getTimestamp("lastEventTimestamp"));
            info.setLastArchiveFilePath(res.getString("lastArchiveFilePath"));
            info.setLastArchiveFileOffset(res.getLong("lastArchiveFileOffset"));
            AppLogger.debug("event maintainer find the latest snapshot with id:" + info.getSnapshotId());
        } else {
            AppLogger.info("event maintainer dont find the snapshot, start from fresh.");
        }
        res.close();
        st.close();
        
        return info;
    }
    
    /**
     * One T_Event row; toCsvLine writes its fields in the order of csvFileHeader.
     */
    public static class EventObj {
        private long id;
        private int severity;
        private String entityName;
        private String assetTag;
        private String eventType;
        private String description;
        private Timestamp timestamp;
        private long entityId;
        private long notificationId;
        private long customEventId;
        private int currentValue;
        private int condition;
        private int threshold;
        /**
         * The array index is the stored severity code: 0 is Custom, 1 Critical, 2 Error, 3 Warning
         * and 4 Informative.
         */
        private String[] severityString = new String[] {
                EventSeverity.Custom.name(),
                EventSeverity.Critical.name(),
                EventSeverity.Error.name(),
                EventSeverity.Warning.name(),
                EventSeverity.Informative.name()};
        
        /**
         * Debug form: prints the raw severity number and does no CSV escaping, unlike toCsvLine.
         */
        @Override
        public String toString() {
            DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            StringBuilder sb = new StringBuilder();
            sb.append("id:").append(this.id);
            sb.append(",severity:").append(this.severity);
            sb.append(",entityName:").append(this.entityName);
            sb.append(",assetTag:").append(this.assetTag);
            sb.append(",eventType:").append(this.eventType);
            sb.append(",description:").append(this.description);
            sb.append(",timestamp:").append(formatter.format(this.timestamp.toLocalDateTime()));
            sb.append(",entityId:").append(this.entityId);
            sb.append(",notificationId:").append(this.notificationId);
            sb.append(",customEventId:").append(this.customEventId);
            sb.append(",currentValue:").append(this.currentValue);
            sb.append(",condition:").append(this.condition);
            sb.append(",threshold:").append(this.threshold);
            return sb.toString();
        }
        
        /**
         * Codes outside 0..4 hit the array bounds exception and fall back to the number itself, so
         * severity 7 is written as 7.
         */
        private String translateSeverity(int severity) {
            try {
                return severityString[severity];
            } catch (Exception e) {
                return "" + severity;
            }
        }
        
        /**
         * escapeCsv wraps a value in double quotes when it holds a comma, quote or line break and
         * doubles inner quotes, so a description a,b is written as "a,b". The timestamp uses ISO
         * local format with a T between date and time.
         */
        public String toCsvLine() {
            DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
            StringBuilder sb = new StringBuilder();
            sb.append(this.id);
            sb.append(",").append(translateSeverity(this.severity));
            sb.append(",").append(StringEscapeUtils.escapeCsv(this.entityName));
            sb.append(",").append(StringEscapeUtils.escapeCsv(this.assetTag));
            sb.append(",").append(this.eventType);
            sb.append(",").append(StringEscapeUtils.escapeCsv(this.description));
            sb.append(",").append(formatter.format(this.timestamp.toLocalDateTime()));
            sb.append(",").append(this.entityId);
            sb.append(",").append(this.notificationId);
            sb.append(",").append(this.customEventId);
            sb.append(",").append(this.currentValue);
            sb.append(",").append(this.condition);
            sb.append(",").append(this.threshold);
            // Each record ends with a single newline, which leaves the file pointer at the start
            // of the next record; this is the position the snapshot stores as its offset.
            sb.append("\n");
            return sb.toString();
        }
        
        public long getId() {
            return id;
        }
        public void setId(long id) {
            this.id = id;
        }
        public int getSeverity() {
            return severity;
        }
        public void setSeverity(int severity) {
            this.severity = severity;
        }
        public String getEntityName() {
            return entityName;
        }
        public void setEntityName(String entityName) {
            this.entityName = entityName;
        }
        public String getAssetTag() {
            return assetTag;
        }
        public void setAssetTag(String assetTag) {
            this.assetTag = assetTag;
        }
        public String getEventType() {
            return eventType;
        }
        public void setEventType(String eventType) {
            this.eventType = eventType;
        }
        public String getDescription() {
            return description;
        }
        public void setDescription(String description) {
            this.description = description;
        }
        public Timestamp getTimestamp() {
            return timestamp;
        }
        public void setTimestamp(Timestamp timestamp) {
            this.timestamp = timestamp;
        }
        public long getEntityId() {
            return entityId;
        }
        public void setEntityId(long entityId) {
            this.entityId = entityId;
        }
        public long getNotificationId() {
            return notificationId;
        }
        public void setNotificationId(long notificationId) {
            this.notificationId = notificationId;
        }
        public long getCustomEventId() {
            return customEventId;
        }
        public void setCustomEventId(long customEventId) {
            this.customEventId = customEventId;
        }
        public int getCurrentValue() {
            return currentValue;
        }
        public void setCurrentValue(int currentValue) {
            this.currentValue = currentValue;
        }
        public int getCondition() {
            return condition;
        }
        public void setCondition(int condition) {
            this.condition = condition;
        }
        public int getThreshold() {
            return threshold;
        }
        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }
    }
    
    /**
     * The defaults of -1 and the fixed placeholder timestamp are kept when a run reads no events,
     * and are inserted into the snapshot row as they are.
     */
    public static class SnapshotInfo {
        private long snapshotId = -1;
        private Timestamp startTimestamp;
        private Timestamp endTimestamp;
        private Timestamp firstEventTimestamp = Timestamp.valueOf("2000-01-01 01:00:00");
        private long firstEventId = -1;
        private Timestamp lastEventTimestamp = Timestamp.valueOf("2000-01-01 01:00:00");
        private long lastEventId = -1;
        private String  lastArchiveFilePath = null;
        private long lastArchiveFileOffset;
        /**
         * Not read or written by any of the worker's queries.
         */
        private String description;
        
        /**
         * The offset starts at 0, so a snapshot without an archive file records offset 0.
         */
        public SnapshotInfo() {
            setLastArchiveFileOffset(0);
        }
        
        public long getSnapshotId() {
            return snapshotId;
        }
        public void setSnapshotId(long snapshotId) {
            this.snapshotId = snapshotId;
        }
        public Timestamp getStartTimestamp() {
            return startTimestamp;
        }
        public void setStartTimestamp(Timestamp startTimestamp) {
            this.startTimestamp = startTimestamp;
        }
        public Timestamp getEndTimestamp() {
            return endTimestamp;
        }
        public void setEndTimestamp(Timestamp endTimestamp) {
            this.endTimestamp = endTimestamp;
        }
        public Timestamp getFirstEventTimestamp() {
            return firstEventTimestamp;
        }
        public void setFirstEventTimestamp(Timestamp firstEventTimestamp) {
            this.firstEventTimestamp = firstEventTimestamp;
        }
        public long getFirstEventId() {
            return firstEventId;
        }
        public void setFirstEventId(long firstEventId) {
            this.firstEventId = firstEventId;
        }
        public Timestamp getLastEventTimestamp() {
            return lastEventTimestamp;
        }
        public void setLastEventTimestamp(Timestamp lastEventTimestamp) {
            this.lastEventTimestamp = lastEventTimestamp;
        }
        public long getLastEventId() {
            return lastEventId;
        }
        public void setLastEventId(long lastEventId) {
            this.lastEventId = lastEventId;
        }
        public String getLastArchiveFilePath() {
            return lastArchiveFilePath;
        }
        public void setLastArchiveFilePath(String lastArchiveFilePath) {
            this.lastArchiveFilePath = lastArchiveFilePath;
        }
        public String getDescription() {
            return description;
        }
        public void setDescription(String description) {
            this.description = description;
        }
        public long getLastArchiveFileOffset() {
            return lastArchiveFileOffset;
        }
        public void setLastArchiveFileOffset(long lastArchiveFileOffset) {
            this.lastArchiveFileOffset = lastArchiveFileOffset;
        }
    }
}
