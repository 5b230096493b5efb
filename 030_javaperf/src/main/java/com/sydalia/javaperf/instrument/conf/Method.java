package com.sydalia.javaperf.instrument.conf;

/**
 * Castor-bound bean for one method entry; the two booleans carry separate "has" flags so an unset
 * value can be told apart from an explicit false.
 */
public class Method implements java.io.Serializable {

	//--------------------------/
	//- Class/Member Variables -/
	//--------------------------/

	/**
	 * Field _name.
	 */
	private String _name;

	/**
	 * Field _params.
	 */
	private Params _params;

	/**
	 * Field _captureParamIndex.
	 */
	private String _captureParamIndex;

	/**
	 * Field _invocationType.
	 */
	private String _invocationType;

	/**
	 * Field _applyToSubtypes.
	 */
	private boolean _applyToSubtypes;

	/**
	 * keeps track of state for field: _applyToSubtypes
	 */
	private boolean _has_applyToSubtypes;

	/**
	 * Field _applyToImplementations.
	 */
	private boolean _applyToImplementations;

	/**
	 * keeps track of state for field: _applyToImplementations
	 */
	private boolean _has_applyToImplementations;

	/**
	 * Field _clientType.
	 */
	private String _clientType = "CONFIGURATION";

	/**
	 * Field _annotationName.
	 */
	private String _annotationName;

	private java.beans.PropertyChangeSupport propertyChangeSupport;

	//----------------/
	//- Constructors -/
	//----------------/

	public Method() {
		super();
		// Sets the same default as the field initializer; no listener can exist yet, so no event
		// is seen here.
		setClientType("CONFIGURATION");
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
	            this.propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
	        }
	        this.propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Method deleteApplyToImplementations.
	 */
	public void deleteApplyToImplementations() {
		// Only presence is cleared; _applyToImplementations keeps its old value, which the getters
		// still return.
		this._has_applyToImplementations= false;
		// A null new value tells listeners the field is now unset.
		notifyPropertyChangeListeners("applyToImplementations", this._applyToImplementations ? Boolean.TRUE : Boolean.FALSE, null);
	}

	/**
	 * Method deleteApplyToSubtypes.
	 */
	public void deleteApplyToSubtypes() {
		// Same as deleteApplyToImplementations: the flag clears, the boolean keeps its last value.
		this._has_applyToSubtypes= false;
		notifyPropertyChangeListeners("applyToSubtypes", this._applyToSubtypes ? Boolean.TRUE : Boolean.FALSE, null);
	}

	/**
	 * Returns the value of field 'annotationName'.
	 * 
	 * @return the value of field 'AnnotationName'.
	 */
	public String getAnnotationName() {
		return this._annotationName;
	}

	/**
	 * Returns the value of field 'applyToImplementations'.
	 * 
	 * @return the value of field 'ApplyToImplementations'.
	 */
	public boolean getApplyToImplementations() {
		// Returns false both when unset and when set to false; check hasApplyToImplementations to
		// tell them apart.
		return this._applyToImplementations;
	}

	/**
	 * Returns the value of field 'applyToSubtypes'.
	 * 
	 * @return the value of field 'ApplyToSubtypes'.
	 */
	public boolean getApplyToSubtypes() {
		// Unset and false look alike here; hasApplyToSubtypes tells them apart.
		return this._applyToSubtypes;
	}

	/**
	 * Returns the value of field 'captureParamIndex'.
	 * 
	 * @return the value of field 'CaptureParamIndex'.
	 */
	public String getCaptureParamIndex() {
		// Kept as a String; no parsing or range check is done in this class.
		return this._captureParamIndex;
	}

	/**
	 * Returns the value of field 'clientType'.
	 * 
	 * @return the value of field 'ClientType'.
	 */
	public String getClientType() {
		return this._clientType;
	}

	/**
	 * Returns the value of field 'invocationType'.
	 * 
	 * @return the value of field 'InvocationType'.
	 */
	public String getInvocationType() {
		return this._invocationType;
	}

	/**
	 * Returns the value of field 'name'.
	 * 
	 * @return the value of field 'Name'.
	 */
	public String getName() {
		return this._name;
	}

	/**
	 * Returns the value of field 'params'.
	 * 
	 * @return the value of field 'Params'.
	 */
	public Params getParams() {
		return this._params;
	}

	/**
	 * Method hasApplyToImplementations.
	 * 
	 * @return true if ApplyToImplementations has been set
	 */
	public boolean hasApplyToImplementations() {
		return this._has_applyToImplementations;
	}

	/**
	 * Method hasApplyToSubtypes.
	 * 
	 * @return true if ApplyToSubtypes has been set
	 */
	public boolean hasApplyToSubtypes() {
		return this._has_applyToSubtypes;
	}

	/**
	 * Returns the value of field 'applyToImplementations'.
	 * 
	 * @return the value of field 'ApplyToImplementations'.
	 */
	public boolean isApplyToImplementations() {
		return this._applyToImplementations;
	}

	/**
	 * Returns the value of field 'applyToSubtypes'.
	 * 
	 * @return the value of field 'ApplyToSubtypes'.
	 */
	public boolean isApplyToSubtypes() {
		return this._applyToSubtypes;
	}

	/**
	 * Is this instance's data valid with respect to the XML schema ? Also applies key
	 * access restrictions.
	 * 
	 * @return true if object data is valid with respect to the schema.
	 */
	public boolean isValid() {
		try {
			// Failures become false and their message is discarded.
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
		// Castor can reject invalid data with ValidationException before writing.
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
	            // Values still change when no listener exists; only the event is skipped.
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
	            // False means only that no listener was ever added.
	            return false;
	        }
	        this.propertyChangeSupport.removePropertyChangeListener(listener);

	        return true;
	}

	/**
	 * Sets the value of field 'annotationName'.
	 * 
	 * @param annotationName the value of field 'annotationName'.
	 */
	public void setAnnotationName(final String annotationName) {
	        final Object oldAnnotationName = this._annotationName;
	        this._annotationName = annotationName;
	        this.notifyPropertyChangeListeners("annotationName", oldAnnotationName, this._annotationName);
	}

	/**
	 * Sets the value of field 'applyToImplementations'.
	 * 
	 * @param applyToImplementations the value of field
	 * 'applyToImplementations'.
	 */
	public void setApplyToImplementations(final boolean applyToImplementations) {
	        // The old value is boxed first so the event carries the state before the change.
	        final Object oldApplyToImplementations = this._applyToImplementations ? Boolean.TRUE : Boolean.FALSE;
	        this._applyToImplementations = applyToImplementations;
	        // Marks the field as present even when set to false.
	        this._has_applyToImplementations = true;
	        this.notifyPropertyChangeListeners("applyToImplementations", oldApplyToImplementations, this._applyToImplementations ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Sets the value of field 'applyToSubtypes'.
	 * 
	 * @param applyToSubtypes the value of field 'applyToSubtypes'.
	 */
	public void setApplyToSubtypes(final boolean applyToSubtypes) {
	        final Object oldApplyToSubtypes = this._applyToSubtypes ? Boolean.TRUE : Boolean.FALSE;
	        this._applyToSubtypes = applyToSubtypes;
	        // Any set, true or false, marks the field as present.
	        this._has_applyToSubtypes = true;
	        this.notifyPropertyChangeListeners("applyToSubtypes", oldApplyToSubtypes, this._applyToSubtypes ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Sets the value of field 'captureParamIndex'.
	 * 
	 * @param captureParamIndex the value of field
	 * 'captureParamIndex'.
	 */
	public void setCaptureParamIndex(final String captureParamIndex) {
	        final Object oldCaptureParamIndex = this._captureParamIndex;
	        this._captureParamIndex = captureParamIndex;
	        this.notifyPropertyChangeListeners("captureParamIndex", oldCaptureParamIndex, this._captureParamIndex);
	}

	/**
	 * Sets the value of field 'clientType'.
	 * 
	 * @param clientType the value of field 'clientType'.
	 */
	public void setClientType(final String clientType) {
	        final Object oldClientType = this._clientType;
	        this._clientType = clientType;
	        // Null is accepted and replaces the CONFIGURATION default.
	        this.notifyPropertyChangeListeners("clientType", oldClientType, this._clientType);
	}

	/**
	 * Sets the value of field 'invocationType'.
	 * 
	 * @param invocationType the value of field 'invocationType'.
	 */
	public void setInvocationType(final String invocationType) {
	        final Object oldInvocationType = this._invocationType;
	        this._invocationType = invocationType;
	        this.notifyPropertyChangeListeners("invocationType", oldInvocationType, this._invocationType);
	}

	/**
	 * Sets the value of field 'name'.
	 * 
	 * @param name the value of field 'name'.
	 */
	public void setName(final String name) {
	        final Object oldName = this._name;
	        this._name = name;
	        this.notifyPropertyChangeListeners("name", oldName, this._name);
	}

	/**
	 * Sets the value of field 'params'.
	 * 
	 * @param params the value of field 'params'.
	 */
	public void setParams(final Params params) {
	        final Object oldParams = this._params;
	        this._params = params;
	        this.notifyPropertyChangeListeners("params", oldParams, this._params);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @return the unmarshaled method
	 */
	public static com.sydalia.javaperf.instrument.conf.Method unmarshal(final java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
		org.exolab.castor.xml.ValidationException {
		// The reader is not closed here; the cast relies on Castor creating this class.
		return (com.sydalia.javaperf.instrument.conf.Method) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.Method.class, reader);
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
