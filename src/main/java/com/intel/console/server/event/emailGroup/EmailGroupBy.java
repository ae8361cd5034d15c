/*
 * Names the ways events can be grouped into emails, each constant paired with a numeric string
 * code that getValue returns.
 */
package com.intel.console.server.event.emailGroup;

public enum EmailGroupBy {
    All("0"), Entity("1"), Event_Type("2"), Entity_Event_Type("3"), Entity_Event_Type_Description("4")
;
    private String value;
    
    private EmailGroupBy(String value)
    {
       this.value = value;
    }
    
    public String getValue()
    {
       return this.value;
    }
}
