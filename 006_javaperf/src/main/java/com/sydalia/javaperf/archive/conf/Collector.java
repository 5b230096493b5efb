package com.sydalia.javaperf.archive.conf;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Dados do Collector como hostname, porta para conexao, modo de criptografia
 * segundos para reconexao, etc ...
 * 
 */
public class Collector 
implements java.io.Serializable
{


    /**
     * Field _hostName
     */
    private java.lang.String _hostName;

    /**
     * Field _port
     */
    private int _port;

    /**
     * keeps track of state for field: _port
     */
    private boolean _has_port;

    /**
     * Field _retrySeconds
     */
    private long _retrySeconds;

    /**
     * keeps track of state for field: _retrySeconds
     */
    private boolean _has_retrySeconds;

    /**
     * Field _useEncryption
     */
    private boolean _useEncryption;

    /**
     * keeps track of state for field: _useEncryption
     */
    private boolean _has_useEncryption;

    /**
     * Field _transient
     */
    private java.lang.String _transient;

    /**
     * Property Change Support (Observer Pattern)
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

    /**
     * Field collectorClass
     */
    static java.lang.Class collectorClass;

    //----------------/
    //- Constructors -/
    //----------------/

    /**
     * Constructor
     */
    public Collector() 
    {
        super();
    }

    //-----------/
    //- Methods -/
    //-----------/

    /**
     * Method addPropertyChangeListener
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        // The support object is created on demand and then kept for later registrations.
        if (propertyChangeSupport == null)
        {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method deletePort
     */
    public void deletePort()
    {
        // Only hasPort turns false; getPort still returns the last port. The event reports that
        // port boxed as old and null as new.
        this._has_port= false;
        
        notifyPropertyChangeListeners("port",
            (new Integer(_port)), null);
    }

    /**
     * Method deleteRetrySeconds
     */
    public void deleteRetrySeconds()
    {
        // The retry interval stays stored after delete. hasRetrySeconds is the only way to tell it
        // is unset.
        this._has_retrySeconds= false;
        
        notifyPropertyChangeListeners("retrySeconds",
            (new Long(_retrySeconds)), null);
    }

    /**
     * Method deleteUseEncryption
     */
    public void deleteUseEncryption()
    {
        // useEncryption keeps its last value after delete, so check hasUseEncryption before
        // trusting getUseEncryption.
        this._has_useEncryption= false;
        
        notifyPropertyChangeListeners("useEncryption",
            (_useEncryption ? Boolean.TRUE : Boolean.FALSE), null);
    }

    /**
     * Returns the value of field 'hostName'.
     * 
     * @return the value of field 'hostName'.
     */
    public java.lang.String getHostName()
    {
        return this._hostName;
    }

    /**
     * Returns the value of field 'port'.
     * 
     * @return the value of field 'port'.
     */
    public int getPort()
    {
        return this._port;
    }

    /**
     * Returns the value of field 'retrySeconds'.
     * 
     * @return the value of field 'retrySeconds'.
     */
    public long getRetrySeconds()
    {
        return this._retrySeconds;
    }

    /**
     * Returns the value of field 'transient'.
     * 
     * @return the value of field 'transient'.
     */
    public java.lang.String getTransient()
    {
        return this._transient;
    }

    /**
     * Returns the value of field 'useEncryption'.
     * 
     * @return the value of field 'useEncryption'.
     */
    public boolean getUseEncryption()
    {
        return this._useEncryption;
    }

    /**
     * Method hasPort
     */
    public boolean hasPort()
    {
        return this._has_port;
    }

    /**
     * Method hasRetrySeconds
     */
    public boolean hasRetrySeconds()
    {
        return this._has_retrySeconds;
    }

    /**
     * Method hasUseEncryption
     */
    public boolean hasUseEncryption()
    {
        return this._has_useEncryption;
    }

    /**
     * Returns the value of field 'useEncryption'.
     * 
     * @return the value of field 'useEncryption'.
     */
    public boolean isUseEncryption()
    {
        return this._useEncryption;
    }

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // A ValidationException becomes false; other exceptions from validate reach the caller.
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
        // Without any registered listener, no support object exists and changes go unreported.
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Method removePropertyChangeListener
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        // Returns false only when no listener was ever added, not when pcl was merely absent.
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        
        return true;
    }

    /**
     * Sets the value of field 'hostName'.
     * 
     * @param hostName the value of field 'hostName'.
     */
    public void setHostName(java.lang.String hostName)
    {
        Object oldHostName = this._hostName;
        this._hostName = hostName;
        
        notifyPropertyChangeListeners("hostName",
            oldHostName, this._hostName);
    }

    /**
     * Sets the value of field 'port'.
     * 
     * @param port the value of field 'port'.
     */
    public void setPort(int port)
    {
        // The previous port is boxed before assignment. Setting 8080 over 8080 marks the field
        // present but fires nothing, because the Integers are equal.
        Object oldPort = (new Integer(_port));
        this._port = port;
        this._has_port = true;
        
        notifyPropertyChangeListeners("port",
            oldPort, (new Integer(_port)));
    }

    /**
     * Sets the value of field 'retrySeconds'.
     * 
     * @param retrySeconds the value of field 'retrySeconds'.
     */
    public void setRetrySeconds(long retrySeconds)
    {
        // The old value is captured first so the event can report the change; the presence flag is
        // set regardless of value.
        Object oldRetrySeconds = (new Long(_retrySeconds));
        this._retrySeconds = retrySeconds;
        this._has_retrySeconds = true;
        
        notifyPropertyChangeListeners("retrySeconds",
            oldRetrySeconds, (new Long(_retrySeconds)));
    }

    /**
     * Sets the value of field 'transient'.
     * 
     * @param _transient the value of field 'transient'.
     */
    public void setTransient(java.lang.String _transient)
    {
        Object oldTransient = this._transient;
        // The parameter shadows the field, so this. is required. Without it, the assignment would
        // leave the field unchanged.
        this._transient = _transient;
        
        notifyPropertyChangeListeners("transient",
            oldTransient, this._transient);
    }

    /**
     * Sets the value of field 'useEncryption'.
     * 
     * @param useEncryption the value of field 'useEncryption'.
     */
    public void setUseEncryption(boolean useEncryption)
    {
        // Boolean.TRUE and Boolean.FALSE are reused instead of new objects; equal old and new
        // values suppress the event.
        Object oldUseEncryption = (this._useEncryption ? Boolean.TRUE : Boolean.FALSE);
        this._useEncryption = useEncryption;
        this._has_useEncryption = true;
        
        notifyPropertyChangeListeners("useEncryption",
            oldUseEncryption, (this._useEncryption ? Boolean.TRUE : Boolean.FALSE));
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     * @return a reference to the Class Collector
     */
    public static Collector unmarshal(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The Collector class is resolved once and reused for later unmarshal calls.
        return (Collector) Unmarshaller.unmarshal(  (( collectorClass == null) 
        		? (collectorClass = classForName("com.sydalia.javaperf.archive.conf.Collector")) 
        		: collectorClass), reader);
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
    static java.lang.Class classForName(String className)
    {
        try {
            return java.lang.Class.forName(className);
        } catch (ClassNotFoundException ex) {
            // initCause keeps the ClassNotFoundException as the cause of the unchecked error.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
