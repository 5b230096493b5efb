/*
 * Holds the exceptionseeker settings for Castor XML binding and reports each change to registered
 * java.beans listeners. Every setter stores the new value, marks the matching presence flag where
 * there is one, then fires a PropertyChangeEvent carrying the old and new values. Each delete
 * method clears a presence flag and fires an event whose new value is null. Listener support is
 * created by the first addPropertyChangeListener call, so notifications before that are dropped.
 * unmarshal resolves this class by name once and caches it, and isValid turns validate into a
 * boolean.
 */
package com.sydalia.javaperf.instrument.conf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;
import org.xml.sax.ContentHandler;

/**
 * Castor-bound exceptionseeker settings: five boolean flags, each paired with a _has_ flag that records
 * whether it was explicitly set, plus three optional filter objects.
 */
public class ExceptionseekerConfig implements Serializable {

    /**
     * The field initializer sets "CONFIGURATION", and the constructor sets it again through
     * setClientType.
     */
    private String _clientType = "CONFIGURATION";


    private boolean _exceptionseekerEnabled;

    /**
     * Each getX and isX pair below returns the same underlying field, so the two forms are
     * interchangeable.
     */
    private boolean _has_exceptionseekerEnabled;

    private boolean _exceptionseekerTrackCollections;

    private boolean _has_exceptionseekerTrackCollections;

    private boolean _exceptionseekerTrackArrays;

    private boolean _has_exceptionseekerTrackArrays;

    private boolean _exceptionseekerTrackStringbuffers;

    private boolean _has_exceptionseekerTrackStringbuffers;

    private boolean _exceptionseekerTrackObjects;

    private boolean _has_exceptionseekerTrackObjects;

    private GlobalExceptionseekerFilter _globalExceptionseekerFilter;

    private ContainerExceptionseekerFilter _containerExceptionseekerFilter;

    private ApplicationExceptionseekerFilter _applicationExceptionseekerFilter;


    /**
     * Null until the first addPropertyChangeListener call; notifyPropertyChangeListeners and
     * removePropertyChangeListener both check for null before use.
     */
    private PropertyChangeSupport propertyChangeSupport;


    public ExceptionseekerConfig() {
        // No listener can be registered yet, so this call changes the field but fires no event.
        setClientType("CONFIGURATION");

    }


    /**
     * This is the only place propertyChangeSupport is created; PropertyChangeSupport ignores a
     * null listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null)
            propertyChangeSupport = new PropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }


    /**
     * The stored flag keeps its value. Example: after setExceptionseekerEnabled(true) and then
     * this call, listeners see true -> null, hasExceptionseekerEnabled() returns false, and
     * getExceptionseekerEnabled() still returns true.
     */
    public void deleteExceptionseekerEnabled() {
        this._has_exceptionseekerEnabled = false;
        notifyPropertyChangeListeners("exceptionseekerEnabled", _exceptionseekerEnabled ? Boolean.TRUE : Boolean.FALSE, null);
    }


    public void deleteExceptionseekerTrackArrays() {
        this._has_exceptionseekerTrackArrays = false;
        notifyPropertyChangeListeners("exceptionseekerTrackArrays", _exceptionseekerTrackArrays ? Boolean.TRUE : Boolean.FALSE,
                null);
    }


    public void deleteExceptionseekerTrackCollections() {
        this._has_exceptionseekerTrackCollections = false;
        notifyPropertyChangeListeners("exceptionseekerTrackCollections",
                _exceptionseekerTrackCollections ? Boolean.TRUE : Boolean.FALSE, null);
    }


    public void deleteExceptionseekerTrackObjects() {
        this._has_exceptionseekerTrackObjects = false;
        notifyPropertyChangeListeners("exceptionseekerTrackObjects", _exceptionseekerTrackObjects ? Boolean.TRUE : Boolean.FALSE,
                null);
    }


    /**
     * Follows the same pattern as the other delete methods: the presence flag clears, the stored
     * value stays, and listeners see old -> null.
     */
    public void deleteExceptionseekerTrackStringbuffers() {
        this._has_exceptionseekerTrackStringbuffers = false;
        notifyPropertyChangeListeners("exceptionseekerTrackStringbuffers",
                _exceptionseekerTrackStringbuffers ? Boolean.TRUE : Boolean.FALSE, null);
    }


    public ApplicationExceptionseekerFilter getApplicationExceptionseekerFilter() {
        return this._applicationExceptionseekerFilter;
    }


    public String getClientType() {
        return this._clientType;
    }


    public ContainerExceptionseekerFilter getContainerExceptionseekerFilter() {
        return this._containerExceptionseekerFilter;
    }


    public GlobalExceptionseekerFilter getGlobalExceptionseekerFilter() {
        return this._globalExceptionseekerFilter;
    }

    /**
     * Returns the stored value even when hasExceptionseekerEnabled() is false, which gives false unless
     * a setter ran.
     */
    public boolean getExceptionseekerEnabled() {
        return this._exceptionseekerEnabled;

    }


    public boolean getExceptionseekerTrackArrays() {
        return this._exceptionseekerTrackArrays;

    }


    public boolean getExceptionseekerTrackCollections() {
        return this._exceptionseekerTrackCollections;

    }


    public boolean getExceptionseekerTrackObjects() {
        return this._exceptionseekerTrackObjects;

    }


    public boolean getExceptionseekerTrackStringbuffers() {
        return this._exceptionseekerTrackStringbuffers;

    }


    public boolean hasExceptionseekerEnabled() {
        return this._has_exceptionseekerEnabled;
    }


    public boolean hasExceptionseekerTrackArrays() {
        return this._has_exceptionseekerTrackArrays;
    }


    public boolean hasExceptionseekerTrackCollections() {
        return this._has_exceptionseekerTrackCollections;
    }


    public boolean hasExceptionseekerTrackObjects() {
        return this._has_exceptionseekerTrackObjects;
    }


    public boolean hasExceptionseekerTrackStringbuffers() {
        return this._has_exceptionseekerTrackStringbuffers;
    }


    public boolean isExceptionseekerEnabled() {
        return this._exceptionseekerEnabled;

    }

    public boolean isExceptionseekerTrackArrays() {
        return this._exceptionseekerTrackArrays;

    }

    public boolean isExceptionseekerTrackCollections() {
        return this._exceptionseekerTrackCollections;

    }

    public boolean isExceptionseekerTrackObjects() {
        return this._exceptionseekerTrackObjects;

    }

    public boolean isExceptionseekerTrackStringbuffers() {
        return this._exceptionseekerTrackStringbuffers;

    }


    /**
     * Turns the ValidationException from validate into false; any other exception still
     * propagates.
     */
    public boolean isValid() {
        try {
            validate();
        } catch (ValidationException vex) {
            return false;
        }
        return true;
    }


    public void marshal(Writer out) throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }


    /**
     * Sends the object as SAX events to the given handler instead of writing text to a Writer.
     */
    public void marshal(ContentHandler handler) throws IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }


    /**
     * Returns without notice when no listener was ever added. PropertyChangeSupport fires nothing
     * when old and new are equal and non-null, so setting a flag to its current value reaches no
     * listener.
     */
    protected void notifyPropertyChangeListeners(String fieldName, Object oldValue, Object newValue) {

        if (propertyChangeSupport == null)
            return;

        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }


    /**
     * Returns false only when no listener was ever added. Otherwise it returns true even if pcl
     * was never registered, since PropertyChangeSupport ignores unknown listeners.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null)
            return false;
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }


    /**
     * Reads the previous filter before overwriting it so listeners receive both references.
     * Filters have no presence flag, so null is the only way to mark one as absent.
     */
    public void setApplicationExceptionseekerFilter(ApplicationExceptionseekerFilter applicationExceptionseekerFilter) {
        Object oldApplicationExceptionseekerFilter = this._applicationExceptionseekerFilter;
        this._applicationExceptionseekerFilter = applicationExceptionseekerFilter;
        notifyPropertyChangeListeners("applicationExceptionseekerFilter", oldApplicationExceptionseekerFilter,
                this._applicationExceptionseekerFilter);
    }


    public void setClientType(String clientType) {
        Object oldClientType = this._clientType;
        this._clientType = clientType;
        notifyPropertyChangeListeners("clientType", oldClientType, this._clientType);
    }


    public void setContainerExceptionseekerFilter(ContainerExceptionseekerFilter containerExceptionseekerFilter) {
        Object oldContainerExceptionseekerFilter = this._containerExceptionseekerFilter;
        this._containerExceptionseekerFilter = containerExceptionseekerFilter;
        notifyPropertyChangeListeners("containerExceptionseekerFilter", oldContainerExceptionseekerFilter,
                this._containerExceptionseekerFilter);
    }


    public void setGlobalExceptionseekerFilter(GlobalExceptionseekerFilter globalExceptionseekerFilter) {
        Object oldGlobalExceptionseekerFilter = this._globalExceptionseekerFilter;
        this._globalExceptionseekerFilter = globalExceptionseekerFilter;
        notifyPropertyChangeListeners("globalExceptionseekerFilter", oldGlobalExceptionseekerFilter, this._globalExceptionseekerFilter);
    }


    /**
     * Boxes the old value before the assignment; with the steps swapped, old and new would be the
     * same Boolean and the event would be suppressed. Example: with false stored, a call with true
     * gives listeners false -> true and sets the presence flag. A second call with true sets
     * presence again but fires nothing.
     */
    public void setExceptionseekerEnabled(boolean exceptionseekerEnabled) {
        Object oldExceptionseekerEnabled = _exceptionseekerEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._exceptionseekerEnabled = exceptionseekerEnabled;
        this._has_exceptionseekerEnabled = true;
        notifyPropertyChangeListeners("exceptionseekerEnabled", oldExceptionseekerEnabled, _exceptionseekerEnabled ? Boolean.TRUE : Boolean.FALSE);
    }


    public void setExceptionseekerTrackArrays(boolean exceptionseekerTrackArrays) {
        Object oldExceptionseekerTrackArrays = _exceptionseekerTrackArrays ? Boolean.TRUE : Boolean.FALSE;
        this._exceptionseekerTrackArrays = exceptionseekerTrackArrays;
        this._has_exceptionseekerTrackArrays = true;
        notifyPropertyChangeListeners("exceptionseekerTrackArrays", oldExceptionseekerTrackArrays,
                _exceptionseekerTrackArrays ? Boolean.TRUE : Boolean.FALSE);
    }


    public void setExceptionseekerTrackCollections(boolean exceptionseekerTrackCollections) {
        Object oldExceptionseekerTrackCollections = _exceptionseekerTrackCollections ? Boolean.TRUE : Boolean.FALSE;
        this._exceptionseekerTrackCollections = exceptionseekerTrackCollections;
        this._has_exceptionseekerTrackCollections = true;
        notifyPropertyChangeListeners("exceptionseekerTrackCollections", oldExceptionseekerTrackCollections,
                _exceptionseekerTrackCollections ? Boolean.TRUE : Boolean.FALSE);
    }


    public void setExceptionseekerTrackObjects(boolean exceptionseekerTrackObjects) {
        Object oldExceptionseekerTrackObjects = _exceptionseekerTrackObjects ? Boolean.TRUE : Boolean.FALSE;
        this._exceptionseekerTrackObjects = exceptionseekerTrackObjects;
        this._has_exceptionseekerTrackObjects = true;
        notifyPropertyChangeListeners("exceptionseekerTrackObjects", oldExceptionseekerTrackObjects,
                _exceptionseekerTrackObjects ? Boolean.TRUE : Boolean.FALSE);
    }


    public void setExceptionseekerTrackStringbuffers(boolean exceptionseekerTrackStringbuffers) {
        Object oldExceptionseekerTrackStringbuffers = _exceptionseekerTrackStringbuffers ? Boolean.TRUE : Boolean.FALSE;
        this._exceptionseekerTrackStringbuffers = exceptionseekerTrackStringbuffers;
        this._has_exceptionseekerTrackStringbuffers = true;
        notifyPropertyChangeListeners("exceptionseekerTrackStringbuffers", oldExceptionseekerTrackStringbuffers,
                _exceptionseekerTrackStringbuffers ? Boolean.TRUE : Boolean.FALSE);
    }


    /**
     * The first call resolves this class by name and caches it in exceptionseekerConfigClass;
     * later calls reuse the cached Class.
     */
    public static ExceptionseekerConfig unmarshal(Reader reader) throws MarshalException, ValidationException {
        return (ExceptionseekerConfig) Unmarshaller.unmarshal((exceptionseekerConfigClass == null ? (exceptionseekerConfigClass = loadClass("com.sydalia.javaperf.instrument.conf.ExceptionseekerConfig")) : exceptionseekerConfigClass), reader);
    }


    public void validate() throws ValidationException {
        Validator validator = new Validator();
        validator.validate(this);
    }

    /**
     * Stays null until the first unmarshal call fills it.
     */
    static Class exceptionseekerConfigClass;


    // Looks up a class by name, turning a missing class into a NoClassDefFoundError
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // initCause keeps the ClassNotFoundException as the cause; the cast is needed because
            // initCause is declared to return Throwable.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
