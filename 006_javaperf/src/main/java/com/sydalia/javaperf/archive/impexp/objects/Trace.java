/*
 * Holds one exported trace: three optional numbers and the methods it went through, in the order
 * they were added. Each number has a flag that its setter sets and its delete method clears. The
 * getters return the stored number whether or not the flag is set, so readers ask hasId, hasHits
 * or hasCount first. The method list grows only through addMethod and empties only through
 * removeAllMethod.
 */
package com.sydalia.javaperf.archive.impexp.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Class Trace: a sampled trace of an exported {@link Sample}, with its optional id, hits and
 * count attributes and the methods it went through (see descriptors.TraceDescriptor).
 */
public class Trace implements java.io.Serializable {

    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    private long _id;

    /**
     * A separate flag is needed because a long cannot be null, so 0 cannot mean absent.
     */
    private boolean _has_id;

    private long _hits;

    private boolean _has_hits;

    private long _count;

    private boolean _has_count;

    private List _methodList = new ArrayList();

    //-----------/
    //- Methods -/
    //-----------/

    public void addMethod(final Method vMethod) {
        this._methodList.add(vMethod);
    }

    /**
     * Only the flag is cleared: getCount still returns the last value set.
     */
    public void deleteCount() {
        this._has_count = false;
    }

    public void deleteHits() {
        this._has_hits = false;
    }

    public void deleteId() {
        this._has_id = false;
    }

    public long getCount() {
        return this._count;
    }

    public long getHits() {
        return this._hits;
    }

    public long getId() {
        return this._id;
    }

    public Method[] getMethod() {
        // Each call builds a new array, so changing the array leaves the list as it was.
        return (Method[]) this._methodList.toArray(new Method[0]);
    }

    public boolean hasCount() {
        return this._has_count;
    }

    public boolean hasHits() {
        return this._has_hits;
    }

    public boolean hasId() {
        return this._has_id;
    }

    public void removeAllMethod() {
        this._methodList.clear();
    }

    public void setCount(final long count) {
        this._count = count;
        this._has_count = true;
    }

    public void setHits(final long hits) {
        this._hits = hits;
        this._has_hits = true;
    }

    public void setId(final long id) {
        this._id = id;
        this._has_id = true;
    }
}
