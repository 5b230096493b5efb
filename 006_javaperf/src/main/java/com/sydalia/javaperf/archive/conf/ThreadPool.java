/*
 * Holds five optional long settings for a thread pool, each paired with a presence flag because a
 * primitive long cannot be null and its default 0 would otherwise look like a real value. Each
 * setter stores the value, marks it present and fires a change event carrying the old and new
 * values boxed as Long. Each delete method clears only the flag and fires an event whose new value
 * is null. Listeners are kept in a PropertyChangeSupport created lazily on first registration.
 * Castor's Marshaller and Unmarshaller convert instances to and from XML, and Castor's Validator
 * checks them.
 */
package com.sydalia.javaperf.archive.conf;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

public class ThreadPool
implements Serializable
{
    private long _bufferSize;

    /**
     * True once setBufferSize has run and false again after deleteBufferSize; the other four _has_
     * flags follow the same rule for their fields.
     */
    private boolean _has_bufferSize;

    private long _coreThreadCount;

    private boolean _has_coreThreadCount;

    private long _threadQueueSize;

    private boolean _has_threadQueueSize;

    private long _threadTimeout;

    private boolean _has_threadTimeout;

    private long _monitorInterval;

    private boolean _has_monitorInterval;

    /**
     * Stays null until the first addPropertyChangeListener call, so notifications are silently
     * dropped for an instance that never had a listener.
     */
    private PropertyChangeSupport propertyChangeSupport;

    public ThreadPool()
    {
        super();
    }


    public void addPropertyChangeListener(PropertyChangeListener pcl)
    {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Only the flag is reset: _bufferSize keeps its last value, so getBufferSize still returns it,
     * and the event reports that value as old with null as new.
     */
    public void deleteBufferSize()
    {
        this._has_bufferSize= false;
        notifyPropertyChangeListeners("bufferSize", new java.lang.Long(this._bufferSize), null);
    } 

    public void deleteCoreThreadCount()
    {
        this._has_coreThreadCount= false;
        notifyPropertyChangeListeners("coreThreadCount", new java.lang.Long(this._coreThreadCount), null);
    } 

    public void deleteMonitorInterval()
    {
        this._has_monitorInterval= false;
        notifyPropertyChangeListeners("monitorInterval", new java.lang.Long(this._monitorInterval), null);
    } 

    public void deleteThreadQueueSize()
    {
        this._has_threadQueueSize= false;
        notifyPropertyChangeListeners("threadQueueSize", new java.lang.Long(this._threadQueueSize), null);
    } 

    public void deleteThreadTimeout()
    {
        this._has_threadTimeout= false;
        notifyPropertyChangeListeners("threadTimeout", new java.lang.Long(this._threadTimeout), null);
    } 

    /**
     * Returns the stored value whether or not it is present; on a fresh instance this is 0, so
     * callers need hasBufferSize to tell 0 from unset.
     */
    public long getBufferSize()
    {
        return this._bufferSize;
    } 

    public long getCoreThreadCount()
    {
        return this._coreThreadCount;
    } 

    public long getMonitorInterval()
    {
        return this._monitorInterval;
    } 

    public long getThreadQueueSize()
    {
        return this._threadQueueSize;
    } 

    public long getThreadTimeout()
    {
        return this._threadTimeout;
    } 

    public boolean hasBufferSize()
    {
        return this._has_bufferSize;
    } 

    public boolean hasCoreThreadCount()
    {
        return this._has_coreThreadCount;
    } 

    public boolean hasMonitorInterval()
    {
        return this._has_monitorInterval;
    } 

    public boolean hasThreadQueueSize()
    {
        return this._has_threadQueueSize;
    } 

    public boolean hasThreadTimeout()
    {
        return this._has_threadTimeout;
    } 

    /**
     * Turns a ValidationException from validate into false instead of letting it reach the caller.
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

    public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, out);
    } 

    public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        Marshaller.marshal(this, handler);
    } 

    /**
     * PropertyChangeSupport does not fire when old and new are equal and non-null, so setting
     * bufferSize to 5 when it is already 5 reaches no listener.
     */
    protected void notifyPropertyChangeListeners(String fieldName, Object oldvalue, Object newvalue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldvalue, newvalue);
    }

    /**
     * Returns false only when no listener was ever added; it returns true even if pcl itself was
     * never registered.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }

    /**
     * The old value is boxed before the field is overwritten so the event can carry both, e.g. a
     * fresh instance set to 64 fires bufferSize from 0 to 64.
     */
    public void setBufferSize(long bufferSize)
    {
        Object oldvalue = new java.lang.Long(this._bufferSize);
        this._bufferSize = bufferSize;
        this._has_bufferSize = true;
        notifyPropertyChangeListeners("bufferSize", oldvalue, new java.lang.Long(this._bufferSize));
    } 

    public void setCoreThreadCount(long coreThreadCount)
    {
        Object oldvalue = new java.lang.Long(this._coreThreadCount);
        this._coreThreadCount = coreThreadCount;
        this._has_coreThreadCount = true;
        notifyPropertyChangeListeners("coreThreadCount", oldvalue, new java.lang.Long(this._coreThreadCount));
    } 

    public void setMonitorInterval(long monitorInterval)
    {
        Object oldvalue = new java.lang.Long(this._monitorInterval);
        this._monitorInterval = monitorInterval;
        this._has_monitorInterval = true;
        notifyPropertyChangeListeners("monitorInterval", oldvalue, new java.lang.Long(this._monitorInterval));
    } 

    public void setThreadQueueSize(long threadQueueSize)
    {
        Object oldvalue = new java.lang.Long(this._threadQueueSize);
        this._threadQueueSize = threadQueueSize;
        this._has_threadQueueSize = true;
        notifyPropertyChangeListeners("threadQueueSize", oldvalue, new java.lang.Long(this._threadQueueSize));
    } 

    public void setThreadTimeout(long threadTimeout)
    {
        Object oldvalue = new java.lang.Long(this._threadTimeout);
        this._threadTimeout = threadTimeout;
        this._has_threadTimeout = true;
        notifyPropertyChangeListeners("threadTimeout", oldvalue, new java.lang.Long(this._threadTimeout));
    } 

    /**
     * Castor builds a new instance from the XML, and the result is cast to this class.
     */
    public static com.sydalia.javaperf.archive.conf.ThreadPool unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        return (com.sydalia.javaperf.archive.conf.ThreadPool) Unmarshaller.unmarshal(com.sydalia.javaperf.archive.conf.ThreadPool.class, reader);
    } 

    public void validate()
    throws org.exolab.castor.xml.ValidationException
    {
        // A new Validator is built on each call, so no validation state is shared between calls.
        Validator validator = new Validator();
        validator.validate(this);
    } 

}
