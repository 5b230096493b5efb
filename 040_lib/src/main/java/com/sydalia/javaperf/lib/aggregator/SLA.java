/*
 * Sorts response durations into green, yellow and red counts against thresholds held in the static
 * sla array, which every SLACounter reads. parse rebuilds those thresholds from a settings string
 * chosen by server id; counters read the array at count time, so a change applies to counters that
 * already exist. getSLA hands a real SLACounter only to depth-zero nodes whose type is in
 * slaTypes; every other case gets the stateless NullSLA singleton, whose counts stay zero. Counter
 * values can also be carried over with add, or restored directly from serialized counts through
 * the int[] constructor.
 */
package com.sydalia.javaperf.lib.aggregator;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class SLA implements Serializable {

    private static final long serialVersionUID = 1L;

    private final static Trace trace = Trace.getInstance(SLA.class);

    /**
     * Node types that get a counting SLA from getSLA(type, depth).
     */
    private static final Set slaTypes = new HashSet();

    static {
        slaTypes.add("HTTP");
        slaTypes.add("URI");
        slaTypes.add("iView");
        slaTypes.add("PORTLET");
        slaTypes.add(PerformanceTree.PERFORMANCE_TREE_ROOT_TYPE);
    }

    public static final long DEFAULT_GREEN_SLA = 500;
    public static final long DEFAULT_YELLOW_SLA = 1000;
    public static final long DEFAULT_RED_SLA = Long.MAX_VALUE;
    
    /**
     * Indexes into both the threshold array and each counter's slaCount array.
     */
    public static final int SLA_GREEN = 0;
    public static final int SLA_YELLOW = SLA_GREEN + 1;
    public static final int SLA_RED = SLA_YELLOW + 1;
    
    public static SLA NULL;
    
    static  {
        NULL = NullSLA.instance();
    }
    
    /**
     * Thresholds are upper bounds in bucket order. Red is Long.MAX_VALUE, so every long duration
     * falls into some bucket.
     */
    private static long[] sla = new long[] {DEFAULT_GREEN_SLA, DEFAULT_YELLOW_SLA, DEFAULT_RED_SLA};
    /**
     * Hash of the last settings string parsed. parse compares only this hash, so a string with the
     * same hashCode as the previous one is skipped without being parsed.
     */
    private static int slaHash = 0;

    public static SLA getSLA(String type, int depth) {
        if (depth <= 0 && slaTypes.contains(type))
            return new SLACounter();
        else
            return NullSLA.instance();
    }

    public static SLA getSLA() {
        return NullSLA.instance();
    }

    /**
     * Entries are separated by ';' and have the form 'pattern' = a, b. Example: "'srv1'=300,800"
     * maps srv1 to {300, 800, MAX}; "'srv1'=800,300" gives the same after the swap. The thresholds
     * are chosen by the exact server id key first, then the first non-"*" key matching the id as a
     * regex (HashMap order), then "*", and otherwise the defaults.
     */
    public static void parse(String slaSettings) {
        try {
            int hash = slaSettings.hashCode();
            if (slaHash == hash)
                return;
            else
                slaHash = hash;
            
            // '%' becomes '*' before the patterns are used as Java regular expressions in
            // Pattern.matches.
            slaSettings = slaSettings.replace('%', '*');

            // Group 1 is the quoted pattern with surrounding spaces trimmed; groups 2 and 3 are
            // the two non-negative integer thresholds.
            Pattern settingPattern = Pattern.compile("\\s*'\\s*(.*?)\\s*'\\s*=\\s*(\\d+)\\s*,\\s*(\\d+)\\s*");
            HashMap patternToSLA = new HashMap();
            String[] settings = slaSettings.split(";");
            
            for (int i = 0; i < settings.length; i++) {
                // A malformed or overflowing entry is logged and skipped, and the other entries
                // still apply.
                try {
                    Matcher match = settingPattern.matcher(settings[i]);
    
                    if (match.find()) {
                        String pattern = match.group(1);
                        long sla = Long.parseLong(match.group(2));
                        long nearSla = Long.parseLong(match.group(3));
                        if (sla > nearSla) {
                            long tmp = sla;
                            sla = nearSla;
                            nearSla = tmp;
                        }
                        patternToSLA.put(pattern, new long[] {sla, nearSla, Long.MAX_VALUE});
                    } else {
                        trace.log(TraceLevel.ERROR, new StringBuffer("Error reading SLA setting : ")
                                .append(settings[i])
                                .append(" incorrect format")
                                .toString());
                    }
                } catch (Throwable t) {
                    trace.log(TraceLevel.ERROR, new StringBuffer("Error reading SLA setting : ")
                            .append(settings[i])
                            .toString(),
                            t);
                }
            }
            
            long[] finalSla = (long[]) patternToSLA.get(ConfigManager.getServerId());
    
            if (finalSla == null) {
                // find a pattern matching the server id
                Iterator patternItr = patternToSLA.keySet().iterator();
                
                while (patternItr.hasNext() && finalSla == null) {
                    String curPattern = (String) patternItr.next();
    
                    if (!curPattern.equals("*") && Pattern.matches(curPattern, ConfigManager.getServerId()))
                        finalSla = (long[]) patternToSLA.get(curPattern);
                }
            }
    
            if (finalSla == null) {
                // find a default for the product if any
                finalSla = (long[]) patternToSLA.get("*");
            }
            
            if (finalSla != null) {
                trace.log(TraceLevel.DEBUG, new StringBuffer("Updated SLA. Using sla:")
                        .append(finalSla[0])
                        .append(" nearSla:")
                        .append(finalSla[1]).toString());
                // This replaces the array reference. The fallback branches instead reset only the
                // green and yellow slots in place; red is already Long.MAX_VALUE in every array
                // this method installs.
                sla = finalSla;
            } else {
                trace.log(TraceLevel.DEBUG,"Updated SLA. Using default SLA ");
                sla[0] = DEFAULT_GREEN_SLA;
                sla[1] = DEFAULT_YELLOW_SLA;
            }
        } catch(Throwable t) {
            trace.log(TraceLevel.ERROR, "Error reading SLA settings, falling back to defaults", t);
            sla[0] = DEFAULT_GREEN_SLA;
            sla[1] = DEFAULT_YELLOW_SLA;
        }
    }

    public abstract void countSLA(long duration);

    public abstract void add(SLA sla);
    
    public abstract void add(int greenSla, int yellowSla, int redSla);

    public abstract int getGreenSLACount();

    public abstract int getYellowSLACount();

    public abstract int getRedSLACount();
    
    public static class NullSLA
    extends SLA
    {
        private static final long serialVersionUID = 3L;
        private static NullSLA instance = new NullSLA();
        
        public static NullSLA instance() {
            return instance;
        }
        
        private NullSLA() {
        }

        public void countSLA(long duration) {
        }

        public int getGreenSLACount() {
            return 0;
        }

        public int getYellowSLACount() {
            return 0;
        }

        public int getRedSLACount() {
            return 0;
        }
        
        public void add(SLA other) {            
        }
        
        public void add(int greenSla, int yellowSla, int redSla) {            
        }
    }

    public static class SLACounter
    extends
            SLA
    {
        private static final long serialVersionUID = 2L;
        private int[] slaCount;

        public SLACounter()
        {
            // Sized to the threshold array, which is three long, so one slot per bucket.
            slaCount = new int[sla.length];
        }

        public SLACounter(int[] slaCount)
        {
            // Keeps the given array itself; the getters expect at least three slots.
            this.slaCount = slaCount;
        }

        /**
         * Increments the first bucket whose threshold is at least duration. With 500/1000/MAX, 700
         * counts as yellow and 500 as green.
         */
        public void countSLA(long duration) {
            for (int curSLA = 0; curSLA < sla.length; curSLA++) {
                if (duration <= sla[curSLA]) {
                    slaCount[curSLA]++;
                    return;
                }
            }
        }

        public int getGreenSLACount() {
            return slaCount[SLA_GREEN];
        }

        public int getYellowSLACount() {
            return slaCount[SLA_YELLOW];
        }

        public int getRedSLACount() {
            return slaCount[SLA_RED];
        }

        public void add(SLA other) {
            slaCount[0] += other.getGreenSLACount();
            slaCount[1] += other.getYellowSLACount();
            slaCount[2] += other.getRedSLACount();
        }
        
        /**
         * Replaces the three counts instead of adding to them, unlike add(SLA).
         */
        public void add(int greenSla, int yellowSla, int redSla) {
            slaCount[SLA_GREEN] = greenSla;
            slaCount[SLA_YELLOW] = yellowSla;
            slaCount[SLA_RED] = redSla;
        }
    }
}
