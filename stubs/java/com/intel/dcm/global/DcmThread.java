// Stand-in for the core service's SDK (com.intel.dcm); it holds only what the console uses.
package com.intel.dcm.global;

public class DcmThread extends Thread {
	public DcmThread(Runnable target, String name) { super(target, name); }
}
