package com.sydalia.javaperf.upgrade.xml.history;

import java.beans.PropertyChangeSupport;

import org.exolab.castor.types.Date;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * One record in the upgrade history, bound to XML by Castor; the three primitive fields pair with
 * a has-flag so an absent value can be told apart from 0 or false.
 */
public class Modification implements java.io.Serializable {
    // --------------------------/
    // - Class/Member Variables -/
    // --------------------------/
    private Date _timestamp;

    private String _installationType;

    private String _jvmId;

    private String _dbInstance;

    /**
     * Holds 0 until set and keeps its last value after deletePreUpgradeBuildNumber; check
     * hasPreUpgradeBuildNumber before trusting it.
     */
    private long _preUpgradeBuildNumber;

    /**
     * keeps track of state for field: _preUpgradeBuildNumber
     */
    private boolean _has_preUpgradeBuildNumber;

    /**
     * Same rule as the pre-upgrade number: 0 until set, and the stale value survives delete;
     * hasPostUpgradeBuildNumber says whether it counts.
     */
    private long _postUpgradeBuildNumber;

    /**
     * keeps track of state for field: _postUpgradeBuildNumber
     */
    private boolean _has_postUpgradeBuildNumber;

    /**
     * Defaults to false, so a false read means nothing unless hasSuccess is true.
     */
    private boolean _success;

    /**
     * keeps track of state for field: _success
     */
    private boolean _has_success;

    private String _details;

    /**
     * Created lazily by the first addPropertyChangeListener, so an object with no listeners pays
     * nothing and every notify before that is a no-op.
     */
    private PropertyChangeSupport propertyChangeSupport;

    // ----------------/
    // - Constructors -/
    // ----------------/
    public Modification() {
        super();
    }

    // --------------/
    // - Methods -/
    // --------------/
    /**
     * Method addPropertyChangeListener.
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        // Lazy creation keeps the support object absent until someone listens; notify and remove
        // both rely on null meaning "no listeners".
        if (this.propertyChangeSupport == null) {
            this.propertyChangeSupport = new java.beans.PropertyChangeSupport(
                    this);
        }
        this.propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method deletePostUpgradeBuildNumber.
     */
    public void deletePostUpgradeBuildNumber() {
        // Only the flag is cleared; the stored number stays, so getPostUpgradeBuildNumber still
        // returns the old value after this call.
        this._has_postUpgradeBuildNumber = false;
        // Reports the kept number as old and null as new, so listeners see the field become absent
        // even though the getter still answers.
        this
                .notifyPropertyChangeListeners("postUpgradeBuildNumber",
                        new Long(this._postUpgradeBuildNumber), null);
    }

    /**
     * Method deletePreUpgradeBuildNumber.
     */
    public void deletePreUpgradeBuildNumber() {
        // Only the flag is cleared; getPreUpgradeBuildNumber keeps returning the old number
        // afterwards.
        this._has_preUpgradeBuildNumber = false;
        this
                .notifyPropertyChangeListeners("preUpgradeBuildNumber",
                        new Long(this._preUpgradeBuildNumber), null);
    }

    /**
     * Method deleteSuccess.
     */
    public void deleteSuccess() {
        // The flag drops but _success keeps its value, so isSuccess and getSuccess still answer as
        // before.
        this._has_success = false;
        // The old value is boxed from the kept boolean; the new value is null to mark the field as
        // absent.
        this
                .notifyPropertyChangeListeners(
                        "success", (this._success ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE), null);
    }

    /**
     * Returns the value of field 'dbInstance'.
     * 
     * @return String
     * @return the value of field 'dbInstance'.
     */
    public java.lang.String getDbInstance() {
        return this._dbInstance;
    }

    /**
     * Returns the value of field 'details'.
     * 
     * @return String
     * @return the value of field 'details'.
     */
    public java.lang.String getDetails() {
        return this._details;
    }

    /**
     * Returns the value of field 'installationType'.
     * 
     * @return String
     * @return the value of field 'installationType'.
     */
    public java.lang.String getInstallationType() {
        return this._installationType;
    }

    /**
     * Returns the value of field 'jvmId'.
     * 
     * @return String
     * @return the value of field 'jvmId'.
     */
    public java.lang.String getJvmId() {
        return this._jvmId;
    }

    /**
     * Returns the value of field 'postUpgradeBuildNumber'.
     * 
     * @return long
     * @return the value of field 'postUpgradeBuildNumber'.
     */
    public long getPostUpgradeBuildNumber() {
        return this._postUpgradeBuildNumber;
    }

    /**
     * Returns the value of field 'preUpgradeBuildNumber'.
     * 
     * @return long
     * @return the value of field 'preUpgradeBuildNumber'.
     */
    public long getPreUpgradeBuildNumber() {
        return this._preUpgradeBuildNumber;
    }

    /**
     * Returns the value of field 'success'.
     * 
     * @return boolean
     * @return the value of field 'success'.
     */
    public boolean getSuccess() {
        // Same value as isSuccess; both exist so either getter naming convention finds the
        // property.
        return this._success;
    }

    /**
     * Returns the value of field 'timestamp'.
     * 
     * @return Date
     * @return the value of field 'timestamp'.
     */
    public org.exolab.castor.types.Date getTimestamp() {
        return this._timestamp;
    }

    /**
     * Method hasPostUpgradeBuildNumber.
     * 
     * @return boolean
     */
    public boolean hasPostUpgradeBuildNumber() {
        return this._has_postUpgradeBuildNumber;
    }

    /**
     * Method hasPreUpgradeBuildNumber.
     * 
     * @return boolean
     */
    public boolean hasPreUpgradeBuildNumber() {
        return this._has_preUpgradeBuildNumber;
    }

    /**
     * Method hasSuccess.
     * 
     * @return boolean
     */
    public boolean hasSuccess() {
        return this._has_success;
    }

    /**
     * Returns the value of field 'success'.
     * 
     * @return boolean
     * @return the value of field 'success'.
     */
    public boolean isSuccess() {
        // Same value as getSuccess.
        return this._success;
    }

    /**
     * Method isValid.
     * 
     * @return boolean
     */
    public boolean isValid() {
        // Turns a validation failure into false, so callers lose the exception text; call validate
        // directly to learn which rule failed.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method marshal.
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException
     *             if object is null or if any
     *             SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException
     *             if this object is an invalid instance
     *             according to the schema
     */
    public void marshal(java.io.Writer out)
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // Castor writes the whole object, and per the declared exceptions an instance that fails
        // validation is not written.
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal.
     * 
     * @param handler
     * @throws java.io.IOException
     *             if an IOException occurs during marshaling
     * @throws org.exolab.castor.xml.ValidationException
     *             if this object is an invalid instance
     *             according to the schema
     * @throws org.exolab.castor.xml.MarshalException
     *             if object is null or if any
     *             SAXException is thrown during marshaling
     */
    public void marshal(org.xml.sax.ContentHandler handler)
            throws java.io.IOException, org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method notifyPropertyChangeListeners.
     * 
     * @param fieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(String fieldName,
            Object oldValue, Object newValue) {
        // No listener was ever added, so there is nobody to tell.
        if (this.propertyChangeSupport == null)
            return;
        // PropertyChangeSupport skips the event when old and new are equal and both non-null, so
        // setting a field to its current value fires nothing.
        this.propertyChangeSupport.firePropertyChange(fieldName, oldValue,
                newValue);
    }

    /**
     * Method removePropertyChangeListener.
     * 
     * @param pcl
     * @return boolean
     */
    public boolean removePropertyChangeListener(
            java.beans.PropertyChangeListener pcl) {
        // Returns false only when no listener was ever added; true does not mean pcl was actually
        // registered.
        if (this.propertyChangeSupport == null)
            return false;
        this.propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;

    }

    /**
     * Sets the value of field 'dbInstance'.
     * 
     * @param dbInstance
     *            the value of field 'dbInstance'.
     */
    public void setDbInstance(java.lang.String dbInstance) {
        Object oldDbInstance = this._dbInstance;
        this._dbInstance = dbInstance;
        this.notifyPropertyChangeListeners("dbInstance", oldDbInstance,
                this._dbInstance);
    }

    /**
     * Sets the value of field 'details'.
     * 
     * @param details
     *            the value of field 'details'.
     */
    public void setDetails(java.lang.String details) {
        Object oldDetails = this._details;
        this._details = details;
        this.notifyPropertyChangeListeners("details", oldDetails, this._details);
    }

    /**
     * Sets the value of field 'installationType'.
     * 
     * @param installationType
     * the value of field 'installationType'.
     */
    public void setInstallationType(java.lang.String installationType) {
        Object oldInstallationType = this._installationType;
        this._installationType = installationType;
        this.notifyPropertyChangeListeners("installationType", oldInstallationType,
                this._installationType);
    }

    /**
     * Sets the value of field 'jvmId'.
     * 
     * @param jvmId
     *            the value of field 'jvmId'.
     */
    public void setJvmId(java.lang.String jvmId) {
        Object oldJvmId = this._jvmId;
        this._jvmId = jvmId;
        this.notifyPropertyChangeListeners("jvmId", oldJvmId, this._jvmId);
    }

    /**
     * Sets the value of field 'postUpgradeBuildNumber'.
     * 
     * @param postUpgradeBuildNumber
     * the value of field 'postUpgradeBuildNumber'.
     */
    public void setPostUpgradeBuildNumber(long postUpgradeBuildNumber) {
        // The old value is boxed before the assignment, since after it the field already holds the
        // new number.
        Object oldPostUpgradeBuildNumber = new Long(this._postUpgradeBuildNumber);
        this._postUpgradeBuildNumber = postUpgradeBuildNumber;
        // Setting any value, 0 included, marks the field present; only the delete method clears
        // it.
        this._has_postUpgradeBuildNumber = true;
        this.notifyPropertyChangeListeners("postUpgradeBuildNumber",
                oldPostUpgradeBuildNumber, new Long(this._postUpgradeBuildNumber));
    }

    /**
     * Sets the value of field 'preUpgradeBuildNumber'.
     * 
     * @param preUpgradeBuildNumber
     * the value of field 'preUpgradeBuildNumber'.
     */
    public void setPreUpgradeBuildNumber(long preUpgradeBuildNumber) {
        Object oldPreUpgradeBuildNumber = new Long(this._preUpgradeBuildNumber);
        this._preUpgradeBuildNumber = preUpgradeBuildNumber;
        this._has_preUpgradeBuildNumber = true;
        this.notifyPropertyChangeListeners("preUpgradeBuildNumber",
                oldPreUpgradeBuildNumber, new Long(this._preUpgradeBuildNumber));
    }

    /**
     * Sets the value of field 'success'.
     * 
     * @param success
     *            the value of field 'success'.
     */
    public void setSuccess(boolean success) {
        // The old value is captured before the assignment so listeners get the real before and
        // after.
        Object oldSuccess = (this._success ? java.lang.Boolean.TRUE
                : java.lang.Boolean.FALSE);
        this._success = success;
        // Setting false still marks success as present, which is how an explicit false differs
        // from an unset one.
        this._has_success = true;
        this
                .notifyPropertyChangeListeners(
                        "success", oldSuccess, (this._success ? java.lang.Boolean.TRUE : java.lang.Boolean.FALSE));
    }

    /**
     * Sets the value of field 'timestamp'.
     * 
     * @param timestamp
     *            the value of field 'timestamp'.
     */
    public void setTimestamp(org.exolab.castor.types.Date timestamp) {
        Object oldTimestamp = this._timestamp;
        this._timestamp = timestamp;
        this.notifyPropertyChangeListeners("timestamp", oldTimestamp,
                this._timestamp);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException
     *             if object is null or if any
     *             SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException
     *             if this object is an invalid instance
     *             according to the schema
     * @return the unmarshaled
     *         com.sydalia.javaperf.upgrade.xml.history.Modification
     */
    public static com.sydalia.javaperf.upgrade.xml.history.Modification unmarshal(
            java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // Builds a new instance from the XML; nothing here validates it, and the declared
        // ValidationException comes from Castor itself.
        return (com.sydalia.javaperf.upgrade.xml.history.Modification) Unmarshaller
                .unmarshal(
                        com.sydalia.javaperf.upgrade.xml.history.Modification.class, reader);
    }

    /**
     * Method validate.
     * 
     * @throws org.exolab.castor.xml.ValidationException
     *             if this object is an invalid instance
     *             according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A fresh Validator per call checks the object against the Castor descriptors; it throws
        // rather than returning a result.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }
}
