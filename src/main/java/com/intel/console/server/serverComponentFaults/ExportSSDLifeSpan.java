/*
 * Exports SSD life-span estimates as CSV to a supplied writer, one row per drive with location,
 * identity and two derived life columns. getTotalLifeDesc and getRemainingLifeDesc turn raw
 * estimates into text, capping any value above the warranty as "<warranty>+", with removeZero
 * trimming the warranty number. Output is built in memory, then printed and flushed without
 * closing the writer.
 */
package com.intel.console.server.serverComponentFaults;

import com.intel.console.server.bean.dcModel.SSDLifeData;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;

import java.io.PrintWriter;
import java.util.Locale;

public class ExportSSDLifeSpan
{

    private SSDLifeData[] datas;
    private PrintWriter writer;

    public ExportSSDLifeSpan(PrintWriter writer, SSDLifeData[] datas)
    {
        this.datas = datas;
        this.writer = writer;
    }

    public void export()
            throws ConsoleStubException
    {
        StringBuilder sb = new StringBuilder();

        String header = "Name,DC,Room,Row,Rack,Serial Number,Model,Capacity,Firmware Version, "
                + "Estimated Life-Span(Years), Estimated Remaining Lifetime(Years)";
        sb.append(header);
        sb.append("\r\n");

        // Capacity and firmware version are appended as they are, while the other text columns go
        // through getCsvTxt.
        for (SSDLifeData data : datas) {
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
            sb.append(data.getFirmwareVersion());
            sb.append(',');
            sb.append(getTotalLifeDesc(data));
            sb.append(',');
            sb.append(getRemainingLifeDesc(data));
            sb.append("\r\n");
        }

        String result = sb.toString();
        writer.print(result);
        writer.flush();
    }

    /**
     * Returns "" for a non-positive estimate, else the estimate at two decimals, capped at the
     * warranty: estimate 7.456 with warranty 5.0 gives "7.46", which is above 5, so "5+".
     */
    private String getTotalLifeDesc(SSDLifeData data)
    {
        double totalEstimation = data.getTotalEstimation();
        if (totalEstimation <= 0)
            return "";

        String ret = String.format(Locale.ROOT, "%.2f", totalEstimation);
        if (Float.parseFloat(ret) > data.getWarranty())
            return removeZero(data.getWarranty()) + "+";
        else
            return ret;
    }

    /**
     * Rounds the estimate and power time to two decimals each, subtracts them, and caps at the
     * warranty. Example: 6.004 and 1.5 give 6.00 - 1.50 = 4.50; with warranty 5 this prints
     * "4.50". Power time above the estimate yields a negative remainder, printed as is.
     */
    private String getRemainingLifeDesc(SSDLifeData data)
    {
        double totalEstimation = data.getTotalEstimation();
        if (totalEstimation <= 0)
            return "";

        String totalLife = String.format(Locale.ROOT, "%.2f", totalEstimation);
        String usedLife = String.format(Locale.ROOT, "%.2f", data.getPowerTime());
        double remainingLife = Float.parseFloat(totalLife) - Float.parseFloat(usedLife);
        if (remainingLife > data.getWarranty())
            return removeZero(data.getWarranty()) + "+";
        else
            return String.format("%.2f", remainingLife);
    }

    /**
     * Strips trailing zeros and then a trailing dot from the double's text, but only when it holds
     * a dot: 10.0 becomes "10" and 10.001 stays "10.001".
     */
    private String removeZero(double data)
    {
        String strData = "" + data;
        if (strData.indexOf(".") > 0) {
            strData = strData.replaceAll("0+?$", "");
            strData = strData.replaceAll("[.]$", "");
        }
        return strData;
    }

    /**
     * Prints removeZero results for sample inputs: 10.001, 10.001, 10, 10 and 5. The null writer
     * and data mean export cannot be called from here.
     */
    public static void main(String argv[]) throws Exception
    {
        ExportSSDLifeSpan test = new ExportSSDLifeSpan(null, null);

        System.out.println(test.removeZero(10.001));
        System.out.println(test.removeZero(10.001));
        System.out.println(test.removeZero(10.000));
        System.out.println(test.removeZero(10f));
        System.out.println(test.removeZero(5.0f));
    }
}
