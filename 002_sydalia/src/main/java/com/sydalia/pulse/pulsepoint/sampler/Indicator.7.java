package com.sydalia.pulse.pulsepoint.sampler;

import com.sydalia.pulse.pulsepoint.Tags;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.reporter.ReporterServices;
import com.sydalia.pulse.pulsepoint.sampler.productsControl.ProductsControlServices;
import com.sydalia.shared.multiThreads.mts.IllegalGroupOperationException;
import com.sydalia.shared.multiThreads.mts.IllegalMTSOperationException;
import com.sydalia.shared.multiThreads.mts.MTSServices;
import com.sydalia.shared.multiThreads.mts.Task;
import com.sydalia.shared.multiThreads.mts.TaskContext;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;
import java.util.Date;
import java.util.Vector;

public class Indicator extends Task {

    public String indicatorId; // indicator ID.

    public String samplerName = "sampler name not initialized";

    public JKMNode parentNode; // The parent node, which has all the indicators.

    public long sampleRate; // Sampling rate
    public long samplePeriod; // Sampling Period (global and parameter)

    public String[] indicatorSons; // indicator son IDs

    public boolean isList = false;
    private String indicatorType = ""; // indicator type (PARENT_SAMPLE)
    String[][] currResultTable = (String[][]) null;
    private String dataSource = "NONE";
    private long availabilityDelta = 0L; // The availability interval for this
                                         // indicator.
    private long baseOffset = 0L;
    private int timeTypeDepency = 3; // from where to measure the sampling rate
    private IndicatorKey indicatorKey; // key to schedule the task by.
    private long actualSampleTime = -1L;
    private long calculatedNextScheduleTime = -1L;
    private long samplingRateUsedForNextScheduleTime = -1L;
    private String sampleReason = null;

    private String convertedApi;
    private Object indicatorSettingsLock = new Object();
    private long sampleRangeStartTime = -1L;
    private long pdtSampleRangeStartTime = -1L;
    private long sampleRangeEndTime = -1L;
    private boolean isEntityCollected = true;
    private boolean isResampleOnStartupRequested = false;
    private boolean isReporterNotActiveWasReported = false;
    private String indicatorName;
    private boolean isResampleByDemandCalled = false;

    private boolean isEnabled = true;

    private SamplingDelay samplingDelay = new SamplingDelay(this);

    private volatile boolean isInExecuteProcessFlag = false;

    private static Long m_commandTimeout;

    private long getTimeout() throws PssInternalException {
        // The timeout is read once and cached for all indicators. The folder for the backup file
        // is created first so that QuickRegistry can use it.
        if (m_commandTimeout == null) {
            String backupPath = "products/pulse/pulsepoint/backup/timeout.txt";
            new EnhancedFile(backupPath).createFoldersForFile();
            m_commandTimeout = Long.valueOf(QuickRegistry.getValueLong("/registry/products/alerts/pulsefocal/pulsepoint/command-timeout", backupPath));
        }
        return m_commandTimeout.longValue();
    }

    private int sampleMSSQLIndicatorStoredProcedureByScript() {
        try {
            // The spaces around the instance separate it from the surrounding command tokens. A
            // backslash in a named instance becomes '$' before it goes into the command line.
            String instance = " " + parentNode.nodeInstance + " ";
            instance = instance.replace('\\', '$');
            String xmlOut = Tags.MSSQL_STORED_PROCEDURE_EXE + " " + "products\\sql-server" + instance + "execdirect"
                    + " \"" + getConvertedApi() + "\"";

            if (m_logger.finerActive()) {
                m_logger.finer("3520197:" + samplerName + ":Sample os srcipt type by running file:" + xmlOut);
            }

            Vector<String[]> outputLines = executeFile(xmlOut);
            if (null == outputLines) {
                m_logger.log(2, "3520198", new Object[] { samplerName, xmlOut }, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, null);
                return 209;
            }
            int linesNo = outputLines.size();
            // Each output line becomes one row of the result table, in order.
            currResultTable = new String[linesNo][];

            for (int i = 0; i < linesNo; i++) {
                currResultTable[i] = outputLines.elementAt(i);
            }

            // If the output starts with 'Error' it holds no result table.
            if (!currResultTable[0][0].startsWith("Error")) {
                return 0;
            }

            StringBuffer str = new StringBuffer();
            for (int i = 0; i < currResultTable.length; i++) {
                for (int k = 0; k < currResultTable[i].length; k++) {
                    str.append(currResultTable[i][k]);
                    str.append("\t");
                }
                str.append("\n");
            }
            m_logger.log(2, "3520199", new Object[] { samplerName, xmlOut, str },
                    parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            return 209;
        } catch (Exception e) {
            m_logger.log(2, "3520200", new Object[] { samplerName }, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, e);
            return 204;
        }
    }

    private static ProductsControlServices productsControlManager;
    private static MTSServices mtsManager;
    private static ReporterServices reporterManager;

    static void setProductsControlManager(ProductsControlServices pcm) {
        productsControlManager = pcm;
    }

    static void setMTSManager(MTSServices mts) {
        mtsManager = mts;
    }

    static void setReporterManager(ReporterServices reporter) {
        reporterManager = reporter;
    }

    private static LogServices m_logger = LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler", "PU", "PUPNT",
            true);
    private boolean sampleOnStartup = false;

    /**
     * Adds the indicator to the MTS scheduler, retrying a limited number of times.
     */
    public int addMeToScheduler() {
        // Son indicators are not scheduled on their own. This counts as success, so 0 is returned.
        if (!isIndicatorTaskable()) {
            return 0;
        }

        int attempts = 0;
        // The loop runs at most Util.addToMTSAttempts times. Only IllegalMTSOperationException is
        // retried, with a sleep between attempts.
        while (attempts < Util.addToMTSAttempts) // preform all the retries
                                                 // limited times
        {
            attempts++;
            try {
                // Add the indicator instance to the group no matter what stage
                // the indicator is in.
                mtsManager.addTask(indicatorKey, this, parentNode.nodeProduct);

                return 0;
            }

            catch (IllegalGroupOperationException ex) {
                // could not add criticality group. return with a suitable
                // error.
                m_logger.log(2, "3520201", new Object[] { samplerName }, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, ex);
                return 650;
            }

            catch (IllegalMTSOperationException ex) {
                // could not add task to MTS

                if (m_logger.finerActive()) {
                    m_logger.finer(
                            "3520202:Error adding the indicator the MTS scheduler. attempt no-(" + attempts + ") from max attempts-(" + Util.addToMTSAttempts + "):",
                            ex);
                }

                if (attempts >= Util.addToMTSAttempts) {
                    m_logger.log(1, "3520203", new Object[] { samplerName, new Integer(attempts),
                            new Integer(Util.addToMTSAttempts) }, parentNode.nodeInstance,
                            parentNode.nodeTechnologyId, ex);
                    return 650;
                }

                // An interrupted sleep ends the retries and returns 650.
                try {
                    Thread.sleep(Util.addToMTSTimeoutInterval);
                } catch (Exception e) {
                    m_logger.log(1, "3520204", new Object[] { samplerName, new Integer(attempts),
                            new Integer(Util.addToMTSAttempts) }, parentNode.nodeInstance,
                            parentNode.nodeTechnologyId, e);
                    return 650;
                }

            }
        }

        // This is reached only if addToMTSAttempts is zero or less.
        m_logger.log(1, "3520205", new Object[] { samplerName }, parentNode.nodeInstance,
                parentNode.nodeTechnologyId, null);
        return 650;
    }

    /**
     * buildIndicatorKey must be called before scheduling, resampling or removal, because all of
     * them use indicatorKey.
     */
    public void buildIndicatorKey() {
        indicatorKey = new IndicatorKey(parentNode.nodeId, indicatorId);
    }

    public void setSamplerName() {
        samplerName = "Metric: " + indicatorName + " (" + indicatorId + ")" + "\n" + " - Instance:      "
                + parentNode.nodeInstance
                + "\n" + " - Technology:    " + Util.getTechnologyIdName(
                        parentNode.nodeTechnologyId)
                + " (" + parentNode.nodeTechnologyId
                + ")" + "\n" + " - Product:       " + Util.getProductName(
                        parentNode.nodeProduct) + " ("
                + parentNode.nodeProduct + ")" + "\n" + " - Installation:  "
                + Util.getInstallationTypeName(parentNode.nodeType) + " ("
                + parentNode.nodeType + ")" + "\n" + " - Node ID:       " + parentNode.nodeId + "\n";

    }

    /*
     * determine the running context of the indicator: it can be at start (first sample), regular schedule or resample
     */
    private void setRunningReason() {
        // In run mode 2 the sample reason is left unchanged.
        if (SamplerManager.runMode == 2) {
            return;
        }

        TaskContext context = getContext();
        // The two flags are consumed here, so each request labels exactly one resample. A startup
        // request takes precedence over a demand request.
        if (context.getScheduleReason().equals("RESAMPLE")) {
            if (true == isResampleOnStartupRequested) {
                setSampleReason("RAS");
                isResampleOnStartupRequested = false;
            }
            else if (true == isResampleByDemandCalled) {
                setSampleReason("RBD");
                isResampleByDemandCalled = false;

            }
            else {
                setSampleReason("RSP");
            }
        }
        else if (actualSampleTime == -1) {
            setSampleReason("STR");
        }
        else {
            setSampleReason("SCH");
        }
    }

    private boolean isTaskTerminated() {
        TaskContext context = getContext();
        return context.getTerminateFlag();
    }

    public void execute() {

        try {
            isInExecuteProcessFlag = true;
            // The failure is reset at the start of every run so that a failure from an earlier run
            // is not reported again.
            setSamplingFailure(SamplingFailure.createSamplingFailureWithNoData(this));

            // Reason, time, range and APIs are set under the settings lock so that
            // nextScheduleTime never sees a half-updated state. The order matters: the range needs
            // the actual time, and the APIs need the range.
            synchronized (indicatorSettingsLock) {
                setRunningReason();
                setActualSampleTime(Util.getI3CommonTime());
                setSamplingRange();
                prepareApis();
                // Only scheduled and first runs have a planned time to measure delay against.
                // Resamples get an empty delay.
                if (getSampleReason().equals("SCH") || getSampleReason().equals("STR")) {
                    samplingDelay = new SamplingDelay(this, calculatedNextScheduleTime, actualSampleTime, samplingRateUsedForNextScheduleTime); // save
                    // schedule
                    // time
                    // info
                } else {
                    samplingDelay = new SamplingDelay(this);
                }
            }

            if (isTaskTerminated()) {
                m_logger.finer("3520206:" + samplerName + ":Task is Terminated. Task has finished the execute");
                return;
            }

            if (!reporterManager.isActive()) {
                if (m_logger.finerActive()) {
                    m_logger.finer("3520207:" + samplerName
                            + ":Reporter is not active (disabled or full). Task has finished the execute");
                    return;
                }
                // The inactive reporter is reported once. After that, only an RSP resample reports
                // it again.
                if (isReporterNotActiveWasReported && !getSampleReason().equals("RSP")) {
                    return;
                }
                m_logger.log(4, "3520208", new Object[] { samplerName }, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, null);
                isReporterNotActiveWasReported = true;
                raiseCommSamplingFailure(1);
                return;
            }

            checkAndSampleIndicator();
        } finally {
            isInExecuteProcessFlag = false;
        }
    }

    /**
     * Sample the indicator according to its data source.
     */
    private boolean sampleIndicatorByDataSource() {
        boolean sampleResult = true;
        int errorCode = 0;
        if (dataSource.equalsIgnoreCase("API"))
        {
            errorCode = sampleIndicatorByApi();
            if (errorCode != 0) {
                m_logger.log(4, "3520209", new Object[] { samplerName, getErrorCode(errorCode) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                sampleResult = false;
            }
        } else if (dataSource.equalsIgnoreCase("STORED_PROCEDURE")) {
            errorCode = sampleIndicatorByStoredProcedure();
            if (errorCode != 0) {
                m_logger.log(4, "3520210", new Object[] { samplerName, getErrorCode(errorCode) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                sampleResult = false;
            }
        } else if (dataSource.equalsIgnoreCase("PW"))
        {
            errorCode = sampleIndicatorByPerformanceWarehouse();
            if (errorCode != 0) {
                m_logger.log(4, "3520211", new Object[] { samplerName, getErrorCode(errorCode) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                sampleResult = false;
            }
        } else if (dataSource.equalsIgnoreCase("FOCAL_API")) {
            errorCode = sampleIndicatorByProductFocalApi();
            if (errorCode != 0) {
                m_logger.log(4, "3520212", new Object[] { samplerName, getErrorCode(errorCode) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                sampleResult = false;
            }
        } else if (dataSource.equalsIgnoreCase("OS_SCRIPT")) {
            // When running programs is not allowed, the result is a failure with no error code
            // logged.
            if (false == Util.allowRunProgram) {
                if (m_logger.finerActive()) {
                    m_logger.finer(
                            "3520213:" + samplerName + ":User is not allowd to run programs as os_scripts");
                }
                sampleResult = false;
            } else {
                errorCode = sampleIndicatorByScript();
                if (errorCode != 0) {
                    m_logger.log(4, "3520214", new Object[] { samplerName, getErrorCode(errorCode) },
                            parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                    sampleResult = false;
                }
            }
        } else if (dataSource.equalsIgnoreCase("NONE") || dataSource.equals("SELF"))// indicators without a data
                                                                               // source get a fixed result
        {
            // A list indicator gets a two-column row, a name and a value. A plain one gets a
            // single value of "0".
            if (isList) // if it is a list_indicator.
            {
                currResultTable = new String[1][2];
                currResultTable[0][0] = "Point is up";
                currResultTable[0][1] = "0";
            } else // normal is always 0..
            {
                currResultTable = new String[1][1];
                currResultTable[0][0] = "0";
            }

        } else {
            m_logger.log(4, "3520215", new Object[] { samplerName, dataSource }, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, null);
            sampleResult = false;
        }

        return sampleResult;
    }

    // The son indicators should always get the same dynamic parameters (e.g. start time and end time) as the
    // parent, so the dynamic parameters are converted for them as well as for the parent.
    private void prepareApis() {
        if (indicatorType.equals("PARENT_SAMPLE")) {
            prepareSonsApis(false);
            convertedApi = convertDynamicIndParameters(getApi());
        } else if (indicatorType.equals("PARENT_SON_SAMPLE")) {
            prepareSonsApis(true);
        } else {
            convertedApi = convertDynamicIndParameters(getApi());
        }
    }

    /**
     * Sons are looked up by ID in the parent node. A missing son is logged and skipped, so the
     * other sons are still prepared.
     */
    private void prepareSonsApis(boolean convertSonDynamicParam) {
        for (int i = 0; i < indicatorSons.length; i++) {
            if (parentNode.indList.containsKey(indicatorSons[i])) {
                Indicator ind = parentNode.indList.get(indicatorSons[i]);
                ind.samplePeriod = samplePeriod;
                ind.actualSampleTime = actualSampleTime;
                ind.sampleRangeStartTime = sampleRangeStartTime;
                ind.sampleRangeEndTime = sampleRangeEndTime;
                ind.sampleReason = sampleReason;
                // When true, this recurses into each son's prepareApis, which uses the son's own
                // type.
                if (convertSonDynamicParam) {
                    ind.prepareApis();
                }
            } else {
                m_logger.log(2, "3520216", new Object[] { samplerName, indicatorSons[i] },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
            }
        }

    }

    public long nextScheduleTime() {
        synchronized (indicatorSettingsLock) {

            // Long.MAX_VALUE means the indicator is never scheduled while inactive. The log below
            // prints it as INFINITE_TIME.
            long nextScheduleTimeValue = Long.MAX_VALUE;

            if (isActive()) {
                // -1 marks an indicator that has not been sampled yet. With sampleOnStartup it
                // runs at once; otherwise it waits for the next grid boundary.
                if (actualSampleTime == -1) {
                    if (sampleOnStartup) {
                        nextScheduleTimeValue = Util.getI3CommonTime();
                    } else
                    {
                        nextScheduleTimeValue = scheduleTime(Util.getI3CommonTime());
                    }
                } else {
                    nextScheduleTimeValue = scheduleTime(actualSampleTime);
                }
            }

            if (m_logger.finerActive()) {
                String lastActualSampleTimeStr = "NONE";
                String nextScheduleTimeValueStr = "INFINITE_TIME";
                if (actualSampleTime != -1) {
                    lastActualSampleTimeStr = new Date(actualSampleTime).toString();
                }
                if (nextScheduleTimeValue != Long.MAX_VALUE) {
                    nextScheduleTimeValueStr = new Date(nextScheduleTimeValue).toString();
                }

                m_logger.finer("3520217:Indicator " + samplerName + "The last actual sample time was "
                        + lastActualSampleTimeStr + " (" + actualSampleTime + ")" + "\n"
                        + " next scheduled time is " + nextScheduleTimeValueStr + " (" + nextScheduleTimeValue
                        + ")");
            }

            // These values are saved so that execute can build a SamplingDelay that compares the
            // planned time with the real one. They are read under the same lock.
            calculatedNextScheduleTime = nextScheduleTimeValue;
            samplingRateUsedForNextScheduleTime = sampleRate;
            return nextScheduleTimeValue;
        }
    }

    /**
     * Returns the next boundary on the grid startTime + baseOffset + n * sampleRate, shifted by
     * availabilityDelta. With start 0, no offsets, rate 60000 and time 130000, this gives 180000.
     * It divides by sampleRate, so callers must ensure the rate is non-zero, which isActive does.
     */
    long scheduleTime(long time) {
        long startTimeValue = Util.getStartTime();
        long iterationSerialNumber = iterationNumber(time, startTimeValue, sampleRate);
        return startTimeValue + baseOffset + (sampleRate * iterationSerialNumber) + availabilityDelta;
    }

    /**
     * An indicator is scheduled only when all three conditions hold.
     */
    private boolean isActive() {
        // if sample rate= 0 then the indicator will not be sampled.
        return (sampleRate != 0) && isEntityCollected && isEnabled;
    }

    long iterationNumber(long time, long startTimeValue, long safePeriod) {
        long timePassedFromStartTimeTillNow = time - availabilityDelta - baseOffset - startTimeValue;
        // number of the next period after the time passed since startup
        long iterationNumber = (timePassedFromStartTimeTillNow / safePeriod) + 1;
        return iterationNumber;
    }

    void setSamplingRange() {
        long startTimeValue;
        long iterationNumberForSampling;
        long safePeriod;
        switch (timeTypeDepency) {
            case 1:
                startTimeValue = Util.getStartTime();
                safePeriod = sampleRate;
                // A zero rate would divide by zero in iterationNumber, so the period, and then a
                // fixed 15 minutes, stand in for it here.
                if (safePeriod == 0) {
                    safePeriod = samplePeriod;
                    if (safePeriod == 0) {
                        // Neither sample rate nor sample period is set: fall back to 15 minutes.
                        safePeriod = 900000;
                        m_logger.log(2, "3520218",
                                new Object[] { samplerName, new Long(900000) }, parentNode.nodeInstance,
                                parentNode.nodeTechnologyId, null);
                    } else {
                        if (m_logger.finerActive()) {
                            m_logger.finer("3520219:" + samplerName
                                    + ": The sample rate is zero.\n"
                                    + "   Probably resample action took place.\n"
                                    + "   Its sample rate will be equals to sample period value (" + samplePeriod
                                    + ")\n"
                                    + "   for calculating the sampling range.");
                        }
                    }
                }
                // number of the last finished period
                iterationNumberForSampling = iterationNumber(actualSampleTime, startTimeValue, safePeriod) - 1;
                sampleRangeEndTime = startTimeValue + baseOffset + iterationNumberForSampling * safePeriod;
                // The range length is samplePeriod, not the sampling rate, so it can be longer or
                // shorter than the gap between samples.
                sampleRangeStartTime = sampleRangeEndTime - samplePeriod;
                pdtSampleRangeStartTime = sampleRangeStartTime;
                break;
            case 2:
                sampleRangeEndTime = actualSampleTime;
                sampleRangeStartTime = sampleRangeEndTime - samplePeriod;
                pdtSampleRangeStartTime = sampleRangeStartTime;
                break;
            // Unlike case 2, the PDT start is the sample time itself rather than the start of the
            // range.
            case 3:
                sampleRangeEndTime = actualSampleTime;
                sampleRangeStartTime = sampleRangeEndTime - samplePeriod;
                // the start time for PDT is the actual sample time.
                pdtSampleRangeStartTime = actualSampleTime;
                break;
            // An unknown dependency leaves the previous range values untouched.
            default:
                m_logger.log(1, "3520220", new Object[] { samplerName, new Integer(timeTypeDepency) },
                        parentNode.nodeInstance, parentNode.nodeTechnologyId, null);
                break;
        }

    }

    public boolean isIndicatorTaskable() {
        if (indicatorType.equals("SON")) {
            if (m_logger.finerActive()) {
                m_logger.finer("3520221:" + samplerName + ":Indicator isn't taskable since it is a son indicator");
            }
            return false;
        }

        return true;

    }

    public int resampleAsStartup() {
        int errorCode = 0;
        // Only a top-level, active indicator that samples on startup can be resampled this way.
        // Otherwise 0 is returned and nothing happens.
        if (sampleOnStartup && isIndicatorTaskable() && isActive()) {
            synchronized (indicatorKey) {
                // The flag is set before the resample is requested, so execute sees it and reports
                // RAS.
                isResampleOnStartupRequested = true;
            }
            if (m_logger.finerActive()) {
                m_logger.finer("3520222:" + samplerName + ":Going to be resampled as startup");
            }
            try {
                mtsManager.resample(indicatorKey);
            } catch (Exception e) {
                m_logger.log(2, "3520223", new Object[] { samplerName }, parentNode.nodeInstance,
                        parentNode.nodeTechnologyId, e);
                errorCode = 6;
            }
        }
        return errorCode;
    }

    public boolean removeMeFromScheduler() {
        boolean returnCode;
        try {
            mtsManager.terminate(indicatorKey);
            returnCode = true;
        } catch (IllegalMTSOperationException ex) {
            m_logger.log(2, "3520224", new Object[] { samplerName }, parentNode.nodeInstance,
                    parentNode.nodeTechnologyId, ex);
            returnCode = false;
        }
        return returnCode;
    }

    public boolean isParentInd() {
        boolean returnCode;
        // Both PARENT_SAMPLE and PARENT_SON_SAMPLE match the prefix, whatever their case.
        if (EnhancedString.upper(indicatorType).startsWith("PARENT")) {
            returnCode = true;
        } else {
            returnCode = false;
        }
        return returnCode;
    }

}
