/*
 * Runs one event-statistics database query on a worker thread and keeps the result for the caller.
 * Several tasks share one CountDownLatch, and run counts it down even on failure, so a thread
 * waiting on the latch is always released.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.EventStatisticOne;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.infrastructure.AppLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class EventStatisticTask implements Runnable{
	ArrayList<String> ids;
	CountDownLatch countDown;
	int type;
	int index;
	EventStatisticOne result;
	Date end;
	@Override
	public void run() {
		try{
			doTask();
		}catch(Throwable t){
			t.printStackTrace();
			AppLogger.error("Failed to EventStatisticTask with exception:"+t, t);
		}finally{
			countDown.countDown();
		}
		
	}
	public EventStatisticTask(ArrayList<String> ids, CountDownLatch countDown, int index, int type, Date end){
		this.ids = ids;
		this.countDown = countDown;
		this.index = index;
		this.type = type;
		this.end = end;
	}
	
	/**
	 * Stays null unless the query succeeds, so read it only after the latch reaches zero.
	 */
	public EventStatisticOne getResult(){
		return this.result;
	}
	
	private void doTask(){
		try {
			Date ss = null;
			Date ee = null;
			// type 3: statistics over the 24 hours before end
			if(type==3){
				ee = end;
				ss = new Date();
				// 24*60*60*1000 is 86,400,000 ms, which fits in an int. For any other type both
				// bounds stay null.
				ss.setTime(end.getTime() - 24*60*60*1000);
			}
			result = DatabaseAccess.getInstance().getEventStatisticData(type, ids, ss, ee);
		} catch (Throwable e) {
			e.printStackTrace();
			AppLogger.error("error in getEventStatisticData, exception:"+e, e);
		}
		
	}
	
}
