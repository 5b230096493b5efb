/*
 * Receives events from monitored processes (JVMs, or typed instances in .NET collector mode) and
 * keeps a per-id JVMInfo record in jvmMap holding connected process ids, the last aggregation time
 * and pending connect/disconnect events. Connect and disconnect events update the set of process
 * ids; only the first connect and the last disconnect of an id adjust the shared connected count
 * and notify the collector. Aggregator events get their CPU usage and availability adjusted
 * outside .NET mode and are then handed to a PerformanceTreeProcessor. Availability is computed
 * from the events recorded since the previous aggregation, which are cleared afterwards. Every
 * lookup creates a record for an unknown id, so query methods also add state.
 */
package com.sydalia.javaperf.j2c.plugin.sink;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.j2c.Collector;
import com.sydalia.javaperf.j2c.plugin.J2CPlugIn;
import com.sydalia.javaperf.j2c.plugin.PlugInCollector;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.event.AggregatorEvent;
import com.sydalia.javaperf.lib.event.Event;
import com.sydalia.javaperf.lib.event.EventSink;
import com.sydalia.javaperf.lib.event.HelloEvent;
import com.sydalia.javaperf.lib.event.JVMConnectEvent;
import com.sydalia.javaperf.lib.event.JVMDisconnectEvent;
import com.sydalia.javaperf.lib.event.JVMEvent;
import com.sydalia.javaperf.lib.net.IisProcessUtility;
import com.sydalia.javaperf.lib.net.InstancesTypes;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.I3CommonTime;
import com.sydalia.javaperf.util.io.Path;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AggregatorEventSink implements EventSink {

  private Collector collector;

  /**
   * Maps an id to its JVMInfo record; filled lazily by getJVMInfo, and the code here never removes
   * entries.
   */
  private Map jvmMap = new HashMap();
  private static final Trace trace = Trace.getInstance(AggregatorEventSink.class);

  /**
   * Read once when the class loads; getCacheDir builds its path from this value.
   */
  private static final String indepthJ2eeHomeProperty =
      BootstrapProperties.getInstance().getProperty("indepth.j2ee.home");

  public AggregatorEventSink(Collector pCollector) {
    collector = pCollector;
  }

  public void sourceConnected(HelloEvent heloEvt) {
  }

  /**
   * Dispatches on the event subtype; anything that is not a JVMEvent, or is a JVMEvent of another
   * subtype, falls through to the error log at the end.
   */
  public void receiveEvent(Event evt) {
    if (evt instanceof JVMEvent) {
      JVMEvent jvmEvent = (JVMEvent) evt;
      String jvmid = jvmEvent.getJVMID();
      String instanceType = null;
      if (J2CPlugIn.isDotNetCollectorMode) {
        // A new InstancesTypes is built for every event; in .NET mode an id with no type returns
        // here silently, without the error log.
        InstancesTypes instancesTypes = new InstancesTypes();
        instanceType = instancesTypes.getType(jvmid);
        // Instances without a known type are not processed.
        if (instanceType == null) {
          return;
        }
      }
      if (evt instanceof AggregatorEvent) {
        try {
          GlobalData data = ((AggregatorEvent) evt).getGlobalData();
          data.setStartTimeFormattedString();

          if (!J2CPlugIn.isDotNetCollectorMode) {
            double cpuUsage = data.getCPUUsage();
            // Normalises to a per-processor figure, e.g. 300 reported on a 4-processor machine
            // becomes 75.
            cpuUsage /= Runtime.getRuntime().availableProcessors();
            data.setCPUUsage(cpuUsage);
            // Availability comes back in milliseconds and integer division turns it into whole
            // seconds, e.g. 59999 ms becomes 59; the record is looked up by data.jvmName, not by
            // jvmid, and passing true clears its stored events.
            data.setAvailability(this.getJVMAvailability(data.jvmName, data, true) / 1000);
          }
          // Stored as a millisecond timestamp in the record for jvmid, readable through
          // getLastAggInterval.
          setLastAggInterval(jvmid, System.currentTimeMillis());
          PerformanceTreeProcessor proc = new PerformanceTreeProcessor();
          proc.process(data);
        } catch (Exception ee) {
          trace.log(TraceLevel.ERROR, "Connection error", ee);
        }
        return;
      } else if (evt instanceof JVMConnectEvent) {
        JVMConnectEvent jvmConnEvt = (JVMConnectEvent) evt;
        String pid = jvmConnEvt.getProcessId();
        // True only when no process id was connected for this jvmid before, e.g. pid 10 connects
        // (true, count becomes 1), then pid 11 connects for the same id (false, only logged).
        if (setConnected(jvmid, pid, true)) {
          PlugInCollector.numOfConnectedJVMs++;
          trace.log(TraceLevel.SYSTEM, "Logger(" + jvmid + "," + pid + ") connected");
          // Recorded so the next getJVMAvailability call can count uptime from it.
          addEvent(jvmid, evt);
          collector.sendJvmConnectedMsg(jvmid);
        } else {
          trace.log(TraceLevel.DEBUG, "Logger(" + jvmid + "," + pid +
              ") was already connected");
        }
        return;
      } else if (evt instanceof JVMDisconnectEvent) {
        JVMDisconnectEvent jvmDiscEvt = (JVMDisconnectEvent) evt;
        String pid = jvmDiscEvt.getProcessId();
        // True only when this removal empties a set that was non-empty; removing one of two pids,
        // or any pid from an empty set, returns false.
        if (setConnected(jvmid, pid, false)) {
          PlugInCollector.numOfConnectedJVMs--;
          trace.log(TraceLevel.SYSTEM, "Logger(" + jvmid + "," + pid + ") disconnected");
          addEvent(jvmid, evt);
          if (J2CPlugIn.isDotNetCollectorMode) {
            // instanceType is non-null here because .NET mode already returned when it was null;
            // for a web instance while IIS is still up, the count is decremented and the event
            // kept, but no disconnect message is sent.
            if (instanceType.equals("web")) {
              boolean isIISRunning = IisProcessUtility.isIISProcessUp();
              if (isIISRunning) {
                return;
              }
            }
          }
          collector.sendJvmDisconnectedMsg(jvmid);
        } else {
          trace.log(TraceLevel.DEBUG, "Logger(" + jvmid + "," + pid +
              ") was already disconnected");
        }
        return;
      }
    }
    trace.log(TraceLevel.ERROR, "Collector received unknown event: " + evt);
  }

  public Path getCacheDir() {
    if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
      trace.log(TraceLevel.DEBUG, "serialized files cache directory is " +
          indepthJ2eeHomeProperty + File.separator + "cache" + File.separator + "globaldata");
    }
    // Resolves to <home>/cache/globaldata using the platform separator.
    return new Path(indepthJ2eeHomeProperty + File.separator + "cache" + File.separator +
        "globaldata");
  }

  public void sourceDisconnect() {
  }

  /**
   * Tries the plain id first, then id + "_0"; when both miss, a new record is stored under the
   * plain id and returned.
   */
  protected JVMInfo getJVMInfo(String jvmid) {
    JVMInfo info = (JVMInfo) jvmMap.get(jvmid);
    if (info == null) {
      // Try object name with _0 for identifier
      info = (JVMInfo) jvmMap.get(jvmid + "_0");
    }
    if (info == null) {
      info = new JVMInfo(jvmid);
      jvmMap.put(jvmid, info);
    }

    return info;
  }

  protected boolean setConnected(String jvmid, String pid, boolean connected) {
    return getJVMInfo(jvmid).setConnected(pid, connected);
  }

  /**
   * JVMInfo records this overload under the placeholder pid "N/A", so it pairs only with calls
   * that also use that placeholder.
   */
  protected boolean setConnected(String jvmid, boolean connected) {
    return getJVMInfo(jvmid).setConnected(connected);
  }

  public boolean isConnected(String jvmid) {
    return getJVMInfo(jvmid).isConnected();
  }

  public boolean isConnected(String jvmid, String pid) {
    return getJVMInfo(jvmid).isConnected(pid);
  }

  protected void setLastAggInterval(String jvmid, long time) {
    getJVMInfo(jvmid).setLastAggInterval(time);
  }

  public long getLastAggInterval(String jvmid) {
    return getJVMInfo(jvmid).getLastAggInterval();
  }

  protected void addEvent(String jvmid, Event evt) {
    getJVMInfo(jvmid).addEvent(evt);
  }

  public long getJVMAvailability(String jvmid, GlobalData data, boolean resetEvents) {
    JVMInfo jvmInfo = getJVMInfo(jvmid);
    if (jvmInfo != null) {
      return jvmInfo.getAvailability(data, resetEvents);
    } else {
      return 0;
    }
  }

  /**
   * Per-id state: the set of connected pids, the last aggregation timestamp and the events waiting
   * for the next availability calculation.
   */
  static class JVMInfo {
    protected String name;
    /**
     * The id counts as connected while this set holds at least one pid.
     */
    protected Set connected = new HashSet();
    /**
     * Stays 0 until the first aggregator event for this id.
     */
    protected long lastAggIntvl = 0;
    /**
     * Kept in arrival order; getAvailability walks it in that order.
     */
    protected List eventList = new ArrayList();

    public JVMInfo(String pName) {
      name = pName;
    }

    public boolean isConnected() {
      return !connected.isEmpty();
    }

    public boolean isConnected(String pid) {
      return connected.contains(pid);
    }

    public boolean setConnected(boolean pConnected) {
      return setConnected("N/A", pConnected);
    }

    /**
     * Returns true only on a state change of the whole id: the first pid added to an empty set, or
     * the removal that leaves the set empty.
     */
    public boolean setConnected(String pid, boolean pConnected) {
      boolean previousState = isConnected();
      if (pConnected) {
        connected.add(pid);
        return !previousState;
      } else {
        connected.remove(pid);
        return previousState && connected.isEmpty();
      }
    }

    public long getLastAggInterval() {
      return lastAggIntvl;
    }

    public void setLastAggInterval(long time) {
      lastAggIntvl = time;
    }

    public void addEvent(Event pEvt) {
      eventList.add(pEvt);
    }

    public Iterator getEvents() {
      return eventList.iterator();
    }

    public int getEventCount() {
      return eventList.size();
    }

    public void clearEvents() {
      eventList.clear();
    }

    /**
     * Returns uptime in milliseconds within the interval, built from the stored events, capped at
     * both totalDuration and the aggregation interval.
     */
    public long getAvailability(GlobalData data, boolean resetEvents) {
      boolean diagnostic = trace.isTraceLevelEnabled(TraceLevel.DIAGNOSTIC);
      long resultMS = 0;
      long totalDuration = data.endTime - data.startTime;
      //get a rough time estimate of the latest connection
      long lastConnectionTime = data.endTime - (data.getAggInterval() * 1000L);

      if (diagnostic) {
        trace.log(TraceLevel.DIAGNOSTIC, this, "enter getAvailability()",
            new Object[]{"startTime", new Long(data.startTime),
                "endTime", new Long(data.endTime),
                "clear", new Boolean(resetEvents)});
      }

      // With no events, the id was up either the whole interval (if connected) or not at all.
      if (getEventCount() == 0) {
        if (diagnostic) {
          trace.log(TraceLevel.DIAGNOSTIC, this, "getAvailability() event count is 0");
        }
        if (isConnected()) {
          resultMS = totalDuration;
          if (diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, this, "getAvailability() JVM is connected",
                new Object[]{"resultMS", new Long(resultMS)});
          }
        }
      } else {
        Iterator i = getEvents();
        while (i.hasNext()) {
          Event evt = (Event) i.next();
          long eventTime = I3CommonTime.getTime(evt.getTimestamp());
          if (diagnostic) {
            trace.log(TraceLevel.DIAGNOSTIC, this, "getAvailability()",
                new Object[]{"eventTime", new Long(eventTime), "raw eventTime",
                    new Long(evt.getTimestamp())});
          }
          // Only events stamped before startTime change the result; later ones are just logged.
          if (eventTime < data.startTime) {
            if (evt instanceof JVMDisconnectEvent) {
              if (diagnostic) {
                trace.log(TraceLevel.DIAGNOSTIC, this,
                    "getAvailability() JVMDisconnectEvent. Event time = " + eventTime +
                        ", resultMS = " + resultMS);
              }
              // A disconnect earlier than the estimated connection time adds nothing.
              if (eventTime < lastConnectionTime) {
                if (diagnostic) {
                  trace.log(TraceLevel.DIAGNOSTIC, this,
                      "getAvailability() eventTime < lastConnectionTime. Event time = " +
                          eventTime + ", lastConnectionTime = " + lastConnectionTime +
                          ", resultMS = " + resultMS);
                }
              } else {
                // Example: lastConnectionTime 60000 and a disconnect at 90000 add 30000.
                resultMS += eventTime - lastConnectionTime;
                trace.log(TraceLevel.DIAGNOSTIC, this,
                    "getAvailability() eventTime > lastConnectionTime. Event time = " +
                        eventTime + ", lastConnectionTime = " + lastConnectionTime +
                        ", resultMS = " + resultMS);
              }
            } else if (evt instanceof JVMConnectEvent) {
              // A connect that is the last event counts the whole interval as up.
              if (!i.hasNext()) {
                resultMS += totalDuration;
                if (diagnostic) {
                  trace.log(TraceLevel.DIAGNOSTIC, this,
                      "getAvailability() : data.endTime - data.startTime = " +
                          (data.endTime - data.startTime));
                }
                trace.log(TraceLevel.DIAGNOSTIC, this,
                    "getAvailability() - last event: JVMConnectEvent. Event time = " +
                        eventTime + ", resultMS = " + resultMS);
              } else {
                // A connect followed by other events moves the start point, so a later disconnect
                // measures from this connect.
                lastConnectionTime = eventTime;
                if (diagnostic) {
                  trace.log(TraceLevel.DIAGNOSTIC, this,
                      "getAvailability() - JVMConnectEvent. Event time = " +
                          eventTime + ", resultMS = " + resultMS);
                }
              }
            }
          } else if (eventTime > data.endTime) {
            // If eventTime is after the next interval, we can safely
            // just ignore it.  This event can occur if a
            // J2C process was down right at or slightly before the aggregation
            // interval finished.
            trace.log(TraceLevel.VERBOSE, this,
                "getAvailability() eventTime > endTime of the aggregation interval." +
                    "  This event will be ignored." +
                    "  This can happen if the J2C " +
                    "process was restarted right at or slightly before the Aggregation " +
                    "Interval finished.",
                new Object[]{"eventTime", new Long(eventTime), "endTime", new Long(data.endTime)});
          } else if (eventTime > data.startTime) {
            // eventTime > data.startTime.  This event is after the
            // start of this current aggregation interval; it is only logged.
            trace.log(TraceLevel.VERBOSE, this,
                "getAvailability() eventTime > data.startTime of the aggregation interval."
                , new Object[]{"eventTime", new Long(eventTime), "endTime", new Long(data.endTime)});
          }
        }
      }

      // Clearing after the walk keeps the same events from being counted again in the next
      // interval.
      if (resetEvents) {
        clearEvents();
      }

      // The result is never above totalDuration.
      if (resultMS > totalDuration) {
        // Example: a connect adding 60000 on top of 30000 from a disconnect is cut back to
        // totalDuration.
        resultMS = totalDuration;
      }

      if (resultMS > data.getAggInterval() * 1000L) {
        //All uptime samples should be within the aggregation interval.
        //something else went wrong.  better weird than invalid
        //thus, just record at debug level
        trace.log(TraceLevel.DEBUG, this, "getAvailability() resultMS > " +
            "data.getAggInterval()*1000 (Bug?). " +
            "resultMS=" + resultMS + ", data.getAggInterval()*1000=" +
            (data.getAggInterval() * 1000L));
        // Second cap, e.g. with a 60-second interval any result above 60000 becomes 60000.
        resultMS = data.getAggInterval() * 1000L;
      }

      if (diagnostic) {
        trace.log(TraceLevel.DIAGNOSTIC, this, "getAvailability() total availability",
            new Object[]{"resultMS", new Long(resultMS)});
      }

      return resultMS;
    }
  }
}
