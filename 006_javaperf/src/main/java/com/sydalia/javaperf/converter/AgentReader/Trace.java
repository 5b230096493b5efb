/*
 * Holds one trace record: three optional long counters (id, hits, count) and an ordered list of
 * method name strings. It converts to and from XML through Castor's Marshaller, Unmarshaller and
 * Validator. Each setter, delete and list change reports to java.beans property change listeners,
 * but only after at least one listener has been added. A deleted counter keeps its last number,
 * and only the matching has-flag tells whether the value is present.
 */
package com.sydalia.javaperf.converter.AgentReader;

import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

@SuppressWarnings("serial")
public class Trace implements java.io.Serializable {
    // --------------------------/
    // - Class/Member Variables -
    // --------------------------/

    private long _id;
    /**
     * Each has-flag records whether its long was set, so a stored 0 can be told apart from an
     * absent value.
     */
    private boolean _has_id;
    private long _hits;
    private boolean _has_hits;
    private long _count;
    private boolean _has_count;
    /**
     * Only String values ever enter this list, through the add and set methods, which is what
     * makes the casts in getMethod and removeMethodAt hold.
     */
    private List _methodList = new ArrayList();
    /**
     * Stays null until addPropertyChangeListener creates it, and while it is null every
     * notification is skipped.
     */
    private PropertyChangeSupport propertyChangeSupport;

    // ----------------/
    // - Constructors -
    // ----------------/

    public Trace() {
        super();
    }

    // -----------/
    // - Methods -
    // -----------/

    public void addMethod(String vMethod) throws IndexOutOfBoundsException {
        _methodList.add(vMethod);
        // The old value is null and the new value is the live list itself, so the event always
        // fires, and listeners holding the list will see later changes too.
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    /**
     * List.add accepts indexes from 0 to size inclusive, so with two methods, 0, 1 and 2 are valid
     * and 3 throws.
     */
    public void addMethod(int index, String vMethod) throws IndexOutOfBoundsException {
        _methodList.add(index, vMethod);
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        this.propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    public void deleteCount() {
        this._has_count = false;
        // The flag is cleared but _count is kept, so getCount still returns the old number and
        // only hasCount shows the deletion.
        notifyPropertyChangeListeners("count", new Long(this._count), null);
    }

    public void deleteHits() {
        this._has_hits = false;
        notifyPropertyChangeListeners("hits", new Long(this._hits), null);
    }

    public void deleteId() {
        this._has_id = false;
        notifyPropertyChangeListeners("id", new Long(this._id), null);
    }

    public Enumeration enumerateMethod() {
        return java.util.Collections.enumeration(_methodList);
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

    public String getMethod(int index) throws IndexOutOfBoundsException {
        // For example, index 3 on a list of two gives "not in range [0..1]", and any index on an
        // empty list gives "[0..-1]".
        if ((index < 0) || (index >= _methodList.size())) {
            throw new IndexOutOfBoundsException(
                    new StringBuffer().append("getMethod: Index value '").append(index).append("' not in range [0..")
                            .append(_methodList.size() - 1).append("]").toString());
        }

        return (String) _methodList.get(index);
    }

    public String[] getMethod() {
        // Passing a zero-length array makes toArray allocate a new one sized to the list, so
        // callers get a copy they can change.
        String[] array = new String[0];
        return (String[]) _methodList.toArray(array);
    }

    public int getMethodCount() {
        return this._methodList.size();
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

    public boolean isValid() {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            // Only a validation failure becomes false; any other exception thrown by validate
            // still propagates.
            return false;
        }
        return true;
    }

    public Iterator iterateMethod() {
        return _methodList.iterator();
    }

    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }

    public void marshal(org.xml.sax.ContentHandler handler)
            throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }

    protected void notifyPropertyChangeListeners(String fieldName, Object oldValue, Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    public void removeAllMethod() {
        _methodList.clear();
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    public boolean removeMethod(String vMethod) {
        // Removes only the first equal entry, and the event fires even when nothing matched.
        boolean removed = _methodList.remove(vMethod);
        notifyPropertyChangeListeners("methodList", null, _methodList);
        return removed;
    }

    public String removeMethodAt(int index) {
        // An out-of-range index throws from List.remove before any event is sent.
        String obj = (String) _methodList.remove(index);
        notifyPropertyChangeListeners("methodList", null, _methodList);
        return obj;
    }

    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        // Returns true whenever any listener was ever added, even if pcl itself was never
        // registered.
        return true;
    }

    public void setCount(long count) {
        Object oldval = new Long(this._count);
        this._count = count;
        this._has_count = true;
        // PropertyChangeSupport skips events whose old and new values are equal, so setCount(5)
        // when _count is already 5 sets the flag but notifies nobody.
        notifyPropertyChangeListeners("count", oldval, new Long(this._count));
    }

    public void setHits(long hits) {
        Object oldval = new Long(this._hits);
        this._hits = hits;
        this._has_hits = true;
        notifyPropertyChangeListeners("hits", oldval, new Long(this._hits));
    }

    public void setId(long id) {
        Object oldval = new Long(this._id);
        this._id = id;
        this._has_id = true;
        notifyPropertyChangeListeners("id", oldval, new Long(this._id));
    }

    public void setMethod(int index, String vMethod) throws IndexOutOfBoundsException {
        if ((index < 0) || (index >= _methodList.size())) {
            throw new IndexOutOfBoundsException(
                    new StringBuffer().append("setMethod: Index value '").append(index).append("' not in range [0..")
                            .append(_methodList.size() - 1).append("]").toString());
        }

        _methodList.set(index, vMethod);
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    public void setMethod(String[] vMethodArray) {
        // Remove all elements: _methodList
        _methodList.clear();
        // A null array throws NullPointerException here, after the list has already been emptied.
        for (int i = 0; i < vMethodArray.length; i++) {
            _methodList.add(vMethodArray[i]);
        }
        notifyPropertyChangeListeners("methodList", null, _methodList);
    }

    public static com.sydalia.javaperf.converter.AgentReader.Trace unmarshal(java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Castor builds a new Trace from the reader's XML by using this class's descriptor, and
        // the cast relies on that.
        return (com.sydalia.javaperf.converter.AgentReader.Trace) Unmarshaller.unmarshal(
                com.sydalia.javaperf.converter.AgentReader.Trace.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Validator checks this object against the field validators registered for Trace.
        validator.validate(this);
    }

}
