/*
 * Holds one subsystem's settings as a mutable bean that Castor maps to and from XML: a name
 * string, a level string, and two ordered lists, one of Message entries and one of HandlerRef
 * entries. Reading starts at the static unmarshal, writing goes through either marshal overload,
 * and validate or isValid check the object against Castor's rules for this class. Each add, remove
 * and set method ends by calling notifyPropertyChangeListeners. That call stays silent until
 * addPropertyChangeListener has created the change-support object, so a listener added late misses
 * every earlier edit.
 */
package com.sydalia.javaperf.trace.plugin.xml;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;
import org.xml.sax.ContentHandler;

public class SubsystemConfig implements Serializable {

    private String _name;
    /**
     * Order matters because the index-based get, set, add and remove methods address entries by
     * position. The add methods do no checks of their own, so duplicates and nulls are stored as
     * given.
     */
    private List _messageList = new ArrayList();
    private String _level;
    private List _handlerRefList = new ArrayList();

    /**
     * Appends at the end. The event passes null as the old value and the live list as the new one.
     * Because the old value is null, PropertyChangeSupport fires it, and listeners receive the
     * list itself rather than a copy.
     */
    public void addHandlerRef(HandlerRef vHandlerRef)
            throws IndexOutOfBoundsException {
        _handlerRefList.add(vHandlerRef);
        notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
    }

    /**
     * Accepts indices 0 through size. For example, with 2 entries the indices 0, 1 and 2 are
     * valid, and 2 appends. Any other index makes ArrayList throw IndexOutOfBoundsException before
     * any event fires.
     */
    public void addHandlerRef(int index, HandlerRef vHandlerRef)
            throws IndexOutOfBoundsException {
        _handlerRefList.add(index, vHandlerRef);
        notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
    }

    public void addMessage(Message vMessage)
            throws IndexOutOfBoundsException {
        _messageList.add(vMessage);
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    public void addMessage(int index, Message vMessage)
            throws IndexOutOfBoundsException {
        _messageList.add(index, vMessage);
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    /**
     * Created lazily by addPropertyChangeListener. While it is null, notifyPropertyChangeListeners
     * returns at once, so an object with no listeners builds no events.
     */
    private PropertyChangeSupport propertyChangeSupport;

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Wraps the live list rather than a copy. Changing the list while the enumeration is in use
     * makes the underlying ArrayList iterator throw ConcurrentModificationException.
     */
    public Enumeration enumerateHandlerRef() {
        return Collections.enumeration(_handlerRefList);
    }

    public Enumeration enumerateMessage() {
        return Collections.enumeration(_messageList);
    }

    public HandlerRef getHandlerRef(int index)
            throws IndexOutOfBoundsException {
        // The range is checked here so that the exception text names this method and the valid
        // bounds. On an empty list, index 0 reports the range [0..-1].
        if (index < 0 || index >= _handlerRefList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("getHandlerRef: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_handlerRefList.size() - 1)
                                .append("]")
                                .toString());
        }
        return (HandlerRef) _handlerRefList.get(index);
    }

    public HandlerRef[] getHandlerRef() {
        // Passing a zero-length HandlerRef[] tells toArray the element type, and toArray then
        // allocates a new array of the list's size. Callers get a snapshot, so editing the array
        // does not touch the list.
        HandlerRef[] array = new HandlerRef[0];
        return (HandlerRef[]) _handlerRefList.toArray(array);
    }

    public int getHandlerRefCount() {
        return _handlerRefList.size();
    }

    public String getLevel() {
        return _level;
    }

    public Message getMessage(int index)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _messageList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("getMessage: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_messageList.size() - 1)
                                .append("]")
                                .toString());
        }
        return (Message) _messageList.get(index);
    }

    public Message[] getMessage() {
        Message[] array = new Message[0];
        return (Message[]) _messageList.toArray(array);
    }

    public int getMessageCount() {
        return _messageList.size();
    }

    public String getName() {
        return _name;
    }

    /**
     * Turns a ValidationException from validate into false. Unchecked exceptions still propagate
     * to the caller.
     */
    public boolean isValid() {
        try {
            this.validate();
        } catch (ValidationException vex) {
            return false;
        }
        return true;
    }

    public Iterator iterateHandlerRef() {
        return _handlerRefList.iterator();
    }

    public Iterator iterateMessage() {
        return _messageList.iterator();
    }

    public void marshal(Writer out)
            throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }

    public void marshal(ContentHandler handler)
            throws IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * Every mutator reports through this method. PropertyChangeSupport drops an event only when
     * the old and new values are equal and non-null. For example, calling setName with "a" while
     * the name is already "a" fires nothing, but replacing null with null still fires.
     */
    protected void notifyPropertyChangeListeners(String fieldName, Object oldVal, Object newVal) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldVal, newVal);
    }

    public void removeAllHandlerRef() {
        _handlerRefList.clear();
        notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
    }

    public void removeAllMessage() {
        _messageList.clear();
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    /**
     * Removes only the first element that equals the argument. The event fires even when nothing
     * was removed, so receiving an event does not prove the list changed.
     */
    public boolean removeHandlerRef(HandlerRef vHandlerRef) {
        boolean removed = _handlerRefList.remove(vHandlerRef);
        notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
        return removed;
    }

    /**
     * This method has no range check of its own. An index outside 0..size-1 makes ArrayList.remove
     * throw IndexOutOfBoundsException, and no event fires.
     */
    public HandlerRef removeHandlerRefAt(int index) {
        Object obj = _handlerRefList.remove(index);
        notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
        return (HandlerRef) obj;
    }

    public boolean removeMessage(Message vMessage) {
        boolean removed = _messageList.remove(vMessage);
        notifyPropertyChangeListeners("messageList", null, _messageList);
        return removed;
    }

    public Message removeMessageAt(int index) {
        Object obj = _messageList.remove(index);
        notifyPropertyChangeListeners("messageList", null, _messageList);
        return (Message) obj;
    }

    /**
     * Returns true whenever any listener was ever added, even if this particular listener was
     * never registered. A result of false only means the support object does not exist yet.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public void setHandlerRef(int index, HandlerRef vHandlerRef)
            throws IndexOutOfBoundsException {
        // Unlike the indexed add, only existing positions 0..size-1 are accepted here, so this
        // method can replace an entry but never grow the list.
        if (index < 0 || index >= _handlerRefList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("setHandlerRef: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_handlerRefList.size() - 1)
                                .append("]")
                                .toString());
        }
        _handlerRefList.set(index, vHandlerRef);
        notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
    }

    /**
     * Replaces the whole list with the array's entries in order and fires a single event at the
     * end, rather than one event per element. If the array is null, the clear has already run when
     * length throws NullPointerException, which leaves the list empty with no event.
     */
    public void setHandlerRef(HandlerRef[] vHandlerRefArray) {
        _handlerRefList.clear();
        for (int i = 0; i < vHandlerRefArray.length; i++) {
            _handlerRefList.add(vHandlerRefArray[i]);
        }
        notifyPropertyChangeListeners("handlerRefList", null, _handlerRefList);
    }

    /**
     * The old value is captured before the assignment so that the event can report the transition.
     * A null level is stored as given.
     */
    public void setLevel(String level) {
        Object oldVal = _level;
        _level = level;
        notifyPropertyChangeListeners("level", oldVal, _level);
    }

    public void setMessage(int index, Message vMessage)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _messageList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("setMessage: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_messageList.size() - 1)
                                .append("]")
                                .toString());
        }
        _messageList.set(index, vMessage);
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    public void setMessage(Message[] vMessageArray) {
        _messageList.clear();
        for (int i = 0; i < vMessageArray.length; i++) {
            _messageList.add(vMessageArray[i]);
        }
        notifyPropertyChangeListeners("messageList", null, _messageList);
    }

    public void setName(String name) {
        Object oldVal = _name;
        _name = name;
        notifyPropertyChangeListeners("name", oldVal, _name);
    }

    /**
     * Castor builds a new instance from the XML read through reader. The cast relies on the class
     * passed to Castor matching this type.
     */
    public static SubsystemConfig unmarshal(Reader reader)
            throws MarshalException, ValidationException {
        return (SubsystemConfig) Unmarshaller.unmarshal(com.sydalia.javaperf.trace.plugin.xml.SubsystemConfig.class, reader);
    }

    public void validate()
            throws ValidationException {
        // A new Validator is created on each call. It throws ValidationException when this object
        // breaks the constraints Castor holds for the class.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
