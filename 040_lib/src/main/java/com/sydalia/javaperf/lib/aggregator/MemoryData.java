/*
 * Holds memory and garbage-collection statistics for one JVM, filled either by the long
 * constructor and setters or by parsing a delimited response line in initialize. initialize reads
 * tokens in a fixed order after an "m " prefix: sixteen numbers, the JVM and collector names, a
 * bracketed list of pool names, the collector frequency, and four more bracketed pool lists. Each
 * bracketed list is turned into strings by convertStringToListOfString. appendString and toString
 * render part of the numeric fields as one XML-style memory element. All fields are public, so
 * callers can read and change them without the getters and setters.
 */
package com.sydalia.javaperf.lib.aggregator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Memory information of a jvm.
 * The objects of this class can be created by parsing a jvm response string
 * (using the initialize function).
 * The objects are used to aggregate data, and for outputting (toString)
 * for documentation.
 */
public class MemoryData implements Serializable {

    /**
     * Fixed serialization id, so serialized instances stay readable while it is unchanged.
     */
    public static final long serialVersionUID = 1L;

    /**
     * StringTokenizer treats this as a set of delimiter characters, so each '#' separates tokens
     * and runs of '#' merge into one separator. An empty field between two separators is skipped
     * rather than read as empty, which shifts every later token by one.
     */
    public static final String DELIM = "##";

    /**
     * Counts and sizes are stored as given; nothing here checks that min, avg and max agree or
     * converts units.
     */
    public int memorySamplesCount;
    public long totalMaxMemoryAllowed;
    public long avgTotalMemory;
    public long maxTotalMemory;
    public long minTotalMemory;
    public long avgFreeMemory;
    public long maxFreeMemory;
    public long minFreeMemory;
    public long avgUsedMemory;
    public long minUsedMemory;
    public long maxUsedMemory;
    public int gcCount;
    public long gcBytes;
    public int gcMajorCount;
    public long gcMajorTime;
    public long gcMajorBytes;

    /**
     * Free-text tokens taken straight from the response; a '#' inside a name would split it and
     * misalign every later field.
     */
    public String jvmName;
    public String collectorName;
    /**
     * Starts as an empty list, but initialize can replace it with null when the pool token has no
     * bracketed content.
     */
    public List memoryPoolName = new ArrayList();

    public long collectorFrequency;

    /**
     * These hold strings, not numbers: initialize stores the pieces of each bracketed token
     * without parsing them.
     */
    public List memoryPoolInit = new ArrayList();
    public List memoryPoolUsed = new ArrayList();
    public List memoryPoolCommitted = new ArrayList();
    public List memoryPoolMax = new ArrayList();

    /**
     * Leaves every numeric field at zero and every list empty, so initialize or the setters must
     * follow.
     */
    public MemoryData() {
    }

    /**
     * Constructor to use when all data is available.
     */
    public MemoryData(int memorySamplesCount_, long totalMaxMemoryAllowed_, long avgFreeMemory_,
            long avgUsedMemory_, long minUsedMemory_, long maxUsedMemory_,
            int gcCount_, long gcBytes_, int gcMajorCount_, long gcMajorTime_, long gcMajorBytes_,
            String jvmName_, String collectorName_, List memoryPoolName_,
            long collectorFrequency_,
            List memoryPoolInit_, List memoryPoolUsed_, List memoryPoolCommitted_,
            List memoryPoolMax_) {

        // avgTotalMemory and the min and max total and free fields are not parameters here, so
        // they stay zero after this constructor.
        memorySamplesCount = memorySamplesCount_;
        totalMaxMemoryAllowed = totalMaxMemoryAllowed_;
        avgFreeMemory = avgFreeMemory_;
        avgUsedMemory = avgUsedMemory_;
        minUsedMemory = minUsedMemory_;
        maxUsedMemory = maxUsedMemory_;
        gcCount = gcCount_;
        gcBytes = gcBytes_;
        gcMajorCount = gcMajorCount_;
        gcMajorTime = gcMajorTime_;
        gcMajorBytes = gcMajorBytes_;

        jvmName = jvmName_;
        collectorName = collectorName_;
        // Lists are stored by reference, not copied, so later changes made through the caller's
        // list show up here.
        memoryPoolName = memoryPoolName_;

        collectorFrequency = collectorFrequency_;

        memoryPoolInit = memoryPoolInit_;
        memoryPoolUsed = memoryPoolUsed_;
        memoryPoolCommitted = memoryPoolCommitted_;
        memoryPoolMax = memoryPoolMax_;

    }

    /**
     * Constructor to use when only part of the data is available (the part that is available is inited by the string)
     * The rest of the data should be set by the setter method if possible.
     */
    public MemoryData(String memoryData) {
        // A null string, or one without the "m " prefix, leaves the object with its default values
        // and raises no error.
        initialize(memoryData);
    }

    public void initialize(String memoryData) throws IllegalArgumentException {
        // Only strings beginning with "m " are parsed; anything else returns without touching the
        // fields.
        if ((memoryData != null) && (memoryData.startsWith("m "))) {
            // reached and name are progress markers placed in the exception text, showing which
            // step last succeeded when parsing fails.
            String reached = "-----no-----";
            String name = "name";
            try {
                // The two-character prefix is cut off before tokenizing, so the first token is the
                // sample count.
                StringTokenizer tok = new StringTokenizer(memoryData.substring(2, memoryData
                        .length()), DELIM);
                memorySamplesCount = Integer.parseInt(tok.nextToken());
                totalMaxMemoryAllowed = Long.parseLong(tok.nextToken());
                // In the string the averages come in the order free, used, total, which differs
                // from the constructor's parameter order.
                avgFreeMemory = Long.parseLong(tok.nextToken());
                avgUsedMemory = Long.parseLong(tok.nextToken());
                avgTotalMemory = Long.parseLong(tok.nextToken());
                minUsedMemory = Long.parseLong(tok.nextToken());
                maxUsedMemory = Long.parseLong(tok.nextToken());
                minFreeMemory = Long.parseLong(tok.nextToken());
                maxFreeMemory = Long.parseLong(tok.nextToken());
                minTotalMemory = Long.parseLong(tok.nextToken());
                maxTotalMemory = Long.parseLong(tok.nextToken());
                gcCount = Integer.parseInt(tok.nextToken());
                gcBytes = Long.parseLong(tok.nextToken());
                gcMajorCount = Integer.parseInt(tok.nextToken());
                gcMajorTime = Long.parseLong(tok.nextToken());
                gcMajorBytes = Long.parseLong(tok.nextToken());

                jvmName = tok.nextToken();
                reached = "---------yes111-------";

                collectorName = tok.nextToken();
                reached = "---------yes222-------";

                String memoryPools = tok.nextToken();
                memoryPoolName = convertStringToListOfString(memoryPools);

                reached = "---------yes333-------";

                collectorFrequency = Long.parseLong(tok.nextToken());
                // name keeps the raw init-pool token so that the error message can show it if a
                // later step fails.
                name = tok.nextToken();
                memoryPoolInit = convertStringToListOfString(name);

                reached = "---------yes444-------";

                memoryPoolUsed = convertStringToListOfString(tok.nextToken());

                reached = "---------yes555-------";

                memoryPoolCommitted = convertStringToListOfString(tok.nextToken());

                reached = "---------yes666-------";

                memoryPoolMax = convertStringToListOfString(tok.nextToken());

                reached = "---------yes777-------";

            } catch (Exception e) {
                // Any failure is rethrown as IllegalArgumentException, such as too few tokens
                // (NoSuchElementException) or a non-numeric field (NumberFormatException). Fields
                // assigned before the failure keep their new values, so the object may be half
                // updated.
                throw new IllegalArgumentException("====>memoryData=" + memoryData
                        + " Delim=" + DELIM
                        + " jvmname=" + jvmName
                        + " collectorname=" + collectorName
                        + " memorypoolname=" + memoryPoolName
                        + " next token=" + name
                        + reached
                        + e.toString()
                        + "<====");
            }
        }
    }

    /**
     * Drops the first character, keeps everything up to the first ']', and splits that on
     * comma-space. For "[a, b]" the ']' is at 5, so sub is "a, b" and the result is [a, b]. For
     * "[]" the ']' is at 1, which fails the > 1 test, so null is returned, as it is for null,
     * empty or bracketless input. Text after the first ']' is ignored.
     */
    private List convertStringToListOfString(String names) {
        if (names != null && names.length() > 0 && names.indexOf("]") > 1) {
            String sub = names.substring(1, names.indexOf("]"));
            // The split pattern is a comma followed by exactly one space, so entries separated by
            // a bare comma stay joined in one string.
            String[] array = sub.split(", ");

            List strArray = new ArrayList();

            if (array != null && array.length > 0) {
                for (int i = 0; i < array.length; i++) {
                    strArray.add(array[i]);
                }
            }
            return strArray;
        } else {
            return null;
        }
    }

    /**
     * Getters return the fields directly; the list getters hand out the stored list itself.
     */
    public int getMemorySamplesCount() {
        return memorySamplesCount;
    }

    public long getTotalMaxMemoryAllowed() {
        return totalMaxMemoryAllowed;
    }

    public long getAvgFreeMemory() {
        return avgFreeMemory;
    }

    public long getAvgUsedMemory() {
        return avgUsedMemory;
    }

    public long getMinUsedMemory() {
        return minUsedMemory;
    }

    public long getMaxUsedMemory() {
        return maxUsedMemory;
    }

    public long getAvgTotalMemory() {
        return avgTotalMemory;
    }

    public long getMaxTotalMemory() {
        return maxTotalMemory;
    }

    public long getMinTotalMemory() {
        return minTotalMemory;
    }

    public long getMaxFreeMemory() {
        return maxFreeMemory;
    }

    public long getMinFreeMemory() {
        return minFreeMemory;
    }

    /**
     * Accessor names for the GC fields differ from the field names: getTotalGCCount reads gcCount
     * and getGCTotalBytes reads gcBytes.
     */
    public int getTotalGCCount() {
        return gcCount;
    }

    public long getGCTotalBytes() {
        return gcBytes;
    }

    public int getGCMajorCount() {
        return gcMajorCount;
    }

    public long getGCMajorTime() {
        return gcMajorTime;
    }

    public long getGCMajorBytes() {
        return gcMajorBytes;
    }

    public String getJvmName() {
        return jvmName;
    }

    public String getCollectorName() {
        return collectorName;
    }

    public List getMemoryPoolName() {
        return memoryPoolName;
    }

    public long getCollectorFrequency() {
        return collectorFrequency;
    }

    public List getMemoryPoolInit() {
        return memoryPoolInit;
    }

    public List getMemoryPoolUsed() {
        return memoryPoolUsed;
    }

    public List getMemoryPoolCommitted() {
        return memoryPoolCommitted;
    }

    public List getMemoryPoolMax() {
        return memoryPoolMax;
    }

    /**
     * Apends object content to string buffer.
     */
    public void appendString(StringBuffer sb) {
        // Writes total max, average free, min and max used, and the five GC values. Sample count,
        // average used and total, min and max free and total, names, frequency and pool lists are
        // not included.
        sb.append("<memory total_max_memory_allowed=\"").append(
                totalMaxMemoryAllowed).append("\" free_memory=\"").append(avgFreeMemory).append(
                "\" min_used_memory=\"")
                .append(minUsedMemory).append("\" max_used_memory=\"").append(maxUsedMemory)
                .append("\" GC_major_count=\"").append(gcMajorCount).append("\" GC_Major_time=\"")
                .append(gcMajorTime).append("\" GC_major_bytes=\"").append(gcMajorBytes).append(
                "\" GC_count=\"").append(gcCount).append("\" GC_total_bytes=\"").append(
                gcBytes).append("\" />");
    }

    public String toString() {
        // Builds a fresh buffer and delegates to appendString, so the result is that single memory
        // element.
        StringBuffer resultSbf = new StringBuffer("");
        appendString(resultSbf);
        return resultSbf.toString();
    }

    /**
     * Setters only assign; they do not check or recompute related min, max or average values.
     */
    public void setMemorySamplesCount(int memorySamplesCount) {
        this.memorySamplesCount = memorySamplesCount;
    }

    public void setTotalMaxMemoryAllowed(long totalMaxMemoryAllowed) {
        this.totalMaxMemoryAllowed = totalMaxMemoryAllowed;
    }

    public void setAvgTotalMemory(long avgTotalMemory) {
        this.avgTotalMemory = avgTotalMemory;
    }

    public void setMaxTotalMemory(long maxTotalMemory) {
        this.maxTotalMemory = maxTotalMemory;
    }

    public void setMinTotalMemory(long minTotalMemory) {
        this.minTotalMemory = minTotalMemory;
    }

    public void setAvgFreeMemory(long avgFreeMemory) {
        this.avgFreeMemory = avgFreeMemory;
    }

    public void setMaxFreeMemory(long maxFreeMemory) {
        this.maxFreeMemory = maxFreeMemory;
    }

    public void setMinFreeMemory(long minFreeMemory) {
        this.minFreeMemory = minFreeMemory;
    }

    public void setAvgUsedMemory(long avgUsedMemory) {
        this.avgUsedMemory = avgUsedMemory;
    }

    public void setMinUsedMemory(long minUsedMemory) {
        this.minUsedMemory = minUsedMemory;
    }

    public void setMaxUsedMemory(long maxUsedMemory) {
        this.maxUsedMemory = maxUsedMemory;
    }

    public void setGCCount(int gcCount) {
        this.gcCount = gcCount;
    }

    public void setGCBytes(long gcBytes) {
        this.gcBytes = gcBytes;
    }

    public void setGCMajorCount(int gcMajorCount) {
        this.gcMajorCount = gcMajorCount;
    }

    public void setGCMajorTime(long gcMajorTime) {
        this.gcMajorTime = gcMajorTime;
    }

    public void setGCMajorBytes(long gcMajorBytes) {
        this.gcMajorBytes = gcMajorBytes;
    }

    public void setJvmName(String jvmName) {
        this.jvmName = jvmName;
    }

    public void setCollectorName(String collectorName) {
        this.collectorName = collectorName;
    }

    /**
     * Accepts null and stores the given list by reference.
     */
    public void setMemoryPoolName(List memoryPoolName) {
        this.memoryPoolName = memoryPoolName;
    }

    public void setCollectorFrequency(long collectorFrequency) {
        this.collectorFrequency = collectorFrequency;
    }

    public void setMemoryPoolInit(List memoryPoolInit) {
        this.memoryPoolInit = memoryPoolInit;
    }

    public void setMemoryPoolUsed(List memoryPoolUsed) {
        this.memoryPoolUsed = memoryPoolUsed;
    }

    public void setMemoryPoolCommitted(List memoryPoolCommitted) {
        this.memoryPoolCommitted = memoryPoolCommitted;
    }

    public void setMemoryPoolMax(List memoryPoolMax) {
        this.memoryPoolMax = memoryPoolMax;
    }

}
