package com.sydalia.javaperf.archive.conf;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Objeto Castor responsável por carregar o XML de 
 * configuraçao do ArchiveAgent.
 * 
 */
public class ArchiveAgentConfiguration 
implements java.io.Serializable
{


    /**
     * Field _debug
     */
    private boolean _debug;

    /**
     * keeps track of state for field: _debug
     */
    private boolean _has_debug;

    /**
     * Field _timeSynchronizationPeriod
     */
    private long _timeSynchronizationPeriod;

    /**
     * keeps track of state for field: _timeSynchronizationPeriod
     */
    private boolean _has_timeSynchronizationPeriod;

    /**
     * Field _listener
     */
    private Listener _listener;

    /**
     * Field _dataProcessingEngine
     */
    private DataProcessingEngine _dataProcessingEngine;

    /**
     * Field _dataManager
     */
    private DataManager _dataManager;

    /**
     * Field _threadPool
     */
    private ThreadPool _threadPool;

    /**
     * Field _historicalData
     */
    private HistoricalData _historicalData;

    /**
     * Property Change Support (Observer pattern)
     */
    private java.beans.PropertyChangeSupport propertyChangeSupport;

    /**
     * Field archiveAgentConfigurationClass
     */
    static java.lang.Class archiveAgentConfigurationClass;
    
    //----------------/
    //- Constructors -/
    //----------------/

    /**
     * Constructor
     */
    public ArchiveAgentConfiguration() 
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
        // Listener support is created on the first registration. Until then, every change
        // notification is a no-op.
        if (propertyChangeSupport == null)
        {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Method deleteDebug
     */
    public void deleteDebug()
    {
        // Only the presence flag is cleared. _debug keeps its value, so getDebug and isDebug still
        // return it, and listeners see the old value replaced by null.
        this._has_debug= false;
        
        notifyPropertyChangeListeners("debug",
            (_debug ? Boolean.TRUE : Boolean.FALSE), null);
    }

    /**
     * Method deleteTimeSynchronizationPeriod
     */
    public void deleteTimeSynchronizationPeriod()
    {
        // As with debug, the stored period stays readable after delete. Only
        // hasTimeSynchronizationPeriod changes to false.
        this._has_timeSynchronizationPeriod= false;
        
        notifyPropertyChangeListeners("timeSynchronizationPeriod",
            (new Long(_timeSynchronizationPeriod)), null);
    }

    /**
     * Returns the value of field 'dataManager'.
     * 
     * @return the value of field 'dataManager'.
     */
    public DataManager getDataManager()
    {
        return this._dataManager;
    }

    /**
     * Returns the value of field 'dataProcessingEngine'.
     * 
     * @return the value of field 'dataProcessingEngine'.
     */
    public DataProcessingEngine getDataProcessingEngine()
    {
        return this._dataProcessingEngine;
    }

    /**
     * Returns the value of field 'debug'.
     * 
     * @return the value of field 'debug'.
     */
    public boolean getDebug()
    {
        return this._debug;
    }

    /**
     * Returns the value of field 'historicalData'.
     * 
     * @return the value of field 'historicalData'.
     */
    public HistoricalData getHistoricalData()
    {
        return this._historicalData;
    }

    /**
     * Returns the value of field 'listener'.
     * 
     * @return the value of field 'listener'.
     */
    public Listener getListener()
    {
        return this._listener;
    }

    /**
     * Returns the value of field 'threadPool'.
     * 
     * @return the value of field 'threadPool'.
     */
    public ThreadPool getThreadPool()
    {
        return this._threadPool;
    }

    /**
     * Returns the value of field 'timeSynchronizationPeriod'.
     * 
     * @return the value of field 'timeSynchronizationPeriod'.
     */
    public long getTimeSynchronizationPeriod()
    {
        return this._timeSynchronizationPeriod;
    }

    /**
     * Method hasDebug
     */
    public boolean hasDebug()
    {
        return this._has_debug;
    }

    /**
     * Method hasTimeSynchronizationPeriod
     */
    public boolean hasTimeSynchronizationPeriod()
    {
        return this._has_timeSynchronizationPeriod;
    }

    /**
     * Returns the value of field 'debug'.
     * 
     * @return the value of field 'debug'.
     */
    public boolean isDebug()
    {
        return this._debug;
    }

    /**
     * Method isValid
     */
    public boolean isValid()
    {
        // Only ValidationException is turned into false; runtime exceptions from validate
        // propagate.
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
        if (propertyChangeSupport == null) {
            return;
        }
        // PropertyChangeSupport skips the event when old and new are equal and non-null. For
        // example, setDebug(true) while debug is already true notifies no one.
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }

    /**
     * Method removePropertyChangeListener
     */
    public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl)
    {
        // False means no listener was ever added. True does not confirm that pcl itself was
        // registered.
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        
        return true;
    }

    /**
     * Sets the value of field 'dataManager'.
     * 
     * @param dataManager the value of field 'dataManager'.
     */
    public void setDataManager(DataManager dataManager)
    {
        // Setting the same reference again fires nothing, because old and new are equal.
        Object oldDataManager = this._dataManager;
        this._dataManager = dataManager;
        
        notifyPropertyChangeListeners("dataManager",
            oldDataManager, this._dataManager);
    }

    /**
     * Sets the value of field 'dataProcessingEngine'.
     * 
     * @param dataProcessingEngine the value of field
     * 'dataProcessingEngine'.
     */
    public void setDataProcessingEngine(DataProcessingEngine dataProcessingEngine)
    {
        Object oldDataProcessingEngine = this._dataProcessingEngine;
        this._dataProcessingEngine = dataProcessingEngine;
        
        notifyPropertyChangeListeners("dataProcessingEngine",
            oldDataProcessingEngine, this._dataProcessingEngine);
    }

    /**
     * Sets the value of field 'debug'.
     * 
     * @param debug the value of field 'debug'.
     */
    public void setDebug(boolean debug)
    {
        // The old value is boxed before the field is overwritten, so the event carries the
        // previous state.
        Object oldDebug = (this._debug ? Boolean.TRUE : Boolean.FALSE);
        this._debug = debug;
        // The presence flag is set on every call, even when the value does not change.
        this._has_debug = true;
        
        notifyPropertyChangeListeners("debug",
            oldDebug, (this._debug ? Boolean.TRUE : Boolean.FALSE));
    }

    /**
     * Sets the value of field 'historicalData'.
     * 
     * @param historicalData the value of field 'historicalData'.
     */
    public void setHistoricalData(HistoricalData historicalData)
    {
        Object oldHistoricalData = this._historicalData;
        this._historicalData = historicalData;
        
        notifyPropertyChangeListeners("historicalData",
            oldHistoricalData, this._historicalData);
    }

    /**
     * Sets the value of field 'listener'.
     * 
     * @param listener the value of field 'listener'.
     */
    public void setListener(Listener listener)
    {
        Object oldListener = this._listener;
        this._listener = listener;
        
        notifyPropertyChangeListeners("listener",
            oldListener, this._listener);
    }

    /**
     * Sets the value of field 'threadPool'.
     * 
     * @param threadPool the value of field 'threadPool'.
     */
    public void setThreadPool(ThreadPool threadPool)
    {
        Object oldThreadPool = this._threadPool;
        this._threadPool = threadPool;
        
        notifyPropertyChangeListeners("threadPool",
            oldThreadPool, this._threadPool);
    }

    /**
     * Sets the value of field 'timeSynchronizationPeriod'.
     * 
     * @param timeSynchronizationPeriod the value of field
     * 'timeSynchronizationPeriod'.
     */
    public void setTimeSynchronizationPeriod(long timeSynchronizationPeriod)
    {
        // The old value is captured before assignment. Setting 30 over 30 still marks the field
        // present but fires no event, since the boxed values are equal.
        Object oldTimeSynchronizationPeriod = (new Long(_timeSynchronizationPeriod));
        this._timeSynchronizationPeriod = timeSynchronizationPeriod;
        this._has_timeSynchronizationPeriod = true;
        
        notifyPropertyChangeListeners("timeSynchronizationPeriod",
            oldTimeSynchronizationPeriod, (new Long(_timeSynchronizationPeriod)));
    }

    /**
     * Method unmarshal
     * 
     * @param reader
     * @return a reference to the Class ArchiveAgentConfiguration
     */
    public static ArchiveAgentConfiguration unmarshal(java.io.Reader reader)
        throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
    {
        // The class is resolved once and cached. Castor then builds the whole configuration tree
        // from the reader.
        return (ArchiveAgentConfiguration) Unmarshaller.unmarshal(  (( archiveAgentConfigurationClass == null) 
        		? (archiveAgentConfigurationClass = classForName("com.sydalia.javaperf.archive.conf.ArchiveAgentConfiguration")) 
        		: archiveAgentConfigurationClass), reader);
    }

    /**
     * Method validate
     */
    public void validate()
        throws org.exolab.castor.xml.ValidationException
    {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        // A new Validator is created per call, so no validation state is shared between calls.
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
            // The error is unchecked so the static unmarshal needs no extra throws clause, and
            // initCause keeps the original exception.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

}
