package com.sydalia.javaperf.xml.objects;

import java.beans.PropertyChangeListener;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * Class AppserverConfig.
 */
public class AppserverConfig implements java.io.Serializable {


    /**
     * Starts as an empty string rather than null, so getVendor() never returns null unless
     * setVendor(null) is called.
     */
    private java.lang.String _vendor = "";

    private boolean _debug = false;
    /**
     * Presence flag for debug. deleteDebug() resets it but leaves the boolean readable.
     */
    private boolean _has_debug;
    
    private Plugin _plugin;

    private InstrumentationLevel _instrumentationLevel;

    private UserInfo _userInfo;

    private DomainInfo _domainInfo;

    private java.lang.String _support;

    /**
     * Lazily created by addPropertyChangeListener. Until then, notifications are skipped.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;


    /**
     * No listener can exist yet, so this setVendor("") call fires no event. It only reassigns the
     * empty default.
     */
    public AppserverConfig() {
        super();
        setVendor("");
    }


    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }


    /**
     * Clears only the presence flag. getDebug() keeps returning the last value, and listeners
     * receive null as the new value.
     */
    public void deleteDebug() {
        this._has_debug = false;
        notifyPropertyChangeListeners("debug", this._debug ? Boolean.TRUE : Boolean.FALSE, null);
    }


    public boolean getDebug() {
        return this._debug;
    }


    /**
     * Returns the value of field 'domainInfo'.
     * 
     * @return the value of field 'domainInfo'.
     */
    public DomainInfo getDomainInfo() {
        return this._domainInfo;
    }


    /**
     * Returns the value of field 'instrumentationLevel'.
     * 
     * @return the value of field 'instrumentationLevel'.
     */
    public InstrumentationLevel getInstrumentationLevel() {
        return this._instrumentationLevel;
    }


    public Plugin getPlugin() {
        return this._plugin;
    }


    /**
     * Returns the value of field 'support'.
     * 
     * @return the value of field 'support'.
     */
    public java.lang.String getSupport() {
        return this._support;
    }


    /**
     * Returns the value of field 'userInfo'.
     * 
     * @return the value of field 'userInfo'.
     */
    public UserInfo getUserInfo() {
        return this._userInfo;
    }


    public java.lang.String getVendor() {
        return this._vendor;
    }


    public boolean hasDebug() {
        return this._has_debug;
    }


    public boolean isDebug() {
        return this._debug;
    }


    public boolean isValid() {
        try {
            validate();
        } catch (ValidationException vex) {
            return false;
        }
        return true;
    }


    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
        org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }


    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException,
        org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }


    /**
     * Does nothing before the first listener is added. Equal non-null old and new values produce
     * no event.
     */
    protected void notifyPropertyChangeListeners(java.lang.String fieldName, java.lang.Object oldValue,
            java.lang.Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }

        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }


    /**
     * Returns false only if no listener was ever added, not when pcl itself was absent.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }


    public void setDebug(boolean debug) {
        // Boxed to Boolean constants so unchanged values are recognised as equal and fire nothing.
        // The presence flag is still set.
        java.lang.Object oldDebug = this._debug ? Boolean.TRUE : Boolean.FALSE;
        this._debug = debug;
        this._has_debug = true;
        notifyPropertyChangeListeners("debug", oldDebug, this._debug ? Boolean.TRUE : Boolean.FALSE);
    }


    /**
     * Sets the value of field 'domainInfo'.
     * 
     * @param domainInfo the value of field 'domainInfo'.
     */
    public void setDomainInfo(DomainInfo domainInfo) {
        java.lang.Object oldDomainInfo = this._domainInfo;
        this._domainInfo = domainInfo;
        notifyPropertyChangeListeners("domainInfo", oldDomainInfo, this._domainInfo);
    }


    /**
     * Sets the value of field 'instrumentationLevel'.
     * 
     * @param instrumentationLevel the value of field
     * 'instrumentationLevel'.
     */
    public void setInstrumentationLevel(InstrumentationLevel instrumentationLevel) {
        java.lang.Object oldInstrumentationLevel = this._instrumentationLevel;
        this._instrumentationLevel = instrumentationLevel;
        notifyPropertyChangeListeners("instrumentationLevel", oldInstrumentationLevel, this._instrumentationLevel);
    }


    /**
     * Sets the value of field 'plugin'.
     * 
     * @param plugin the value of field 'plugin'.
     */
    public void setPlugin(Plugin plugin) {
        java.lang.Object oldPlugin = this._plugin;
        this._plugin = plugin;
        notifyPropertyChangeListeners("plugin", oldPlugin, this._plugin);
    }


    /**
     * Sets the value of field 'support'.
     * 
     * @param support the value of field 'support'.
     */
    public void setSupport(java.lang.String support) {
        java.lang.Object oldSupport = this._support;
        this._support = support;
        notifyPropertyChangeListeners("support", oldSupport, this._support);
    }


    /**
     * Sets the value of field 'userInfo'.
     * 
     * @param userInfo the value of field 'userInfo'.
     */
    public void setUserInfo(UserInfo userInfo) {
        java.lang.Object oldUserInfo = this._userInfo;
        this._userInfo = userInfo;
        notifyPropertyChangeListeners("userInfo", oldUserInfo, this._userInfo);
    }


    /**
     * Sets the value of field 'vendor'.
     * 
     * @param vendor the value of field 'vendor'.
     */
    public void setVendor(java.lang.String vendor) {
        java.lang.Object oldVendor = this._vendor;
        this._vendor = vendor;
        notifyPropertyChangeListeners("vendor", oldVendor, this._vendor);
    }


    /**
     * No listeners exist during unmarshalling, so building the object fires no events.
     */
    public static AppserverConfig unmarshal(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
        org.exolab.castor.xml.ValidationException {
        return (AppserverConfig)Unmarshaller.unmarshal(com.sydalia.javaperf.xml.objects.AppserverConfig.class, reader);
    }


    public void validate() throws org.exolab.castor.xml.ValidationException {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
