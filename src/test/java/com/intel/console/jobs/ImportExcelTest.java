/*
 * Drives the console's spreadsheet import end to end through the servlet and REST interfaces, and
 * checks the outcome against the core's entity tree through DcmStub. Test workbooks are built in
 * memory by sheet. They are sent through upload, which waits out the shared upload limit, and then
 * through importExcel, and waitTask polls the task list until the import finishes. rows parses
 * downloaded result and export workbooks into header-keyed maps for comparison. name, children and
 * only read entity names and ids from the core, so assertions can walk datacenter, room, row and
 * rack by name. Each test suffixes its datacenter with System.nanoTime to keep its hierarchy apart
 * in the shared TestConsole.
 */
package com.intel.console.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.intel.console.TestConsole;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.security.SecurityHandler;
import com.intel.console.server.license.LicenseManager;
import com.intel.console.server.infrastructure.ConsoleErrorCode;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.EntityDetailedInfo;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.Property;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;

/** Bulk import of devices and hierarchy from Excel, its task bookkeeping, and the hierarchy export. */
class ImportExcelTest {
    /**
     * Column order for the positional row arrays given to sheet. A shorter array leaves the
     * trailing columns blank, and group rows leave NAME and TYPE null so that only DC down to RACK
     * is filled.
     */
    private static final String[] HEADER = { "NAME", "TYPE", "ADDRESS", "USERNAME", "PASSWORD", "DC", "ROOM", "ROW", "RACK", "GRIDX", "GRIDY" };
    /**
     * Response code that uploadExcel returns while the upload limit holds; both upload and the
     * tenant test's own loop retry on it.
     */
    private static final int RATE_LIMITED = ConsoleErrorCode.ERR_API_RATE_LIMIT_EXCEEDED;

    /**
     * Writes a single-sheet .xlsx with the header in row 0 and each array as the following row,
     * and returns the workbook's bytes. The try-with-resources closes both the workbook and the
     * stream.
     */
    static byte[] sheet(String[] header, String[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet s = wb.createSheet("devices");
            Row h = s.createRow(0);
            for (int i = 0; i < header.length; i++) {
                h.createCell(i).setCellValue(header[i]);
            }
            for (int r = 0; r < rows.length; r++) {
                // Offset by one because row 0 holds the header.
                Row row = s.createRow(r + 1);
                for (int i = 0; i < rows[r].length; i++) {
                    // A null entry creates no cell at all, so the importer sees that column as
                    // blank and rows omits it.
                    if (rows[r][i] != null) {
                        row.createCell(i).setCellValue(rows[r][i]);
                    }
                }
            }
            wb.write(out);
            return out.toByteArray();
        }
    }

    /** The rows of the first sheet, each a map of header name (upper case) to cell text. */
    static List<Map<String, String>> rows(byte[] xlsx) throws Exception {
        List<Map<String, String>> ret = new ArrayList<>();
        // DataFormatter returns each cell's displayed text whatever its cell type, so grid values
        // compare as "2" and "3" rather than as doubles.
        DataFormatter f = new DataFormatter();
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xlsx))) {
            Sheet s = wb.getSheetAt(0);
            Row h = s.getRow(0);
            // getLastRowNum is the zero-based index of the last row, hence the <=. Row 0 is
            // skipped as the header.
            for (int r = 1; r <= s.getLastRowNum(); r++) {
                Map<String, String> m = new TreeMap<>();
                for (Cell c : s.getRow(r)) {
                    String v = f.formatCellValue(c);
                    // Blank cells are not added, so get returns null for them; the tests rely on
                    // this when they join absent columns as "null".
                    if (!v.isEmpty()) {
                        // The header is found by column index and upper-cased, so a "Result"
                        // header is keyed as "RESULT".
                        m.put(f.formatCellValue(h.getCell(c.getColumnIndex())).toUpperCase(), v);
                    }
                }
                ret.add(m);
            }
        }
        return ret;
    }

    /** uploadExcel is limited to one call per 5 s for everyone: wait for the limit as a user would. */
    static JsonNode upload(TestConsole.Session s, String name, byte[] file) throws Exception {
        // Tries at most 11 times with a 1 s sleep between tries, which spans more than one limit
        // window. After the last try it returns the response even if it is still rate limited, so
        // the caller's assertion shows it.
        for (int i = 0; ; i++) {
            JsonNode r = s.upload("DcModelServlet", "uploadExcel", Map.of("filename", name), name, file);
            if (r.path("responseCode").asInt() != RATE_LIMITED || i == 10) {
                return r;
            }
            Thread.sleep(1000);
        }
    }

    /**
     * Runs the three calls in the order the servlet needs. upload yields the server-side saved
     * name, importExcel starts the task under that name with the original name and a note, and
     * waitTask returns the finished task node.
     */
    static JsonNode importFile(TestConsole.Session s, String name, byte[] file) throws Exception {
        JsonNode up = upload(s, name, file);
        assertEquals(0, up.path("responseCode").asInt(), up.toString());
        // The saved name differs from the original. It is the key importExcel takes and the
        // fileName the task list reports.
        String saved = up.path("responseObj").asText();
        JsonNode r = s.call("DcModelServlet", "importExcel", Map.of("filename", saved, "originalname", name, "note", "test"));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        return waitTask(s, saved);
    }

    /** The import task of a saved file, from the general task list, once it has finished. */
    static JsonNode waitTask(TestConsole.Session s, String savedName) throws Exception {
        // 100 polls at 200 ms bound the wait to about 20 s before the AssertionError.
        for (int i = 0; i < 100; i++) {
            for (JsonNode t : s.call("DcModelServlet", "getGeneralTaskList", Map.of("id", -1)).path("responseObj")) {
                // A task counts only when its fileName matches and running is false, so a task
                // that is still in progress keeps the loop polling.
                if (savedName.equals(t.path("fileName").asText()) && !t.path("running").asBoolean()) {
                    return t;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("import task of " + savedName + " did not finish");
    }

    /**
     * POSTs an empty body to the URL a servlet call returned, using the session's own HTTP client,
     * and keeps the raw bytes. Those bytes can be a workbook or error text.
     */
    static HttpResponse<byte[]> download(TestConsole.Session s, String url) throws Exception {
        return s.http.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * getResultFile only returns a download URL; the file itself comes from the second request.
     */
    static byte[] resultFile(TestConsole.Session s, int taskId) throws Exception {
        JsonNode r = s.call("DcModelServlet", "getResultFile", Map.of("id", taskId));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        return download(s, r.path("responseObj").asText()).body();
    }

    /**
     * Scans the entity's properties for NAME and returns null when the entity has none.
     */
    static String name(EntityDetailedInfo e) {
        for (Property p : e.getEntityProperty()) {
            if (p.getName() == EntityProperty.NAME) {
                return p.getValue();
            }
        }
        return null;
    }

    /** The names of the direct children of a type, in the core's tree. */
    static List<String> children(int id, EntityType type) throws Exception {
        // Sorted in natural order so comparisons do not depend on creation order; rows of one
        // import are created side by side.
        List<String> ret = new ArrayList<>();
        for (EntityDetailedInfo e : DcmStub.enumerateEntitiesWithDetails(id, type)) {
            ret.add(name(e));
        }
        ret.sort(null);
        return ret;
    }

    /**
     * Returns the id of the single child of the given type with this name. A second match fails
     * the first assertion and no match fails the second. The tests pass -1 as parent when they
     * look up datacenters.
     */
    static int only(int parent, EntityType type, String name) throws Exception {
        int found = -1;
        for (EntityDetailedInfo e : DcmStub.enumerateEntitiesWithDetails(parent, type)) {
            if (name.equals(name(e))) {
                assertEquals(-1, found, "one " + type + " named " + name);
                found = e.getEntityId();
            }
        }
        assertNotEquals(-1, found, type + " " + name);
        return found;
    }

    /**
     * The sheet has six rows: Rack 1 with grid 2,3, Rack 2, web-1 as an unmanaged server, bmc-5
     * over IPMI, odd-6 with an unknown type, and half-7 with a name but no type. That gives 5
     * requests: 3 succeed (the two group rows and web-1) and 2 fail (bmc-5 and odd-6).
     */
    @Test
    void importBuildsTheHierarchyPlacesDevicesAndReportsEveryRow() throws Exception {
        TestConsole console = TestConsole.get();
        Path data = Files.createTempFile("import", ".json");
        // One-line device description loaded into the core so that the IPMI row's address has a
        // device to find.
        Files.write(data, List.of("{\"address\":\"10.213.130.5\",\"protocol\":\"IPMI\",\"deviceType\":\"Server\",\"model\":\"S2600\","
                + "\"serialNumber\":\"SN13-5\",\"connectorName\":\"com.intel.dcm.plugin.Ipmi20Plugin\",\"nodeCaps\":\"Power monitoring\"}"));
        console.core.load(data);
        TestConsole.Session s = console.admin();
        // The nanoTime suffix keeps this datacenter unique among runs sharing the console.
        String dc = "ImportDC" + System.nanoTime();
        JsonNode task = importFile(s, "hierarchy.xlsx", sheet(HEADER,
                new String[] { null, null, null, null, null, dc, "Room A", "Row 1", "Rack 1", "2", "3" },
                new String[] { null, null, null, null, null, dc, "Room A", "Row 1", "Rack 2" },
                new String[] { "web-1", "Unmanaged server", null, null, null, dc, "Room A", "Row 1", "Rack 1" },
                new String[] { "bmc-5", "IPMI", "10.213.130.5", "root", "secret", dc, "Room A", "Row 1", "Rack 1" },
                new String[] { "odd-6", "Bogus", "10.213.130.6", "root", "secret", dc, "Room A", "Row 1", "Rack 2" },
                new String[] { "half-7", null, null, null, null, dc, "Room A", "Row 1", "Rack 2" }));

        // a row with a name but no type is skipped; the others are counted
        assertEquals(5, task.path("requestCount").asInt(), task.toString());
        assertEquals(3, task.path("successCount").asInt(), task.toString());
        assertEquals(2, task.path("failCount").asInt(), task.toString());
        assertEquals(100, task.path("progress").asInt(), task.toString());
        assertEquals("hierarchy.xlsx", task.path("originalName").asText());

        // Walks down by name, and each level asserts that exactly one such group exists.
        int dcId = only(-1, EntityType.DATACENTER, dc);
        int roomId = only(dcId, EntityType.ROOM, "Room A");
        int rowId = only(roomId, EntityType.ROW, "Row 1");
        assertEquals(List.of("Rack 1", "Rack 2"), children(rowId, EntityType.RACK));
        int rack1 = only(rowId, EntityType.RACK, "Rack 1");
        assertEquals(List.of("web-1"), children(rack1, EntityType.NODE));
        // the IPMI device answered, but the licence refused to place it
        assertEquals(0, DcmStub.findEntities(EntityProperty.BMC_ADDRESS, "10.213.130.5", true).length);

        // Result rows 0 to 4 line up with the first five sheet rows: the two group rows, web-1,
        // bmc-5 and odd-6.
        List<Map<String, String>> result = rows(resultFile(s, task.path("taskId").asInt()));
        assertEquals(List.of("OK", "OK", "OK", "Failed", "Failed"),
                List.of(result.get(0).get("RESULT"), result.get(1).get("RESULT"), result.get(2).get("RESULT"),
                        result.get(3).get("RESULT"), result.get(4).get("RESULT")));
        // bmc-5's error text is the installed licence's status string.
        assertEquals(LicenseManager.getInstalledLicenseInfo().getStatusString(), result.get(3).get("ERROR MESSAGE"));
        // odd-6's error text names its unknown type.
        assertTrue(result.get(4).get("ERROR MESSAGE").contains("Bogus"), result.get(4).toString());
        // credentials do not stay in the stored file
        assertEquals(null, result.get(3).get("PASSWORD"));
        assertEquals(null, result.get(3).get("USERNAME"));

        // the rack position of the sheet lands on the floor plan
        JsonNode racks = s.call("DcModelServlet", "getRoomPosition", Map.of("id", List.of(0, roomId))).path("responseObj").path("racks");
        for (JsonNode r : racks) {
            if (r.path("id").asInt() == rack1) {
                assertEquals(2.0, r.path("x").asDouble());
                assertEquals(3.0, r.path("y").asDouble());
            }
        }

        // the export writes the same hierarchy in the layout the import reads
        JsonNode ex = s.call("DcModelServlet", "exportHierarchy", Map.of("id", dcId, "exportDevice", true));
        assertEquals(0, ex.path("responseCode").asInt(), ex.toString());
        HttpResponse<byte[]> file = download(s, ex.path("responseObj").asText());
        // The attachment name is Hierarchy_ followed by a four-digit, two-digit and two-digit date
        // group and .xlsx.
        assertTrue(file.headers().firstValue("Content-Disposition").orElse("").matches("attachment; filename=Hierarchy_\\d{4}_\\d\\d_\\d\\d\\.xlsx"));
        List<Map<String, String>> exported = rows(file.body());
        List<String> lines = new ArrayList<>();
        for (Map<String, String> r : exported) {
            // Joins the key columns into one string per row, with absent cells as "null". DC is
            // checked apart because every row carries it.
            lines.add(r.get("NAME") + "|" + r.get("TYPE") + "|" + r.get("ROOM") + "|" + r.get("ROW") + "|" + r.get("RACK") + "|"
                    + r.get("GRIDX") + "|" + r.get("GRIDY"));
            assertEquals(dc, r.get("DC"));
        }
        // the rows are imported side by side, so the racks' order (that of their ids) may differ from the file's
        lines.sort(null);
        // Six rows result: one for each group level naming only the levels down to itself
        // (datacenter alone, room, row, Rack 2, Rack 1 with its grid), plus web-1 under Rack 1.
        assertEquals(List.of("null|null|Room A|Row 1|Rack 1|2|3", "null|null|Room A|Row 1|Rack 2|null|null", "null|null|Room A|Row 1|null|null|null",
                "null|null|Room A|null|null|null|null", "null|null|null|null|null|null|null",
                "web-1|Unmanaged server|Room A|Row 1|Rack 1|null|null"), lines);

        // importing the export again finds every group and the device by name: nothing is added twice
        JsonNode again = importFile(s, "again.xlsx", file.body());
        // All six exported rows succeed, and the counts below show that nothing was created a
        // second time.
        assertEquals(6, again.path("successCount").asInt(), again.toString());
        assertEquals(0, again.path("failCount").asInt(), again.toString());
        // Looking the datacenter up again by name through only also proves no duplicate datacenter
        // appeared.
        assertEquals(List.of("Rack 1", "Rack 2"), children(only(only(only(-1, EntityType.DATACENTER, dc), EntityType.ROOM, "Room A"),
                EntityType.ROW, "Row 1"), EntityType.RACK));
        assertEquals(List.of("web-1"), children(rack1, EntityType.NODE));

        // without devices the export has the group rows only
        ex = s.call("DcModelServlet", "exportHierarchy", Map.of("id", rack1, "exportDevice", false));
        exported = rows(download(s, ex.path("responseObj").asText()).body());
        assertEquals(1, exported.size(), exported.toString());
        assertEquals(Map.of("DC", dc, "ROOM", "Room A", "ROW", "Row 1", "RACK", "Rack 1", "GRIDX", "2", "GRIDY", "3", "RACKDIRECTION", "1",
                "RACKCAPACITY", "42", "RACKPOWERCAPACITY", "4000"), exported.get(0));
    }

    /**
     * Encrypts a one-row workbook (a group row with only DC) and imports it with its password. One
     * success shows it was decrypted.
     */
    @Test
    void aPasswordProtectedWorkbookIsImportedAndLeftClosed() throws Exception {
        TestConsole.Session s = TestConsole.get().admin();
        String dc = "ImportLocked" + System.nanoTime();
        POIFSFileSystem fs = new POIFSFileSystem();
        // Agile-mode encryption with the password set before the data stream is opened.
        Encryptor enc = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
        enc.confirmPassword("Pw13");
        // The plain workbook is saved through the encryptor's stream. Closing that stream at the
        // end of the try finishes the encrypted entry before the file system is written out.
        try (OPCPackage pkg = OPCPackage.open(new ByteArrayInputStream(sheet(HEADER, new String[] { null, null, null, null, null, dc })));
                OutputStream os = enc.getDataStream(fs)) {
            pkg.save(os);
        }
        ByteArrayOutputStream locked = new ByteArrayOutputStream();
        // The written POIFS container is the password-protected file that gets uploaded.
        fs.writeFilesystem(locked);
        JsonNode up = upload(s, "locked.xlsx", locked.toByteArray());
        assertEquals(0, up.path("responseCode").asInt(), up.toString());
        String saved = up.path("responseObj").asText();
        // The password travels with the import request, not with the upload.
        JsonNode r = s.call("DcModelServlet", "importExcel", Map.of("filename", saved, "originalname", "locked.xlsx", "password", "Pw13"));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        assertEquals(1, waitTask(s, saved).path("successCount").asInt());
        // the import keeps no file open on the upload
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> String.valueOf(link(fd)).contains(saved)));
        }
    }

    /**
     * Returns null when a descriptor cannot be read as a link, for example if it closed after
     * being listed.
     */
    private static Path link(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The core knows only the first IPMI address, so the second one cannot be identified. With the
     * group row, the first run gives 1 success and 2 failures.
     */
    @Test
    void failedRowsAreRetriedAndFinishedTasksCancelledAndDeleted() throws Exception {
        TestConsole console = TestConsole.get();
        Path data = Files.createTempFile("import", ".json");
        Files.write(data, List.of("{\"address\":\"10.213.131.5\",\"protocol\":\"IPMI\",\"deviceType\":\"Server\",\"model\":\"S2600\","
                + "\"connectorName\":\"com.intel.dcm.plugin.Ipmi20Plugin\",\"nodeCaps\":\"Power monitoring\"}"));
        console.core.load(data);
        TestConsole.Session s = console.admin();
        String dc = "RetryDC" + System.nanoTime();
        JsonNode task = importFile(s, "retry.xlsx", sheet(HEADER,
                new String[] { null, null, null, null, null, dc, "Room", "Row", "Rack" },
                new String[] { "bmc", "IPMI", "10.213.131.5", "root", "pw", dc, "Room", "Row", "Rack" },
                new String[] { "gone", "IPMI", "10.213.131.99", "root", "pw", dc, "Room", "Row", "Rack" }));
        int taskId = task.path("taskId").asInt();
        assertEquals(1, task.path("successCount").asInt(), task.toString());
        assertEquals(2, task.path("failCount").asInt(), task.toString());

        // only the failed rows run again; the successes of the first run are kept
        JsonNode r = s.call("DcModelServlet", "reImportFailedDevices", Map.of("id", taskId));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        JsonNode retried = waitTask(s, task.path("fileName").asText());
        // Only the two failed rows are requested again. The success count stays 1 from the kept
        // group row, and both rows fail again.
        assertEquals(2, retried.path("requestCount").asInt(), retried.toString());
        assertEquals(1, retried.path("successCount").asInt(), retried.toString());
        assertEquals(2, retried.path("failCount").asInt(), retried.toString());
        List<Map<String, String>> result = rows(resultFile(s, taskId));
        assertEquals("OK", result.get(0).get("RESULT"));
        assertEquals("Failed", result.get(1).get("RESULT"));
        // The third row's failure is the device lookup, because the core holds no device at that
        // address.
        assertEquals("Cannot identify the device", result.get(2).get("ERROR MESSAGE"));
        // An unknown task id gives a non-zero response code.
        assertNotEquals(0, s.call("DcModelServlet", "reImportFailedDevices", Map.of("id", 987654)).path("responseCode").asInt());

        // Cancelling a task that has already finished still succeeds, and the list then shows it
        // as cancelled.
        assertEquals(0, s.call("DcModelServlet", "cancelImportTask", Map.of("id", taskId)).path("responseCode").asInt());
        assertTrue(waitTask(s, task.path("fileName").asText()).path("cancelled").asBoolean());

        // the result file, once read, is deleted; deleting the task drops it from the list and its result download
        assertEquals(0, s.call("DcModelServlet", "deleteResultFile", Map.of("name", "x")).path("responseCode").asInt());
        assertFalse(Files.exists(Paths.get(ExcelImporter.directoryName, task.path("fileName").asText())));
        // Deletes the task with this id and type 2; afterwards the list must not contain it.
        r = s.call("DcModelServlet", "deleteGeneralTask", Map.of("id", taskId, "type", 2));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        for (JsonNode t : s.call("DcModelServlet", "getGeneralTaskList", Map.of("id", -1)).path("responseObj")) {
            assertNotEquals(taskId, t.path("taskId").asInt());
        }
        // A result URL is still issued, but downloading it returns error text carrying the
        // expected code.
        String url = s.call("DcModelServlet", "getResultFile", Map.of("id", taskId)).path("responseObj").asText();
        String denied = new String(download(s, url).body());
        assertTrue(denied.contains("-1895890943"), denied);
    }

    /**
     * Each refusal is checked by its response code or by the generic error message.
     */
    @Test
    void uploadsAndImportsRefuseWhatTheyCannotRead() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session s = console.admin();
        // not a workbook
        JsonNode r = upload(s, "notes.txt", "hello".getBytes());
        assertEquals(ConsoleErrorCode.ERR_CFG_IO_CONFIG_FILE, r.path("responseCode").asInt(), r.toString());
        // the limit of one upload in 5 s
        r = s.upload("DcModelServlet", "uploadExcel", Map.of("filename", "notes.txt"), "notes.txt", "hello".getBytes());
        assertEquals(RATE_LIMITED, r.path("responseCode").asInt(), r.toString());
        // a workbook under another extension
        byte[] headless = sheet(new String[] { "DC", "ROOM" }, new String[] { "x", "y" });
        r = upload(s, "sheet.csv", headless);
        assertEquals(ConsoleErrorCode.ERR_INVALID_OPERATION, r.path("responseCode").asInt(), r.toString());

        // a sheet without the NAME and TYPE header is not importable, and the upload is dropped
        r = upload(s, "headless.xlsx", headless);
        String saved = r.path("responseObj").asText();
        assertTrue(Files.exists(Paths.get(ExcelImporter.directoryName, saved)));
        r = s.call("DcModelServlet", "importExcel", Map.of("filename", saved, "originalname", "headless.xlsx"));
        assertEquals(ConsoleErrorCode.ERR_CFG_INVALID_CONFIG_FILE, r.path("responseCode").asInt(), r.toString());
        assertFalse(Files.exists(Paths.get(ExcelImporter.directoryName, saved)));

        // names outside the upload folder are refused
        r = s.call("DcModelServlet", "importExcel", Map.of("filename", "../conf/console.config.xml", "originalname", "x.xlsx"));
        assertEquals("request data is empty or in invalid format", r.path("errorObj").path("errorMessage").asText(), r.toString());
        // Task id 0 is refused with the same message.
        r = s.call("DcModelServlet", "getResultFile", Map.of("id", 0));
        assertEquals("request data is empty or in invalid format", r.path("errorObj").path("errorMessage").asText(), r.toString());

        // deleteResultFile removes the latest upload of the session, and needs one
        r = console.admin().call("DcModelServlet", "deleteResultFile", Map.of("name", "x"));
        assertEquals("request data is empty or in invalid format", r.path("errorObj").path("errorMessage").asText(), r.toString());
    }

    /**
     * Three devices go in one request. The two unmanaged ones are placed under rack K, and the
     * IPMI one has an address the core does not know, so it fails.
     */
    @Test
    void restBatchAddTasksImportDevicesAndReportTheirResults() throws Exception {
        TestConsole console = TestConsole.get();
        MockMvc rest = console.rest();
        String auth = console.adminAuthorization();
        String dc = "BatchDC" + System.nanoTime();
        String body = "{\"devices\":[{\"name\":\"b-1\",\"protocol\":\"Unmanaged server\",\"dc\":\"" + dc + "\",\"room\":\"R\",\"row\":\"W\",\"rack\":\"K\"},"
                + "{\"name\":\"b-2\",\"protocol\":\"Unmanaged server\",\"dc\":\"" + dc + "\",\"room\":\"R\",\"row\":\"W\",\"rack\":\"K\"},"
                + "{\"name\":\"b-3\",\"protocol\":\"IPMI\",\"address\":\"10.213.132.1\",\"dc\":\"" + dc + "\",\"room\":\"R\",\"row\":\"W\",\"rack\":\"K\"}]}";
        MockHttpServletResponse r = rest.perform(post("/batchAddTasks").header("Authorization", auth).contentType("application/json").content(body))
                .andReturn().getResponse();
        // 201 Created, and the first link's href repeats the Location header.
        assertEquals(201, r.getStatus(), r.getContentAsString());
        JsonNode created = TestConsole.JSON.readTree(r.getContentAsString());
        int taskId = created.path("taskId").asInt();
        assertEquals(r.getHeader("Location"), created.path("links").path(0).path("href").asText());

        JsonNode got = null;
        // Polls up to 100 times at 200 ms until progress reaches 100. If it never does, the
        // assertion after the loop reports the last body.
        for (int i = 0; i < 100; i++) {
            got = TestConsole.JSON.readTree(rest.perform(get("/batchAddTasks/" + taskId).header("Authorization", auth)).andReturn()
                    .getResponse().getContentAsString());
            if (got.path("progress").asInt() == 100) {
                break;
            }
            Thread.sleep(200);
        }
        assertEquals(100, got.path("progress").asInt(), got.toString());
        JsonNode results = got.path("results");
        assertEquals(3, results.size(), got.toString());
        // Walks the four levels by name to the rack the requests named.
        int rack = only(only(only(only(-1, EntityType.DATACENTER, dc), EntityType.ROOM, "R"), EntityType.ROW, "W"), EntityType.RACK, "K");
        assertEquals(List.of("b-1", "b-2"), children(rack, EntityType.NODE));
        // The results keep request order. Each success carries the id of the created device, whose
        // name and physical parent are checked.
        for (int i = 0; i < 2; i++) {
            JsonNode d = results.get(i);
            assertEquals("b-" + (i + 1) + "|OK", d.path("name").asText() + "|" + d.path("result").asText());
            // the id of the device the row added
            assertEquals("b-" + (i + 1), DcmStub.getEntityProperty(d.path("deviceId").asInt(), EntityProperty.NAME));
            assertEquals(rack, DcmStub.getPhysicalParent(d.path("deviceId").asInt()));
        }
        assertEquals("b-3|Failed|Cannot identify the device", results.get(2).path("name").asText() + "|" + results.get(2).path("result").asText()
                + "|" + results.get(2).path("failedMsg").asText());

        // listed under /batchAddTasks, but not among the general tasks of the UI
        String list = rest.perform(get("/batchAddTasks").header("Authorization", auth)).andReturn().getResponse().getContentAsString();
        // The trailing comma stops task 12 from matching inside 123.
        assertTrue(list.contains("\"taskId\":" + taskId + ","), list);
        for (JsonNode t : console.admin().call("DcModelServlet", "getGeneralTaskList", Map.of("id", -1)).path("responseObj")) {
            assertNotEquals(taskId, t.path("taskId").asInt());
        }

        // control: only STOP
        r = rest.perform(post("/batchAddTasks/" + taskId + "/control").header("Authorization", auth).contentType("application/json")
                .content("{\"controlAction\":\"pause\"}")).andReturn().getResponse();
        assertEquals("INVALID_CONTROL_ACTION", TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText());
        // " stop " is accepted with padding and in lower case; the task is then marked cancelled
        // in the importer.
        r = rest.perform(post("/batchAddTasks/" + taskId + "/control").header("Authorization", auth).contentType("application/json")
                .content("{\"controlAction\":\" stop \"}")).andReturn().getResponse();
        assertEquals(202, r.getStatus(), r.getContentAsString());
        assertTrue(ExcelImporter.getInstance().getImportTask(taskId).isCancelled());

        // bad input
        r = rest.perform(post("/batchAddTasks").header("Authorization", auth).contentType("application/json")
                .content("{\"devices\":[{\"name\":\"x\",\"protocol\":\"TELNET\"}]}")).andReturn().getResponse();
        assertEquals("INVALID_PROTOCOL", TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText());
        r = rest.perform(post("/batchAddTasks").header("Authorization", auth).contentType("application/json")
                .content("{\"devices\":[{\"name\":\" \",\"protocol\":\"Unmanaged server\"}]}")).andReturn().getResponse();
        assertEquals("INVALID_NAME", TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText());

        // After a 204 delete, both a read and a second delete report the target as missing.
        r = rest.perform(delete("/batchAddTasks/" + taskId).header("Authorization", auth)).andReturn().getResponse();
        assertEquals(204, r.getStatus(), r.getContentAsString());
        r = rest.perform(get("/batchAddTasks/" + taskId).header("Authorization", auth)).andReturn().getResponse();
        assertEquals("TARGET_NOT_EXISTED", TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText());
        r = rest.perform(delete("/batchAddTasks/" + taskId).header("Authorization", auth)).andReturn().getResponse();
        assertEquals("TARGET_NOT_EXISTED", TestConsole.JSON.readTree(r.getContentAsString()).path("errorCode").asText());
    }

    /**
     * Creates a tenant with a device limit of 1 and imports two devices and a group row as that
     * tenant.
     */
    @Test
    void tenantImportsAreTheTenantsOwnAndKeepToItsDeviceLimit() throws Exception {
        TestConsole console = TestConsole.get();
        TestConsole.Session admin = console.admin();
        String tenantName = "imp-tenant" + System.nanoTime();
        String password = "Tn#" + tenantName;
        SecurityHandler sh = SecurityHandler.getInstance();
        // The password is sent as the SHA-256 digest of its SHA-1 digest, computed with the
        // console's SecurityHandler.
        JsonNode r = admin.call("SettingServlet", "createUser", Map.of("name", tenantName, "type", 4, "accountType", 0, "desc", "tenant",
                "deviceNumberLimit", 1, "pwd", sh.digest("SHA-256", sh.digest("SHA-1", password))));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
        TestConsole.Session tenant = console.session();
        tenant.login(tenantName, password);
        String t = "TenantDcModelServlet";
        // Row 3 has only DC set. Its result below is a failure for a null type.
        byte[] file = sheet(HEADER, new String[] { "t-web-1", "Unmanaged server" }, new String[] { "t-web-2", "Unmanaged server" },
                new String[] { null, null, null, null, null, "TenantDC" });

        // device management is off for tenants until the administrator turns it on
        r = tenant.upload(t, "uploadExcel", Map.of("filename", "tenant.xlsx"), "tenant.xlsx", file);
        assertEquals("You do not have the privilege to perform this operation.", r.path("errorObj").path("errorMessage").asText(), r.toString());
        setTenantDeviceMgmt(admin, "1");
        try {
            // The same bounded retry as upload: at most 11 tries, 1 s apart.
            for (int i = 0; (r = tenant.upload(t, "uploadExcel", Map.of("filename", "tenant.xlsx"), "tenant.xlsx", file)).path("responseCode")
                    .asInt() == RATE_LIMITED && i < 10; i++) {
                Thread.sleep(1000);
            }
            String saved = r.path("responseObj").asText();
            r = tenant.call(t, "importExcel", Map.of("filename", saved, "originalname", "tenant.xlsx"));
            assertEquals(0, r.path("responseCode").asInt(), r.toString());
            JsonNode task = null;
            // The tenant's list is refetched until its first entry exists and has stopped running.
            for (int i = 0; i < 100 && (task == null || task.path("running").asBoolean()); i++) {
                Thread.sleep(200);
                task = tenant.call(t, "getGeneralTaskList", null).path("responseObj").path(0);
            }
            int taskId = task.path("taskId").asInt();
            // Of the three rows, one device succeeds; the other device and the group row fail.
            assertEquals(saved + " 1 2", task.path("fileName").asText() + " " + task.path("successCount").asInt() + " " + task.path("failCount").asInt());
            // the administrator's list holds the administrator's imports only (and discovery tasks, which are numbered apart)
            for (JsonNode x : admin.call("DcModelServlet", "getGeneralTaskList", Map.of("id", -1)).path("responseObj")) {
                // Compares type and id together, since a discovery task may share an id with this
                // task.
                assertNotEquals(task.path("taskType").asInt() + ":" + taskId, x.path("taskType").asInt() + ":" + x.path("taskId").asInt());
            }
            // the rows run side by side: whichever comes first takes the tenant's one device
            int[] one = DcmStub.findEntities(EntityProperty.NAME, "t-web-1", true);
            int[] two = DcmStub.findEntities(EntityProperty.NAME, "t-web-2", true);
            assertEquals(1, one.length + two.length);
            int device = one.length == 1 ? one[0] : two[0];
            // The placed device's customized info carries the tenant's user id, found through
            // getUsers.
            assertTrue(DcmStub.getEntityProperty(device, EntityProperty.CUSTOMIZED_INFO).contains(String.valueOf(tenantId(admin, tenantName))));

            r = tenant.call(t, "getResultFile", Map.of("id", taskId));
            List<Map<String, String>> result = rows(download(tenant, r.path("responseObj").asText()).body());
            // The OK result goes to whichever device was created.
            assertEquals(one.length == 1 ? "OK|Failed|Failed" : "Failed|OK|Failed",
                    result.get(0).get("RESULT") + "|" + result.get(1).get("RESULT") + "|" + result.get(2).get("RESULT"));
            assertEquals("The field \"type\" is null", result.get(2).get("ERROR MESSAGE"));

            assertEquals(0, tenant.call(t, "reImportFailedDevices", Map.of("id", taskId)).path("responseCode").asInt());
            // Waits for requestCount to turn 2 as well as running to clear. The finished first run
            // would otherwise end the wait at once.
            for (int i = 0; i < 100 && (task.path("requestCount").asInt() != 2 || task.path("running").asBoolean()); i++) {
                Thread.sleep(200);
                task = tenant.call(t, "getGeneralTaskList", null).path("responseObj").path(0);
            }
            // The retry keeps the limit: still only one of the two devices exists.
            assertEquals("2 1 2", task.path("requestCount").asInt() + " " + task.path("successCount").asInt() + " " + task.path("failCount").asInt());
            assertEquals(1, DcmStub.findEntities(EntityProperty.NAME, "t-web-1", true).length + DcmStub.findEntities(EntityProperty.NAME, "t-web-2", true).length);

            // another user's task is not the tenant's to read or cancel
            JsonNode adminTask = importFile(admin, "admin.xlsx", sheet(HEADER, new String[] { null, null, null, null, null, "AdminDC" + System.nanoTime() }));
            assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, tenant.call(t, "getResultFile", Map.of("id", adminTask.path("taskId").asInt())).path("responseCode").asInt());
            assertEquals(ConsoleErrorCode.ERR_INSUFFICIENT_PRIVILEGE, tenant.call(t, "cancelImportTask", Map.of("id", adminTask.path("taskId").asInt())).path("responseCode").asInt());
            assertEquals(0, tenant.call(t, "cancelImportTask", Map.of("id", taskId)).path("responseCode").asInt());

            // Removes the tenant's latest upload, which is the saved file.
            assertEquals(0, tenant.call(t, "deleteResultFile", Map.of("name", "x")).path("responseCode").asInt());
            assertFalse(Files.exists(Paths.get(ExcelImporter.directoryName, saved)));
            assertEquals(0, tenant.call(t, "deleteGeneralTask", Map.of("id", taskId, "type", 2)).path("responseCode").asInt());
            assertEquals(0, tenant.call(t, "getGeneralTaskList", null).path("responseObj").size());
        } finally {
            // Turns tenant device management off again even when an assertion fails.
            setTenantDeviceMgmt(admin, "0");
        }
    }

    /**
     * Sets tenant_device_mgmt to the given value through setConfigurations and asserts success.
     */
    static void setTenantDeviceMgmt(TestConsole.Session admin, String value) throws Exception {
        JsonNode r = admin.call("SettingServlet", "setConfigurations", Map.of("datas", List.of(Map.of("name", "tenant_device_mgmt", "value", value))));
        assertEquals(0, r.path("responseCode").asInt(), r.toString());
    }

    /**
     * Scans the user list for the name and returns its id, or fails when no user has that name.
     */
    static int tenantId(TestConsole.Session admin, String name) throws Exception {
        for (JsonNode user : admin.call("SettingServlet", "getUsers", null).path("responseObj")) {
            if (name.equals(user.path("name").asText())) {
                return user.path("id").asInt();
            }
        }
        throw new AssertionError("no user " + name);
    }
}
