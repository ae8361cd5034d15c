/*
 * Joins an OID's integer components with dots, so {1,3,6} gives "1.3.6" and an empty array gives
 * "".
 */
package com.intel.console.server.snmpEvent;

public class SnmpUtility {
    static String oid2String(int[] oid) {
        String ret = "";
        if (oid.length == 0) {
            return ret;
        }
        
        ret += oid[0];
       
        for (int i = 1; i < oid.length; i++) {
            ret += "." + oid[i];
        }
        
        return ret;
    }
}
