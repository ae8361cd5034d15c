/*
 * Writes a CSV listing of devices to the supplied writer. It emits a header row, then one row per
 * device with name, IP, asset tag (under the Serial Number column), type and model, and then an
 * optional detect-time row after a blank line. The whole text is built in memory, printed once and
 * flushed; the writer stays open for the caller.
 */
package com.intel.console.server.serverComponentFaults;

import com.intel.console.server.bean.dcModel.Device;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;

import java.io.PrintWriter;
import java.util.Date;

public class ExportDuplicateDevice
{

    private Device[] duplicateDevices;
    private Date detectTime;
    private PrintWriter writer;

    public ExportDuplicateDevice(PrintWriter writer, Device[] duplicateDevices, Date detectTime)
    {
        this.duplicateDevices = duplicateDevices;
        this.detectTime = detectTime;
        this.writer = writer;
    }

    public void export()
            throws ConsoleStubException
    {
        StringBuilder sb = new StringBuilder();

        String header = "Name,Address,Serial Number,Device Type,Model";
        sb.append("Name,Address,Serial Number,Device Type,Model\r\n");

        // Text fields pass through getCsvTxt; each row ends with CRLF like the header.
        for (Device device : duplicateDevices) {
            sb.append(ConsoleUtility.getCsvTxt(device.getName()));
            sb.append(',');
            // Every device is expected to carry an IP address object; a null one throws here.
            sb.append(ConsoleUtility.getCsvTxt(device.getIpAddress().getIp()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(device.getAssetTag()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(device.getType()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(device.getModel()));
            sb.append("\r\n");
        }

        // The detect-time row is only written when a time was given, and it uses Date.toString
        // formatting.
        if (detectTime != null) {
            sb.append("\r\n");
            sb.append(ConsoleUtility.getCsvTxt("Detect time"));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(detectTime.toString()));
            sb.append("\r\n");
        }

        String result = sb.toString();
        writer.print(result);
        writer.flush();
    }
}
