/*
 * Time window with begin, end and its sampling granularity in seconds.
 */
package com.intel.console.server.util;

import java.util.Date;

public class AlignedTimeInfo {
	public Date alignedBegin;
	public Date alignedEnd;
	public long granunarity;
}
