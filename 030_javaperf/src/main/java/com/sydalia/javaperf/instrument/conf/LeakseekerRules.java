package com.sydalia.javaperf.instrument.conf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Reader;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Class LeakseekerRules.
 */
public class LeakseekerRules implements java.io.Serializable {
    /**
     * Primitive flag defaults to false; whether it was ever set is tracked separately in
     * _has_leakseekerFilterEnabled, so false here does not mean the value came from the XML.
     */
    private boolean _leakseekerFilterEnabled;

    private boolean _has_leakseekerFilterEnabled;

    private LeakseekerIncludeFilter _leakseekerIncludeFilter;

    private LeakseekerExcludeFilter _leakseekerExcludeFilter;

    /**
     * Created lazily by the first addPropertyChangeListener call; stays null until then, and every
     * notify and remove checks for that.
     */
    private PropertyChangeSupport propertyChangeSupport;

    public LeakseekerRules() {
        super();
    }

    /**
     * Method addPropertyChangeListener.
     *
     * @param listener the PropertyChangeListener to be added
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (this.propertyChangeSupport == null) {
            // The listener source is this object, so listeners receive this instance as the event
            // source.
            this.propertyChangeSupport = new PropertyChangeSupport(this);
        }
        this.propertyChangeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Method deleteLeakseekerFilterEnabled.
     */
    public void deleteLeakseekerFilterEnabled() {
        // Only the "has" flag is cleared; the stored boolean keeps its last value, so
        // getLeakseekerFilterEnabled still returns it after a delete.
        this._has_leakseekerFilterEnabled = false;
        // The new value is reported as null to mark the field as unset rather than as false.
        this.notifyPropertyChangeListeners("leakseekerFilterEnabled", this._leakseekerFilterEnabled ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Returns the value of field 'leakseekerExcludeFilter'.
     *
     * @return the value of field 'LeakseekerExcludeFilter'.
     */
    public LeakseekerExcludeFilter getLeakseekerExcludeFilter() {
        return this._leakseekerExcludeFilter;
    }

    /**
     * Returns the value of field 'leakseekerFilterEnabled'.
     *
     * @return the value of field 'LeakseekerFilterEnabled'.
     */
    public boolean getLeakseekerFilterEnabled() {
        return this._leakseekerFilterEnabled;
    }

    /**
     * Returns the value of field 'leakseekerIncludeFilter'.
     *
     * @return the value of field 'LeakseekerIncludeFilter'.
     */
    public LeakseekerIncludeFilter getLeakseekerIncludeFilter() {
        return this._leakseekerIncludeFilter;
    }

    /**
     * Method hasLeakseekerFilterEnabled.
     *
     * @return true if LeakseekerFilterEnabled has been set
     */
    public boolean hasLeakseekerFilterEnabled() {
        return this._has_leakseekerFilterEnabled;
    }

    /**
     * Returns the value of field 'leakseekerFilterEnabled'.
     *
     * @return the value of field 'LeakseekerFilterEnabled'.
     */
    public boolean isLeakseekerFilterEnabled() {
        return this._leakseekerFilterEnabled;
    }

    /**
     * Is this instance's data valid with respect to the
     * XML schema ? Also applies key access restrictions.
     *
     * @return true if object data is valid with respect
     * to the schema.
     */
    public boolean isValid() {
        try {
            // Any ValidationException is turned into false; the reason for the failure is dropped,
            // so call validate directly to see it.
            this.validate();
        } catch (ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Marshals the object to the specified stream as XML.
     *
     * @param out a java.io.Writer
     * @throws org.exolab.castor.xml.MarshalException when marshalling fails
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void marshal(final java.io.Writer out)
            throws MarshalException, ValidationException {
        // Castor Marshaller may throw ValidationException, so an instance that fails validate
        // cannot be written out this way.
        Marshaller.marshal(this, out);
    }

    /**
     * Marshals the object to the specified SAX DocumentHandler.
     *
     * @param handler a org.xml.sax.ContentHandler
     * @throws java.io.IOException when marshalling fails because of
     * an I/O error
     * @throws org.exolab.castor.xml.MarshalException when marshalling fails
     * @throws org.exolab.castor.xml.ValidationException
     */
    public void marshal(final org.xml.sax.ContentHandler handler)
            throws IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method notifyPropertyChangeListeners
     *
     * @param fieldName       Name of the field that changed
     * @param oldFieldValue   Old value
     * @param newFieldValue   The new value
     */
    protected void notifyPropertyChangeListeners(final String fieldName,
                                                 final Object oldFieldValue,
                                                 final Object newFieldValue) {
        if (this.propertyChangeSupport == null) {
            // With no listener ever added, changes are silently not reported.
            return;
        }

        // PropertyChangeSupport skips the event when old and new values are equal and non-null, so
        // setting the same value twice notifies only once.
        this.propertyChangeSupport.firePropertyChange(fieldName, oldFieldValue, newFieldValue);
    }

    /**
     * Method removePropertyChangeListener
     *
     * @param listener the PropertyChangeListener to be removed
     * @return boolean
     */
    public boolean removePropertyChangeListener(final PropertyChangeListener listener) {
	//-------------------------------------/
        //- Code to remove a PropertyChangeListener.          -/
        //-------------------------------------/
        if (this.propertyChangeSupport == null) {
            // False only means no listener was ever added; true does not prove the given listener
            // was registered.
            return false;
        }
        this.propertyChangeSupport.removePropertyChangeListener(listener);

        return true;
    }

    /**
     * Sets the value of field 'leakseekerExcludeFilter'.
     *
     * @param leakseekerExcludeFilter the value of field
     * 'leakseekerExcludeFilter'.
     */
    public void setLeakseekerExcludeFilter(final LeakseekerExcludeFilter leakseekerExcludeFilter) {
        final Object oldLeakseekerExcludeFilter = this._leakseekerExcludeFilter;
        this._leakseekerExcludeFilter = leakseekerExcludeFilter;
        this.notifyPropertyChangeListeners("leakseekerExcludeFilter", oldLeakseekerExcludeFilter, this._leakseekerExcludeFilter);
    }

    /**
     * Sets the value of field 'leakseekerFilterEnabled'.
     *
     * @param leakseekerFilterEnabled the value of field
     * 'leakseekerFilterEnabled'.
     */
    public void setLeakseekerFilterEnabled(final boolean leakseekerFilterEnabled) {
        // The old value is boxed before the field is overwritten so listeners see the previous
        // state.
        final Object oldLeakseekerFilterEnabled = this._leakseekerFilterEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._leakseekerFilterEnabled = leakseekerFilterEnabled;
        // Any call to the setter, even with false, marks the field as present.
        this._has_leakseekerFilterEnabled = true;
        this.notifyPropertyChangeListeners("leakseekerFilterEnabled", oldLeakseekerFilterEnabled, this._leakseekerFilterEnabled ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Sets the value of field 'leakseekerIncludeFilter'.
     *
     * @param leakseekerIncludeFilter the value of field
     * 'leakseekerIncludeFilter'.
     */
    public void setLeakseekerIncludeFilter(final LeakseekerIncludeFilter leakseekerIncludeFilter) {
        final Object oldLeakseekerIncludeFilter = this._leakseekerIncludeFilter;
        this._leakseekerIncludeFilter = leakseekerIncludeFilter;
        this.notifyPropertyChangeListeners("leakseekerIncludeFilter", oldLeakseekerIncludeFilter, this._leakseekerIncludeFilter);
    }

    /**
     * Method unmarshal.
     *
     * @param reader the reader
     * @return the leakseekerRules
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public static com.sydalia.javaperf.instrument.conf.LeakseekerRules unmarshal(final Reader reader)
            throws MarshalException, ValidationException {
        // The cast depends on Castor building a LeakseekerRules for this class; the reader is not
        // closed here.
        return (com.sydalia.javaperf.instrument.conf.LeakseekerRules) Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.LeakseekerRules.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate()
            throws ValidationException {
        final Validator validator = new Validator();
        // A new Validator is made on every call, so validate keeps no state between calls.
        validator.validate(this);
    }

}
