package com.sydalia.javaperf.archive.impexp.objects;

import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class Memory.
 */
public class Memory implements Serializable {
    //--------------------------/
    //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _totalMemory
     */
    private long _totalMemory;

    /**
     * keeps track of state for field: _totalMemory
     */
    private boolean _has_totalMemory;

    /**
     * Field _freeMemory
     */
    private long _freeMemory;

    /**
     * keeps track of state for field: _freeMemory
     */
    private boolean _has_freeMemory;

    /**
     * Field _freeMemoryMinimum
     */
    private long _freeMemoryMinimum;

    /**
     * keeps track of state for field: _freeMemoryMinimum
     */
    private boolean _has_freeMemoryMinimum;

    /**
     * Field _freeMemoryMaximum
     */
    private long _freeMemoryMaximum;

    /**
     * keeps track of state for field: _freeMemoryMaximum
     */
    private boolean _has_freeMemoryMaximum;

    /**
     * Field _majorGcCount
     */
    private int _majorGcCount;

    /**
     * keeps track of state for field: _majorGcCount
     */
    private boolean _has_majorGcCount;

    /**
     * Field _majorGcTime
     */
    private double _majorGcTime;

    /**
     * keeps track of state for field: _majorGcTime
     */
    private boolean _has_majorGcTime;

    /**
     * Field _majorGcMem
     */
    private long _majorGcMem;

    /**
     * keeps track of state for field: _majorGcMem
     */
    private boolean _has_majorGcMem;

    /**
     * Field _totalGcCount
     */
    private int _totalGcCount;

    /**
     * keeps track of state for field: _totalGcCount
     */
    private boolean _has_totalGcCount;

    /**
     * Field _totalGcMem
     */
    private long _totalGcMem;

    /**
     * keeps track of state for field: _totalGcMem
     */
    private boolean _has_totalGcMem;


      //-----------------/
     //- Constructors -/
    //-----------------/

    public Memory() {
        super();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addPropertyChangeListener
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(
            final java.beans.PropertyChangeListener pcl)
    {
        // Listener support is created lazily on the first add, so objects that never get a
        // listener never allocate it; notifyPropertyChangeListeners and
        // removePropertyChangeListener both treat a null support as "no listeners".
        if (this.propertyChangeSupport == null)
        {
            this.propertyChangeSupport = new java.beans.PropertyChangeSupport(
                    this);
        }
        this.propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method deleteFreeMemory
     */
    public void deleteFreeMemory()
    {
        // Delete only clears the presence flag; the stored value stays in place and is still what
        // getFreeMemory returns, so callers must check hasFreeMemory before trusting the getter.
        this._has_freeMemory= false;
        // The event reports the retained value as old and null as new, so listeners see the field
        // as removed even though the primitive keeps its last value.
        notifyPropertyChangeListeners( "freeMemory"
                , new Long( this._freeMemory )
                , null );
    }

    /**
     * Method deleteFreeMemoryMaximum
     */
    public void deleteFreeMemoryMaximum()
    {
        this._has_freeMemoryMaximum= false;
        notifyPropertyChangeListeners( "freeMemoryMaximum"
                , new Long( this._freeMemoryMaximum )
                , null );
    }

    /**
     * Method deleteFreeMemoryMinimum
     */
    public void deleteFreeMemoryMinimum()
    {
        this._has_freeMemoryMinimum= false;
        notifyPropertyChangeListeners( "freeMemoryMinimum"
                , new Long( this._freeMemoryMinimum )
                , null );
    }

    /**
     * Method deleteMajorGcCount
     */
    public void deleteMajorGcCount()
    {
        // Same rule as the long fields: the int is kept, only the flag goes false, and the event
        // carries a boxed Integer rather than a Long.
        this._has_majorGcCount= false;
        notifyPropertyChangeListeners( "majorGcCount"
                , new Integer( this._majorGcCount )
                , null );
    }

    /**
     * Method deleteMajorGcMem
     */
    public void deleteMajorGcMem()
    {
        this._has_majorGcMem= false;
        notifyPropertyChangeListeners( "majorGcMem"
                , new Long( this._majorGcMem )
                , null );
    }

    /**
     * Method deleteMajorGcTime
     */
    public void deleteMajorGcTime()
    {
        // The double value is kept after deletion; the event's old value is boxed as Double so
        // listeners must not cast it to a numeric type used by the other fields.
        this._has_majorGcTime= false;
        notifyPropertyChangeListeners( "majorGcTime"
                , new Double( this._majorGcTime )
                , null );
    }

    /**
     * Method deleteTotalGcCount
     */
    public void deleteTotalGcCount()
    {
        this._has_totalGcCount= false;
        notifyPropertyChangeListeners( "totalGcCount"
                , new Integer( this._totalGcCount )
                , null );
    }

    /**
     * Method deleteTotalGcMem
     */
    public void deleteTotalGcMem()
    {
        this._has_totalGcMem= false;
        notifyPropertyChangeListeners( "totalGcMem"
                , new Long( this._totalGcMem )
                , null );
    }

    /**
     * Method deleteTotalMemory
     */
    public void deleteTotalMemory()
    {
        this._has_totalMemory= false;
        notifyPropertyChangeListeners( "totalMemory"
                , new Long( this._totalMemory )
                , null );
    }

    /**
     * Returns the value of field 'freeMemory'.
     * 
     * @return the value of field 'FreeMemory'.
     */
    public long getFreeMemory()
    {
        // A field never set returns 0 here, which is indistinguishable from a real zero;
        // hasFreeMemory is the only way to tell the two apart.
        return this._freeMemory;
    }

    /**
     * Returns the value of field 'freeMemoryMaximum'.
     * 
     * @return the value of field 'FreeMemoryMaximum'.
     */
    public long getFreeMemoryMaximum()
    {
        return this._freeMemoryMaximum;
    }

    /**
     * Returns the value of field 'freeMemoryMinimum'.
     * 
     * @return the value of field 'FreeMemoryMinimum'.
     */
    public long getFreeMemoryMinimum()
    {
        return this._freeMemoryMinimum;
    }

    /**
     * Returns the value of field 'majorGcCount'.
     * 
     * @return the value of field 'MajorGcCount'.
     */
    public int getMajorGcCount()
    {
        // Returns 0 when the count was never set or was deleted before any set; check
        // hasMajorGcCount first.
        return this._majorGcCount;
    }

    /**
     * Returns the value of field 'majorGcMem'.
     * 
     * @return the value of field 'MajorGcMem'.
     */
    public long getMajorGcMem()
    {
        return this._majorGcMem;
    }

    /**
     * Returns the value of field 'majorGcTime'.
     * 
     * @return the value of field 'MajorGcTime'.
     */
    public double getMajorGcTime()
    {
        // Returns 0.0 when unset; a deleted field still returns its last stored value.
        return this._majorGcTime;
    }

    /**
     * Returns the value of field 'totalGcCount'.
     * 
     * @return the value of field 'TotalGcCount'.
     */
    public int getTotalGcCount()
    {
        return this._totalGcCount;
    }

    /**
     * Returns the value of field 'totalGcMem'.
     * 
     * @return the value of field 'TotalGcMem'.
     */
    public long getTotalGcMem()
    {
        return this._totalGcMem;
    }

    /**
     * Returns the value of field 'totalMemory'.
     * 
     * @return the value of field 'TotalMemory'.
     */
    public long getTotalMemory()
    {
        return this._totalMemory;
    }

    /**
     * Method hasFreeMemory
     */
    public boolean hasFreeMemory()
    {
        // True only after a setter has run and no delete has followed; the constructor leaves
        // every presence flag false.
        return this._has_freeMemory;
    }

    /**
     * Method hasFreeMemoryMaximum
     */
    public boolean hasFreeMemoryMaximum()
    {
        return this._has_freeMemoryMaximum;
    }

    /**
     * Method hasFreeMemoryMinimum
     */
    public boolean hasFreeMemoryMinimum()
    {
        return this._has_freeMemoryMinimum;
    }

    /**
     * Method hasMajorGcCount
     */
    public boolean hasMajorGcCount()
    {
        return this._has_majorGcCount;
    }

    /**
     * Method hasMajorGcMem
     */
    public boolean hasMajorGcMem()
    {
        return this._has_majorGcMem;
    }

    /**
     * Method hasMajorGcTime
     */
    public boolean hasMajorGcTime()
    {
        return this._has_majorGcTime;
    }

    /**
     * Method hasTotalGcCount
     */
    public boolean hasTotalGcCount()
    {
        return this._has_totalGcCount;
    }

    /**
     * Method hasTotalGcMem
     */
    public boolean hasTotalGcMem()
    {
        return this._has_totalGcMem;
    }

    /**
     * Method hasTotalMemory
     */
    public boolean hasTotalMemory()
    {
        return this._has_totalMemory;
    }

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // Validation failures are turned into false; any other exception from validate still
        // propagates to the caller.
        try {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method marshal
     * 
     * @param out
     */
    public void marshal(
            final java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Serialises this object to XML through Castor; validation errors surface as
        // ValidationException rather than being swallowed as in isValid.
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal
     * 
     * @param handler
     */
    public void marshal(
            final org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    }

    /**
     * Method notifyPropertyChangeListeners
     * 
     * @param aFieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(
            final java.lang.String aFieldName,
            final java.lang.Object oldValue,
            final java.lang.Object newValue)
    {
        // Without a registered listener there is nothing to fire, and skipping here avoids a null
        // dereference on the lazily created support.
        if (this.propertyChangeSupport == null)
        {
            return;
        }
        // PropertyChangeSupport suppresses the event when old and new are equal and non-null, so
        // setting a field to its current value fires nothing, while a delete always fires because
        // the new value is null.
        this.propertyChangeSupport.firePropertyChange(aFieldName, oldValue,
                newValue);
    }

    /**
     * Method removePropertyChangeListener
     * 
     * @param pcl
     * @return true if listener support exists and the listener was
     * handed to it for removal, false if no listener was ever added.
     */
    public boolean removePropertyChangeListener(
            final java.beans.PropertyChangeListener pcl)
    {
        // False only means support was never created; a true result does not prove the listener
        // was registered.
        if (this.propertyChangeSupport == null)
        {
            return false;
        }
        this.propertyChangeSupport.removePropertyChangeListener( pcl );
        return true;
    }

    /**
     * Sets the value of field 'freeMemory'.
     * 
     * @param freeMemory the value of field 'freeMemory'.
     */
    public void setFreeMemory(
            final long freeMemory)
    {
        // The old value is boxed before assignment so the event carries the previous value;
        // reordering these two lines would report the new value as both old and new.
        java.lang.Object oldFreeMemory = new Long( this._freeMemory );
        this._freeMemory = freeMemory;
        // Setting always marks the field present, including when the value is 0.
        this._has_freeMemory = true;
        notifyPropertyChangeListeners( "freeMemory"
                , oldFreeMemory
                , new Long( this._freeMemory ) );
    }

    /**
     * Sets the value of field 'freeMemoryMaximum'.
     * 
     * @param freeMemoryMaximum the value of field
     * 'freeMemoryMaximum'.
     */
    public void setFreeMemoryMaximum(
            final long freeMemoryMaximum)
    {
        java.lang.Object oldFreeMemoryMaximum = new Long( this._freeMemoryMaximum );
        this._freeMemoryMaximum = freeMemoryMaximum;
        this._has_freeMemoryMaximum = true;
        notifyPropertyChangeListeners( "freeMemoryMaximum"
                , oldFreeMemoryMaximum
                , new Long( this._freeMemoryMaximum ) );
    }

    /**
     * Sets the value of field 'freeMemoryMinimum'.
     * 
     * @param freeMemoryMinimum the value of field
     * 'freeMemoryMinimum'.
     */
    public void setFreeMemoryMinimum(
            final long freeMemoryMinimum)
    {
        java.lang.Object oldFreeMemoryMinimum = new Long( this._freeMemoryMinimum );
        this._freeMemoryMinimum = freeMemoryMinimum;
        this._has_freeMemoryMinimum = true;
        notifyPropertyChangeListeners( "freeMemoryMinimum"
                , oldFreeMemoryMinimum
                , new Long( this._freeMemoryMinimum ) );
    }

    /**
     * Sets the value of field 'majorGcCount'.
     * 
     * @param majorGcCount the value of field 'majorGcCount'.
     */
    public void setMajorGcCount(
            final int majorGcCount)
    {
        java.lang.Object oldMajorGcCount = new Integer( this._majorGcCount );
        this._majorGcCount = majorGcCount;
        this._has_majorGcCount = true;
        notifyPropertyChangeListeners( "majorGcCount"
                , oldMajorGcCount
                , new Integer( this._majorGcCount ) );
    }

    /**
     * Sets the value of field 'majorGcMem'.
     * 
     * @param majorGcMem the value of field 'majorGcMem'.
     */
    public void setMajorGcMem(
            final long majorGcMem)
    {
        java.lang.Object oldMajorGcMem = new Long( this._majorGcMem );
        this._majorGcMem = majorGcMem;
        this._has_majorGcMem = true;
        notifyPropertyChangeListeners( "majorGcMem"
                , oldMajorGcMem
                , new Long( this._majorGcMem ) );
    }

    /**
     * Sets the value of field 'majorGcTime'.
     * 
     * @param majorGcTime the value of field 'majorGcTime'.
     */
    public void setMajorGcTime(
            final double majorGcTime)
    {
        // Boxed as Double so the old and new values compare by Double.equals, where two NaN values
        // count as equal and suppress the event.
        java.lang.Object oldMajorGcTime = new Double( this._majorGcTime );
        this._majorGcTime = majorGcTime;
        this._has_majorGcTime = true;
        notifyPropertyChangeListeners( "majorGcTime"
                , oldMajorGcTime
                , new Double( this._majorGcTime ) );
    }

    /**
     * Sets the value of field 'totalGcCount'.
     * 
     * @param totalGcCount the value of field 'totalGcCount'.
     */
    public void setTotalGcCount(
            final int totalGcCount)
    {
        java.lang.Object oldTotalGcCount = new Integer( this._totalGcCount );
        this._totalGcCount = totalGcCount;
        this._has_totalGcCount = true;
        notifyPropertyChangeListeners( "totalGcCount"
                , oldTotalGcCount
                , new Integer( this._totalGcCount ) );
    }

    /**
     * Sets the value of field 'totalGcMem'.
     * 
     * @param totalGcMem the value of field 'totalGcMem'.
     */
    public void setTotalGcMem(
            final long totalGcMem)
    {
        java.lang.Object oldTotalGcMem = new Long( this._totalGcMem );
        this._totalGcMem = totalGcMem;
        this._has_totalGcMem = true;
        notifyPropertyChangeListeners( "totalGcMem"
                , oldTotalGcMem
                , new Long( this._totalGcMem ) );
    }

    /**
     * Sets the value of field 'totalMemory'.
     * 
     * @param totalMemory the value of field 'totalMemory'.
     */
    public void setTotalMemory(
            final long totalMemory)
    {
        java.lang.Object oldTotalMemory = new Long( this._totalMemory );
        this._totalMemory = totalMemory;
        this._has_totalMemory = true;
        notifyPropertyChangeListeners( "totalMemory"
                , oldTotalMemory
                , new Long( this._totalMemory ) );
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     * @return the unmarshaled com.sydalia.javaperf.archive.impexp.objects.Memory
     */
    public static com.sydalia.javaperf.archive.impexp.objects.Memory unmarshal(
            final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The cast assumes the XML root maps to Memory; a document with another root can fail here
        // with ClassCastException.
        return (com.sydalia.javaperf.archive.impexp.objects.Memory) Unmarshaller.unmarshal(com.sydalia.javaperf.archive.impexp.objects.Memory.class, reader);
    }

    /**
     * Method validate
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        // A fresh Validator is made per call, so validation keeps no state between calls.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

	//************************/
	//- instance variables  -/
	//************************/
	private PropertyChangeSupport propertyChangeSupport;
}
