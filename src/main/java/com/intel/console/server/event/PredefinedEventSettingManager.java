/*
 * Caches the predefined event settings read through DatabaseAccess and writes register-flag
 * changes back to the database. One read-write lock guards the list: readers take a copy, while
 * writers copy the list, update flags, save the copy to the database and only then make it the
 * current list. init must run first to load the list, and close empties it.
 */
package com.intel.console.server.event;

import com.intel.console.server.bean.event.PredefinedEventSettingData;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleIllegalArgumentException;
import com.intel.console.server.exception.ConsoleSecurityException;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class PredefinedEventSettingManager {
 	private static PredefinedEventSettingManager instance = null;
 	private LinkedList<PredefinedEventSettingData> eventList = new LinkedList<PredefinedEventSettingData>();
 	ReentrantReadWriteLock event_table_rw_lock = new ReentrantReadWriteLock();
	
 	private PredefinedEventSettingManager(){}
 	
 	public static PredefinedEventSettingManager getInstance(){
 		if (instance == null)
 			instance = new PredefinedEventSettingManager();
		
 		return instance;
 	}
 	
	public void init() throws ConsoleDbException, ConsoleSecurityException{
		event_table_rw_lock.writeLock().lock();
		try {eventList = DatabaseAccess.getInstance().getPredefinedEventSettings();
		}
		finally {event_table_rw_lock.writeLock().unlock();}
	}
	
	public void close() throws ConsoleDbException, ConsoleSecurityException{
		event_table_rw_lock.writeLock().lock();
		try {eventList.clear();
		}
		finally {event_table_rw_lock.writeLock().unlock();}	
	}
	
	/**
	 * Returns a new list holding the same element objects, so callers can iterate it after the
	 * read lock is released.
	 */
	public LinkedList<PredefinedEventSettingData> getEventSettingList(){
		event_table_rw_lock.readLock().lock();
		try {
			LinkedList<PredefinedEventSettingData> ret = new LinkedList<PredefinedEventSettingData>();
			ret.addAll(eventList);
			return ret;
		}
		finally {event_table_rw_lock.readLock().unlock();}	
	}
	
	/**
	 * Sets register to false for each cached setting whose event type appears in settings,
	 * ignoring case, and to true for all others; types that are not already cached are ignored.
	 * With cached A, B and C and settings [b], B becomes false while A and C become true, and an
	 * empty array makes every flag true. The flags are set on the element objects shared with the
	 * current list.
	 */
	public void saveEventSettingList(PredefinedEventSettingData[] settings) throws ConsoleDbException, ConsoleIllegalArgumentException{
		event_table_rw_lock.writeLock().lock();
		try {
			LinkedList<PredefinedEventSettingData> existingSettings = new LinkedList<PredefinedEventSettingData>();
			existingSettings.addAll(eventList);
			for(PredefinedEventSettingData existingData: existingSettings){
				existingData.setRegister(true);
				for(PredefinedEventSettingData newData: settings){
					if(existingData.getEventType().equalsIgnoreCase(newData.getEventType())){
						existingData.setRegister(false);
						break;
					}
				}	
			}

			DatabaseAccess.getInstance().savePredefinedEventSettings(existingSettings);
			eventList = existingSettings;
		}
		finally {event_table_rw_lock.writeLock().unlock();}	
	}
	
	public void updateEventSettingList(PredefinedEventSettingData setting) throws ConsoleDbException, ConsoleIllegalArgumentException{
		event_table_rw_lock.writeLock().lock();
		try {
			LinkedList<PredefinedEventSettingData> existingSettings = new LinkedList<PredefinedEventSettingData>();
			existingSettings.addAll(eventList);
			for(PredefinedEventSettingData existingData: existingSettings){
				// Only the first cached setting with a matching type, ignoring case, is changed;
				// when nothing matches, the unchanged list is still saved.
				if(existingData.getEventType().equalsIgnoreCase(setting.getEventType())){
					existingData.setRegister(setting.isRegister());
					break;
				}
			}
			DatabaseAccess.getInstance().savePredefinedEventSettings(existingSettings);
			eventList = existingSettings;
		}
		finally {event_table_rw_lock.writeLock().unlock();}	
	}
}
