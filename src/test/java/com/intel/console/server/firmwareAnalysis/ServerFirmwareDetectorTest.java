/*
 * Checks that ServerFirmwareDetector.detect flags a firmware version run by few servers when one
 * version dominates, and flags none for an even spread or a single version.
 */
package com.intel.console.server.firmwareAnalysis;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intel.console.server.bean.coolingAnalysis.FirmwareVersionData;
import com.intel.console.server.bean.coolingAnalysis.ServerVersionData;

import org.junit.jupiter.api.Test;

class ServerFirmwareDetectorTest {

    /**
     * Builds a BIOS version entry with the given number of servers, each with its own name,
     * position {1, i} and index i.
     */
    private static FirmwareVersionData version(String v, int servers) {
        FirmwareVersionData d = new FirmwareVersionData("BIOS", v, "BIOS", "S2600");
        for (int i = 0; i < servers; i++) {
            d.AddServer(new ServerVersionData("srv" + i, new Integer[] {1, i}, i, v, "BIOS"));
        }
        return d;
    }

    @Test
    void rareVersionsOfAConcentratedSpreadAreOutliers() {
        // 18 servers on 2.1 against one server each on 1.9 and 2.0.
        FirmwareVersionData common = version("2.1", 18), rare1 = version("1.9", 1), rare2 = version("2.0", 1);
        ServerFirmwareDetector.detect(new Detectable[] {common, rare1, rare2});
        assertFalse(common.IsAnomaly());
        assertTrue(rare1.IsAnomaly());
        assertTrue(rare2.IsAnomaly());
    }

    @Test
    void anEvenSpreadOrASingleVersionHasNoOutlier() {
        // Three versions of five servers each, then a lone version of seven servers.
        FirmwareVersionData a = version("1", 5), b = version("2", 5), c = version("3", 5);
        ServerFirmwareDetector.detect(new Detectable[] {a, b, c});
        assertFalse(a.IsAnomaly() || b.IsAnomaly() || c.IsAnomaly());
        FirmwareVersionData only = version("1", 7);
        ServerFirmwareDetector.detect(new Detectable[] {only});
        assertFalse(only.IsAnomaly());
    }
}
