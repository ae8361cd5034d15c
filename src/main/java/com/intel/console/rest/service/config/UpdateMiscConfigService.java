/*
 * Applies one named console setting from a REST request after checking its name and value. update
 * first calls validUpdate, then picks one of three storage paths by name. The carbon emission
 * factor config goes through SustainabilityHandler. The CEF thresholds and renewable energy ratios
 * are read, changed and written back inside one shared RenewableEnergySetting. All other names are
 * turned into a text value and saved as a database configuration row, which is then passed to
 * EventListener. Every path logs the user, the new value and the old value before it writes, and
 * some paths write a normalised value back into the request object.
 */
package com.intel.console.rest.service.config;

import com.intel.console.rest.Infrastructure.AAInterceptor;
import com.intel.console.rest.Infrastructure.ErrorCode;
import com.intel.console.rest.Infrastructure.RestConst;
import com.intel.console.rest.Infrastructure.RestException;
import com.intel.console.rest.model.MiscConfigInfo;
import com.intel.console.server.bean.PropertyBean;
import com.intel.console.server.bean.setting.CarbonEmissionFactorConfig;
import com.intel.console.server.dataAccess.DataAccessUtil;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.EventListener;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleInternalException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.ActionLogger;
import com.intel.console.server.sustainability.SustainabilityHandler;
import com.intel.dcm.api.helpers.RenewableEnergySetting;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

@Service
public class UpdateMiscConfigService {

    public void update(MiscConfigInfo miscInfo) {
        // Validation must run first: no branch below repeats the name check, and each branch
        // relies on the value checks made there for its name, so a rejected request is neither
        // logged nor saved.
        validUpdate(miscInfo);

        if(miscInfo.getName().equals("carbonEmissionFactor")){
            // The same one-element id array is used to load and to save, so the logged oldData is
            // the record that the save replaces.
            int[] ids = {-2};
            try {
                // The loaded config may be null, and the log then shows an empty oldData.
                CarbonEmissionFactorConfig oldCef = SustainabilityHandler.loadSingleCefConfig(ids);
                ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() + ", action=saveCefConfig, " +
                        "newData=" + miscInfo.toCarbonEmissionFactorConfig().toString() + ", " +
                        "oldData=" + (oldCef == null ? "" : oldCef.toString()));
                // toCarbonEmissionFactorConfig is called twice, once for the log and once for the
                // save. The save passes PueChangeType.UNCHANGE with 0.0.
                SustainabilityHandler.saveCefConfig(ids, SustainabilityHandler.PueChangeType.UNCHANGE, 0.0, miscInfo.toCarbonEmissionFactorConfig());
            } catch (ConsoleIllegalArgumentException e) {
                // An argument error from the handler is reported as INTERNAL_ERROR rather than a
                // value error, because validUpdate has already run getCefConfig().validation().
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
        }else if(miscInfo.getName().equals("highCefThreshold"))
        {
            // A weight unit config of "0" stores the number as entered. Any other config value
            // passes it through convertPound2Kilograms first.
            String weightUnitConfig = DataAccessUtil.getWeightUnitConf();
            RenewableEnergySetting setting = SustainabilityHandler.getRenewableEnergySetting();
            // At most the first nine characters are parsed. validUpdate already rejects longer
            // threshold text, so here the whole string is parsed.
            double value =  Double.parseDouble(miscInfo.getValue().length() <= 9 ? miscInfo.getValue() : miscInfo.getValue().substring(0, 9));

            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                    ", action=setRenewableEnergySetting, settingName=highCefThreshold, newData="+(weightUnitConfig.equals("0") ? value : DataAccessUtil.convertPound2Kilograms(value))+
                    ", oldData="+setting.getHighCefThreshold());

            // This is a read-modify-write of the whole RenewableEnergySetting, so the other
            // thresholds and ratios are saved back unchanged as they were loaded.
            setting.setHighCefThreshold(weightUnitConfig.equals("0") ? value : DataAccessUtil.convertPound2Kilograms(value));
            SustainabilityHandler.setRenewableEnergySetting(setting);
            // The response echoes the unconverted number in Double form, so "12" comes back as
            // "12.0" even when the stored value was converted.
            miscInfo.setValue(String.valueOf(value));
        }else if(miscInfo.getName().equals("lowCefThreshold")){
            String weightUnitConfig = DataAccessUtil.getWeightUnitConf();
            RenewableEnergySetting setting = SustainabilityHandler.getRenewableEnergySetting();
            double value =  Double.parseDouble(miscInfo.getValue().length() <= 9 ? miscInfo.getValue() : miscInfo.getValue().substring(0, 9));

            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                    ", action=setRenewableEnergySetting, settingName=lowCefThreshold, newData="+(weightUnitConfig.equals("0") ? value : DataAccessUtil.convertPound2Kilograms(value))+
                    ", oldData="+setting.getLowCefThreshold());

            setting.setLowCefThreshold(weightUnitConfig.equals("0") ? value : DataAccessUtil.convertPound2Kilograms(value));
            SustainabilityHandler.setRenewableEnergySetting(setting);
            miscInfo.setValue(String.valueOf(value));
        }else if(miscInfo.getName().equals("highRenewableEnergyRatio")){
            RenewableEnergySetting setting = SustainabilityHandler.getRenewableEnergySetting();
            // Ratios get no unit conversion. Long input is cut rather than rejected:
            // "0.12345678901" is parsed as 0.1234567, the same number validUpdate range-checked.
            double value =  Double.parseDouble(miscInfo.getValue().length() <= 9 ? miscInfo.getValue() : miscInfo.getValue().substring(0, 9));

            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                    ", action=setRenewableEnergySetting, settingName=highRenewableEnergyRatio, newData="+value+
                    ", oldData="+setting.getHighRenewableRatio());

            setting.setHighRenewableRatio(value);
            SustainabilityHandler.setRenewableEnergySetting(setting);
            miscInfo.setValue(String.valueOf(value));
        }else if(miscInfo.getName().equals("mediumRenewableEnergyRatio")){
            RenewableEnergySetting setting = SustainabilityHandler.getRenewableEnergySetting();
            double value =  Double.parseDouble(miscInfo.getValue().length() <= 9 ? miscInfo.getValue() : miscInfo.getValue().substring(0, 9));

            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                    ", action=setRenewableEnergySetting, settingName=mediumRenewableEnergyRatio, newData="+value+
                    ", oldData="+setting.getMediumRenewableRatio());

            setting.setMediumRenewableRatio(value);
            SustainabilityHandler.setRenewableEnergySetting(setting);
            miscInfo.setValue(String.valueOf(value));
        }else if(miscInfo.getName().equals("lowRenewableEnergyRatio")){
            RenewableEnergySetting setting = SustainabilityHandler.getRenewableEnergySetting();
            double value =  Double.parseDouble(miscInfo.getValue().length() <= 9 ? miscInfo.getValue() : miscInfo.getValue().substring(0, 9));

            ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                    ", action=setRenewableEnergySetting, settingName=lowRenewableEnergyRatio, newData="+value+
                    ", oldData="+setting.getLowRenewableRatio());

            setting.setLowRenewableRatio(value);
            SustainabilityHandler.setRenewableEnergySetting(setting);
            miscInfo.setValue(String.valueOf(value));
        }else {
            // Every name that reaches this branch is stored under its database name from
            // miscDBNames. The chain below only decides the text to store.
            String dbConfigName = RestConst.miscDBNames.get(miscInfo.getName());
            String dbConfigValue = null;
            if (miscInfo.getName().equals("temperatureUnit")) {
                // This is an exact match. validUpdate allows only "Celsius" or "Fahrenheit", so
                // "Celsius" becomes "0".
                dbConfigValue = miscInfo.getValue().equals("Fahrenheit") ? "1" : "0";
            } else if (miscInfo.getName().equals("weightUnit")) {
                dbConfigValue = miscInfo.getValue().equals("Pound") ? "1" : "0";
            } else if (miscInfo.getName().equals("receiveSNMPAlerts")) {
                dbConfigValue = miscInfo.getValue().equalsIgnoreCase("true") ? "1" : "0";
                // The boolean is stored as "1" or "0", and the echoed value is lowercased, so
                // "TRUE" comes back as "true".
                miscInfo.setValue(miscInfo.getValue().toLowerCase());
            } else if (miscInfo.getName().equals("maxHealthTemperature")) {
                // How the number is read depends on the temperature unit already saved, not on
                // anything in this request.
                MiscConfigInfo tempUnitInfo = new GetMiscConfigService().getOne("temperatureUnit");
                if (tempUnitInfo.getValue().equals("Celsius")) {
                    // In Celsius only plain digits pass, so "45.5" and "-3" are rejected here even
                    // though validUpdate parsed them.
                    Pattern pattern = Pattern.compile("[0-9]*");
                    Matcher isPositiveInt = pattern.matcher(miscInfo.getValue());
                    if (!isPositiveInt.matches())
                        throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                    double configValue = Double.parseDouble(miscInfo.getValue());
                    // Zero is rejected, and the value is stored through Double.toString, so "45"
                    // is saved as "45.0".
                    if (configValue <= 0 || configValue > Integer.MAX_VALUE) {
                        throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                    }
                    dbConfigValue = Double.toString(configValue);
                } else {
                    double configValue = Double.parseDouble(miscInfo.getValue());
                    // In Fahrenheit, decimals are allowed, but the value must be at least 33.8.
                    if (configValue < 33.8 || configValue > Integer.MAX_VALUE) {
                        throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                    }
                    // The Fahrenheit value is saved negated, so "100" is stored as "-100.0", while
                    // a Celsius value stays positive.
                    configValue = -configValue;
                    dbConfigValue = Double.toString(configValue);
                }
            } else if (miscInfo.getName().equals("sustainabilityPredictEnabled")) {
                dbConfigValue = miscInfo.getValue().equalsIgnoreCase("true") ? "1" : "0";
                miscInfo.setValue(miscInfo.getValue().toLowerCase());
            } else if (miscInfo.getName().equals("carbonEmissionStartingMonth")) {
                try {
                    Integer value = Integer.parseInt(miscInfo.getValue()); // set the emissionStartMonth using dbConfigValue
                    // This repeats the 1–12 check from validUpdate, but reports INVALID_PARAMETER.
                    if (value < 1 || value > 12) {
                        throw new RestException(ErrorCode.INVALID_PARAMETER);
                    }
                    LocalDate date = LocalDate.now(); //set config value with date's year to format yyyy-MM-dd
                    // The month is stored as day 1 of that month in the current year by the system
                    // clock, so "3" becomes "yyyy-03-01" with this year's digits.
                    LocalDate configDate = LocalDate.of(date.getYear(), value, 1);
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                    dbConfigValue = configDate.format(formatter);

                } catch (NumberFormatException e) {
                    throw new RestException(ErrorCode.INVALID_PARAMETER);
                }
            } else {
                // Any other name, for example pue, is stored exactly as sent, so "1.5" is saved as
                // "1.5".
                dbConfigValue = miscInfo.getValue();
            }

            String oldValue;
            try {
                // The old value is read at the same scope 0 that setConfiguration writes, and it
                // is used only for the log line.
                oldValue = DatabaseAccess.getInstance().getConfiguration(0, dbConfigName);
                ActionLogger.info("username=" + AAInterceptor.getCurrentUserName() +
                        ", action=setConfiguration, configName=" + dbConfigName + ", newData="+ dbConfigValue+
                        ", oldData="+oldValue);

                DatabaseAccess.getInstance().setConfiguration(0, dbConfigName, dbConfigValue);
                // the running event listener applies the saved value at once, as SettingServlet's save does
                EventListener.setSnmpAlert(new PropertyBean[] { new PropertyBean(dbConfigName, dbConfigValue) });
            } catch (ConsoleInternalException | ConsoleDbException | ConsoleSecurityException e) {
                // The log line is written before setConfiguration, so a failed write still leaves
                // a logged change, and the caller gets INTERNAL_ERROR.
                throw new RestException(ErrorCode.INTERNAL_ERROR);
            }
        }
    }

    /**
     * Throws RestException for an unknown name, for a missing or blank value, or for a value that
     * breaks the rule for its name. Names with no branch below pass once they have a non-blank
     * value.
     */
    public void validUpdate(MiscConfigInfo miscInfo) throws RestException{
        if(miscInfo.getName() == null || !RestConst.miscConfigNames.contains(miscInfo.getName())) {
            throw new RestException(ErrorCode.INVALID_CONFIGURATION_NAME);
        }
        // A value may be absent only when a CEF config object is present instead, as
        // carbonEmissionFactor requests send it.
        if(miscInfo.getValue() == null && miscInfo.getCefConfig() == null){
            throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
        }
        // Whitespace-only text such as "  " counts as missing.
        if(miscInfo.getValue() != null && miscInfo.getValue().trim().isEmpty()){
            throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
        }
        if(miscInfo.getName().equals("maxHealthTemperature")){
            try {
                // This only checks that the text parses as a number. Whether it must be a whole
                // number, and its range, is decided in update from the saved temperature unit.
                Double.parseDouble(miscInfo.getValue());
            } catch (NumberFormatException e){
                throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
            }
        }else{
            if (miscInfo.getName().equals("temperatureUnit")) {
                // The match is case-sensitive, so "celsius" is rejected.
                if (!miscInfo.getValue().equals("Celsius") && !miscInfo.getValue().equals("Fahrenheit")) {
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            } else if(miscInfo.getName().equals("weightUnit")){
                if (!miscInfo.getValue().equals("Kilogram") && !miscInfo.getValue().equals("Pound")) {
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            } else if(miscInfo.getName().equals("receiveSNMPAlerts")){
                if (!miscInfo.getValue().equalsIgnoreCase("true") && !miscInfo.getValue().equalsIgnoreCase("false")) {
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            }else if(miscInfo.getName().equals("pue") || miscInfo.getName().equals("electricityCostPerKWh") ||miscInfo.getName().equals("electricityRateCurrency")){
                // The nine-character limit counts the sign and the decimal point: "1234567.8"
                // passes and "12345678.9" fails. electricityRateCurrency must also parse as a
                // number.
                if(miscInfo.getValue().length() > 9){
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
                double value = 0;
                try {
                    value = Double.parseDouble(miscInfo.getValue());
                } catch (NumberFormatException e){
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
                // pue must be at least 1, and the other two names must be at least 0.
                if(value <1 && miscInfo.getName().equals("pue")){
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
                if(value <0){
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            } else if(miscInfo.getName().equals("carbonEmissionFactor")) {
                if(miscInfo.getCefConfig() == null)
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                // The CEF config's own validation() decides whether it is acceptable.
                if (!miscInfo.getCefConfig().validation()) {
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            } else if(miscInfo.getName().equals("sustainabilityPredictEnabled")){
                if (!miscInfo.getValue().equalsIgnoreCase("true") && !miscInfo.getValue().equalsIgnoreCase("false")) {
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            } else if(miscInfo.getName().equals("carbonEmissionStartingMonth")) {
                try {
                    Integer value = Integer.parseInt(miscInfo.getValue());
                    if (value < 1 || value > 12) {
                        throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                    }
                } catch (NumberFormatException e) {
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            } else if(miscInfo.getName().equals("highCefThreshold")){
                try {
                    if(miscInfo.getValue().length() > 9) {
                        throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                    }
                    double value = Double.parseDouble(miscInfo.getValue());
                    if(value < 0)
                        throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                    RenewableEnergySetting setting = SustainabilityHandler.getRenewableEnergySetting();
                    String weightUnitConfig = DataAccessUtil.getWeightUnitConf();

                    // The comparison uses the converted number against the stored low threshold,
                    // and equality fails. With unit "0" and a stored low of 200, a high of "200"
                    // or "150" gives INVALID_HIGH_LOW_CEF_THRESHOLD.
                    if((weightUnitConfig.equals("0") ? value : DataAccessUtil.convertPound2Kilograms(value)) <= setting.getLowCefThreshold())
                        throw new RestException(ErrorCode.INVALID_HIGH_LOW_CEF_THRESHOLD);
                }catch (NumberFormatException e){
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            } else if(miscInfo.getName().equals("lowCefThreshold")){
                try {
                    if(miscInfo.getValue().length() > 9) {
                        throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                    }
                    double value = Double.parseDouble(miscInfo.getValue());
                    if(value < 0)
                        throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                    RenewableEnergySetting setting = SustainabilityHandler.getRenewableEnergySetting();
                    String weightUnitConfig = DataAccessUtil.getWeightUnitConf();

                    // This mirrors the high check: the converted low must stay strictly below the
                    // stored high threshold.
                    if((weightUnitConfig.equals("0") ? value : DataAccessUtil.convertPound2Kilograms(value)) >= setting.getHighCefThreshold())
                        throw new RestException(ErrorCode.INVALID_HIGH_LOW_CEF_THRESHOLD);
                }catch (NumberFormatException e){
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            } else if(miscInfo.getName().equals("highRenewableEnergyRatio") || miscInfo.getName().equals("mediumRenewableEnergyRatio") || miscInfo.getName().equals("lowRenewableEnergyRatio") ){
                try {
                    // Ratios must be between 0 and 1 inclusive, so "1.5" or "-0.1" is rejected.
                    double value = Double.parseDouble(miscInfo.getValue().length() <= 9 ? miscInfo.getValue() : miscInfo.getValue().substring(0, 9));
                    if (value < 0 || value > 1)
                        throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                } catch (NumberFormatException e) {
                    throw new RestException(ErrorCode.INVALID_CONFIGURATION_VALUE);
                }
            }
        }
    }
}
