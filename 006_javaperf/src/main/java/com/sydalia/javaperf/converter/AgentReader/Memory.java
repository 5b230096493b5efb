/*
 * Holds memory and garbage-collection figures as primitive fields, each paired with a boolean
 * presence flag, and maps them to and from XML through Castor's Marshaller, Unmarshaller and
 * Validator. Each setter stores its value, raises the matching flag and then reports the old and
 * new boxed values to any registered PropertyChangeListener. Each delete method lowers the flag
 * without touching the stored value and reports that value going to null. Listener support is
 * created lazily by the first addPropertyChangeListener call, so changes made before then reach no
 * one. The static unmarshal resolves the Class object by name once and caches it for later calls.
 */
package com.sydalia.javaperf.converter.AgentReader;

import java.io.Serializable;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

public class Memory implements Serializable {
  
    /**
     * A primitive cannot be null, so whether this figure was ever supplied is recorded only by
     * _has_totalMemory; the value itself stays 0 until a setter runs.
     */
    private long _totalMemory;
  
    /**
     * Becomes true in setTotalMemory and false in deleteTotalMemory; each other _has_ field pairs
     * with its neighbouring value field the same way.
     */
    private boolean _has_totalMemory;
  
    private long _freeMemory;
  
    private boolean _has_freeMemory;
  
    private long _freeMemoryMaximum;
  
    private boolean _has_freeMemoryMaximum;
  
    private long _freeMemoryMinimum;
  
    private boolean _has_freeMemoryMinimum;
  
    private long _majorGcCount;
  
    private boolean _has_majorGcCount;
  
    /**
     * The only floating-point figure here, so its setter and delete method box it as Double rather
     * than Long.
     */
    private double _majorGcTime;
  
    private boolean _has_majorGcTime;
  
    private long _majorGcMem;
  
    private boolean _has_majorGcMem;
  
    private long _totalGcCount;
  
    private boolean _has_totalGcCount;
  
    private long _totalGcMem;
  
    private boolean _has_totalGcMem;
  
      //---------------/
     //- Constructors -/
    //---------------/

    public Memory() {
        super();
    }
  
      //-----------/
     //- Methods -/
    //-----------/

    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        // The support object is built on first registration, which is why
        // notifyPropertyChangeListeners and removePropertyChangeListener must both handle null.
        if (propertyChangeSupport == null)
        {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * The stored number is kept, so getFreeMemory still returns it; only hasFreeMemory shows the
     * deletion. For example, after setFreeMemory(512) this call reports 512 changing to null, and
     * getFreeMemory() still gives 512.
     */
    public void deleteFreeMemory()
    {
        this._has_freeMemory= false;
        // A null new value means PropertyChangeSupport never treats the old and new values as
        // equal, so this event is always delivered to registered listeners.
        notifyPropertyChangeListeners("freeMemory", new Long(_freeMemory), null);
    } //-- void deleteFreeMemory() 

    public void deleteFreeMemoryMaximum()
    {
        this._has_freeMemoryMaximum= false;
        notifyPropertyChangeListeners("freeMemoryMaximum", new Long(_freeMemoryMaximum), null);
    } //-- void deleteFreeMemoryMaximum() 

    public void deleteFreeMemoryMinimum()
    {
        this._has_freeMemoryMinimum= false;
        notifyPropertyChangeListeners("freeMemoryMinimum", new Long(_freeMemoryMinimum), null);
    } //-- void deleteFreeMemoryMinimum() 

    public void deleteMajorGcCount()
    {
        this._has_majorGcCount= false;
        notifyPropertyChangeListeners("majorGcCount", new Long(_majorGcCount), null);
    } //-- void deleteMajorGcCount() 

    public void deleteMajorGcMem()
    {
        this._has_majorGcMem= false;
        notifyPropertyChangeListeners("majorGcMem", new Long(_majorGcMem), null);
    } //-- void deleteMajorGcMem() 

    public void deleteMajorGcTime()
    {
        this._has_majorGcTime= false;
        notifyPropertyChangeListeners("majorGcTime", new Double(_majorGcTime), null);
    } //-- void deleteMajorGcTime() 

    public void deleteTotalGcCount()
    {
        this._has_totalGcCount= false;
        notifyPropertyChangeListeners("totalGcCount", new Long(_totalGcCount), null);
    } //-- void deleteTotalGcCount() 

    public void deleteTotalGcMem()
    {
        this._has_totalGcMem= false;
        notifyPropertyChangeListeners("totalGcMem", new Long(_totalGcMem), null);
    } //-- void deleteTotalGcMem() 

    public void deleteTotalMemory()
    {
        this._has_totalMemory= false;
        notifyPropertyChangeListeners("totalMemory", new Long(_totalMemory), null);
    } //-- void deleteTotalMemory() 

    /**
     * Returns the raw field whether or not the flag is set, giving 0 when the value was never
     * supplied; callers that must tell 0 from absent check hasFreeMemory first.
     */
    public long getFreeMemory()
    {
        return this._freeMemory;
    } //-- long getFreeMemory() 

    public long getFreeMemoryMaximum()
    {
        return this._freeMemoryMaximum;
    } //-- long getFreeMemoryMaximum() 

    public long getFreeMemoryMinimum()
    {
        return this._freeMemoryMinimum;
    } //-- long getFreeMemoryMinimum() 

    public long getMajorGcCount()
    {
        return this._majorGcCount;
    } //-- long getMajorGcCount() 

    public long getMajorGcMem()
    {
        return this._majorGcMem;
    } //-- long getMajorGcMem() 

    public double getMajorGcTime()
    {
        return this._majorGcTime;
    } //-- double getMajorGcTime() 

    public long getTotalGcCount()
    {
        return this._totalGcCount;
    } //-- long getTotalGcCount() 

    public long getTotalGcMem()
    {
        return this._totalGcMem;
    } //-- long getTotalGcMem() 

    public long getTotalMemory()
    {
        return this._totalMemory;
    } //-- long getTotalMemory() 

    /**
     * True only between a setFreeMemory call and the next deleteFreeMemory call.
     */
    public boolean hasFreeMemory()
    {
        return this._has_freeMemory;
    } //-- boolean hasFreeMemory() 

    public boolean hasFreeMemoryMaximum()
    {
        return this._has_freeMemoryMaximum;
    } //-- boolean hasFreeMemoryMaximum() 

    public boolean hasFreeMemoryMinimum()
    {
        return this._has_freeMemoryMinimum;
    } //-- boolean hasFreeMemoryMinimum() 

    public boolean hasMajorGcCount()
    {
        return this._has_majorGcCount;
    } //-- boolean hasMajorGcCount() 

    public boolean hasMajorGcMem()
    {
        return this._has_majorGcMem;
    } //-- boolean hasMajorGcMem() 

    public boolean hasMajorGcTime()
    {
        return this._has_majorGcTime;
    } //-- boolean hasMajorGcTime() 

    public boolean hasTotalGcCount()
    {
        return this._has_totalGcCount;
    } //-- boolean hasTotalGcCount() 

    public boolean hasTotalGcMem()
    {
        return this._has_totalGcMem;
    } //-- boolean hasTotalGcMem() 

    public boolean hasTotalMemory()
    {
        return this._has_totalMemory;
    } //-- boolean hasTotalMemory() 

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // Only ValidationException is turned into false; this lets callers test an instance
        // without handling the checked exception.
        try {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } //-- boolean isValid() 

    /**
     * Method marshal
     */
    public void marshal(java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Marshaller.marshal writes this object as XML to the writer and can fail with
        // MarshalException or ValidationException.
        Marshaller.marshal(this, out);
    } //-- void marshal(java.io.Writer) 

    /**
     * Method marshal
     */
    public void marshal(org.xml.sax.ContentHandler handler)
        throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    } //-- void marshal(org.xml.sax.ContentHandler) 

    /**
     * Does nothing until a listener has been added. PropertyChangeSupport skips the event when old
     * and new values are equal and non-null, so setting the same number twice fires only once even
     * though the setter runs both times.
     */
    protected void notifyPropertyChangeListeners(java.lang.String propName, java.lang.Object oldValue, java.lang.Object newValue)
    {
        if (propertyChangeSupport == null)
        {
            return;
        }
        propertyChangeSupport.firePropertyChange(propName, oldValue, newValue);
    }

    /**
     * Returns false only when no listener was ever added; once support exists it returns true even
     * if the given listener was not registered.
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null)
        {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Method setFreeMemory
     * 
     * @param freeMemory
     */
    public void setFreeMemory(long freeMemory)
    {
        // The old value is boxed before the field is overwritten, so listeners see the previous
        // number, which is 0 if nothing was set before.
        Object oldFreeMemory = new Long(this._freeMemory);
        this._freeMemory = freeMemory;
        // The flag is raised before the event fires, so a listener reading hasFreeMemory from
        // inside the callback already sees true.
        this._has_freeMemory = true;
        notifyPropertyChangeListeners("freeMemory", oldFreeMemory, new Long(this._freeMemory));
        
    } //-- void setFreeMemory(long) 

    /**
     * Method setFreeMemoryMaximum
     * 
     * @param freeMemoryMaximum
     */
    public void setFreeMemoryMaximum(long freeMemoryMaximum)
    {
        Object oldFreeMemoryMaximum = new Long(this._freeMemoryMaximum);
        this._freeMemoryMaximum = freeMemoryMaximum;
        this._has_freeMemoryMaximum = true;
        notifyPropertyChangeListeners("freeMemoryMaximum", oldFreeMemoryMaximum, new Long(this._freeMemoryMaximum));
        
    
    
    } //-- void setFreeMemoryMaximum(long) 

    /**
     * Method setFreeMemoryMinimum
     * 
     * @param freeMemoryMinimum
     */
    public void setFreeMemoryMinimum(long freeMemoryMinimum)
    {
        Object oldFreeMemoryMinimum = new Long(this._freeMemoryMinimum);
        this._freeMemoryMinimum = freeMemoryMinimum;
        this._has_freeMemoryMinimum = true;
        notifyPropertyChangeListeners("freeMemoryMinimum", oldFreeMemoryMinimum, new Long(this._freeMemoryMinimum));
        
    
    
    } //-- void setFreeMemoryMinimum(long) 

    /**
     * Method setMajorGcCount
     * 
     * @param majorGcCount
     */
    public void setMajorGcCount(long majorGcCount)
    {
        Object oldMajorGcCount = new Long(this._majorGcCount);
        this._majorGcCount = majorGcCount;
        this._has_majorGcCount = true;
        notifyPropertyChangeListeners("majorGcCount", oldMajorGcCount, new Long(this._majorGcCount));
        
    } //-- void setMajorGcCount(long) 

    /**
     * Method setMajorGcMem
     * 
     * @param majorGcMem
     */
    public void setMajorGcMem(long majorGcMem)
    {
        Object oldMajorGcMem = new Long(this._majorGcMem);
        this._majorGcMem = majorGcMem;
        this._has_majorGcMem = true;
        notifyPropertyChangeListeners("majorGcMem", oldMajorGcMem, new Long(this._majorGcMem));
        
    } //-- void setMajorGcMem(long) 

    /**
     * Method setMajorGcTime
     * 
     * @param majorGcTime
     */
    public void setMajorGcTime(double majorGcTime)
    {
        Object oldMajorGcTime = new Double(this._majorGcTime);
        this._majorGcTime = majorGcTime;
        this._has_majorGcTime = true;
        notifyPropertyChangeListeners("majorGcTime", oldMajorGcTime, new Double(this._majorGcTime));
        
    } //-- void setMajorGcTime(double) 

    /**
     * Method setTotalGcCount
     * 
     * @param totalGcCount
     */
    public void setTotalGcCount(long totalGcCount)
    {
        Object oldTotalGcCount = new Long(this._totalGcCount);
        this._totalGcCount = totalGcCount;
        this._has_totalGcCount = true;
        notifyPropertyChangeListeners("totalGcCount", oldTotalGcCount, new Long(this._totalGcCount));
        
    } //-- void setTotalGcCount(long) 

    /**
     * Method setTotalGcMem
     * 
     * @param totalGcMem
     */
    public void setTotalGcMem(long totalGcMem)
    {
        Object oldTotalGcMem = new Long(this._totalGcMem);
        this._totalGcMem = totalGcMem;
        this._has_totalGcMem = true;
        notifyPropertyChangeListeners("totalGcMem", oldTotalGcMem, new Long(this._totalGcMem));
        
    } //-- void setTotalGcMem(long) 

    /**
     * Method setTotalMemory
     * 
     * @param totalMemory
     */
    public void setTotalMemory(long totalMemory)
    {
        Object oldTotalMemory = new Long(this._totalMemory);
        this._totalMemory = totalMemory;
        this._has_totalMemory = true;
        notifyPropertyChangeListeners("totalMemory", oldTotalMemory, new Long(this._totalMemory));
        
    } //-- void setTotalMemory(long) 

    /**
     * Method unmarshal
     * 
     * @param reader
     * 
     * @returns Memory
     */
    public static com.sydalia.javaperf.converter.AgentReader.Memory unmarshal(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The cached Class is filled on the first call and reused afterwards; Unmarshaller builds
        // a new instance from the reader's XML, and the result is cast back to this type.
        return (com.sydalia.javaperf.converter.AgentReader.Memory) Unmarshaller.unmarshal(memoryClass==null ? (memoryClass = loadClass("com.sydalia.javaperf.converter.AgentReader.Memory")) : memoryClass, reader);
    } //-- Memory unmarshal(java.io.Reader) 

    /**
     * Method validate
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        // A new Validator is created on each call, and it throws ValidationException when the
        // object fails its checks.
        Validator validator = new Validator();
        validator.validate(this);
    } //-- void validate() 
    
    /**
     * Stays null until addPropertyChangeListener runs; every listener-related method checks it
     * before use.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

	/**
	 * Package-visible cache for the Class object used by unmarshal, null until that method first
	 * runs.
	 */
	static Class memoryClass;

	static Class loadClass(String name)
	{
		try
		{
			// Class.forName loads and initialises the named class through the caller's class
			// loader.
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			// Rewraps the checked ClassNotFoundException as a NoClassDefFoundError carrying it as
			// cause, so unmarshal does not have to declare it.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
