package com.sydalia.javaperf.trace.plugin.xml;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class FormatterRef.
 */
public class FormatterRef implements java.io.Serializable
{
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/**
	 * Field _name.
	 */
	private String _name;

	/**
	 * Field propertyChangeSupport.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	// -----------/
	// - Methods -/
	// -----------/

	public void addPropertyChangeListener(final java.beans.PropertyChangeListener pcl)
	{
		// Support is created only on the first listener; until then setters fire nothing.
		if (propertyChangeSupport == null)
		{
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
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
			// Any validation failure collapses to false and its detail is lost.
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
		// Castor writes this object as XML to the writer using its mapping for this class.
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
		// Does nothing until a listener has been added.
		if (propertyChangeSupport == null) { return; }
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener pcl)
	{
		if (propertyChangeSupport == null) { return false; }
		// True means only that support exists, not that this listener was registered before.
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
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
		// The old value is captured before assignment, so listeners receive both the previous and
		// the new name; PropertyChangeSupport skips the event when both are equal and non-null.
		notifyPropertyChangeListeners("name", oldName, _name);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @return FormatterRef
	 */
	public static com.sydalia.javaperf.trace.plugin.xml.FormatterRef unmarshal(final java.io.Reader reader)
	        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		// Castor builds a new instance from the reader; malformed or invalid input throws instead
		// of returning null.
		return (com.sydalia.javaperf.trace.plugin.xml.FormatterRef) Unmarshaller.unmarshal(
		        com.sydalia.javaperf.trace.plugin.xml.FormatterRef.class, reader);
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
		validator.validate(this);
	}
}
