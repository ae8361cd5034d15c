/*
 * Schedules report runs: a lazy singleton owns a three-thread ScheduledExecutorService and a map
 * from report id to its ScheduledFuture. init must run before any scheduling, since it creates the
 * executor, and it reschedules stored reports still due. Schedule type 0 runs at once, 1 once at
 * specificTime, and 2 at a fixed rate from startDate. Each run calls ReportReqHandler.runReport,
 * and recurrent runs cancel themselves near their end date. Edit and delete cancel the old future
 * through the map, which is guarded by synchronizing on it.
 */
package com.intel.console.server.report.mgmt.run;

import com.intel.console.server.bean.IdArrayRequest;
import com.intel.console.server.bean.report.Report;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.report.mgmt.ReportReqHandler;
import com.intel.console.server.report.mgmt.bean.ReportScheduleType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ReportScheduler {
	
    static ReportScheduler instance = null;

    private ScheduledExecutorService scheduledExecutorService;
    
	/**
	 * At most one pending future per report id; every read or write synchronizes on this map.
	 */
	private HashMap<Integer, ScheduledFuture<?> > scheduledTaskMap=new HashMap<Integer, ScheduledFuture<?> >();
	
    private ReportScheduler(){}

    public static synchronized ReportScheduler getInstance() {

        if(instance==null){
        	instance = new ReportScheduler();
        }
        
        return instance;
    }
    
    /**
     * Skips one-off reports whose time has passed and recurrent reports ending within one period.
     * For a past start, the first run goes to the next period boundary: start 0, period 1h, now
     * 2.5h gives 2+1=3 boundaries, so the delay is 0.5h. A now exactly on a boundary waits a full
     * period.
     */
    public synchronized void init() throws ConsoleDbException, ConsoleSecurityException{
    	AppLogger.info("init ReportScheduler...");
    	
		scheduledExecutorService=Executors.newScheduledThreadPool(3);
		
		HashMap<Integer,Report> reportMap=ReportReqHandler.getAllReports();
		for(Report task:reportMap.values()){
			if(task.getScheduleType()==ReportScheduleType.START_SPECIFIC_TIME.getScheduleType()){
				Date current=new Date();
				if(task.getSpecificTime().getTime()>current.getTime()){
					scheduleTask(task);
				}
			}else if(task.getScheduleType()==ReportScheduleType.START_RECURRENT.getScheduleType()){
				Date current=new Date();
				long period=getPeriodFromIntervalType(task);
				if(task.getEndDate()==null || task.getEndDate().getTime()-current.getTime()>period){
					// align the first run with the next period boundary after the start date
					long delay=0;
					long timeInterval=current.getTime()-task.getStartDate().getTime();
					if(timeInterval>=0){
						long newStartTime=task.getStartDate().getTime()+(timeInterval/period+1)*period;
						delay=newStartTime-current.getTime();
					}else{
						delay=task.getStartDate().getTime()-current.getTime();
					}
					scheduleTaskWithDelayAndPeriod(new ReportThreadPoolTask(task),delay,period);
				}
			}
		}
		
		AppLogger.info("init ReportScheduler done.");
    	
    }
    
    /**
     * Waits up to 5 seconds for running reports, then interrupts; the executor is null afterwards,
     * so init must run again before scheduling.
     */
    public synchronized void close(){
    	AppLogger.info("close ReportScheduler...");
    	
    	if(scheduledExecutorService!=null){
    		scheduledExecutorService.shutdown();
    		try {
    			scheduledExecutorService.awaitTermination(5L, TimeUnit.SECONDS);
    		} catch (InterruptedException e) {
    		}
    		scheduledExecutorService.shutdownNow();
    		scheduledExecutorService=null;
    	}
    	
		synchronized(scheduledTaskMap){
			for(Integer id:scheduledTaskMap.keySet()){
				scheduledTaskMap.get(id).cancel(false);
			}
			scheduledTaskMap.clear();
		}
    	
    	AppLogger.info("ReportScheduler closed.");
    }
    
    /**
     * cancel(false) lets a report already running finish; ids with no entry are ignored.
     */
    public void delReports(IdArrayRequest reqData){

		synchronized(scheduledTaskMap){
    		for(int reportId:reqData.getId()){
    			if(scheduledTaskMap.get(reportId)!=null){
    				scheduledTaskMap.get(reportId).cancel(false);
    			}
    			
    			scheduledTaskMap.remove(reportId);
    		}
		}
    }
    
    /**
     * Unlike delete, cancel(true) interrupts a run in progress before rescheduling from the edited
     * settings.
     */
    public void editReport(Report editTask) {

        synchronized (scheduledTaskMap) {
            if (scheduledTaskMap.get(editTask.getId()) != null) {
                scheduledTaskMap.get(editTask.getId()).cancel(true);
            }
            scheduledTaskMap.remove(editTask.getId());
        }

        scheduleTask(editTask);
    }
    
    /**
     * Type 1 is dropped when its time is 5 seconds or less away. Other types do nothing.
     */
    public void scheduleTask(Report report){
    	ReportThreadPoolTask task=new ReportThreadPoolTask(report);
    	
		Date current=new Date();
		long delay=0;
		long period=0;
		switch (task.report.getScheduleType()){
			case 0:
				synchronized(scheduledTaskMap){
					task.timer=scheduledExecutorService.schedule(task, 0, TimeUnit.MILLISECONDS);
					scheduledTaskMap.put(task.report.getId(),task.timer);
				}
				break;
			case 1:
				delay=task.report.getSpecificTime().getTime()-current.getTime();
				if(delay>5000L){
					synchronized(scheduledTaskMap){
						task.timer=scheduledExecutorService.schedule(task, delay, TimeUnit.MILLISECONDS);
						scheduledTaskMap.put(task.report.getId(),task.timer);
					}
				}
				break;
			case 2:
				delay=task.report.getStartDate().getTime()-current.getTime();
				period=getPeriodFromIntervalType(task.report);
				// A past start is pushed forward to the next period boundary, as in init.
				if(delay<0){
					delay=period+(delay%period);
				}
				
				if(delay>=0){
					synchronized(scheduledTaskMap){
						task.timer=scheduledExecutorService.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
						scheduledTaskMap.put(task.report.getId(),task.timer);
					}
				}
				break;
			default:
				break;
		}
    }

    /**
     * Used by init, which works out its own delay.
     */
    private void scheduleTaskWithDelayAndPeriod(ReportThreadPoolTask task, long delay, long period) {
		synchronized(scheduledTaskMap){
			task.timer=scheduledExecutorService.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS);
			scheduledTaskMap.put(task.report.getId(),task.timer);
		}
	}

	/**
	 * Types 1, 2 and 3 give an hour, a day and a week; others use intervalDays, e.g. 3 days gives
	 * 259200000. The 24L keeps the multiplication in long so large day counts do not overflow int.
	 */
	private static long getPeriodFromIntervalType(Report report){
		int type=report.getIntervalType();
		
		int millisOfOneHour=3600000;
		
		if(type==1){
			return millisOfOneHour;
		}else if(type==2){
			return 24*millisOfOneHour;
		}else if(type==3){
			return 168*millisOfOneHour;
		}else{
			//custom interval in days
			return 24L*millisOfOneHour*report.getIntervalDays();
		}
		
	}

	/**
	 * An inner class, so it can reach scheduledTaskMap; timer is volatile because the scheduling
	 * thread sets it and an executor thread reads it.
	 */
	private class ReportThreadPoolTask implements Runnable, Serializable {

        private static final long serialVersionUID = 3214790712625423949L;
        Report report;
        volatile ScheduledFuture<?> timer;
        
        public ReportThreadPoolTask(Report report) {
            this.report = report;
            this.timer=null;
        }

        @Override
        public void run() {
        	// Catching everything matters: an exception escaping a fixed-rate task would suppress
        	// all its later runs.
        	try{
        		ReportReqHandler.runReport(report,true);
        		
        		stopIfEnd();
    		}catch(Throwable t){
    			t.printStackTrace();
    			
    			String errmsg="Schedule run report(reqData="+report+") failed with exception:"+t;
    			AppLogger.error(errmsg,t);
    		}

        }

		/**
		 * With a one-day period and the end date 20h away, the next run would fall past the end,
		 * so the schedule stops now. Locking the map also waits for the scheduling block to
		 * finish, so timer is already set. cancel(false) avoids interrupting the thread running
		 * this code.
		 */
		private void stopIfEnd() {
			if(report.getScheduleType()==ReportScheduleType.START_RECURRENT.getScheduleType() && report.getEndDate()!=null){
				long period=getPeriodFromIntervalType(report);
				
				Date current=new Date();
				if(report.getEndDate().getTime()-current.getTime()<period){
					synchronized(scheduledTaskMap){
						if(timer!=null){
							timer.cancel(false);
						}
						
						scheduledTaskMap.remove(report.getId());
					}
				}
			}
		}


    }

}
