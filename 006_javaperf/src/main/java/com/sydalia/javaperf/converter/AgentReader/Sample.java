/*
 * Holds one sample record as a mutable bean that Castor's XML Marshaller and Unmarshaller map to
 * and from XML. It has scalar fields (file, timestamp, datestamp, interval, JVM and host names, a
 * Memory child) plus four ordered lists of Request, Trace, ActiveRequest and GlobalJdbc children.
 * Every data mutator changes state first and then calls notifyPropertyChangeListeners, which does
 * nothing until addPropertyChangeListener has lazily created the PropertyChangeSupport. List
 * mutators report the whole live list as the new value with a null old value, so listeners see the
 * content after the change but never the prior content. unmarshal caches the Class for this type
 * in a static field, and validate or isValid run Castor's Validator over the populated object.
 */
package com.sydalia.javaperf.converter.AgentReader;

import java.beans.PropertyChangeSupport;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * The child lists use raw List types, so element types are enforced only by the typed add and set
 * signatures, and the getters cast elements back on the way out.
 */
@SuppressWarnings("all")
public class Sample implements java.io.Serializable {

    private String _file;
    private String _timestamp;
    private String _datestamp;
    /**
     * A primitive long defaults to 0 and cannot be null, so _has_intervalsecs is what tells an
     * unset interval from an explicit 0; setIntervalsecs sets the flag and deleteIntervalsecs
     * clears it without resetting this value.
     */
    private long _intervalsecs;
    private boolean _has_intervalsecs;
    private String _jvmname;
    private String _hostname;
    /**
     * Each child list is created here and never reassigned, so the enumerate and iterate views and
     * every listener payload refer to this same instance for the object's lifetime.
     */
    private List _requestList = new ArrayList<>();
    private List _traceList = new ArrayList<>();
    private List _activeRequestList = new ArrayList<>();
    private List _globalJdbcList = new ArrayList<>();
    /**
     * Single optional child; null until setMemory is called.
     */
    private Memory _memory;

    public Sample() {
        super();
    }

    /**
     * Appends at the end; ArrayList accepts null and duplicates, so neither is rejected here.
     */
    public void addActiveRequest(final ActiveRequest vActiveRequest)
            throws IndexOutOfBoundsException {
        _activeRequestList.add(vActiveRequest);
        // The old value is null, so PropertyChangeSupport never suppresses this event as
        // unchanged; listeners receive the live list itself, not a snapshot.
        notifyPropertyChangeListeners("activeRequestList", null, _activeRequestList);
    }

    /**
     * Inserts before position index and shifts later entries; ArrayList throws
     * IndexOutOfBoundsException when index is negative or greater than the size (index equal to
     * the size appends), and then no event fires.
     */
    public void addActiveRequest(final int index, final ActiveRequest vActiveRequest)
            throws IndexOutOfBoundsException {
        _activeRequestList.add(index, vActiveRequest);
        notifyPropertyChangeListeners("activeRequestList", null, _activeRequestList);
    }

    public void addGlobalJdbc(final GlobalJdbc vGlobalJdbc)
            throws IndexOutOfBoundsException {
        _globalJdbcList.add(vGlobalJdbc);
        notifyPropertyChangeListeners("globalJdbcList", null, _globalJdbcList);
    }

    public void addGlobalJdbc(final int index, final GlobalJdbc vGlobalJdbc)
            throws IndexOutOfBoundsException {
        _globalJdbcList.add(index, vGlobalJdbc);
        notifyPropertyChangeListeners("globalJdbcList", null, _globalJdbcList);
    }

    private PropertyChangeSupport propertyChangeSupport;

    /**
     * The support object is created on the first registration only; until then
     * notifyPropertyChangeListeners returns at once, so changes made before any listener is added
     * are never reported afterwards.
     */
    public void addPropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    public void addRequest(final Request vRequest)
            throws IndexOutOfBoundsException {
        _requestList.add(vRequest);
        notifyPropertyChangeListeners("requestList", null, _requestList);
    }

    public void addRequest(final int index, final Request vRequest)
            throws IndexOutOfBoundsException {
        _requestList.add(index, vRequest);
        notifyPropertyChangeListeners("requestList", null, _requestList);
    }

    public void addTrace(final Trace vTrace)
            throws IndexOutOfBoundsException {
        _traceList.add(vTrace);
        notifyPropertyChangeListeners("traceList", null, _traceList);
    }

    public void addTrace(final int index, final Trace vTrace)
            throws IndexOutOfBoundsException {
        _traceList.add(index, vTrace);
        notifyPropertyChangeListeners("traceList", null, _traceList);
    }

    /**
     * Only the presence flag is cleared: after setIntervalsecs(30) then deleteIntervalsecs(),
     * hasIntervalsecs() is false but getIntervalsecs() still returns 30.
     */
    public void deleteIntervalsecs() {
        this._has_intervalsecs = false;
        // Reported as a change from the boxed current value to null, which always fires because
        // the new value is null.
        notifyPropertyChangeListeners("intervalsecs", new Long(this._intervalsecs), null);
    }

    /**
     * Wraps the live list; Collections.enumeration reads through the list's iterator, so changing
     * the list while enumerating can make later calls throw ConcurrentModificationException.
     */
    public Enumeration enumerateActiveRequest() {
        return Collections.enumeration(_activeRequestList);
    }

    public Enumeration enumerateGlobalJdbc() {
        return Collections.enumeration(_globalJdbcList);
    }

    public Enumeration enumerateRequest() {
        return Collections.enumeration(_requestList);
    }

    public Enumeration enumerateTrace() {
        return Collections.enumeration(_traceList);
    }

    public ActiveRequest getActiveRequest(final int index)
            throws IndexOutOfBoundsException {
        // Checked here rather than left to ArrayList so the message names this method and the
        // valid range; for an empty list the range prints as [0..-1].
        if (index < 0 || index >= _activeRequestList.size()) {
            throw new IndexOutOfBoundsException("getActiveRequest: Index value '" + index + "' not in range [0.." + (_activeRequestList.size() - 1) + "]");
        }

        return (ActiveRequest) _activeRequestList.get(index);
    }

    public ActiveRequest[] getActiveRequest() {
        // A zero-length typed array makes toArray allocate a fresh array of the list's size and
        // element type, so callers can modify the array without touching the list, though the
        // elements themselves are shared.
        ActiveRequest[] array = new ActiveRequest[0];
        return (ActiveRequest[]) _activeRequestList.toArray(array);
    }

    public int getActiveRequestCount() {
        return this._activeRequestList.size();
    }

    public String getDatestamp() {
        return this._datestamp;
    }

    public String getFile() {
        return this._file;
    }

    public GlobalJdbc getGlobalJdbc(final int index)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _globalJdbcList.size()) {
            throw new IndexOutOfBoundsException("getGlobalJdbc: Index value '" + index + "' not in range [0.." + (_globalJdbcList.size() - 1) + "]");
        }

        return (GlobalJdbc) _globalJdbcList.get(index);
    }

    public GlobalJdbc[] getGlobalJdbc() {
        GlobalJdbc[] array = new GlobalJdbc[0];
        return (GlobalJdbc[]) _globalJdbcList.toArray(array);
    }

    public int getGlobalJdbcCount() {
        return this._globalJdbcList.size();
    }

    public String getHostname() {
        return this._hostname;
    }

    /**
     * Returns 0 when the interval was never set; hasIntervalsecs tells that apart from an explicit
     * 0.
     */
    public long getIntervalsecs() {
        return this._intervalsecs;
    }

    public String getJvmname() {
        return this._jvmname;
    }

    public Memory getMemory() {
        return this._memory;
    }

    public Request getRequest(final int index)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _requestList.size()) {
            throw new IndexOutOfBoundsException("getRequest: Index value '" + index + "' not in range [0.." + (_requestList.size() - 1) + "]");
        }

        return (Request) _requestList.get(index);
    }

    public Request[] getRequest() {
        Request[] array = new Request[0];
        return (Request[]) _requestList.toArray(array);
    }

    public int getRequestCount() {
        return this._requestList.size();
    }

    public String getTimestamp() {
        return this._timestamp;
    }

    public Trace getTrace(final int index)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _traceList.size()) {
            throw new IndexOutOfBoundsException("getTrace: Index value '" + index + "' not in range [0.." + (_traceList.size() - 1) + "]");
        }

        return (Trace) _traceList.get(index);
    }

    public Trace[] getTrace() {
        Trace[] array = new Trace[0];
        return (Trace[]) _traceList.toArray(array);
    }

    public int getTraceCount() {
        return this._traceList.size();
    }

    public boolean hasIntervalsecs() {
        return this._has_intervalsecs;
    }

    /**
     * Only ValidationException is turned into false; any other exception from validate propagates
     * to the caller.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (ValidationException vex) {
            return false;
        }

        return true;
    }

    /**
     * Iterator over the live list: its remove method deletes from the list directly and fires no
     * property change event.
     */
    public Iterator iterateActiveRequest() {
        return _activeRequestList.iterator();
    }

    public Iterator iterateGlobalJdbc() {
        return _globalJdbcList.iterator();
    }

    public Iterator iterateRequest() {
        return _requestList.iterator();
    }

    public Iterator iterateTrace() {
        return _traceList.iterator();
    }

    /**
     * Castor's static Marshaller.marshal writes this object as XML to the writer, passing
     * MarshalException and ValidationException through unchanged.
     */
    public void marshal(final Writer out)
            throws MarshalException, ValidationException {

        Marshaller.marshal(this, out);
    }

    /**
     * Same as the Writer variant but delivers the XML as SAX events to the handler instead of
     * text.
     */
    public void marshal(final org.xml.sax.ContentHandler handler)
            throws java.io.IOException, MarshalException, ValidationException {

        Marshaller.marshal(this, handler);
    }

    /**
     * Every mutator funnels through here; a null support means no listener was ever registered.
     * PropertyChangeSupport skips the event when old and new are equal and non-null, so calling
     * setHostname("a") twice fires only once.
     */
    protected void notifyPropertyChangeListeners(final String fieldName,
                                                 final Object oldValue, final Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Removes only the first element equal to the argument; the event fires even when nothing
     * matched and removed is false.
     */
    public boolean removeActiveRequest(final ActiveRequest vActiveRequest) {
        boolean removed = _activeRequestList.remove(vActiveRequest);
        notifyPropertyChangeListeners("activeRequestList", null, _activeRequestList);
        return removed;
    }

    /**
     * ArrayList throws IndexOutOfBoundsException for a bad index before the event line runs; the
     * cast is needed because the raw list returns Object.
     */
    public ActiveRequest removeActiveRequestAt(final int index) {
        Object obj = _activeRequestList.remove(index);
        notifyPropertyChangeListeners("activeRequestList", null, _activeRequestList);
        return (ActiveRequest) obj;
    }

    public void removeAllActiveRequest() {
        _activeRequestList.clear();
        notifyPropertyChangeListeners("activeRequestList", null, _activeRequestList);
    }

    public void removeAllGlobalJdbc() {
        _globalJdbcList.clear();
        notifyPropertyChangeListeners("globalJdbcList", null, _globalJdbcList);
    }

    /**
     * Fires even when the list was already empty, since the old value passed is null.
     */
    public void removeAllRequest() {
        _requestList.clear();
        notifyPropertyChangeListeners("requestList", null, _requestList);
    }

    public void removeAllTrace() {
        _traceList.clear();
        notifyPropertyChangeListeners("traceList", null, _traceList);
    }

    public boolean removeGlobalJdbc(final GlobalJdbc vGlobalJdbc) {
        boolean removed = _globalJdbcList.remove(vGlobalJdbc);
        notifyPropertyChangeListeners("globalJdbcList", null, _globalJdbcList);
        return removed;
    }

    public GlobalJdbc removeGlobalJdbcAt(final int index) {
        Object obj = _globalJdbcList.remove(index);
        notifyPropertyChangeListeners("globalJdbcList", null, _globalJdbcList);
        return (GlobalJdbc) obj;
    }

    /**
     * Returns true whenever a support object exists, even if pcl was never registered; false only
     * means no listener was ever added.
     */
    public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public boolean removeRequest(final Request vRequest) {
        boolean removed = _requestList.remove(vRequest);
        notifyPropertyChangeListeners("requestList", null, _requestList);
        return removed;
    }

    public Request removeRequestAt(final int index) {
        Object obj = _requestList.remove(index);
        notifyPropertyChangeListeners("requestList", null, _requestList);
        return (Request) obj;
    }

    public boolean removeTrace(final Trace vTrace) {
        boolean removed = _traceList.remove(vTrace);
        notifyPropertyChangeListeners("traceList", null, _traceList);
        return removed;
    }

    public Trace removeTraceAt(final int index) {
        Object obj = _traceList.remove(index);
        notifyPropertyChangeListeners("traceList", null, _traceList);
        return (Trace) obj;
    }

    /**
     * Replaces an existing slot only; unlike addActiveRequest(int, ...) the index must be strictly
     * below the size, so index equal to the size throws here.
     */
    public void setActiveRequest(final int index, final ActiveRequest vActiveRequest)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _activeRequestList.size()) {
            throw new IndexOutOfBoundsException("setActiveRequest: Index value '" + index + "' not in range [0.." + (_activeRequestList.size() - 1) + "]");
        }

        _activeRequestList.set(index, vActiveRequest);
        notifyPropertyChangeListeners("activeRequestList", null, _activeRequestList);
    }

    /**
     * The list is refilled in place rather than backed by the array, so later changes to the
     * caller's array do not affect this object and only one event fires. A null array throws
     * NullPointerException after the list has already been cleared, with no event fired.
     */
    public void setActiveRequest(final ActiveRequest[] vActiveRequestArray) {
        //-- copy array
        _activeRequestList.clear();

        for (int i = 0; i < vActiveRequestArray.length; i++) {
            _activeRequestList.add(vActiveRequestArray[i]);
        }
        notifyPropertyChangeListeners("activeRequestList", null, _activeRequestList);
    }

    public void setDatestamp(final String datestamp) {
        // The prior value is captured before overwriting so the event carries both old and new,
        // even though the field already holds the new one when listeners run.
        Object oldDatestamp = _datestamp;
        this._datestamp = datestamp;
        notifyPropertyChangeListeners("datestamp", oldDatestamp, _datestamp);
    }

    public void setFile(final String file) {
        Object oldFile = _file;
        this._file = file;
        notifyPropertyChangeListeners("file", oldFile, _file);
    }

    public void setGlobalJdbc(final int index, final GlobalJdbc vGlobalJdbc)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _globalJdbcList.size()) {
            throw new IndexOutOfBoundsException("setGlobalJdbc: Index value '" + index + "' not in range [0.." + (_globalJdbcList.size() - 1) + "]");
        }

        _globalJdbcList.set(index, vGlobalJdbc);
        notifyPropertyChangeListeners("globalJdbcList", null, _globalJdbcList);
    }

    public void setGlobalJdbc(final GlobalJdbc[] vGlobalJdbcArray) {
        //-- copy array
        _globalJdbcList.clear();

        for (int i = 0; i < vGlobalJdbcArray.length; i++) {
            _globalJdbcList.add(vGlobalJdbcArray[i]);
        }
        notifyPropertyChangeListeners("globalJdbcList", null, _globalJdbcList);
    }

    public void setHostname(final String hostname) {
        Object oldHostname = _hostname;
        this._hostname = hostname;
        notifyPropertyChangeListeners("hostname", oldHostname, _hostname);
    }

    /**
     * Boxing both values lets PropertyChangeSupport compare them: a first call from the default 0
     * to 30 fires old 0 and new 30, while setting 30 again marks the interval present but fires no
     * event.
     */
    public void setIntervalsecs(final long intervalsecs) {
        Object oldIntervalsecs = new Long(this._intervalsecs);
        this._intervalsecs = intervalsecs;
        this._has_intervalsecs = true;
        notifyPropertyChangeListeners("intervalsecs", oldIntervalsecs, new Long(this._intervalsecs));
    }

    public void setJvmname(final String jvmname) {
        Object oldJvmname = _jvmname;
        this._jvmname = jvmname;
        notifyPropertyChangeListeners("jvmname", oldJvmname, _jvmname);
    }

    /**
     * Whether an event fires depends on Memory's equals when both old and new are non-null.
     */
    public void setMemory(final Memory memory) {
        Object oldMemory = _memory;
        this._memory = memory;
        notifyPropertyChangeListeners("memory", oldMemory, _memory);
    }

    public void setRequest(final int index, final Request vRequest)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _requestList.size()) {
            throw new IndexOutOfBoundsException("setRequest: Index value '" + index + "' not in range [0.." + (_requestList.size() - 1) + "]");
        }

        _requestList.set(index, vRequest);
        notifyPropertyChangeListeners("requestList", null, _requestList);
    }

    public void setRequest(final Request[] vRequestArray) {
        //-- copy array
        _requestList.clear();

        for (int i = 0; i < vRequestArray.length; i++) {
            _requestList.add(vRequestArray[i]);
        }
        notifyPropertyChangeListeners("requestList", null, _requestList);
    }

    public void setTimestamp(final String timestamp) {
        Object oldTimestamp = _timestamp;
        this._timestamp = timestamp;
        notifyPropertyChangeListeners("timestamp", oldTimestamp, _timestamp);
    }

    public void setTrace(final int index, final Trace vTrace)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _traceList.size()) {
            throw new IndexOutOfBoundsException("setTrace: Index value '" + index + "' not in range [0.." + (_traceList.size() - 1) + "]");
        }

        _traceList.set(index, vTrace);
        notifyPropertyChangeListeners("traceList", null, _traceList);
    }

    public void setTrace(final Trace[] vTraceArray) {
        //-- copy array
        _traceList.clear();

        for (int i = 0; i < vTraceArray.length; i++) {
            _traceList.add(vTraceArray[i]);
        }
        notifyPropertyChangeListeners("traceList", null, _traceList);
    }

    /**
     * Looks up the class on first use and keeps it in sampleClass; concurrent first calls may each
     * look it up, but they store the same Class. Castor builds a new Sample from the reader's XML
     * and the result is cast back.
     */
    public static Sample unmarshal(final Reader reader)
            throws MarshalException, ValidationException {
        return (Sample) Unmarshaller.unmarshal(sampleClass == null
                ? (sampleClass = loadClass("com.sydalia.javaperf.converter.AgentReader.Sample"))
                : sampleClass, reader);
    }

    /**
     * A new Castor Validator is made on each call and checks this object, throwing
     * ValidationException on failure.
     */
    public void validate()
            throws ValidationException {
        Validator validator = new Validator();
        validator.validate(this);
    }

    // Loaded lazily on first unmarshal
    static Class sampleClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError that carries the
     * original as its cause, so unmarshal need not declare it.
     */
    static Class loadClass(final String name)
    {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            Throwable e2 = new NoClassDefFoundError().initCause(e);
            // rethrow always throws, so this outer throw never executes; it only tells the
            // compiler the method cannot end without returning.
            throw rethrow( e2 ); 
        }

    }
    /**
     * At a call site that declares no checked exceptions, T is inferred as RuntimeException, and
     * the cast is erased, so the given Throwable is thrown unchanged without appearing in any
     * throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T
    {
        throw ( T )t;
    }
}
