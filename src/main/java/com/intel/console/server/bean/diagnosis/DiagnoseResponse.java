/*
 * Reports the state and outcome of a diagnostic run. It holds the run's id and type, two separate
 * completion flags, result text or an error message, counts of successful and failed items, and an
 * optional task id. A copy constructor duplicates another response field by field, so a snapshot
 * can be taken and then changed independently of the source.
 */
package com.intel.console.server.bean.diagnosis;

import com.intel.console.server.bean.BaseBean;

public class DiagnoseResponse extends BaseBean
{
    private static final long serialVersionUID = 5344504066627742641L;

    private int         diagnosticId;
    private DiagnoseType diagnoseType;
    /**
     * Both this flag and downloadFinished start false and are set independently; neither setter
     * touches the other.
     */
    private boolean     hasFinished   = false;
    private String      result;
    private String      errorMessage;
    private boolean     downloadFinished = false;
    private Integer     taskId;

    /**
     * Counters start at 0 and are long, so large totals will not overflow an int range.
     */
    private long        successful;
    private long        failed;

    public DiagnoseResponse()
    {
    }

    /**
     * Copies all nine fields. The Strings, the enum and the Integer are immutable, so sharing
     * their references keeps the copy independent of r. A null r throws NullPointerException.
     */
    public DiagnoseResponse ( DiagnoseResponse r )
    {
        this.diagnosticId     = r.diagnosticId;
        this.diagnoseType   = r.diagnoseType;
        this.hasFinished    = r.hasFinished;
        this.result         = r.result;
        this.errorMessage   = r.errorMessage;
        this.downloadFinished = r.downloadFinished;
        this.taskId         = r.taskId;

        this.successful   = r.successful;
        this.failed       = r.failed;
    }

    public int getDiagnosticId()
    {
        return diagnosticId;
    }

    public void setDiagnosticId ( int diagnosticId )
    {
        this.diagnosticId = diagnosticId;
    }

    public DiagnoseType getDiagnoseType()
    {
        return diagnoseType;
    }

    public void setDiagnoseType ( DiagnoseType diagnoseType )
    {
        this.diagnoseType = diagnoseType;
    }

    public boolean isHasFinished()
    {
        return hasFinished;
    }

    public void setHasFinished ( boolean hasFinished )
    {
        this.hasFinished = hasFinished;
    }

    public String getResult()
    {
        return result;
    }

    public void setResult ( String result )
    {
        this.result = result;
    }

    public long getSuccessful()
    {
        return successful;
    }

    public void setSuccessful ( long successful )
    {
        this.successful = successful;
    }

    public long getFailed()
    {
        return failed;
    }

    public void setFailed ( long failed )
    {
        this.failed = failed;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage ( String errorMessage )
    {
        this.errorMessage = errorMessage;
    }

    public boolean isDownloadFinished()
    {
        return downloadFinished;
    }

    public void setDownloadFinished ( boolean downloadFinished )
    {
        this.downloadFinished = downloadFinished;
    }

    public Integer getTaskId()
    {
        return taskId;
    }

    public void setTaskId ( Integer taskId )
    {
        this.taskId = taskId;
    }
}
