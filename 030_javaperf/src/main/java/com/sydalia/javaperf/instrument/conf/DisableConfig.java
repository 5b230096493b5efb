package com.sydalia.javaperf.instrument.conf;

/**
 * Class DisableConfig.
 */
public class DisableConfig implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private java.lang.String _clientType = "CONFIGURATION";

    /**
     * Field _allCallsToMethod
     */
    private com.sydalia.javaperf.instrument.conf.AllCallsToMethod _allCallsToMethod;

    /**
     * Field _javaClasses
     */
    private com.sydalia.javaperf.instrument.conf.JavaClasses _javaClasses;

    /**
     * Field _invocationRelationshipList
     */
    private java.util.List _invocationRelationshipList;

    /**
     * Created lazily by addPropertyChangeListener, so it stays null until the first listener is
     * added and every notify call before that is a no-op.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public DisableConfig() {
        super();
        // Goes through the setter so the default clientType is assigned the same way as any later
        // change; no listener can be registered yet, so nothing is fired here.
        setClientType("CONFIGURATION");
        // The list is never null after construction, so every list accessor may assume it exists.
        _invocationRelationshipList = new java.util.ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * 
     * 
     * @param vInvocationRelationship
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInvocationRelationship(final com.sydalia.javaperf.instrument.conf.InvocationRelationship vInvocationRelationship)
    throws java.lang.IndexOutOfBoundsException {
        // Null and duplicate entries are accepted; the declared IndexOutOfBoundsException cannot
        // come from an append.
        _invocationRelationshipList.add(vInvocationRelationship);
        // Old value is passed as null and new value is the live list itself, so
        // PropertyChangeSupport always fires the event and listeners see the list after the
        // change, not a snapshot.
        notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    /**
     * 
     * 
     * @param index
     * @param vInvocationRelationship
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInvocationRelationship(final int index, final com.sydalia.javaperf.instrument.conf.InvocationRelationship vInvocationRelationship)
    throws java.lang.IndexOutOfBoundsException {
        // Valid index range is 0 to size inclusive; index == size appends, anything else outside
        // throws from ArrayList.
        _invocationRelationshipList.add(index, vInvocationRelationship);
        notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        // First registration creates the support object with this instance as the event source.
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
    public java.util.Enumeration enumerateInvocationRelationship()
    {
        // Wraps the live list; changing the list while enumerating may throw
        // ConcurrentModificationException.
        return java.util.Collections.enumeration(_invocationRelationshipList);
    }

    /**
     * Returns the value of field 'allCallsToMethod'.
     * 
     * @return AllCallsToMethod
     * @return the value of field 'allCallsToMethod'.
     */
    public com.sydalia.javaperf.instrument.conf.AllCallsToMethod getAllCallsToMethod()
    {
        return this._allCallsToMethod;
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
     * @return InvocationRelationship
     */
    public com.sydalia.javaperf.instrument.conf.InvocationRelationship getInvocationRelationship(final int index)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index >= _invocationRelationshipList.size())) {
            // For an empty list the message reads "[0..-1]", since size() - 1 is -1.
            throw new IndexOutOfBoundsException("getInvocationRelationship: Index value '" + index + "' not in range [0.." + (_invocationRelationshipList.size() - 1) + "]");
        }

        // The cast fails with ClassCastException only if something other than an
        // InvocationRelationship was put in the raw list.
        return (com.sydalia.javaperf.instrument.conf.InvocationRelationship) _invocationRelationshipList.get(index);
    }

    /**
     * Method getInvocationRelationship.Returns the contents of
     * the collection in an Array.
     * 
     * @return InvocationRelationship
     */
    public com.sydalia.javaperf.instrument.conf.InvocationRelationship[] getInvocationRelationship()
    {
        // A zero-length typed array makes toArray allocate a correctly sized array of the same
        // type; on an empty list it is returned as is.
        com.sydalia.javaperf.instrument.conf.InvocationRelationship[] array = new com.sydalia.javaperf.instrument.conf.InvocationRelationship[0];
        return (com.sydalia.javaperf.instrument.conf.InvocationRelationship[]) _invocationRelationshipList.toArray(array);
    }

    /**
     * 
     * 
     * @return int
     */
    public int getInvocationRelationshipCount()
    {
        return _invocationRelationshipList.size();
    }

    /**
     * Returns the value of field 'javaClasses'.
     * 
     * @return JavaClasses
     * @return the value of field 'javaClasses'.
     */
    public com.sydalia.javaperf.instrument.conf.JavaClasses getJavaClasses()
    {
        return this._javaClasses;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid()
    {
        try {
            // Any ValidationException is turned into false; other runtime exceptions from Castor
            // still propagate.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateInvocationRelationship.
     * 
     * @return Iterator
     */
    public java.util.Iterator iterateInvocationRelationship()
    {
        // Iterator over the live list; its remove() changes the list without firing a property
        // change.
        return _invocationRelationshipList.iterator();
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
        // Castor's Marshaller validates the object before writing, hence the ValidationException
        // in the signature.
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
        // No listener has ever been added, so there is nothing to notify.
        if (propertyChangeSupport == null) {
          return;
        }
        // Because collection events carry null as the old value, they fire even when the list did
        // not actually change.
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
      }

    public void removeAllInvocationRelationship()
    {
        // Fires even when the list was already empty.
        _invocationRelationshipList.clear();
        notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    /**
     * Method removeInvocationRelationship.
     * 
     * @param vInvocationRelationship
     * @return true if the object was removed from the collection.
     */
    public boolean removeInvocationRelationship(final com.sydalia.javaperf.instrument.conf.InvocationRelationship vInvocationRelationship)
    {
        // Removes only the first equal element, by equals(); the event fires whether or not
        // anything was removed.
        boolean removed = _invocationRelationshipList.remove(vInvocationRelationship);
        notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
        return removed;
    }

    /**
     * Method removeInvocationRelationshipAt.
     * 
     * @param index
     * @return InvocationRelationship
     */
    public com.sydalia.javaperf.instrument.conf.InvocationRelationship removeInvocationRelationshipAt(final int index)
    {
        // Unlike the get and set methods there is no explicit bounds check; an out-of-range index
        // throws IndexOutOfBoundsException from ArrayList itself.
        java.lang.Object obj = _invocationRelationshipList.remove(index);
        notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
        return (com.sydalia.javaperf.instrument.conf.InvocationRelationship) obj;
    }

    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        // Returns false only when no listener was ever added; true does not mean pcl was actually
        // registered.
        if (propertyChangeSupport == null) {
          return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
      }

    /**
     * Sets the value of field 'allCallsToMethod'.
     * 
     * @param allCallsToMethod the value of field
     * 'allCallsToMethod'.
     */
    public void setAllCallsToMethod(final com.sydalia.javaperf.instrument.conf.AllCallsToMethod allCallsToMethod)
    {
        // Old value is kept so PropertyChangeSupport can skip the event when old and new are equal
        // and non-null.
        java.lang.Object oldAllCallsToMethod = this._allCallsToMethod;
        this._allCallsToMethod = allCallsToMethod;
        notifyPropertyChangeListeners("allCallsToMethod", oldAllCallsToMethod, this._allCallsToMethod);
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
     * @param vInvocationRelationship
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setInvocationRelationship(final int index, final com.sydalia.javaperf.instrument.conf.InvocationRelationship vInvocationRelationship)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if ((index < 0) || (index >= _invocationRelationshipList.size())) {
            // Index must be 0 to size - 1; set cannot append, unlike the indexed add.
            throw new IndexOutOfBoundsException("setInvocationRelationship: Index value '" + index + "' not in range [0.." + (_invocationRelationshipList.size() - 1) + "]");
        }

        _invocationRelationshipList.set(index, vInvocationRelationship);
        notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    /**
     * 
     * 
     * @param vInvocationRelationshipArray
     */
    public void setInvocationRelationship(final com.sydalia.javaperf.instrument.conf.InvocationRelationship[] vInvocationRelationshipArray)
    {
        //-- copy array
        _invocationRelationshipList.clear();

        // A null array throws NullPointerException after the list has already been cleared,
        // leaving it empty without an event.
        for (int i = 0; i < vInvocationRelationshipArray.length; i++) {
                // Elements are copied one by one, so later changes to the caller's array do not
                // reach this list.
                _invocationRelationshipList.add(vInvocationRelationshipArray[i]);
        }
        notifyPropertyChangeListeners("invocationRelationshipList", null, _invocationRelationshipList);
    }

    /**
     * Sets the value of field 'javaClasses'.
     * 
     * @param javaClasses the value of field 'javaClasses'.
     */
    public void setJavaClasses(final com.sydalia.javaperf.instrument.conf.JavaClasses javaClasses)
    {
        java.lang.Object oldJavaClasses = this._javaClasses;
        this._javaClasses = javaClasses;
        notifyPropertyChangeListeners("javaClasses", oldJavaClasses, this._javaClasses);
    }

    /**
     * Method unmarshal.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return DisableConfig
     */
    public static com.sydalia.javaperf.instrument.conf.DisableConfig unmarshal(final java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Castor builds the instance through the no-argument constructor, so the default
        // clientType applies when the XML does not set it.
        return (com.sydalia.javaperf.instrument.conf.DisableConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.DisableConfig.class, reader);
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
        // A fresh Validator per call; it checks this object against the Castor descriptors for the
        // schema.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
