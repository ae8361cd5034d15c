/*
 * Declares one lookup from an integer entity id to a string.
 */
package com.intel.console.server.coolingAnalysis;

public interface EntityIdTranslator {
    String getTranslation(int entityId);
}
