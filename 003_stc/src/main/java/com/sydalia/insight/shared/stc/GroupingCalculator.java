/*
 * Finds which grouping rule matches a title, page or URL value, and caches each answer per
 * grouping type in bounded least-recently-used maps that are saved to and reloaded from text
 * files. getGroupingRule either takes the cached path, keyed by the caller's hash, or scans the
 * rule list directly. When instrumentation is on, it also runs the other path, only to record hit,
 * miss and timing counts. setCacheFileLocation must run before any lookup: it creates the three
 * caches, each loaded from its backup file, and resets the report file. A daemon thread started at
 * class load wakes hourly to rebuild or persist the caches, reread both flags from the registry
 * and rewrite the report.
 */
package com.sydalia.insight.shared.stc;

import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds three LRU caches to optimize matching performance of induced group data
 * (titles, urls) to the defined grouping of said data.
 *
 */
public final class GroupingCalculator {
    
    // class attributes
    
    private static final int NONE_INDEX = -1;
    /**
     * Grouping type codes double as indexes into CACHES, INSTRUMENTORS and GROUPING_TYPE_NAMES.
     * Values outside 0 to 2, including NONE_INDEX, have no slot in those arrays and cannot be
     * passed to the lookup or clear methods.
     */
    private static final int TITLE_INDEX = 0;
    private static final int PAGE_INDEX = 1;
    private static final int URL_INDEX = 2;
    
    /**
     * Each name becomes both the cache label shown in logs and the report and the backup file
     * name; index 0 yields "TITLE cache" and "TITLE-cache-backup.txt".
     */
    private static final String[] GROUPING_TYPE_NAMES = new String[] {
        "TITLE", "PAGE", "URL"
    };
    
    /**
     * Boxed forms of the index constants for callers that need objects; their int values are the
     * same indexes used with the arrays.
     */
    public static final Integer GROUPING_TYPE_NONE = new Integer(NONE_INDEX);
    public static final Integer GROUPING_TYPE_TITLE = new Integer(TITLE_INDEX);
    public static final Integer GROUPING_TYPE_PAGE = new Integer(PAGE_INDEX);
    public static final Integer GROUPING_TYPE_URL = new Integer(URL_INDEX);
    
    /** the three LRU group caches, indexable by grouping type */
    private static final Cache[] CACHES = new Cache[3];
    
    /** the instrumentation to obtain grouping cache effectiveness */
    private static final CacheInstrumentor[] INSTRUMENTORS = new CacheInstrumentor[3];
    
    /** the directory holding the grouping cache backup files */
    private static File cacheFileLocation;
    
    /** file used to persist cache instrumentation data */ 
    private static File cacheInstrumentationFile;
    
    static {
        // The worker loops forever, and its first pass comes an hour after class loading. That is
        // well after setCacheFileLocation would normally have filled CACHES, which persistCaches
        // and resizeCaches dereference.
        Thread t = new Thread(new Runnable() {
            public void run() {
              
                while (true) {
                
                    try {
                        // wait an hour before checking the registry for cache and instrumentation changes
                        Thread.sleep(1000 * 60* 60);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                    
                    // A size change takes priority. resizeCaches persists each non-empty cache
                    // itself before reloading it, so skipping persistCaches in that pass loses no
                    // entries.
                    if (Cache.cacheSizeWasChanged()) {
                        
                        resizeCaches();
                        
                    } else {
                        persistCaches();
                    }
                    
                    try {
                        // Flags are reread every pass, so lookups pick up registry changes within
                        // about an hour. A failed read falls back to true rather than keeping the
                        // previous value.
                        useCache = QuickRegistry.getValueBoolean("/registry/products/insight/focalpoint/stc/use-grouping-cache");
                    } catch (PssInternalException e) {
                        if (logger != null) {
                            logger.logWarning("3010464",
                            "Failed to read <use-grouping-cache> from registry. Will use default of 'true'.");
                        }
                        useCache = true;
                    }
                    
                    try {
                        instrumentCache = QuickRegistry.getValueBoolean("/registry/products/insight/focalpoint/stc/instrument-grouping-cache");
                    } catch (PssInternalException e) {
                        if (logger != null) {
                            logger.logWarning("3010465",
                            "Failed to read <instrument-grouping-cache> from registry. Will use default of 'true'.");
                        }
                        instrumentCache = true;
                    }
                    
                    // The report is rewritten only while instrumentation is on; turning it off
                    // leaves the last written report in place.
                    if (instrumentCache) {
                        updateInstrumentationFile();
                    }

                }
            }
        }, "SL-grouping-instrumentation-thread");
        // As a daemon the thread does not keep the JVM alive at shutdown, and minimum priority
        // keeps the hourly housekeeping behind lookup threads.
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }
    
    /** flag to control whether to consult the grouping caches in order to determine group matching */
    private static boolean useCache = true;
    
    /** flag to control whether to collect instrumentation data on the grouping caches */
    private static boolean instrumentCache = true;
    
    /**
     * Stays null until setLogger is called. Every logging site in this class and in Cache checks
     * for null, so without a logger warnings are dropped while the default values still apply.
     */
    private static SmartlinkLoggerInterface logger;
    
    // end class attributes
    
    
    // constructors
    
    private GroupingCalculator() {
        // Throwing even from inside the class keeps it a purely static utility; instantiation
        // through reflection fails too.
        throw new java.lang.AssertionError();
    }
    
    // end constructors
    
    
    // class methods
    
    /**
     * Determines whether the given text value exists in one of the grouping rules defined for
     * the given grouping type.<code>aListOfRules</code> should contain only {@link GroupingRule}
     * objects that match the grouping type and the given text value should be that of the same grouping type.
     *
     * @param aGroupingType the grouping type (e.g., page group, url group, title group)
     * @param aText the text e.g., the name of the page or url title of like kind
     * @param aHash a correlating hash key value of the given "text" value
     * @param aListOfRules the list of grouping rules of kind "aGroupingType"
     * @return a grouping rule if found, or GroupingRule.NOT_FOUND
     */
    public static GroupingRule getGroupingRule(int aGroupingType, String aText, String aHash, List aListOfRules) {
        
        // One instrumentor per grouping type is created lazily on the first instrumented lookup.
        // When instrumentation is off, the instrumentor passed down is null and every add call is
        // skipped.
        CacheInstrumentor instrumentor = instrumentCache ? INSTRUMENTORS[aGroupingType] : null;
        if (instrumentCache && instrumentor == null) {
            instrumentor = new CacheInstrumentor();
            INSTRUMENTORS[aGroupingType] = instrumentor;
        }
        
        // With the cache on, the uncached scan runs first only to be timed, and its result is
        // discarded. The returned value comes from the cache path.
        if (useCache) {
            if (instrumentCache) { // for comparison, even though its slow
                getWithoutCache(aText, aListOfRules, instrumentor);
            }
         
            // consult, and update, LRU group cache 
            return getFromCache(aGroupingType, aText, aHash, aListOfRules, instrumentor);
        }
        
        // With the cache off but instrumentation on, the cache path still runs and still stores
        // entries, so the cache is already filled if useCache is later switched back on; its
        // result is discarded.
        if (instrumentCache) { // for comparison, even though its slow
            getFromCache(aGroupingType, aText, aHash, aListOfRules, instrumentor);
        }
        
        // iterate rules
        return getWithoutCache(aText, aListOfRules, instrumentor);
    }
    
    /**
     * Returns the value stored under aHash, or scans the list and caches either the first matching
     * rule or NOT_FOUND. The key is the hash alone, so a stored answer is kept regardless of later
     * changes to the rule list until it is evicted or clearCache empties the cache.
     */
    private static GroupingRule getFromCache(int aGroupingType, String aText, String aHash, List aListOfRules, CacheInstrumentor anInstrumentor) {
        // Durations use wall-clock milliseconds, so lookups faster than the clock tick are
        // recorded as 0 ms and the report's averages reflect that granularity.
        long startTime = System.currentTimeMillis();
        Cache cache = CACHES[aGroupingType];
        
        // from cache [hash is the key]
        Object rule = cache.get(aHash);
        
        // A non-null value is returned as is and counted as a hit. The map is access ordered, so
        // this get also marks the entry as most recently used.
        if (rule != null) {
            if (anInstrumentor != null) anInstrumentor.addWithCacheHitInstrumentation(startTime);
            return (GroupingRule)rule;
        }
        
        // miss
        // get, and possibly place in "cache"
        Iterator iterator = aListOfRules.iterator();
        GroupingRule groupingRule = null;
        
        // Rules are tried in list order and the first match wins, so list order decides between
        // overlapping rules.
        while (iterator.hasNext()) {
            groupingRule = (GroupingRule)iterator.next();
            if (groupingRule.matches(aText)) {
                cache.put(aHash, groupingRule); // found
                if (anInstrumentor != null) anInstrumentor.addWithCachePutInstrumentation(startTime);
                return groupingRule;
            }
        }
        
        // not found
        // place in cache
        cache.put(aHash , GroupingRule.NOT_FOUND);
        if (anInstrumentor != null) anInstrumentor.addWithCacheMissInstrumentation(startTime);
        return GroupingRule.NOT_FOUND; 
    }
    
    /**
     * Linear scan with the same first-match order as the cache path. It serves both as the
     * uncached path and as the timing baseline for comparison.
     */
    private static GroupingRule getWithoutCache(String aText, List aListOfRules, CacheInstrumentor anInstrumentor) {
        long startTime = System.currentTimeMillis();
        GroupingRule groupingRule = null;
        Iterator iterator = aListOfRules.iterator();
        
        // iterate rules
        while (iterator.hasNext()) {
            groupingRule = (GroupingRule)iterator.next();
            if (groupingRule.matches(aText)) { // found
                if (anInstrumentor != null) anInstrumentor.addNoCacheHitInstrumentation(startTime);
                return groupingRule; // found
            }
        }  
        if (anInstrumentor != null) anInstrumentor.addNoCacheMissInstrumentation(startTime);
        return GroupingRule.NOT_FOUND;
    }
    
    /**
     * Clears the specified grouping cache; all keys are erased and the
     * backup file is emptied on the next write to it.
     *
     * @param aGroupingType any valid grouping type index.
     */
    public static void clearCache(int aGroupingType) {
        // Only the in-memory map is emptied. persistCaches skips empty caches, so the backup file
        // keeps its old lines until this cache holds entries again and is persisted, and a restart
        // before then reloads them.
        Cache cache = CACHES[aGroupingType];
        if (!cache.isEmpty()) cache.clear();
        
    }
    
    /**
     * Persists the contents of all non-empty grouping caches to their respective backup file.
     */
    public static void persistCaches() {
        // Each persist rewrites its cache's whole file from the current entries. Empty caches are
        // skipped, so their files keep whatever was last written.
        for (int i = 0; i < CACHES.length; i++) {
            Cache cache = CACHES[i];
            if (!cache.isEmpty()) cache.persist();
        }
    }
    
    /**
     * Only non-empty caches are rebuilt. An empty cache still obeys a new size, because
     * InternalCache.removeEldestEntry reads the shared maxEntries on every insertion.
     */
    private static void resizeCaches() {
        for (int i = 0; i < CACHES.length; i++) {
            Cache cache = CACHES[i];
            if (!cache.isEmpty()) cache.updateCacheSize();
        }
    }
    
    /**
     * Must run before any lookup, clear or persist, since those dereference the CACHES slots
     * filled here. Caches are created only for null slots, so a second call keeps the existing
     * caches with their original backup files, while the report file is moved to the new directory
     * and reset.
     */
    static void setCacheFileLocation(File aFile) {
        
        cacheFileLocation = aFile;
        cacheFileLocation.mkdirs();
        
        if (CACHES[TITLE_INDEX] == null)
            CACHES[TITLE_INDEX] = new Cache(
            GROUPING_TYPE_NAMES[TITLE_INDEX]+" cache",
            new File(
            cacheFileLocation, GROUPING_TYPE_NAMES[TITLE_INDEX]+"-cache-backup.txt"
            )
            );
        
        if (CACHES[PAGE_INDEX] == null)
            CACHES[PAGE_INDEX] = new Cache(
            GROUPING_TYPE_NAMES[PAGE_INDEX]+" cache",
            new File(
            cacheFileLocation, GROUPING_TYPE_NAMES[PAGE_INDEX]+"-cache-backup.txt"
            )
            );
        
        if (CACHES[URL_INDEX] == null)
            CACHES[URL_INDEX] = new Cache(
            GROUPING_TYPE_NAMES[URL_INDEX]+" cache",
            new File(
            cacheFileLocation, GROUPING_TYPE_NAMES[URL_INDEX]+"-cache-backup.txt"
            )
            );
        
        // instrumentation
        cacheInstrumentationFile = new File(
            cacheFileLocation, "cache-instrumentation.txt"
            );
    
        try {
            
            // The report file gets a two-line header. getInstrumentationStartDate reads its first
            // line, the Created line, back on every hourly rewrite, so the creation date carries
            // across rewrites.
            cacheInstrumentationFile.createNewFile();
            // clear file contents
            FileChannel channel = null;
            try {
                Date now = new Date();
                channel = new FileOutputStream(cacheInstrumentationFile).getChannel();
                channel.truncate(0).write(ByteBuffer.wrap(
                    new StringBuffer().append("Created ").append(now).append("\nUpdated ").append(now).toString().getBytes()
                ));
            }
            finally {
                if (channel != null) {
                    channel.close();
                }
            }     
        } catch (IOException e) {
            // A failure here is only printed. The caches are already set up, and each later report
            // write opens the file again.
            e.printStackTrace();
        }
        
    }
    
    /**
     * Sets the logger shared by this class and Cache; warnings raised before this call are
     * dropped.
     */
    static void setLogger(SmartlinkLoggerInterface aLogger) {
        logger = aLogger;
    }
    
    // instrumentation
    
    private static void updateInstrumentationFile() {
        // Nothing is written until setCacheFileLocation has chosen the file.
        if (cacheInstrumentationFile == null) return;
        // The header reuses the existing file's first line, so the Created timestamp survives each
        // full rewrite. If that read fails, StringBuffer appends the text null in its place.
        String header = new StringBuffer().append(getInstrumentationStartDate()).append("\nUpdated ").append(new java.util.Date()).toString();
        
        StringBuffer buffer = new StringBuffer();
        buffer.append(header).append("\n\n");
        
        // Only grouping types that have had at least one instrumented lookup get a section. Each
        // section is titled with the cache's toString and underlined with the same number of
        // dashes.
        for (int i = 0; i < INSTRUMENTORS.length; i++) {
            CacheInstrumentor instrumentor = INSTRUMENTORS[i];
            if (instrumentor != null) {
                String cacheString = CACHES[i].toString();
                buffer.append(cacheString).append("\n");
                for (int j = 0; j < cacheString.length(); j++) buffer.append("-");
                buffer.append(instrumentor.getInstrumentation());
                buffer.append("\n\n");
            }
        }
        writeInstrumentation(buffer.toString());
    }
    
    /**
     * Reads just the first line. An empty file makes readLine return null, and a missing or
     * unreadable file is caught, so both cases yield null.
     */
    private static String getInstrumentationStartDate() {
        String startDate = null;
        
        try {       
            // read first line
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(cacheInstrumentationFile));
                startDate = in.readLine(); // the "Created" line
            }
            finally {
                if (in != null) {
                    in.close();
                }
            }       
        }
        
        catch (IOException e) {
            e.printStackTrace();
        }
        
        return startDate;
    }
    
    /**
     * Replaces the whole report. Opening the stream already truncates the file, and getBytes
     * encodes with the platform default charset.
     */
    private static void writeInstrumentation(String aString) {
        
        try {    
            // clear file contents
            FileChannel channel = null;
            try {
                channel = new FileOutputStream(cacheInstrumentationFile).getChannel();
                channel.truncate(0).write(ByteBuffer.wrap(aString.getBytes()));
            }
            finally {
                if (channel != null) {
                    channel.close();
                }
            }     
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    // end class methods
    
    
    // static nested class
    
    /**
     * Cache for group data that persists itself to the backing file.
     * The cache is instantiated with a capacity read from the registry and uses a LRU
     * algorithm. During instantiation, the contents of the backing file are loaded into
     * the cache. <b>IMPORTANT:</b> should the capacity be less than that of the number of
     * key-value mappings loaded from the file on  initialization, those entries will be
     * purged and will not be accessible; the backing file itself will not be truncated.
     * @see #persist()
     */
    private static final class Cache {
        
        /**
         * Separates key from rule text on each backup line; load splits each line on it and uses
         * only the first two pieces.
         */
        private static final String DELIMITER = " => ";
        /**
         * Capacity shared by all three caches and read live by every InternalCache eviction check.
         * It is refreshed from the registry by each Cache construction and by the hourly thread.
         */
        private static int maxEntries;
        
        private String name;
        private File backupFile;
        private Map map;
        /**
         * Number of lines read by the last load that read any. It can exceed the map size: a
         * 60000-line file with capacity 50000 shows loaded-size=60000 and size=50000.
         */
        private int loadedFromFile;
        
        /**
         * Reads the cache size from the registry and determines whether it has changed.
         *
         * @return true if the cache size was changed; false otherwise.
         */
        static boolean cacheSizeWasChanged() {
            // Reports whether the registry value differs from the last one read. Because the field
            // starts at 0, the first call reports a change unless the registry holds 0; a failed
            // read sets 50000.
            int oldSize = maxEntries;
            try {
                maxEntries = QuickRegistry.getValueInt("/registry/products/insight/focalpoint/stc/grouping-cache-size");
            } catch (PssInternalException e) {
                if (logger != null) {
                    logger.logWarning("3010466",
                    "Failed to read <grouping-cache-size> from registry. Will use default of 50000.");
                }
                maxEntries = 50000;
            }
            
            return oldSize != maxEntries;
        }
        
        Cache(String aName, File aBackupFile) {
            name = aName;
            backupFile = aBackupFile;
            // The shared capacity is refreshed before the map is built, since InternalCache takes
            // both its initial size and its eviction limit from maxEntries.
            cacheSizeWasChanged();
            
            // LinkedHashMap is "...a hash table and linked list implementation of the Map interface, with predictable iteration order"
            // and is not synchronized
            map = Collections.synchronizedMap(
                new InternalCache()
            );
            
            // Loading the backup file at construction lets a restarted process start with the
            // mappings saved by the last persist.
            if (backupFile.exists()) {
                load();
            }
        }
        
        /**
         * Saves the entries, swaps in an empty map and reads the file back, so a lowered capacity
         * is enforced in one step. Lookups that run between the swap and the end of load see a
         * partly filled map and fall back to scanning.
         */
        void updateCacheSize() {
            persist();
            map = Collections.synchronizedMap(new InternalCache());  
            load();
        }
        
        /**
         * The map is access ordered, so even a get changes its internal order, which is why reads
         * also go through the synchronized wrapper.
         */
        Object get(String aKey) {
            return map.get(aKey);
        }
        
        void put(String aKey, GroupingRule aValue) {
            map.put(aKey, aValue);
        }
        
        void clear() {
            if (logger != null) {
                logger.logConfig(new StringBuffer().append("The grouping cache is being cleared: ").append(this).append(". The backup file will be emptied on the next write to the file.").toString());
            }
            map.clear();  
        }
        
        boolean isEmpty () {
            return map.isEmpty();    
        }
        
        /**
         * Inserts each line through the live map. When the file holds more lines than the
         * capacity, the lines read first are evicted, and the file's order comes from a HashSet,
         * not from recency.
         */
        private void load() {
            BufferedReader in = null;
            int numOfMappings = 0;
            
            try {
                in = new BufferedReader(new FileReader(backupFile));
                String line;
                while ((line = in.readLine()) != null) {
                    // A line without the delimiter yields a single element, so s[1] throws and
                    // ends the load through the catch below.
                    String[] s = line.split(DELIMITER);
                    map.put(s[0], GroupingRule.parseGroupingRule(s[1]));
                    numOfMappings++;
                }
            }
            
            catch (Exception e) {
                // Any failure deletes the backup file, but mappings inserted before the failing
                // line stay in the map; the next persist writes a new file.
                backupFile.delete();
                if (logger != null) {
                    logger.logWarning(
                        "6552004",
                        "An error occurred while loading the grouping cache",
                        new String[] { backupFile.getAbsolutePath() }, e
                    );
                }
            }
            
            finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        if (logger != null) {
                            logger.logWarning(
                                "6552006",
                                "An error occurred while closing the backup file",
                                new String[] { backupFile.getAbsolutePath() }, e
                            );
                        }
                    }
                }
            }
            
            // loadedFromFile keeps its earlier value when nothing was read, so the report shows
            // the size of the last load that read lines.
            if (numOfMappings > 0) {
                loadedFromFile = numOfMappings;
                if (logger != null) {
                    logger.logConfig(new StringBuffer().append(numOfMappings)
                    .append(" mappings were loaded from the grouping cache backup file ")
                    .append(backupFile.getAbsolutePath()).toString());
                }
            }
           
        }
        
        /**
         * Opening FileWriter truncates the file before entries are copied. The entry set is copied
         * under the map's own lock, as synchronizedMap requires for iteration, and then written
         * outside it, so lookups are not held up by file I/O.
         */
        private void persist() {
            if (logger != null) {
                logger.logConfig(new StringBuffer().append("Persisting ").append(map.size())
                    .append(" mappings to ").append(backupFile.getAbsolutePath()).toString());
            }
            
            java.io.Writer out = null;
            try {
            
                out = new BufferedWriter(new FileWriter(backupFile));
                
                Set entries = map.entrySet();
                Set copyOfEntries = new HashSet(entries.size());
                
                synchronized (map) {
                    copyOfEntries.addAll(entries);
                }
                Iterator iterator = copyOfEntries.iterator();
                while (iterator.hasNext()) {
                    Map.Entry next = (Map.Entry)iterator.next();
                    // Each line is the key, DELIMITER and the rule's toString. load reads it back
                    // through GroupingRule.parseGroupingRule, so those two text forms must stay in
                    // step.
                    out.write(new StringBuffer().append(next.getKey()).append(DELIMITER).append(next.getValue()).append("\n").toString());
                }
                
                if (logger != null) {
                    logger.logConfig(new StringBuffer().append("Cache capacity is ")
                    .append(maxEntries).append(", ")
                    .append(copyOfEntries.size()).append(" mappings were written to the grouping cache backup file ")
                    .append(backupFile.getAbsolutePath()).toString());
                }
            }
            
            catch (IOException e) {
                // A failed save is only logged and leaves the in-memory cache unchanged; if the
                // failure came after opening, the file may be left partly written.
                if (logger != null) logger.logWarning(
                    "6552005",
                    "An error occurred while saving the grouping cache",
                    new String[] { backupFile.getAbsolutePath() }, e
                );
            }
            
            finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        if (logger != null) {
                            logger.logWarning(
                                "6552006",
                                "An error occurred while closing the backup file",
                                new String[] { backupFile.getAbsolutePath() }, e
                            );
                        }
                    }
                }
            }
            
        }
        
        /**
         * Serves as the report section title and in the clear log message, for example TITLE cache
         * [capacity=50000, size=120, loaded-size=0].
         */
        public String toString() {
            return new StringBuffer()
            .append(name)
            .append(" [capacity=").append(maxEntries)
            .append(", size=").append(map.size())
            .append(", loaded-size=").append(loadedFromFile)
            .append("]")
            .toString();
        }
        
        // inner class
        
        private class InternalCache extends LinkedHashMap {
            
            /**
             * The third argument, true, makes the map order entries by access, so the eldest entry
             * is the least recently read or written one; maxEntries+1 is only the table's starting
             * size.
             */
            InternalCache() {
                super(maxEntries+1, 0.75f, true);
            }
            
            /**
             * Checked after each insertion against the current shared maxEntries. With capacity
             * 50000, the 50001st distinct key evicts the least recently used entry and keeps the
             * size at 50000. Only one entry goes per insertion, so a map above a lowered capacity
             * shrinks fully only when updateCacheSize rebuilds it.
             */
            protected boolean removeEldestEntry(Map.Entry eldest) {              
                return size() > maxEntries;
            }
            
        }
        
        // end inner class
        
    }
    
    // end static nested class
    
    
    // static nested class
    
    /**
     * Cache data instrumentor. Tracks cache hits, misses and duration of both among other metrics.
     *
     */
    private static final class CacheInstrumentor {
        
        // non-cache stats
        private int nCHits;
        /**
         * Counters for the uncached scan: hits and misses with their summed milliseconds, plus a
         * total time covering both.
         */
        private int nCMisses;
        private long nCHitTime;
        private long nCMissTime;
        private long nCTotalTime;
        
        /**
         * Counters for the cache path, split three ways: hits, puts after a miss that found a
         * rule, and misses that found none, each with summed milliseconds.
         */
        private int cHits;
        private int cPuts; // rule found and put in the cache
        private int cMisses;
        private long cHitTime;
        private long cPutTime;
        private long cMissTime;
        private long cTotalTime;
        
        /**
         * Builds the seven-row block for one grouping type. Percentages use float division; with
         * no samples, 0/0 gives NaN, which Math.round turns into 0, so an idle section shows 0%.
         * For example, 3 hits, 1 put and 0 misses give total=4 and 75%, 25% and 0%.
         */
        private StringBuffer getInstrumentation() {
            // cache
            int cTotal = cHits + cMisses + cPuts;
            int nCTotal = nCHits + nCMisses;
            
            // percentages
            String cHitPercent = Integer.toString(Math.round((float)cHits/cTotal * 100));
            String cPutPercent = Integer.toString(Math.round((float)cPuts/cTotal * 100));
            String cMissPercent = Integer.toString(Math.round((float)cMisses/cTotal * 100));
                       
            String nCHitPercent = Integer.toString(Math.round((float)nCHits/nCTotal * 100));
            String nCMissPercent = Integer.toString(Math.round((float)nCMisses/nCTotal * 100));

            // averages
            String cHitTime = cHits > 0 ? CollectorUtils.toString((double)this.cHitTime/cHits) : "x.x";
            String cPutTime = cPuts > 0 ? CollectorUtils.toString((double)this.cPutTime/cPuts) : "x.x";
            String cMissTime = cMisses > 0 ? CollectorUtils.toString((double)this.cMissTime/cMisses) : "x.x";
            String cTotalTime = cHits > 0 || cPuts > 0 || cMisses > 0 ?
                CollectorUtils.toString((double)this.cTotalTime/cTotal) : "x.x";
                  
            String nCHitTime = nCHits > 0 ? CollectorUtils.toString((double)this.nCHitTime/nCHits) : "x.x";
            String nCMissTime = nCMisses > 0 ? CollectorUtils.toString((double)this.nCMissTime/nCMisses) : "x.x";          
            String nCTotalTime = nCHits > 0 || nCMisses > 0 ? 
                CollectorUtils.toString((double)this.nCTotalTime/nCTotal) : "x.x";
                
            // Only the first row of each block carries a title. Padding all titles to the longest
            // one plus five spaces, "No cache" giving 13 characters, lines up the columns that
            // follow.
            String[] titles = new String[] {
                "Cache", "", "", "", "No cache", "", ""
            };
            padColumn(titles, 5);
            
            String[] firstColumn = new String[] {
                new StringBuffer().append("hits=").append(cHits).toString(),
                new StringBuffer().append("puts=").append(cPuts).toString(),
                new StringBuffer().append("misses=").append(cMisses).toString(),
                new StringBuffer().append("total=").append(cTotal).toString(),
                
                new StringBuffer().append("hits=").append(nCHits).toString(),
                new StringBuffer().append("misses=").append(nCMisses).toString(),
                new StringBuffer().append("total=").append(nCTotal).toString()
            };
            padColumn(firstColumn, 1);
            
            String[] secondColumn = new String[] {
                new StringBuffer().append("[").append(cHitPercent).append("%]").toString(),
                new StringBuffer().append("[").append(cPutPercent).append("%]").toString(),
                new StringBuffer().append("[").append(cMissPercent).append("%]").toString(),
                "",
                
                new StringBuffer().append("[").append(nCHitPercent).append("%]").toString(),
                new StringBuffer().append("[").append(nCMissPercent).append("%]").toString(),
                ""
            };
            padColumn(secondColumn, 5);
            
            StringBuffer buffer = new StringBuffer();
            // Rows 0 to 3 describe the cache path and rows 4 to 6 the uncached scan, with a blank
            // line between the two blocks.
            buffer.append("\n").append(titles[0]).append(firstColumn[0]).append(secondColumn[0]).append("avg hit time=").append(cHitTime).append(" ms");
            buffer.append("\n").append(titles[1]).append(firstColumn[1]).append(secondColumn[1]).append("avg put time=").append(cPutTime).append(" ms");
            buffer.append("\n").append(titles[2]).append(firstColumn[2]).append(secondColumn[2]).append("avg miss time=").append(cMissTime).append(" ms");
            buffer.append("\n").append(titles[3]).append(firstColumn[3]).append(secondColumn[3]).append("total avg time=").append(cTotalTime).append(" ms");
            
            buffer.append("\n");
            buffer.append("\n").append(titles[4]).append(firstColumn[4]).append(secondColumn[4]).append("avg hit time=").append(nCHitTime).append(" ms");
            buffer.append("\n").append(titles[5]).append(firstColumn[5]).append(secondColumn[5]).append("avg miss time=").append(nCMissTime).append(" ms");
            buffer.append("\n").append(titles[6]).append(firstColumn[6]).append(secondColumn[6]).append("total avg time=").append(nCTotalTime).append(" ms");

            return buffer;
        }
        
        /**
         * Right-pads each entry in place to the longest entry's length plus aPadSize. For example,
         * hits=3 and total=12 with pad 1 both become 9 characters: hits=3 gets three spaces and
         * total=12 one.
         */
        private static void padColumn(String[] aStringArray, int aPadSize) {
            int columnLength = 0;
            // obtain max length of values
            for (int i = 0; i < aStringArray.length; i++) {
                String s = aStringArray[i];
                if (columnLength < s.length()) {
                    columnLength = s.length();
                }
            }
            // pad
            for (int i = 0; i < aStringArray.length; i++) {
                StringBuffer b = new StringBuffer();
                for (int j = 0; j < aPadSize + columnLength - aStringArray[i].length(); j++) {
                    b.append(" ");
                }
                aStringArray[i] = new StringBuffer().append(aStringArray[i]).append(b.toString()).toString();
            }
        }
        
        /**
         * Each add method counts one event and adds the milliseconds elapsed since the lookup
         * began to both that event's bucket and the matching total. Each instrumented uncached
         * scan records exactly one hit or miss.
         */
        private void addNoCacheHitInstrumentation(long aStartTime) {
            nCHits++;
            long dur = System.currentTimeMillis() - aStartTime;
            nCHitTime += dur;
            nCTotalTime += dur;
        }
        
        private void addNoCacheMissInstrumentation(long aStartTime) {
            nCMisses++;
            long dur = System.currentTimeMillis() - aStartTime;
            nCMissTime += dur;
            nCTotalTime += dur;
        }
        
        /**
         * Each instrumented cache-path lookup records exactly one of hit, put or miss, matching
         * the three return paths of getFromCache.
         */
        private void addWithCacheHitInstrumentation(long aStartTime) {
            cHits++;
            long dur = System.currentTimeMillis() - aStartTime;
            cHitTime += dur;
            cTotalTime += dur;
        }
        
        private void addWithCachePutInstrumentation(long aStartTime) {
            cPuts++;
            long dur = System.currentTimeMillis() - aStartTime;
            cPutTime += dur;
            cTotalTime += dur;
        }
        
        private void addWithCacheMissInstrumentation(long aStartTime) {
            cMisses++;
            long dur = System.currentTimeMillis() - aStartTime;
            cMissTime += dur;
            cTotalTime += dur;
        }
        
    }
    
}
