/*
 * Writes a side-by-side CSV comparison of energy and sustainability figures for several entities
 * to a PrintWriter. export first writes a header row with one column per EntityEngeryData,
 * labelled with the entity name and its time range. It then asks getTableData for 18 metric rows,
 * each holding a label followed by one formatted cell per entity in the same order as the header.
 * The get*Value helpers turn each raw long into text, using "N/A" for negative values. All lines
 * end with CRLF.
 */
package com.intel.console.server.sustainability.compare;

import com.intel.console.server.bean.dataAccess.EntityEngeryData;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.ConsoleUtility;

import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ExportEntityComparisonData{



	private PrintWriter writer;
	/**
	 * Each element becomes one column, in array order, in both the header and every metric row.
	 */
	private EntityEngeryData[] datas;
	private static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ssZ";
	private static final String VALUE_FORMAT = "0.000";

	/**
	 * Used only for custom "~" ranges in the header; it formats with the JVM default time zone and
	 * includes the numeric offset.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);

	DecimalFormat valueFormat = new DecimalFormat(VALUE_FORMAT);

	public ExportEntityComparisonData(PrintWriter writer,
			EntityEngeryData[] datas) {
		this.writer = writer;
		this.datas = datas;
	}

	public void export() throws ConsoleStubException{

		// With nothing to compare, a single "No Record!" line is written instead of a table.
		if(datas == null || datas.length == 0){
			writer.print("No Record!\r\n");
			writer.flush();
			return;
		}

		StringBuilder sbHead = new StringBuilder(256);
		// The first header cell sits above the metric labels, so each data row and the header have
		// 1 + datas.length columns.
		sbHead.append(" ,");
		for(int i = 0; i < datas.length; i ++){
			StringBuilder sbOne = new StringBuilder(256);
			String timeRange = datas[i].getTimeRange();

			sbOne.append(datas[i].getEntityName() + " ");

			// Preset ranges get a fixed phrase; a range containing "~" shows its begin~end dates,
			// with a blank for a null end; any other value leaves only the entity name.
			if(timeRange.equalsIgnoreCase("1hour")){
				sbOne.append("In the Hour");
			}else if(timeRange.equalsIgnoreCase("1day")){
				sbOne.append("In the Day");
			}else if(timeRange.equalsIgnoreCase("1week")){
				sbOne.append("In the Week");
			}else if(timeRange.equalsIgnoreCase("1month")){
				sbOne.append("In the Month");
			}else if(timeRange.contains("~")){
				sbOne.append(datas[i].getBegin() == null ? "" : timeFormat.format(datas[i].getBegin()));
				sbOne.append('~');
				sbOne.append(datas[i].getEnd() == null ? "" : timeFormat.format(datas[i].getEnd()));
			}


			// Each header cell passes through getCsvTxt, as the data cells do, so names containing
			// separators stay in one column.
			sbHead.append(ConsoleUtility.getCsvTxt(sbOne.toString()));

			if( i < datas.length - 1){
				sbHead.append(',');
			}

		}
		writer.print(sbHead.toString() + "\r\n");

		ArrayList<ArrayList<String>> tableData = getTableData();

		for(ArrayList<String> row : tableData){
			StringBuilder sb = new StringBuilder();
			for( int i = 0; i< row.size(); i++){
				String col = row.get(i);

				sb.append(ConsoleUtility.getCsvTxt(col));
				if(i < row.size() -1){
					sb.append(',');
				}
			}
			sb.append("\r\n");
			writer.print(sb.toString());
		}

		writer.flush();
	}




	/**
	 * Row positions are fixed by the order of the createRow calls; the get(0)…get(17) indexes in
	 * the loop below must follow the same order.
	 */
	private ArrayList<ArrayList<String>> getTableData(){
		ArrayList<ArrayList<String>> tableData = new ArrayList<ArrayList<String>>();
		if(datas == null || datas.length == 0)
			return tableData;
		tableData.add(createRow("Compute Node #"));
		tableData.add(createRow("Processor #"));
		tableData.add(createRow("Chassis #"));
		tableData.add(createRow("Network Device #"));
		tableData.add(createRow("Storage Device #"));
		tableData.add(createRow("UPS #"));
		tableData.add(createRow("PDU #"));
		tableData.add(createRow("CDU #"));
		tableData.add(createRow("Average Device Utilization"));
		tableData.add(createRow("Average Device Temperature"));
		tableData.add(createRow("IT Energy Efficiency"));
		tableData.add(createRow("IT Carbon Efficiency"));
		tableData.add(createRow("Total IT Energy Consumption"));
		tableData.add(createRow("Total Energy Consumption"));
		tableData.add(createRow("Renewable Energy Percentage"));
		tableData.add(createRow("Total Carbon Emission"));
		tableData.add(createRow("Power Usage Efficiency"));
		tableData.add(createRow("Carbon Usage Efficiency"));
		
		// One pass per entity appends exactly one cell to every row, keeping the columns aligned
		// with the header.
		for(int i = 0;  i < datas.length; i++){

			tableData.get(0).add(getCountValue(datas[i].getServerCount()));
			tableData.get(1).add(getCountValue(datas[i].getProcessorCount()));
			tableData.get(2).add(getCountValue(datas[i].getChassisCount()));
			tableData.get(3).add(getCountValue(datas[i].getNetworkDeviceCount()));
			tableData.get(4).add(getCountValue(datas[i].getStorgaeDeivceCount()));
			tableData.get(5).add(getCountValue(datas[i].getUpsCount()));
			tableData.get(6).add(getCountValue(datas[i].getPduCount()));
			tableData.get(7).add(getCountValue(datas[i].getCduCount()));
			tableData.get(8).add(getFloatValue(datas[i].getDeviceAvgUtilization(), "%"));
			tableData.get(9).add(getTemperatureValue(datas[i].getDeviceAvgTemperature()));
			tableData.get(10).add(getEfficiencyValue(datas[i].getItEnergyEfficiency()));
			tableData.get(11).add(getEfficiencyValue(datas[i].getItCarbonEfficiency()));
			tableData.get(12).add(getEnergyValue(datas[i].getTotalItEnergy()));
			tableData.get(13).add(getEnergyValue(datas[i].getTotalEnergy()));
			tableData.get(14).add(getFloatValue(datas[i].getRenewableEnergyPercentage(), "%"));
			tableData.get(15).add(getCarbonEmissionValue(datas[i].getTotalCarbonEmission()));
			tableData.get(16).add(getEffectivenessValue(datas[i].getPowerUsageEffectiveness()));
			tableData.get(17).add(getEffectivenessValue(datas[i].getCarbonUsageEffectiveness()));
		}
		return tableData;
	}


	/**
	 * A negative count is treated as missing and shown as "N/A", as in every other formatter here.
	 */
	private String getCountValue(long value){
		if(value < 0)
			return "N/A";

		return value + "";
	}


	private String getCarbonEmissionValue(long value){
		if(value < 0)
			return "N/A";

		return DataAccessUtil.getWeightFromGWithUnit(value, false, false);
	}

	private String getEnergyValue(long value){
		if(value < 0)
			return "N/A";

		// The suffix "h" is appended to whatever power string getPowerFromWWithUnit returns.
		return DataAccessUtil.getPowerFromWWithUnit(value, null) + "h";
	}

	/**
	 * Raw values are stored multiplied by 100000; for example, 150000 becomes 1.5 and prints as
	 * 1.50. Rounding works on the binary double, so a value that looks like an exact half may
	 * round either way.
	 */
	private String getEffectivenessValue(long value){
		if(value < 0)
			return "N/A";
		BigDecimal bd=new BigDecimal(1.0 * value/100000);
		bd=bd.setScale(2,RoundingMode.HALF_UP);//表示保留2位小数，采取四舍五入方式
		return bd.toString();

	}

	/**
	 * Raw values are multiplied by 1000 and shown as percentages; for example, 12346 gives 12.346,
	 * which prints as 12.35%.
	 */
	private String getEfficiencyValue(long value){
		if(value < 0)
			return "N/A";
		BigDecimal bd=new BigDecimal(1.0 * value/1000);
		bd=bd.setScale(2,RoundingMode.HALF_UP);//表示保留2位小数，采取四舍五入方式
		return bd.toString()+"%";
	}

	private String getTemperatureValue(long value){
		if(value < 0)
			return "N/A";

		return DataAccessUtil.getThermalByUnit(value, true);
	}

	/**
	 * Uses the same factor of 1000 and two-decimal rounding as getEfficiencyValue, with a
	 * caller-chosen suffix such as "%".
	 */
	private String getFloatValue(long value, String unit){
		if(value < 0)
			return "N/A";
		BigDecimal bd=new BigDecimal(1.0 * value/1000);
		bd=bd.setScale(2,RoundingMode.HALF_UP);//表示保留2位小数，采取四舍五入方式
		return bd.toString()+unit;
	}



	/**
	 * Starts a row with its label cell; getTableData then appends one value per entity.
	 */
	private ArrayList<String> createRow(String key){
		ArrayList<String> rowData = new ArrayList<String>();
		rowData.add(key);
		return rowData;
	}

}
