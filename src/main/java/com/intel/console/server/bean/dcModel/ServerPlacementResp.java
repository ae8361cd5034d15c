/*
 * Returns placement results as a list of ServerPlacement rows, together with a single error code
 * and a localized message. Placement code can call trySetErrorCode repeatedly while checking
 * racks. A call replaces the current code only if its code is at least as high, so the response
 * keeps the highest code seen and the message for the rack where that code was last set.
 */
package com.intel.console.server.bean.dcModel;

import com.intel.console.server.bean.BaseBean;
import com.intel.console.server.infrastructure.resource.ConsoleResource;

import java.util.LinkedList;

/**
 * Placement result of servers.
 *   
 * @see ServerPlacement
 */
public class ServerPlacementResp extends BaseBean {

	public void trySetErrorCode(int newErrorCode, String rackName, String rackPath){
		// A lower code never overwrites a higher one, but an equal code does, so the message moves
		// to the later rack. For example, with a current code of 5, a call with 3 returns at once,
		// while a call with 5 or 7 goes on.
		if (errorCode > newErrorCode) {
			return;
		}
		errorCode = newErrorCode;
		// Codes 1 to 8 each select a message key from ConsoleResource and format it with rackPath
		// and rackName joined directly, with no separator added here.
		switch(errorCode){
			case 1:
				errorMsg = String.format(ConsoleResource.getMessage("err_capacity_power_capacity_less0"), rackPath + rackName);
				break;
			case 2:
				errorMsg = String.format(ConsoleResource.getMessage("err_capacity_power_capacity_available_less0"), rackPath + rackName);
				break;
			case 3:
				errorMsg = String.format(ConsoleResource.getMessage("err_capacity_space_capacity_available_less0"), rackPath + rackName);
				break;
			case 4:
				errorMsg = String.format(ConsoleResource.getMessage("err_capacity_continuous_space_available_less0"), rackPath + rackName);
				break;
			case 5:
				errorMsg = String.format(ConsoleResource.getMessage("err_capacity_power_capacity_available_less_device"), rackPath + rackName);
				break;
			case 6:
				errorMsg = String.format(ConsoleResource.getMessage("err_capacity_space_capacity_available_less_device"), rackPath + rackName);
				break;
			case 7:
				errorMsg = String.format(ConsoleResource.getMessage("err_capacity_weight_capacity_available_less_device"), rackPath + rackName);
				break;
			case 8:
				errorMsg = String.format(ConsoleResource.getMessage("err_capacity_cannot_find_slot"), rackPath + rackName);
				break;
			// Any other code is still stored in errorCode but leaves errorMsg unchanged.
			default:			
				break;
		}
	}

	private static final long serialVersionUID = 4033805202243156687L;

	LinkedList<ServerPlacement> placements;

	/**
	 * Starts at 0, so any non-negative code passed to trySetErrorCode replaces it, and a negative
	 * code is ignored.
	 */
	int errorCode = 0;

	String errorMsg = null;

	public LinkedList<ServerPlacement> getPlacements() {
		return placements;
	}

	public void setPlacements(LinkedList<ServerPlacement> placements) {
		this.placements = placements;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Sets the code directly, bypassing the ordering rule in trySetErrorCode and leaving errorMsg
	 * as it was.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

}
