/*
 * Merges the task lists kept by discovery and by Excel import into one GeneralTaskInfo array,
 * dropping any task whose file name contains "restful-internal". It also sends a delete request to
 * the manager that owns the task, chosen by GeneralTaskType. The overload without a user gathers
 * both sources, while the per-user overload reads import tasks only. Any exception while
 * collecting yields null rather than an empty array, so callers must check for null. getInstance
 * creates the single shared instance on first use.
 */
package com.intel.console.server.dcModeling;

import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.excelimport.ExcelImporter;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleSecurityException;

import java.util.ArrayList;
import java.util.LinkedList;

public class GeneralTaskManager {

    
    LinkedList<GeneralTaskInfo> general_task_list = new LinkedList<GeneralTaskInfo>();
    static GeneralTaskManager instance = null;
    

    public GeneralTaskManager() {}

    public GeneralTaskInfo[] getTaskList() {
        ArrayList<GeneralTaskInfo> taskList = new ArrayList<>();
        try {
            // Discovery tasks come first, then import tasks. The -1 user id sets this call apart
            // from the per-user overload below.
            taskList.addAll(DiscoveryManager.getInstance().getDiscoveryTaskList());
            
            taskList.addAll(ExcelImporter.getInstance().getImportTaskList(-1));
            
            //filter out the restful-internal tasks
            taskList.removeIf(s-> s.getFileName()!=null && s.getFileName().contains("restful-internal"));
            
            // The presized array gives a typed GeneralTaskInfo[]. An empty merged list gives a
            // zero-length array, not null.
            return taskList.toArray(new GeneralTaskInfo[taskList.size()]);
        } catch (Exception ex) {
            // One failing source throws away the tasks already gathered from the other source too.
            return null;
        }
    }

    public GeneralTaskInfo[] getTaskList(int userId) {
        ArrayList<GeneralTaskInfo> taskList = new ArrayList<>();
        try {
            // Only import tasks are returned here; discovery tasks are not part of the per-user
            // list.
            taskList.addAll(ExcelImporter.getInstance().getImportTaskList(userId));
            //filter out the restful-internal tasks
            taskList.removeIf(s-> s.getFileName()!=null && s.getFileName().contains("restful-internal"));
            return taskList.toArray(new GeneralTaskInfo[taskList.size()]);
        } catch (Exception ex) {
            return null;
        }
    }

    public void deleteTask(int taskId, GeneralTaskType type) throws ConsoleDbException,ConsoleSecurityException {
        
        // UNKNOWN falls to the default branch and nothing is deleted. A null type makes the enum
        // switch throw NullPointerException.
        switch(type){
            case Discovery_Task:
                DiscoveryManager.getInstance().deleteTask(taskId);
                break;
            case Import_Task:
                ExcelImporter.getInstance().deleteImportTask(taskId);
                break;
            default:
                break;
        }
    }
    
    /**
     * The constructor throws neither declared exception, yet callers must still handle both.
     */
    public static GeneralTaskManager getInstance() throws ConsoleDbException, ConsoleSecurityException {
       if (instance == null) {
          instance = new GeneralTaskManager();
       }
       return instance;
    }    
}
