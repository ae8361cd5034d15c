/*
 * Three states for a server replacement analysis.
 */
package com.intel.console.server.bean.sustainability;

public enum ServerReplacementAnalysisStatus {
    PROJECTION_DISABLED, CEF_NOT_CONFIGURED, ENABLED
}
