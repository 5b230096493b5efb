package com.sydalia.javaperf.xml.objects;

import java.beans.PropertyChangeListener;
import java.io.Writer;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;

/**
 * Class AgentConfig.
 */
public class AgentConfig implements java.io.Serializable {

    /**
     * Most settings are held as raw strings; no parsing or range check happens in this class, so
     * any text, including null, is stored as given.
     */
    private java.lang.String _host;

    private java.lang.String _hostname;

    private java.lang.String _port;

    /**
     * Defaults to true, but _has_collapseSql stays false until a setter runs, so getCollapseSql()
     * returns true while hasCollapseSql() still reports the value as not set.
     */
    private boolean _collapseSql = true;
    /**
     * Tracks whether collapseSql was set explicitly, since a primitive boolean cannot hold an
     * "absent" state.
     */
    private boolean _has_collapseSql;

    private java.lang.String _vendor;

    private java.lang.String _memloginterval;

    private java.lang.String _sampleinterval;

    private java.lang.String _sampledepth;

    private java.lang.String _agginterval;

    private java.lang.String _topnsql;

    private java.lang.String _minSQLThreshold;

    private java.lang.String _loggerEnabled;

    private java.lang.String _samplerEnabled;

    private AppserverConfig _appserverConfig;

    private SharedMemory _sharedMemory;

    private java.lang.String _dirconnenabled;

    private java.lang.String _dirconnport;

    private java.lang.String _exceptionFilterByName;

    /**
     * Defaults to true, like collapseSql; hasWriteActiveTransactions() is false until the setter
     * runs.
     */
    private boolean _writeActiveTransactions = true;
    private boolean _has_writeActiveTransactions;

    private java.lang.String _filteringMethod;

    private java.lang.String _filteringPercent;

    private java.lang.String _filteringThreshold;

    private java.lang.String _keepExceptions;

    private java.lang.String _useStartupClass;

    private java.lang.String _slaSettings;

    /**
     * Defaults to false with the presence flag false, so an unset value and an explicit false read
     * the same through the getter; only hasRemoveSQLConstants() tells them apart.
     */
    private boolean _removeSQLConstants;
    private boolean _has_removeSQLConstants;

    private java.lang.String _sqlConstantToken;

    private boolean _sendContextToDatabase;
    private boolean _has_sendContextToDatabase;

    /**
     * A primitive int starts at 0, so 0 from getDbRefreshInterval() is ambiguous unless
     * hasDbRefreshInterval() is checked as well.
     */
    private int _dbRefreshInterval;
    private boolean _has_dbRefreshInterval;

    private LearnMode _learnMode;


    /**
     * Created only when the first listener is added. While it is null, every setter and delete
     * method skips notification entirely.
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

    /**
     * Lazily creates the support object bound to this bean, so events report this AgentConfig as
     * their source.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Clears only the presence flag. The stored value is left in place, so getCollapseSql() still
     * returns the last value, or the default true. The event reports null as the new value to
     * signal absence.
     */
    public void deleteCollapseSql() {
        this._has_collapseSql = false;
        notifyPropertyChangeListeners("collapseSql", this._collapseSql ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Clears the presence flag but keeps the int. getDbRefreshInterval() still returns the old
     * number, for example 30 after setDbRefreshInterval(30) and then delete.
     */
    public void deleteDbRefreshInterval() {
        this._has_dbRefreshInterval = false;
        notifyPropertyChangeListeners("dbRefreshInterval", new Integer(_dbRefreshInterval), (java.lang.Object) null);
    }

    /**
     * Same pattern as deleteCollapseSql. The value stays readable after deletion; only
     * hasRemoveSQLConstants() changes.
     */
    public void deleteRemoveSQLConstants() {
        this._has_removeSQLConstants = false;
        notifyPropertyChangeListeners("removeSQLConstants", this._removeSQLConstants ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Same pattern as deleteCollapseSql. Only the presence flag is reset.
     */
    public void deleteSendContextToDatabase() {
        this._has_sendContextToDatabase = false;
        notifyPropertyChangeListeners("sendContextToDatabase", this._sendContextToDatabase ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Same pattern as deleteCollapseSql. Because the new value passed is null, listeners are
     * notified even though the stored boolean does not change.
     */
    public void deleteWriteActiveTransactions() {
        this._has_writeActiveTransactions = false;
        notifyPropertyChangeListeners("writeActiveTransactions", this._writeActiveTransactions ? Boolean.TRUE : Boolean.FALSE, null);
    }

    /**
     * Returns the value of field 'agginterval'.
     * 
     * @return the value of field 'agginterval'.
     */
    public java.lang.String getAgginterval() {
        return this._agginterval;
    }

    /**
     * Returns the value of field 'appserverConfig'.
     * 
     * @return the value of field 'appserverConfig'.
     */
    public AppserverConfig getAppserverConfig() {
        return this._appserverConfig;
    }

    /**
     * Returns the value of field 'collapseSql'.
     * 
     * @return the value of field 'collapseSql'.
     */
    public boolean getCollapseSql() {
        return this._collapseSql;
    }

    /**
     * Returns the value of field 'dbRefreshInterval'.
     * 
     * @return the value of field 'dbRefreshInterval'.
     */
    public int getDbRefreshInterval() {
        return this._dbRefreshInterval;
    }

    /**
     * Returns the value of field 'dirconnenabled'.
     * 
     * @return the value of field 'dirconnenabled'.
     */
    public java.lang.String getDirconnenabled() {
        return this._dirconnenabled;
    }

    /**
     * Returns the value of field 'dirconnport'.
     * 
     * @return the value of field 'dirconnport'.
     */
    public java.lang.String getDirconnport() {
        return this._dirconnport;
    }
    
    public java.lang.String getExceptionFilterByName() {
    		return _exceptionFilterByName;
    }

    /**
     * Returns the value of field 'filteringMethod'.
     * 
     * @return the value of field 'filteringMethod'.
     */
    public java.lang.String getFilteringMethod() {
        return this._filteringMethod;
    }

    /**
     * Returns the value of field 'filteringPercent'.
     * 
     * @return the value of field 'filteringPercent'.
     */
    public java.lang.String getFilteringPercent() {
        return this._filteringPercent;
    }

    /**
     * Returns the value of field 'filteringThreshold'.
     * 
     * @return the value of field 'filteringThreshold'.
     */
    public java.lang.String getFilteringThreshold() {
        return this._filteringThreshold;
    }

    /**
     * Returns the value of field 'host'.
     * 
     * @return the value of field 'host'.
     */
    public java.lang.String getHost() {
        return this._host;
    }

    /**
     * Returns the value of field 'hostname'.
     * 
     * @return the value of field 'hostname'.
     */
    public java.lang.String getHostname() {
        return this._hostname;
    }

    /**
     * Returns the value of field 'keepExceptions'.
     * 
     * @return the value of field 'keepExceptions'.
     */
    public java.lang.String getKeepExceptions() {
        return this._keepExceptions;
    }

    /**
     * Returns the value of field 'learnMode'.
     * 
     * @return the value of field 'learnMode'.
     */
    public LearnMode getLearnMode() {
        return this._learnMode;
    }

    /**
     * Returns the value of field 'loggerEnabled'.
     * 
     * @return the value of field 'loggerEnabled'.
     */
    public java.lang.String getLoggerEnabled() {
        return this._loggerEnabled;
    }

    /**
     * Returns the value of field 'memloginterval'.
     * 
     * @return the value of field 'memloginterval'.
     */
    public java.lang.String getMemloginterval() {
        return this._memloginterval;
    }

    /**
     * Returns the value of field 'minSQLThreshold'.
     * 
     * @return the value of field 'minSQLThreshold'.
     */
    public java.lang.String getMinSQLThreshold() {
        return this._minSQLThreshold;
    }

    /**
     * Returns the value of field 'port'.
     * 
     * @return the value of field 'port'.
     */
    public java.lang.String getPort() {
        return this._port;
    }

	public boolean getRemoveSQLConstants() {
		return this._removeSQLConstants;
	}

    /**
     * Returns the value of field 'sampledepth'.
     * 
     * @return the value of field 'sampledepth'.
     */
    public java.lang.String getSampledepth() {
        return this._sampledepth;
    }

    /**
     * Returns the value of field 'sampleinterval'.
     * 
     * @return the value of field 'sampleinterval'.
     */
    public java.lang.String getSampleinterval() {
        return this._sampleinterval;
    }

    /**
     * Returns the value of field 'samplerEnabled'.
     * 
     * @return the value of field 'samplerEnabled'.
     */
    public java.lang.String getSamplerEnabled() {
        return this._samplerEnabled;
    }

	public boolean getSendContextToDatabase() {
		return _sendContextToDatabase;
	}

    /**
     * Returns the value of field 'sharedMemory'.
     * 
     * @return the value of field 'sharedMemory'.
     */
    public SharedMemory getSharedMemory() {
        return this._sharedMemory;
    }

    /**
     * Returns the value of field 'slaSettings'.
     * 
     * @return the value of field 'slaSettings'.
     */
    public java.lang.String getSlaSettings() {
        return this._slaSettings;
    }

    /**
     * Returns the value of field 'sqlConstantToken'.
     * 
     * @return the value of field 'sqlConstantToken'.
     */
    public java.lang.String getSqlConstantToken() {
    	return this._sqlConstantToken;
    }

    /**
     * Returns the value of field 'topnsql'.
     * 
     * @return the value of field 'topnsql'.
     */
    public java.lang.String getTopnsql() {
        return this._topnsql;
    }

    /**
     * Returns the value of field 'useStartupClass'.
     * 
     * @return the value of field 'useStartupClass'.
     */
    public java.lang.String getUseStartupClass() {
        return this._useStartupClass;
    }

    /**
     * Returns the value of field 'vendor'.
     * 
     * @return the value of field 'vendor'.
     */
    public java.lang.String getVendor() {
        return this._vendor;
    }

    /**
     * Returns the value of field 'writeActiveTransactions'.
     * 
     * @return the value of field 'writeActiveTransactions'.
     */
    public boolean getWriteActiveTransactions() {
        return this._writeActiveTransactions;
    }

    /**
     * Method hasCollapseSql
     */
    public boolean hasCollapseSql() {
        return this._has_collapseSql;
    }

    /**
     * Method hasDbRefreshInterval
     */
    public boolean hasDbRefreshInterval() {
        return this._has_dbRefreshInterval;
    }

    /**
     * Method hasRemoveSQLConstants
     */
    public boolean hasRemoveSQLConstants() {
        return this._has_removeSQLConstants;
    }

    /**
     * Method hasSendContextToDatabase
     */
    public boolean hasSendContextToDatabase() {
        return this._has_sendContextToDatabase;
    }
    
    /**
     * Method hasWriteActiveTransactions
     */
    public boolean hasWriteActiveTransactions() {
        return this._has_writeActiveTransactions;
    }
    
    /**
     * Same value as getCollapseSql(). Both accessor styles return the field directly.
     */
    public boolean isCollapseSql() {
		return _collapseSql;
	}

    public boolean isRemoveSQLConstants() {
		return _removeSQLConstants;
	}

    public boolean isSendContextToDatabase() {
		return this._sendContextToDatabase;
	}
    
    /**
     * Method isValid
     */
    public boolean isValid() {
        try {
            validate();
        } catch (ValidationException vex) {
            return false;
        }
        return true;
    }
    
    /**
     * Method isWriteActiveTransactions.
     * 
     * @return the value of field 'writeActiveTransactions'.
     */
    public boolean isWriteActiveTransactions() {
        return this._writeActiveTransactions;
    }

    /**
     * Castor validates the object before writing, so an invalid config raises ValidationException
     * here rather than producing partial output.
     */
    public void marshal(Writer out) throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, out);
    }

    public void marshal(ContentHandler handler) throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    }

    /**
     * PropertyChangeSupport fires nothing when the old and new values are equal and non-null.
     * Setting "5" over "5" therefore sends no event, but a delete, whose new value is null, always
     * sends one.
     */
    protected void notifyPropertyChangeListeners(java.lang.String fieldName, java.lang.Object oldValue, java.lang.Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }

        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Returns false only when no listener was ever added. Once the support object exists, it
     * returns true even if pcl was never registered.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
    }


    /**
     * Sets the value of field 'agginterval'.
     * 
     * @param agginterval
     *            the value of field 'agginterval'.
     */
    public void setAgginterval(java.lang.String agginterval) {
        // The old value is captured before assignment so listeners receive both values. Reordering
        // these lines would report the new value as old.
        java.lang.Object oldAgginterval = this._agginterval;
        this._agginterval = agginterval;
        notifyPropertyChangeListeners("agginterval", oldAgginterval, this._agginterval);
    }

    /**
     * Sets the value of field 'appserverConfig'.
     * 
     * @param appserverConfig
     *            the value of field 'appserverConfig'.
     */
    public void setAppserverConfig(AppserverConfig appserverConfig) {
        java.lang.Object oldAppserverConfig = this._appserverConfig;
        this._appserverConfig = appserverConfig;
        notifyPropertyChangeListeners("appserverConfig", oldAppserverConfig, this._appserverConfig);
    }

	public void setCollapseSql(boolean collapseSql) {
		// The boolean is boxed to the shared Boolean constants so the equality check in
		// firePropertyChange works. Setting the same value twice fires no event, although the
		// presence flag still becomes true.
		java.lang.Object oldCollapseSql = this._collapseSql ? Boolean.TRUE : Boolean.FALSE;
		this._collapseSql = collapseSql;
		// Any call marks the value present, including one that passes the default true.
		this._has_collapseSql = true;
		notifyPropertyChangeListeners("collapseSql", oldCollapseSql, this._collapseSql ? Boolean.TRUE : Boolean.FALSE);
	}

    /**
     * Sets the value of field 'dbRefreshInterval'.
     * 
     * @param dbRefreshInterval
     *            the value of field 'dbRefreshInterval'.
     */
    public void setDbRefreshInterval(int dbRefreshInterval) {
        // Boxing lets firePropertyChange compare by equals. Setting 30 over 30 fires nothing, but
        // the presence flag is still set.
        java.lang.Object oldDbRefreshInterval = new Integer(this._dbRefreshInterval);
        this._dbRefreshInterval = dbRefreshInterval;
        this._has_dbRefreshInterval = true;
        notifyPropertyChangeListeners("dbRefreshInterval", oldDbRefreshInterval, new Integer(this._dbRefreshInterval));
    }


    /**
     * Sets the value of field 'dirconnenabled'.
     * 
     * @param dirconnenabled
     *            the value of field 'dirconnenabled'.
     */
    public void setDirconnenabled(java.lang.String dirconnenabled) {
        java.lang.Object oldDirconnenabled = this._dirconnenabled;
        this._dirconnenabled = dirconnenabled;
        notifyPropertyChangeListeners("dirconnenabled", oldDirconnenabled, this._dirconnenabled);
    }

    /**
     * Sets the value of field 'dirconnport'.
     * 
     * @param dirconnport
     *            the value of field 'dirconnport'.
     */
    public void setDirconnport(java.lang.String dirconnport) {
        java.lang.Object oldDirconnport = this._dirconnport;
        this._dirconnport = dirconnport;
        notifyPropertyChangeListeners("dirconnport", oldDirconnport, this._dirconnport);
    }
    
    public void setExceptionFilterByName(java.lang.String exceptionFilterByName) {
    		java.lang.Object oldExceptionFilterByName = this._exceptionFilterByName;
    		this._exceptionFilterByName = exceptionFilterByName;
		notifyPropertyChangeListeners("exceptionFilterByName", oldExceptionFilterByName, this._exceptionFilterByName);
    }

    /**
     * Sets the value of field 'filteringMethod'.
     * 
     * @param filteringMethod
     *            the value of field 'filteringMethod'.
     */
    public void setFilteringMethod(java.lang.String filteringMethod) {
        java.lang.Object oldFilteringMethod = this._filteringMethod;
        this._filteringMethod = filteringMethod;
        notifyPropertyChangeListeners("filteringMethod", oldFilteringMethod, this._filteringMethod);
    }

    /**
     * Sets the value of field 'filteringPercent'.
     * 
     * @param filteringPercent
     *            the value of field 'filteringPercent'.
     */
    public void setFilteringPercent(java.lang.String filteringPercent) {
        java.lang.Object oldFilteringPercent = this._filteringPercent;
        this._filteringPercent = filteringPercent;
        notifyPropertyChangeListeners("filteringPercent", oldFilteringPercent, this._filteringPercent);
    }

    /**
     * Sets the value of field 'filteringThreshold'.
     * 
     * @param filteringThreshold
     *            the value of field 'filteringThreshold'.
     */
    public void setFilteringThreshold(java.lang.String filteringThreshold) {
        java.lang.Object oldFilteringThreshold = this._filteringThreshold;
        this._filteringThreshold = filteringThreshold;
        notifyPropertyChangeListeners("filteringThreshold", oldFilteringThreshold, this._filteringThreshold);
    }

    /**
     * Sets the value of field 'host'.
     * 
     * @param host
     *            the value of field 'host'.
     */
    public void setHost(java.lang.String host) {
        java.lang.Object oldHost = this._host;
        this._host = host;
        notifyPropertyChangeListeners("host", oldHost, this._host);
    }

    /**
     * Sets the value of field 'hostname'.
     * 
     * @param hostname
     *            the value of field 'hostname'.
     */
    public void setHostname(java.lang.String hostname) {
        java.lang.Object oldHostname = this._hostname;
        this._hostname = hostname;
        notifyPropertyChangeListeners("hostname", oldHostname, this._hostname);
    }

    /**
     * Sets the value of field 'keepExceptions'.
     * 
     * @param keepExceptions
     *            the value of field 'keepExceptions'.
     */
    public void setKeepExceptions(java.lang.String keepExceptions) {
        java.lang.Object oldKeepExceptions = this._keepExceptions;
        this._keepExceptions = keepExceptions;
        notifyPropertyChangeListeners("keepExceptions", oldKeepExceptions, this._keepExceptions);
    }

    /**
     * Sets the value of field 'learnMode'.
     * 
     * @param learnMode
     *            the value of field 'learnMode'.
     */
    public void setLearnMode(LearnMode learnMode) {
        Object oldLearnMode = this._learnMode;
        this._learnMode = learnMode;
        notifyPropertyChangeListeners("learnMode", oldLearnMode, this._learnMode);
    }

    /**
     * Sets the value of field 'loggerEnabled'.
     * 
     * @param loggerEnabled
     *            the value of field 'loggerEnabled'.
     */
    public void setLoggerEnabled(java.lang.String loggerEnabled) {
        java.lang.Object oldLoggerEnabled = this._loggerEnabled;
        this._loggerEnabled = loggerEnabled;
        notifyPropertyChangeListeners("loggerEnabled", oldLoggerEnabled, this._loggerEnabled);
    }

    /**
     * Sets the value of field 'memloginterval'.
     * 
     * @param memloginterval
     *            the value of field 'memloginterval'.
     */
    public void setMemloginterval(java.lang.String memloginterval) {
        java.lang.Object oldMemloginterval = this._memloginterval;
        this._memloginterval = memloginterval;
        notifyPropertyChangeListeners("memloginterval", oldMemloginterval, this._memloginterval);
    }

    /**
     * Sets the value of field 'minSQLThreshold'.
     * 
     * @param minSQLThreshold
     *            the value of field 'minSQLThreshold'.
     */
    public void setMinSQLThreshold(java.lang.String minSQLThreshold) {
        java.lang.Object oldMinSQLThreshold = this._minSQLThreshold;
        this._minSQLThreshold = minSQLThreshold;
        notifyPropertyChangeListeners("minSQLThreshold", oldMinSQLThreshold, this._minSQLThreshold);
    }

    /**
     * Sets the value of field 'port'.
     * 
     * @param port
     *            the value of field 'port'.
     */
    public void setPort(java.lang.String port) {
        java.lang.Object oldPort = this._port;
        this._port = port;
        notifyPropertyChangeListeners("port", oldPort, this._port);
    }

    public void setRemoveSQLConstants(boolean removeSQLConstants) {
		java.lang.Object oldRemoveSQLConstants = this._removeSQLConstants ? Boolean.TRUE : Boolean.FALSE;
		this._removeSQLConstants = removeSQLConstants;
		// Marks the value present even when false is passed, which makes an explicit false
		// distinguishable from unset.
		this._has_removeSQLConstants = true;
		notifyPropertyChangeListeners("removeSQLConstants", oldRemoveSQLConstants, this._removeSQLConstants ? Boolean.TRUE : Boolean.FALSE);
	}

    /**
     * Sets the value of field 'sampledepth'.
     * 
     * @param sampledepth
     *            the value of field 'sampledepth'.
     */
    public void setSampledepth(java.lang.String sampledepth) {
        java.lang.Object oldSampledepth = this._sampledepth;
        this._sampledepth = sampledepth;
        notifyPropertyChangeListeners("sampledepth", oldSampledepth, this._sampledepth);
    }

    /**
     * Sets the value of field 'sampleinterval'.
     * 
     * @param sampleinterval
     *            the value of field 'sampleinterval'.
     */
    public void setSampleinterval(java.lang.String sampleinterval) {
        java.lang.Object oldSampleinterval = this._sampleinterval;
        this._sampleinterval = sampleinterval;
        notifyPropertyChangeListeners("sampleinterval", oldSampleinterval, this._sampleinterval);
    }

    /**
     * Sets the value of field 'samplerEnabled'.
     * 
     * @param samplerEnabled
     *            the value of field 'samplerEnabled'.
     */
    public void setSamplerEnabled(java.lang.String samplerEnabled) {
        java.lang.Object oldSamplerEnabled = this._samplerEnabled;
        this._samplerEnabled = samplerEnabled;
        notifyPropertyChangeListeners("samplerEnabled", oldSamplerEnabled, this._samplerEnabled);
    }

    public void setSendContextToDatabase(boolean sendContextToDatabase) {
		java.lang.Object oldSendContextToDatabase = this._sendContextToDatabase ? Boolean.TRUE : Boolean.FALSE;
		this._sendContextToDatabase = sendContextToDatabase;
		// Marks the value present even when the value does not change.
		this._has_sendContextToDatabase = true;
		notifyPropertyChangeListeners("sendContextToDatabase", oldSendContextToDatabase, this._sendContextToDatabase ? Boolean.TRUE : Boolean.FALSE);
	}
    
    /**
     * Sets the value of field 'sharedMemory'.
     * 
     * @param sharedMemory
     *            the value of field 'sharedMemory'.
     */
    public void setSharedMemory(SharedMemory sharedMemory) {
        java.lang.Object oldSharedMemory = this._sharedMemory;
        this._sharedMemory = sharedMemory;
        notifyPropertyChangeListeners("sharedMemory", oldSharedMemory, this._sharedMemory);
    }

    /**
     * Sets the value of field 'slaSettings'.
     * 
     * @param slaSettings
     *            the value of field 'slaSettings'.
     */
    public void setSlaSettings(java.lang.String slaSettings) {
        java.lang.Object oldSlaSettings = this._slaSettings;
        this._slaSettings = slaSettings;
        notifyPropertyChangeListeners("slaSettings", oldSlaSettings, this._slaSettings);
    }
    
    /**
     * Sets the value of field 'sqlConstantToken'.
     * 
     * @param sqlConstantToken
     *            the value of field 'sqlConstantToken'.
     */
    public void setSqlConstantToken(java.lang.String sqlConstantToken) {
    	java.lang.Object oldSqlConstantToken = this._sqlConstantToken;
    	this._sqlConstantToken = sqlConstantToken;
    	notifyPropertyChangeListeners("sqlConstantToken", oldSqlConstantToken, this._sqlConstantToken);
    }
    
    /**
     * Sets the value of field 'topnsql'.
     * 
     * @param topnsql
     *            the value of field 'topnsql'.
     */
    public void setTopnsql(java.lang.String topnsql) {
        java.lang.Object oldTopnsql = this._topnsql;
        this._topnsql = topnsql;
        notifyPropertyChangeListeners("topnsql", oldTopnsql, this._topnsql);
    }

    /**
     * Sets the value of field 'useStartupClass'.
     * 
     * @param useStartupClass
     *            the value of field 'useStartupClass'.
     */
    public void setUseStartupClass(java.lang.String useStartupClass) {
        java.lang.Object oldUseStartupClass = this._useStartupClass;
        this._useStartupClass = useStartupClass;
        notifyPropertyChangeListeners("useStartupClass", oldUseStartupClass, this._useStartupClass);
    }

    /**
     * Sets the value of field 'vendor'.
     * 
     * @param vendor
     *            the value of field 'vendor'.
     */
    public void setVendor(java.lang.String vendor) {
        java.lang.Object oldVendor = this._vendor;
        this._vendor = vendor;
        notifyPropertyChangeListeners("vendor", oldVendor, this._vendor);
    }

	/**
	 * Sets the value of field 'writeActiveTransactions'.
	 * 
	 * @param writeActiveTransactions the value of field 'writeActiveTransactions'.
	 */
	public void setWriteActiveTransactions(boolean writeActiveTransactions) {
		java.lang.Object oldWriteActiveTransactions = this._writeActiveTransactions ? Boolean.TRUE : Boolean.FALSE;
		this._writeActiveTransactions = writeActiveTransactions;
		// Marks the value present even when it is set to its default true.
		this._has_writeActiveTransactions = true;
		notifyPropertyChangeListeners("writeActiveTransactions", oldWriteActiveTransactions, this._writeActiveTransactions ? Boolean.TRUE : Boolean.FALSE);
	}

	/**
	 * Castor builds the instance through setters; listeners cannot be attached yet, so
	 * unmarshalling fires no events. The cast relies on the given class being the one requested.
	 */
	public static AgentConfig unmarshal(java.io.Reader reader)
			throws org.exolab.castor.xml.MarshalException,
			org.exolab.castor.xml.ValidationException {
		return (AgentConfig) Unmarshaller.unmarshal(com.sydalia.javaperf.xml.objects.AgentConfig.class, reader);
	}

	/**
	 * Method validate
	 */
	public void validate() throws org.exolab.castor.xml.ValidationException {
		// A new Validator is created per call. Castor checks this object against the descriptors
		// it finds for the class and throws ValidationException on the first failure.
		org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
		validator.validate(this);
	}

}
