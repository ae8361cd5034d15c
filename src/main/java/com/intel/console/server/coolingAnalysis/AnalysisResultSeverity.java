/*
 * Severity levels for analysis results, each tied to a numeric id: CRITICAL 1, WARNING 2, NORMAL
 * 3.
 */
package com.intel.console.server.coolingAnalysis;

public enum AnalysisResultSeverity
{
    CRITICAL(1),
    WARNING(2),
    NORMAL(3);
    
    protected int value;
    
    AnalysisResultSeverity(int value)
    {
        this.value = value;
    }
    
    public int value()
    {
        return value;
    }
    
    /**
     * Searches the values by id; any id outside 1 to 3, such as 0, throws a plain Exception.
     */
    public static AnalysisResultSeverity getSeverity(int severityID) throws Exception
    {
        for(AnalysisResultSeverity severity: AnalysisResultSeverity.values())
        {
            if(severity.value() == severityID)
                return severity;
        }
        String msg = String.format ("Failed to convert %1$s to AnalysisResultSeverity", severityID);
        throw new Exception(msg);
    }
}
