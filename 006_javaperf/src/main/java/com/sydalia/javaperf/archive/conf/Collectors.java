package com.sydalia.javaperf.archive.conf;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Classe de dados para os Collectors. Uma lista de
 * classes de dados/config para os collectors.
 * 
 */
public class Collectors 
implements java.io.Serializable
{


    /**
     * Field _collectorList.
     */
    private java.util.List _collectorList;      

    /**
     * Property Change Support (Observer Pattern) 
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

    /**
     * Field collectorsClass
     */
    static java.lang.Class collectorsClass;

    //----------------/
    //- Constructors -/
    //----------------/

    /**
     * Constructor
     */
    public Collectors() 
    {
        super();
        // The list is created here and only cleared afterwards, never replaced, so it is never
        // null.
        _collectorList = new java.util.ArrayList();
    }

    //-----------/
    //- Methods -/
    //-----------/

    /**
     * Method addCollector
     * 
     * @param vCollector
     */
    public void addCollector(Collector vCollector)
        throws java.lang.IndexOutOfBoundsException
    {
        // Events pass null as the old value and the live list as the new one, so they always fire,
        // and listeners see the list itself rather than a snapshot.
        _collectorList.add(vCollector);
        
        notifyPropertyChangeListeners("collectorList",
            null, _collectorList);
    }

    /**
     * Method addCollector
     * 
     * @param index
     * @param vCollector
     */
    public void addCollector(int index, Collector vCollector)
        throws java.lang.IndexOutOfBoundsException
    {
        // index may equal the current size to append. Anything outside 0..size makes ArrayList
        // throw IndexOutOfBoundsException before any event.
        _collectorList.add(index, vCollector);
        
        notifyPropertyChangeListeners("collectorList",
            null, _collectorList);
    }

    /**
     * Method addPropertyChangeListener
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null)
        {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method enumerateCollector
     */
    public java.util.Enumeration enumerateCollector()
    {
        // The enumeration reads the live list. Changing the list while enumerating can throw
        // ConcurrentModificationException.
        return java.util.Collections.enumeration(_collectorList);
    }

    /**
     * Method getCollector
     * 
     * @param index
     */
    public Collector getCollector(int index)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _collectorList.size()) {
            // The message shows the valid range, e.g. "[0..2]" with three collectors, and
            // "[0..-1]" when the list is empty.
            throw new IndexOutOfBoundsException("getCollector: Index value '" + index + "' not in range [0.." + (_collectorList.size() - 1) + "]");
        }
        
        return (Collector) _collectorList.get(index);
    }

    /**
     * Method getCollector
     */
    public Collector[] getCollector()
    {
        int size = _collectorList.size();
        Collector[] mArray = new Collector[size];
        // The array is sized exactly, so toArray fills and returns it. The array is a separate
        // copy of the references, so changing it does not change the list.
        return (Collector[]) _collectorList.toArray(mArray);
    }

    /**
     * Method getCollectorCount
     */
    public int getCollectorCount()
    {
        return _collectorList.size();
    }

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        try {
            validate();
        }
        catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateCollector
     */
    public java.util.Iterator iterateCollector()
    {
        
        // The iterator is over the live list, and its remove deletes from it without notifying
        // listeners.
        return _collectorList.iterator();
    }

    /**
     * Method marshal
     * 
     * @param out
     */
    public void marshal(java.io.Writer out)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, out);
    }

    /**
     * Method marshal
     * 
     * @param handler
     */
    public void marshal(org.xml.sax.ContentHandler handler)
        throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    }

    /**
     * Notifies any PropertyChangeListeners that there was a change
     * to a certain field of this object.
     * 
     * @param fieldName the name of the field that was changed
     * @param oldValue  the old value of the object
     * @param newValue  the new value of the object
     */
    protected void notifyPropertyChangeListeners
        (java.lang.String fieldName, 
         java.lang.Object oldValue, 
         java.lang.Object newValue)
    {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Method removeAllCollector
     */
    public void removeAllCollector()
    {
        // Clearing an already empty list still notifies listeners.
        _collectorList.clear();
        notifyPropertyChangeListeners("collectorList",
            null, _collectorList);
    }

    /**
     * Method removeCollector
     * 
     * @param vCollector
     * @return true if the object was removed from the collection.
     */
    public boolean removeCollector(Collector vCollector)
    {
        // The event fires even when vCollector was not found and nothing changed.
        boolean removed = _collectorList.remove(vCollector);
        
        notifyPropertyChangeListeners("collectorList",
            null, _collectorList);
        
        return removed;
    }

    /**
     * Method removeCollectorAt
     * 
     * @param index
     */
    public Collector removeCollectorAt(int index)
    {
        // Unlike get and set, there is no range check here. ArrayList throws
        // IndexOutOfBoundsException with its own message, and no event is fired.
        java.lang.Object obj = _collectorList.remove(index);
        
        notifyPropertyChangeListeners("collectorList",
            null, _collectorList);
        
        return (Collector) obj;
    }

    /**
     * Method removePropertyChangeListener
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        
        return true;
    }

    /**
     * Method setCollector
     * 
     * @param index
     * @param vCollector
     */
    public void setCollector(int index, Collector vCollector)
        throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _collectorList.size()) {
            throw new IndexOutOfBoundsException("setCollector: Index value '" + index + "' not in range [0.." + (_collectorList.size() - 1) + "]");
        }
        
        _collectorList.set(index, vCollector);
        
        notifyPropertyChangeListeners("collectorList",
            null, _collectorList);
    }

    /**
     * Method setCollector
     * 
     * @param vCollectorArray
     */
    public void setCollector(Collector[] vCollectorArray)
    {
        //-- copy array
        _collectorList.clear();
        
        // A null array throws NullPointerException here, after the list has already been cleared.
        // Null elements are copied as they are.
        for (int i = 0; i < vCollectorArray.length; i++) {
                _collectorList.add(vCollectorArray[i]);
        }
        
        notifyPropertyChangeListeners("collectorList",
            null, _collectorList);
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     * @return a reference to the Class Collectors
     */
    public static Collectors unmarshal(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The class is resolved once and cached. Castor fills the list through the descriptors
        // registered for Collectors.
        return (Collectors) Unmarshaller.unmarshal((( collectorsClass == null) 
        												? (collectorsClass = classForName("com.sydalia.javaperf.archive.conf.Collectors"))
        												: collectorsClass), reader);
    }

    /**
     * Method validate
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

    /**
     * Carrega a classe pelo nome; falha com NoClassDefFoundError se ela nao existir.
     */
    static Class classForName(String className)
    {
        try {
            return java.lang.Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
