/*
 * Default translator, which labels an id plainly, so 12 becomes "entity 12".
 */
package com.intel.console.server.coolingAnalysis;

public class SimpleEntityIdTranslator implements EntityIdTranslator {
    public String getTranslation(int entityId) {
        return String.format("entity %d", entityId);
    }
}
