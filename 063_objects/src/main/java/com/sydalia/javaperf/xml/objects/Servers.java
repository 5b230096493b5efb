/*
 * Keeps an ordered list of Server entries for Castor XML binding, with bounds-checked get and set
 * by index plus add, remove and bulk replace. Every mutator changes the list first and then fires
 * a "serverList" event. That event has a null old value and the live list itself as the new value,
 * so it fires whenever a listener exists, and a listener sees the list as it stands after the
 * change. As in the other bound classes, listener support is created lazily and validate delegates
 * to Castor's Validator.
 */
package com.sydalia.javaperf.xml.objects;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class Servers.
 */
public class Servers implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    private List _serverList;

    /**
     * Field propertyChangeSupport
     */
    private PropertyChangeSupport propertyChangeSupport;


      //----------------/
     //- Constructors -/
    //----------------/

    public Servers() {
        super();
        // The list starts empty, so getServerCount returns 0 and getServer() returns an empty
        // array until something is added.
        this._serverList = new ArrayList<>();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * Method addPropertyChangeListener.
     * 
     * @param pcl
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method addServer
     * 
     * @param vServer
     * @exception IndexOutOfBoundsException
     */
    public void addServer(Server vServer)
    throws java.lang.IndexOutOfBoundsException
    {
        // The event fires after the append, so a listener reading the list already sees the new
        // element at the end.
        _serverList.add(vServer);
        notifyPropertyChangeListeners("serverList", null, this._serverList);
    }

    /**
     * Method addServer
     * 
     * @param index
     * @param vServer
     * @exception IndexOutOfBoundsException
     */
    public void addServer(int index, Server vServer)
    throws java.lang.IndexOutOfBoundsException
    {
        // ArrayList accepts index values 0 through size here. With 2 entries, index 2 appends,
        // while index 3 or a negative index throws IndexOutOfBoundsException and fires no event.
        _serverList.add(index, vServer);
        notifyPropertyChangeListeners("serverList", null, this._serverList);
    }

    /**
     * Method enumerateServer
     */
    public Enumeration enumerateServer()
    {
        // The enumeration wraps the live list's iterator, so it walks the current entries rather
        // than a snapshot.
        return Collections.enumeration(_serverList);
    }

    /**
     * Method getServer
     * 
     * @param index
     * @exception IndexOutOfBoundsException
     */
    public Server getServer(int index)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _serverList.size()) {
            // The range in the message is computed from the current size: with 3 entries, index 5
            // reports "[0..2]", and an empty list reports "[0..-1]".
            throw new IndexOutOfBoundsException("getServer: Index value '" + index + "' not in range [0.." + (_serverList.size() - 1) + "]");
        }

        return (Server) _serverList.get(index);
    }

    /**
     * Method getServer
     */
    public Server[] getServer()
    {
        // The zero-length array only supplies the element type, so toArray allocates a new array
        // of the right size. Reordering the returned array leaves the list unchanged, but both
        // hold the same Server objects.
        Server[] mArray = new Server[0];
        return (Server[]) _serverList.toArray(mArray);
    }

    /**
     * Method getServerCount
     */
    public int getServerCount()
    {
        return _serverList.size();
    }

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Method iterateServer
     */
    public Iterator iterateServer()
    {
        // Removing through this iterator changes the list without firing any "serverList" event.
        return _serverList.iterator();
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
     * Method notifyPropertyChangeListeners
     * 
     * @param fieldName
     * @param oldValue
     * @param newValue
     */
    protected void notifyPropertyChangeListeners(String fieldName, Object oldValue, Object newValue)
    {
        // No support object means no listener was ever registered, so mutators skip notification.
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Method removeAllServer
     */
    public void removeAllServer()
    {
        // The event fires even when the list was already empty.
        _serverList.clear();
        notifyPropertyChangeListeners("serverList", null, this._serverList);
    }

    /**
     * Method removePropertyChangeListener
     * 
     * @param pcl
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * Method removeServer
     * 
     * @param vServer
     */
    public boolean removeServer(Server vServer)
    {
        // Server does not override equals, so the match is by object identity. The event fires
        // even when nothing was removed, and only the return value tells the caller the
        // difference.
        boolean removed = _serverList.remove(vServer);
        notifyPropertyChangeListeners("serverList", null, this._serverList);
        return removed;
    }

    /**
     * Method removeServerAt
     * 
     * @param index
     */
    public Server removeServerAt(int index)
    {
        // There is no explicit bounds check here. An out-of-range index makes ArrayList throw
        // before the event, with ArrayList's own message.
        Object obj = _serverList.remove(index);
        notifyPropertyChangeListeners("serverList", null, this._serverList);
        return (Server) obj;
    }

    /**
     * Method setServer
     * 
     * @param index
     * @param vServer
     * @exception IndexOutOfBoundsException
     */
    public void setServer(int index, Server vServer)
    throws java.lang.IndexOutOfBoundsException
    {
        //-- check bounds for index
        if (index < 0 || index >= _serverList.size()) {
            // Unlike addServer(index, ...), an index equal to the size is rejected, because set
            // can only replace an existing entry.
            throw new IndexOutOfBoundsException("setServer: Index value '" + index + "' not in range [0.." + (_serverList.size() - 1) + "]");
        }

        _serverList.set(index, vServer);
        notifyPropertyChangeListeners("serverList", null, this._serverList);
    }

    /**
     * Method setServer
     * 
     * @param vServerArray
     */
    public void setServer(Server[] vServerArray)
    {
        //-- copy array
        _serverList.clear();

        // Elements are added in array order after the clear, so the list afterwards matches the
        // array exactly, and later changes to the array do not affect it. Only one event is fired
        // for the whole replacement.
        for (int i = 0; i < vServerArray.length; i++) {
                this._serverList.add(vServerArray[i]);
        }
        notifyPropertyChangeListeners("serverList", null, this._serverList);
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     */
    public static com.sydalia.javaperf.xml.objects.Servers unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // Castor builds the Servers instance from the reader's XML, and the cast narrows the
        // returned Object to Servers.
        return (com.sydalia.javaperf.xml.objects.Servers) Unmarshaller.unmarshal(com.sydalia.javaperf.xml.objects.Servers.class, reader);
    }

    /**
     * Method validate
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        // A new Validator is created for each call. Any constraint failure surfaces as
        // ValidationException, which isValid turns into false.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
