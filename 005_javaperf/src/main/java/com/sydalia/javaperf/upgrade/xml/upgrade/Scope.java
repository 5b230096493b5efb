/*
 * Bean that holds a post-upgrade version string, a version class file string, an optional minimum
 * and maximum build number, and an ordered list of RequiredParameters, and converts itself to and
 * from XML through Castor. Each int bound is paired with a boolean presence flag, because a
 * primitive cannot be null. Every setter and list mutator reports through
 * notifyPropertyChangeListeners, which does nothing until a listener has been added. isValid,
 * marshal and unmarshal all build on Castor's Validator, Marshaller and Unmarshaller.
 */
package com.sydalia.javaperf.upgrade.xml.upgrade;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

public class Scope implements java.io.Serializable {

    /**
     * Created lazily by the first addPropertyChangeListener call, so it stays null, and no events
     * are fired, until a listener is added.
     */
    private PropertyChangeSupport propertyChangeSupport;

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    private String _postUpgradeVersion;
    private int _minUpgradableBuild;
    /**
     * True only after setMinUpgradableBuild and until deleteMinUpgradableBuild; while false, the
     * value in _minUpgradableBuild is not meaningful.
     */
    private boolean _has_minUpgradableBuild;
    private int _maxUpgradableBuild;
    /**
     * Same presence rule as _has_minUpgradableBuild, applied to _maxUpgradableBuild.
     */
    private boolean _has_maxUpgradableBuild;
    private String _versionClassFile;
    private java.util.List _requiredParametersList;

    public Scope() {
        super();
        // The list exists from construction, so the list methods never need a null check.
        _requiredParametersList = new ArrayList();
    }

    public void addRequiredParameters(
            RequiredParameters vRequiredParameters)
            throws java.lang.IndexOutOfBoundsException {
        _requiredParametersList.add(vRequiredParameters);
        // List events always pass null as the old value, and PropertyChangeSupport suppresses an
        // event only when both values are non-null and equal, so every list change is reported.
        notifyPropertyChangeListeners("requiredParametersList", null, _requiredParametersList);
    }

    public void addRequiredParameters(
            int index,
            RequiredParameters vRequiredParameters)
            throws java.lang.IndexOutOfBoundsException {
        // Any index from 0 to size is accepted, and ArrayList itself throws
        // IndexOutOfBoundsException outside that range.
        _requiredParametersList.add(index, vRequiredParameters);
        notifyPropertyChangeListeners("requiredParametersList", null, _requiredParametersList);
    }

    public void deleteMaxUpgradableBuild() {
        // Only the presence flag is cleared and the stored number is kept; the event reports the
        // old number with a null new value.
        this._has_maxUpgradableBuild = false;
        notifyPropertyChangeListeners("maxUpgradableBuild", new Integer(_maxUpgradableBuild), null);

    }

    public void deleteMinUpgradableBuild() {
        this._has_minUpgradableBuild = false;
        notifyPropertyChangeListeners("minUpgradableBuild", new Integer(_minUpgradableBuild), null);

    }

    public java.util.Enumeration enumerateRequiredParameters() {
        // Wraps the live list, so the enumeration reflects this object's current contents rather
        // than a copy.
        return Collections.enumeration(_requiredParametersList);
    }

    public int getMaxUpgradableBuild() {
        return this._maxUpgradableBuild;
    }

    public int getMinUpgradableBuild() {
        return this._minUpgradableBuild;
    }

    public String getPostUpgradeVersion() {
        return this._postUpgradeVersion;
    }

    public RequiredParameters getRequiredParameters(
            int index)
            throws java.lang.IndexOutOfBoundsException {
        // For a list of 3 and index 5, the message reads "[0..2]"; for an empty list it reads
        // "[0..-1]".
        if (index < 0 || index >= _requiredParametersList.size()) {
            throw new IndexOutOfBoundsException("getRequiredParameters: Index value '" + index + "' not in range [0.."
                    + (_requiredParametersList.size() - 1) + "]");
        }

        return (RequiredParameters) _requiredParametersList.get(index);
    }

    public RequiredParameters[] getRequiredParameters() {
        // Passing a zero-length array makes toArray allocate a new array of exactly the list's
        // size.
        RequiredParameters[] array = new RequiredParameters[0];
        return (RequiredParameters[]) _requiredParametersList.toArray(array);
    }

    public int getRequiredParametersCount() {
        return this._requiredParametersList.size();
    }

    public String getVersionClassFile() {
        return this._versionClassFile;
    }

    public boolean hasMaxUpgradableBuild() {
        return this._has_maxUpgradableBuild;
    }

    public boolean hasMinUpgradableBuild() {
        return this._has_minUpgradableBuild;
    }

    public boolean isValid() {
        // Converts a ValidationException into false; other runtime failures still propagate to the
        // caller.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    public java.util.Iterator iterateRequiredParameters() {
        // The iterator walks the live list, and removing through it fires no property change
        // event.
        return _requiredParametersList.iterator();
    }

    public void marshal(
            java.io.Writer out)
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // Castor writes this object's fields as XML to the writer; the method is also declared to
        // throw ValidationException.
        Marshaller.marshal(this, out);
    }

    public void marshal(
            org.xml.sax.ContentHandler handler)
            throws java.io.IOException, org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }

    protected void notifyPropertyChangeListeners(String fieldName, Object oldValue, Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    public void removeAllRequiredParameters() {
        _requiredParametersList.clear();
        notifyPropertyChangeListeners("requiredParametersList", null, _requiredParametersList);
    }

    /**
     * Returns false only if no listener was ever added; otherwise it returns true, even when pcl
     * was not registered.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public boolean removeRequiredParameters(
            RequiredParameters vRequiredParameters) {
        // Fires the event even when nothing was removed, and returns whether an element was found.
        boolean removed = _requiredParametersList.remove(vRequiredParameters);
        notifyPropertyChangeListeners("requiredParametersList", null, _requiredParametersList);
        return removed;
    }

    public RequiredParameters removeRequiredParametersAt(
            int index) {
        // ArrayList throws IndexOutOfBoundsException for a bad index before any event is fired.
        Object obj = _requiredParametersList.remove(index);
        notifyPropertyChangeListeners("requiredParametersList", null, _requiredParametersList);
        return (RequiredParameters) obj;
    }

    public void setMaxUpgradableBuild(
            int maxUpgradableBuild) {
        // The old value is boxed before the assignment, so the event carries the previous number.
        // Setting 5 when 5 is already stored fires no event, because the boxed values are equal,
        // yet the presence flag still becomes true.
        Object oldMaxUpgradableBuild = new Integer(_maxUpgradableBuild);
        this._maxUpgradableBuild = maxUpgradableBuild;
        this._has_maxUpgradableBuild = true;
        notifyPropertyChangeListeners("maxUpgradableBuild", oldMaxUpgradableBuild, new Integer(_maxUpgradableBuild));

    }

    public void setMinUpgradableBuild(
            int minUpgradableBuild) {
        Object oldMinUpgradableBuild = new Integer(_minUpgradableBuild);
        this._minUpgradableBuild = minUpgradableBuild;
        this._has_minUpgradableBuild = true;
        notifyPropertyChangeListeners("minUpgradableBuild", oldMinUpgradableBuild, new Integer(_minUpgradableBuild));

    }

    public void setPostUpgradeVersion(
            String postUpgradeVersion) {
        // With equal non-null old and new strings, no event is fired; with both values null, one
        // is fired.
        Object oldPostUpgradeVersion = this._postUpgradeVersion;
        this._postUpgradeVersion = postUpgradeVersion;
        notifyPropertyChangeListeners("postUpgradeVersion", oldPostUpgradeVersion, this._postUpgradeVersion);

    }

    public void setRequiredParameters(
            int index,
            RequiredParameters vRequiredParameters)
            throws java.lang.IndexOutOfBoundsException {

        // Unlike add, this range excludes size, so set can replace an element but cannot append.
        if (index < 0 || index >= _requiredParametersList.size()) {
            throw new IndexOutOfBoundsException("setRequiredParameters: Index value '" + index + "' not in range [0.."
                    + (_requiredParametersList.size() - 1) + "]");
        }

        _requiredParametersList.set(index, vRequiredParameters);
        notifyPropertyChangeListeners("requiredParametersList", null, _requiredParametersList);

    }

    public void setRequiredParameters(
            RequiredParameters[] vRequiredParametersArray) {
        // The list is emptied before the array is read, so the array's contents replace the old
        // list rather than being added to it.
        _requiredParametersList.clear();

        for (int i = 0; i < vRequiredParametersArray.length; i++) {
            _requiredParametersList.add(vRequiredParametersArray[i]);
        }
        notifyPropertyChangeListeners("requiredParametersList", null, _requiredParametersList);
    }

    public void setVersionClassFile(
            String versionClassFile) {
        Object oldVersionClassFile = this._versionClassFile;
        this._versionClassFile = versionClassFile;
        notifyPropertyChangeListeners("versionClassFile", oldVersionClassFile, this._versionClassFile);

    }

    public static Scope unmarshal(
            java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // Castor builds a new Scope from the reader's XML, and the result is cast to this type.
        return (Scope) Unmarshaller.unmarshal(com.sydalia.javaperf.upgrade.xml.upgrade.Scope.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator is created on each call and checks this object's fields.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
