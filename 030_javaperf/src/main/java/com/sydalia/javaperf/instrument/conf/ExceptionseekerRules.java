/*
 * Holds a set of rules: an optional boolean that switches filtering on, plus one include filter
 * and one exclude filter. It converts the whole set to and from XML through Castor. Setters save
 * the old value, store the new one and fire a PropertyChangeEvent, which reaches listeners only
 * after addPropertyChangeListener has created the shared PropertyChangeSupport. The boolean has a
 * has-flag that records whether it was ever set; the two filter fields start null and have no such
 * flag.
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

public class ExceptionseekerRules
implements java.io.Serializable
{
	private boolean _exceptionseekerFilterEnabled;
	/**
	 * True only between a call to setExceptionseekerFilterEnabled and a call to
	 * deleteExceptionseekerFilterEnabled; a fresh instance reports false here and false as the
	 * value.
	 */
	private boolean _has_exceptionseekerFilterEnabled;
	private ExceptionseekerIncludeFilter _exceptionseekerIncludeFilter;
	private ExceptionseekerExcludeFilter _exceptionseekerExcludeFilter;
	/**
	 * Null until the first addPropertyChangeListener call; notifyPropertyChangeListeners and
	 * removePropertyChangeListener both check for that.
	 */
	private java.beans.PropertyChangeSupport propertyChangeSupport;
	static Class class$com$precise$javaperf$instrument$conf$ExceptionseekerRules;

	public void addPropertyChangeListener(PropertyChangeListener propertyChangeListener)
	{
		if (propertyChangeSupport == null)
			propertyChangeSupport = new PropertyChangeSupport(this);
		propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
	}

	/**
	 * Leaves the stored boolean untouched, so isExceptionseekerFilterEnabled keeps returning the
	 * old value and only hasExceptionseekerFilterEnabled changes; listeners get the old value and
	 * null.
	 */
	public void deleteExceptionseekerFilterEnabled()
	{
		_has_exceptionseekerFilterEnabled = false;
		notifyPropertyChangeListeners("exceptionseekerFilterEnabled", _exceptionseekerFilterEnabled ? Boolean.TRUE : Boolean.FALSE, null);
	}

	public ExceptionseekerExcludeFilter getExceptionseekerExcludeFilter()
	{
		return _exceptionseekerExcludeFilter;
	}

	public boolean getExceptionseekerFilterEnabled()
	{
		return _exceptionseekerFilterEnabled;
	}

	public ExceptionseekerIncludeFilter getExceptionseekerIncludeFilter()
	{
		return _exceptionseekerIncludeFilter;
	}

	public boolean hasExceptionseekerFilterEnabled()
	{
		return _has_exceptionseekerFilterEnabled;
	}

	public boolean isExceptionseekerFilterEnabled()
	{
		return _exceptionseekerFilterEnabled;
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

	/**
	 * With no support object this returns silently, so a change made before any listener is added
	 * is never reported to anyone.
	 */
	protected void notifyPropertyChangeListeners(String propertyName, Object oldValue, Object newValue)
	{
		if (propertyChangeSupport == null)
			return;
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * True means a support object exists, not that this listener was found and removed.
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

	/**
	 * Stores the reference as given, null included; passing the object already held fires no
	 * event, because PropertyChangeSupport skips equal non-null values.
	 */
	public void setExceptionseekerExcludeFilter(ExceptionseekerExcludeFilter _exceptionseekerExcludeFilter)
	{
		Object oldExceptionseekerExcludeFilter = this._exceptionseekerExcludeFilter;
		this._exceptionseekerExcludeFilter = _exceptionseekerExcludeFilter;
		notifyPropertyChangeListeners("exceptionseekerExcludeFilter", oldExceptionseekerExcludeFilter, this._exceptionseekerExcludeFilter);
	}

	/**
	 * Example: on a fresh instance, setExceptionseekerFilterEnabled(false) fires nothing, because
	 * old FALSE equals new FALSE, yet it still sets the has-flag to true.
	 */
	public void setExceptionseekerFilterEnabled(boolean _exceptionseekerFilterEnabled)
	{
		Object oldExceptionseekerFilterEnabled = this._exceptionseekerFilterEnabled ? Boolean.TRUE : Boolean.FALSE;
		this._exceptionseekerFilterEnabled = _exceptionseekerFilterEnabled;
		_has_exceptionseekerFilterEnabled = true;
		notifyPropertyChangeListeners("exceptionseekerFilterEnabled", oldExceptionseekerFilterEnabled, this._exceptionseekerFilterEnabled ? Boolean.TRUE : Boolean.FALSE);
	}

	public void setExceptionseekerIncludeFilter(ExceptionseekerIncludeFilter _exceptionseekerIncludeFilter)
	{
		Object oldExceptionseekerIncludeFilter = this._exceptionseekerIncludeFilter;
		this._exceptionseekerIncludeFilter = _exceptionseekerIncludeFilter;
		notifyPropertyChangeListeners("exceptionseekerIncludeFilter", oldExceptionseekerIncludeFilter, this._exceptionseekerIncludeFilter);
	}

	public static ExceptionseekerRules unmarshal(Reader reader)
		throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
	{
		// Resolves and caches the Class on first use, then lets Castor build an
		// ExceptionseekerRules from the reader's XML.
		return (ExceptionseekerRules)Unmarshaller.unmarshal(class$com$precise$javaperf$instrument$conf$ExceptionseekerRules != null ? class$com$precise$javaperf$instrument$conf$ExceptionseekerRules : (class$com$precise$javaperf$instrument$conf$ExceptionseekerRules = class$("com.sydalia.javaperf.instrument.conf.ExceptionseekerRules")), reader);
	}

	public void validate()
		throws org.exolab.castor.xml.ValidationException
	{
		// A new Validator is used for each call; its ValidationException goes to the caller, and
		// isValid maps it to false.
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
				throw new NoClassDefFoundError().initCause(classnotfoundexception);
			}
		}
		catch(Throwable th)
		{
			// Every Throwable from the lookup, including the NoClassDefFoundError built above,
			// leaves unchanged through rethrow.
			throw rethrow(th);
		}
	}
	// Throws the given throwable without the compiler requiring it to be declared.
	private static <T extends Throwable> RuntimeException rethrow( Throwable t ) throws T {
	      throw (T)t;
	    }	
}
