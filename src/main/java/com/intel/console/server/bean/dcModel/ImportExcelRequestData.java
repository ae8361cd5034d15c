/*
 * Carries the inputs of an Excel import request: a password, the stored and original file names, a
 * note, a telemetry flag, and a string-to-string map of override credentials with a flag saying
 * whether they apply. All accessors read or write one field directly.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.security.AntiXSSIt;

import java.util.HashMap;
import java.util.Map;

public class ImportExcelRequestData extends BaseBean {

    private static final long serialVersionUID = -8921463204361439331L;
    private String password;
    private String filename;
    private String originalname;
    private String note;
    private boolean isCpuTelemetryCap;
    /**
     * Starts as an empty HashMap rather than null, so getOverrideCredentials returns a usable map
     * until setOverrideCredentials replaces it.
     */
    private Map<String, String> overrideCredentials = new HashMap< String, String >(); 
    /**
     * Set only through its own setter; nothing ties it to the map, so the map may hold entries
     * while this flag is false, or be empty while it is true.
     */
    private boolean hasOverrideCredentials; 

    /**
     * @return the password
     */
    @AntiXSSIt
    public final String getPassword() {
        // Unlike the other accessors here, the password getter and setter are final, so a subclass
        // cannot override them.
        return password;
    }

    /**
     * @param password
     *            the password to set
     */
    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the filename
     */
    @AntiXSSIt
    public String getFilename() {
        return filename;
    }

    /**
     * @param filename the filename to set
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }

    
    /**
     * @return the originalname
     */
    public String getOriginalname() {
        return originalname;
    }

    
    /**
     * @param originalname the originalname to set
     */
    public void setOriginalname(String originalname) {
        this.originalname = originalname;
    }

    
    /**
     * @return the note
     */
    public String getNote() {
        return note;
    }

    
    /**
     * @param note the note to set
     */
    public void setNote(String note) {
        this.note = note;
    }

    public boolean isCpuTelemetryCap() {
        return isCpuTelemetryCap;
    }

    public void setCpuTelemetryCap(boolean isCpuTelemetryCap) {
        this.isCpuTelemetryCap = isCpuTelemetryCap;
    }

    public Map<String, String> getOverrideCredentials() {
        return overrideCredentials;
    }

    public boolean isHasOverrideCredentials() {
        return hasOverrideCredentials;
    }

    public void setHasOverrideCredentials(boolean isOverrideCredentials) {
        this.hasOverrideCredentials = isOverrideCredentials;
    }

    /**
     * Replaces the map reference rather than merging, so entries put into the earlier map are no
     * longer seen, and a null argument is stored as is.
     */
    public void setOverrideCredentials(Map<String, String> overrideCredentials) {
        this.overrideCredentials = overrideCredentials;
    }
}
