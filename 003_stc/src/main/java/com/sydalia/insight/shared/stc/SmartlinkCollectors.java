/*
 * Static registry that creates online and offline smartlink collectors and keeps grouping rules up
 * to date for the online ones. newOnlineCollector registers each collector under its instance id
 * and asks a listener for that instance's rules; if the request fails, it reads a serialized
 * backup file instead. Later pushes from GroupingMessageReceptor reach every collector of the
 * instance through setCollectorGroupingRules, which also rewrites the backup. The logger and
 * backup path are static and shared. setCollectorGroupingRules therefore needs an earlier
 * newOnlineCollector for the same instance.
 */
package com.sydalia.insight.shared.stc;

import com.sydalia.end2end.shared.E2EUtils;
import com.sydalia.insight.shared.stc.dispatcherSummary.Dispatcher;
import com.sydalia.insight.shared.stc.dispatcherSummary.OfflineSmartlinkCollector;
import com.sydalia.insight.shared.stc.dispatcherSummary.OnlineSmartlinkCollector;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public final class SmartlinkCollectors {
    private static final String BACKUP_FILE_NAME_PREFIX = "smartlink-grouping-rules-";
    private static final String BACKUP_FILE_NAME_SUFFIX = ".dat";
    private static final String BACKUP_FOLDER = "backup/smartlink-collector";

    /**
     * Reassigned on every newOnlineCollector call, so the most recent collector's path decides
     * where every instance's backup is written.
     */
    private static File webBackupPath;
    private static SmartlinkLoggerInterface logger;

    public static final int NO_SLA = 3;

    /**
     * Instance id to a List of OnlineSmartlinkCollector; several collectors may share one
     * instance.
     */
    private static final Map ONLINE_COLLECTOR_LISTENERS = new HashMap();

    /**
     * Throwing here blocks instantiation even by reflection.
     */
    private SmartlinkCollectors() {
        throw new AssertionError();
    }

    /**
     * An instance with no registered collector is rejected. Otherwise every collector of the
     * instance gets the map, and then one backup file is written.
     */
    static void setCollectorGroupingRules(String anInstanceId, Map aRulesMap) throws PssInternalException {
        if (!ONLINE_COLLECTOR_LISTENERS.containsKey(anInstanceId)) {
            throw new PssInternalException("Can't set grouping to instance that doesn't exist.");
        }
        for (Iterator iterator = ((List) ONLINE_COLLECTOR_LISTENERS.get(anInstanceId)).iterator(); iterator.hasNext();) {
            setCollectorGroupingRules(anInstanceId, (OnlineSmartlinkCollector) iterator.next(), aRulesMap);
        }
        writeRulesToFile(anInstanceId, aRulesMap);
    }

    public static SmartlinkLoggerInterface getLogger() {
        return logger;
    }

    private static void setCollectorGroupingRules(
            String anInstanceId,
            OnlineSmartlinkCollector anOnlineSmartlinkCollector,
            Map aRulesMap) {
        logger.logConfig(new StringBuffer()
                .append("Received new grouping rules for instance ")
                .append(anInstanceId)
                .append(": ")
                .append(aRulesMap)
                .toString());

        anOnlineSmartlinkCollector.setGroupingRules(aRulesMap);
    }

    /**
     * Instance "I1" is saved as smartlink-grouping-rules-I1.dat under webBackupPath. An
     * IOException is only logged, and the map's contents must be serializable.
     */
    private static void writeRulesToFile(String anInstanceId, Map aRulesMap) {
        try {
            File dataFile = new File(webBackupPath, new StringBuffer()
                    .append(BACKUP_FILE_NAME_PREFIX).append(anInstanceId).append(BACKUP_FILE_NAME_SUFFIX)
                    .toString());
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(dataFile));

            out.writeObject(aRulesMap);
            out.close();

            logger.logConfig(new StringBuffer()
                    .append("Wrote grouping rules to backup file ")
                    .append(dataFile)
                    .toString());
        } catch (IOException e) {
            logger.logWarning("6552001",
                    "An error occurred while saving grouping rules to the disk",
                    new String[] {anInstanceId},
                    e);
        }
    }

    /**
     * The logger is taken from the first caller only; later aLogger values go only to
     * GroupingCalculator and the new collector.
     */
    public static OnlineSmartlinkCollector newOnlineCollector(
            String aTechnology,
            String anInstanceId,
            String aPath,
            SmartlinkLoggerInterface aLogger) throws PssInternalException {
        if(logger == null)
            logger = aLogger;
        logger.logConfig(new StringBuffer()
                .append("Creating new online collector [instance=")
                .append(anInstanceId)
                .append("] (")
                .append(aTechnology)
                .append(")")
                .toString());
        // The backup folder sits two levels above aPath: "/a/b/c/x" gives
        // "/a/b/backup/smartlink-collector". aPath needs at least two parent levels, or the
        // chained getParentFile call fails.
        webBackupPath = new File(new File(aPath).getParentFile().getParentFile(), BACKUP_FOLDER);

        webBackupPath.mkdirs();

        GroupingCalculator.setCacheFileLocation(webBackupPath);
        GroupingCalculator.setLogger(aLogger);
        
        OnlineSmartlinkCollector onlineCollector = new OnlineSmartlinkCollector(aTechnology, anInstanceId, aPath, aLogger);

        // The list is created for the first collector of an instance, and later collectors are
        // appended.
        if (!ONLINE_COLLECTOR_LISTENERS.containsKey(anInstanceId)) {
            ONLINE_COLLECTOR_LISTENERS.put(anInstanceId, new ArrayList());
        }
        ((List) ONLINE_COLLECTOR_LISTENERS.get(anInstanceId)).add(onlineCollector);

        try {
            // Builds the request
            // <root><free-parameters><instance-id>id</instance-id></free-parameters></root>.
            Element rootElement = new Element("root");
            rootElement.addContent(
                    new Element("free-parameters")
                            .addContent(new Element("instance-id").addContent(anInstanceId)));

            Document response = E2EUtils.sendToListenerX("/product_n_code/IS/FP", "is-start-ww-instance-groupings", new Document(rootElement));
            Map rulesMaps = GroupingMessageReceptor.parseDocument(response);

            // An empty reply leaves the collector without rules and the existing backup file
            // untouched.
            if (!rulesMaps.isEmpty()) {
                Map rulesMapForInstance = (Map) rulesMaps.get(anInstanceId);
                setCollectorGroupingRules(anInstanceId, onlineCollector, rulesMapForInstance);
                writeRulesToFile(anInstanceId, rulesMapForInstance);
            }
        } catch (Exception e) {
            // Any failure while sending, parsing or applying falls back to the backup file saved
            // by an earlier run.
            logger.logSevere("6552000", "Unable to send a message to the grouping handler ", new String[]{anInstanceId}, e);
            // Fall back to the rules saved on disk
            try {
                File dataFile = new File(
                        webBackupPath,
                        new StringBuffer()
                                .append(BACKUP_FILE_NAME_PREFIX)
                                .append(anInstanceId)
                                .append(BACKUP_FILE_NAME_SUFFIX)
                                .toString());

                if (dataFile.exists()) {
                    ObjectInputStream in = new ObjectInputStream(new FileInputStream(dataFile));
                    // The file holds the map written by writeRulesToFile: grouping type to lists
                    // of GroupingRule, each restored through its proxy.
                    Map rulesMap = (Map) in.readObject();

                    in.close();

                    onlineCollector.setGroupingRules(rulesMap);
                    logger.logConfig(new StringBuffer()
                            .append("Read grouping rules from backup file ")
                            .append(dataFile)
                            .append(": ")
                            .append(rulesMap)
                            .toString());
                } else {
                    logger.logWarning("3010672",
                            "Backup file doesn't exist",
                            new String[] {dataFile.getAbsolutePath()});
                }
            }
            catch (Exception e1) {
                logger.logWarning("6552002",
                        "An error occurred while getting grouping rules from the disk ",
                        new String[] {anInstanceId},
                        e1);
            }
        }
        // The collector is registered and returned whether or not any rules were loaded.
        return onlineCollector;
    }

    public static OfflineSmartlinkCollector newOfflineCollector(
            String aTechnology,
            String aPath,
            SmartlinkLoggerInterface aLogger) throws PssInternalException {
        if(logger == null)
            logger = aLogger;
        logger.logConfig(new StringBuffer()
                .append("Creating new offline collector [technology=")
                .append(aTechnology)
                .append("]")
                .toString());
        
        return new OfflineSmartlinkCollector(aTechnology, aPath, aLogger);
    }

    /**
     * Unlike the collector factories, this replaces any logger already set.
     */
    public static void startDispatcher(String aTechnology, String aPath) throws PssInternalException {
    	logger = CollectorUtils.COLLECTOR_LOGGER;
        logger.logConfig("Starting the dispatcher.");
        Dispatcher.start(aTechnology, aPath);
    }
}
