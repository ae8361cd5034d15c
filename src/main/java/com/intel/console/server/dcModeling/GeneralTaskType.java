/*
 * Numeric task type codes 0 to 2. getType maps a code back to its constant and maps any unmatched
 * code, such as 5, to UNKNOWN.
 */
package com.intel.console.server.dcModeling;

public enum GeneralTaskType {
    UNKNOWN(0),
    Discovery_Task(1),
    Import_Task(2);
    
    public final int value;
    
    private GeneralTaskType(int value){
        this.value = value;
    }
    
    public static GeneralTaskType getType(int typeID){
     for (GeneralTaskType type:values()){
         if (type.value == typeID)return type;
     }
     return UNKNOWN;
    }
}
