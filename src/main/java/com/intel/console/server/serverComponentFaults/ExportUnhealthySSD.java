/*
 * Writes unhealthy SSD entries to a supplied writer as CSV, one row per entry with location,
 * identity and one attribute's raw value, value and threshold. The text is built in memory, then
 * printed and flushed once; the caller closes the writer.
 */
package com.intel.console.server.serverComponentFaults;

import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;

import java.io.PrintWriter;

public class ExportUnhealthySSD
{

    private UnhealthySSDData[] datas;
    private PrintWriter writer;

    public ExportUnhealthySSD(PrintWriter writer, UnhealthySSDData[] datas)
    {
        this.datas = datas;
        this.writer = writer;
    }

    public void export()
            throws ConsoleStubException
    {
        StringBuilder sb = new StringBuilder();

        // Column order here must match the append order in the loop below.
        String header = "Name,DC,Room,Row,Rack,Serial Number,Model,Capacity,Firmware Version,Attribute,Raw Value, Value,Threshold";
        sb.append(header);
        sb.append("\r\n");

        // An entry yields one row; capacity, raw value, value and threshold are appended directly,
        // and the text columns go through getCsvTxt.
        for (UnhealthySSDData data : datas) {
            sb.append(ConsoleUtility.getCsvTxt(data.getName()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getDc()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getRoom()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getRow()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getRack()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getSerialNumber()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getModel()));
            sb.append(',');
            sb.append(data.getCapacity());
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getFirmwareVersion()));
            sb.append(',');
            sb.append(ConsoleUtility.getCsvTxt(data.getAttribute()));
            sb.append(',');
            sb.append(data.getRawValue());
            sb.append(',');
            sb.append(data.getValue());
            sb.append(',');
            sb.append(data.getThreshold());
            sb.append("\r\n");
        }

        String result = sb.toString();
        writer.print(result);
        writer.flush();
    }
}
