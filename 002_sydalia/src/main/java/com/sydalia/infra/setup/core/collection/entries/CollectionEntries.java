/*
 * Holds the ordered set of collection entries for one parameters collection and drives them
 * through repeated scan passes until none changes state, gathering each entry's XML output under
 * one entries element. Each pass first initialises every entry and splits the collection's weight
 * among them by expected time, then lets each entry handle the request. scan escalates through
 * extra passes, forcing mandatory entries in summary mode or detectors otherwise, before it stops.
 * setParametersCollection must be called before scan.
 */
package com.sydalia.infra.setup.core.collection.entries;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.ParametersCollection;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

import org.jdom.Element;

public class CollectionEntries {
    private ParametersCollection m_parametersCollection;
    /**
     * A TreeSet, so entries are kept in their natural order and an entry comparing equal to an
     * existing one is not added.
     */
    private TreeSet<CollectionEntry> m_entries = new TreeSet<CollectionEntry>();

    public void setParametersCollection(ParametersCollection parametersCollection) {
        this.m_parametersCollection = parametersCollection;
    }

    public void addEntry(CollectionEntry entry) {
        this.m_entries.add(entry);
    }

    public void addEntries(CollectionEntries entries) {
        this.m_entries.addAll(entries.m_entries);
    }

    /**
     * The clone is left without a parameters collection, so setParametersCollection must be called
     * on it before scan.
     */
    public CollectionEntries deepClone() throws PssInternalException {
        HashMap<CollectionEntry, CollectionEntry> entriesReference = new HashMap<CollectionEntry, CollectionEntry>();
        CollectionEntries cloned = new CollectionEntries();
        for (CollectionEntry originalEntry : this.m_entries) {
            CollectionEntry clonedEntry = originalEntry.deepClone();
            cloned.addEntry(clonedEntry);
            entriesReference.put(originalEntry, clonedEntry);
        }
        // A second pass over the clones lets fixReferences map each reference held by a cloned
        // entry to the matching clone through the original-to-clone table, including entries
        // cloned later in the first loop.
        for (CollectionEntry entry : cloned.m_entries) {
            entry.fixReferences(entriesReference);
        }
        return cloned;
    }

    public Element scan(String requestId, boolean isSummary, Defaults defaults, boolean resetScopeSnashot, int collectionWeight) throws PssInternalException {
        boolean changed;
        SetupLogger.getLogger().fine("entries are:\n" + this);
        Element result = new Element("entries");
        HashSet<Object> invokedInThisRequest = new HashSet<Object>();
        boolean forceMandatory = false;
        boolean forceDetectors = false;
        while (true) {
            if (isSummary) {
                // In summary mode the defaults are pushed into the parameters and the mode
                // reverted before every pass.
                defaults.applyDefaultsToParameters(this.m_parametersCollection.getParameters());
                SetupProcessIndepthFocal.revertMode(this.m_parametersCollection.getSetupProcess());
            }
            changed = this.scanOnce(requestId, isSummary, forceMandatory, forceDetectors, defaults, result, resetScopeSnashot, collectionWeight, invokedInThisRequest);
            // A force-mandatory pass is always the last; defaults are applied once more after it.
            if (forceMandatory) {
                defaults.applyDefaultsToParameters(this.m_parametersCollection.getParameters());
                return result;
            }
            if (changed) continue;
            if (isSummary) {
                SetupLogger.trace("no entry was updated, change mode to force-mandatory");
                forceMandatory = true;
                continue;
            }
            // Outside summary mode, a pass with no change turns on forceDetectors; a further pass
            // with no change ends the loop, while passes that still change keep it going.
            if (forceDetectors) break;
            forceDetectors = true;
        }
        return result;
    }

    private boolean scanOnce(String requestId, boolean isSummary, boolean forceMandatory, boolean forceDetectors, Defaults defaults, Element result, boolean resetScopeSnapshot, int collectionWeight, HashSet<Object> invokedInThisRequest) throws PssInternalException {
        boolean statusChanged = false;
        int totalWeight = 0;
        for (CollectionEntry entry : this.m_entries) {
            entry.initPerCurrentRun(this, this.m_parametersCollection, defaults, invokedInThisRequest);
            totalWeight += entry.getExpectedTime();
        }
        // Example: collectionWeight 10 and expected times 1 and 2 give a factor of about 3.33 and
        // weights 3 and 6, truncated so they may sum below 10. If every expected time is 0, the
        // float division yields Infinity or NaN instead of throwing, and each weight casts to 0.
        float weightFactor = (float)collectionWeight / (float)totalWeight;
        for (CollectionEntry entry : this.m_entries) {
            Element entryResult;
            if (resetScopeSnapshot) {
                entry.takeScopeSnapshot(this.m_parametersCollection, true);
                // Every entry is marked done before its status is read, so no pass reports a
                // change while resetScopeSnapshot is set.
                entry.setDone(true, true);
            }
            boolean done = entry.isDone();
            int weight = (int)((float)entry.getExpectedTime() * weightFactor);
            if ((entryResult = entry.handle(requestId, isSummary, forceMandatory, forceDetectors, weight)) != null) {
                result.addContent(entryResult);
            }
            // Only a move from not done to done counts as a change; an entry falling back to not
            // done does not.
            if (done || !entry.isDone()) continue;
            statusChanged = true;
        }
        return statusChanged;
    }

    public CollectionEntry getFirstEntryByClass(Class<? extends CollectionEntry> entryClass) throws PssInternalException {
        for (CollectionEntry entry : this.m_entries) {
            // Exact class match: instances of subclasses are not returned.
            if (!entry.getClass().equals(entryClass)) continue;
            return entry;
        }
        return null;
    }

    public Collection<CollectionEntry> getAllEntriesByClass(Class<? extends CollectionEntry> entryClass) throws PssInternalException {
        LinkedList<CollectionEntry> entries = new LinkedList<CollectionEntry>();
        for (CollectionEntry entry : this.m_entries) {
            if (!entry.getClass().equals(entryClass)) continue;
            entries.add(entry);
        }
        return entries;
    }

    public String toString() {
        String result = "";
        for (CollectionEntry entry : this.m_entries) {
            result = result + entry + "\n";
        }
        return result;
    }
}
