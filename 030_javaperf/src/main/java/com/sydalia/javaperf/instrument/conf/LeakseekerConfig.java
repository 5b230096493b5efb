/*
 * Holds the leak-seeker configuration as a bean that Castor can read from and write to XML: five
 * boolean switches, three filter objects and a client-type string. Each boolean has a companion
 * `_has_` flag recording whether it was explicitly set, so an unset switch can be told apart from
 * one set to false. Every setter and delete method reports the change through a
 * `PropertyChangeSupport`, which is only created when the first listener is added. Validation
 * delegates to Castor's `Validator`, and `isValid` reduces its outcome to a boolean.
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

public class LeakseekerConfig implements Serializable {

    /**
     * Starts as "CONFIGURATION", and the constructor assigns the same value again, so a fresh
     * instance always carries it until `setClientType` changes it.
     */
    private String _clientType = "CONFIGURATION";


    private boolean _leakseekerEnabled;

    /**
     * Each `_has_` flag starts false, becomes true in the matching setter and false again in the
     * matching delete method; the value field beside it is never reset.
     */
    private boolean _has_leakseekerEnabled;

    private boolean _leakseekerTrackCollections;

    private boolean _has_leakseekerTrackCollections;

    private boolean _leakseekerTrackArrays;

    private boolean _has_leakseekerTrackArrays;

    private boolean _leakseekerTrackStringbuffers;

    private boolean _has_leakseekerTrackStringbuffers;

    private boolean _leakseekerTrackObjects;

    private boolean _has_leakseekerTrackObjects;

    /**
     * The three filter fields have no default and stay null until their setters run.
     */
    private GlobalLeakseekerFilter _globalLeakseekerFilter;

    private ContainerLeakseekerFilter _containerLeakseekerFilter;

    private ApplicationLeakseekerFilter _applicationLeakseekerFilter;


    /**
     * Null until `addPropertyChangeListener` first runs; `notifyPropertyChangeListeners` and
     * `removePropertyChangeListener` both check for that case.
     */
    private PropertyChangeSupport propertyChangeSupport;


    /**
     * No listener can be registered yet at this point, so the setter's notification returns early
     * and this call only reassigns the value.
     */
    public LeakseekerConfig() {
        setClientType("CONFIGURATION");

    }


    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null)
            propertyChangeSupport = new PropertyChangeSupport(this);
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }


    /**
     * Clears the flag but keeps the stored value, so `getLeakseekerEnabled` still returns the last
     * value set. The event carries that value as old and null as new; `PropertyChangeSupport`
     * fires whenever either side is null, so listeners are always told.
     */
    public void deleteLeakseekerEnabled() {
        this._has_leakseekerEnabled = false;
        notifyPropertyChangeListeners("leakseekerEnabled", _leakseekerEnabled ? Boolean.TRUE : Boolean.FALSE, null);
    }


    public void deleteLeakseekerTrackArrays() {
        this._has_leakseekerTrackArrays = false;
        notifyPropertyChangeListeners("leakseekerTrackArrays", _leakseekerTrackArrays ? Boolean.TRUE : Boolean.FALSE,
                null);
    }


    public void deleteLeakseekerTrackCollections() {
        this._has_leakseekerTrackCollections = false;
        notifyPropertyChangeListeners("leakseekerTrackCollections",
                _leakseekerTrackCollections ? Boolean.TRUE : Boolean.FALSE, null);
    }


    public void deleteLeakseekerTrackObjects() {
        this._has_leakseekerTrackObjects = false;
        notifyPropertyChangeListeners("leakseekerTrackObjects", _leakseekerTrackObjects ? Boolean.TRUE : Boolean.FALSE,
                null);
    }


    public void deleteLeakseekerTrackStringbuffers() {
        this._has_leakseekerTrackStringbuffers = false;
        notifyPropertyChangeListeners("leakseekerTrackStringbuffers",
                _leakseekerTrackStringbuffers ? Boolean.TRUE : Boolean.FALSE, null);
    }


    /**
     * Returns null if the filter was never set or was set to null.
     */
    public ApplicationLeakseekerFilter getApplicationLeakseekerFilter() {
        return this._applicationLeakseekerFilter;
    }


    public String getClientType() {
        return this._clientType;
    }


    public ContainerLeakseekerFilter getContainerLeakseekerFilter() {
        return this._containerLeakseekerFilter;
    }


    public GlobalLeakseekerFilter getGlobalLeakseekerFilter() {
        return this._globalLeakseekerFilter;
    }

    /**
     * Returns false both when never set and when set to false; call `hasLeakseekerEnabled` to tell
     * the two apart.
     */
    public boolean getLeakseekerEnabled() {
        return this._leakseekerEnabled;

    }


    public boolean getLeakseekerTrackArrays() {
        return this._leakseekerTrackArrays;

    }


    public boolean getLeakseekerTrackCollections() {
        return this._leakseekerTrackCollections;

    }


    public boolean getLeakseekerTrackObjects() {
        return this._leakseekerTrackObjects;

    }


    public boolean getLeakseekerTrackStringbuffers() {
        return this._leakseekerTrackStringbuffers;

    }


    /**
     * True only between a `setLeakseekerEnabled` call and the next `deleteLeakseekerEnabled` call.
     */
    public boolean hasLeakseekerEnabled() {
        return this._has_leakseekerEnabled;
    }


    public boolean hasLeakseekerTrackArrays() {
        return this._has_leakseekerTrackArrays;
    }


    public boolean hasLeakseekerTrackCollections() {
        return this._has_leakseekerTrackCollections;
    }


    public boolean hasLeakseekerTrackObjects() {
        return this._has_leakseekerTrackObjects;
    }


    public boolean hasLeakseekerTrackStringbuffers() {
        return this._has_leakseekerTrackStringbuffers;
    }


    /**
     * Reads the same field as `getLeakseekerEnabled`; the two accessors are interchangeable.
     */
    public boolean isLeakseekerEnabled() {
        return this._leakseekerEnabled;

    }

    public boolean isLeakseekerTrackArrays() {
        return this._leakseekerTrackArrays;

    }

    public boolean isLeakseekerTrackCollections() {
        return this._leakseekerTrackCollections;

    }

    public boolean isLeakseekerTrackObjects() {
        return this._leakseekerTrackObjects;

    }

    public boolean isLeakseekerTrackStringbuffers() {
        return this._leakseekerTrackStringbuffers;

    }


    /**
     * Turns a `ValidationException` from `validate` into false; other exceptions still propagate.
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
     * Castor writes this object to the writer, and the method declares both `MarshalException` and
     * `ValidationException`.
     */
    public void marshal(Writer out) throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }


    public void marshal(ContentHandler handler) throws IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }


    /**
     * Returns without doing anything while no listener has ever been added, so changes made before
     * then produce no events.
     */
    protected void notifyPropertyChangeListeners(String fieldName, Object oldValue, Object newValue) {

        if (propertyChangeSupport == null)
            return;

        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }


    /**
     * Returns false only when no listener was ever added; otherwise it returns true, even if this
     * listener was not registered.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null)
            return false;
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }


    /**
     * The old and new filter objects are passed as they are. `PropertyChangeSupport` skips the
     * event when both are equal and non-null, so setting the same instance twice notifies only
     * once.
     */
    public void setApplicationLeakseekerFilter(ApplicationLeakseekerFilter applicationLeakseekerFilter) {
        Object oldApplicationLeakseekerFilter = this._applicationLeakseekerFilter;
        this._applicationLeakseekerFilter = applicationLeakseekerFilter;
        notifyPropertyChangeListeners("applicationLeakseekerFilter", oldApplicationLeakseekerFilter,
                this._applicationLeakseekerFilter);
    }


    public void setClientType(String clientType) {
        Object oldClientType = this._clientType;
        this._clientType = clientType;
        notifyPropertyChangeListeners("clientType", oldClientType, this._clientType);
    }


    public void setContainerLeakseekerFilter(ContainerLeakseekerFilter containerLeakseekerFilter) {
        Object oldContainerLeakseekerFilter = this._containerLeakseekerFilter;
        this._containerLeakseekerFilter = containerLeakseekerFilter;
        notifyPropertyChangeListeners("containerLeakseekerFilter", oldContainerLeakseekerFilter,
                this._containerLeakseekerFilter);
    }


    public void setGlobalLeakseekerFilter(GlobalLeakseekerFilter globalLeakseekerFilter) {
        Object oldGlobalLeakseekerFilter = this._globalLeakseekerFilter;
        this._globalLeakseekerFilter = globalLeakseekerFilter;
        notifyPropertyChangeListeners("globalLeakseekerFilter", oldGlobalLeakseekerFilter, this._globalLeakseekerFilter);
    }


    /**
     * Example: with the value already true, calling this with true sets the flag to true, but old
     * and new are both `Boolean.TRUE`, so no event fires. Calling it with false fires old TRUE,
     * new FALSE.
     */
    public void setLeakseekerEnabled(boolean leakseekerEnabled) {
        Object oldLeakseekerEnabled = _leakseekerEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._leakseekerEnabled = leakseekerEnabled;
        this._has_leakseekerEnabled = true;
        notifyPropertyChangeListeners("leakseekerEnabled", oldLeakseekerEnabled, _leakseekerEnabled ? Boolean.TRUE : Boolean.FALSE);
    }


    public void setLeakseekerTrackArrays(boolean leakseekerTrackArrays) {
        Object oldLeakseekerTrackArrays = _leakseekerTrackArrays ? Boolean.TRUE : Boolean.FALSE;
        this._leakseekerTrackArrays = leakseekerTrackArrays;
        this._has_leakseekerTrackArrays = true;
        notifyPropertyChangeListeners("leakseekerTrackArrays", oldLeakseekerTrackArrays,
                _leakseekerTrackArrays ? Boolean.TRUE : Boolean.FALSE);
    }


    public void setLeakseekerTrackCollections(boolean leakseekerTrackCollections) {
        Object oldLeakseekerTrackCollections = _leakseekerTrackCollections ? Boolean.TRUE : Boolean.FALSE;
        this._leakseekerTrackCollections = leakseekerTrackCollections;
        this._has_leakseekerTrackCollections = true;
        notifyPropertyChangeListeners("leakseekerTrackCollections", oldLeakseekerTrackCollections,
                _leakseekerTrackCollections ? Boolean.TRUE : Boolean.FALSE);
    }


    public void setLeakseekerTrackObjects(boolean leakseekerTrackObjects) {
        Object oldLeakseekerTrackObjects = _leakseekerTrackObjects ? Boolean.TRUE : Boolean.FALSE;
        this._leakseekerTrackObjects = leakseekerTrackObjects;
        this._has_leakseekerTrackObjects = true;
        notifyPropertyChangeListeners("leakseekerTrackObjects", oldLeakseekerTrackObjects,
                _leakseekerTrackObjects ? Boolean.TRUE : Boolean.FALSE);
    }


    public void setLeakseekerTrackStringbuffers(boolean leakseekerTrackStringbuffers) {
        Object oldLeakseekerTrackStringbuffers = _leakseekerTrackStringbuffers ? Boolean.TRUE : Boolean.FALSE;
        this._leakseekerTrackStringbuffers = leakseekerTrackStringbuffers;
        this._has_leakseekerTrackStringbuffers = true;
        notifyPropertyChangeListeners("leakseekerTrackStringbuffers", oldLeakseekerTrackStringbuffers,
                _leakseekerTrackStringbuffers ? Boolean.TRUE : Boolean.FALSE);
    }


    /**
     * On the first call, loads this class by name and caches it in `leakseekerConfigClass`; later
     * calls reuse the cached class. Castor returns an `Object`, which is cast back to this type.
     */
    public static LeakseekerConfig unmarshal(Reader reader) throws MarshalException, ValidationException {
        return (LeakseekerConfig) Unmarshaller.unmarshal((leakseekerConfigClass == null ? (leakseekerConfigClass = loadClass("com.sydalia.javaperf.instrument.conf.LeakseekerConfig")) : leakseekerConfigClass), reader);
    }


    /**
     * Builds a new Castor `Validator` on each call and applies it to this object; any failure
     * surfaces as a `ValidationException`.
     */
    public void validate() throws ValidationException {
        Validator validator = new Validator();
        validator.validate(this);
    }

    /**
     * Filled lazily by `unmarshal`; null until its first call.
     */
    static Class leakseekerConfigClass;


    // Looks up a class by name, turning a missing class into a NoClassDefFoundError
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // `initCause` returns `Throwable`, hence the cast; the `ClassNotFoundException` stays
            // reachable as the error's cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
