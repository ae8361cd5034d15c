package com.intel.console.server.sustainability.predict;

import com.intel.dcm.api.helpers.PtData;

import java.util.Arrays;
import java.util.Date;

/**
 * The outcome of a single training and prediction run for one entity. Only datas is meaningful,
 * and only when resultCode is Normal.
 */
public class PredictResult {
    public enum PredictResultCode {
        Normal, // for most case
        /**
         * A placeholder stored while a background run is in progress. It holds no data.
         */
        Running, // background is running
        NoResultWithDisable, // prediction is disabled
        NoResultWithoutEnoughData, // input datas are not enough
        NoResultWithUnsupportedEntityId, // the entityId is not supported
        NoResultWithInternalError   // fail to predict with detail internal failure reason. Need to debug system
    };

    public enum PredictResultModel {
        BaseLatest, BaseMoveAverage, NeuralNetwork
    }

    PredictResultCode  resultCode;

    PredictResultModel resultModel;

    int                inputLength;  // the length of input data
    long               timeUsed;     // the ms used to run training and predict
    Date               timeRun;      // the time to run this batch
    int                entityId;     // entity id, -4 means the whole system
    /**
     * Length may have been cut down by PredictManager.getPredictResult to the number of days that
     * was requested.
     */
    PtData[]           datas;        // the predicted data

    @Override
    public String toString() {
        return "PredictResult [resultCode=" + resultCode + ", resultModel="
                + resultModel + ", inputLength=" + inputLength + ", timeUsed="
                + timeUsed + ", timeRun=" + timeRun + ", entityId=" + entityId
                + ", datas=" + Arrays.toString(datas) + "]";
    }

    public PredictResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(PredictResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public PredictResultModel getResultModel() {
        return resultModel;
    }

    public void setResultModel(PredictResultModel resultModel) {
        this.resultModel = resultModel;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public PtData[] getDatas() {
        return datas;
    }

    public void setDatas(PtData[] datas) {
        this.datas = datas;
    }

    public int getInputLength() {
        return inputLength;
    }

    public void setInputLength(int inputLength) {
        this.inputLength = inputLength;
    }

    public long getTimeUsed() {
        return timeUsed;
    }

    public void setTimeUsed(long timeUsed) {
        this.timeUsed = timeUsed;
    }

    public Date getTimeRun() {
        return timeRun;
    }

    public void setTimeRun(Date timeRun) {
        this.timeRun = timeRun;
    }
}
