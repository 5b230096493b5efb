/*
 * Holds a text content and an optional boolean flag, converts itself to and from XML through
 * Castor, and reports each change to registered PropertyChangeListener objects. Each setter saves
 * the old value, stores the new one, then fires a change event. Until addPropertyChangeListener
 * creates the PropertyChangeSupport, every fire is a no-op. The flag has a companion has-flag, so
 * an explicit false can be told apart from a value that was never set.
 */
package com.sydalia.javaperf.instrument.conf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

public class ExceptionseekerRuleConditional
implements java.io.Serializable
{
	private String _content = "";
	private boolean _extendToPackage;
	/**
	 * Marks the flag as present, since a primitive boolean cannot be null; setExtendToPackage sets
	 * it and deleteExtendToPackage clears it.
	 */
	private boolean _has_extendToPackage;
	/**
	 * Created by the first addPropertyChangeListener call and never reset, so it stays null only
	 * while no listener has ever been added.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;
	static Class class$com$precise$javaperf$instrument$conf$ExceptionseekerRuleConditional;
	
	public ExceptionseekerRuleConditional()
	{
		// No listener can exist yet, so this only stores the empty string and the change event is
		// dropped.
		setContent("");
	}

	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
		if (propertyChangeSupport == null)
			propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
	}

	/**
	 * Clears only the has-flag and leaves the stored boolean as it was, so getExtendToPackage
	 * still returns the last value, while listeners see it change to null.
	 */
	public void deleteExtendToPackage()
	{
		_has_extendToPackage = false;
		notifyPropertyChangeListeners("extendToPackage", _extendToPackage ? Boolean.TRUE : Boolean.FALSE, null);
	}

	public String getContent()
	{
		return _content;
	}

	public boolean getExtendToPackage()
	{
		return _extendToPackage;
	}

	public boolean hasExtendToPackage()
	{
		return _has_extendToPackage;
	}

	public boolean isExtendToPackage()
	{
		return _extendToPackage;
	}

	public boolean isValid()
	{
		try
		{
			validate();
		} catch (org.exolab.castor.xml.ValidationException vex)
		{
			return false;
		}
		return true;
	}

	public void marshal(Writer writer)
		throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		Marshaller.marshal(this, writer);
	}

	public void marshal(org.xml.sax.ContentHandler contentHandler)
		throws IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		Marshaller.marshal(this, contentHandler);
	}

	protected void notifyPropertyChangeListeners(String propertyName, Object oldValue, Object newValue)
	{
		if (propertyChangeSupport == null)
			return;
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Returns false only while no listener was ever added; after that it returns true even when
	 * the given listener was not registered.
	 */
	public boolean removePropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
		if (propertyChangeSupport == null)
		{
			return false;
		} else
		{
			propertyChangeSupport.removePropertyChangeListener(propertyChangeListener);
			return true;
		}
	}

	public void setContent(String _content)
	{
		Object oldContent = this._content;
		this._content = _content;
		notifyPropertyChangeListeners("content", oldContent, this._content);
	}

	/**
	 * PropertyChangeSupport skips a fire when old and new are equal and non-null. Starting from
	 * false, two calls of setExtendToPackage(true) fire once: FALSE to TRUE fires, TRUE to TRUE
	 * does not. The has-flag is set in both calls.
	 */
	public void setExtendToPackage(boolean _extendToPackage)
	{
		Object oldExtendToPackage = this._extendToPackage ? Boolean.TRUE : Boolean.FALSE;
		this._extendToPackage = _extendToPackage;
		_has_extendToPackage = true;
		notifyPropertyChangeListeners("extendToPackage", oldExtendToPackage, this._extendToPackage ? Boolean.TRUE : Boolean.FALSE);
	}

	public static com.sydalia.javaperf.instrument.conf.ExceptionseekerRuleConditional unmarshal(Reader reader)
		throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		// The first call resolves the class through class$ and caches it in the static field;
		// later calls reuse the cached Class, and Castor builds the object from the reader's XML.
		return (com.sydalia.javaperf.instrument.conf.ExceptionseekerRuleConditional)Unmarshaller.unmarshal(class$com$precise$javaperf$instrument$conf$ExceptionseekerRuleConditional != null ? class$com$precise$javaperf$instrument$conf$ExceptionseekerRuleConditional : (class$com$precise$javaperf$instrument$conf$ExceptionseekerRuleConditional = class$("com.sydalia.javaperf.instrument.conf.ExceptionseekerRuleConditional")), reader);
	}

	public void validate()
		throws org.exolab.castor.xml.ValidationException
	{
		Validator validator = new Validator();
		validator.validate(this);
	}

	static Class class$(String className)
	{
		try
		{
			try
			{
				return Class.forName(className);
			} catch (ClassNotFoundException classnotfoundexception)
			{
				// initCause returns Throwable, a checked type, so this throw relies on the outer
				// catch, which passes the same error on through rethrow.
				throw new NoClassDefFoundError().initCause(classnotfoundexception);
			}
		}
		catch(Throwable th)
		{
			throw rethrow(th);
		}
	}	
	// Throws the given throwable without the compiler requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T {
	      throw (T)t;
	    }	
}
