/*
 * Runs a repeating learn-mode cycle that samples which methods are busy, decides which to keep
 * instrumented and which to ignore, and saves those choices to the learn-mode instrumentation
 * file. A small state machine drives it: a start-up delay, then learn and rest phases that
 * alternate. Each aggIntervalAction call ends the current state and moves to the next, and
 * getAggInterval reports the duration of whichever state is current. Ending a learn phase runs
 * analyzeData, which adds cheap OIPFilter methods to the ignored set, merges the sampler's top
 * methods into the learned list and advances each learned method's state. When anything changed,
 * it also passes the affected class names to LearnedClassesConfig and rewrites the file that the
 * constructor reads back.
 */
package com.sydalia.javaperf.learnmode.plugin;

import com.sydalia.javaperf.bootstrap.util.AggIntervalTaskThread;
import com.sydalia.javaperf.instrument.conf.CustomConfig;
import com.sydalia.javaperf.instrument.conf.IgnoreConfig;
import com.sydalia.javaperf.instrument.conf.InstrumenterConfig;
import com.sydalia.javaperf.instrument.conf.JavaClass;
import com.sydalia.javaperf.instrument.conf.JavaClasses;
import com.sydalia.javaperf.instrument.conf.Method;
import com.sydalia.javaperf.instrument.conf.Methods;
import com.sydalia.javaperf.learnmode.LearnedClassesConfig;
import com.sydalia.javaperf.lib.aggregator.ClassMethod;
import com.sydalia.javaperf.lib.aggregator.InvocationIdentifierFactory;
import com.sydalia.javaperf.lib.aggregator.OIPFilter.OIPFilter;
import com.sydalia.javaperf.lib.aggregator.sampler.SampledMethodsData;
import com.sydalia.javaperf.lib.aggregator.sampler.SamplerFactory;
import com.sydalia.javaperf.lib.config.LearnModeConfiguration;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class LearnModeThread extends AggIntervalTaskThread {
    /**
     * Invocation type that createClassesList writes on every class entry of the learn-mode file.
     */
    private final static String LEARNMODE_INVOCATION_TYPE = "Other";
    private LearnModeConfiguration learnModeConfig;
    /**
     * Pending configuration stored by setLearnModeConfig, possibly from another thread; it is
     * guarded by this object's lock, and the next aggIntervalAction applies it and then clears it.
     */
    private LearnModeConfiguration updateConfig = null;
    private LearnedClassesConfig learnedClassesConfig;
    /**
     * State that the next aggIntervalAction ends and whose duration getAggInterval reports.
     */
    private State currentState;
    /**
     * Learned methods as KeptClassesListElm, kept by keepTopSamples in ascending sample-count
     * order, so the first element is the weakest candidate and is dropped first when the list
     * grows past the top-N limit; entries loaded from the file carry a count of 0.
     */
    private LinkedList topNLearnedMethods = new LinkedList();
    /**
     * ClassMethod entries excluded from learning; it is cleared only when the file is read in the
     * constructor, and after that only analyzeOIPFilterData adds to it.
     */
    private Set ignoredClasses = new HashSet();
    /**
     * Cached check of the verbose trace level, refreshed at each aggIntervalAction so the analysis
     * helpers can skip building log strings.
     */
    boolean verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);
    public static final Trace trace = Trace.getInstance(LearnModeThread.class);

    /**
     * One candidate method with its sample count for a cycle and its instrumentation state; the
     * count orders the lists, and the state survives merges in keepTopSamples.
     */
    private static class KeptClassesListElm {
        private String className;
        private String methodName;
        private int samplesCount;
        private InstrumentationState instrumentationState;

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public int getSamplesCount() {
            return samplesCount;
        }

        public KeptClassesListElm(String className, String methodName, int samplesCount) {
            // New candidates start in UNKNOWN state; keepTopSamples may overwrite that with the
            // state of a duplicate entry it replaces.
            this(className, methodName, samplesCount, InstrumentationState.UNKNOWN);
        }

        public KeptClassesListElm(String className, String methodName, int samplesCount, InstrumentationState instrumentationState) {
            this.className = className;
            this.methodName = methodName;
            this.samplesCount = samplesCount;
            this.instrumentationState = instrumentationState;
        }

        public InstrumentationState getInstrumentationState() {
            return instrumentationState;
        }

        public void setInstrumentationState(InstrumentationState instrumentationState) {
            this.instrumentationState = instrumentationState;
        }

        public String toString() {
            return className + "." + methodName + ": " + samplesCount + " (" + instrumentationState + ")";
        }
    }

    /**
     * Node of the learn-mode state machine: each state knows its duration, what to do when it ends
     * and which state follows it; the constructor wires the chain.
     */
    private abstract class State {
        private State nextState;

        public void setNextState(State next) {
            nextState = next;
        }

        public State getNextState() {
            return nextState;
        }

        /**
         * Duration in milliseconds, read from the current learnModeConfig each time, so a config
         * refresh changes it from the next query on.
         */
        public abstract long getStateDuraton();

        public abstract void onStateEnd();

        public abstract String toString();
    }

    private class OnLearnModeState extends State {
        public long getStateDuraton() {
            // Multiplying by 1000L makes the product a long; for example, a sampling duration of
            // 60 seconds gives 60000 ms.
            return learnModeConfig.getSamplingDurationSec() * 1000L;
        }

        public void onStateEnd() {
            // Reads this cycle's collected data first, then stops collection for the rest phase
            // and hands the possibly enlarged ignored set to the method-counting sampler.
            analyzeData();
            setEnabledCollectors(false);
            SamplerFactory.getMethodCountingInstance().setIgnoredMethods(ignoredClasses);
        }

        public String toString() {
            return "learn mode";
        }

    }

    private class OnStartUpDelayState extends State {
        public long getStateDuraton() {
            return learnModeConfig.getStartUpDelaySec() * 1000L;
        }

        public void onStateEnd() {
            // Turns on both the sampler and OIPFilter so the first learn phase has data to
            // analyze.
            setEnabledCollectors(true);
        }

        public String toString() {
            return "start up delay";
        }

    }

    private class OnRestState extends State {
        public long getStateDuraton() {
            return learnModeConfig.getRestDurationSec() * 1000L;
        }

        public void onStateEnd() {
            // Turns back on the collectors that the learn phase switched off, so the next learn
            // phase collects fresh data.
            setEnabledCollectors(true);
        }

        public String toString() {
            return "rest";
        }
    }

    public LearnModeThread(LearnModeConfiguration config, LearnedClassesConfig learnedClassesConfig) {
        super("Learn-Mode Thread", false);
        this.learnedClassesConfig = learnedClassesConfig;
        // The config must be set before the states are used, because their durations and isRunning
        // read learnModeConfig.
        refreshConfig(config);

        State startUpDelay = new OnStartUpDelayState();
        State learnMode = new OnLearnModeState();
        State restState = new OnRestState();

        // The start-up delay runs once; after it, learn and rest alternate with no end.
        startUpDelay.setNextState(learnMode);
        learnMode.setNextState(restState);
        restState.setNextState(learnMode);

        currentState = startUpDelay;

        // Restores the ignored set and learned list that writeLearnedMethods saved; a missing file
        // leaves both empty, and read errors are only logged.
        readLearnModeFile();
        trace.log(TraceLevel.DEBUG, "Learn Mode thread started.");

    }

    /**
     * Called once per interval: applies any pending config, then ends the current state and moves
     * to the next; while learn mode is disabled the state machine stays where it is.
     */
    public void aggIntervalAction(long now) {
        verbose = trace.isTraceLevelEnabled(TraceLevel.VERBOSE);

        synchronized (this) {
            // Checking and clearing under the same lock as setLearnModeConfig means a config
            // stored concurrently cannot be lost between the check and the clear.
            if (updateConfig != null) {
                refreshConfig(updateConfig);
                updateConfig = null;
            }

        }

        if (!learnModeConfig.isEnabled())
            return;

        currentState.onStateEnd();

        // From here on, getAggInterval returns the new state's duration.
        currentState = currentState.getNextState();
        trace.log(TraceLevel.DEBUG, "Entering " + currentState + " state.");
    }

    /**
     * Both collectors are always switched together, so the sampled data and the OIPFilter data
     * cover the same period.
     */
    private void setEnabledCollectors(boolean value) {
        SamplerFactory.getMethodCountingInstance().setEnabled(value);
        OIPFilter.setEnabled(value);
    }

    private void refreshConfig(LearnModeConfiguration config) {
        learnModeConfig = config;
        // Also passes the sampling interval to the method-counting sampler at once, whereas the
        // state durations are read only when queried.
        SamplerFactory.getMethodCountingInstance().setSamplingInterval(learnModeConfig.getSamplingIntervalMS());
    }

    /**
     * May be called from any thread; the new config takes effect at the next aggIntervalAction,
     * but disabling also stops the collectors right away so no more data is gathered in the
     * meantime.
     */
    public void setLearnModeConfig(LearnModeConfiguration config) {
        synchronized (this) {
            updateConfig = config;
        }

        if (!config.isEnabled()) {
            setEnabledCollectors(false);
        }
    }

    public void analyzeData() {
        trace.log(TraceLevel.VERBOSE, "Analyzing data");

        // OIPFilter analysis runs first, so methods it newly ignores are already excluded when
        // findTopNForCurrentSample filters the sampled data.
        boolean updated = analyzeOIPFilterData();

        // The call sits before the || so it still runs when the OIPFilter step has already
        // reported a change.
        updated = analyzeSampledData() || updated;

        // Runs every cycle, even with no updates, so ignored entries are purged and states keep
        // advancing; it must come before updateDynamicInstrumentation and writeLearnedMethods,
        // which pick entries by state.
        updateLearnedMethodsStatuses();

        if (updated) {
            updateDynamicInstrumentation();
            writeLearnedMethods();
        }
    }

    private boolean analyzeSampledData() {
        boolean updated = false;

        SampledMethodsData data = SamplerFactory.getMethodCountingInstance().getMethodsData();
        // An empty sample counts as no change; the zero check also keeps the percent filter in
        // findTopNForCurrentSample from dividing by zero.
        if ((data == null) || (data.getTotalSamplesCount() == 0)) {
            if (verbose) {
                trace.log(TraceLevel.VERBOSE, "No sampled data found for current learn mode cycle.");
            }

            return false;
        }

        // The top methods of this cycle alone are chosen first, then merged into the long-lived
        // list.
        LinkedList currentSample = findTopNForCurrentSample(data);
        if (verbose) {
            trace.log(TraceLevel.VERBOSE, "Merging learned methods.");
        }

        updated = mergeCurrentSampleWithLearnedMethods(currentSample) || updated;
        return updated;

    }

    /**
     * Drops learned methods that have since been ignored, and moves every other one to the state
     * that getNext returns for its current state.
     */
    private void updateLearnedMethodsStatuses() {
        if (verbose) {
            trace.log(TraceLevel.VERBOSE, "Learned methods statuses: ");
        }

        for (Iterator keptClassesIterator = topNLearnedMethods.iterator(); keptClassesIterator.hasNext();) {
            KeptClassesListElm cur = (KeptClassesListElm) keptClassesIterator.next();

            if (InvocationIdentifierFactory.instance().containsClassMethod(ignoredClasses, cur.getClassName(), cur.getMethodName(), null)) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the list directly during iteration would raise.
                keptClassesIterator.remove();
            } else {
                cur.setInstrumentationState(cur.getInstrumentationState().getNext(cur.getClassName(), cur.getMethodName()));
                if (verbose) {
                    trace.log(TraceLevel.VERBOSE, cur.getClassName() + "." + cur.getMethodName() + ": " + cur.getInstrumentationState());
                }

            }

        }

        if (verbose) {
            for (Iterator ignoredIterator = ignoredClasses.iterator(); ignoredIterator.hasNext();) {
                ClassMethod cur = (ClassMethod) ignoredIterator.next();
                trace.log(TraceLevel.VERBOSE, cur + ": " + InstrumentationState.LEARN_MODE_IGNORED);
            }
        }

    }

    /**
     * Adds to ignoredClasses each method whose average service time per invocation is below the
     * configured maximum, skipping Smartlink nodes and methods invoked fewer times than the
     * minimum; returns true only when at least one method was newly ignored.
     */
    private boolean analyzeOIPFilterData() {
        if (verbose) {
            trace.log(TraceLevel.VERBOSE, "Analyzing OIPFilter data.");
        }

        Map oipFilterData = OIPFilter.getCollectedData();

        if ((oipFilterData == null) || (oipFilterData.size() == 0)) {
            if (verbose) {
                trace.log(TraceLevel.VERBOSE, "No OIPFilter data found for current learn mode cycle");
            }

            return false;
        }

        boolean updated = false;

        for (Iterator opiItr = oipFilterData.entrySet().iterator(); opiItr.hasNext();) {
            Map.Entry curMethodData = (Map.Entry) opiItr.next();
            ClassMethod classMethod = (ClassMethod) curMethodData.getKey();
            // The statistics are a long array indexed by the OIPFilter constants.
            long[] statistics = (long[]) curMethodData.getValue();

            if (statistics[OIPFilter.IS_SMARTLINK_NODE] == 1) {
                if (verbose) {
                    trace.log(TraceLevel.VERBOSE,
                            "Method: " + classMethod.toString() + " skipped. " + "Smartlink method (entry point or exit point)");
                }

                continue;
            }

            if (statistics[OIPFilter.INVOCATIONS_COUNT] < learnModeConfig.getOipFilterMinInvocationsCount()) {
                if (verbose) {
                    trace.log(TraceLevel.VERBOSE,
                            "Method: " + classMethod.toString() + " skipped. " + "Invocations count: "
                                    + statistics[OIPFilter.INVOCATIONS_COUNT] + " Min invocations count: "
                                    + learnModeConfig.getOipFilterMinInvocationsCount());
                }

                continue;

            }

            // The average is service time divided by invocations in double precision; for example,
            // 500 over 100 calls gives 5.0, which is ignored when the maximum is 10. Methods
            // already ignored are skipped, so updated reflects only new additions.
            if (((double) statistics[OIPFilter.SERVICE_TIME] / (double) statistics[OIPFilter.INVOCATIONS_COUNT]) < learnModeConfig.getOipFilterMaxAvgServiceTime()
                    && (!ignoredClasses.contains(classMethod))) {
                if (verbose) {
                    trace.log(TraceLevel.VERBOSE, "Method: " + classMethod.toString() + " Filtered. "

                    + " Avg service time: " + ((double) statistics[OIPFilter.SERVICE_TIME] / (double) statistics[OIPFilter.INVOCATIONS_COUNT])
                            + " Min avg service time: " + learnModeConfig.getOipFilterMaxAvgServiceTime());
                }

                ignoredClasses.add(classMethod);
                updated = true;
            }
        }

        return updated;
    }

    /**
     * Feeds each cycle candidate into topNLearnedMethods with duplicate removal; the result is
     * true only if some method entered as a new entry, because replacing an existing entry returns
     * false.
     */
    private boolean mergeCurrentSampleWithLearnedMethods(LinkedList currentSample) {
        boolean updated = false;
        for (ListIterator newMethods = currentSample.listIterator(); newMethods.hasNext();) {
            KeptClassesListElm curKeptClass = (KeptClassesListElm) newMethods.next();
            updated = keepTopSamples(topNLearnedMethods, curKeptClass.getClassName(), curKeptClass.getMethodName(), curKeptClass.getSamplesCount(), true)
                    || updated;
        }
        return updated;
    }

    /**
     * Builds a fresh ascending top-N list from the nested class-to-method sample map, skipping
     * ignored methods and those below the minimum count or the minimum share of all samples.
     */
    private LinkedList findTopNForCurrentSample(SampledMethodsData data) {
        LinkedList currentSample = new LinkedList();

        if (verbose) {
            trace.log(TraceLevel.VERBOSE, "Looking for TopN methods for current learn mode cycle.");
        }

        Map samples = data.getSampledMethodsCount();

        for (Iterator classesSamples = samples.entrySet().iterator(); classesSamples.hasNext();) {
            Map.Entry curSample = (Map.Entry) classesSamples.next();

            Map methodsData = (Map) curSample.getValue();
            for (Iterator methodsSamples = methodsData.entrySet().iterator(); methodsSamples.hasNext();) {
                Map.Entry curMethodSample = (Map.Entry) methodsSamples.next();

                String className = (String) curSample.getKey();
                String methodName = (String) curMethodSample.getKey();

                // count[0] holds the method's sample count for this cycle.
                int[] count = (int[]) curMethodSample.getValue();

                if (InvocationIdentifierFactory.instance().containsClassMethod(ignoredClasses, className, methodName, null)) {
                    if (verbose) {
                        trace.log(TraceLevel.VERBOSE, "Method " + className + "." + methodName + " skipped. In "
                                + InstrumentationState.LEARN_MODE_IGNORED + " state.");
                    }

                    continue;
                }

                if (count[0] < learnModeConfig.getMethodMinSamplesCount()) {

                    if (verbose) {
                        trace.log(TraceLevel.VERBOSE, "Method " + className + "." + methodName + " skipped. " + "Sample count: " + count[0]
                                + ", Min sample count: " + learnModeConfig.getMethodMinSamplesCount());
                    }

                    continue;
                }

                // For example, with 1000 total samples and a minimum of 5 percent, a method with
                // 40 samples gives 0.04, below 0.05, and is skipped; one with 50 samples passes.
                if (((double) count[0] / data.getTotalSamplesCount()) < learnModeConfig.getMethodMinPercent() / 100.0) {
                    if (verbose) {
                        trace.log(TraceLevel.VERBOSE, "Method " + className + "." + methodName + " skipped. " + "Percent: "
                                + ((double) count[0] / data.getTotalSamplesCount()) + ", Min percent: " + learnModeConfig.getMethodMinPercent() / 100.0);
                    }

                    continue;
                }

                // Each class and method pair appears once in the nested maps, so no
                // duplicate-removal pass is requested here.
                keepTopSamples(currentSample, className, methodName, count[0], false);
            }
        }
        return currentSample;
    }

    /**
     * Inserts a method into a list sorted by ascending sample count and trims from the front to
     * keep at most topN entries; returns true when a new entry is kept, and false when it is
     * rejected or replaces an existing entry for the same method.
     */
    private boolean keepTopSamples(LinkedList currentSample, String className, String methodName, int samplesCount, boolean removeDuplicates) {
        // A full list rejects any count not strictly above its smallest one, the first element:
        // with topN 3 and counts [5, 8, 12], a count of 5 is rejected and a count of 7 goes on.
        if (currentSample.size() >= learnModeConfig.getTopNMethods() && samplesCount <= ((KeptClassesListElm) currentSample.getFirst()).getSamplesCount()) {
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
                trace.log(TraceLevel.VERBOSE, "Method " + className + "." + methodName + " skipped for top " + learnModeConfig.getTopNMethods() + " criteria.");
            return false;

        }

        // Scans backwards from the tail, past every entry with a larger count.
        ListIterator keptClassesItr = currentSample.listIterator(currentSample.size());

        while (keptClassesItr.hasPrevious()) {
            KeptClassesListElm curKeptClass = (KeptClassesListElm) keptClassesItr.previous();

            if (curKeptClass.getSamplesCount() <= samplesCount) {
                // Stepping forward again puts the cursor just after this entry, so the new element
                // lands after equal counts; 7 into [5, 8, 12] gives [5, 7, 8, 12]. If no entry
                // qualifies, the cursor ends at the head.
                keptClassesItr.next();
                break;
            }

            // The same method is already present with a higher count, so that entry is kept and
            // the list is left unchanged.
            if (curKeptClass.getClassName().equals(className) && curKeptClass.getMethodName().equals(methodName)) {
                //Duplicates occur when merging learn mode data, ignore
                return false;
            }
        }

        KeptClassesListElm newElm = new KeptClassesListElm(className, methodName, samplesCount);
        keptClassesItr.add(newElm);

        if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
            trace.log(TraceLevel.VERBOSE, "Method " + className + "." + methodName + " kept.");
        }

        // An older entry of the same method with a lower or equal count is removed and its
        // instrumentation state carried over, so a method loaded or learned earlier keeps its
        // state; the size is unchanged, so no trim is needed.
        if (removeDuplicates) {
            // Steps back over the element just added so the scan starts with its predecessors.
            keptClassesItr.previous();

            while (keptClassesItr.hasPrevious()) {
                KeptClassesListElm duplicateOccurrence = (KeptClassesListElm) keptClassesItr.previous();
                if (duplicateOccurrence.getClassName().equals(className) && duplicateOccurrence.getMethodName().equals(methodName)) {
                    keptClassesItr.remove();
                    newElm.setInstrumentationState(duplicateOccurrence.getInstrumentationState());

                    return false;
                }
            }
        }

        // Trims the smallest counts: in the example, [5, 7, 8, 12] loses 5 and becomes [7, 8, 12].
        while (currentSample.size() > learnModeConfig.getTopNMethods()) {
            if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE))
                trace.log(TraceLevel.VERBOSE,
                        "Method " + ((KeptClassesListElm) currentSample.get(0)).getClassName() + "." + ((KeptClassesListElm) currentSample.get(0)).getMethodName()
                                + " removed for top " + learnModeConfig.getTopNMethods() + " criteria.");
            currentSample.removeFirst();
        }

        return true;
    }

    /**
     * Loads the file, if present, into ignoredClasses and topNLearnedMethods; any exception is
     * logged and leaves whatever was loaded up to that point.
     */
    private void readLearnModeFile() {
        try {
            File learmodeFile = LearnedClassesConfig.getLearnModeInstrumentationFile();

            if (!learmodeFile.exists())
                return;

            FileReader reader = new FileReader(learmodeFile);
            InstrumenterConfig config = InstrumenterConfig.unmarshal(reader);
            reader.close();

            readIgnoredMethods(config);
            readLearnedMethods(config);

        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Error while reading learn mode data from file", e);
        }
    }

    /**
     * Ignore section: each non-blank method name under a non-blank class name becomes a
     * ClassMethod; missing sections and blank names are skipped silently.
     */
    private void readIgnoredMethods(InstrumenterConfig config) {
        ignoredClasses.clear();

        IgnoreConfig ignoreConfig = config.getIgnoreConfig();
        if (ignoreConfig == null)
            return;

        JavaClasses javaClasses = ignoreConfig.getJavaClasses();
        if (javaClasses == null)
            return;

        JavaClass[] javaClassArr = javaClasses.getJavaClass();
        if (javaClassArr == null)
            return;

        for (int cls = 0; cls < javaClassArr.length; cls++) {
            String className = javaClassArr[cls].getClassName();
            if (className == null || className.trim().length() == 0)
                continue;

            Methods methods = javaClassArr[cls].getMethods();
            if (methods == null)
                continue;

            Method[] methodArr = methods.getMethod();
            if (methodArr == null)
                continue;

            for (int mtd = 0; mtd < methodArr.length; mtd++) {
                String methodName = methodArr[mtd].getName();
                if (methodName == null || methodName.trim().length() == 0)
                    continue;

                ignoredClasses.add(InvocationIdentifierFactory.instance().getClassMethod(className, methodName, null));
            }
        }
    }

    /**
     * Custom section: each method becomes a learned entry appended in file order, and because
     * every count is 0 the list still meets keepTopSamples' ascending order.
     */
    private void readLearnedMethods(InstrumenterConfig config) {
        topNLearnedMethods.clear();

        CustomConfig customConfig = config.getCustomConfig();
        if (customConfig == null)
            return;

        JavaClasses javaClasses = customConfig.getJavaClasses();
        if (javaClasses == null)
            return;

        JavaClass[] javaClassArr = javaClasses.getJavaClass();
        if (javaClassArr == null)
            return;

        for (int cls = 0; cls < javaClassArr.length; cls++) {
            String className = javaClassArr[cls].getClassName();
            if (className == null || className.trim().length() == 0)
                continue;

            Methods methods = javaClassArr[cls].getMethods();
            if (methods == null)
                continue;

            Method[] methodsArr = methods.getMethod();
            if (methodsArr == null)
                continue;

            for (int mtd = 0; mtd < methodsArr.length; mtd++) {
                String methodName = methodsArr[mtd].getName();
                if (methodName == null || methodName.trim().length() == 0)
                    continue;

                // Methods read from the learn-mode instrumentation file start out as instrumented.
                topNLearnedMethods.add(new KeptClassesListElm(className, methodName, 0, InstrumentationState.LEARN_MODE_INSTRUMENTED));
            }
        }
    }

    /**
     * Rewrites the whole file: the custom section holds only learned methods in
     * LEARN_MODE_INSTRUMENTED state, the ignore section holds every ignored method, and write
     * failures are only logged.
     */
    private void writeLearnedMethods() {
        File learmodeFile = LearnedClassesConfig.getLearnModeInstrumentationFile();

        InstrumenterConfig instrumenterConfig = new InstrumenterConfig();

        JavaClasses learnedClassesList = createLearnedClassesList();
        CustomConfig customConfig = new CustomConfig();
        customConfig.setJavaClasses(learnedClassesList);
        instrumenterConfig.setCustomConfig(customConfig);

        JavaClasses ignoredClassesList = createIgnoredClassesList();
        IgnoreConfig ignoreConfig = new IgnoreConfig();
        ignoreConfig.setJavaClasses(ignoredClassesList);
        instrumenterConfig.setIgnoreConfig(ignoreConfig);

        try {
            FileWriter writer = new FileWriter(learmodeFile);
            instrumenterConfig.marshal(writer);
            writer.close();
        } catch (Exception e) {
            trace.log(TraceLevel.ERROR, "Error while writing learn mode data to file", e);
        }
    }

    /**
     * Collects the class names affected by learn mode, from every ignored method and every learned
     * method in LEARN_MODE_INSTRUMENTED state, and passes them to LearnedClassesConfig in one
     * call; the set collapses repeats when several methods share a class.
     */
    private void updateDynamicInstrumentation() {
        if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
            trace.log(TraceLevel.DEBUG, this, "Updating DI");
        }

        Set updatedClasses = new HashSet();

        for (Iterator ignoredClassesIterator = ignoredClasses.iterator(); ignoredClassesIterator.hasNext();) {
            ClassMethod cm = (ClassMethod) ignoredClassesIterator.next();
            updatedClasses.add(cm.getClassName());
        }

        for (Iterator learnedClassesItr = topNLearnedMethods.iterator(); learnedClassesItr.hasNext();) {
            KeptClassesListElm cur = (KeptClassesListElm) learnedClassesItr.next();
            if (cur.getInstrumentationState() == InstrumentationState.LEARN_MODE_INSTRUMENTED)
                updatedClasses.add(cur.getClassName());
        }

        learnedClassesConfig.updateLearnedClasses(updatedClasses);

    }

    private JavaClasses createLearnedClassesList() {
        // SampledMethodsData serves here only to group method names by class; createClassesList
        // ignores the counts it records.
        SampledMethodsData keptClassesData = new SampledMethodsData();

        for (Iterator keptClassesIterator = topNLearnedMethods.iterator(); keptClassesIterator.hasNext();) {
            KeptClassesListElm cur = (KeptClassesListElm) keptClassesIterator.next();

            if (cur.getInstrumentationState() == InstrumentationState.LEARN_MODE_INSTRUMENTED)
                keptClassesData.countMethod(cur.getClassName(), cur.getMethodName());
        }

        JavaClasses classesList = createClassesList(keptClassesData);

        return classesList;
    }

    private JavaClasses createIgnoredClassesList() {
        SampledMethodsData ignoredClassesData = new SampledMethodsData();

        for (Iterator ignoredClassesIterator = ignoredClasses.iterator(); ignoredClassesIterator.hasNext();) {
            ClassMethod cur = (ClassMethod) ignoredClassesIterator.next();
            ignoredClassesData.countMethod(cur.getClassName(), cur.getMethodName());
        }

        JavaClasses classesList = createClassesList(ignoredClassesData);

        return classesList;
    }

    /**
     * Turns a class-to-method map into JavaClasses, with one JavaClass per class of invocation
     * type Other and one Method per method name; because the names are map keys, each method
     * appears once per class.
     */
    private JavaClasses createClassesList(SampledMethodsData classesData) {
        Map samples = classesData.getSampledMethodsCount();

        JavaClasses classesList = new JavaClasses();

        for (Iterator classesSamples = samples.entrySet().iterator(); classesSamples.hasNext();) {
            Map.Entry curSample = (Map.Entry) classesSamples.next();
            String className = (String) curSample.getKey();

            JavaClass javaClass = new JavaClass();
            javaClass.setClassName(className);
            javaClass.setInvocationType(LEARNMODE_INVOCATION_TYPE);
            classesList.addJavaClass(javaClass);

            Methods methods = new Methods();
            javaClass.setMethods(methods);

            Map methodsData = (Map) curSample.getValue();

            for (Iterator methodsSamples = methodsData.keySet().iterator(); methodsSamples.hasNext();) {
                String methodName = (String) methodsSamples.next();

                Method method = new Method();
                method.setName(methodName);
                methods.addMethod(method);
            }
        }

        return classesList;
    }

    @Override
	public long getAggInterval() {
        // The interval length follows the state machine, for example the start-up delay before the
        // first learn phase.
        return currentState.getStateDuraton();
    }

    @Override
	public boolean isRunning() {
        // Reflects the config that aggIntervalAction has already applied, not one still pending in
        // updateConfig.
        return learnModeConfig.isEnabled();
    }

}
