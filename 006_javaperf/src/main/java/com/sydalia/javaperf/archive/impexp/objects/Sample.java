/*
 * Holds one performance sample as a bean that Castor can marshal to XML and read back from it. The
 * state is made of identifying strings, two optional second counts with presence flags, five
 * single child objects and four ordered child lists. Every mutator routes its change through
 * notifyPropertyChangeListeners, which does nothing until a listener has been registered. List
 * events pass null as the old value and the live list as the new value, so they fire on every
 * call. Scalar events carry old and new values, so they can be skipped when nothing changed.
 */
package com.sydalia.javaperf.archive.impexp.objects;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

public class Sample implements java.io.Serializable {
    private java.lang.String _file;

    private java.lang.String _timestamp;

    private java.lang.String _datestamp;

    /**
     * A primitive long cannot be null, so _has_intervalsecs records whether a value was ever set.
     * It starts false, and the field itself starts at 0.
     */
    private long _intervalsecs;

    private boolean _has_intervalsecs;

    /**
     * Paired with _has_availsecs in the same way as _intervalsecs and its flag. Read the flag
     * before trusting the value.
     */
    private long _availsecs;

    private boolean _has_availsecs;

    private java.lang.String _jvmname;

    private java.lang.String _hostname;

    private java.lang.String _vendor;

    /**
     * The four lists start empty and are never reassigned in this class. Bulk setters clear and
     * refill the same instance, so a listener that kept the list from an earlier event still sees
     * current contents.
     */
    private java.util.List _invocationList = new ArrayList();

    private java.util.List _activeInvocationList = new ArrayList();

    private java.util.List _traceList = new ArrayList();

    private Memory _memory;

    private AppServerMetrics _appServerMetrics;

    private Platform _platform;

    private Leaks _leaks;

    private Businessviews _businessviews;

    private java.util.List _jvmStatusEventList = new ArrayList();

    /**
     * Stays null until addPropertyChangeListener first runs. Until then, every notification is a
     * no-op.
     */
    private PropertyChangeSupport propertyChangeSupport;

    public Sample() {
        super();
    }

    /**
     * Appends at the end. The event passes null as the old value, so PropertyChangeSupport fires
     * it even though the new value is the same list object each time.
     */
    public void addActiveInvocation(final ActiveInvocation vActiveInvocation) throws IndexOutOfBoundsException {
        this._activeInvocationList.add(vActiveInvocation);
        notifyPropertyChangeListeners("activeInvocationList", null,
                _activeInvocationList);
    }

    /**
     * Valid indexes run from 0 to size inclusive. For example, with 3 elements index 3 appends,
     * while index 4 makes ArrayList throw IndexOutOfBoundsException before any event fires.
     */
    public void addActiveInvocation(final int index, final ActiveInvocation vActiveInvocation)
            throws IndexOutOfBoundsException {
        this._activeInvocationList.add(index, vActiveInvocation);
        notifyPropertyChangeListeners("activeInvocationList", null,
                _activeInvocationList);
    }

    public void addInvocation(final Invocation vInvocation) throws IndexOutOfBoundsException {
        this._invocationList.add(vInvocation);
        notifyPropertyChangeListeners("invocationList", null,
            _invocationList);
    }

    public void addInvocation(final int index, final Invocation vInvocation)
            throws IndexOutOfBoundsException {
        this._invocationList.add(index, vInvocation);
        notifyPropertyChangeListeners("invocationList", null,
            _invocationList);
    }

    public void addJvmStatusEvent(final JvmStatusEvent vJvmStatusEvent) throws IndexOutOfBoundsException {
        this._jvmStatusEventList.add(vJvmStatusEvent);
        notifyPropertyChangeListeners("jvmStatusEventList", null,
                _jvmStatusEventList);
    }

    public void addJvmStatusEvent(final int index, final JvmStatusEvent vJvmStatusEvent)
            throws IndexOutOfBoundsException {
        this._jvmStatusEventList.add(index, vJvmStatusEvent);
        notifyPropertyChangeListeners("jvmStatusEventList", null,
                _jvmStatusEventList);
    }

    /**
     * Creates the support object lazily with this bean as the event source. Later calls reuse the
     * same instance.
     */
    public void addPropertyChangeListener(final PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    public void addTrace(final Trace vTrace) throws IndexOutOfBoundsException {
        this._traceList.add(vTrace);
        notifyPropertyChangeListeners("traceList", null,
            _traceList);
    }

    public void addTrace(final int index, final Trace vTrace) throws IndexOutOfBoundsException {
        this._traceList.add(index, vTrace);
        notifyPropertyChangeListeners("traceList", null,
            _traceList);
    }

    /**
     * Only clears the presence flag. _availsecs keeps its last value, so getAvailsecs still
     * returns it; the event reports that value going to null.
     */
    public void deleteAvailsecs() {
        this._has_availsecs = false;
        notifyPropertyChangeListeners("availsecs", new Long(_availsecs), null);
    }

    /**
     * Same as deleteAvailsecs: the flag drops but _intervalsecs is not reset.
     */
    public void deleteIntervalsecs() {
        this._has_intervalsecs = false;
        notifyPropertyChangeListeners("intervalsecs", new Long(_intervalsecs), null);
    }

    /**
     * Wraps an iterator over the live list, not a copy. Changing the list while walking the
     * enumeration makes the ArrayList iterator fail with ConcurrentModificationException.
     */
    public java.util.Enumeration enumerateActiveInvocation() {
        return Collections.enumeration(_activeInvocationList);
    }

    public java.util.Enumeration enumerateInvocation() {
        return Collections.enumeration(_invocationList);
    }

    public java.util.Enumeration enumerateJvmStatusEvent() {
        return Collections.enumeration(_jvmStatusEventList);
    }

    public java.util.Enumeration enumerateTrace() {
        return Collections.enumeration(_traceList);
    }

    public ActiveInvocation getActiveInvocation(final int index) throws IndexOutOfBoundsException {
        // Checked here so the message names the method and the valid range. On an empty list,
        // index 0 reports the range as "[0..-1]".
        if ((index < 0) || (index >= _activeInvocationList.size())) {
            throw new IndexOutOfBoundsException(
                "getActiveInvocation: Index value '" + index + "' not in range [0.."
                    + (_activeInvocationList.size() - 1) + "]");
        }

            return (ActiveInvocation) _activeInvocationList.get(index);
    }

    public ActiveInvocation[] getActiveInvocation() {
        // The zero-length array only supplies the element type. toArray allocates a new array of
        // the right size, so writing into the result does not change the list.
        final ActiveInvocation[] array = new ActiveInvocation[0];
        return (ActiveInvocation[]) this._activeInvocationList.toArray(array);
    }

    public int getActiveInvocationCount() {
        return this._activeInvocationList.size();
    }

    public AppServerMetrics getAppServerMetrics() {
        return this._appServerMetrics;
    }

    /**
     * Returns 0 before any set and keeps returning the old value after deleteAvailsecs.
     * hasAvailsecs tells which case applies.
     */
    public long getAvailsecs() {
        return this._availsecs;
    }

    public Businessviews getBusinessviews() {
        return this._businessviews;
    }

    public java.lang.String getDatestamp() {
        return this._datestamp;
    }

    public java.lang.String getFile() {
        return this._file;
    }

    public java.lang.String getHostname() {
        return this._hostname;
    }

    public long getIntervalsecs() {
        return this._intervalsecs;
    }

    public Invocation getInvocation(final int index) throws IndexOutOfBoundsException {
        if ((index < 0) || (index >= _invocationList.size())) {
            throw new IndexOutOfBoundsException(
                "getInvocation: Index value '" + index + "' not in range [0.."
                    + (_invocationList.size() - 1) + "]");
        }

            return (Invocation) _invocationList.get(index);
    }

    public Invocation[] getInvocation() {
        final Invocation[] array = new Invocation[0];
        return (Invocation[]) this._invocationList.toArray(array);
    }

    public int getInvocationCount() {
        return this._invocationList.size();
    }

    public JvmStatusEvent getJvmStatusEvent(final int index) throws IndexOutOfBoundsException {
        if ((index < 0) || (index >= _jvmStatusEventList.size())) {
            throw new IndexOutOfBoundsException("getJvmStatusEvent: Index value '" + index + "' not in range [0.."
                + (_jvmStatusEventList.size() - 1) + "]");
        }

        return (JvmStatusEvent) _jvmStatusEventList.get(index);
    }

    public JvmStatusEvent[] getJvmStatusEvent() {
        final JvmStatusEvent[] array = new JvmStatusEvent[0];
        return (JvmStatusEvent[]) this._jvmStatusEventList.toArray(array);
    }

    public int getJvmStatusEventCount() {
        return this._jvmStatusEventList.size();
    }

    public java.lang.String getJvmname() {
        return this._jvmname;
    }

    public Leaks getLeaks() {
        return this._leaks;
    }

    public Memory getMemory() {
        return this._memory;
    }

    public Platform getPlatform() {
        return this._platform;
    }

    public java.lang.String getTimestamp() {
        return this._timestamp;
    }

    public Trace getTrace(final int index) throws IndexOutOfBoundsException {
        if ((index < 0) || (index >= _traceList.size())) {
            throw new IndexOutOfBoundsException(
                "getTrace: Index value '" + index + "' not in range [0.."
                    + (_traceList.size() - 1) + "]");
        }

            return (Trace) _traceList.get(index);
    }

    public Trace[] getTrace() {
        final Trace[] array = new Trace[0];
        return (Trace[]) this._traceList.toArray(array);
    }

    public int getTraceCount() {
        return this._traceList.size();
    }

    public java.lang.String getVendor() {
        return this._vendor;
    }

    public boolean hasAvailsecs() {
        return this._has_availsecs;
    }

    public boolean hasIntervalsecs() {
        return this._has_intervalsecs;
    }

    /**
     * Turns only Castor's ValidationException into false. Any other exception thrown by validate
     * still propagates to the caller.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (final org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Supports remove through the iterator, but such removals go straight to the list and fire no
     * property change event.
     */
    public java.util.Iterator iterateActiveInvocation() {
        return this._activeInvocationList.iterator();
    }

    public java.util.Iterator iterateInvocation() {
        return this._invocationList.iterator();
    }

    public java.util.Iterator iterateJvmStatusEvent() {
        return this._jvmStatusEventList.iterator();
    }

    public java.util.Iterator iterateTrace() {
        return this._traceList.iterator();
    }

    /**
     * Hands this object to Castor's static Marshaller, which writes it to the writer as XML.
     * Castor's exceptions reach the caller unchanged.
     */
    public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }

    /**
     * Same as the Writer form, but streams SAX events to the handler instead of writing text.
     */
    public void marshal(final org.xml.sax.ContentHandler handler) throws java.io.IOException,
            org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * All change events pass through here. PropertyChangeSupport skips firing when old and new are
     * equal and non-null. For example, setting the hostname to an equal string sends nothing,
     * while list events, with a null old value, always fire.
     */
    protected void notifyPropertyChangeListeners(final String fieldName, final Object oldValue, final Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Fires the event whether or not the element was found. The return value is the only sign that
     * the list actually changed.
     */
    public boolean removeActiveInvocation(final ActiveInvocation vActiveInvocation) {
        final boolean removed = _activeInvocationList.remove(vActiveInvocation);
        notifyPropertyChangeListeners("activeInvocationList", null,
            _activeInvocationList);
        return removed;
    }

    /**
     * A bad index makes ArrayList throw before the event is sent, so listeners hear only about
     * removals that happened.
     */
    public ActiveInvocation removeActiveInvocationAt(final int index) {
        final Object obj = this._activeInvocationList.remove(index);
        notifyPropertyChangeListeners("activeInvocationList", null,
            _activeInvocationList);
        return (ActiveInvocation) obj;
    }

    /**
     * Fires even when the list was already empty.
     */
    public void removeAllActiveInvocation() {
        this._activeInvocationList.clear();
        notifyPropertyChangeListeners("activeInvocationList", null,
            _activeInvocationList);
    }

    public void removeAllInvocation() {
        this._invocationList.clear();
        notifyPropertyChangeListeners("invocationList", null,
            _invocationList);
    }

    public void removeAllJvmStatusEvent() {
        this._jvmStatusEventList.clear();
        notifyPropertyChangeListeners("jvmStatusEventList", null,
            _jvmStatusEventList);
    }

    public void removeAllTrace() {
        this._traceList.clear();
        notifyPropertyChangeListeners("traceList", null,
            _traceList);
    }

    /**
     * As with removeActiveInvocation, the event fires even when nothing was removed.
     */
    public boolean removeInvocation(final Invocation vInvocation) {
        final boolean removed = _invocationList.remove(vInvocation);
        notifyPropertyChangeListeners("invocationList", null, _invocationList);
        return removed;
    }

    /**
     * The index is checked by ArrayList itself, not by the explicit range check used in
     * getInvocation.
     */
    public Invocation removeInvocationAt(final int index) {
        final Object obj = this._invocationList.remove(index);
        notifyPropertyChangeListeners("invocationList", null, _invocationList);
        return (Invocation) obj;
    }

    public boolean removeJvmStatusEvent(final JvmStatusEvent vJvmStatusEvent) {
        final boolean removed = _jvmStatusEventList.remove(vJvmStatusEvent);
        notifyPropertyChangeListeners("jvmStatusEventList", null, _jvmStatusEventList);
        return removed;
    }

    public JvmStatusEvent removeJvmStatusEventAt(final int index) {
        final Object obj = this._jvmStatusEventList.remove(index);
        notifyPropertyChangeListeners("jvmStatusEventList", null, _jvmStatusEventList);
        return (JvmStatusEvent) obj;
    }

    /**
     * Returns false only when no listener was ever added. Otherwise it returns true, even if pcl
     * was not registered.
     */
    public boolean removePropertyChangeListener(final PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public boolean removeTrace(final Trace vTrace) {
        final boolean removed = _traceList.remove(vTrace);
        notifyPropertyChangeListeners("traceList", null, _traceList);
        return removed;
    }

    public Trace removeTraceAt(final int index) {
        final Object obj = this._traceList.remove(index);
        notifyPropertyChangeListeners("traceList", null, _traceList);
        return (Trace) obj;
    }

    public void setActiveInvocation(final int index, final ActiveInvocation vActiveInvocation)
            throws IndexOutOfBoundsException {
        // Unlike the insert form of addActiveInvocation, index size is rejected here. set replaces
        // an existing slot and cannot append.
        if ((index < 0) || (index >= _activeInvocationList.size())) {
            throw new IndexOutOfBoundsException(
                "setActiveInvocation: Index value '" + index + "' not in range [0.."
                    + (_activeInvocationList.size() - 1) + "]");
        }

        this._activeInvocationList.set(index, vActiveInvocation);
        notifyPropertyChangeListeners("activeInvocationList", null,
                _activeInvocationList);
    }

    /**
     * Replaces the whole contents and fires one event, not one per element. Null elements are
     * copied as they are. A null array throws NullPointerException only after clear has run, so
     * the list is left empty.
     */
    public void setActiveInvocation(final ActiveInvocation[] vActiveInvocationArray) {
        // -- copy array
        _activeInvocationList.clear();

        for (int i = 0; i < vActiveInvocationArray.length; i++) {
                this._activeInvocationList.add(vActiveInvocationArray[i]);
        }
        notifyPropertyChangeListeners("activeInvocationList", null,
            _activeInvocationList);
    }

    /**
     * Captures the old reference before assigning, so listeners get both values. Passing the same
     * object again fires nothing, because the two values are equal.
     */
    public void setAppServerMetrics(final AppServerMetrics appServerMetrics) {
        final Object oldAppServerMetrics = this._appServerMetrics;
        this._appServerMetrics = appServerMetrics;
        notifyPropertyChangeListeners("appServerMetrics", oldAppServerMetrics, _appServerMetrics);
    }

    /**
     * The old value is boxed from the raw field, so the first call reports 0 as the old value even
     * though none was set. Setting 60 over 60 sends no event, because the Long values are equal,
     * but the presence flag still becomes true.
     */
    public void setAvailsecs(final long availsecs) {
        final Object oldAvailsecs = new Long(this._availsecs);
        this._availsecs = availsecs;
        this._has_availsecs = true;
        notifyPropertyChangeListeners("availsecs", oldAvailsecs, new Long(_availsecs));
    }

    public void setBusinessviews(final Businessviews businessviews) {
        final Object oldBusinessviews = this._businessviews;
        this._businessviews = businessviews;
        notifyPropertyChangeListeners("businessviews", oldBusinessviews, _businessviews);
    }

    public void setDatestamp(final java.lang.String datestamp) {
        final Object oldDatestamp = this._datestamp;
        this._datestamp = datestamp;
        notifyPropertyChangeListeners("datestamp", oldDatestamp, _datestamp);
    }

    /**
     * The old and new strings go to listeners. Setting null over null sends an event, because
     * firePropertyChange only skips equal non-null pairs.
     */
    public void setFile(final java.lang.String file) {
        final Object oldFile = this._file;
        this._file = file;
        notifyPropertyChangeListeners("file", oldFile, _file);
    }

    public void setHostname(final java.lang.String hostname) {
        final Object oldHostname = this._hostname;
        this._hostname = hostname;
        notifyPropertyChangeListeners("hostname", oldHostname, _hostname);
    }

    /**
     * Works like setAvailsecs: the flag becomes true on every call, and an unchanged value
     * suppresses the event.
     */
    public void setIntervalsecs(final long intervalsecs) {
        final Object oldIntervalsecs = new Long(this._intervalsecs);
        this._intervalsecs = intervalsecs;
        this._has_intervalsecs = true;
        notifyPropertyChangeListeners("intervalsecs", oldIntervalsecs, new Long(_intervalsecs));
    }

    public void setInvocation(final int index, final Invocation vInvocation)
            throws IndexOutOfBoundsException {
        if ((index < 0) || (index >= _invocationList.size())) {
            throw new IndexOutOfBoundsException(
                "setInvocation: Index value '" + index + "' not in range [0.."
                    + (_invocationList.size() - 1) + "]");
        }

        this._invocationList.set(index, vInvocation);
        notifyPropertyChangeListeners("invocationList", null, _invocationList);
    }

    /**
     * Clears first and then copies element by element, so the list never shares storage with the
     * caller's array.
     */
    public void setInvocation(final Invocation[] vInvocationArray) {
        // -- copy array
        _invocationList.clear();

        for (int i = 0; i < vInvocationArray.length; i++) {
                this._invocationList.add(vInvocationArray[i]);
        }
        notifyPropertyChangeListeners("invocationList", null, _invocationList);
    }

    /**
     * Accepts only existing slots, 0 to size-1. An empty list rejects every index and reports the
     * range as "[0..-1]".
     */
    public void setJvmStatusEvent(final int index, final JvmStatusEvent vJvmStatusEvent)
            throws IndexOutOfBoundsException {
        if ((index < 0) || (index >= _jvmStatusEventList.size())) {
            throw new IndexOutOfBoundsException(
                "setJvmStatusEvent: Index value '" + index + "' not in range [0.."
                    + (_jvmStatusEventList.size() - 1) + "]");
        }

        this._jvmStatusEventList.set(index, vJvmStatusEvent);
        notifyPropertyChangeListeners("jvmStatusEventList", null, _jvmStatusEventList);
    }

    /**
     * Follows setInvocation's array form: clear, copy each element, then fire a single event.
     */
    public void setJvmStatusEvent(final JvmStatusEvent[] vJvmStatusEventArray) {
        // -- copy array
        _jvmStatusEventList.clear();

        for (int i = 0; i < vJvmStatusEventArray.length; i++) {
                this._jvmStatusEventList.add(vJvmStatusEventArray[i]);
        }
        notifyPropertyChangeListeners("jvmStatusEventList", null, _jvmStatusEventList);
    }

    public void setJvmname(final java.lang.String jvmname) {
        final Object oldJvmname = this._jvmname;
        this._jvmname = jvmname;
        notifyPropertyChangeListeners("jvmname", oldJvmname, _jvmname);
    }

    public void setLeaks(final Leaks leaks) {
        final Object oldLeaks = this._leaks;
        this._leaks = leaks;
        notifyPropertyChangeListeners("leaks", oldLeaks, _leaks);
    }

    public void setMemory(final Memory memory) {
        final Object oldMemory = this._memory;
        this._memory = memory;
        notifyPropertyChangeListeners("memory", oldMemory, _memory);
    }

    public void setPlatform(final Platform platform) {
        final Object oldPlatform = this._platform;
        this._platform = platform;
        notifyPropertyChangeListeners("platform", oldPlatform, _platform);
    }

    public void setTimestamp(final java.lang.String timestamp) {
        final Object oldTimestamp = this._timestamp;
        this._timestamp = timestamp;
        notifyPropertyChangeListeners("timestamp", oldTimestamp, _timestamp);
    }

    /**
     * Index checking matches setInvocation. A rejected index leaves the list unchanged and fires
     * no event.
     */
    public void setTrace(final int index, final Trace vTrace) throws IndexOutOfBoundsException {
        if ((index < 0) || (index >= _traceList.size())) {
            throw new IndexOutOfBoundsException(
                "setTrace: Index value '" + index + "' not in range [0.." + (_traceList.size() - 1)
                    + "]");
        }

        this._traceList.set(index, vTrace);
        notifyPropertyChangeListeners("traceList", null, _traceList);
    }

    /**
     * Replaces the traces wholesale. Listeners that hold the list from earlier events see the new
     * contents, because the list instance stays the same.
     */
    public void setTrace(final Trace[] vTraceArray) {
        // -- copy array
        _traceList.clear();

        for (int i = 0; i < vTraceArray.length; i++) {
                this._traceList.add(vTraceArray[i]);
        }
        notifyPropertyChangeListeners("traceList", null, _traceList);
    }

    public void setVendor(final java.lang.String vendor) {
        final Object oldVendor = this._vendor;
        this._vendor = vendor;
        notifyPropertyChangeListeners("vendor", oldVendor, _vendor);
    }

    /**
     * A static factory: Castor builds a new Sample from the XML, and the cast narrows its Object
     * result. No listeners carry over to the returned instance.
     */
    public static Sample unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        return (Sample) Unmarshaller.unmarshal(Sample.class, reader);
    }

    /**
     * Builds a fresh Castor Validator on each call and checks this object. Failures surface as
     * ValidationException, which isValid turns into false.
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }
}
