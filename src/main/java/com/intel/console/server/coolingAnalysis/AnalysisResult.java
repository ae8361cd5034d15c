/*
 * Carries the outcome of one cooling analysis: a severity, localized text and up to three
 * inlet-temperature raise options (conservative, aggressive and HTA), each a delta left at -1 when
 * not offered. getPotentialSaving turns those deltas, a base temperature and an optional IT power
 * into chiller-power and saving estimates through ChillerPowerCalculator. It stores the estimates
 * in fields and returns the message text. The saving and chiller-power getters report values only
 * after getPotentialSaving has run; before that they return -1 or null.
 */
package com.intel.console.server.coolingAnalysis;

import com.intel.console.server.infrastructure.resource.ConsoleResource;

public class AnalysisResult
{
    /**
     * The defaults describe a well-cooled room, so a result with nothing assigned reads as NORMAL
     * with that message.
     */
    protected AnalysisResultSeverity severity = AnalysisResultSeverity.NORMAL;
    protected String resultDescription = ConsoleResource.getMessage("cooling_analysis_well_cooled");
    protected String additionalInfo = null;
    protected String suggestion = null;
    protected String benefits = null;
    protected String possibleActions = null;
    protected String coolingOptimization;

    /**
     * -1 means the option is not offered; getPotentialSaving checks each delta against -1 before
     * estimating it.
     */
    protected int conservativeDeltaT = -1;
    protected int aggressiveDeltaT = -1;
    protected int htaDeltaT = -1;
    
    /**
     * Only getPotentialSaving fills these. Percentages are the saving ratio times 100, truncated,
     * and the strings are kW values passed through formatDouble.
     */
    protected int conservativeSavingPercentageEstimated = -1;
    protected String conservativeSavingEstimated = null;
    protected int aggressiveSavingPercentageEstimated = -1;
    protected String aggressiveSavingEstimated = null;
    protected int htaSavingPercentageEstimated = -1;
    protected String htaSavingEstimated = null;
    protected String chillerPowerEstimated = null;
    
    public AnalysisResult(){
	}
	
    public AnalysisResultSeverity getResultSeverity(){
        return severity;
    }

	public String getResultDescription(){
        return resultDescription;
    }
	
	public String getAdditionalInfo(){
	    return additionalInfo;
    }

	public String getSuggestion(){
		return suggestion;
	}
	
	public String getBenefits(){
		return benefits;
	}
	
	public String getPossibleActions(){
		return possibleActions;
	}
	
	public String getCoolingOptimization(){
	    return coolingOptimization;
	}
	
	/**
	 * An itPwrinkW of -1 means no IT power is known: every kW figure is skipped but the
	 * percentages are kept. HTA estimates are stored but never added to the text, and a missing
	 * aggressive delta returns null after they are stored. Example: base 20 with an aggressive
	 * delta of 5 gives 1 - COP(20)/COP(25) = 1 - 3.338/4.908, about 0.3199, stored as 31.
	 */
	public String getPotentialSaving(int currentTemperature, double itPwrinkW){
	    if(-1 != itPwrinkW)
	        chillerPowerEstimated = formatDouble(ChillerPowerCalculator.calcPower(currentTemperature, itPwrinkW));
	    
	    if(-1 != htaDeltaT){
	        htaSavingPercentageEstimated = (int)(ChillerPowerCalculator.calcSaving(currentTemperature, htaDeltaT)*100);
	        if(-1 != itPwrinkW)
	            htaSavingEstimated = formatDouble(ChillerPowerCalculator.calcSaving(currentTemperature, htaDeltaT, itPwrinkW));
	    }
	    
	    if(-1 == aggressiveDeltaT)
	        return null;
	    
	    StringBuilder stringBuilder = new StringBuilder();
	    
	    // The conservative block is optional and, when IT power is known, ends with a blank line
	    // before the aggressive block.
	    if(-1 != conservativeDeltaT){
	        stringBuilder.append(String.format(ConsoleResource.getMessage("cooling_analysis_conservative_raise"), Utility.getTempDeltaDisplayString(conservativeDeltaT)) );
            conservativeSavingPercentageEstimated = (int)(ChillerPowerCalculator.calcSaving(currentTemperature, conservativeDeltaT)*100);
            stringBuilder.append(String.format(ConsoleResource.getMessage("cooling_analysis_water_chiller_saving_percentage"), conservativeSavingPercentageEstimated));
            if(-1 != itPwrinkW) {
                conservativeSavingEstimated = formatDouble(ChillerPowerCalculator.calcSaving(currentTemperature, conservativeDeltaT, itPwrinkW));
                stringBuilder.append(String.format(ConsoleResource.getMessage("cooling_analysis_water_chiller_saving")+"<br><br>", formatDouble(itPwrinkW), conservativeSavingEstimated));
            }
        }
	    
	    stringBuilder.append(String.format(ConsoleResource.getMessage("cooling_analysis_aggressive_raise"), Utility.getTempDeltaDisplayString(aggressiveDeltaT)) );
	    aggressiveSavingPercentageEstimated = (int)(ChillerPowerCalculator.calcSaving(currentTemperature, aggressiveDeltaT)*100);
	    stringBuilder.append(String.format(ConsoleResource.getMessage("cooling_analysis_water_chiller_saving_percentage"), aggressiveSavingPercentageEstimated));
	    
	    if(-1 != itPwrinkW) {
	        aggressiveSavingEstimated = formatDouble(ChillerPowerCalculator.calcSaving(currentTemperature, aggressiveDeltaT, itPwrinkW));
	        stringBuilder.append(String.format(ConsoleResource.getMessage("cooling_analysis_water_chiller_saving"), formatDouble(itPwrinkW), aggressiveSavingEstimated));
		}
	    
	    // Every non-null return ends with this notice.
	    stringBuilder.append("<br><br>"+ConsoleResource.getMessage("cooling_analysis_saving_notice"));
	    
	    return stringBuilder.toString();
	}

	public int getConservativeDeltaT() 
	{
	    return conservativeDeltaT;
	}

	public int getAggressiveDeltaT() 
	{
        return aggressiveDeltaT;
    }

	public int getHTADeltaT() 
	{
	    return htaDeltaT;
	}

    public int getConservativeSavingPercentageEstimated() {
        return conservativeSavingPercentageEstimated;
    }

    public String getConservativeSavingEstimated() {
        return conservativeSavingEstimated;
    }

    public int getAggresiveSavingPercentageEstimated() {
        return aggressiveSavingPercentageEstimated;
    }

    public String getAggressiveSavingEstimated() {
        return aggressiveSavingEstimated;
    }

    public int getHTASavingPercentageEstimated() {
        return htaSavingPercentageEstimated;
    }

    public String getHTASavingEstimated() {
        return htaSavingEstimated;
    }

    public String getChillerPowerEstimated() {
        return chillerPowerEstimated;
    }
		
    // formats the value rounded to two significant digits
    protected String formatDouble(double v) {
        // Values within 0.00001 of zero print as 0. In the large branch, 1234 is divided down to
        // 12.34 with multiplier 100, rounded to 12 and printed as 1200.
        if( Math.abs(v) <= 0.00001 )
            return "0";
        else if(v >= 10)
        {
            double multiplier = 1;
            while( v >= 100 )
            {
                v /= 10;
                multiplier *=10;
            }
            v = (int)(v+0.5);
            v *= multiplier;
            return String.format("%d", (int)(v+0.5));
        }
        else if( v < 10 && v >= 1)
        {
            // Values from 1 to under 10 get one decimal, so 5.67 prints as 5.7.
            return String.format("%.1f", v);
        }
        else if( v < 1)
        {
            // Scales up until the value has two digits and prints that many decimals: 0.0345
            // becomes 34.5 after three steps, rounds to 35 and prints as 0.035 with %.3f.
            int decimalPlace = 0;
            double divider = 1;
            while( v < 10 )
            {
                v *= 10;
                divider *= 10;
                decimalPlace++;
            }
            
            v = (int)(v+0.5);
            v /= divider;
            return String.format("%." + String.format("%d", decimalPlace) +"f", v);
        }
        // Only NaN fails every comparison above and reaches this null.
        return null;
    }
}
