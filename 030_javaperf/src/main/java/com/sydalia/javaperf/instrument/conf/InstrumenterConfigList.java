package com.sydalia.javaperf.instrument.conf;

/**
 * Class InstrumenterConfigList.
 */
public class InstrumenterConfigList implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _xmlns = "http://www.vendor.example";

    /**
     * Field _configFileList
     */
    private java.util.List _configFileList;

    /**
     * Created lazily on the first addPropertyChangeListener; until then notifications are skipped.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public InstrumenterConfigList() {
        super();
        // Set through the setter so the default namespace is assigned like any later change; no
        // listener exists yet, so nothing fires.
        setXmlns("http://www.vendor.example");
        // The list is never null after construction.
        _configFileList = new java.util.ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * 
     * 
     * @param vConfigFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addConfigFile(final java.lang.String vConfigFile)
    throws java.lang.IndexOutOfBoundsException {
        // Null and duplicate file names are accepted; an append cannot throw the declared
        // IndexOutOfBoundsException.
        _configFileList.add(vConfigFile);
        // Passing null as old and the live list as new makes the event always fire, and listeners
        // see the list after the change.
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
    }

    /**
     * 
     * 
     * @param index
     * @param vConfigFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addConfigFile(final int index, final java.lang.String vConfigFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may range from 0 to size inclusive; index == size appends.
        _configFileList.add(index, vConfigFile);
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
    }

    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
          propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
      }

    /**
     * 
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateConfigFile()
    {
        // Backed by the live list; changing it during enumeration may throw
        // ConcurrentModificationException.
        return java.util.Collections.enumeration(_configFileList);
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public java.lang.String getConfigFile(final int index)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index >= _configFileList.size())) {
            // With an empty list the reported range is "[0..-1]".
            throw new IndexOutOfBoundsException("getConfigFile: Index value '" + index + "' not in range [0.." + (_configFileList.size() - 1) + "]");
        }

        return (java.lang.String) _configFileList.get(index);
    }

    /**
     * Method getConfigFile.
     * 
     * @return String[]
     */
    public java.lang.String[] getConfigFile()
    {
        java.lang.String[] array = new java.lang.String[0];
        // A zero-length String array gives a correctly typed, correctly sized result; an empty
        // list returns it unchanged.
        return (java.lang.String[]) _configFileList.toArray(array);
    }

    /**
     * 
     * 
     * @return int
     */
    public int getConfigFileCount()
    {
        return _configFileList.size();
    }

    /**
     * Returns the value of field 'xmlns'.
     * 
     * @return String
     * @return the value of field 'xmlns'.
     */
    public java.lang.String getXmlns()
    {
        return this._xmlns;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid()
    {
        try {
            // Only ValidationException maps to false; other exceptions still escape.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateConfigFile.
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateConfigFile()
    {
        // Removing through this iterator changes the list without any property change event.
        return _configFileList.iterator();
    }

    /**
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(final java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Marshaller.marshal(this, out);
    }

    /**
     * 
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(final org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
    }

    protected void notifyPropertyChangeListeners(final java.lang.String fieldName, final java.lang.Object oldValue, final java.lang.Object newValue) {
        // Without a registered listener there is no support object and nothing to tell.
        if (propertyChangeSupport == null) {
          return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
      }

    public void removeAllConfigFile()
    {
        _configFileList.clear();
        // Fires even if the list was already empty.
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
    }

    /**
     * Method removeConfigFile.
     * 
     * @param vConfigFile
     * @return true if the object was removed from the collection.
     */
    public boolean removeConfigFile(final java.lang.String vConfigFile)
    {
        // Removes the first entry equal by String.equals; the event fires even when nothing was
        // removed.
        boolean removed = _configFileList.remove(vConfigFile);
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
        return removed;
    }

    /**
     * Method removeConfigFileAt.
     * 
     * @param index
     * @return String
     */
    public java.lang.String removeConfigFileAt(final int index)
    {
        // No explicit bounds check here; ArrayList throws IndexOutOfBoundsException for an index
        // outside 0 to size - 1.
        java.lang.Object obj = _configFileList.remove(index);
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
        return (java.lang.String) obj;
    }

    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        // False only means no listener was ever added, not that pcl was missing.
        if (propertyChangeSupport == null) {
          return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
      }

    /**
     * 
     * 
     * @param index
     * @param vConfigFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setConfigFile(final int index, final java.lang.String vConfigFile)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index >= _configFileList.size())) {
            // Index must lie in 0 to size - 1; use addConfigFile to append.
            throw new IndexOutOfBoundsException("setConfigFile: Index value '" + index + "' not in range [0.." + (_configFileList.size() - 1) + "]");
        }

        _configFileList.set(index, vConfigFile);
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
    }

    /**
     * 
     * 
     * @param vConfigFileArray
     */
    public void setConfigFile(final java.lang.String[] vConfigFileArray)
    {
        //-- copy array
        _configFileList.clear();

        // A null array throws NullPointerException after the clear, leaving the list empty and no
        // event fired.
        for (int i = 0; i < vConfigFileArray.length; i++) {
                _configFileList.add(vConfigFileArray[i]);
        }
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
    }

    /**
     * Sets the value of field 'xmlns'.
     * 
     * @param xmlns the value of field 'xmlns'.
     */
    public void setXmlns(final java.lang.String xmlns)
    {
        java.lang.Object oldXmlns = this._xmlns;
        this._xmlns = xmlns;
        // PropertyChangeSupport suppresses this event when old and new namespace are equal and
        // non-null.
        notifyPropertyChangeListeners("xmlns", oldXmlns, this._xmlns);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return InstrumenterConfigList
     */
    public static com.sydalia.javaperf.instrument.conf.InstrumenterConfigList unmarshal(final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Unmarshalling goes through the no-argument constructor, so the default xmlns holds
        // unless the input sets it.
        return (com.sydalia.javaperf.instrument.conf.InstrumenterConfigList) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.InstrumenterConfigList.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // Checks this object against the schema rules known to Castor's descriptors.
        validator.validate(this);
    }

}
