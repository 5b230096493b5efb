package com.sydalia.shared.util.scheduler;

import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashSet;

import org.jdom.Element;

/**
 * This class represents a task to schedule
 */
public class SchedulerTask {

    //the name of the class to be run by the scheduler
    private String m_className;

    //the name of the threads whereby the scheduled class is initiated
    private String m_threadName;

    //the maximum number of running threads of this task, 0 means unlimited
    private int m_maxThreadsAmount;

    /**
     * Interval and delays are in milliseconds, compared against currentTimeMillis.
     */
    private long m_runEvery;
    private long m_startupDelay;
    private long m_alignOffset;
    private boolean m_isLog;
    private boolean m_isAlignTime;
    private boolean m_isCommonTime;
    private long m_lastKnownCommonTimeOffset;
    private long m_nextTimeToRun;
    private long m_lastTimeInvoked;
    private long m_createTime;
    private HashSet<Thread> m_threadsSet;
    private boolean m_maxThreadsRestricted;

    /**
     * constructor
     *
     * @param data the element data
     * @throws PssInternalException
     */
    public SchedulerTask(Element data) throws PssInternalException {

        m_className = XmlUtility.getChildTextMandatory(data, "class-name");
        m_runEvery = XmlUtility.getChildTextMandatoryAsLong(data, "run-every");
        m_threadName = XmlUtility.getChildTextWithDefault(data, "thread-name", m_className);
        m_isLog = XmlUtility.getChildTextAsBooleanWithDefault(data, "log", false);
        m_isAlignTime = XmlUtility.getChildTextAsBooleanWithDefault(data, "align-time", false);
        m_isCommonTime = XmlUtility.getChildTextAsBooleanWithDefault(data, "use-common-time", false);
        m_startupDelay = XmlUtility.getChildTextAsLongWithDefault(data, "startup-delay", 0);
        m_alignOffset = XmlUtility.getChildTextAsLongWithDefault(data, "align-offset", 0);
        m_maxThreadsAmount = XmlUtility.getChildTextAsIntWithDefault(data, "max-threads-amount", 0);

        resetCounters();
        m_lastKnownCommonTimeOffset = I3Time.getOffsetMilliseconds();
        m_maxThreadsRestricted = false;

        //threads are tracked only when their amount is limited
        if (m_maxThreadsAmount == 0) {
            m_threadsSet = null;
        } else {
            m_threadsSet = new HashSet<Thread>();
        }
    }

    /**
     * resets variables related to the time status of the specified task
     */
    private void resetCounters() {

        // in aligned mode, count as if the task has just run
        if (m_isAlignTime) {
            // Aligned tasks count creation as the last run, so the first run waits for the next
            // aligned point rather than starting at once.
            m_lastTimeInvoked = getCurrentTime();
        } else {
            m_lastTimeInvoked = 0;
        }
        m_createTime = getCurrentTime();
        m_nextTimeToRun = 0;
    }

    /**
     * get current time of the scheduler
     *
     * @return current time
     */
    private long getCurrentTime() {
        if (m_isCommonTime) {
            return System.currentTimeMillis() + m_lastKnownCommonTimeOffset;
        } else {
            return System.currentTimeMillis();
        }
    }

    /**
     * deal with common time shifts
     */
    private void handleCommonTimeShift() {
        if (m_isCommonTime == false) {
            return;
        }

        long offset = I3Time.getOffsetMilliseconds();
        if (offset == m_lastKnownCommonTimeOffset) {
            return;
        }

        // Only a shift larger than one interval resets timing; smaller shifts keep the schedule.
        long diff = Math.abs(offset - m_lastKnownCommonTimeOffset);
        m_lastKnownCommonTimeOffset = offset;

        if (diff > m_runEvery) {
            // shift is larger than the run interval - reset counters
            resetCounters();
        }
    }

    /**
     * start the task if it is due, and return the time of the next check
     *
     * @param monitor object the lock
     * @return the time of the next check
     * @throws PssInternalException
     */
    public long handle(Object monitor) throws PssInternalException {

        handleCommonTimeShift();
        if (!needCheck()) {
            debug("no check needed");
            return m_isCommonTime ? m_nextTimeToRun - m_lastKnownCommonTimeOffset : m_nextTimeToRun;
        }

        if (isRunRequired()) {
            startTask(monitor);

        }
        long nextTime = m_nextTimeToRun;

        // In common-time mode the next time is turned back to local clock time, since the
        // scheduler waits on currentTimeMillis.
        if (m_isCommonTime) {
            return nextTime - m_lastKnownCommonTimeOffset;

        } else {
            EnhancedTime e = new EnhancedTime(nextTime);
            debug("waiting until " + e.getTimeForTextMessage(true));
        }
        return nextTime;
    }

    /**
     * do we really need to check the condition of the current task
     *
     * @return a flag indicator to see if a task needs to be checked or not
     */
    private boolean needCheck() {
        // While the thread limit is hit the task is checked on every pass, including wakeups from
        // finished threads.
        if (m_maxThreadsRestricted) {
            return true;
        }

        m_maxThreadsRestricted = false;

        if (getCurrentTime() >= m_nextTimeToRun) {
            return true;
        }

        return false;
    }

    /**
     * to see whether a task needs to be run or not
     *
     * @return a flag indicator to see whether the run is required or not
     * @throws PssInternalException
     */
    private boolean isRunRequired() throws PssInternalException {

        if (isStartupDelayWaitRequired()) {
            m_nextTimeToRun = m_createTime + m_startupDelay;
            debug("startup delay");
            return false;
        }

        if (m_maxThreadsAmount != 0) {
            if (getCurrentThreadAmount() >= m_maxThreadsAmount) {
                m_maxThreadsRestricted = true;
                debug("threads too high - waiting");
                // At the thread limit the task retries within one minute.
                m_nextTimeToRun = getCurrentTime() + 60 * 1000;
                return false;
            }
        }

        if (m_isAlignTime) {
            return isRunRequiredForAligned();
        }

        if ((getCurrentTime() - m_lastTimeInvoked) >= m_runEvery) {
            return true;
        }

        m_nextTimeToRun = m_lastTimeInvoked + m_runEvery;
        debug("not enough time passed - waiting");
        return false;
    }

    /**
     * is a startup delay is initiated
     *
     * @return a flag indicator of whether the delay has stopped or not
     */
    private boolean isStartupDelayWaitRequired() {
        // Startup delay applies only before the first run.
        if (m_lastTimeInvoked != 0) {
            return false; // already run once
        }

        if (m_startupDelay == 0) {
            return false;
        }

        if ((getCurrentTime() - m_createTime) > m_startupDelay) {
            return false;
        }

        return true;
    }

    /**
     * is the time for alignment is reached or not
     *
     * @return a flag that indicates whether the time for alignment is reached or not
     */
    private boolean isRunRequiredForAligned() {

        // Rounds the last run down to a multiple of the interval and adds the offset; e.g.
        // interval 600000, offset 60000, last 1250000 gives 1260000, next run 1860000.
        long previousTimeAligned = m_alignOffset + ((m_lastTimeInvoked / m_runEvery) * m_runEvery);
        m_nextTimeToRun = previousTimeAligned + m_runEvery;
        if (getCurrentTime() >= m_nextTimeToRun) {
            // Advanced one more interval after a run is allowed so the returned next time lies in
            // the future.
            m_nextTimeToRun = m_nextTimeToRun + m_runEvery;
            debug("aligned time pass - can run");
            return true;
        }

        debug("aligned time not reached yet");
        return false;
    }

    /**
     * return a new instance of the class requested by the scheduler
     *
     * @return the scheduled class instance
     * @throws PssInternalException
     */
    private Runnable getInstance() throws PssInternalException {
        Class<?> neededClass;
        try {
            neededClass = Class.forName(m_className);
        } catch (Throwable e) {
            throw new InfraException(e, "cannot get class " + m_className);
        }

        Object object;
        try {
            object = neededClass.newInstance();
        } catch (Throwable e) {
            throw new InfraException(e, "cannot make instance of class " + m_className);
        }

        // The configured class needs a public no-argument constructor and must implement Runnable,
        // otherwise a ClassCastException is thrown here.
        Runnable runnable = (Runnable) object;
        return runnable;
    }


    /**
     * start the required task within a new thread
     */
    private void startTask(Object monitor) throws PssInternalException {
        Runnable runnable = getInstance();

        // we will not pass a monitor if we dont need to control num of threads
        if (m_maxThreadsAmount == 0) {
            // Without a thread limit, finishing threads do not wake the scheduler.
            monitor = null;
        }

        SchedulerThread task = new SchedulerThread(runnable, m_threadName, monitor);
        addThread(task);
        task.start();
        // Recorded after the thread starts, so a failing class load leaves the last run unchanged
        // and it is retried next pass.
        m_lastTimeInvoked = getCurrentTime();
        debug("scheduler started class");

        if (m_isLog) {
            SchedulerLogger.log(Level.INFO, "1001305", m_className + " (" + new Date() + ") ");
        }

    }

    /**
     * count how many threads are running
     *
     * @return the number of running threads
     * @throws PssInternalException
     */
    private int getCurrentThreadAmount() throws PssInternalException {
        if (m_maxThreadsAmount == 0) {
            throw new InfraException(null, "cannot counnt threads to non limited schedule");
        }
        removeNonActiveThreads();
        return m_threadsSet.size();
    }

    /**
     * remove the non-active threads
     *
     * @throws PssInternalException
     */
    private void removeNonActiveThreads() throws PssInternalException {
        // Dead threads are collected first and removed afterwards, since removing during iteration
        // would break the iterator.
        HashSet<Thread> temp = new HashSet<Thread>();
        for (Thread thread : m_threadsSet) {
            if (thread.isAlive() == false) {
                temp.add(thread);
            }
        }
        for (Thread thread : temp) {
            m_threadsSet.remove(thread);
        }
    }

    /**
     * add thread to the threads repository
     *
     * @param thread the thread to be added
     * @throws PssInternalException
     */
    private void addThread(Thread thread) throws PssInternalException {
        if (m_maxThreadsAmount > 0) {
            m_threadsSet.add(thread);
        }
    }

    /**
     * debug the comments
     *
     * @param msg the comment to debug
     */
    private void debug(String msg) {
        SchedulerLogger.debug("task: (" + m_className + ") " + msg);
    }

    /**
     * print the status of the handled class
     *
     * @param out {@link PrintStream} object
     */
    public void printStatus(PrintStream out) {
        out.println("class (" + m_className + ")");
        if (m_lastTimeInvoked == 0) {
            out.println("not invoked yet");
        } else {
            out.println("last run (" + m_lastTimeInvoked + ") nice(" + new Date(m_lastTimeInvoked) + ")");
            out.println("next run (" + m_nextTimeToRun + ") nice(" + new Date(m_nextTimeToRun) + ")");
        }

        if (m_threadsSet != null) {
            out.println("running (" + m_threadsSet.size() + ")");
        }
        out.println();
    }

}
