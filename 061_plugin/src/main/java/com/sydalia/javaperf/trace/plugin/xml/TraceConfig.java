/*
 * Forms the root of the trace configuration as a mutable bean that Castor maps to XML. It holds a
 * namespace string, one I3loggerMappingConfig and one I3loggerLogServiceConfig, and three ordered
 * lists of HandlerConfig, FormatterConfig and SubsystemConfig entries. The static unmarshal reads
 * a whole tree from a Reader, and marshal writes this object back to a Writer or a SAX
 * ContentHandler. Each add, remove and set method reports through notifyPropertyChangeListeners,
 * which fires nothing until addPropertyChangeListener has created the change-support object.
 * Nested objects are held by reference, so editing a SubsystemConfig directly raises events only
 * on that object, not here.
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

public class TraceConfig implements Serializable {

    /**
     * The field initializer and the constructor's setXmlns call both assign the same default
     * namespace string.
     */
    private String _xmlns = "http://www.vendor.example/javaperf/Trace.xsd";
    private I3loggerMappingConfig _i3loggerMappingConfig;
    private I3loggerLogServiceConfig _i3loggerLogServiceConfig;
    /**
     * These three lists are created in the constructor rather than at their declaration. Every
     * accessor and mutator below dereferences them without a null check.
     */
    private List _handlerConfigList;
    private List _formatterConfigList;
    private List _subsystemConfigList;

    /**
     * No listener can be registered yet, so setXmlns fires no event here; it only stores the value
     * the field already holds. The three lists must exist before any add, get or iterate call,
     * which is why they are assigned in the constructor.
     */
    public TraceConfig() {
        super();
        setXmlns("http://www.vendor.example/javaperf/Trace.xsd");
        _handlerConfigList=new ArrayList();
        _formatterConfigList=new ArrayList();
        _subsystemConfigList=new ArrayList();
    }

    /**
     * Appends at the end. The event carries null as the old value and the live list as the new
     * one, so PropertyChangeSupport fires it and listeners see the list itself rather than a copy.
     */
    public void addFormatterConfig(FormatterConfig vFormatterConfig)
            throws IndexOutOfBoundsException {
        _formatterConfigList.add(vFormatterConfig);
        notifyPropertyChangeListeners("formatterConfigList", null, _formatterConfigList);
    }

    /**
     * Accepts indices 0 through size. For example, with 3 entries index 3 appends, while 4 or -1
     * make ArrayList throw IndexOutOfBoundsException before any event fires.
     */
    public void addFormatterConfig(int index, FormatterConfig vFormatterConfig)
            throws IndexOutOfBoundsException {
        _formatterConfigList.add(index, vFormatterConfig);
        notifyPropertyChangeListeners("formatterConfigList", null, _formatterConfigList);
    }

    public void addHandlerConfig(HandlerConfig vHandlerConfig)
            throws IndexOutOfBoundsException {
        _handlerConfigList.add(vHandlerConfig);
        notifyPropertyChangeListeners("handlerConfigList", null, _handlerConfigList);
    }

    public void addHandlerConfig(int index, HandlerConfig vHandlerConfig)
            throws IndexOutOfBoundsException {
        _handlerConfigList.add(index, vHandlerConfig);
        notifyPropertyChangeListeners("handlerConfigList", null, _handlerConfigList);
    }

    /**
     * Stays null until the first listener is added. While it is null,
     * notifyPropertyChangeListeners does nothing.
     */
    private PropertyChangeSupport propertyChangeSupport;

    /**
     * The first call creates the support object with this instance as the event source. Adding the
     * same listener twice registers it twice, because PropertyChangeSupport keeps duplicates and
     * will notify that listener twice per event.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    public void addSubsystemConfig(SubsystemConfig vSubsystemConfig)
            throws IndexOutOfBoundsException {
        _subsystemConfigList.add(vSubsystemConfig);
        notifyPropertyChangeListeners("subsystemConfigList", null, _subsystemConfigList);
    }

    public void addSubsystemConfig(int index, SubsystemConfig vSubsystemConfig)
            throws IndexOutOfBoundsException {
        _subsystemConfigList.add(index, vSubsystemConfig);
        notifyPropertyChangeListeners("subsystemConfigList", null, _subsystemConfigList);
    }

    /**
     * Wraps the live list. Adding or removing formatter configs while this enumeration is in use
     * makes the ArrayList iterator underneath throw ConcurrentModificationException.
     */
    public Enumeration enumerateFormatterConfig() {
        return Collections.enumeration(_formatterConfigList);
    }

    public Enumeration enumerateHandlerConfig() {
        return Collections.enumeration(_handlerConfigList);
    }

    public Enumeration enumerateSubsystemConfig() {
        return Collections.enumeration(_subsystemConfigList);
    }

    public FormatterConfig getFormatterConfig(int index)
            throws IndexOutOfBoundsException {
        // The range is checked explicitly so that the message names the method and the bounds. For
        // example, index 5 on a list of 2 entries reports the range [0..1].
        if (index < 0 || index >= _formatterConfigList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("getFormatterConfig: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_formatterConfigList.size() - 1)
                                .append("]")
                                .toString());
        }
        return (FormatterConfig) _formatterConfigList.get(index);
    }

    public FormatterConfig[] getFormatterConfig() {
        // The empty FormatterConfig[] only supplies the element type. toArray allocates a
        // right-sized array, a snapshot that later list edits do not change.
        FormatterConfig[] array = new FormatterConfig[0];
        return (FormatterConfig[]) _formatterConfigList.toArray(array);
    }

    public int getFormatterConfigCount() {
        return _formatterConfigList.size();
    }

    public HandlerConfig getHandlerConfig(int index)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _handlerConfigList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("getHandlerConfig: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_handlerConfigList.size() - 1)
                                .append("]")
                                .toString());
        }
        return (HandlerConfig) _handlerConfigList.get(index);
    }

    public HandlerConfig[] getHandlerConfig() {
        HandlerConfig[] array = new HandlerConfig[0];
        return (HandlerConfig[]) _handlerConfigList.toArray(array);
    }

    public int getHandlerConfigCount() {
        return _handlerConfigList.size();
    }

    /**
     * Null until it is set, since the constructor gives this field no value, unlike the three
     * lists.
     */
    public I3loggerLogServiceConfig getI3loggerLogServiceConfig() {
        return _i3loggerLogServiceConfig;
    }

    public I3loggerMappingConfig getI3loggerMappingConfig() {
        return _i3loggerMappingConfig;
    }

    public SubsystemConfig getSubsystemConfig(int index)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _subsystemConfigList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("getSubsystemConfig: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_subsystemConfigList.size() - 1)
                                .append("]")
                                .toString());
        }
        return (SubsystemConfig) _subsystemConfigList.get(index);
    }

    public SubsystemConfig[] getSubsystemConfig() {
        SubsystemConfig[] array = new SubsystemConfig[0];
        return (SubsystemConfig[]) _subsystemConfigList.toArray(array);
    }

    public int getSubsystemConfigCount() {
        return _subsystemConfigList.size();
    }

    public String getXmlns() {
        return _xmlns;
    }

    /**
     * Maps a ValidationException from validate to false. Unchecked exceptions still reach the
     * caller.
     */
    public boolean isValid() {
        try {
            this.validate();
        } catch (ValidationException vex) {
            return false;
        }
        return true;
    }

    /**
     * Returns the list's own iterator. Calling its remove method edits the list directly and fires
     * no property change event.
     */
    public Iterator iterateFormatterConfig() {
        return _formatterConfigList.iterator();
    }

    public Iterator iterateHandlerConfig() {
        return _handlerConfigList.iterator();
    }

    public Iterator iterateSubsystemConfig() {
        return _subsystemConfigList.iterator();
    }

    /**
     * Castor serializes this object and everything reachable through its fields as XML onto out.
     * Castor's MarshalException and ValidationException pass straight through.
     */
    public void marshal(Writer out)
            throws MarshalException, ValidationException {
        Marshaller.marshal(this, out);
    }

    public void marshal(ContentHandler handler)
            throws IOException, MarshalException, ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * PropertyChangeSupport skips an event only when the old and new values are equal and
     * non-null. The list events pass null as the old value, so they are never skipped this way.
     */
    protected void notifyPropertyChangeListeners(String fieldName, Object oldVal, Object newVal) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldVal, newVal);
    }

    public void removeAllFormatterConfig() {
        _formatterConfigList.clear();
        notifyPropertyChangeListeners("formatterConfigList", null, _formatterConfigList);
    }

    public void removeAllHandlerConfig() {
        _handlerConfigList.clear();
        notifyPropertyChangeListeners("handlerConfigList", null, _handlerConfigList);
    }

    public void removeAllSubsystemConfig() {
        _subsystemConfigList.clear();
        notifyPropertyChangeListeners("subsystemConfigList", null, _subsystemConfigList);
    }

    /**
     * Removes only the first element that equals the argument. The event fires even when no
     * element matched, so listeners should read the list rather than assume it changed.
     */
    public boolean removeFormatterConfig(FormatterConfig vFormatterConfig) {
        boolean removed = _formatterConfigList.remove(vFormatterConfig);
        notifyPropertyChangeListeners("formatterConfigList", null, _formatterConfigList);
        return removed;
    }

    /**
     * This method has no explicit range check. ArrayList.remove throws IndexOutOfBoundsException
     * for any index outside 0..size-1, and no event fires in that case.
     */
    public FormatterConfig removeFormatterConfigAt(int index) {
        Object obj = _formatterConfigList.remove(index);
        notifyPropertyChangeListeners("formatterConfigList", null, _formatterConfigList);
        return (FormatterConfig) obj;
    }

    public boolean removeHandlerConfig(HandlerConfig vHandlerConfig) {
        boolean removed = _handlerConfigList.remove(vHandlerConfig);
        notifyPropertyChangeListeners("handlerConfigList", null, _handlerConfigList);
        return removed;
    }

    public HandlerConfig removeHandlerConfigAt(int index) {
        Object obj = _handlerConfigList.remove(index);
        notifyPropertyChangeListeners("handlerConfigList", null, _handlerConfigList);
        return (HandlerConfig) obj;
    }

    /**
     * Returns true as soon as a support object exists, even if pcl was never registered. A result
     * of false only means no listener was ever added.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    public boolean removeSubsystemConfig(SubsystemConfig vSubsystemConfig) {
        boolean removed = _subsystemConfigList.remove(vSubsystemConfig);
        notifyPropertyChangeListeners("subsystemConfigList", null, _subsystemConfigList);
        return removed;
    }

    public SubsystemConfig removeSubsystemConfigAt(int index) {
        Object obj = _subsystemConfigList.remove(index);
        notifyPropertyChangeListeners("subsystemConfigList", null, _subsystemConfigList);
        return (SubsystemConfig) obj;
    }

    /**
     * Only existing positions 0..size-1 are valid here, so unlike the indexed add this method
     * cannot append.
     */
    public void setFormatterConfig(int index, FormatterConfig vFormatterConfig)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _formatterConfigList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("setFormatterConfig: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_formatterConfigList.size() - 1)
                                .append("]")
                                .toString());
        }
        _formatterConfigList.set(index, vFormatterConfig);
        notifyPropertyChangeListeners("formatterConfigList", null, _formatterConfigList);
    }

    /**
     * Clears the list, copies the array in order, then fires one event for the whole replacement.
     * A null array throws NullPointerException after the clear, which leaves the list empty and
     * fires no event.
     */
    public void setFormatterConfig(FormatterConfig[] vFormatterConfigArray) {
        _formatterConfigList.clear();
        for (int i = 0; i < vFormatterConfigArray.length; i++) {
                _formatterConfigList.add(vFormatterConfigArray[i]);
        }
        notifyPropertyChangeListeners("formatterConfigList", null, _formatterConfigList);
    }

    public void setHandlerConfig(int index, HandlerConfig vHandlerConfig)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _handlerConfigList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("setHandlerConfig: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_handlerConfigList.size() - 1)
                                .append("]")
                                .toString());
        }
        _handlerConfigList.set(index, vHandlerConfig);
        notifyPropertyChangeListeners("handlerConfigList", null, _handlerConfigList);
    }

    public void setHandlerConfig(HandlerConfig[] vHandlerConfigArray) {
        _handlerConfigList.clear();
        for (int i = 0; i < vHandlerConfigArray.length; i++) {
            _handlerConfigList.add(vHandlerConfigArray[i]);
        }
        notifyPropertyChangeListeners("handlerConfigList", null, _handlerConfigList);
    }

    /**
     * Stores the reference as given, null included. The event reports the old and new objects and
     * is skipped when the two are equal and non-null.
     */
    public void setI3loggerLogServiceConfig(I3loggerLogServiceConfig i3loggerLogServiceConfig) {
        Object oldVal = _i3loggerLogServiceConfig;
        _i3loggerLogServiceConfig = i3loggerLogServiceConfig;
        notifyPropertyChangeListeners("i3loggerLogServiceConfig", oldVal, _i3loggerLogServiceConfig);
    }

    public void setI3loggerMappingConfig(I3loggerMappingConfig i3loggerMappingConfig) {
        Object oldVal = _i3loggerMappingConfig;
        _i3loggerMappingConfig = i3loggerMappingConfig;
        notifyPropertyChangeListeners("i3loggerMappingConfig", oldVal, _i3loggerMappingConfig);
    }

    public void setSubsystemConfig(int index, SubsystemConfig vSubsystemConfig)
            throws IndexOutOfBoundsException {
        if (index < 0 || index >= _subsystemConfigList.size()) {
            throw new IndexOutOfBoundsException(
                        new StringBuffer("setSubsystemConfig: Index value '")
                                .append(index)
                                .append("' not in range [0..")
                                .append(_subsystemConfigList.size() - 1)
                                .append("]")
                                .toString());
        }
        _subsystemConfigList.set(index, vSubsystemConfig);
        notifyPropertyChangeListeners("subsystemConfigList", null, _subsystemConfigList);
    }

    public void setSubsystemConfig(SubsystemConfig[] vSubsystemConfigArray) {
        _subsystemConfigList.clear();
        for (int i = 0; i < vSubsystemConfigArray.length; i++) {
            _subsystemConfigList.add(vSubsystemConfigArray[i]);
        }
        notifyPropertyChangeListeners("subsystemConfigList", null, _subsystemConfigList);
    }

    /**
     * The previous namespace is captured before the assignment so that listeners receive both
     * values. Null is accepted.
     */
    public void setXmlns(String xmlns) {
        Object oldVal = _xmlns;
        _xmlns = xmlns;
        notifyPropertyChangeListeners("xmlns", oldVal, _xmlns);
    }

    /**
     * Castor reads a complete TraceConfig tree from reader, nested configs included. The cast
     * depends on Castor honouring the class it is given.
     */
    public static TraceConfig unmarshal(Reader reader)
            throws MarshalException, ValidationException {
        return (TraceConfig) Unmarshaller.unmarshal(com.sydalia.javaperf.trace.plugin.xml.TraceConfig.class, reader);
    }

    public void validate()
            throws ValidationException {
        // A fresh Validator checks this object against Castor's constraints for the class and
        // reports a breach by throwing ValidationException.
        Validator validator = new Validator();
        validator.validate(this);
    }

}
