package com.sydalia.javaperf.instrument.conf;

/**
 * Class JdbcConfig.
 */
public class JdbcConfig implements java.io.Serializable {
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/
	private String _clientType = "CONFIGURATION";

	private LoggerConfig _loggerConfig;

	private JavaClasses _javaClasses;

	/**
	 * Field _databaseConfigList.
	 */
	private java.util.List _databaseConfigList;

	/**
	 * Field _jdbcUrlMappingList.
	 */
	private java.util.List _jdbcUrlMappingList;

	/**
	 * propertyChangeSupport
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	// ----------------/
	// - Constructors -/
	// ----------------/

	public JdbcConfig() {
		super();
		// The field initializer already holds "CONFIGURATION"; setting it again here fires no
		// event, because no listener can be registered while the constructor runs.
		setClientType("CONFIGURATION");
		// Both lists start empty and are never replaced, only cleared and refilled, so the
		// getters, counts and iterators never see null.
		this._databaseConfigList = new java.util.ArrayList();
		this._jdbcUrlMappingList = new java.util.ArrayList();
	} // -- com.sydalia.javaperf.instrument.conf.JdbcConfig()

	// -----------/
	// - Methods -/
	// -----------/

	/**
	 * Method addDatabaseConfig.
	 * 
	 * @param vDatabaseConfig
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addDatabaseConfig(final DatabaseConfig vDatabaseConfig)
			throws java.lang.IndexOutOfBoundsException {
		this._databaseConfigList.add(vDatabaseConfig);
		// The event carries null as its old value and the live list as its new value.
		// PropertyChangeSupport only skips firing when both values are non-null and equal, so
		// every list change reaches the listeners.
		notifyPropertyChangeListeners("databaseConfigList", null,
				this._databaseConfigList);
	} // -- void addDatabaseConfig(DatabaseConfig)

	/**
	 * Method addDatabaseConfig.
	 * 
	 * @param index
	 * @param vDatabaseConfig
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addDatabaseConfig(final int index,
			final DatabaseConfig vDatabaseConfig)
			throws java.lang.IndexOutOfBoundsException {
		// Here index may equal the current size, which appends. Any index outside 0..size makes
		// the list throw IndexOutOfBoundsException before any listener is notified.
		this._databaseConfigList.add(index, vDatabaseConfig);
		notifyPropertyChangeListeners("databaseConfigList", null,
				this._databaseConfigList);
	} // -- void addDatabaseConfig(int, DatabaseConfig)

	/**
	 * Method addJdbcUrlMapping.
	 * 
	 * @param vJdbcUrlMapping
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addJdbcUrlMapping(final JdbcUrlMapping vJdbcUrlMapping)
			throws java.lang.IndexOutOfBoundsException {
		this._jdbcUrlMappingList.add(vJdbcUrlMapping);
		notifyPropertyChangeListeners("jdbcUrlMappingList", null,
				this._jdbcUrlMappingList);
	} // -- void addJdbcUrlMapping(JdbcUrlMapping)

	/**
	 * Method addJdbcUrlMapping.
	 * 
	 * @param index
	 * @param vJdbcUrlMapping
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void addJdbcUrlMapping(final int index,
			final JdbcUrlMapping vJdbcUrlMapping)
			throws java.lang.IndexOutOfBoundsException {
		// As with database configs, index may be 0..size inclusive. An index out of range throws
		// before the notification.
		this._jdbcUrlMappingList.add(index, vJdbcUrlMapping);
		notifyPropertyChangeListeners("jdbcUrlMappingList", null,
				this._jdbcUrlMappingList);
	} // -- void addJdbcUrlMapping(int, JdbcUrlMapping)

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
		// The support object is created lazily on the first listener, so instances with no
		// listeners pay nothing for event firing.
		if (this.propertyChangeSupport == null) {
			this.propertyChangeSupport = new java.beans.PropertyChangeSupport(
					this);
		}
		this.propertyChangeSupport.addPropertyChangeListener(pcl);
	} // -- void addPropertyChangeListener(java.beans.PropertyChangeListener)

	/**
	 * Method enumerateDatabaseConfig.
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateDatabaseConfig() {
		// The enumeration reads the live list, not a copy. Changing the list while enumerating can
		// make the next call throw ConcurrentModificationException.
		return java.util.Collections.enumeration(this._databaseConfigList);
	} // -- java.util.Enumeration enumerateDatabaseConfig()

	/**
	 * Method enumerateJdbcUrlMapping.
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateJdbcUrlMapping() {
		return java.util.Collections.enumeration(this._jdbcUrlMappingList);
	} // -- java.util.Enumeration enumerateJdbcUrlMapping()

	/**
	 * Returns the value of field 'clientType'.
	 * 
	 * @return the value of field 'clientType'.
	 */
	public String getClientType() {
		return this._clientType;
	} // -- String getClientType()

	/**
	 * Method getDatabaseConfig.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 * @return DatabaseConfig
	 */
	public DatabaseConfig getDatabaseConfig(final int index)
			throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= this._databaseConfigList.size()) {
			// The message shows the valid range. For an empty list it reads "[0..-1]", because
			// size minus one is -1.
			throw new IndexOutOfBoundsException(
					"getDatabaseConfig: Index value '" + index
							+ "' not in range [0.."
							+ (this._databaseConfigList.size() - 1) + "]");
		}

		return (DatabaseConfig) this._databaseConfigList.get(index);
	} // -- DatabaseConfig getDatabaseConfig(int)

	/**
	 * Method getDatabaseConfig.Returns the contents of the collection in an
	 * Array.
	 * 
	 * @return DatabaseConfig
	 */
	public DatabaseConfig[] getDatabaseConfig() {
		// A zero-length array makes toArray allocate a correctly typed array of exact size. An
		// empty list yields an empty array, never null.
		final DatabaseConfig[] array = new DatabaseConfig[0];
		// The returned array is new, but its elements are the same objects the list holds.
		return (DatabaseConfig[]) this._databaseConfigList.toArray(array);
	} // -- DatabaseConfig[] getDatabaseConfig()

	/**
	 * Method getDatabaseConfigCount.
	 * 
	 * @return int
	 */
	public int getDatabaseConfigCount() {
		return this._databaseConfigList.size();
	} // -- int getDatabaseConfigCount()

	/**
	 * Returns null until setJavaClasses is called, since the constructor never sets this field.
	 */
	public JavaClasses getJavaClasses() {
		return _javaClasses;
	}

	/**
	 * Method getJdbcUrlMapping.
	 * 
	 * @param index
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 * @return JdbcUrlMapping
	 */
	public JdbcUrlMapping getJdbcUrlMapping(final int index)
			throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= this._jdbcUrlMappingList.size()) {
			throw new IndexOutOfBoundsException("getJdbcUrlMapping: Index value '"
					+ index + "' not in range [0.."
					+ (this._jdbcUrlMappingList.size() - 1) + "]");
		}

		return (JdbcUrlMapping) this._jdbcUrlMappingList.get(index);
	} // -- JdbcUrlMapping getJdbcUrlMapping(int)

	/**
	 * Method getJdbcUrlMapping.Returns the contents of the collection in an
	 * Array.
	 * 
	 * @return JdbcUrlMapping
	 */
	public JdbcUrlMapping[] getJdbcUrlMapping() {
		final JdbcUrlMapping[] array = new JdbcUrlMapping[0];
		return (JdbcUrlMapping[]) this._jdbcUrlMappingList.toArray(array);
	} // -- JdbcUrlMapping[] getJdbcUrlMapping()

	/**
	 * Method getJdbcUrlMappingCount.
	 * 
	 * @return int
	 */
	public int getJdbcUrlMappingCount() {
		return this._jdbcUrlMappingList.size();
	} // -- int getJdbcUrlMappingCount()

	/**
	 * Returns null until setLoggerConfig is called.
	 */
	public LoggerConfig getLoggerConfig() {
		return _loggerConfig;
	}

	/**
	 * Method isValid.
	 * 
	 * @return boolean
	 */
	public boolean isValid() {
		// Only ValidationException maps to false. Any other exception thrown by the validator
		// still propagates to the caller.
		try {
			validate();
		} catch (final org.exolab.castor.xml.ValidationException vex) {
			return false;
		}
		return true;
	} // -- boolean isValid()

	/**
	 * Method iterateDatabaseConfig.
	 * 
	 * @return Iterator
	 */
	public java.util.Iterator iterateDatabaseConfig() {
		// This iterator works on the live list, so remove() through it changes this object without
		// firing a property change event.
		return this._databaseConfigList.iterator();
	} // -- java.util.Iterator iterateDatabaseConfig()

	/**
	 * Method iterateJdbcUrlMapping.
	 * 
	 * @return Iterator
	 */
	public java.util.Iterator iterateJdbcUrlMapping() {
		return this._jdbcUrlMappingList.iterator();
	} // -- java.util.Iterator iterateJdbcUrlMapping()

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
		// Castor marshals this object with its own descriptors and mapping and, per the declared
		// exception, validates it against the schema first.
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
		// There is nothing to notify until a listener has been added, so the call is a no-op while
		// the support object is null.
		if (this.propertyChangeSupport == null) {
			return;
		}

		this.propertyChangeSupport.firePropertyChange(fieldName, oldValue,
				newValue);
	}

	/**
	 * Method removeAllDatabaseConfig.
	 */
	public void removeAllDatabaseConfig() {
		// Clearing an already empty list still fires an event.
		this._databaseConfigList.clear();
		notifyPropertyChangeListeners("databaseConfigList", null,
				this._databaseConfigList);
	} // -- void removeAllDatabaseConfig()

	/**
	 * Method removeAllJdbcUrlMapping.
	 */
	public void removeAllJdbcUrlMapping() {
		this._jdbcUrlMappingList.clear();
		notifyPropertyChangeListeners("jdbcUrlMappingList", null,
				this._jdbcUrlMappingList);
	} // -- void removeAllJdbcUrlMapping()

	/**
	 * Method removeDatabaseConfig.
	 * 
	 * @param vDatabaseConfig
	 * @return boolean
	 */
	public boolean removeDatabaseConfig(final DatabaseConfig vDatabaseConfig) {
		// The event fires even when nothing was removed, so listeners cannot rely on an event
		// meaning the list changed.
		final boolean removed = this._databaseConfigList
				.remove(vDatabaseConfig);
		notifyPropertyChangeListeners("databaseConfigList", null,
				this._databaseConfigList);
		return removed;
	} // -- boolean removeDatabaseConfig(DatabaseConfig)

	/**
	 * Method removeDatabaseConfigAt.
	 * 
	 * @param index
	 * @return DatabaseConfig
	 */
	public DatabaseConfig removeDatabaseConfigAt(final int index) {
		// A bad index throws from the list itself before any notification, because this method has
		// no bounds check of its own.
		final Object obj = this._databaseConfigList.remove(index);
		notifyPropertyChangeListeners("databaseConfigList", null,
				this._databaseConfigList);
		return (DatabaseConfig) obj;
	} // -- DatabaseConfig removeDatabaseConfigAt(int)

	/**
	 * Method removeJdbcUrlMapping.
	 * 
	 * @param vJdbcUrlMapping
	 * @return boolean
	 */
	public boolean removeJdbcUrlMapping(final JdbcUrlMapping vJdbcUrlMapping) {
		final boolean removed = this._jdbcUrlMappingList
				.remove(vJdbcUrlMapping);
		notifyPropertyChangeListeners("jdbcUrlMappingList", null,
				this._jdbcUrlMappingList);
		return removed;
	} // -- boolean removeJdbcUrlMapping(JdbcUrlMapping)

	/**
	 * Method removeJdbcUrlMappingAt.
	 * 
	 * @param index
	 * @return JdbcUrlMapping
	 */
	public JdbcUrlMapping removeJdbcUrlMappingAt(final int index) {
		final Object obj = this._jdbcUrlMappingList.remove(index);
		notifyPropertyChangeListeners("jdbcUrlMappingList", null,
				this._jdbcUrlMappingList);
		return (JdbcUrlMapping) obj;
	} // -- JdbcUrlMapping removeJdbcUrlMappingAt(int)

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
		// The result is false only when no listener was ever added. Otherwise it is true even if
		// pcl was not registered.
		if (this.propertyChangeSupport == null) {
			return false;
		}
		this.propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	} // -- boolean removePropertyChangeListener(java.beans.PropertyChangeListener)

	/**
	 * Sets the value of field 'clientType'.
	 * 
	 * @param clientType
	 *            the value of field 'clientType'.
	 */
	public void setClientType(final String clientType) {
		// The old value is captured before the assignment so the event carries it. Setting an
		// equal non-null value fires nothing.
		Object oldClientType = this._clientType;
		this._clientType = clientType;
		notifyPropertyChangeListeners("clientType", oldClientType,
				this._clientType);
	} // -- void setClientType(String)

	/**
	 * Method setDatabaseConfig.
	 * 
	 * @param index
	 * @param vDatabaseConfig
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void setDatabaseConfig(final int index,
			final DatabaseConfig vDatabaseConfig)
			throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= this._databaseConfigList.size()) {
			throw new IndexOutOfBoundsException(
					"setDatabaseConfig: Index value '" + index
							+ "' not in range [0.."
							+ (this._databaseConfigList.size() - 1) + "]");
		}

		// The bounds check above allows only existing positions, 0..size-1. Appending must go
		// through addDatabaseConfig.
		this._databaseConfigList.set(index, vDatabaseConfig);
		notifyPropertyChangeListeners("databaseConfigList", null,
				this._databaseConfigList);
	} // -- void setDatabaseConfig(int, DatabaseConfig)

	/**
	 * Method setDatabaseConfig.
	 * 
	 * @param vDatabaseConfigArray
	 */
	public void setDatabaseConfig(final DatabaseConfig[] vDatabaseConfigArray) {
		// -- copy array
		this._databaseConfigList.clear();

		for (int i = 0; i < vDatabaseConfigArray.length; i++) {
			this._databaseConfigList.add(vDatabaseConfigArray[i]);
		}
		notifyPropertyChangeListeners("databaseConfigList", null,
				this._databaseConfigList);
	} // -- void setDatabaseConfig(DatabaseConfig[])

	/**
	 * Sets the value of field 'javaClasses'.
	 * 
	 * @param javaClasses
	 *            the value of field 'javaClasses'.
	 */
	public void setJavaClasses(final JavaClasses javaClasses) {
		// The old value is captured first so listeners see both the old and the new reference.
		Object oldJavaClasses = _javaClasses;
		this._javaClasses = javaClasses;
		notifyPropertyChangeListeners("javaClasses", oldJavaClasses,
				this._javaClasses);
	} // -- void setJavaClasses(JavaClasses)

	/**
	 * Method setJdbcUrlMapping.
	 * 
	 * @param index
	 * @param vJdbcUrlMapping
	 * @throws java.lang.IndexOutOfBoundsException
	 *             if the index given is outside the bounds of the collection
	 */
	public void setJdbcUrlMapping(final int index,
			final JdbcUrlMapping vJdbcUrlMapping)
			throws java.lang.IndexOutOfBoundsException {
		// check bounds for index
		if (index < 0 || index >= this._jdbcUrlMappingList.size()) {
			throw new IndexOutOfBoundsException("setJdbcUrlMapping: Index value '"
					+ index + "' not in range [0.."
					+ (this._jdbcUrlMappingList.size() - 1) + "]");
		}

		// Only existing slots can be replaced; position size is rejected above, unlike in the add
		// methods.
		this._jdbcUrlMappingList.set(index, vJdbcUrlMapping);
		notifyPropertyChangeListeners("jdbcUrlMappingList", null,
				this._jdbcUrlMappingList);
	} // -- void setJdbcUrlMapping(int, JdbcUrlMapping)

	/**
	 * Method setJdbcUrlMapping.
	 * 
	 * @param vJdbcUrlMappingArray
	 */
	public void setJdbcUrlMapping(final JdbcUrlMapping[] vJdbcUrlMappingArray) {
		// -- copy array
		this._jdbcUrlMappingList.clear();

		for (int i = 0; i < vJdbcUrlMappingArray.length; i++) {
			this._jdbcUrlMappingList.add(vJdbcUrlMappingArray[i]);
		}
		notifyPropertyChangeListeners("jdbcUrlMappingList", null,
				this._jdbcUrlMappingList);
	} // -- void setJdbcUrlMapping(JdbcUrlMapping[])

	/**
	 * @param loggerConfig
	 */
	public void setLoggerConfig(final LoggerConfig loggerConfig) {
		Object oldLoggerConfig = this._loggerConfig;
		this._loggerConfig = loggerConfig;
		notifyPropertyChangeListeners("loggerConfig", oldLoggerConfig,
				this._loggerConfig);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @throws org.exolab.castor.xml.MarshalException
	 *             if object is null or if any SAXException is thrown during
	 *             marshaling
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 * @return the unmarshaled JdbcConfig
	 */
	public static com.sydalia.javaperf.instrument.conf.JdbcConfig unmarshal(
			final java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		// Castor builds a new instance through the no-argument constructor. The cast holds because
		// the target class passed in is this class.
		return (com.sydalia.javaperf.instrument.conf.JdbcConfig) org.exolab.castor.xml.Unmarshaller
				.unmarshal(
						com.sydalia.javaperf.instrument.conf.JdbcConfig.class,
						reader);
	} // -- JdbcConfig unmarshal(java.io.Reader)

	/**
	 * Method validate.
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		// A new Validator is used for each call, so nothing is shared between calls.
		final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	} // -- void validate()

}
