package com.sydalia.javaperf.trace.plugin.xml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class HandlerConfig.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class HandlerConfig implements java.io.Serializable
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
	 * Field _handlerRefList.
	 */
	private List _handlerRefList;

	/**
	 * Field _level.
	 */
	private String _level;

	/**
	 * Field propertyChangeSupport.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;

	// ----------------/
	// - Constructors -/
	// ----------------/

	public HandlerConfig()
	{
		super();
		// Repeats the field initializer; no listener can exist yet, so this fires nothing.
		setXmlns("http://www.vendor.example");
		_propertyList = new ArrayList();
		// Both lists are created once here and never replaced; all list methods rely on them being
		// non-null.
		_handlerRefList = new ArrayList();
	}

	// -----------/
	// - Methods -/
	// -----------/

	public void addHandlerRef(final HandlerRef vHandlerRef) throws IndexOutOfBoundsException
	{
		_handlerRefList.add(vHandlerRef);
		// The live list is sent as the new value with a null old value, so listeners see the
		// current contents, not a before-and-after pair.
		notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vHandlerRef
	 * @throws IndexOutOfBoundsException
	 *             if the index {@code index} is negative or greater than the
	 *             current size of the list
	 */
	public void addHandlerRef(final int index, final HandlerRef vHandlerRef) throws IndexOutOfBoundsException
	{
		// Inserting at an index equal to the size appends; anything larger or negative is rejected
		// by the list.
		_handlerRefList.add(index, vHandlerRef);
		notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
	}

	public void addProperty(final Property vProperty) throws IndexOutOfBoundsException
	{
		_propertyList.add(vProperty);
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
		_propertyList.add(index, vProperty);
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
	}

	public void addPropertyChangeListener(final java.beans.PropertyChangeListener pcl)
	{
		if (propertyChangeSupport == null)
		{
			// Support is created lazily, so notifications are skipped until the first listener
			// arrives.
			propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
		}
		propertyChangeSupport.addPropertyChangeListener(pcl);
	}

	/**
	 * Method enumerateHandlerRef.
	 * 
	 * @return Enumeration
	 */
	public java.util.Enumeration enumerateHandlerRef()
	{
		return Collections.enumeration(_handlerRefList);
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
	 * Method getHandlerRef.
	 * 
	 * @param index
	 * @throws IndexOutOfBoundsException
	 *             if the index {@code index} is negative or not less than the
	 *             current size of the list
	 * @return HandlerRef
	 */
	public HandlerRef getHandlerRef(final int index) throws IndexOutOfBoundsException
	{
		// check bounds for index
		if (index < 0 || index >= _handlerRefList.size())
		{
			// For an empty list the message shows "[0..-1]".
			throw new IndexOutOfBoundsException("getHandlerRef: Index value '" + index
			        + "' not in range [0.." + (_handlerRefList.size() - 1) + "]");
		}

		return (HandlerRef) _handlerRefList.get(index);
	}

	/**
	 * Method getHandlerRef.Returns the contents of the collection in an Array.
	 * 
	 * @return HandlerRef[]
	 */
	public HandlerRef[] getHandlerRef()
	{
		final HandlerRef[] array = new HandlerRef[0];
		// A zero-length typed array makes toArray return a HandlerRef array of exactly the list
		// size; empty gives an empty array.
		return (HandlerRef[]) _handlerRefList.toArray(array);
	}

	/**
	 * Method getHandlerRefCount.
	 * 
	 * @return int
	 */
	public int getHandlerRefCount()
	{
		return _handlerRefList.size();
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
			// Returns false for any schema violation, discarding the reason; call validate to see
			// it.
			validate();
		}
		catch (final org.exolab.castor.xml.ValidationException vex)
		{
			return false;
		}
		return true;
	}

	/**
	 * Method iterateHandlerRef.
	 * 
	 * @return Iterator
	 */
	public java.util.Iterator iterateHandlerRef()
	{
		return _handlerRefList.iterator();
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
		// No-op until a listener has been registered.
		if (propertyChangeSupport == null) { return; }
		propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
	}

	public void removeAllHandlerRef()
	{
		_handlerRefList.clear();
		notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
	}

	public void removeAllProperty()
	{
		_propertyList.clear();
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
	}

	public boolean removeHandlerRef(final HandlerRef vHandlerRef)
	{
		final boolean removed = _handlerRefList.remove(vHandlerRef);
		// Notifies even when the element was absent and nothing changed.
		notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
		return removed;
	}

	/**
	 * Method removeHandlerRefAt.
	 * 
	 * @param index
	 * @return HandlerRef
	 */
	public HandlerRef removeHandlerRefAt(final int index)
	{
		// No explicit bounds check here; an invalid index throws from the list before any
		// notification.
		final Object obj = _handlerRefList.remove(index);
		notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
		return (HandlerRef) obj;
	}

	public boolean removeProperty(final Property vProperty)
	{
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
		final Object obj = _propertyList.remove(index);
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
		return (Property) obj;
	}

	public boolean removePropertyChangeListener(final java.beans.PropertyChangeListener pcl)
	{
		// True only shows support exists, not that this listener was present.
		if (propertyChangeSupport == null) { return false; }
		propertyChangeSupport.removePropertyChangeListener(pcl);
		return true;
	}

	/**
	 * 
	 * 
	 * @param index
	 * @param vHandlerRef
	 * @throws IndexOutOfBoundsException
	 *             if the index {@code index} is negative or not less than the
	 *             current size of the list
	 */
	public void setHandlerRef(final int index, final HandlerRef vHandlerRef) throws IndexOutOfBoundsException
	{
		// check bounds for index
		if (index < 0 || index >= _handlerRefList.size())
		{
			throw new IndexOutOfBoundsException("setHandlerRef: Index value '" + index
			        + "' not in range [0.." + (_handlerRefList.size() - 1) + "]");
		}

		// Index equal to the size is refused above, since set replaces an element and cannot
		// append.
		_handlerRefList.set(index, vHandlerRef);
		notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
	}

	public void setHandlerRef(final HandlerRef[] vHandlerRefArray)
	{
		// -- copy array
		_handlerRefList.clear();

		// A null array throws after the list was cleared, leaving it empty and with no
		// notification sent.
		for (int i = 0; i < vHandlerRefArray.length; i++)
		{
			_handlerRefList.add(vHandlerRefArray[i]);
		}
		notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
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
		// Old value is taken before assignment, so listeners get both previous and new level.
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

		// Same rule as setHandlerRef: only indexes 0 to size minus one are accepted.
		_propertyList.set(index, vProperty);
		notifyPropertyChangeListeners("propertyList", null, _propertyList);
	}

	public void setProperty(final Property[] vPropertyArray)
	{
		// -- copy array
		_propertyList.clear();

		// A null array empties the list first and then throws, with no notification sent.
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
	 * @return HandlerConfig
	 */
	public static com.sydalia.javaperf.trace.plugin.xml.HandlerConfig unmarshal(final java.io.Reader reader)
	        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		// Castor builds a new HandlerConfig, including both lists, from the reader; bad input
		// throws.
		return (com.sydalia.javaperf.trace.plugin.xml.HandlerConfig) Unmarshaller.unmarshal(
		        com.sydalia.javaperf.trace.plugin.xml.HandlerConfig.class, reader);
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
		// Checks this object against its schema rules; each call builds a fresh Validator.
		validator.validate(this);
	}
}
