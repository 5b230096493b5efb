/*
 * Tracks planned downtime per monitored instance and answers whether a sample period falls inside
 * it, loading downtime plans on demand through a PDRetrieverServices retriever. Each
 * isPlannedDowntime call first renews the cached time window if it has expired; otherwise it may
 * ask the retriever which instances changed. It then loads plans for every instance flagged for
 * refresh before answering. The instance map, window, timestamps and refresh flags are shared
 * state, touched only by the synchronized public methods and the private helpers they call. A
 * failed query either switches to a shorter retry interval or parks instances in standby until the
 * next change check.
 */
package com.sydalia.pulse.pulsepoint.sampler.pdt;

import com.sydalia.pulse.pulseInfra.ivp.IVPInfoMessage;
import com.sydalia.pulse.pulseInfra.ivp.IVPMessage;
import com.sydalia.pulse.pulsepoint.Util;
import com.sydalia.pulse.pulsepoint.sampler.IllegalInstanceOperationException;
import com.sydalia.shared.util.logger.wrapper.LogServices;
import com.sydalia.shared.util.logger.wrapper.LogWizard;
import com.sydalia.shared.util.time.PsDateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Instance refresh flags:
 * 0 - plan is up to date, 1 - plan has to be loaded,
 * 2 - load failed, waiting for the next check changes time.
 */
public class PDTManager implements PDTServices {
    /**
     * Description text carried by the single IVP message built in generateIVPMessages.
     */
    private final static String PDT_DESCRIPTION =
        "Planned Downtime Tracer (PDT) object.";

    ////////////////////////////////////////////////////////////////////
    //TRACE
    private static LogServices rlogger =
        LogWizard.getLogger("com.sydalia.alerts.informpoint.sampler.pdt", "PU",
                            "PUPNT", true);
    ////////////////////////////////////////////////////////////////////

    private Map<String, InstancePDT> instancesPlannedDowntimes;

    /**
     * Millisecond defaults: 24 hours, 12 hours, 24 hours and 15 minutes. Both constructors replace
     * all four with config values, so these initial values never reach the logic.
     */
    private long historyTimePeriod = 86400000L;
    private long futureTimePeriod = 43200000L;
    private long regularCheckChangesInterval = 86400000L;
    private long inFailureCheckChangesInterval = 900000L;
    /**
     * Interval currently in force between change checks: the regular interval after a successful
     * changed-instances query, the in-failure interval after a failed one.
     */
    private long checkChangesInterval;

    /**
     * Time window whose plans are cached. It starts as (0, 0), so the first check at any
     * non-negative time renews it and flags every instance for loading.
     */
    private PDPeriod pdRange;

    /**
     * Time of the last plan load, passed to the retriever as the point to look for changes since.
     * lastCheckTime is when changes were last checked or plans last loaded, and it times the next
     * check.
     */
    private long lastLoadTime = 0L;
    private long lastCheckTime = 0L;

    /**
     * Set by notifyPDTUpdate to force the next change check regardless of the interval; cleared
     * whenever a check runs or the window is renewed.
     */
    private boolean externalPDTUpdateNotification = false;
    /**
     * Package-private and replaceable: the two-argument constructor can inject one, otherwise a
     * PDRetriever is created.
     */
    PDRetrieverServices pdRetriever;

    ////////////////////////////////////////////////////////////////////////
    //CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////

    public PDTManager(final PDTConfig config) {
        // Delegates with a null retriever, which makes the other constructor create a default
        // PDRetriever.
        this(config, null);
    }

    public PDTManager(final PDTConfig config,
                      final PDRetrieverServices pdRetrieverParam) {
        historyTimePeriod = config.getHistoryTimePeriod();
        futureTimePeriod = config.getFutureTimePeriod();
        regularCheckChangesInterval = config.getRegularCheckChangesInterval();
        inFailureCheckChangesInterval = config.getInFailureCheckChangesInterval();
        
        // Starts on the regular interval; only checkChanges switches it afterwards.
        checkChangesInterval = regularCheckChangesInterval;
        
        if (pdRetrieverParam == null)
            pdRetriever = new PDRetriever();
        else
            pdRetriever = pdRetrieverParam;

        instancesPlannedDowntimes = new HashMap<String, InstancePDT>();
        pdRange = new PDPeriod(0, 0);

        ////////////////////////////////////////////////////////////////////
        //TRACE
        if (rlogger.finerActive())
            rlogger.finer("3522001: PDT module was successfully initialized with following parameters:" +
                          "\nhistoryTimePeriod            :" + historyTimePeriod /
                          60000L +
                          "\nfutureTimePeriod             :" + futureTimePeriod /
                          60000L +
                          "\nregularCheckChangesInterval  :" +
                          regularCheckChangesInterval /
                          60000L +
                          "\ninFailureCheckChangesInterval:" +
                          inFailureCheckChangesInterval /
                          60000L
                          );
        ////////////////////////////////////////////////////////////////////

    }

    ////////////////////////////////////////////////////////////////////////
    //implementation of PDTServices methods
    //////////////////////////////////////////////////////////////////////// 

    public synchronized void addInstance(final String instanceId,
                                         final String instanceName) {
        // A known id keeps its existing entry and plan, and the duplicate add is only logged. The
        // name is used solely in log text and is not stored.
        InstancePDT instancePDT = instancesPlannedDowntimes.get(instanceId);
        if (instancePDT != null) {
            ////////////////////////////////////////////////////////////////////
            //TRACE
            rlogger.log(1, "3522002",
                        new Object[] { instanceName, instanceId });
            ////////////////////////////////////////////////////////////////////

            return;
        }

        instancePDT = new InstancePDT(instanceId);
        instancesPlannedDowntimes.put(instanceId, instancePDT);

        ////////////////////////////////////////////////////////////////////
        //TRACE
        if (rlogger.finerActive())
            rlogger.finer("3522003: A new instance " + instanceName + " (" +
                          instanceId + ") was added to the PDT instances list");
        ////////////////////////////////////////////////////////////////////

    }

    public synchronized void removeInstance(final String instanceId) {
        // Removing an unknown id is not an error; it is logged at level 1 and ignored.
        InstancePDT removed = instancesPlannedDowntimes.remove(instanceId);
        if (removed == null) {

            ////////////////////////////////////////////////////////////////////
            //TRACE
            rlogger.log(1, "3522004", new Object[] { instanceId });
            ////////////////////////////////////////////////////////////////////

            return;
        }

        ////////////////////////////////////////////////////////////////////
        //TRACE
        if (rlogger.finerActive())
            rlogger.finer("3522005: Instance " + instanceId +
                          " was removed from the PDT instances list.");
        ////////////////////////////////////////////////////////////////////

    }

    /**
     * Brings cached plans up to date before answering: window renewal, then a change check if the
     * window did not move, then a load if this instance is flagged 1. The load fetches plans for
     * every flagged instance, not just this one, so one caller can pay for refreshing all of them.
     */
    public synchronized boolean isPlannedDowntime(final String instanceId,
                                                  final long samplePeriodStart,
                                                  final long samplePeriodEnd)
        throws IllegalInstanceOperationException {

        // Unknown ids throw rather than return false, so addInstance must come before any lookup
        // for that id.
        InstancePDT instancePDT = instancesPlannedDowntimes.get(instanceId);
        if (instancePDT == null)
            throw new IllegalInstanceOperationException("No instance with " +
                                                        instanceId +
                                                        " id exists");

        // A renewed window has already flagged every instance for loading, so a change query in
        // the same call would add nothing.
        boolean needNewPDRange = checkPDRange();
        //we will perform checkChanges only if pdRange was not changed
        if (!needNewPDRange)
            checkChanges();

        // Flag 2 (standby after a failed load) skips loading. The instance is then answered from
        // whatever plan it already holds until a later check or window renewal sets it back to 1.
        if (instancePDT.getRefreshFlag() == 1)
            loadPlannedDowntimes();

        PDPeriod samplePeriod = new PDPeriod(samplePeriodStart, samplePeriodEnd);
        return instancePDT.isPlannedDowntime(samplePeriod);

    }

    /**
     * Only raises a flag; the query itself happens on the next isPlannedDowntime call that reaches
     * checkChanges.
     */
    public synchronized void notifyPDTUpdate() {
        externalPDTUpdateNotification = true;

        ////////////////////////////////////////////////////////////////////
        //TRACE
        if (rlogger.finerActive())
            rlogger.finer("352006: External notification about planned downtime periods change" +
                          "\nhas been received in PDT module");
        ////////////////////////////////////////////////////////////////////

    }

    ////////////////////////////////////////////////////////////////////////
    //internal methods

    private boolean checkPDRange() {
        // Renews the window once the current time reaches its end. Example with 24 h history and
        // 12 h future: at time T the window becomes [T-24h, T+12h], and a fresh renewal with a
        // full reload follows when the clock reaches T+12h.
        long nowTime = Util.getI3CommonTime();
        if (nowTime >= pdRange.getEndTime()) {
            // Every instance is flagged for loading because its cached plan covers the old window.
            setRefreshNeed();

            long newPDRangeStart = nowTime - historyTimePeriod;
            long newPDRangeEnd = nowTime + futureTimePeriod;

            ////////////////////////////////////////////////////////////////////
            //TRACE
            if (rlogger.finerActive())
                rlogger.finer("3522007: PDRange of PDT module has changed." +
                              "\nOld PDRange was from:" +
                              PsDateFormat.formatGMT(pdRange.getStartTime())
                              + " to:" +
                              PsDateFormat.formatGMT(pdRange.getEndTime()) +
                              "\nNew PDRange is from:" +
                              PsDateFormat.formatGMT(newPDRangeStart) + " to:" +
                              PsDateFormat.formatGMT(newPDRangeEnd));
            ////////////////////////////////////////////////////////////////////

            pdRange = new PDPeriod(newPDRangeStart, newPDRangeEnd);

            externalPDTUpdateNotification = false; //until we will reload known downtime plans there is not need to update them

            return true;
        } else
            return false;
    }

    /**
     * Runs at most once per checkChangesInterval, or at once after an external notification. It
     * asks the retriever which up-to-date instances changed since lastLoadTime within the current
     * window.
     */
    private void checkChanges() {
        long nowTime = Util.getI3CommonTime();
        long timePassed = nowTime - lastCheckTime;

        if (timePassed >= checkChangesInterval ||
            externalPDTUpdateNotification) {

            ////////////////////////////////////////////////////////////////////
            //TRACE
            if (rlogger.finerActive())
                rlogger.finer("3522008: Planned downtime check changes time has come.");
            ////////////////////////////////////////////////////////////////////

            externalPDTUpdateNotification = false; //until we will reload known downtime plans there is not need to update them
            // Standby instances from a failed load go back to 1, so they get a new load attempt
            // now that the check time has come.
            removeRefreshStandby();
            // Only flag-0 instances are queried; flag-1 ones are already due for loading.
            ArrayList<String> instancesForCheck =
                getInstancesByRefreshFlag(0);
            // Set before the query, so a failed query is not retried until the in-failure interval
            // passes, and a check with no instances still counts as a check.
            lastCheckTime = nowTime;

            if (instancesForCheck.isEmpty())
                return;

            try {
                ArrayList<String> changedInstances =
                    pdRetriever.getChangedInstances(pdRange.getStartTime(),
                                                    pdRange.getEndTime(),
                                                    lastLoadTime,
                                                    instancesForCheck);

                // Listed ids that are tracked get flag 1, and unknown ids are logged. A null
                // result would flag every instance, because setRefreshNeed treats null that way.
                setRefreshNeed(changedInstances);
                // A success restores the regular interval after any earlier failure.
                checkChangesInterval = regularCheckChangesInterval;


                ////////////////////////////////////////////////////////////////////
                //TRACE
                if (rlogger.finerActive())
                    rlogger.finer("352009: GetChangedInstances query succeeded." +
                                  "\nNext query will be performed in " +
                                  regularCheckChangesInterval /
                                  60000L + " minutes");
                ////////////////////////////////////////////////////////////////////

            }
            catch (PDQueryFailedException qe) {

                ////////////////////////////////////////////////////////////////////
                //TRACE
                rlogger.log(2, "3522010",
                            new Object[] { new Long(inFailureCheckChangesInterval /
                                                    60000L) },
                            qe);
                ////////////////////////////////////////////////////////////////////

                checkChangesInterval = inFailureCheckChangesInterval;
                // lastCheckTime already holds this check's time, so the retry comes one in-failure
                // interval later, e.g. 15 minutes for 900000 ms.
                return;
            }


        }

    }

    /**
     * Fetches plans for every flag-1 instance in one query and marks each returned instance up to
     * date.
     */
    private void loadPlannedDowntimes() {
        ArrayList<String> instancesForLoad =
            getInstancesByRefreshFlag(1);

        if (instancesForLoad.isEmpty())
            return;

        // The previous load time is kept so it can be put back if the query fails.
        long tmpLastLoadTime = lastLoadTime;
        lastLoadTime = Util.getI3CommonTime();
        // A load also counts as a change check, pushing the next checkChanges a full interval
        // away.
        lastCheckTime = Util.getI3CommonTime();

        try {
            HashMap<?, ?> newPlannedDowntimes =
                pdRetriever.getDowntimePlan(pdRange.getStartTime(),
                                            pdRange.getEndTime(),
                                            instancesForLoad);

            // Only ids present in the result get flag 0. A requested instance absent from the
            // result stays at 1 and is requested again on a later lookup.
            Iterator<?> it = newPlannedDowntimes.keySet().iterator();
            while (it.hasNext()) {
                String instanceId = (String)it.next();
                InstancePDT instancePDT =
                    instancesPlannedDowntimes.get(instanceId);
                // Ids the manager does not track are logged at level 2 and skipped.
                if (instancePDT == null) {

                    ////////////////////////////////////////////////////////////////////
                    //TRACE
                    rlogger.log(2, "3522011",
                                new Object[] { instanceId });
                    ////////////////////////////////////////////////////////////////////

                    continue;
                }
                // The value is taken as that instance's list of planned periods; the cast is
                // unchecked.
                ArrayList<?> newPlannedDowntimesOfInstance =
                    (ArrayList<?>)(ArrayList<?>)newPlannedDowntimes.get(instanceId);
                instancePDT.setDowntimePlan(newPlannedDowntimesOfInstance);
                instancePDT.setRefreshFlag(0);
            }
        }
        catch (PDQueryFailedException qe) {

            ////////////////////////////////////////////////////////////////////
            //TRACE
            rlogger.log(4, "3522012", qe);
            ////////////////////////////////////////////////////////////////////

            setRefreshStandby();
            lastLoadTime = tmpLastLoadTime; //instances may be reloaded immediately in this case

        }

    }

    /**
     * Called after a failed load: moves flag 1 to 2, so lookups stop issuing the failing query on
     * every call. removeRefreshStandby, run at the next change check, reverses it, and a window
     * renewal overrides it by setting all flags to 1.
     */
    private void setRefreshStandby() {
        Iterator<InstancePDT> it = instancesPlannedDowntimes.values().iterator();
        while (it.hasNext()) {
            InstancePDT instancePDT = it.next();
            if (instancePDT.getRefreshFlag() == 1)
                instancePDT.setRefreshFlag(2);
        }

    }

    private void removeRefreshStandby() {
        Iterator<InstancePDT> it = instancesPlannedDowntimes.values().iterator();
        while (it.hasNext()) {
            InstancePDT instancePDT = it.next();
            if (instancePDT.getRefreshFlag() == 2)
                instancePDT.setRefreshFlag(1);
        }

    }

    /**
     * With null, flags every tracked instance. With a list, flags only the listed ids that are
     * tracked and logs the rest; a duplicate id simply sets the same flag again.
     */
    private void setRefreshNeed(final ArrayList<String> instances) {
        if (instances == null) {
            Iterator<InstancePDT> it =
                instancesPlannedDowntimes.values().iterator();
            while (it.hasNext()) {
                InstancePDT instancePDT = it.next();
                instancePDT.setRefreshFlag(1);
            }
        } else {
            Iterator<String> it = instances.iterator();
            while (it.hasNext()) {
                String instanceId = it.next();
                InstancePDT instancePDT =
                    instancesPlannedDowntimes.get(instanceId);
                if (instancePDT != null) {

                    instancePDT.setRefreshFlag(1);

                } else {
                    ////////////////////////////////////////////////////////////////////
                    //TRACE
                    rlogger.log(1, "3522013",
                                new Object[] { instanceId });
                    ////////////////////////////////////////////////////////////////////
                }

            }
        }
    }

    private void setRefreshNeed() {
        setRefreshNeed(null);
    }

    /**
     * Collects ids whose flag equals the given value, in HashMap iteration order, which is not
     * defined. An empty map yields an empty list.
     */
    private ArrayList<String> getInstancesByRefreshFlag(final int refreshValue) {
        ArrayList<String> returnVal = new ArrayList<String>();
        Iterator<String> it = instancesPlannedDowntimes.keySet().iterator();

        while (it.hasNext()) {
            String instanceId = it.next();
            InstancePDT instancePDT =
                instancesPlannedDowntimes.get(instanceId);
            if (instancePDT.getRefreshFlag() == refreshValue)
                returnVal.add(instanceId);
        }

        return returnVal;

    }

    //////////////////////////////////////////////////////////////////////////
    //IVP messages of the PDT object
    //

    public ArrayList<IVPMessage> generateIVPMessages() {
        ArrayList<IVPMessage> retVal = new ArrayList<IVPMessage>();
        // The payload is this.toString(). PDTManager does not override it, so the text is Object's
        // class name and hash code.
        IVPMessage pdtMessage=new IVPInfoMessage("com.sydalia.pulse.pulsepoint.sampler.pdt","_none_",PDT_DESCRIPTION,"TO_STRING_OBJECT_TYPE",this.toString());
        retVal.add(pdtMessage);
        return retVal;
    }
}
