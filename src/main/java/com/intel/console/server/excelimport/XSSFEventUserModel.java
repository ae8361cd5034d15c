/*
 * Checks that an .xlsx workbook, which may be password-encrypted, stays within a row limit by
 * streaming each worksheet's XML through a SAX parser instead of loading the workbook into memory.
 * processAllSheets opens the file, decrypting it first when a password is given, and passes the
 * package to XSSFReader. It then feeds every sheet to one parser built by fetchSheetParser. That
 * parser holds a single SheetHandler whose row counter is never reset between sheets, so the limit
 * applies to the total across all sheets. Parsing stops with a runtime exception once the count
 * passes maxRows; no cell data is extracted.
 */
package com.intel.console.server.excelimport;

import com.intel.console.server.exception.ConsoleNotSupportedException;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.infrastructure.ConsoleErrorCode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class XSSFEventUserModel {

    public void processAllSheets(String filepath,String password,int maxRows) throws IOException, OpenXML4JException, SAXException, ParserConfigurationException, GeneralSecurityException {

        InputStream tempIs=null;
        POIFSFileSystem fs = null;
        // A null or empty password means the file is read as a plain package; otherwise it is
        // opened read-only as an OLE2 container that holds the encrypted package.
        if(password != null && !password.isEmpty()) {
        fs = new POIFSFileSystem(new File(filepath), true);
        try {
        EncryptionInfo info = new EncryptionInfo(fs);
        Decryptor decryptor = info.getDecryptor();
        decryptor.verifyPassword(password);
        // The decryptor's stream yields the decrypted package bytes, and the code below parses
        // them exactly as it would a plain file.
        tempIs = decryptor.getDataStream(fs);
        } catch (Throwable e) {
            fs.close();
            throw e;
        }
        }else{
                tempIs = new FileInputStream(filepath);
        }


        // The try-with-resources closes the plain or decrypted stream first; the finally then
        // closes the filesystem, which exists only in the encrypted case.
        try (InputStream is = tempIs) {
            OPCPackage pkg = OPCPackage.open(is);
            XSSFReader r = new XSSFReader(pkg);
            // Only one parser is built, so the same row counter carries on from sheet to sheet.
            XMLReader parser = fetchSheetParser(maxRows);

            Iterator<InputStream> sheets = r.getSheetsData();
            while (sheets.hasNext()) {
                // Each sheet stream is closed as soon as its parse ends, even if the row limit
                // exception is thrown mid-sheet.
                try (InputStream sheet = sheets.next()) {
                    InputSource sheetSource = new InputSource(sheet);
                    parser.parse(sheetSource);
                }
            }
        } finally {
            if (fs != null) {
                fs.close();
            }
        }
    }

    /**
     * Each call makes a new SheetHandler whose counter starts at 0, so a reused parser keeps
     * counting while a new one starts over.
     */
    public XMLReader fetchSheetParser(int maxRows) throws SAXException, ParserConfigurationException {
        XMLReader parser = XMLHelper.newXMLReader();
        ContentHandler handler = new SheetHandler(maxRows);
        parser.setContentHandler(handler);
        return parser;
    }

    /**
     * Counts row start tags. With maxRow 3, the fourth row raises ConsoleNotSupportedException,
     * which ends the SAX parse and leaves processAllSheets; maxRow 0 rejects the first row.
     */
    private static class SheetHandler extends DefaultHandler {

        final int maxRow;
        int rowCount;
        private SheetHandler(int maxRow ) {
            this.maxRow = maxRow;
            rowCount = 0;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) {
            // The test uses the qualified name, so it matches only an unprefixed row tag.
            if (name.equals("row")) {
                rowCount++;
                if(rowCount>maxRow){
                    throw new ConsoleNotSupportedException(ConsoleResource.getMessage("ERR_IMPORT_EXCEL_TOO_MANY_ROWS"),
                            ConsoleErrorCode.ERR_IMPORT_EXCEL_TOO_MANY_ROWS);
                }
            }
        }
    }
}
