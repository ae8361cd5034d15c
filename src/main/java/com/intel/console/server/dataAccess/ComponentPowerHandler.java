/*
 * Collects power readings for an entity's configured components. When both compute and non-compute
 * components report, it also computes an estimated ITUE ratio. An entity whose capability string
 * contains none of the four power or telemetry capabilities gets an empty result. Each setting
 * names a source: "query" reads the latest value of a DCM query type, and "telemetryhub" evaluates
 * a JavaScript expression over the entity's latest telemetry fields. Settings with an unknown
 * source or category, or with no value, are logged and skipped, and lookup failures become null
 * instead of exceptions.
 */
package com.intel.console.server.dataAccess;

import com.intel.console.server.bean.dataAccess.ComponentPower;
import com.intel.console.server.bean.dataAccess.ComponentPowerData;
import com.intel.console.server.configuration.ComponentPowerConfigurationManager;
import com.intel.console.server.configuration.ComponentPowerSetting;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.dcm.api.constants.QueryType;
import com.intel.dcm.api.helpers.RawPtData;
import com.intel.dcm.api.helpers.TelemetryData;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;

import java.util.ArrayList;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

public class ComponentPowerHandler {
	/**
	 * Matches the configured category text case-insensitively; lookup returns null when nothing
	 * matches, and the caller logs and skips that setting.
	 */
	private enum CATEGORY {
		COMPUTE("compute"),
		NONCOMPUTE("non-compute");
		
		private final String text;
		CATEGORY(String text) {
			this.text = text;
		}
		
		public static CATEGORY lookup(String name) {
			for (CATEGORY t: CATEGORY.values()) {
				if (t.text.equalsIgnoreCase(name)) {
					return t;
				}
			}
			return null;
		}
	};
	
	private enum SOURCE {
		QUERY("query"),
		TELEMETRYHUB("telemetryhub");
		
		private final String text;
		SOURCE(String text) {
			this.text = text;
		}
		
		public static SOURCE lookup(String name) {
			for (SOURCE sr: SOURCE.values()) {
				if (sr.text.equalsIgnoreCase(name)) {
					return sr;
				}
			}
			return null;
		}
	}
	
	/**
	 * A plain substring test on the capabilities string: any one of the four descriptions is
	 * enough. A stub failure is logged and counts as not capable.
	 */
	private static boolean checkCapability(int entityId) {
		try {
			String caps = DcmStub.getEntityProperty(entityId, EntityProperty.CAPABILITIES);
			if (caps.contains(NodeCapabilityType.CPU_POWER.getDescription()) ||
				caps.contains(NodeCapabilityType.MEM_POWER.getDescription()) ||
				caps.contains(NodeCapabilityType.MIC_POWER.getDescription()) ||
				caps.contains(NodeCapabilityType.MONITORING_TELEMETRY_CAPABILITY.getDescription())) {
				return true;
			} else {
				AppLogger.debug("Entity does not have capability for component power. " + caps.toString());
				return false;
			}
		} catch (ConsoleStubException e) {
			AppLogger.error("Faile to get entity capability. " + e.toString());
			return false;
		}
	}

	/**
	 * Worked example: compute readings 200 and 50 and a non-compute reading of 30 give sums of 250
	 * and 30, so ITUE = (250 + 30) / 250 = 1.12.
	 */
	public static ComponentPowerData getComponentPowerData(int entityId) throws ConsoleStubException {
		ComponentPowerData compPowerData = new ComponentPowerData();
		if (!checkCapability(entityId)) {
			return compPowerData;
		}
		ComponentPowerSetting[] conf = ComponentPowerConfigurationManager.getComponentPowerConf();
		if ((null != conf) && (conf.length >= 1)) {
			ArrayList<ComponentPower> powerDataList = new ArrayList<ComponentPower>();
			ArrayList<Double> computePowerList = new ArrayList<Double>();
			ArrayList<Double> noncomputePowerList = new ArrayList<Double>();
			
			// Declared outside the loop, but the switch covers both sources and sr is non-null at
			// that point, so each setting that gets that far overwrites it and no earlier value
			// carries over.
			Double powerData = null;
			for (ComponentPowerSetting setting: conf) {
				 String componentName = setting.getName().trim();
				 String category = setting.getCategory().trim();
				 String source = setting.getSource().trim();
				 String value = setting.getValue().trim();
				 
				 SOURCE sr = SOURCE.lookup(source);
				 if (null == sr) {
					 AppLogger.error("Invalid component power source: " + source);
					 continue;
				 }
				 
				 CATEGORY ty = CATEGORY.lookup(category);
				 if (null == ty) {
					 AppLogger.error("Invalid component power category: " + category);
					 continue;
				 }
				 
				 switch(sr) {
				    case QUERY:
				    	powerData = getDataFromDCMQuery(entityId, value);
				    	break;
				    case TELEMETRYHUB:
				    	powerData = getDataFromTelemetryHub(entityId, value);
				    	break;
				 }
				 // A component with no value adds nothing to the list or to either sum.
				 if (null == powerData) {
					 AppLogger.error(String.format("Fail to get component power data: %s %s %s", entityId, source, value));
					 continue;
				 } else {
					 powerDataList.add(new ComponentPower(componentName, category, powerData.doubleValue()));
					 switch(ty) {
					     case COMPUTE:
					    	 computePowerList.add(powerData);
					    	 break;
					     case NONCOMPUTE:
					    	 noncomputePowerList.add(powerData);
					    	 break;
					 }
					 
				 }
			}

			// If no component produced a value, the result has neither power data nor statistics.
			if (!powerDataList.isEmpty()) {
				compPowerData.setPowerDatas(powerDataList.toArray(new ComponentPower[0]));
			} else {
				return compPowerData;
			}
			
			// Statistics need at least one reading in each category. Otherwise the estimated ITUE,
			// the power sums and hasPowerStat keep their defaults.
			if (!computePowerList.isEmpty() && !noncomputePowerList.isEmpty()) {
				double computedPowerSum = computePowerList.stream().mapToDouble(Double::doubleValue).sum();
				double noncomputedPowerSum = noncomputePowerList.stream().mapToDouble(Double::doubleValue).sum();
				
				// A positive compute sum is required because it is the divisor; a zero or negative
				// sum leaves the statistics unset.
				if (computedPowerSum > 0) {
					double itue = (computedPowerSum + noncomputedPowerSum) / computedPowerSum;
					
					compPowerData.setEstimatedITUE(itue);
					compPowerData.setComputedPower(computedPowerSum);
					compPowerData.setNoncomputedPower(noncomputedPowerSum);
					compPowerData.setHasPowerStat(true);
				}
			}
			
			return compPowerData;
		} else {
			AppLogger.error("no configuration is found for component power.");
			return compPowerData;
		}
	}
	
	/**
	 * A new engine for each call starts the script with only this entity's telemetry bound. Each
	 * telemetry description becomes a script variable; for example, fields a=10 and b=5 with the
	 * script "a + b" give 15.0. If a description appears twice, the later value wins.
	 */
	private static Double getDataFromTelemetryHub(int entityId, String script) {
		ScriptEngineManager manager = new ScriptEngineManager();   
		ScriptEngine engine = manager.getEngineByName("JavaScript");
		try {
			TelemetryData[] data = DcmStub.getLatestTelemetry(entityId);
			if ((null == data) || (data.length == 0)) {
				return null;
			}
			for (TelemetryData td:data) {
				String telmetryFieldName = td.getDesc();
				double telmetryData = td.getValue();
				engine.put(telmetryFieldName, telmetryData);
			}
			// A numeric result of any type is returned as a Double; any other result is
			// treated as no value.
			Object caludatedValue = engine.eval(script);
			if (caludatedValue instanceof Number) {
				return ((Number)caludatedValue).doubleValue();
			}
			return null;
		} catch (ConsoleStubException e) {
			AppLogger.error("Fail to get telemetry data: " + e.toString());
			return null;
		} catch (ScriptException e) {
			AppLogger.error(String.format("Fail to calcluate the rule baseed on telemetry data: %s %s", script, e.toString()));
			return null;
		}
	}

	/**
	 * The configured value names a QueryType case-insensitively because it is upper-cased first.
	 * An unknown name raises IllegalArgumentException, which is logged and becomes null.
	 */
	private static Double getDataFromDCMQuery(int entityId, String value) {
		try {
			QueryType queryType = QueryType.valueOf(value.toUpperCase());
			RawPtData ptData = DcmStub.getLatestQueryData(entityId, queryType);
			// -1 marks a query with no data, which is reported as null just like a failure.
			if (ptData.getValue() == -1) {
				return null;
			}
			return new Double(ptData.getValue());
		} catch (IllegalArgumentException e) {
			AppLogger.error("Invalid query type to get component power data: " + value);
			return null;
		} catch(ConsoleStubException e) {
			AppLogger.error("Fail to get query data: " + e.toString());
			return null;
		} catch(Exception e) {
			AppLogger.error("Unhandled exception when get component power data from dcm query: " + e.toString());
			return null;
		}
		
	}
}
