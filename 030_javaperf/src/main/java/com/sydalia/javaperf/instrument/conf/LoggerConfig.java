package com.sydalia.javaperf.instrument.conf;

/**
 * Castor-bound bean for a logger class and its begin and end method names; all three fields start
 * null and are plain strings with no checks in the setters.
 */
public class LoggerConfig implements java.io.Serializable {

	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/

	/**
	 * Field _loggerClass.
	 */
	private String _loggerClass;

	/**
	 * Field _logBeginMethod.
	 */
	private String _logBeginMethod;

	/**
	 * Field _logEndMethod.
	 */
	private String _logEndMethod;

	/**
	 * Null until addPropertyChangeListener runs; notify and remove both treat null as no
	 * listeners.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	//----------------/
	//- Constructors -/
	//----------------/

	public LoggerConfig() {
		super();
	}

	//-----------/
	//- Methods -/
	//-----------/

	/**
	 * Method addPropertyChangeListener.
	 * 
	 * @param listener
	 */
	public void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
	        if (this.propertyChangeSupport == null) {
	            // This object is passed as the event source that listeners receive.
	            this.propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
	        }
	        this.propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Returns the value of field 'logBeginMethod'.
	 * 
	 * @return the value of field 'LogBeginMethod'.
	 */
	public String getLogBeginMethod() {
		return this._logBeginMethod;
	}

	/**
	 * Returns the value of field 'logEndMethod'.
	 * 
	 * @return the value of field 'LogEndMethod'.
	 */
	public String getLogEndMethod() {
		return this._logEndMethod;
	}

	/**
	 * Returns the value of field 'loggerClass'.
	 * 
	 * @return the value of field 'LoggerClass'.
	 */
	public String getLoggerClass() {
		return this._loggerClass;
	}

	/**
	 * Is this instance's data valid with respect to the XML schema ? Also applies key
	 * access restrictions.
	 * 
	 * @return true if object data is valid with respect to the schema.
	 */
	public boolean isValid() {
		try {
			// Any validation failure becomes false, and its detail is lost.
			this.validate();
		} catch (org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	}

	/**
	 * Marshals the object to the specified stream as XML.
	 * 
	 * @param out
	 */
	public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
		org.exolab.castor.xml.ValidationException {
		// Writing can fail with ValidationException as well as MarshalException, so invalid data
		// is not written.
		org.exolab.castor.xml.Marshaller.marshal(this, out);
	}

	/**
	 * Marshals the object to the specified SAX DocumentHandler.
	 * 
	 * @param handler
	 */
	public void marshal(final org.xml.sax.ContentHandler handler)
	    throws java.io.IOException,
			org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, handler);
	}

	/**
	 * Method notifyPropertyChangeListeners
	 * 
	 * @param fieldName
	 * @param oldFieldValue
	 * @param newFieldValue
	 */
	protected void notifyPropertyChangeListeners(
	    final String fieldName,
	    final Object oldFieldValue,
	    final Object newFieldValue) {
	        if (this.propertyChangeSupport == null) {
	            // Setters still store their value when nobody is listening; only the event is
	            // skipped.
	            return;
	        }

	        // No event fires when old and new values are equal and non-null.
	        this.propertyChangeSupport.firePropertyChange(fieldName, oldFieldValue, newFieldValue);
	}

	/**
	 * Method removePropertyChangeListener
	 * 
	 * @param listener
	 * @return boolean
	 */
	public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener listener) {
	//-------------------------------------/
	//- Code to remove a PropertyChangeListener. -/
	//-------------------------------------/

	        if (this.propertyChangeSupport == null) {
	            // Returns false only when no listener was ever added; true does not mean the
	            // listener was present.
	            return false;
	        }
	        this.propertyChangeSupport.removePropertyChangeListener(listener);

	        return true;
	}

	/**
	 * Sets the value of field 'logBeginMethod'.
	 * 
	 * @param logBeginMethod the value of field 'logBeginMethod'.
	 */
	public void setLogBeginMethod(final String logBeginMethod) {
	        // The previous value is saved before the assignment so listeners get both old and new.
	        final Object oldLogBeginMethod = this._logBeginMethod;
	        this._logBeginMethod = logBeginMethod;
	        this.notifyPropertyChangeListeners("logBeginMethod", oldLogBeginMethod, this._logBeginMethod);
	}

	/**
	 * Sets the value of field 'logEndMethod'.
	 * 
	 * @param logEndMethod the value of field 'logEndMethod'.
	 */
	public void setLogEndMethod(final String logEndMethod) {
	        final Object oldLogEndMethod = this._logEndMethod;
	        this._logEndMethod = logEndMethod;
	        this.notifyPropertyChangeListeners("logEndMethod", oldLogEndMethod, this._logEndMethod);
	}

	/**
	 * Sets the value of field 'loggerClass'.
	 * 
	 * @param loggerClass the value of field 'loggerClass'.
	 */
	public void setLoggerClass(final String loggerClass) {
	        final Object oldLoggerClass = this._loggerClass;
	        this._loggerClass = loggerClass;
	        this.notifyPropertyChangeListeners("loggerClass", oldLoggerClass, this._loggerClass);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @return the unmarshaled loggerConfig
	 */
	public static com.sydalia.javaperf.instrument.conf.LoggerConfig unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
		org.exolab.castor.xml.ValidationException {
		// The cast relies on Castor creating a LoggerConfig from the given class; the reader stays
		// open.
		return (com.sydalia.javaperf.instrument.conf.LoggerConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.LoggerConfig.class, reader);
	}

	/**
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
}
