package com.sydalia.javaperf.integration.query;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.shared.util.communication.CommunicationException;

import java.util.HashMap;

import org.jdom.Document;
import org.jdom.JDOMException;

/**
 * CachedQuery stores queried data in a shared map keyed by cache name and reuses it for a limited time instead of
 * querying i3 FocalPoint for every call.
 */

public abstract class CachedQuery extends InfrastructureQuery {

    // Time the cache is considered valid. After the time is reached, we will fetch the data from i3.

    private static final long CACHE_TIME_TO_LIVE = 60000;

    /**
     * The Java Performance trace interface.
     * 
     */
    private static Trace trace =
            Trace.getInstance(CachedQuery.class);

    /**
     * Guards the static cache map, which is shared by every subclass and instance; each subclass
     * is separated only by its cacheName.
     */
    private static final Object cacheLock = new Object();

    /**
     * Entries map cacheName, followed by the query parameters' names and values, to CachedDocument.
     */
    private static HashMap cache = new HashMap();

    private String cacheName = null;

    
    /**
     * Creates the CachedQuery object.
     */
    protected CachedQuery(String predefinedQueryFileName, String queryName, String cacheName) {
          // Uses the "hsql" connection pool and query section.
          this("hsql", predefinedQueryFileName, queryName, "hsql", cacheName);
    }

    protected CachedQuery(String connectionPool, String predefinedQueryFileName, String queryName, String querySection, String cacheName) {
          super(connectionPool, predefinedQueryFileName, queryName, querySection);
          this.cacheName = cacheName;
    }
    
    /**
     * Returns cached results if they are still valid, otherwise queries i3 FocalPoint, then processes the results.
     * 
     */
    public void invokeQuery(QueryParameter[] params) throws JDOMException, InfrastructureQueryException {

        Document responseDoc = null;
        // Stays true when the cache hit or the remote query failed, so neither case writes to the
        // cache.
        boolean isCachedData = true;

        // Try to query using the cache
        responseDoc = queryCache(params);

        // If it is not successful, try to query i3 focal point
        if (responseDoc == null) {
            try {
                // Reached on a miss or when the entry is at least 60 s old.
                responseDoc = queryI3FocalPoint(params);
                isCachedData = false;
            }

            // If we get a communication exception, it means we will not be able to communicate w/ i3 focal point
            catch (CommunicationException e) {
                // On this failure responseDoc remains null and is still passed to processResults,
                // so subclasses must handle a null document.
                trace.log(TraceLevel.ERROR, "Unable to communicate with i3 FocalPoint; cannot query for i3 configuration", e);
            }
        }

        // Process *any* successful results
        processResults(responseDoc);

        // Update our cache, if we said it wasn't cached data, and no exceptions were thrown
        if (isCachedData == false) {
            // Skipped if processResults threw, so a response that fails processing is never
            // cached.
            updateCache(params, responseDoc);
        }

    }

    protected Document queryCache(QueryParameter[] params) {

        Document doc = null;

        synchronized (cacheLock) {

            CachedDocument cachedDoc = (CachedDocument) cache.get(getCacheKey(params));
            if (cachedDoc != null) {
                // Age in ms; data exactly CACHE_TIME_TO_LIVE (60000) old counts as expired.
                long cachedDataAge = System.currentTimeMillis() - cachedDoc.getTimestamp();
                if (cachedDataAge < CACHE_TIME_TO_LIVE) {
                    doc = cachedDoc.getDocument();
                    if (trace.isTraceLevelEnabled(TraceLevel.VERBOSE)) {
                        trace.log(TraceLevel.VERBOSE, "Returning cached results for " + cacheName + " (cached data is " + cachedDataAge + " ms old)");
                    }
                }
            }

        }

        return doc;
    }

    protected void updateCache(QueryParameter[] params, Document doc) {

        synchronized (cacheLock) {
            // The timestamp is taken when the entry is stored, not when the query was sent.
            CachedDocument cachedDoc = new CachedDocument(doc, System.currentTimeMillis());
            cache.put(getCacheKey(params), cachedDoc);
        }
    }

    private String getCacheKey(QueryParameter[] params) {
        StringBuffer key = new StringBuffer(cacheName);
        for (int i = 0; params != null && i < params.length; i++) {
            key.append('\n').append(params[i].getName()).append('=').append(params[i].getValue());
        }
        return key.toString();
    }

    class CachedDocument {
        private long timestamp;
        private Document document;

        public CachedDocument(Document document, long timestamp) {
            setDocument(document);
            setTimestamp(timestamp);
        }

        /**
         * @return Returns the document.
         */
        public Document getDocument() {
            return document;
        }

        /**
         * @param document
         *            The document to set.
         */
        public void setDocument(Document document) {
            this.document = document;
        }

        /**
         * @return Returns the timestamp.
         */
        public long getTimestamp() {
            return timestamp;
        }

        /**
         * @param timestamp
         *            The timestamp to set.
         */
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }
}
