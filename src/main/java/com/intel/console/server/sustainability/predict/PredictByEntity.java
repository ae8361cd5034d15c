/*
 * Forecasts a daily numeric series for one entity and chooses the forecasting method by
 * walk-forward backtesting. Raw points are cut into sliding three-point windows, and each window
 * is labelled with the point that follows it. At each step the split point moves forward one row,
 * a new network is trained on all rows before it, and it is rolled forward over the held-out rows
 * next to a repeat-the-last-value baseline and a moving-average baseline. The lowest mean absolute
 * ratioSum picks the method; if the network wins it is retrained on all windows, then the chosen
 * method projects a configured number of days ahead. Methods pass data through instance fields, so
 * runTrainingAndPredict must call initData, testTrainPredict, trainByAllData and doPredict in that
 * order, and the other test-prefixed methods drive the same steps over CSV files.
 */
package com.intel.console.server.sustainability.predict;

import com.intel.console.server.configuration.Configuration;
import com.intel.console.server.configuration.InternalProperty;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.dcm.api.helpers.PtData;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.datavec.api.records.reader.RecordReader;
import org.datavec.api.records.reader.impl.csv.CSVRecordReader;
import org.datavec.api.split.FileSplit;
import org.deeplearning4j.datasets.datavec.RecordReaderDataSetIterator;
import org.deeplearning4j.nn.conf.GradientNormalization;
import org.deeplearning4j.nn.conf.MultiLayerConfiguration;
import org.deeplearning4j.nn.conf.NeuralNetConfiguration;
import org.deeplearning4j.nn.conf.inputs.InputType;
import org.deeplearning4j.nn.conf.layers.Convolution1DLayer;
import org.deeplearning4j.nn.conf.layers.DenseLayer;
import org.deeplearning4j.nn.conf.layers.OutputLayer;
import org.deeplearning4j.nn.multilayer.MultiLayerNetwork;
import org.deeplearning4j.nn.weights.WeightInit;
import org.deeplearning4j.optimize.listeners.ScoreIterationListener;
import org.nd4j.linalg.activations.Activation;
import org.nd4j.linalg.api.ndarray.INDArray;
import org.nd4j.linalg.dataset.DataSet;
import org.nd4j.linalg.dataset.api.iterator.DataSetIterator;
import org.nd4j.linalg.factory.Nd4j;
import org.nd4j.linalg.indexing.NDArrayIndex;
import org.nd4j.linalg.learning.config.Adam;
import org.nd4j.linalg.learning.config.Nadam;
import org.nd4j.linalg.lossfunctions.LossFunctions;
import org.nd4j.linalg.ops.transforms.Transforms;

/**
 * Every intermediate array, split length, metric list and the last trained network live in fields,
 * so one instance serves one run at a time and calls on it must not overlap.
 */
public class PredictByEntity {

    //explict API for user to control behaivor
    private static boolean isWriteDisk = false;//whether write predictCSV and metricCSV to disk
    /**
     * When true, getNextData prints split sizes, evalueByMetric prints each series' metrics, and
     * train prints each build to standard output.
     */
    public boolean visualize = false;//print more logs

    /**
     * Aggregation labels looped over by testAllAggTime; each must be an integer followed by H or
     * D, because that method strips the letter and parses the rest.
     */
    String[] aggTimeList = new String[]{"1D"};
    /**
     * Training sizes in days; testAllAggTime scales each one per aggregation label into a point
     * count for initDataCount.
     */
    Integer[] initDataCountList = new Integer[]{120};

    /**
     * Aggregation label; it selects the input folder through dataLocalPath and prefixes testTag,
     * and runTrainingAndPredict always resets it to one day.
     */
    String aggTime = "1D";
    String testPreix = "v" + aggTime;
    /**
     * Default cap on evaluation steps in days; testAllAggTime scales it per aggregation, and a
     * value of zero or less becomes -1, meaning no cap.
     */
    long stepTotalMaxInit = 90;//test max N days
    /**
     * Working cap on both the number of walk-forward steps and the length of each test window;
     * zero or less lifts the cap. runTrainingAndPredict sets it to 45, which also sizes the
     * training split for longer series.
     */
    long stepTotalMax = stepTotalMaxInit;
    /**
     * Requested training size in points; initData(String) uses it when positive, while
     * initData(int, List) overwrites it with the computed training row count.
     */
    long initDataCount = 0;

    /**
     * Selects the builder in buildModel: V2 and V3 pick their own builders and any other value
     * builds V1; it is also written into testTag.
     */
    String modelVersion = "V1";
    String modelMode = "BuildForEveryStep";
    /**
     * Folder name built by init from the current run settings; it names curResultDir.
     */
    String testTag = "";
    /**
     * Epoch count train uses for every model, since train always builds a fresh network.
     */
    int nEpochsFirst = 250;//for first
    /**
     * Read only by train_v1 when it resumes from a saved model file.
     */
    int nEpochsOther = 250;//for other

    String rootPath = "..";//put a result dir in project root dir
    /**
     * Input root for the CSV test drivers, laid out as data_byTime/data_<aggTime>/data_power; the
     * initializer captures only the starting one-day label, so callers that change aggTime rebuild
     * this path.
     */
    String dataLocalPath = rootPath + File.separator + "data_byTime" + File.separator + "data_" + aggTime + File.separator + "data_power";
    String resultPath = rootPath + File.separator + "result";
    String curResultDir; // resultPath + File.separator + testTag;
    /**
     * Per-series output directory; evalueByDcm and train build their file paths beneath it, so it
     * must be set before testTrainPredict.
     */
    String curMetricDir;//curResultDir + File.separator + dirName(one dc)

    /**
     * Seed passed to every network builder, so repeated builds start from the same initial
     * weights.
     */
    int seed = 12345;
    double learningRate = 0.0005;

    int dimFeature = 3;
    int dimLabel = 1;
    /**
     * Each input row holds dimFeature consecutive points and each label one point; window equals
     * dimFeature so the input width matches the window length.
     */
    int window = dimFeature;
    /**
     * Distance from a window's last point to its label: with 1 the label is the very next point,
     * and the first label index s = window + labelwSpan - 1 = 3.
     */
    int labelwSpan = 1;


    /**
     * The series as an n-by-1 column; windows and the normalization range are both taken from it.
     */
    INDArray dataRaw;
    /**
     * Row k holds raw points k, k+1 and k+2, and yData row k holds point k+3, so both have n-3
     * rows.
     */
    INDArray xData;
    INDArray yData;

    /**
     * Current train and test split in normalized units, rebuilt by getNextData and doPredict and
     * read by testTrainPredictForOne and evalueByDcm.
     */
    DataSet dsTrain;
    DataSet dsTest;

    /**
     * One row per walk-forward step, with columns mae, mape, ratioSum, deltaSum, yPredictSum and
     * yTruthSum in the order evalueByMetric builds them; initData clears these per-series lists.
     */
    ArrayList<INDArray> metricPredict = new ArrayList<>();//every is 1*6 matrix
    ArrayList<INDArray> metricBaseLatest = new ArrayList<>();//every is 1*6 matrix
    ArrayList<INDArray> metricBaseMoveAvg = new ArrayList<>();//every is 1*6 matrix
    /**
     * Pooled rows across all series of one test pass, filled by testTrainPredict and cleared at
     * the start of each directory scan.
     */
    ArrayList<INDArray> metricPredictAll = new ArrayList<>();//every is 1*6 matrix
    ArrayList<INDArray> metricBaseLatestAll = new ArrayList<>();//every is 1*6 matrix
    ArrayList<INDArray> metricBaseMoveAvgAll = new ArrayList<>();//every is 1*6 matrix

    /**
     * dataRawLen counts raw points, xyDataLen counts windows (three fewer), trainLenInit is the
     * row count of the first training split, and stepTotal is the number of rows after it.
     */
    long dataRawLen;
    long xyDataLen;
    long trainLenInit;
    long valLenInit;
    long testLenInit;
    long stepTotal;
    /**
     * Min and max of the whole series, set once per series in initData; raw2normal and normal2raw
     * both read them, so every array of one series shares one scaling.
     */
    double maxRange;
    double minRange;

    /**
     * Most recently trained network; doPredict rolls it forward, so a network must have been
     * trained before forecasting.
     */
    MultiLayerNetwork curModel;

    /**
     * Percent shares for the fallback split in initData, divided by 100 before use.
     */
    double ratioTrain = 90;//90%
    double ratioVal = 10;//10%

    //predict part, use the last window points, predict the upcoming future.
    PredictResult curResult = new PredictResult();
    /**
     * Rounded forecast values from the last doPredict, printed in the run log.
     */
    ArrayList<Long> PredictOutput = new ArrayList<>();
    /**
     * Run log buffer; runTrainingAndPredict replaces it at the start of each call and printResult
     * flushes it.
     */
    StringBuilder output = new StringBuilder();

    /**
     * Forecast horizon in days; runTrainingAndPredict overwrites this default from configuration
     * before forecasting.
     */
    int SUSTAINABILITY_PREDICT_DAYS = 150;
    /**
     * Base time for forecast timestamps; forecast point i is stamped i+1 days after it.
     */
    Date latestDate;
    int entityId;
    /**
     * Cap on held-out rows when a series yields 120 windows or fewer.
     */
    int testCount = 10;

    /**
     * Runs the CSV test pass for every label in aggTimeList and every size in initDataCountList.
     */
    public static void main(String[] args) throws Exception {
        PredictByEntity instance = new PredictByEntity();
        instance.testAllAggTime();
    }

    /**
     * The result code comes from initData; on a short series the method returns early with only
     * the timing set and no forecast points.
     */
    public PredictResult runTrainingAndPredict(int entityId, List<Long> datas, Date latestDate) throws Exception {
        // A fresh log for each call means the output printed at the end covers only this entity.
        output = new StringBuilder();
        printToOutput("\r\n==================PredictBegin========================");
        Date begin = new Date();
        this.latestDate = latestDate;
        this.entityId = entityId;

        // A non-numeric configured value makes parseInt throw here, before any data is read.
        SUSTAINABILITY_PREDICT_DAYS = Integer.parseInt(Configuration.getProperty(InternalProperty.SUSTAINABILITY_PREDICT_DAYS.name()));
        aggTime = "1D";
        testPreix = "v" + aggTime;

        // Fixed settings for this path: at most 45 walk-forward steps, with test windows of up to
        // 45 rows.
        stepTotalMax = 45;//test max N days

        initDataCount = 110;//init 110 points for train

        // init must come after the settings above, because testTag records stepTotalMax and
        // initDataCount as they are now and curResultDir is used next.
        init();
        String dirName = "entityId" + entityId+"_inputLength"+datas.size();
        curMetricDir = curResultDir + File.separator + dirName; // one dc dir
        createDir(curMetricDir);
        // curResult is replaced here, so the result model that outputMetric sets later lands on
        // the object that is returned.
        curResult = initData(entityId,datas);

        //check data
        if(curResult.resultCode != PredictResult.PredictResultCode.Normal)
        {
            Date end = new Date();
            curResult.setTimeUsed(end.getTime() - begin.getTime());
            curResult.setTimeRun(begin);

            printResult(datas);
            return curResult;
        }

        // Backtesting must run first, because outputMetric, reached from it, sets the result model
        // that trainByAllData and doPredict read.
        testTrainPredict();

        trainByAllData();
        // When the network was not chosen, curModel is still the network from the last backtest
        // step; doPredict rolls it forward anyway but then discards its output for a baseline.
        doPredict();

        Date end = new Date();
        curResult.setTimeUsed(end.getTime() - begin.getTime());
        curResult.setTimeRun(begin);

        printResult(datas);

        return curResult;
    }

    /**
     * Writes the collected log once, as a single debug entry and to standard output.
     */
    private void printResult(List<Long> datas) {
        printToOutput("PredictInput ="+datas);
        printToOutput("PredictOutput="+PredictOutput);
        printToOutput(curResult.toString());
        printToOutput("==================PredictEnd========================");
        AppLogger.debug(output.toString());
        System.out.println(output.toString());
    }

    /**
     * Runs only when backtesting picked the network; any failure is printed and swallowed, leaving
     * curModel as the last backtest model.
     */
    private void trainByAllData() {
        if(curResult.getResultModel() != PredictResult.PredictResultModel.NeuralNetwork)
        {
            return;
        }
        try {
            INDArray trainDataX = raw2normal(xData);
            INDArray trainDataY = raw2normal(yData);
            DataSet ds = new DataSet(trainDataX, trainDataY);
            // -1 appears only in train's visualize log line, since train builds the same kind of
            // network for every step.
            int step = -1;
            curModel = train(ds, step);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Backtests one fixed CSV file with a 90-step cap and 120 training points, which
     * initData(String) turns into 117 training windows.
     */
    public void testCustomFile() throws Exception {
        //setup for test
        aggTime = "1D";//test agg time
        testPreix = "v" + aggTime;
        stepTotalMax = 90;//test max N days
        dataLocalPath = rootPath + File.separator + "data_byTime" + File.separator + "data_" + aggTime + File.separator + "data_power";
        initDataCount = 120;

        init();
        String dirName = "data-host01.example";
        String fileName = "MeasurementData-IDC9-8098.csv";
        String filePath = dataLocalPath + File.separator + dirName + File.separator + fileName;
        curMetricDir = curResultDir + File.separator + dirName; // one dc dir
        createDir(curMetricDir);
        boolean isOk = initData(filePath);
        if (isOk) {
            testTrainPredict();
        }
    }

    /**
     * Backtests every file at three-day aggregation; initDataCount 0 makes initData(String) fall
     * back to the 90/10 split.
     */
    public void testCustomAggTime() throws Exception {
        //setup for test
        aggTime = "3D";//test agg time
        testPreix = "v" + aggTime;
        stepTotalMax = 30;//test max 30 days
        dataLocalPath = rootPath + File.separator + "data_byTime" + File.separator + "data_" + aggTime + File.separator + "data_power";
        initDataCount = 0;

        testOneAggTime();
    }

    public void testAllAggTime() throws Exception {
        for(String time:aggTimeList)
        {
            for(Integer count:initDataCountList)
            {
                aggTime = time;//test agg time
                testPreix = "v" + aggTime;

                // Hourly labels: for 12H, pointsPerDay = 24/12 = 2, so a 90-day cap becomes 180
                // steps and 120 days become 240 points.
                if(time.endsWith("H"))//12H
                {
                    int value = Integer.parseInt(time.replaceAll("H",""));
                    int pointsPerDay = 24/value;
                    stepTotalMax = (stepTotalMaxInit>0)?stepTotalMaxInit*pointsPerDay:-1;//-1 for test all days
                    initDataCount = count*pointsPerDay;
                }
                else{
                    // Daily labels: for 3D the cap becomes 90/3 = 30 and the count 120/3 = 40;
                    // both divisions truncate.
                    int value = Integer.parseInt(time.replaceAll("D","")); //3D
                    stepTotalMax = (stepTotalMaxInit>0)?(int)(stepTotalMaxInit/value):-1;//-1 for test all days
                    initDataCount = count/value;
                }

                dataLocalPath = rootPath + File.separator + "data_byTime" + File.separator + "data_" + aggTime + File.separator + "data_power";
                testOneAggTime();
            }
        }
    }

    /**
     * Each scan clears the pooled lists first, so each one writes an aggregate of its own files
     * only.
     */
    public void testOneAggTime() throws Exception {
        init();
        testDCMInstanceLevel();
        testDCLevel();
    }

    /**
     * Treats every .csv file directly in dataLocalPath as one series and skips a file whose
     * initData fails; listFiles returns null for a missing directory, which makes the loop throw.
     */
    public void testDCMInstanceLevel()  throws Exception {
        metricPredictAll.clear();
        metricBaseLatestAll.clear();
        metricBaseMoveAvgAll.clear();

        File file = new File(dataLocalPath);
        File[] dirList = file.listFiles();
        boolean isOk = false;
        for (int i = 0; i < dirList.length; i++)
        {
            String fileName = dirList[i].getName();
            if (dirList[i].isFile() && fileName.endsWith(".csv"))
            {
                // A file a.csv gets the result folder a_csv.
                String dirName = fileName.replace(".csv","_csv");// one dc dir
                curMetricDir = curResultDir + File.separator + dirName; // one dc dir
                createDir(curMetricDir);
                isOk = initData(dirList[i].getAbsolutePath());
                if (isOk) {
                    testTrainPredict();
                }
            }
        }
        // The pooled aggregate also reruns the model choice in outputMetric over all files
        // together.
        outputMetric(curResultDir, metricPredictAll, metricBaseLatestAll, metricBaseMoveAvgAll);
    }

    /**
     * Walks one level of subdirectories, backtests their files, and mirrors the folder tree under
     * curResultDir.
     */
    public void testDCLevel() throws Exception {
        metricPredictAll.clear();
        metricBaseLatestAll.clear();
        metricBaseMoveAvgAll.clear();

        File file = new File(dataLocalPath);
        File[] dirList = file.listFiles();
        boolean isOk = false;
        for (int i = 0; i < dirList.length; i++)
        {
            if (!dirList[i].isDirectory())
                continue;

            String fileName = dirList[i].getName();
            String dirName = curResultDir + File.separator + fileName;
            createDir(dirName);

            File[] tempList = dirList[i].listFiles();
            for (int j = 0; j < tempList.length; j++)
            {
                if (tempList[j].isFile()) {
                    fileName = tempList[j].getName();
                    // Only files named MeasurementData*.csv are used; other files in the
                    // subdirectory are skipped.
                    if (!(fileName.startsWith("MeasurementData") && fileName.endsWith(".csv")))
                        continue;

                    // dir/MeasurementData-x.csv writes its results under dir/MeasurementData-x.
                    curMetricDir = dirName + File.separator + fileName.replace(".csv","");// nested dc dir
                    createDir(curMetricDir);
                    isOk = initData(tempList[j].getAbsolutePath());
                    if (isOk) {
                        testTrainPredict();
                    }
                }
            }
        }
        String dirName = curResultDir + File.separator + "metricForDCLevel";
        createDir(dirName);
        outputMetric(dirName, metricPredictAll, metricBaseLatestAll, metricBaseMoveAvgAll);
    }

    /**
     * With the settings from runTrainingAndPredict the tag is
     * v1D-ModelV1_BuildForEveryStep_Epoch250_250_stepMax45_initCount110_dimFea3.
     */
    public void init() throws Exception {
        testTag = testPreix + "-Model" + modelVersion+"_"+modelMode+"_Epoch"+nEpochsFirst+"_"+nEpochsOther
                +"_stepMax"+ stepTotalMax+"_initCount"+initDataCount+"_dimFea"+dimFeature;
        curResultDir = resultPath + File.separator + testTag;
        createDir(curResultDir);
    }

    /**
     * While isWriteDisk is false, its default, this returns true without touching the disk;
     * otherwise it returns true when the directory exists or mkdirs creates it with any parents.
     */
    public static boolean createDir(String destDirName) {
        if (!isWriteDisk)
            return true;

        File dir = new File(destDirName);
        if (dir.exists()) {
            return true;
        }
        if (!destDirName.endsWith(File.separator)) {
            destDirName = destDirName + File.separator;
        }
        if (dir.mkdirs()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the values into an n-by-1 matrix; a null element makes unboxing throw
     * NullPointerException.
     */
    private INDArray getRawData(List<Long> datas)
    {
        long[][] xTmp = new long[datas.size()][1];
        for(int i=0;i<datas.size();i++)
        {
            xTmp[i][0] = datas.get(i);
        }

        INDArray x = Nd4j.create(xTmp);
        return x;
    }

    /**
     * Builds the windows and the first split for an in-memory series, and reports a short series
     * through the result code instead of throwing.
     */
    public PredictResult initData(int entityId, List<Long> datas) throws Exception {

        System.out.println("\n\n============initData("+entityId+")========Begin=======");

        PredictResult ret = new PredictResult();
        ret.setEntityId(entityId);
        ret.setResultCode(PredictResult.PredictResultCode.Normal);
        ret.setInputLength(datas.size());

        metricPredict.clear();
        metricBaseLatest.clear();
        metricBaseMoveAvg.clear();

        dataRawLen = datas.size();
        // Stops before building windows when there are fewer than 14 points; 14 points give 11
        // windows.
        if(dataRawLen < 14)
        {
            ret.setResultCode(PredictResult.PredictResultCode.NoResultWithoutEnoughData);
            return ret;
        }
        dataRaw = getRawData(datas);

        //range for normalization
        maxRange = dataRaw.maxNumber().doubleValue();
        minRange = dataRaw.minNumber().doubleValue();

        ArrayList<INDArray> xList = new ArrayList<>();
        ArrayList<INDArray> yList = new ArrayList<>();
        int s = window + labelwSpan-1;
        for (int i = s; i < dataRawLen; i++) {
            double[][] xTmp = new double[1][dimFeature];
            for(int j=0;j<dimFeature;j++)
            {
                // The index reduces to i-3+j, so the row for label i holds points i-3, i-2 and
                // i-1.
                xTmp[0][j] = dataRaw.getFloat(i-labelwSpan+1-window+j);
            }

            double[] yTmp = new double[1];
            yTmp[0] = dataRaw.getFloat(i);

            INDArray x = Nd4j.create(xTmp);
            INDArray y = Nd4j.create(yTmp);
            xList.add(x);
            yList.add(y);
        }

        // Stacking the 1-by-3 rows gives an (n-3)-by-3 feature matrix and an (n-3)-by-1 label
        // column.
        xData = Nd4j.vstack(xList);
        yData = Nd4j.vstack(yList);
        xyDataLen = xData.shape()[0];
        if(xyDataLen < 6)
        {
            ret.setResultCode(PredictResult.PredictResultCode.NoResultWithoutEnoughData);
            return ret;
        }

        //set initial value
        if (xyDataLen >=210) {
            trainLenInit = xyDataLen - 2*stepTotalMax;
            trainLenInit = (trainLenInit<110)?110:trainLenInit;
            valLenInit = (xyDataLen - trainLenInit);
            initDataCount = trainLenInit;
        }
        else if(xyDataLen >120) {
            trainLenInit = xyDataLen - 2*stepTotalMax;
            trainLenInit = (trainLenInit<110)?110:trainLenInit;
            valLenInit = (xyDataLen - trainLenInit);
            initDataCount = trainLenInit;
        }else{
            // Short series hold back 10 percent, truncated and capped at testCount: 100 windows
            // give 10 held back and 90 training rows, and 11 windows give 1 and 10.
            trainLenInit = (long) (xyDataLen * ratioTrain / 100);
            valLenInit = (long) (xyDataLen * ratioVal / 100);
            valLenInit = (valLenInit < testCount)?valLenInit:testCount;
            trainLenInit = xyDataLen - valLenInit;
            initDataCount = trainLenInit;
        }

        // Each backtest step moves one of these rows into training.
        stepTotal = xyDataLen - trainLenInit;
        if(stepTotal<=0)
        {
            ret.setResultCode(PredictResult.PredictResultCode.NoResultWithoutEnoughData);
            return ret;
        }

        printToOutput("entityId="+entityId+"--dataLen="+dataRawLen
                +"--xyDataLen="+xyDataLen+"--trainLenInit="+trainLenInit+"--stepTotal="+stepTotal);

        return ret;
    }

    /**
     * File-based variant used by the test drivers; it returns false instead of throwing when the
     * file cannot be read or the split is empty.
     */
    public boolean initData(String filename) throws Exception {
        System.out.println("\n\n============initData("+filename+")========Begin=======");

        metricPredict.clear();
        metricBaseLatest.clear();
        metricBaseMoveAvg.clear();

        DataSet dsITPower;
        try {
            // All columns are read as features with no label, and a one-column file gives one
            // value per row, so getFloat(i) below reads row i.
            dsITPower = readCSVDatasetForITPower(filename);
        }catch (Throwable t)
        {
            t.printStackTrace();
            System.out.println("\n\n============initData("+filename+")========Failed=======");
            return false;
        }

        dataRaw = dsITPower.getFeatures();
        // This local shadows the field, so the field keeps the length from an earlier series.
        long dataRawLen = dataRaw.shape()[0];
        System.out.println("\n\n--------"+filename+"---------dataLen="+dataRawLen);
        //range for normalization
        maxRange = dataRaw.maxNumber().doubleValue();
        minRange = dataRaw.minNumber().doubleValue();

        ArrayList<INDArray> xList = new ArrayList<>();
        ArrayList<INDArray> yList = new ArrayList<>();
        int s = window + labelwSpan-1;
        for (int i = s; i < dataRawLen; i++) {
            double[][] xTmp = new double[1][dimFeature];
            for(int j=0;j<dimFeature;j++)
            {
                xTmp[0][j] = dataRaw.getFloat(i-labelwSpan+1-window+j);
            }

            double[] yTmp = new double[1];
            yTmp[0] = dataRaw.getFloat(i);

            INDArray x = Nd4j.create(xTmp);
            INDArray y = Nd4j.create(yTmp);
            xList.add(x);
            yList.add(y);
        }

        xData = Nd4j.vstack(xList);
        yData = Nd4j.vstack(yList);
        xyDataLen = xData.shape()[0];
        if(xyDataLen < 6)
        {
            System.out.println("\n\n============initData("+filename+")====xyDataLen="+xyDataLen+"<6====Failed=======");
            return false;
        }

        //set initial value
        if (initDataCount <= 0) {
            trainLenInit = (long) (xyDataLen * ratioTrain / 100);
            valLenInit = (long) (xyDataLen * ratioVal / 100);
        } else {
            trainLenInit = initDataCount-dimFeature;
            valLenInit = (xyDataLen-trainLenInit)/2;
        }

        if((trainLenInit <= 0) || (valLenInit <= 0))
        {
            System.out.println("\n\n============initData("+filename+")====trainLenInit="
                    +trainLenInit+"<=0,xyDataLen="+xyDataLen+",valLenInit="+valLenInit+"====Failed=======");
            return false;
        }

        testLenInit = xyDataLen - trainLenInit-valLenInit;
        // stepTotal covers both the validation and the test rows, 83 in the example above.
        stepTotal = xyDataLen - trainLenInit;
        if(stepTotal<=0)
        {
            System.out.println("\n\n============initData("+filename+")====stepTotal="
                    +stepTotal+"<=0,xyDataLen="+xyDataLen+",trainLenInit="+trainLenInit+"====Failed=======");
            return false;
        }

        return true;
    }

    /**
     * Min-max scaling to 0..1: over the range 100 to 300, 200 maps to 0.5. A constant series
     * divides by 1, so every value becomes 0, and sub returns a new array, so the input is
     * unchanged.
     */
    public INDArray raw2normal(INDArray input) {
        INDArray out = input.sub(minRange);
        out.divi((maxRange>minRange)?(maxRange-minRange):1);
        return out;
    }

    /**
     * Inverse of raw2normal: 0.5 over 100..300 gives 200. For a constant series the product is 0
     * and the result is minRange, which matches the zero raw2normal produced.
     */
    public INDArray normal2raw(INDArray input) {
        INDArray out = input.mul(maxRange-minRange);
        out.addi(minRange);
        return out;
    }

    /**
     * Same split as getNextData, except that the test part always runs to the last row regardless
     * of stepTotalMax.
     */
    public boolean getNextData_v1(int step) throws Exception {
        if(step>=stepTotal)
        {
            return false;
        }

        long trainLen = trainLenInit+step;
        INDArray trainDataX = xData.get(NDArrayIndex.interval(0, trainLen));
        INDArray testDataX = xData.get(NDArrayIndex.interval(trainLen, xyDataLen));
        INDArray trainDataY = yData.get(NDArrayIndex.interval(0, trainLen));
        INDArray testDataY = yData.get(NDArrayIndex.interval(trainLen, xyDataLen));

        //normalize
        trainDataX = raw2normal(trainDataX);
        testDataX = raw2normal(testDataX);
        trainDataY = raw2normal(trainDataY);
        testDataY = raw2normal(testDataY);

        dsTrain = new DataSet(trainDataX, trainDataY);
        dsTest = new DataSet(testDataX, testDataY);

        return true;
    }

    /**
     * Returns false once step reaches stepTotal, leaving the previous datasets in place; with
     * trainLenInit 110, step 2, a cap of 45 and 200 windows, training rows are 0-111 and test rows
     * 112-156, since intervals exclude their end.
     */
    public boolean getNextData(int step) throws Exception {
        if(step>=stepTotal)
        {
            return false;
        }

        long trainLen = trainLenInit+step;
        // A cap of zero or less tests on every remaining row; otherwise the window is clipped at
        // xyDataLen.
        long testLens = (stepTotalMax>0)?(trainLen+stepTotalMax):xyDataLen;
        testLens = (testLens<xyDataLen)?testLens:xyDataLen;

        if (visualize) {
            System.out.println("\n\n----------trainLen=" + trainLen + "--testLens=" + testLens + "---");
        }
        INDArray trainDataX = xData.get(NDArrayIndex.interval(0, trainLen));
        INDArray testDataX = xData.get(NDArrayIndex.interval(trainLen, testLens));
        INDArray trainDataY = yData.get(NDArrayIndex.interval(0, trainLen));
        INDArray testDataY = yData.get(NDArrayIndex.interval(trainLen, testLens));

        //normalize
        trainDataX = raw2normal(trainDataX);
        testDataX = raw2normal(testDataX);
        trainDataY = raw2normal(trainDataY);
        testDataY = raw2normal(testDataY);

        dsTrain = new DataSet(trainDataX, trainDataY);
        dsTest = new DataSet(testDataX, testDataY);

        return true;
    }

    /**
     * Builds a three-row toy regression set whose label is the sum of two seeded random inputs
     * drawn from [11, 20) and [51, 60), then shuffles it.
     */
    public DataSet getTrainingData() {

        int MIN_RANGE = 1;
        int MAX_RANGE = 10;
        int N_SAMPLES = 3;
        int seed = 1234;
        Random rand = new Random(seed);
        double sum[] = new double[N_SAMPLES];
        double input1[] = new double[N_SAMPLES];
        double input2[] = new double[N_SAMPLES];
        for (int i = 0; i < N_SAMPLES; i++) {
            input1[i] = 10+MIN_RANGE + (MAX_RANGE - MIN_RANGE) * rand.nextDouble();
            input2[i] = 50+MIN_RANGE + (MAX_RANGE - MIN_RANGE) * rand.nextDouble();
            sum[i] = input1[i] + input2[i];
        }
        INDArray inputNDArray1 = Nd4j.create(input1, new int[]{N_SAMPLES, 1});
        INDArray inputNDArray2 = Nd4j.create(input2, new int[]{N_SAMPLES, 1});
        System.out.println("--------inputNDArray1---------\n" + inputNDArray1);
        System.out.println("--------inputNDArray2---------\n" + inputNDArray2);

        // hstack gives a 3-by-2 feature matrix with one row per sample; the vstack column is only
        // printed.
        INDArray inputNDArrayH = Nd4j.hstack(inputNDArray1, inputNDArray2);
        INDArray inputNDArrayV = Nd4j.vstack(inputNDArray1, inputNDArray2);
        System.out.println("--------inputNDArrayH.shape()=" + inputNDArrayH.shape());
        System.out.println("--------inputNDArrayH---------\n" + inputNDArrayH);
        System.out.println("--------inputNDArrayV.shape()=" + inputNDArrayH.shape());
        System.out.println("--------inputNDArrayV---------\n" + inputNDArrayV);

        INDArray outPut = Nd4j.create(sum, new int[]{N_SAMPLES, 1});
        DataSet dataSet = new DataSet(inputNDArrayH, outPut);
        dataSet.shuffle();

        return dataSet;
    }

    /**
     * Runs min(stepTotalMax, stepTotal) steps, or all stepTotal when the cap is zero or less;
     * stepTotal 90 with a cap of 45 runs steps 0 to 44, and each step adds one row to each
     * per-series list.
     */
    public void testTrainPredict() throws Exception {

        long stepTarget = (stepTotalMax<=0)?stepTotal:(stepTotalMax<stepTotal)?stepTotalMax:stepTotal;
        for (int i = 0; i < stepTarget; i++) {
            getNextData(i);
            testTrainPredictForOne(i);
        }

        // Per-series rows are pooled before outputMetric, which also sets the result model for
        // this series.
        metricPredictAll.addAll(metricPredict);
        metricBaseLatestAll.addAll(metricBaseLatest);
        metricBaseMoveAvgAll.addAll(metricBaseMoveAvg);
        outputMetric(curMetricDir, metricPredict, metricBaseLatest, metricBaseMoveAvg);
    }

    /**
     * If any list is empty, the moving-average baseline is chosen and nothing is written.
     */
    private void outputMetric(String metricDir, ArrayList<INDArray> metricPredict,
                              ArrayList<INDArray> metricBaseLatest,
                              ArrayList<INDArray> metricBaseMoveAvg) {
        if((metricPredict.size()==0)||
           (metricBaseLatest.size()==0)||
           (metricBaseMoveAvg.size()==0))//nosufficient data for first Step
        {
            printToOutput("===========outputMetric("+ metricDir+"_trainLenInit"+trainLenInit+")=========failed====metricPredict.size()==0======");
            curResult.setResultModel(PredictResult.PredictResultModel.BaseMoveAverage);
            return;
        }

        printToOutput("===========outputMetric("+ metricDir + "_trainLenInit" + trainLenInit + ")=========Begin==========");

        INDArray metricPredictAOriginal = Nd4j.vstack(metricPredict);
        INDArray metricBaselineAOriginal = Nd4j.vstack(metricBaseLatest);
        INDArray metricBaselineMoveAvgAOriginal = Nd4j.vstack(metricBaseMoveAvg);
        writeMetricCsv(metricDir, metricPredictAOriginal, "metricPredictAOriginal.csv", "original");
        writeMetricCsv(metricDir, metricBaselineAOriginal, "metricBaselineAOriginal.csv", "original");
        writeMetricCsv(metricDir, metricBaselineMoveAvgAOriginal, "metricBaselineMoveAvgAOriginal.csv", "original");

        // Absolute values make over-forecast and under-forecast count alike in the signed columns,
        // such as ratioSum and deltaSum, before averaging.
        INDArray metricPredictA =  Transforms.abs(metricPredictAOriginal,true);
        INDArray metricBaselineA =  Transforms.abs(metricBaselineAOriginal,true);
        INDArray metricBaselineMoveAvgA =  Transforms.abs(metricBaselineMoveAvgAOriginal,true);

        INDArray metricPredictM = metricPredictA.mean(0);
        INDArray metricBaselineM = metricBaselineA.mean(0);
        INDArray metricBaselineMoveAvgM = metricBaselineMoveAvgA.mean(0);
        INDArray metricPredictS = metricPredictA.std(0);
        INDArray metricBaselineS = metricBaselineA.std(0);
        INDArray metricBaselineMoveAvgS = metricBaselineMoveAvgA.std(0);
        INDArray metricPredictMax = metricPredictA.max(0);
        INDArray metricBaselineMax = metricBaselineA.max(0);
        INDArray metricBaselineMoveAvgMax = metricBaselineMoveAvgA.max(0);
        INDArray metricPredictMin = metricPredictA.min(0);
        INDArray metricBaselineMin = metricBaselineA.min(0);
        INDArray metricBaselineMoveAvgMin = metricBaselineMoveAvgA.min(0);

        // Twelve 1-by-6 rows in the order mean, std, max and min, each for network, last value and
        // moving average, which matches the names getMetricTag gives rows 0-11.
        ArrayList<INDArray> list = new ArrayList<>();
        list.add(metricPredictM);
        list.add(metricBaselineM);
        list.add(metricBaselineMoveAvgM);
        list.add(metricPredictS);
        list.add(metricBaselineS);
        list.add(metricBaselineMoveAvgS);
        list.add(metricPredictMax);
        list.add(metricBaselineMax);
        list.add(metricBaselineMoveAvgMax);
        list.add(metricPredictMin);
        list.add(metricBaselineMin);
        list.add(metricBaselineMoveAvgMin);

        INDArray metricStatistic = Nd4j.vstack(list);
        writeMetricCsv(metricDir, metricStatistic, "metricStatistic.csv",null);

        printout("mean-predict---",metricPredictM);
        printout("mean-baseLatest",metricBaselineM);
        printout("mean-baseMovAvg",metricBaselineMoveAvgM);
        printout("std-predict---",metricPredictS);
        printout("std-baseLatest",metricBaselineS);
        printout("std-baseMovAvg",metricBaselineMoveAvgS);
        printout("max-predict---",metricPredictMax);
        printout("max-baseLatest",metricBaselineMax);
        printout("max-baseMovAvg",metricBaselineMoveAvgMax);
        printout("min-predict---",metricPredictMin);
        printout("min-baseLatest",metricBaselineMin);
        printout("min-baseMovAvg",metricBaselineMoveAvgMin);

        printToOutput("===========outputMetric("+ metricDir+")=========Done==========");

        //only for sustaianbility
        double ratioSumNN = metricPredictM.getDouble(2);
        double ratioSumBaseLatest = metricBaselineM.getDouble(2);
        double ratioSumBaseMoveAvg = metricBaselineMoveAvgM.getDouble(2);

        if((ratioSumNN<ratioSumBaseLatest)&&(ratioSumNN<ratioSumBaseMoveAvg))
        {
            curResult.setResultModel(PredictResult.PredictResultModel.NeuralNetwork);
        }else if(ratioSumBaseLatest < ratioSumBaseMoveAvg)
        {
            curResult.setResultModel(PredictResult.PredictResultModel.BaseLatest);
        }else{
            curResult.setResultModel(PredictResult.PredictResultModel.BaseMoveAverage);
        }
    }

    /**
     * Expects a row laid out as evalueByMetric builds it: mae, mape, ratioSum, deltaSum,
     * yPredictSum, yTruthSum.
     */
    private void printout(String tag, INDArray metricPredictM) {
        printToOutput("--"+tag+"--mae="+metricPredictM.getDouble(0)+"--mape="+metricPredictM.getDouble(1)+"--ratioSum="+metricPredictM.getDouble(2)
                +"--deltaSum="+metricPredictM.getDouble(3)+"--yPredictSum="+metricPredictM.getDouble(4)+"--yTruthSum="+metricPredictM.getDouble(5));

    }

    /**
     * Lines end in CRLF; nothing is printed until printResult.
     */
    private void printToOutput(String msg)
    {
        output.append(msg+"\r\n");
    }

    /**
     * Writes one CSV line per metric row under a fixed header, only when isWriteDisk is true;
     * errors are printed and the run continues.
     */
    private void writeMetricCsv(String metricDir, INDArray metric, String fileName,String tagInput) {
        if(!isWriteDisk)
            return;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("tag, mae, mape, ratioSum, deltaSum, yPredictSum, yTruthSum\r\n");
            long[] shape = metric.shape();
            for (long i = 0; i < shape[0]; i++) {
                String tag = getMetricTag(tagInput,i);
                double mae = metric.getDouble(i, 0);
                double mape = metric.getDouble(i, 1);
                double ratioSum = metric.getDouble(i, 2);
                double deltaSum = metric.getDouble(i, 3);
                double yPredictSum = metric.getDouble(i, 4);
                double yTruthSum = metric.getDouble(i, 5);
                sb.append(tag + "," + mae + "," + mape + "," + ratioSum + ","
                        + deltaSum + "," + yPredictSum + "," + yTruthSum +"\r\n");
            }
            FileWriter fw = new FileWriter(metricDir + File.separator + fileName);
            fw.write(sb.toString());
            fw.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null tag, rows 0-11 get the names of outputMetric's statistic rows and any later row
     * gets tag; otherwise every row gets tagInput.
     */
    private String getMetricTag(String tagInput, long i) {
        String tag = "tag";
        if(tagInput==null)
        {
            if(i==0) tag="mean-predict";
            else if(i==1) tag="mean-baseLatest";
            else if(i==2) tag="mean-baseMoveAvg";
            else if(i==3) tag="std-predict";
            else if(i==4) tag="std-baseLatest";
            else if(i==5) tag="std-baseMoveAvg";
            else if(i==6) tag="max-predict";
            else if(i==7) tag="max-baseLatest";
            else if(i==8) tag="max-baseMoveAvg";
            else if(i==9) tag="min-predict";
            else if(i==10) tag="min-baseLatest";
            else if(i==11) tag="min-baseMoveAvg";
        }else{
            tag=tagInput;
        }
        return tag;
    }

    /**
     * Uses the split from the latest getNextData call; the new network replaces curModel before it
     * is scored.
     */
    public void testTrainPredictForOne(int step) throws Exception {
        DataSet ds = dsTrain;
        MultiLayerNetwork model = train(ds,step);
        curModel = model;

        evalueByDcm(step,model);
    }

    /**
     * Mean absolute error over rows: predictions [3, 5] against [4, 4] give (1+1)/2 = 1. abs runs
     * in place on the copy made by sub, so both inputs stay unchanged.
     */
    public static float mae(INDArray yPreidct, INDArray yTruth) {
        INDArray scoreArr = yPreidct.sub(yTruth);
        Transforms.abs(scoreArr, false);

        float score = scoreArr.sumNumber().floatValue();
        score /= (float) scoreArr.size(0);

        return score;
    }

    /**
     * Mean of |(p-t)/t| as a fraction, not a percent: 110 against 100 gives 0.1. A zero truth
     * value makes its term infinite or NaN, and that carries into the mean.
     */
    public static float mape(INDArray yPreidct, INDArray yTruth) {
        INDArray scoreArr = yPreidct.sub(yTruth);
        scoreArr = scoreArr.div(yTruth);
        Transforms.abs(scoreArr, false);
        float score = scoreArr.sumNumber().floatValue();
        score /= (float) scoreArr.size(0);
        return score;
    }

    /**
     * Forecasts SUSTAINABILITY_PREDICT_DAYS days from the three most recent points with all three
     * methods, then keeps the series named by the result model.
     */
    private void doPredict() throws Exception {
        //start from the last known window
        INDArray testDataX = Nd4j.hstack(xData.get(NDArrayIndex.interval(xyDataLen-1, xyDataLen), NDArrayIndex.interval(1, dimFeature)),
                yData.get(NDArrayIndex.interval(xyDataLen-1, xyDataLen)));
        INDArray testDataY = yData.get(NDArrayIndex.interval(xyDataLen-1, xyDataLen));

        //normalize
        testDataX = raw2normal(testDataX);
        testDataY = raw2normal(testDataY);

        dsTest = new DataSet(testDataX, testDataY);

        DataSet predict = dsTest.get(0);
        INDArray yTruth = dsTest.getLabels();

        INDArray x = predict.getFeatures();
        long[] shapeFea = x.shape();
        int shapeX = (int)shapeFea[1];

        INDArray yOriginal = predict.getLabels();
        // The last-value baseline repeats this last known point for every day.
        double[][] yTmp = {{yOriginal.getFloat(0, 0)}};
        INDArray yFirst = Nd4j.create(yTmp);
        INDArray xMoveAvg = x;
        ArrayList<INDArray> ypList = new ArrayList<>();
        ArrayList<INDArray> ybList = new ArrayList<>();
        ArrayList<INDArray> ybListMoveAvg = new ArrayList<>();
        // Each iteration shifts the window left and appends that step's output, so later days
        // build on earlier forecasts; for the moving average on [8, 9, 10], day 1 is 9, the window
        // becomes [9, 10, 9], and day 2 is about 9.33.
        for(int i=0;i<SUSTAINABILITY_PREDICT_DAYS;i++)
        {
            ybList.add(yFirst);

            INDArray yMoveAvg = xMoveAvg.mean(1);
            ybListMoveAvg.add(yMoveAvg);

            // The network sees normalized windows; all series are mapped back to raw units only
            // after the loop.
            INDArray yOne = curModel.output(x);
            ypList.add(yOne);

            double[][] xTmp = new double[1][shapeX];
            int j=0;
            for(j=0;j<shapeX-1;j++)
            {
                xTmp[0][j] = x.getFloat(0,j+1);
            }
            xTmp[0][j] = yOne.getFloat(0,0);
            x = Nd4j.create(xTmp);

            //for moveavg
            xTmp = new double[1][shapeX];
            for(j=0;j<shapeX-1;j++)
            {
                xTmp[0][j] = xMoveAvg.getFloat(0,j+1);
            }
            xTmp[0][j] = yMoveAvg.getFloat(0,0);
            xMoveAvg = Nd4j.create(xTmp);
        }
        INDArray yPreidct = Nd4j.vstack(ypList);
        INDArray yBaseline = Nd4j.vstack(ybList);
        INDArray yBaselineMoveAvg = Nd4j.vstack(ybListMoveAvg);

        //unnormalize
        yPreidct = normal2raw(yPreidct);
        yBaseline = normal2raw(yBaseline);
        yBaselineMoveAvg = normal2raw(yBaselineMoveAvg);
        yTruth = normal2raw(yTruth);

        PredictResult.PredictResultModel modelType = curResult.getResultModel();
        INDArray yResult;
        // Any other model, including last-value, falls through to the last-value series.
        if(modelType == PredictResult.PredictResultModel.NeuralNetwork)
            yResult = yPreidct;
        else if(modelType == PredictResult.PredictResultModel.BaseMoveAverage)
            yResult = yBaselineMoveAvg;
        else
            yResult = yBaseline;

        PredictOutput.clear();
        PtData[] datas = new PtData[SUSTAINABILITY_PREDICT_DAYS];
        // Timestamps step in fixed 86,400,000 ms days from latestDate, so the first point is one
        // day after it; each value is rounded to the nearest whole number.
        long msForOneDay = (long)1000*24*3600;
        for(int i=0;i<SUSTAINABILITY_PREDICT_DAYS;i++)
        {
            datas[i] = new PtData();
            datas[i].setEntityId(entityId);
            datas[i].setTime(new Date(latestDate.getTime()+(i+1)*msForOneDay));
            long value = Math.round(yResult.getDouble(i,0));
            datas[i].setValue64(value);

            PredictOutput.add(value);
        }
        curResult.setDatas(datas);
    }

    /**
     * Scores one backtest step: from the first test row, each method is rolled forward for as many
     * days as there are test rows and compared with the true labels.
     */
    private void evalueByDcm(int step, MultiLayerNetwork model) throws Exception {
        DataSet predict = dsTest.get(0);
        INDArray yTruth = dsTest.getLabels();

        INDArray x = predict.getFeatures();
        long[] shapeFea = x.shape();
        int shapeX = (int)shapeFea[1];

        // The last feature of the first test row is the final point before the test window, which
        // the last-value baseline repeats.
        double[][] yTmp = {{x.getFloat(0, shapeX-1)}};
        INDArray yFirst = Nd4j.create(yTmp);
        INDArray xMoveAvg = x;

        ArrayList<INDArray> ypList = new ArrayList<>();
        ArrayList<INDArray> ybList = new ArrayList<>();
        ArrayList<INDArray> ybListMoveAvg = new ArrayList<>();
        for(int i=0;i<yTruth.size(0);i++)
        {
            ybList.add(yFirst);

            INDArray yMoveAvg = xMoveAvg.mean(1);
            ybListMoveAvg.add(yMoveAvg);

            INDArray yOne = model.output(x);
            ypList.add(yOne);

            double[][] xTmp = new double[1][shapeX];
            int j=0;
            for(j=0;j<shapeX-1;j++)
            {
                xTmp[0][j] = x.getFloat(0,j+1);
            }
            xTmp[0][j] = yOne.getFloat(0,0);
            x = Nd4j.create(xTmp);

            //for moveavg
            xTmp = new double[1][shapeX];
            for(j=0;j<shapeX-1;j++)
            {
                xTmp[0][j] = xMoveAvg.getFloat(0,j+1);
            }
            xTmp[0][j] = yMoveAvg.getFloat(0,0);
            xMoveAvg = Nd4j.create(xTmp);
        }
        INDArray yPreidct = Nd4j.vstack(ypList);
        INDArray yBaseline = Nd4j.vstack(ybList);
        INDArray yBaselineMoveAvg = Nd4j.vstack(ybListMoveAvg);

        //unnormalize
        yPreidct = normal2raw(yPreidct);
        yBaseline = normal2raw(yBaseline);
        yBaselineMoveAvg = normal2raw(yBaselineMoveAvg);
        yTruth = normal2raw(yTruth);

        String metricDir = curMetricDir + File.separator + "predictByStep";
        createDir(metricDir);
        String fileName = "predictStep"+step+".csv";
        writePredictCsv(metricDir,fileName,yPreidct,yBaseline,yBaselineMoveAvg,yTruth);

        // One metric row per method is appended, so the three lists grow together and stay aligned
        // by step index.
        INDArray rPredict = evalueByMetric(yPreidct, yTruth,  "yPreidct----");
        INDArray bPredict = evalueByMetric(yBaseline, yTruth, "yBaseLast---");
        INDArray bPredictMoveAvg = evalueByMetric(yBaselineMoveAvg, yTruth, "yBaseMoveAvg");

        metricPredict.add(rPredict);
        metricBaseLatest.add(bPredict);
        metricBaseMoveAvg.add(bPredictMoveAvg);
    }

    /**
     * One line per test day with the three forecasts and the truth in raw units; it does nothing
     * unless isWriteDisk is true.
     */
    private void writePredictCsv(String metricDir,String fileName,
                                 INDArray yPreidct, INDArray yBaseLatest,
                                 INDArray yBaseMoveAvg, INDArray yTruth)
    {
        if(!isWriteDisk)
            return;

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("tag,yPreidct,yBaseLatest,yBaseMoveAvg,yTruth\r\n");
            long[] shape = yPreidct.shape();
            for (long i = 0; i < shape[0]; i++) {
                long tag = i;
                double yPreidctI = yPreidct.getDouble(i, 0);
                double yBaseLatestI = yBaseLatest.getDouble(i, 0);
                double yBaseMoveAvgI = yBaseMoveAvg.getDouble(i, 0);
                double yTruthI = yTruth.getDouble(i, 0);
                sb.append(tag + "," + yPreidctI + "," + yBaseLatestI
                        + "," + yBaseMoveAvgI + "," + yTruthI +"\r\n");
            }
            FileWriter fw = new FileWriter(metricDir + File.separator + fileName);
            fw.write(sb.toString());
            fw.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Each sum is truncated to a whole number and then multiplied by 86,400; forecasts summing to
     * 200.8 give 17,280,000 and truth summing to 190 gives 16,416,000, so deltaSum is -864,000 and
     * ratioSum about -0.053.
     */
    private INDArray evalueByMetric(INDArray yPreidct, INDArray yTruth, String tag) throws Exception {
        float mae = mae(yPreidct,yTruth);
        float mape = mape(yPreidct,yTruth);
        long daySeconds = 24*3600;
        long yPredictSum = yPreidct.sumNumber().longValue()*daySeconds;
        long yTruthSum = yTruth.sumNumber().longValue()*daySeconds;
        long deltaSum = yTruthSum - yPredictSum;//>0--->not enough; <0--->too much
        // A truth sum of zero makes this double division give infinity or NaN.
        double ratioSum = (double)deltaSum/yTruthSum;
        if(visualize) {
            System.out.println("--" + tag + "----mae=" + mae + "--mape=" + mape + "--ratioSum=" + ratioSum + "--deltaSum=" + deltaSum
                    + "--yPredictSum=" + yPredictSum + "--yTruthSum=" + yTruthSum);
        }

        double[][] xTmp = {{mae,mape,ratioSum,deltaSum,yPredictSum,yTruthSum}};
        INDArray x = Nd4j.create(xTmp);
        return x;
    }

    /**
     * Always builds and initializes a fresh network, then fits the whole set as one batch for
     * nEpochsFirst epochs, shuffling it in place before each; step is used only in the log, and
     * the model file is overwritten on each call when disk writes are on.
     */
    private MultiLayerNetwork train(DataSet ds, int step) throws Exception {
        int nEpoch = 0;
        int numInputs = dimFeature;
        int numOutputs = dimLabel;
        long stepT = (stepTotalMax>0)?stepTotalMax:stepTotal;

        File file = new File(curMetricDir+File.separator+"DcmModel.zip");

        nEpoch = nEpochsFirst;
        MultiLayerNetwork net = buildModel(numInputs, numOutputs);

        if (visualize) {
            System.out.println("------" + file.getParent() + "--builded--step=" + step + "/" + stepT + "--nEpoch=" + nEpoch + "---");
        }

        net.init();
        // Logs the score every 50 iterations; with one fit per epoch on a single batch, that is
        // every 50 epochs.
        net.setListeners(new ScoreIterationListener(50));
        for (int i = 0; i < nEpoch; i++) {
            ds.shuffle();
            net.fit(ds);
        }
        if(isWriteDisk) {
            net.save(file, true);
            System.out.println("------DcmModel.zip--saved-----");
        }
        return net;
    }

    /**
     * Continues training DcmModel.zip from the working directory with nEpochsOther epochs when
     * that file exists, else builds a new network with nEpochsFirst; it saves after every call, so
     * the next call resumes from this one.
     */
    public MultiLayerNetwork train_v1(DataSet ds, int step) throws Exception {
        int nEpoch = 0;
        int numInputs = dimFeature;
        int numOutputs = dimLabel;

        File file = new File("DcmModel.zip");
        MultiLayerNetwork net;
        if(!file.exists())
        {
            nEpoch = nEpochsFirst;
            net = buildModel(numInputs, numOutputs);

            System.out.println("------DcmModel.zip--builded-----");
        }else {
            nEpoch = nEpochsOther;
            net = MultiLayerNetwork.load(file, true);
            System.out.println("------DcmModel.zip--loaded-----");
        }

        net.init();
        net.setListeners(new ScoreIterationListener(50));
        for (int i = 0; i < nEpoch; i++) {
            ds.shuffle();
            net.fit(ds);
        }
        net.save(file, true);

        System.out.println("------DcmModel.zip--saved-----");

        return net;
    }

    /**
     * modelVersion is matched ignoring case, and any unrecognized value falls through to V1.
     */
    public MultiLayerNetwork buildModel(int numInputs, int numOutputs)
    {
        if(modelVersion.equalsIgnoreCase("V3")) {
            return buildModelV3(numInputs, numOutputs);
        } else if(modelVersion.equalsIgnoreCase("V2")) {
            return buildModelV2(numInputs, numOutputs);
        }else{
            return buildModelV1(numInputs, numOutputs);
        }
    }

    /**
     * One hidden layer of 10 MISH units and a MISH output, trained on mean absolute error with
     * Adam; per-element gradients are clipped at 0.5, tighter than the 1.0 used by V1 and V2.
     */
    public MultiLayerNetwork buildModelV3(int numInputs, int numOutputs)
    {
        MultiLayerConfiguration conf = new NeuralNetConfiguration.Builder()
                .seed(seed)
                .weightInit(WeightInit.XAVIER)
                .gradientNormalization(GradientNormalization.ClipElementWiseAbsoluteValue)
                .gradientNormalizationThreshold(0.5)
                .updater(new Adam(learningRate))
                .list()
                .layer(new DenseLayer.Builder().nIn(numInputs).nOut(10).activation(Activation.MISH).build())
                .layer(new OutputLayer.Builder(LossFunctions.LossFunction.MEAN_ABSOLUTE_ERROR)
                        .activation(Activation.MISH)
                        .nIn(numOutputs).nOut(numOutputs).build())
                .build();

        MultiLayerNetwork net = new MultiLayerNetwork(conf);

        return net;
    }

    /**
     * A one-dimensional convolution with kernel 3, stride 1 and one tanh output channel, then the
     * MISH output layer, trained with Nadam on a feed-forward input of numInputs values.
     */
    public MultiLayerNetwork buildModelCNN(int numInputs, int numOutputs)
    {
        MultiLayerConfiguration conf = new NeuralNetConfiguration.Builder()
                .seed(seed)
                .weightInit(WeightInit.XAVIER)
                .updater(new Nadam(learningRate))
                .gradientNormalization(GradientNormalization.ClipElementWiseAbsoluteValue)
                .gradientNormalizationThreshold(0.5)
                .list()
                        .layer(new Convolution1DLayer.Builder()
                                .kernelSize(3)
                                .stride(1)
                                .activation(Activation.TANH)
                                .nOut(1).build())
                .layer(new OutputLayer.Builder(LossFunctions.LossFunction.MEAN_ABSOLUTE_ERROR)
                        .activation(Activation.MISH)
                        .nIn(numOutputs).nOut(numOutputs).build())
                .setInputType(InputType.feedForward(numInputs))
                .build();

        MultiLayerNetwork net = new MultiLayerNetwork(conf);

        return net;
    }

    /**
     * Three hidden layers of 10 MISH units; the loss, updater and clipping match V1.
     */
    public MultiLayerNetwork buildModelV2(int numInputs, int numOutputs) {

        MultiLayerConfiguration conf = new NeuralNetConfiguration.Builder()
                .seed(seed)
                .weightInit(WeightInit.XAVIER)
                .gradientNormalization(GradientNormalization.ClipElementWiseAbsoluteValue)
                .gradientNormalizationThreshold(1.0)
                .updater(new Adam(learningRate))
                .list()
                .layer(new DenseLayer.Builder().nIn(numInputs).nOut(10).activation(Activation.MISH).build())
                .layer(new DenseLayer.Builder().nOut(10).activation(Activation.MISH).build())
                .layer(new DenseLayer.Builder().nOut(10).activation(Activation.MISH).build())
                .layer(new OutputLayer.Builder(LossFunctions.LossFunction.MEAN_ABSOLUTE_ERROR)
                        .activation(Activation.MISH)
                        .nIn(numOutputs).nOut(numOutputs).build())
                .build();

        MultiLayerNetwork net = new MultiLayerNetwork(conf);

        return net;
    }

    /**
     * Default builder: one hidden layer of 10 MISH units, a MISH output, mean absolute error loss,
     * Adam at learningRate, and per-element gradient clipping at 1.0.
     */
    public MultiLayerNetwork buildModelV1(int numInputs, int numOutputs) {

        MultiLayerConfiguration conf = new NeuralNetConfiguration.Builder()
            .seed(seed)
            .weightInit(WeightInit.XAVIER)
            .gradientNormalization(GradientNormalization.ClipElementWiseAbsoluteValue)
            .gradientNormalizationThreshold(1.0)
            .updater(new Adam(learningRate))
            .list()
            .layer(new DenseLayer.Builder().nIn(numInputs).nOut(10).activation(Activation.MISH).build())
            .layer(new OutputLayer.Builder(LossFunctions.LossFunction.MEAN_ABSOLUTE_ERROR)
                        .activation(Activation.MISH)
                        .nIn(numOutputs).nOut(numOutputs).build())
            .build();

        MultiLayerNetwork net = new MultiLayerNetwork(conf);

        return net;
    }

    /**
     * Same configuration as buildModelV1.
     */
    public MultiLayerNetwork buildModelV0(int numInputs, int numOutputs) {

        MultiLayerConfiguration conf = new NeuralNetConfiguration.Builder()
                .seed(seed)
                .weightInit(WeightInit.XAVIER)
                .gradientNormalization(GradientNormalization.ClipElementWiseAbsoluteValue)
                .gradientNormalizationThreshold(1.0)
                .updater(new Adam(learningRate))
                .list()
                .layer(new DenseLayer.Builder().nIn(numInputs).nOut(10).activation(Activation.MISH).build())
                .layer(new OutputLayer.Builder(LossFunctions.LossFunction.MEAN_ABSOLUTE_ERROR)
                        .activation(Activation.MISH)
                        .nIn(numOutputs).nOut(numOutputs).build())
                .build();

        MultiLayerNetwork net = new MultiLayerNetwork(conf);

        return net;
    }

    /**
     * Reads the first batch of up to 1000 rows in regression mode, with column 3 as the label and
     * the other columns as features.
     */
    public static DataSet readCSVDataset(
            String filename)
            throws IOException, InterruptedException {

        int batchSize = 1000;    //Batch size: i.e., each epoch has nSamples/batchSize parameter updates
        int labelIndex = 3;
        int numClasses = 3;

        RecordReader rr = new CSVRecordReader();
        rr.initialize(new FileSplit(new File(filename)));
        DataSetIterator iter = new RecordReaderDataSetIterator(rr,
                batchSize, labelIndex, numClasses, true);
        return iter.next();    // Load the data into memory
    }

    /**
     * All columns become features with no label, and only the first batch is returned, so a file
     * is cut at 1000 rows.
     */
    public static DataSet readCSVDatasetForITPower(
            String filename)
            throws IOException, InterruptedException {

        int batchSize = 1000;    //Batch size: i.e., each epoch has nSamples/batchSize parameter updates

        RecordReader rr = new CSVRecordReader();
        rr.initialize(new FileSplit(new File(filename)));
        DataSetIterator iter = new RecordReaderDataSetIterator(rr,
                batchSize);
        return iter.next();    // Load the data into memory
    }

    /**
     * Reads a file in the same way as readCSVDatasetForITPower.
     */
    public static DataSet readCSVDatasetForY(
            String filename)
            throws IOException, InterruptedException {

        int batchSize = 1000;    //Batch size: i.e., each epoch has nSamples/batchSize parameter updates

        RecordReader rr = new CSVRecordReader();
        rr.initialize(new FileSplit(new File(filename)));
        DataSetIterator iter = new RecordReaderDataSetIterator(rr,
                batchSize);
        return iter.next();    // Load the data into memory
    }

    public static void plotDataset(ArrayList<DataSet> DataSetList) {
    }
}
