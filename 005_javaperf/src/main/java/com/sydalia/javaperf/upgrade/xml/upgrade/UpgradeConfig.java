/*
 * Bean for the root XML document, holding an xmlns string, a single Scope and an ordered list of
 * FileList entries, and converting to and from XML through Castor. Changes to any of these are
 * reported through a PropertyChangeSupport that is created when the first listener is added. The
 * list methods use the same index rules and event pattern as Scope's RequiredParameters list.
 * validate, isValid, marshal and unmarshal delegate to Castor's Validator, Marshaller and
 * Unmarshaller.
 */
package com.sydalia.javaperf.upgrade.xml.upgrade;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

public class UpgradeConfig implements java.io.Serializable {

    /**
     * Stays null until addPropertyChangeListener is called, and notifyPropertyChangeListeners
     * returns early while it is null.
     */
    private PropertyChangeSupport propertyChangeSupport;

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    private String _xmlns;
    /**
     * May be null until setScope is called or unmarshalling fills it.
     */
    private Scope _scope;
    private java.util.List _fileListList;

    public UpgradeConfig() {
        super();
        // Uses the setter, but no listener can be registered yet, so the constructor fires no
        // event.
        setXmlns("http://www.vendor.example/javaperf/Upgrade.xsd");
        _fileListList = new ArrayList();
    }

    public void addFileList(
            FileList vFileList)
            throws java.lang.IndexOutOfBoundsException {
        _fileListList.add(vFileList);
        // The old value is always null, so this event is never suppressed, whatever the list
        // contains.
        notifyPropertyChangeListeners("fileListList", null, _fileListList);
    }

    public void addFileList(
            int index,
            FileList vFileList)
            throws java.lang.IndexOutOfBoundsException {
        // Valid indices run from 0 to size inclusive; ArrayList throws for any other index.
        _fileListList.add(index, vFileList);
        notifyPropertyChangeListeners("fileListList", null, _fileListList);
    }

    public java.util.Enumeration enumerateFileList() {
        return Collections.enumeration(_fileListList);
    }

    public FileList getFileList(
            int index)
            throws java.lang.IndexOutOfBoundsException {
        // For an empty list, any index fails, and the message shows the range "[0..-1]".
        if (index < 0 || index >= _fileListList.size()) {
            throw new IndexOutOfBoundsException("getFileList: Index value '" + index + "' not in range [0.."
                    + (_fileListList.size() - 1) + "]");
        }

        return (FileList) _fileListList.get(index);
    }

    public FileList[] getFileList() {
        FileList[] array = new FileList[0];
        // toArray with a zero-length array returns a new array sized to the list, so changes to
        // the array do not affect the list.
        return (FileList[]) _fileListList.toArray(array);
    }

    public int getFileListCount() {
        return this._fileListList.size();
    }

    public Scope getScope() {
        return this._scope;
    }

    public String getXmlns() {
        return this._xmlns;
    }

    public boolean isValid() {
        try {
            // A ValidationException becomes false; no other exception type is caught here.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    }

    public java.util.Iterator iterateFileList() {
        // Returns an iterator over the live list itself, so it sees later changes made through
        // this object.
        return _fileListList.iterator();
    }

    public void marshal(
            java.io.Writer out)
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }

    public void marshal(
            org.xml.sax.ContentHandler handler)
            throws java.io.IOException, org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // Sends the XML as SAX events to the handler instead of writing text.
        Marshaller.marshal(this, handler);
    }

    protected void notifyPropertyChangeListeners(String fieldName, Object oldValue, Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    public void removeAllFileList() {
        _fileListList.clear();
        notifyPropertyChangeListeners("fileListList", null, _fileListList);
    }

    public boolean removeFileList(
            FileList vFileList) {
        boolean removed = _fileListList.remove(vFileList);
        // Fires the event whether or not vFileList was present in the list.
        notifyPropertyChangeListeners("fileListList", null, _fileListList);
        return removed;
    }

    public FileList removeFileListAt(
            int index) {
        Object obj = _fileListList.remove(index);
        notifyPropertyChangeListeners("fileListList", null, _fileListList);
        return (FileList) obj;
    }

    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            // This is false only when no listener was ever added, not when pcl itself is unknown.
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public void setFileList(
            int index,
            FileList vFileList)
            throws java.lang.IndexOutOfBoundsException {

        // size is excluded here, unlike in addFileList(int, FileList), because set replaces an
        // existing element.
        if (index < 0 || index >= _fileListList.size()) {
            throw new IndexOutOfBoundsException("setFileList: Index value '" + index + "' not in range [0.."
                    + (_fileListList.size() - 1) + "]");
        }

        _fileListList.set(index, vFileList);
        notifyPropertyChangeListeners("fileListList", null, _fileListList);

    }

    public void setFileList(FileList[] vFileListArray) {
        // The existing entries are cleared first, so the list ends up holding exactly the array's
        // elements in order.
        _fileListList.clear();
        for (int i = 0; i < vFileListArray.length; i++) {
            _fileListList.add(vFileListArray[i]);
        }
        notifyPropertyChangeListeners("fileListList", null, _fileListList);
    }

    public void setScope(
            Scope scope) {
        // Passing the Scope that is already stored fires no event, because the two values are
        // equal and non-null.
        Object oldScope = this._scope;
        this._scope = scope;
        notifyPropertyChangeListeners("scope", oldScope, this._scope);

    }

    public void setXmlns(String xmlns) {
        Object oldXmlns = this._xmlns;
        this._xmlns = xmlns;
        notifyPropertyChangeListeners("xmlns", oldXmlns, this._xmlns);

    }

    public static UpgradeConfig unmarshal(
            java.io.Reader reader)
            throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // Castor creates the UpgradeConfig from the reader, and this method casts the result.
        return (UpgradeConfig) Unmarshaller.unmarshal(com.sydalia.javaperf.upgrade.xml.upgrade.UpgradeConfig.class, reader);
    }

    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator is created for each call and checks the fields of this object.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
