package com.sydalia.javaperf.xml.objects;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.Validator;

/**
 * Class Jvm.
 */
public class Jvm implements java.io.Serializable {

    // ----------------/
    // - Vars ----------/
    // ----------------/

    /**
     * Field _host.
     */
    private java.lang.String _host;

    /**
     * Field _port.
     */
    private java.lang.String _port;

    /**
     * Field _id.
     */
    private java.lang.String _id;

    /**
     * Field _status.
     */
    private java.lang.String _status;

    /**
     * Field _heatSeeker.
     */
    private HeatSeeker _heatSeeker;

    /**
     * Field _agginterval.
     */
    private int _agginterval;

    /**
     * keeps track of state for field: _agginterval
     */
    private boolean _has_agginterval;

    /**
     * Field _loggerEnabled.
     */
    private boolean _loggerEnabled;

    /**
     * keeps track of state for field: _loggerEnabled
     */
    private boolean _has_loggerEnabled;

    /**
     * Field _memloginterval.
     */
    private int _memloginterval;

    /**
     * keeps track of state for field: _memloginterval
     */
    private boolean _has_memloginterval;

    /**
     * Field _topnsql.
     */
    private int _topnsql;

    /**
     * keeps track of state for field: _topnsql
     */
    private boolean _has_topnsql;

    /**
     * Field _minSQLThreshold.
     */
    private long _minSQLThreshold;

    /**
     * keeps track of state for field: _minSQLThreshold
     */
    private boolean _has_minSQLThreshold;

    /**
     * Field _vendor.
     */
    private java.lang.String _vendor;

    /**
     * Field _dirconnenabled.
     */
    private boolean _dirconnenabled;

    /**
     * keeps track of state for field: _dirconnenabled
     */
    private boolean _has_dirconnenabled;

    /**
     * Field _dirconnport.
     */
    private int _dirconnport;

    /**
     * keeps track of state for field: _dirconnport
     */
    private boolean _has_dirconnport;

    /**
     * Field _exceptionFilterByName.
     */
    private java.lang.String _exceptionFilterByName;

    /**
     * Field _writeActiveTransactions.
     */
    private boolean _writeActiveTransactions = true;

    /**
     * keeps track of state for field: _writeActiveTransactions
     */
    private boolean _has_writeActiveTransactions;

    /**
     * Field _filteringEnabled.
     */
    private boolean _filteringEnabled = true;

    /**
     * keeps track of state for field: _filteringEnabled
     */
    private boolean _has_filteringEnabled;

    /**
     * Field _filteringMaxInvocationTrees.
     */
    private int _filteringMaxInvocationTrees = 100;

    /**
     * keeps track of state for field: _filteringMaxInvocationTrees
     */
    private boolean _has_filteringMaxInvocationTrees;

    /**
     * Field _filteringPercent.
     */
    private int _filteringPercent = 5;

    /**
     * keeps track of state for field: _filteringPercent
     */
    private boolean _has_filteringPercent;

    /**
     * Field _filteringThreshold.
     */
    private int _filteringThreshold = 200;

    /**
     * keeps track of state for field: _filteringThreshold
     */
    private boolean _has_filteringThreshold;

    /**
     * Field _useStartupClass.
     */
    private boolean _useStartupClass;

    /**
     * keeps track of state for field: _useStartupClass
     */
    private boolean _has_useStartupClass;

    /**
     * Field _slaSettings.
     */
    private java.lang.String _slaSettings;

    /**
     * Field _sendContextToDatabase.
     */
    private boolean _sendContextToDatabase;

    /**
     * keeps track of state for field: _sendContextToDatabase
     */
    private boolean _has_sendContextToDatabase;

    /**
     * Field _dbRefreshInterval.
     */
    private int _dbRefreshInterval;

    /**
     * keeps track of state for field: _dbRefreshInterval
     */
    private boolean _has_dbRefreshInterval;

    /**
     * Field _learnMode.
     */
    private LearnMode _learnMode;

    /**
     * Created only when the first listener is added, so an instance without listeners carries no
     * support object. Every notify and remove call must therefore handle the null case.
     */
    private PropertyChangeSupport propertyChangeSupport;

    // ----------------/
    // - Constructors --/
    // ----------------/

    public Jvm() {
        // Primitive fields start at their Java or initializer defaults with every _has_ flag
        // false. For example, filteringPercent reads 5 while hasFilteringPercent() is still false.
        super();
    } // -- com.sydalia.javaperf.xml.objects.Jvm()

    // -----------/
    // - Methods --/
    // -----------/

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        // Lazy creation: the support object is built on the first add and kept for the life of the
        // instance.
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new PropertyChangeSupport(this);
        }

        propertyChangeSupport.addPropertyChangeListener(pcl);

    }

    /**
     * Deleting only clears the presence flag. The stored int is left as it was, so
     * getAgginterval() keeps returning the last value. Listeners see that value as old and null as
     * new.
     */
    public void deleteAgginterval() {
        this._has_agginterval = false;
        // The new value is null, so this event always fires, even with no prior set.
        // PropertyChangeSupport skips an event only when old and new are equal and non-null.
        notifyPropertyChangeListeners("agginterval", new java.lang.Integer(this._agginterval), null);

    } // -- void deleteAgginterval()

    /**
     * Same rule as the other deletes: the flag is cleared, the value is kept, and listeners get
     * (oldValue, null).
     */
    public void deleteDbRefreshInterval() {
        this._has_dbRefreshInterval = false;
        notifyPropertyChangeListeners("dbRefreshInterval", new java.lang.Integer(this._dbRefreshInterval), null);

    } // -- void deleteDbRefreshInterval()

    /**
     * The value is boxed through the Boolean constants so listeners receive a non-null old value.
     * Only the flag changes; isDirconnenabled() still returns the old boolean.
     */
    public void deleteDirconnenabled() {
        this._has_dirconnenabled = false;
        notifyPropertyChangeListeners("dirconnenabled", this._dirconnenabled ? Boolean.TRUE : Boolean.FALSE, null);

    } // -- void deleteDirconnenabled()

    /**
     * Only the presence flag is cleared. The port number stays readable through getDirconnport().
     */
    public void deleteDirconnport() {
        this._has_dirconnport = false;
        notifyPropertyChangeListeners("dirconnport", new java.lang.Integer(this._dirconnport), null);

    } // -- void deleteDirconnport()

    /**
     * After deletion the field keeps its current value, which is true if it was never set. Only
     * hasFilteringEnabled() turns false.
     */
    public void deleteFilteringEnabled() {
        this._has_filteringEnabled = false;
        notifyPropertyChangeListeners("filteringEnabled", this._filteringEnabled ? Boolean.TRUE : Boolean.FALSE, null);

    } // -- void deleteFilteringEnabled()

    /**
     * The field keeps its value, 100 if it was never set. Only the presence flag is reset.
     */
    public void deleteFilteringMaxInvocationTrees() {
        this._has_filteringMaxInvocationTrees = false;
        notifyPropertyChangeListeners("filteringMaxInvocationTrees",
                new java.lang.Integer(this._filteringMaxInvocationTrees), null);

    } // -- void deleteFilteringMaxInvocationTrees()

    /**
     * The field keeps its value, 5 if it was never set. Only the presence flag is reset.
     */
    public void deleteFilteringPercent() {
        this._has_filteringPercent = false;
        notifyPropertyChangeListeners("filteringPercent", new java.lang.Integer(this._filteringPercent), null);

    } // -- void deleteFilteringPercent()

    /**
     * The field keeps its value, 200 if it was never set. Only the presence flag is reset.
     */
    public void deleteFilteringThreshold() {
        this._has_filteringThreshold = false;
        notifyPropertyChangeListeners("filteringThreshold", new java.lang.Integer(this._filteringThreshold), null);

    } // -- void deleteFilteringThreshold()

    /**
     * Only the presence flag is cleared; the boolean is kept as it was.
     */
    public void deleteLoggerEnabled() {
        this._has_loggerEnabled = false;
        notifyPropertyChangeListeners("loggerEnabled", this._loggerEnabled ? Boolean.TRUE : Boolean.FALSE, null);

    } // -- void deleteLoggerEnabled()

    /**
     * Only the presence flag is cleared; the interval is kept as it was.
     */
    public void deleteMemloginterval() {
        this._has_memloginterval = false;
        notifyPropertyChangeListeners("memloginterval", new java.lang.Integer(this._memloginterval), null);

    } // -- void deleteMemloginterval()

    /**
     * The old value is boxed as Long, not Integer, to match the long field type seen by listeners.
     */
    public void deleteMinSQLThreshold() {
        this._has_minSQLThreshold = false;
        notifyPropertyChangeListeners("minSQLThreshold", new java.lang.Long(this._minSQLThreshold), null);

    } // -- void deleteMinSQLThreshold()

    /**
     * Only the presence flag is cleared; the boolean is kept as it was.
     */
    public void deleteSendContextToDatabase() {
        this._has_sendContextToDatabase = false;
        notifyPropertyChangeListeners("sendContextToDatabase",
                this._sendContextToDatabase ? Boolean.TRUE : Boolean.FALSE, null);

    } // -- void deleteSendContextToDatabase()

    /**
     * Only the presence flag is cleared; the count is kept as it was.
     */
    public void deleteTopnsql() {
        this._has_topnsql = false;
        notifyPropertyChangeListeners("topnsql", new java.lang.Integer(this._topnsql), null);

    } // -- void deleteTopnsql()

    /**
     * Only the presence flag is cleared; the boolean is kept as it was.
     */
    public void deleteUseStartupClass() {
        this._has_useStartupClass = false;
        notifyPropertyChangeListeners("useStartupClass", this._useStartupClass ? Boolean.TRUE : Boolean.FALSE, null);

    } // -- void deleteUseStartupClass()

    /**
     * The field keeps its value, true if it was never set. Only the presence flag is reset.
     */
    public void deleteWriteActiveTransactions() {
        this._has_writeActiveTransactions = false;
        notifyPropertyChangeListeners("writeActiveTransactions",
                this._writeActiveTransactions ? Boolean.TRUE : Boolean.FALSE, null);

    } // -- void deleteWriteActiveTransactions()

    /**
     * Returns the value of field 'agginterval'.
     * 
     * @return the value of field 'agginterval'.
     */
    public int getAgginterval() {
        return this._agginterval;
    } // -- int getAgginterval()

    /**
     * Returns the stored value whether or not hasDbRefreshInterval() is true. Zero can mean either
     * unset or set to zero.
     */
    public int getDbRefreshInterval() {
        return this._dbRefreshInterval;
    } // -- int getDbRefreshInterval()

    /**
     * Returns the value of field 'dirconnenabled'.
     * 
     * @return the value of field 'dirconnenabled'.
     */
    public boolean getDirconnenabled() {
        return this._dirconnenabled;
    } // -- boolean getDirconnenabled()

    /**
     * Returns the value of field 'dirconnport'.
     * 
     * @return the value of field 'dirconnport'.
     */
    public int getDirconnport() {
        return this._dirconnport;
    } // -- int getDirconnport()

    /**
     * Returns the value of field 'exceptionFilterByName'.
     * 
     * @return the value of field 'exceptionFilterByName'.
     */
    public java.lang.String getExceptionFilterByName() {
        return this._exceptionFilterByName;
    } // -- java.lang.String getExceptionFilterByName()

    /**
     * Returns the value of field 'filteringEnabled'.
     * 
     * @return the value of field 'filteringEnabled'.
     */
    public boolean getFilteringEnabled() {
        return this._filteringEnabled;
    } // -- boolean getFilteringEnabled()

    /**
     * Returns the value of field 'filteringMaxInvocationTrees'.
     * 
     * @return the value of field 'filteringMaxInvocationTrees'.
     */
    public int getFilteringMaxInvocationTrees() {
        return this._filteringMaxInvocationTrees;
    } // -- int getFilteringMaxInvocationTrees()

    /**
     * Returns the value of field 'filteringPercent'.
     * 
     * @return the value of field 'filteringPercent'.
     */
    public int getFilteringPercent() {
        return this._filteringPercent;
    } // -- int getFilteringPercent()

    /**
     * Returns the value of field 'filteringThreshold'.
     * 
     * @return the value of field 'filteringThreshold'.
     */
    public int getFilteringThreshold() {
        return this._filteringThreshold;
    } // -- int getFilteringThreshold()

    /**
     * Returns the value of field 'heatSeeker'.
     * 
     * @return the value of field 'heatSeeker'.
     */
    public HeatSeeker getHeatSeeker() {
        return this._heatSeeker;
    } // -- HeatSeeker getHeatSeeker()

    /**
     * Returns the value of field 'host'.
     * 
     * @return the value of field 'host'.
     */
    public java.lang.String getHost() {
        return this._host;
    } // -- java.lang.String getHost()

    /**
     * Returns the value of field 'id'.
     * 
     * @return the value of field 'id'.
     */
    public java.lang.String getId() {
        return this._id;
    } // -- java.lang.String getId()

    /**
     * Returns the value of field 'learnMode'.
     * 
     * @return the value of field 'learnMode'.
     */
    public LearnMode getLearnMode() {
        return this._learnMode;
    } // -- LearnMode getLearnMode()

    /**
     * Returns the value of field 'loggerEnabled'.
     * 
     * @return the value of field 'loggerEnabled'.
     */
    public boolean getLoggerEnabled() {
        return this._loggerEnabled;
    } // -- boolean getLoggerEnabled()

    /**
     * Returns the value of field 'memloginterval'.
     * 
     * @return the value of field 'memloginterval'.
     */
    public int getMemloginterval() {
        return this._memloginterval;
    } // -- int getMemloginterval()

    /**
     * Returns 0 both when the value was never set and when it was set to 0. Use
     * hasMinSQLThreshold() to tell the two apart.
     */
    public long getMinSQLThreshold() {
        return this._minSQLThreshold;
    } // -- long getMinSQLThreshold()

    /**
     * Returns the value of field 'port'.
     * 
     * @return the value of field 'port'.
     */
    public java.lang.String getPort() {
        return this._port;
    } // -- java.lang.String getPort()

    /**
     * Same value as isSendContextToDatabase(). Both accessor forms exist for the same field.
     */
    public boolean getSendContextToDatabase() {
        return this._sendContextToDatabase;
    } // -- boolean getSendContextToDatabase()

    /**
     * Returns the value of field 'slaSettings'.
     * 
     * @return the value of field 'slaSettings'.
     */
    public java.lang.String getSlaSettings() {
        return this._slaSettings;
    } // -- java.lang.String getSlaSettings()

    /**
     * Returns the value of field 'status'.
     * 
     * @return the value of field 'status'.
     */
    public java.lang.String getStatus() {
        return this._status;
    } // -- java.lang.String getStatus()

    /**
     * Returns the value of field 'topnsql'.
     * 
     * @return the value of field 'topnsql'.
     */
    public int getTopnsql() {
        return this._topnsql;
    } // -- int getTopnsql()

    /**
     * Returns the value of field 'useStartupClass'.
     * 
     * @return the value of field 'useStartupClass'.
     */
    public boolean getUseStartupClass() {
        return this._useStartupClass;
    } // -- boolean getUseStartupClass()

    /**
     * Returns the value of field 'vendor'.
     * 
     * @return the value of field 'vendor'.
     */
    public java.lang.String getVendor() {
        return this._vendor;
    } // -- java.lang.String getVendor()

    /**
     * Returns the value of field 'writeActiveTransactions'.
     * 
     * @return the value of field 'writeActiveTransactions'.
     */
    public boolean getWriteActiveTransactions() {
        return this._writeActiveTransactions;
    } // -- boolean getWriteActiveTransactions()

    /**
     * Method hasAgginterval.
     * 
     * @return true if field 'agginterval' has been set
     */
    public boolean hasAgginterval() {
        return this._has_agginterval;
    } // -- boolean hasAgginterval()

    /**
     * Method hasDbRefreshInterval.
     * 
     * @return true if field 'dbRefreshInterval' has been set
     */
    public boolean hasDbRefreshInterval() {
        return this._has_dbRefreshInterval;
    } // -- boolean hasDbRefreshInterval()

    /**
     * Method hasDirconnenabled.
     * 
     * @return true if field 'dirconnenabled' has been set
     */
    public boolean hasDirconnenabled() {
        return this._has_dirconnenabled;
    } // -- boolean hasDirconnenabled()

    /**
     * Method hasDirconnport.
     * 
     * @return true if field 'dirconnport' has been set
     */
    public boolean hasDirconnport() {
        return this._has_dirconnport;
    } // -- boolean hasDirconnport()

    /**
     * Method hasFilteringEnabled.
     * 
     * @return true if field 'filteringEnabled' has been set
     */
    public boolean hasFilteringEnabled() {
        return this._has_filteringEnabled;
    } // -- boolean hasFilteringEnabled()

    /**
     * Method hasFilteringMaxInvocationTrees.
     * 
     * @return true if field 'filteringMaxInvocationTrees' has
     * been set
     */
    public boolean hasFilteringMaxInvocationTrees() {
        return this._has_filteringMaxInvocationTrees;
    } // -- boolean hasFilteringMaxInvocationTrees()

    /**
     * Method hasFilteringPercent.
     * 
     * @return true if field 'filteringPercent' has been set
     */
    public boolean hasFilteringPercent() {
        return this._has_filteringPercent;
    } // -- boolean hasFilteringPercent()

    /**
     * Method hasFilteringThreshold.
     * 
     * @return true if field 'filteringThreshold' has been set
     */
    public boolean hasFilteringThreshold() {
        return this._has_filteringThreshold;
    } // -- boolean hasFilteringThreshold()

    /**
     * Method hasLoggerEnabled.
     * 
     * @return true if field 'loggerEnabled' has been set
     */
    public boolean hasLoggerEnabled() {
        return this._has_loggerEnabled;
    } // -- boolean hasLoggerEnabled()

    /**
     * Method hasMemloginterval.
     * 
     * @return true if field 'memloginterval' has been set
     */
    public boolean hasMemloginterval() {
        return this._has_memloginterval;
    } // -- boolean hasMemloginterval()

    /**
     * Method hasMinSQLThreshold.
     * 
     * @return true if field 'minSQLThreshold' has been set
     */
    public boolean hasMinSQLThreshold() {
        return this._has_minSQLThreshold;
    } // -- boolean hasMinSQLThreshold()

    /**
     * Method hasSendContextToDatabase.
     * 
     * @return true if field 'sendContextToDatabase' has been
     * set
     */
    public boolean hasSendContextToDatabase() {
        return this._has_sendContextToDatabase;
    } // -- boolean hasSendContextToDatabase()

    /**
     * Method hasTopnsql.
     * 
     * @return true if field 'topnsql' has been set
     */
    public boolean hasTopnsql() {
        return this._has_topnsql;
    } // -- boolean hasTopnsql()

    /**
     * Method hasUseStartupClass.
     * 
     * @return true if field 'useStartupClass' has been set
     */
    public boolean hasUseStartupClass() {
        return this._has_useStartupClass;
    } // -- boolean hasUseStartupClass()

    /**
     * Method hasWriteActiveTransactions.
     * 
     * @return true if field 'writeActiveTransactions' has been
     * set
     */
    public boolean hasWriteActiveTransactions() {
        return this._has_writeActiveTransactions;
    } // -- boolean hasWriteActiveTransactions()

    /**
     * Returns the value of field 'dirconnenabled'.
     * 
     * @return the value of field 'dirconnenabled'.
     */
    public boolean isDirconnenabled() {
        return this._dirconnenabled;
    } // -- boolean isDirconnenabled()

    /**
     * Returns the value of field 'filteringEnabled'.
     * 
     * @return the value of field 'filteringEnabled'.
     */
    public boolean isFilteringEnabled() {
        return this._filteringEnabled;
    } // -- boolean isFilteringEnabled()

    /**
     * Returns the value of field 'loggerEnabled'.
     * 
     * @return the value of field 'loggerEnabled'.
     */
    public boolean isLoggerEnabled() {
        return this._loggerEnabled;
    } // -- boolean isLoggerEnabled()

    /**
     * Returns the value of field 'sendContextToDatabase'.
     * 
     * @return the value of field 'sendContextToDatabase'.
     */
    public boolean isSendContextToDatabase() {
        return this._sendContextToDatabase;
    } // -- boolean isSendContextToDatabase()

    /**
     * Returns the value of field 'useStartupClass'.
     * 
     * @return the value of field 'useStartupClass'.
     */
    public boolean isUseStartupClass() {
        return this._useStartupClass;
    } // -- boolean isUseStartupClass()

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        // Validation failures become a false result. Callers needing the reason must call
        // validate() directly.
        try {
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            return false;
        }
        return true;
    } // -- boolean isValid()

    /**
     * Returns the value of field 'writeActiveTransactions'.
     * 
     * @return the value of field 'writeActiveTransactions'.
     */
    public boolean isWriteActiveTransactions() {
        return this._writeActiveTransactions;
    } // -- boolean isWriteActiveTransactions()

    /**
     * Method marshal.
     * 
     * @param out
     * 
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(java.io.Writer out) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // Castor chooses the XML mapping for this class. Marshalling may validate first and raise
        // ValidationException.
        Marshaller.marshal(this, out);
    } // -- void marshal(java.io.Writer)

    /**
     * Method marshal.
     * 
     * @param handler
     * 
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(org.xml.sax.ContentHandler handler) throws java.io.IOException,
            org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        Marshaller.marshal(this, handler);
    } // -- void marshal(org.xml.sax.ContentHandler)

    /**
     * Notifies the subscribers of this object
     * 
     * @param left
     * @param right
     */
    protected void notifyPropertyChangeListeners(String beanName, Object left, Object right) {
        // Nothing to notify until a listener has been added. Returning here avoids the null
        // support object.
        if (propertyChangeSupport == null) {
            return;
        } else {
            // PropertyChangeSupport drops the event when old and new are equal and both non-null.
            // Setting a field to its current value, such as 5 to 5, therefore notifies no one.
            propertyChangeSupport.firePropertyChange(beanName, left, right);
        }
    }

    /**
     * Returns false only when no listener was ever added. Once the support object exists it
     * returns true, whether or not pcl was registered.
     */
    public boolean removePropertyChangeListener(PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        } else {
            propertyChangeSupport.removePropertyChangeListener(pcl);
            return true;
        }
    }

    /**
     * Sets the value of field 'agginterval'.
     * 
     * @param agginterval the value of field 'agginterval'.
     */
    public void setAgginterval(int agginterval) {
        // The old value is boxed before the assignment so listeners receive the true previous
        // value alongside the new one.
        java.lang.Object oldAgginterval = new java.lang.Integer(this._agginterval);

        this._agginterval = agginterval;
        // Any call marks the field present, even one that stores the value it already had.
        this._has_agginterval = true;

        notifyPropertyChangeListeners("agginterval", oldAgginterval, new java.lang.Integer(this._agginterval));

    } // -- void setAgginterval(int)

    /**
     * Same pattern as the other int setters: capture the old value, store the new one, mark it
     * present, then notify.
     */
    public void setDbRefreshInterval(int dbRefreshInterval) {
        java.lang.Object oldDbRefreshInterval = new java.lang.Integer(this._dbRefreshInterval);

        this._dbRefreshInterval = dbRefreshInterval;
        this._has_dbRefreshInterval = true;

        notifyPropertyChangeListeners("dbRefreshInterval", oldDbRefreshInterval, new java.lang.Integer(
                this._dbRefreshInterval));

    } // -- void setDbRefreshInterval(int)

    /**
     * Sets the value of field 'dirconnenabled'.
     * 
     * @param dirconnenabled the value of field 'dirconnenabled'.
     */
    public void setDirconnenabled(boolean dirconnenabled) {
        // The previous state is captured before overwriting so the event carries both states.
        java.lang.Object oldDirconnenabled = this._dirconnenabled ? Boolean.TRUE : Boolean.FALSE;

        this._dirconnenabled = dirconnenabled;
        this._has_dirconnenabled = true;

        notifyPropertyChangeListeners("dirconnenabled", oldDirconnenabled, this._dirconnenabled ? Boolean.TRUE
                : Boolean.FALSE);

    } // -- void setDirconnenabled(boolean)

    /**
     * Sets the value of field 'dirconnport'.
     * 
     * @param dirconnport the value of field 'dirconnport'.
     */
    public void setDirconnport(int dirconnport) {
        java.lang.Object oldDirconnport = new java.lang.Integer(this._dirconnport);

        this._dirconnport = dirconnport;
        this._has_dirconnport = true;

        notifyPropertyChangeListeners("dirconnport", oldDirconnport, new java.lang.Integer(this._dirconnport));

    } // -- void setDirconnport(int)

    /**
     * Sets the value of field 'exceptionFilterByName'.
     * 
     * @param exceptionFilterByName the value of field
     * 'exceptionFilterByName'.
     */
    public void setExceptionFilterByName(java.lang.String exceptionFilterByName) {
        // Reference fields have no presence flag. Null is how such a field reads as absent, and
        // passing null here clears it.
        java.lang.Object oldExceptionFilterByName = this._exceptionFilterByName;

        this._exceptionFilterByName = exceptionFilterByName;

        // Two equal strings, or null to null, produce no event, because PropertyChangeSupport
        // skips the event when old equals new.
        notifyPropertyChangeListeners("exceptionFilterByName", oldExceptionFilterByName, this._exceptionFilterByName);

    } // -- void setExceptionFilterByName(java.lang.String)

    /**
     * Sets the value of field 'filteringEnabled'.
     * 
     * @param filteringEnabled the value of field 'filteringEnabled'
     */
    public void setFilteringEnabled(boolean filteringEnabled) {
        // The default is true, so the first set(true) changes no value and fires nothing, but it
        // still marks the field present.
        java.lang.Object oldFilteringEnabled = this._filteringEnabled ? Boolean.TRUE : Boolean.FALSE;
        this._filteringEnabled = filteringEnabled;
        this._has_filteringEnabled = true;

        notifyPropertyChangeListeners("filteringEnabled", oldFilteringEnabled, this._filteringEnabled ? Boolean.TRUE
                : Boolean.FALSE);
    } // -- void setFilteringEnabled(boolean)

    /**
     * Sets the value of field 'filteringMaxInvocationTrees'.
     * 
     * @param filteringMaxInvocationTrees the value of field
     * 'filteringMaxInvocationTrees'.
     */
    public void setFilteringMaxInvocationTrees(int filteringMaxInvocationTrees) {
        // The default is 100, so the first old value is 100 even though
        // hasFilteringMaxInvocationTrees() was false.
        java.lang.Object oldFilteringMaxInvocationTrees = new java.lang.Integer(this._filteringMaxInvocationTrees);

        this._filteringMaxInvocationTrees = filteringMaxInvocationTrees;
        this._has_filteringMaxInvocationTrees = true;

        notifyPropertyChangeListeners("filteringMaxInvocationTrees", oldFilteringMaxInvocationTrees, new java.lang.Integer(
                this._filteringMaxInvocationTrees));

    } // -- void setFilteringMaxInvocationTrees(int)

    /**
     * Sets the value of field 'filteringPercent'.
     * 
     * @param filteringPercent the value of field 'filteringPercent'
     */
    public void setFilteringPercent(int filteringPercent) {
        // The default is 5, so the first old value is 5 even though hasFilteringPercent() was
        // false.
        java.lang.Object oldFilteringPercent = new java.lang.Integer(this._filteringPercent);

        this._filteringPercent = filteringPercent;
        this._has_filteringPercent = true;

        notifyPropertyChangeListeners("filteringPercent", oldFilteringPercent,
                new java.lang.Integer(this._filteringPercent));

    } // -- void setFilteringPercent(int)

    /**
     * Sets the value of field 'filteringThreshold'.
     * 
     * @param filteringThreshold the value of field
     * 'filteringThreshold'.
     */
    public void setFilteringThreshold(int filteringThreshold) {
        // The default is 200, so the first old value is 200 even though hasFilteringThreshold()
        // was false.
        java.lang.Object oldFilteringThreshold = new java.lang.Integer(this._filteringThreshold);

        this._filteringThreshold = filteringThreshold;
        this._has_filteringThreshold = true;

        notifyPropertyChangeListeners("filteringThreshold", oldFilteringThreshold, new java.lang.Integer(
                this._filteringThreshold));

    } // -- void setFilteringThreshold(int)

    /**
     * Sets the value of field 'heatSeeker'.
     * 
     * @param heatSeeker the value of field 'heatSeeker'.
     */
    public void setHeatSeeker(HeatSeeker heatSeeker) {
        // Stores the given reference as is; no copy is taken here.
        java.lang.Object oldHeatSeeker = this._heatSeeker;

        this._heatSeeker = heatSeeker;

        notifyPropertyChangeListeners("heatSeeker", oldHeatSeeker, this._heatSeeker);

    } // -- void setHeatSeeker(HeatSeeker)

    /**
     * Sets the value of field 'host'.
     * 
     * @param host the value of field 'host'.
     */
    public void setHost(java.lang.String host) {
        java.lang.Object oldHost = this._host;

        this._host = host;

        notifyPropertyChangeListeners("host", oldHost, this._host);

    } // -- void setHost(java.lang.String)

    /**
     * Sets the value of field 'id'.
     * 
     * @param id the value of field 'id'.
     */
    public void setId(java.lang.String id) {
        java.lang.Object oldId = this._id;

        this._id = id;

        notifyPropertyChangeListeners("id", oldId, this._id);

    } // -- void setId(java.lang.String)

    /**
     * Sets the value of field 'learnMode'.
     * 
     * @param learnMode the value of field 'learnMode'.
     */
    public void setLearnMode(LearnMode learnMode) {
        // Stores the given reference as is; no copy is taken here.
        java.lang.Object oldLearnMode = this._learnMode;

        this._learnMode = learnMode;

        notifyPropertyChangeListeners("learnMode", oldLearnMode, this._learnMode);

    } // -- void setLearnMode(LearnMode)

    /**
     * Sets the value of field 'loggerEnabled'.
     * 
     * @param loggerEnabled the value of field 'loggerEnabled'.
     */
    public void setLoggerEnabled(boolean loggerEnabled) {
        java.lang.Object oldLoggerEnabled = this._loggerEnabled ? Boolean.TRUE : Boolean.FALSE;

        this._loggerEnabled = loggerEnabled;
        this._has_loggerEnabled = true;

        notifyPropertyChangeListeners("loggerEnabled", oldLoggerEnabled, this._loggerEnabled ? Boolean.TRUE
                : Boolean.FALSE);

    } // -- void setLoggerEnabled(boolean)

    /**
     * Sets the value of field 'memloginterval'.
     * 
     * @param memloginterval the value of field 'memloginterval'.
     */
    public void setMemloginterval(int memloginterval) {
        java.lang.Object oldMemloginterval = new java.lang.Integer(this._memloginterval);

        this._memloginterval = memloginterval;
        this._has_memloginterval = true;

        notifyPropertyChangeListeners("memloginterval", oldMemloginterval, new java.lang.Integer(this._memloginterval));

    } // -- void setMemloginterval(int)

    /**
     * Sets the value of field 'minSQLThreshold'.
     * 
     * @param minSQLThreshold the value of field 'minSQLThreshold'.
     */
    public void setMinSQLThreshold(long minSQLThreshold) {
        // Boxed as Long to match the long field, so that equal old and new values compare equal.
        java.lang.Object oldMinSQLThreshold = new java.lang.Long(this._minSQLThreshold);

        this._minSQLThreshold = minSQLThreshold;
        this._has_minSQLThreshold = true;

        notifyPropertyChangeListeners("minSQLThreshold", oldMinSQLThreshold, new java.lang.Long(this._minSQLThreshold));

    } // -- void setMinSQLThreshold(long)

    /**
     * Sets the value of field 'port'.
     * 
     * @param port the value of field 'port'.
     */
    public void setPort(java.lang.String port) {
        java.lang.Object oldPort = this._port;

        this._port = port;

        notifyPropertyChangeListeners("port", oldPort, this._port);

    } // -- void setPort(java.lang.String)

    /**
     * Sets the value of field 'sendContextToDatabase'.
     * 
     * @param sendContextToDatabase the value of field
     * 'sendContextToDatabase'.
     */
    public void setSendContextToDatabase(boolean sendContextToDatabase) {
        java.lang.Object oldSendContextToDatabase = this._sendContextToDatabase ? Boolean.TRUE : Boolean.FALSE;

        this._sendContextToDatabase = sendContextToDatabase;
        this._has_sendContextToDatabase = true;

        notifyPropertyChangeListeners("sendContextToDatabase", oldSendContextToDatabase, this._sendContextToDatabase ? Boolean.TRUE
                : Boolean.FALSE);

    } // -- void setSendContextToDatabase(boolean)

    /**
     * Sets the value of field 'slaSettings'.
     * 
     * @param slaSettings the value of field 'slaSettings'.
     */
    public void setSlaSettings(java.lang.String slaSettings) {
        java.lang.Object oldSlaSettings = this._slaSettings;

        this._slaSettings = slaSettings;

        notifyPropertyChangeListeners("slaSettings", oldSlaSettings, this._slaSettings);

    } // -- void setSlaSettings(java.lang.String)

    /**
     * Sets the value of field 'status'.
     * 
     * @param status the value of field 'status'.
     */
    public void setStatus(java.lang.String status) {
        java.lang.Object oldStatus = this._status;

        this._status = status;

        notifyPropertyChangeListeners("status", oldStatus, this._status);

    } // -- void setStatus(java.lang.String)

    /**
     * Sets the value of field 'topnsql'.
     * 
     * @param topnsql the value of field 'topnsql'.
     */
    public void setTopnsql(int topnsql) {
        java.lang.Object oldTopnsql = new java.lang.Integer(this._topnsql);

        this._topnsql = topnsql;
        this._has_topnsql = true;

        notifyPropertyChangeListeners("topnsql", oldTopnsql, new java.lang.Integer(this._topnsql));

    } // -- void setTopnsql(int)

    /**
     * Sets the value of field 'useStartupClass'.
     * 
     * @param useStartupClass the value of field 'useStartupClass'.
     */
    public void setUseStartupClass(boolean useStartupClass) {
        java.lang.Object oldUseStartupClass = this._useStartupClass ? Boolean.TRUE : Boolean.FALSE;

        this._useStartupClass = useStartupClass;
        this._has_useStartupClass = true;

        notifyPropertyChangeListeners("useStartupClass", oldUseStartupClass, this._useStartupClass ? Boolean.TRUE
                : Boolean.FALSE);

    } // -- void setUseStartupClass(boolean)

    /**
     * Sets the value of field 'vendor'.
     * 
     * @param vendor the value of field 'vendor'.
     */
    public void setVendor(java.lang.String vendor) {
        java.lang.Object oldVendor = this._vendor;

        this._vendor = vendor;

        notifyPropertyChangeListeners("vendor", oldVendor, this._vendor);

    } // -- void setVendor(java.lang.String)

    /**
     * Sets the value of field 'writeActiveTransactions'.
     * 
     * @param writeActiveTransactions the value of field
     * 'writeActiveTransactions'.
     */
    public void setWriteActiveTransactions(boolean writeActiveTransactions) {
        // The default is true, so setting true first records presence without firing an event.
        java.lang.Object oldWriteActiveTransactions = this._writeActiveTransactions ? Boolean.TRUE : Boolean.FALSE;

        this._writeActiveTransactions = writeActiveTransactions;
        this._has_writeActiveTransactions = true;

        notifyPropertyChangeListeners("writeActiveTransactions", oldWriteActiveTransactions, this._writeActiveTransactions ? Boolean.TRUE
                : Boolean.FALSE);

    } // -- void setWriteActiveTransactions(boolean)

    /**
     * Method unmarshal.
     * 
     * @param reader
     * 
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return the unmarshaled com.sydalia.javaperf.xml.objects.Jvm
     */
    public static Jvm unmarshal(java.io.Reader reader) throws org.exolab.castor.xml.MarshalException,
            org.exolab.castor.xml.ValidationException {
        // The cast holds because the target class is passed explicitly to Castor's unmarshaller.
        return (Jvm) Unmarshaller.unmarshal(com.sydalia.javaperf.xml.objects.Jvm.class, reader);
    } // -- com.sydalia.javaperf.xml.objects.Jvm unmarshal(java.io.Reader)

    /**
     * Method validate.
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate() throws org.exolab.castor.xml.ValidationException {
        // A new Validator is built on every call; none is kept in this instance.
        Validator validator = new Validator();
        validator.validate(this);
    } // -- void validate()

}
