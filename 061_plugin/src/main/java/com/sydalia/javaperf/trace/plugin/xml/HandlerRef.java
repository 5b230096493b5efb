package com.sydalia.javaperf.trace.plugin.xml;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class HandlerRef.
 */
public class HandlerRef implements java.io.Serializable
{
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/**
	 * Field _name.
	 */
	private String _name;

	/**
	 * Field _level.
	 */
	private String _level;

	/**
	 * Field _formatterRef.
	 */
	private FormatterRef _formatterRef;

	/**
	 * Field propertyChangeSupport.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	// -----------/
	// - Methods -/
	// -----------/

	public void addPropertyChangeListener(final java.beans.PropertyChangeListener pcl)
	{
		if (propertyChangeSupport == null)
		{
			// Support is created on the first listener; setters before that fire no events.
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * Returns the value of field 'formatterRef'.
	 * 
	 * @return FormatterRef
	 */
	public FormatterRef getFormatterRef()
	{
		// May be null until setFormatterRef is called or the XML supplied one; the returned object
		// is shared, not copied.
		return _formatterRef;
	}

	/**
	 * Returns the value of field 'level'.
	 * 
	 * @return String
	 */
	public String getLevel()
	{
		return _level;
	}

	/**
	 * Returns the value of field 'name'.
	 * 
	 * @return String
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Method isValid.
	 * 
	 * @return boolean
	 */
	public boolean isValid()
	{
		try
		{
			// Any validation failure yields false, with the detail dropped.
			validate();
		}
		catch (final org.exolab.castor.xml.ValidationException vex)
		{
			return false;
		}
		return true;
	}

	public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
	        org.exolab.castor.xml.ValidationException
	{
		// Castor writes this object, including its formatterRef, as XML to the writer.
		Marshaller.marshal(this, out);
	}

	public void marshal(final org.xml.sax.ContentHandler handler) throws java.io.IOException,
	        org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		Marshaller.marshal(this, handler);
	}

	/**
	 * Method notifyPropertyChangeListeners.
	 * 
	 * @param fieldName
	 * @param oldValue
	 * @param newValue
	 */
	protected void notifyPropertyChangeListeners(final String fieldName, final Object oldValue, final Object newValue)
	{
		if (propertyChangeSupport == null) { return; }
		// The event carries old and new values; it is skipped when they are equal and non-null.
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener pcl)
	{
		if (propertyChangeSupport == null) { return false; }
		// Returns true whenever support exists, even if this listener was never added.
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	 * Sets the value of field 'formatterRef'.
	 * 
	 * @param formatterRef
	 *            the value of field 'formatterRef'.
	 */
	public void setFormatterRef(final FormatterRef formatterRef)
	{
		final Object oldFormatterRef = _formatterRef;
		_formatterRef = formatterRef;
		// The reference is stored as given, so later changes made through that FormatterRef fire
		// events only on its own listeners, not on this object's.
		notifyPropertyChangeListeners("formatterRef", oldFormatterRef, _formatterRef);
	}

	/**
	 * Sets the value of field 'level'.
	 * 
	 * @param level
	 *            the value of field 'level'.
	 */
	public void setLevel(final String level)
	{
		final Object oldLevel = _level;
		_level = level;
		notifyPropertyChangeListeners("level", oldLevel, _level);
	}

	/**
	 * Sets the value of field 'name'.
	 * 
	 * @param name
	 *            the value of field 'name'.
	 */
	public void setName(final String name)
	{
		final Object oldName = _name;
		_name = name;
		notifyPropertyChangeListeners("name", oldName, _name);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @return HandlerRef
	 */
	public static com.sydalia.javaperf.trace.plugin.xml.HandlerRef unmarshal(final java.io.Reader reader)
	        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		// Castor builds a new HandlerRef from the reader; malformed or invalid input throws rather
		// than returning null.
		return (com.sydalia.javaperf.trace.plugin.xml.HandlerRef) Unmarshaller.unmarshal(
		        com.sydalia.javaperf.trace.plugin.xml.HandlerRef.class, reader);
	}

	/**
	 * 
	 * 
	 * @throws org.exolab.castor.xml.ValidationException
	 *             if this object is an invalid instance according to the
	 *             schema
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException
	{
		final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		// Validation runs against the schema rules for this class on every call, with a new
		// Validator each time.
		validator.validate(this);
	}
}
