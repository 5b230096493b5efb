package com.sydalia.javaperf.trace.plugin.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class FormatterConfig.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class FormatterConfig implements java.io.Serializable
{
	// --------------------------/
	// - Class/Member Variables -/
	// --------------------------/

	/**
	 * Field _xmlns.
	 */
	private String _xmlns = "http://www.vendor.example";

	/**
	 * Field _name.
	 */
	private String _name;

	/**
	 * Field _type.
	 */
	private String _type;

	/**
	 * Field _propertyList.
	 */
	private List _propertyList;

	/**
	 * Field propertyChangeSupport.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	// ----------------/
	// - Constructors -/
	// ----------------/

	public FormatterConfig()
	{
		super();
		// The field initializer already holds this value; the setter repeats it, but no listener
		// can be registered yet inside the constructor, so no event fires here.
		setXmlns("http://www.vendor.example");
		// The list is created here and never replaced, so every accessor may assume it is
		// non-null; clearing or setting never swaps the instance.
		_propertyList = new ArrayList();
	}

	// -----------/
	// - Methods -/
	// -----------/

	public void addProperty(final Property vProperty) throws IndexOutOfBoundsException
	{
		_propertyList.add(vProperty);
		// Old value is passed as null and new value is the live list itself, so listeners see the
		// mutated list, not a snapshot, and cannot diff against a previous state.
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vProperty
	 * @throws IndexOutOfBoundsException
	 *             if the index {@code index} is negative or greater than the
	 *             current size of the list
	 */
	public void addProperty(final int index, final Property vProperty) throws IndexOutOfBoundsException
	{
		// The list itself rejects an index below zero or above the size; inserting at exactly the
		// size appends.
		_propertyList.add(index, vProperty);
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
	}

	public void addPropertyChangeListener(final java.beans.PropertyChangeListener pcl)
	{
		// Support is created lazily on the first listener, so objects that never get a listener
		// carry no support object and every notify is a no-op.
		if (propertyChangeSupport == null)
		{
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * Method enumerateProperty.
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateProperty()
	{
		return Collections.enumeration(_propertyList);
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
	 * Method getProperty.
	 * 
	 * @param index
	 * @throws IndexOutOfBoundsException
	 *             if the index {@code index} is negative or not less than the
	 *             current size of the list
	 * @return Property
	 */
	public Property getProperty(final int index) throws IndexOutOfBoundsException
	{
		// check bounds for index
		if (index < 0 || index >= _propertyList.size())
		{
			// With an empty list the message reads "[0..-1]", since the upper bound is size minus
			// one.
			throw new IndexOutOfBoundsException("getProperty: Index value '" + index
			        + "' not in range [0.." + (_propertyList.size() - 1) + "]");
		}

		return (Property) _propertyList.get(index);
	}

	/**
	 * Method getProperty.Returns the contents of the collection in an Array.
	 * 
	 * @return Property[]
	 */
	public Property[] getProperty()
	{
		// A zero-length typed array lets toArray allocate a correctly sized Property array; an
		// empty list yields an empty array, never null.
		final Property[] array = new Property[0];
		return (Property[]) _propertyList.toArray(array);
	}

	/**
	 * Method getPropertyCount.
	 * 
	 * @return int
	 */
	public int getPropertyCount()
	{
		return _propertyList.size();
	}

	/**
	 * Returns the value of field 'type'.
	 * 
	 * @return String
	 */
	public String getType()
	{
		return _type;
	}

	/**
	 * Returns the value of field 'xmlns'.
	 * 
	 * @return String
	 */
	public String getXmlns()
	{
		return _xmlns;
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
			// Any schema violation ends up as false here; the detail in the exception is dropped,
			// so call validate directly to learn what failed.
			validate();
		}
		catch (final org.exolab.castor.xml.ValidationException vex)
		{
			return false;
		}
		return true;
	}

	/**
	 * Method iterateProperty.
	 * 
	 * @return Iterator
	 */
	public java.util.Iterator iterateProperty()
	{
		return _propertyList.iterator();
	}

	// Castor marshals this object by its mapping; failures surface as MarshalException or
	// ValidationException rather than returning a partial result.
	public void marshal(final java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
	        org.exolab.castor.xml.ValidationException
	{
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
		// Without any registered listener nothing is fired, and no support object is created just
		// to notify.
		if (propertyChangeSupport == null) { return; }
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	public void removeAllProperty()
	{
		_propertyList.clear();
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
	}

	public boolean removeProperty(final Property vProperty)
	{
		// Listeners are notified even when nothing was removed, so a change event does not prove
		// the list changed.
		final boolean removed = _propertyList.remove(vProperty);
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
		return removed;
	}

	/**
	 * Method removePropertyAt.
	 * 
	 * @param index
	 * @return Property
	 */
	public Property removePropertyAt(final int index)
	{
		// Unlike getProperty, no explicit check is made here; a bad index throws from the list
		// with its own message, before any notification.
		final Object obj = _propertyList.remove(index);
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
		return (Property) obj;
	}

	public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener pcl)
	{
		// Returns false only when no listener was ever added; true does not mean the given
		// listener was actually registered.
		if (propertyChangeSupport == null) { return false; }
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
		notifyPropertyChangeListeners("name", oldName, _name);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vProperty
	 * @throws IndexOutOfBoundsException
	 *             if the index {@code index} is negative or not less than the
	 *             current size of the list
	 */
	public void setProperty(final int index, final Property vProperty) throws IndexOutOfBoundsException
	{
		// check bounds for index
		if (index < 0 || index >= _propertyList.size())
		{
			throw new IndexOutOfBoundsException("setProperty: Index value '" + index
			        + "' not in range [0.." + (_propertyList.size() - 1) + "]");
		}

		// The bounds check above is stricter than add: an index equal to the size is rejected
		// because set replaces, it cannot append.
		_propertyList.set(index, vProperty);
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
	}

	public void setProperty(final Property[] vPropertyArray)
	{
		// -- copy array
		_propertyList.clear();

		// A null array throws NullPointerException after the list has already been cleared,
		// leaving it empty with no notification sent.
		for (int i = 0; i < vPropertyArray.length; i++)
		{
			_propertyList.add(vPropertyArray[i]);
		}
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
	}

	/**
	 * Sets the value of field 'type'.
	 * 
	 * @param type
	 *            the value of field 'type'.
	 */
	public void setType(final String type)
	{
		final Object oldType = _type;
		_type = type;
		notifyPropertyChangeListeners("type", oldType, _type);
	}

	/**
	 * Sets the value of field 'xmlns'.
	 * 
	 * @param xmlns
	 *            the value of field 'xmlns'.
	 */
	public void setXmlns(final String xmlns)
	{
		final Object oldXmlns = _xmlns;
		_xmlns = xmlns;
		notifyPropertyChangeListeners("xmlns", oldXmlns, _xmlns);
	}

	/**
	 * Method unmarshal.
	 * 
	 * @param reader
	 * @return FormatterConfig
	 */
	public static com.sydalia.javaperf.trace.plugin.xml.FormatterConfig unmarshal(final java.io.Reader reader)
	        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		// Castor maps the content of the reader onto a new instance of this class; malformed or
		// invalid input throws rather than returning null.
		return (com.sydalia.javaperf.trace.plugin.xml.FormatterConfig) Unmarshaller.unmarshal(
		        com.sydalia.javaperf.trace.plugin.xml.FormatterConfig.class, reader);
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
		// A new Validator is built on each call, so validation keeps no state between calls.
		final org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}
}
