package com.intel.console.server.excelimport;

import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.xml.sax.SAXException;

/**
 * This class uses the HSSF event APIs to read the row records of the
 * given <tt>.xls</tt> file and rejects files with more rows than allowed.
 */
public class HSSFEventUserModel implements HSSFListener {

    /**
     * Upper bound on row records counted across all sheets of one workbook; with 0 the first row
     * record already fails.
     */
    private final int maxRow;
    /**
     * Never reset, so reusing one instance for a second file continues the count from the first.
     */
    private int rowCount;

    public HSSFEventUserModel(int maxRow) {
        this.maxRow = maxRow;
        this.rowCount = 0;
    }

    /**
     * This method creates an HSSFRequest object and registers this listener
     * for the row records of the workbook.
     */
    public void processAllSheets(String filepath, String password)
        throws IOException, GeneralSecurityException, OpenXML4JException,
        SAXException, ParserConfigurationException {

        // A null or empty password means the workbook is read without a decryption key.
        boolean encrypted = password != null && !password.isEmpty();

        try {
            POIFSFileSystem fs;
            // Both branches open the file read-only; decryption relies only on the password set
            // before opening.
            if (encrypted) {
                // process the strong encryption file
                Biff8EncryptionKey.setCurrentUserPassword(password);
                fs = new POIFSFileSystem(new File(filepath), true);
            } else {
                // process the plain text file
                fs = new POIFSFileSystem(new File(filepath), true);
            }

            // The file system is handed to try-with-resources so it and the stream close even when
            // the row limit throws mid-parse.
            try (POIFSFileSystem poifs = fs;
                InputStream din = poifs.createDocumentInputStream("Workbook")) {
                HSSFRequest req = new HSSFRequest();
                // 520 is the record id of row records
                req.addListener(this, (short) 520);
                HSSFEventFactory factory = new HSSFEventFactory();
                // An exception from processRecord propagates out of here and stops the parse at
                // the first row over the limit.
                factory.processEvents(req, din);
            }

        } finally {
            // The POI password is thread-local state, so it is cleared here to keep it from
            // applying to later reads on the same thread, including after a failure.
            if (encrypted) {
                Biff8EncryptionKey.setCurrentUserPassword(null);
            }
        }
    }

    /**
     * This method counts the incoming row records and fails once the
     * maximum number of rows is exceeded.
     */
    @Override
    public void processRecord(Record record) {
        // Every row record counts, including header rows and rows on every sheet, not just data
        // rows.
        rowCount++;
        if (rowCount > maxRow) {
            throw new ConsoleNotSupportedException(
                ConsoleResource.getMessage("ERR_IMPORT_EXCEL_TOO_MANY_ROWS"),
                ConsoleErrorCode.ERR_IMPORT_EXCEL_TOO_MANY_ROWS);
        }
    }

}
