/*
 * Collects acknowledgement state as two sets of integer ids, one acknowledged and one not, and a
 * map from an integer id to a set of strings. All three start empty rather than null, and the
 * getters hand back the live collections so callers can fill them in place, while the setters
 * replace them outright.
 */
package com.intel.console.server.bean.event;

import java.util.HashMap;
import java.util.HashSet;

public class UnhealthyAcknowledgedData {
	HashSet<Integer> acknowledgedSet = new HashSet<Integer>();
	HashSet<Integer> nonAcknowledgedSet = new HashSet<Integer>();
	HashMap<Integer, HashSet<String>> acknowledgedCompnentMap  = new HashMap<Integer, HashSet<String>>();
	
	public HashSet<Integer> getAcknowledgedSet() {
		return acknowledgedSet;
	}
	public void setAcknowledgedSet(HashSet<Integer> acknowledgedSet) {
		this.acknowledgedSet = acknowledgedSet;
	}
	public HashSet<Integer> getNonAcknowledgedSet() {
		return nonAcknowledgedSet;
	}
	public void setNonAcknowledgedSet(HashSet<Integer> nonAcknowledgedSet) {
		this.nonAcknowledgedSet = nonAcknowledgedSet;
	}
	public HashMap<Integer, HashSet<String>> getAcknowledgedCompnentMap() {
		return acknowledgedCompnentMap;
	}
	public void setAcknowledgedCompnentMap(
			HashMap<Integer, HashSet<String>> acknowledgedCompnentMap) {
		this.acknowledgedCompnentMap = acknowledgedCompnentMap;
	}
}
