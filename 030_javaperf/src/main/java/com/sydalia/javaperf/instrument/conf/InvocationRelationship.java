package com.sydalia.javaperf.instrument.conf;

/**
 * Class InvocationRelationship.
 */
public class InvocationRelationship implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _clientType = "CONFIGURATION";

    /**
     * Field _javaClass
     */
    private com.sydalia.javaperf.instrument.conf.JavaClass _javaClass;

    /**
     * Field _invokedMethodList
     */
    private java.util.List _invokedMethodList;

    /**
     * Stays null until a listener is added, which makes all notifications no-ops before that.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public InvocationRelationship() {
        super();
        // Default clientType is applied through the setter; with no listeners yet, nothing fires.
        setClientType("CONFIGURATION");
        // The list is never null after construction.
        _invokedMethodList = new java.util.ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * 
     * 
     * @param vInvokedMethod
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInvokedMethod(final java.lang.String vInvokedMethod)
    throws java.lang.IndexOutOfBoundsException {
        // Null and duplicate method names are accepted.
        _invokedMethodList.add(vInvokedMethod);
        // Null old value plus the live list as new value means the event always fires and shows
        // the list after the change.
        notifyPropertyChangeListeners("invokedMethodList", null, _invokedMethodList);
    }

    /**
     * 
     * 
     * @param index
     * @param vInvokedMethod
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInvokedMethod(final int index, final java.lang.String vInvokedMethod)
    throws java.lang.IndexOutOfBoundsException {
        // Allowed index range is 0 to size inclusive; index == size appends.
        _invokedMethodList.add(index, vInvokedMethod);
        notifyPropertyChangeListeners("invokedMethodList", null, _invokedMethodList);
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
    public java.util.Enumeration enumerateInvokedMethod()
    {
        // Live view; concurrent modification during enumeration may throw.
        return java.util.Collections.enumeration(_invokedMethodList);
    }

    /**
     * Returns the value of field 'clientType'.
     * 
     * @return String
     * @return the value of field 'clientType'.
     */
    public java.lang.String getClientType()
    {
        return this._clientType;
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public java.lang.String getInvokedMethod(final int index)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index >= _invokedMethodList.size())) {
            // For an empty list the message shows "[0..-1]".
            throw new IndexOutOfBoundsException("getInvokedMethod: Index value '" + index + "' not in range [0.." + (_invokedMethodList.size() - 1) + "]");
        }

        return (java.lang.String) _invokedMethodList.get(index);
    }

    /**
     * Method getInvokedMethod.Returns the contents of the
     * collection in an Array.
     * 
     * @return String
     */
    public java.lang.String[] getInvokedMethod()
    {
        java.lang.String[] array = new java.lang.String[0];
        // Returns a new String array sized to the list; the caller may change it without touching
        // this object.
        return (java.lang.String[]) _invokedMethodList.toArray(array);
    }

    /**
     * 
     * 
     * @return int
     */
    public int getInvokedMethodCount()
    {
        return _invokedMethodList.size();
    }

    /**
     * Returns the value of field 'javaClass'.
     * 
     * @return JavaClass
     * @return the value of field 'javaClass'.
     */
    public com.sydalia.javaperf.instrument.conf.JavaClass getJavaClass()
    {
        return this._javaClass;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid()
    {
        try {
            // Only ValidationException becomes false; other exceptions propagate.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateInvokedMethod.
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateInvokedMethod()
    {
        // Removal through this iterator fires no property change.
        return _invokedMethodList.iterator();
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
        if (propertyChangeSupport == null) {
          // No listener has ever been added.
          return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
      }

    public void removeAllInvokedMethod()
    {
        _invokedMethodList.clear();
        // Fires even when the list was already empty.
        notifyPropertyChangeListeners("invokedMethodList", null, _invokedMethodList);
    }

    /**
     * Method removeInvokedMethod.
     * 
     * @param vInvokedMethod
     * @return true if the object was removed from the collection.
     */
    public boolean removeInvokedMethod(final java.lang.String vInvokedMethod)
    {
        // Only the first equal entry is removed; the event fires even if nothing matched.
        boolean removed = _invokedMethodList.remove(vInvokedMethod);
        notifyPropertyChangeListeners("invokedMethodList", null, _invokedMethodList);
        return removed;
    }

    /**
     * Method removeInvokedMethodAt.
     * 
     * @param index
     * @return String
     */
    public java.lang.String removeInvokedMethodAt(final int index)
    {
        // No explicit bounds check; ArrayList throws for an index outside 0 to size - 1.
        java.lang.Object obj = _invokedMethodList.remove(index);
        notifyPropertyChangeListeners("invokedMethodList", null, _invokedMethodList);
        return (java.lang.String) obj;
    }

    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
          // False means no listener was ever added, not that pcl was absent.
          return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
      }

    /**
     * Sets the value of field 'clientType'.
     * 
     * @param clientType the value of field 'clientType'.
     */
    public void setClientType(final java.lang.String clientType)
    {
        java.lang.Object oldClientType = this._clientType;
        this._clientType = clientType;
        notifyPropertyChangeListeners("clientType", oldClientType, this._clientType);
    }

    /**
     * 
     * 
     * @param index
     * @param vInvokedMethod
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setInvokedMethod(final int index, final java.lang.String vInvokedMethod)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index >= _invokedMethodList.size())) {
            // Index must be 0 to size - 1; set never appends.
            throw new IndexOutOfBoundsException("setInvokedMethod: Index value '" + index + "' not in range [0.." + (_invokedMethodList.size() - 1) + "]");
        }

        _invokedMethodList.set(index, vInvokedMethod);
        notifyPropertyChangeListeners("invokedMethodList", null, _invokedMethodList);
    }

    /**
     * 
     * 
     * @param vInvokedMethodArray
     */
    public void setInvokedMethod(final java.lang.String[] vInvokedMethodArray)
    {
        //-- copy array
        _invokedMethodList.clear();

        // A null array throws after the list was already cleared, leaving it empty with no event.
        for (int i = 0; i < vInvokedMethodArray.length; i++) {
                _invokedMethodList.add(vInvokedMethodArray[i]);
        }
        notifyPropertyChangeListeners("invokedMethodList", null, _invokedMethodList);
    }

    /**
     * Sets the value of field 'javaClass'.
     * 
     * @param javaClass the value of field 'javaClass'.
     */
    public void setJavaClass(final com.sydalia.javaperf.instrument.conf.JavaClass javaClass)
    {
        java.lang.Object oldJavaClass = this._javaClass;
        this._javaClass = javaClass;
        // The event is suppressed when old and new javaClass are equal and non-null.
        notifyPropertyChangeListeners("javaClass", oldJavaClass, this._javaClass);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return InvocationRelationship
     */
    public static com.sydalia.javaperf.instrument.conf.InvocationRelationship unmarshal(final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Castor creates the object through the no-argument constructor, so the default clientType
        // holds unless the XML overrides it.
        return (com.sydalia.javaperf.instrument.conf.InvocationRelationship) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.InvocationRelationship.class, reader);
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
        validator.validate(this);
    }

}
