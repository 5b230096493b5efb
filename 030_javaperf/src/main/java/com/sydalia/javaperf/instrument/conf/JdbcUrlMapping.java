package com.sydalia.javaperf.instrument.conf;

/**
 * Maps a JDBC URL and product name to a database server and database name.
 */
public class JdbcUrlMapping implements java.io.Serializable {
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/**
	 * Field _jdbcUrl.
	 */
	private String _jdbcUrl;

	/**
	 * Field _productName.
	 */
	private String _productName;

	/**
	 * Field _databaseServer.
	 */
	private String _databaseServer;

	/**
	 * Field _databaseName.
	 */
	private String _databaseName;

	/**
	 * propertyChangeSupport
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	// ----------------/
	// - Constructors -/
	// ----------------/

	public JdbcUrlMapping() {
		// All four fields start as null until their setters or the unmarshaller fill them in.
		super();
	} // -- com.sydalia.javaperf.instrument.conf.JdbcUrlMapping()

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * Adds a PropertyChangeListener to receive messages when a field is
	 * modified. If you use this method, the PropertyChangeListener will receive
	 * a PropertyChangedEvent for every field that is modified.
	 * 
	 * @param pcl
	 *            the PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(
			final java.beans.PropertyChangeListener pcl) {
		// The support object is created on the first listener. Before that, setters fire nothing.
		if (this.propertyChangeSupport == null) {
			this.propertyChangeSupport = new java.beans.PropertyChangeSupport(
					this);
		}
		this.propertyChangeSupport.addPropertyChangeListener(pcl);
	} // -- void addPropertyChangeListener(java.beans.PropertyChangeListener)

	/**
	 * Returns the value of field 'databaseName'.
	 * 
	 * @return the value of field 'databaseName'.
	 */
	public String getDatabaseName() {
		return this._databaseName;
	} // -- String getDatabaseName()

	/**
	 * Returns the value of field 'databaseServer'.
	 * 
	 * @return the value of field 'databaseServer'.
	 */
	public String getDatabaseServer() {
		return this._databaseServer;
	} // -- String getDatabaseServer()

	/**
	 * Returns the value of field 'jdbcUrl'.
	 * 
	 * @return the value of field 'jdbcUrl'.
	 */
	public String getJdbcUrl() {
		return this._jdbcUrl;
	} // -- String getJdbcUrl()

	/**
	 * Returns the value of field 'productName'.
	 * 
	 * @return the value of field 'productName'.
	 */
	public String getProductName() {
		return this._productName;
	} // -- String getProductName()

	/**
	 * Method isValid.
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		try {
			// A ValidationException becomes false. Other runtime failures from validation still
			// propagate.
			validate();
		} catch (final org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	} // -- boolean isValid()

	/**
	 * Method marshal.
	 * 
	 * @param out
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 */
	public void marshal(final java.io.Writer out)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, out);
	} // -- void marshal(java.io.Writer)

	/**
	 * Method marshal.
	 * 
	 * @param handler
	 * @throws java.io.IOException
	 *             if an IOException occurs during marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 */
	public void marshal(final org.xml.sax.ContentHandler handler)
			throws java.io.IOException,
			org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		org.exolab.castor.xml.Marshaller.marshal(this, handler);
	} // -- void marshal(org.xml.sax.ContentHandler)

	/**
	 * Notify all PropertyChangeListeners that field value has been changed. It
	 * can be called by the implementing field methods
	 * 
	 * @param fieldName
	 *            name of the field
	 * @param oldValue
	 *            old value
	 * @param newValue
	 *            new Value
	 */
	protected void notifyPropertyChangeListeners(final String fieldName,
			final Object oldValue, final Object newValue) {
		// The early return keeps setters working when no listener has ever been added.
		if (this.propertyChangeSupport == null) {
			return;
		}

		this.propertyChangeSupport.firePropertyChange(fieldName, oldValue,
				newValue);
	}

	/**
	 * Removes a PropertyChangeListener from the listener list. This removes a
	 * PropertyChangeListener that was registered for all properties.
	 * 
	 * @param pcl
	 *            the PropertyChangeListener to be removed
	 * @return boolean
	 */
	public boolean removePropertyChangeListener(
			final java.beans.PropertyChangeListener pcl) {
		// This returns false only if no listener was ever added, and does not show whether pcl
		// itself was registered.
		if (this.propertyChangeSupport == null) {
			return false;
		}
		this.propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	} // -- boolean removePropertyChangeListener(java.beans.PropertyChangeListener)

	/**
	 * Sets the value of field 'databaseName'.
	 * 
	 * @param databaseName
	 *            the value of field 'databaseName'.
	 */
	public void setDatabaseName(final String databaseName) {
		// Capturing the old value lets PropertyChangeSupport skip the event when an equal non-null
		// name is set again.
		Object oldDatabaseName = this._databaseName;
		this._databaseName = databaseName;
		notifyPropertyChangeListeners("databaseName", oldDatabaseName,
				this._databaseName);
	} // -- void setDatabaseName(String)

	/**
	 * Sets the value of field 'databaseServer'.
	 * 
	 * @param databaseServer
	 *            the value of field 'databaseServer'.
	 */
	public void setDatabaseServer(final String databaseServer) {
		// An event fires only when the server name changes, or when either the old or the new
		// value is null.
		Object oldDatabaseServer = this._databaseServer;
		this._databaseServer = databaseServer;
		notifyPropertyChangeListeners("databaseServer", oldDatabaseServer,
				this._databaseServer);
	} // -- void setDatabaseServer(String)

	/**
	 * Sets the value of field 'jdbcUrl'.
	 * 
	 * @param jdbcUrl
	 *            the value of field 'jdbcUrl'.
	 */
	public void setJdbcUrl(final String jdbcUrl) {
		// The old URL is captured first, so listeners get both values, such as null to the new URL
		// on first assignment.
		Object oldJdbcUrl = this._jdbcUrl;
		this._jdbcUrl = jdbcUrl;
		notifyPropertyChangeListeners("jdbcUrl", oldJdbcUrl, this._jdbcUrl);
	} // -- void setJdbcUrl(String)

	/**
	 * Sets the value of field 'productName'.
	 * 
	 * @param productName
	 *            the value of field 'productName'.
	 */
	public void setProductName(final String productName) {
		// Setting the same non-null product name again fires no event.
		Object oldProductName = this._productName;
		this._productName = productName;
		notifyPropertyChangeListeners("productName", oldProductName,
				this._productName);
	} // -- void setProductName(String)

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 * @return the unmarshaled JdbcUrlMapping
	 */
	public static com.sydalia.javaperf.instrument.conf.JdbcUrlMapping unmarshal(
			final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// The cast holds because Castor is asked for exactly this class.
		return (com.sydalia.javaperf.instrument.conf.JdbcUrlMapping) org.exolab.castor.xml.Unmarshaller
				.unmarshal(
						com.sydalia.javaperf.instrument.conf.JdbcUrlMapping.class,
						reader);
	} // -- JdbcUrlMapping unmarshal(java.io.Reader)

	/**
	 * Method validate.
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		// Validation follows the Castor descriptors for this class. Whether null fields are
		// allowed depends on those descriptors.
		final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	} // -- void validate()

}
