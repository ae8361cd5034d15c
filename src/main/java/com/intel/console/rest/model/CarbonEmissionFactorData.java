/*
 * Holds a table of carbon emission factors and a unit code, with a deep copy routine and a
 * validation check. validation accepts only a 12 by 24 table of non-negative values, each of whose
 * decimal text (at most 9 fraction digits) fits in 9 characters, together with a unit of 0 or 1.
 */
package com.intel.console.rest.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CarbonEmissionFactorData {

    private int unit;
    private double[][] cef;

    public double[][] getCef() {
        return cef;
    }

    public void setCef(double[][] cef) {
        this.cef = cef;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * Makes fresh row arrays and copies every value, so later changes to the argument don't reach
     * this object. A null argument leaves the current table untouched.
     */
    public void copyCef(double[][] cef) {
        if(cef == null) {
            return;
        }

        // copy
        this.cef = new double[cef.length][];
        for(int i = 0; i < cef.length; i ++) {
            this.cef[i] = new double[cef[i].length];
            System.arraycopy(cef[i], 0, this.cef[i],
                0, cef[i].length);
        }
    }

    // validation for unit & cef
    public boolean validation() {
        // check cef size
        if(cef.length != 12) {
            return false;
        }

        for (int index = 0; index < cef.length; index++) {
            if(cef[index].length != 24) {
                return false;
            }

            for(int indexJ = 0; indexJ < cef[index].length; indexJ ++) {
                if(cef[index][indexJ] < 0) {
                    return false;
                }

                // check limit
                DecimalFormat df = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                df.setMaximumFractionDigits(9);
                // For example, 12.5 formats as "12.5" and passes. 1.23456789 formats as
                // "1.23456789", 10 characters, and fails, and so does 1234567890. 1e-10 rounds to
                // "0" and passes.
                if(df.format(cef[index][indexJ]).length() > 9) {
                    return false;
                }
            }
        }

        if(unit != 0 && unit != 1) {
            return false;
        }

        return true;
    }
}
