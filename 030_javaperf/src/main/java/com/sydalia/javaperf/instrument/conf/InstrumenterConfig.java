/*
 * Holds the instrumenter's configuration as a JavaBean that Castor maps to and from XML. It keeps
 * two scalar strings (namespace and client type), single child configuration objects, and six
 * ordered lists of child configurations and file names. Every mutator first changes state and then
 * calls notifyPropertyChangeListeners, which fires through a PropertyChangeSupport that exists
 * only once a listener has been added, so changes made before that are silent. Each list property
 * offers the same set of operations: append or insert, bounds-checked indexed get and set,
 * whole-array get and set, count, live enumerate and iterate, and remove by value, by index or
 * all. unmarshal builds an instance from a Reader, validate and isValid check it with Castor's
 * Validator, and the two marshal methods write it back out.
 */
package com.sydalia.javaperf.instrument.conf;

/**
 * Serializable so the whole configuration, with its lists and child objects, can go through Java
 * serialization; the listener support field is not transient, so it is written along with the
 * rest.
 */
public class InstrumenterConfig implements java.io.Serializable {

       /**
        * The namespace default is set both here and in the constructor through setXmlns; the
        * constructor call fires no event because no listener can exist yet.
        */
       private String _xmlns = "http://www.vendor.example";
   /**
    * Defaults the same way as the namespace; setClientType accepts any value, including null,
    * since nothing here checks it.
    */
   private String _clientType = "CONFIGURATION";
   /**
    * The six list fields are raw ArrayLists created in the constructor and never replaced, so
    * accessors can rely on them being non-null; element types are held only by the typed add and
    * set signatures and the casts in the getters.
    */
   private java.util.List _classInstrumenterConfigList;
   private java.util.List _systemClassInstrumenterConfigList;
   private java.util.List _configListFileList;
   private java.util.List _configFileList;
   private java.util.List _plannerConfigList;
   /**
    * Single child configurations start as null and stay null until their setter runs; the getters
    * return the stored reference with no default.
    */
   private LoggerConfig _loggerConfig;
   private ServletConfig _servletConfig;
   private EjbConfig _ejbConfig;
   private JdbcConfig _jdbcConfig;
   private CustomConfig _customConfig;
   private IgnoreConfig _ignoreConfig;
   private java.util.List _invocationTypeConfigList;
   private DisableConfig _disableConfig;
   private AllCallsToMethod _allCallsToMethod;
   private AllCallsFromMethod _allCallsFromMethod;
   private CallsFromMethodToMethod _callsFromMethodToMethod;
   private SurveyConfig _surveyConfig;
   private LeakseekerConfig _leakseekerConfig;
   private ExceptionseekerConfig _exceptionseekerConfig;
   /**
    * Created lazily by addPropertyChangeListener; while it is null, notifyPropertyChangeListeners
    * returns at once, so mutations cost no event work.
    */
   private java.beans.PropertyChangeSupport propertyChangeSupport;


      /**
       * Leaves every single child configuration null and every list empty.
       */
      public InstrumenterConfig() {
          super();
         // Runs before any listener could be registered, so these setter calls only assign.
         setXmlns("http://www.vendor.example");
        setClientType("CONFIGURATION");
        // Lists are created here rather than at their declarations, so a new list property must be
        // initialised here too or its accessors would hit null.
        _classInstrumenterConfigList = new java.util.ArrayList();
        _systemClassInstrumenterConfigList = new java.util.ArrayList();
        _configListFileList = new java.util.ArrayList();
        _configFileList = new java.util.ArrayList();
        _plannerConfigList = new java.util.ArrayList();
        _invocationTypeConfigList = new java.util.ArrayList();
      }


    
     /**
      * Appends at the end, then fires with null as the old value and the list object itself as the
      * new value; listeners therefore see current contents, and a null old value makes
      * PropertyChangeSupport fire every time.
      */
     public void addClassInstrumenterConfig(ClassInstrumenterConfig vClassInstrumenterConfig)
    throws IndexOutOfBoundsException
      {
        _classInstrumenterConfigList.add(vClassInstrumenterConfig);
        notifyPropertyChangeListeners("classInstrumenterConfigList", null, _classInstrumenterConfigList);
      }
  
     /**
      * Inserts before the element at index and shifts later ones up; ArrayList accepts 0 through
      * size, so on a list of 3 index 3 appends and index 4 throws IndexOutOfBoundsException before
      * any event fires.
      */
     public void addClassInstrumenterConfig(int index, ClassInstrumenterConfig vClassInstrumenterConfig)
    throws IndexOutOfBoundsException
      {
        _classInstrumenterConfigList.add(index, vClassInstrumenterConfig);
        notifyPropertyChangeListeners("classInstrumenterConfigList", null, _classInstrumenterConfigList);
      }
  
     /**
      * File names are plain strings kept in insertion order; duplicates and null are stored as
      * given.
      */
     public void addConfigFile(String vConfigFile)
    throws IndexOutOfBoundsException
      {
        _configFileList.add(vConfigFile);
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
      }
  
     /**
      * Same insertion rule as the other indexed adds: index may equal the size, which appends.
      */
     public void addConfigFile(int index, String vConfigFile)
    throws IndexOutOfBoundsException
      {
        _configFileList.add(index, vConfigFile);
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
      }
  
     /**
      * Appends a list-file name; no check is made against the names already present.
      */
     public void addConfigListFile(String vConfigListFile)
    throws IndexOutOfBoundsException
      {
        _configListFileList.add(vConfigListFile);
        notifyPropertyChangeListeners("configListFileList", null, _configListFileList);
      }
  
     /**
      * An out-of-range index throws from ArrayList before notification, leaving the list
      * unchanged.
      */
     public void addConfigListFile(int index, String vConfigListFile)
    throws IndexOutOfBoundsException
      {
        _configListFileList.add(index, vConfigListFile);
        notifyPropertyChangeListeners("configListFileList", null, _configListFileList);
      }
  
     /**
      * Invocation type entries are kept in the order they are added.
      */
     public void addInvocationTypeConfig(InvocationTypeConfig vInvocationTypeConfig)
    throws IndexOutOfBoundsException
      {
        _invocationTypeConfigList.add(vInvocationTypeConfig);
        notifyPropertyChangeListeners("invocationTypeConfigList", null, _invocationTypeConfigList);
      }
  
     /**
      * Inserts without replacing; use setInvocationTypeConfig(int, ...) to overwrite a slot.
      */
     public void addInvocationTypeConfig(int index, InvocationTypeConfig vInvocationTypeConfig)
    throws IndexOutOfBoundsException
      {
        _invocationTypeConfigList.add(index, vInvocationTypeConfig);
        notifyPropertyChangeListeners("invocationTypeConfigList", null, _invocationTypeConfigList);
      }
  
     /**
      * Planner entries follow the same append-then-notify pattern.
      */
     public void addPlannerConfig(PlannerConfig vPlannerConfig)
    throws IndexOutOfBoundsException
      {
        _plannerConfigList.add(vPlannerConfig);
        notifyPropertyChangeListeners("plannerConfigList", null, _plannerConfigList);
      }
  
     /**
      * Insertion here shifts later planner entries, so indexes held by callers move by one.
      */
     public void addPlannerConfig(int index, PlannerConfig vPlannerConfig)
    throws IndexOutOfBoundsException
      {
        _plannerConfigList.add(index, vPlannerConfig);
        notifyPropertyChangeListeners("plannerConfigList", null, _plannerConfigList);
      }
  
     /**
      * The first call creates the support object with this bean as event source; adding the same
      * listener twice registers it twice, so it would receive each event twice.
      */
     public void addPropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            propertyChangeSupport = new java.beans.PropertyChangeSupport(this);
        }
        propertyChangeSupport.addPropertyChangeListener(pcl);
      }
  
     /**
      * System-class entries live in a list separate from the ordinary class entries, and each list
      * fires under its own property name.
      */
     public void addSystemClassInstrumenterConfig(SystemClassInstrumenterConfig vSystemClassInstrumenterConfig)
    throws IndexOutOfBoundsException
      {
        _systemClassInstrumenterConfigList.add(vSystemClassInstrumenterConfig);
        notifyPropertyChangeListeners("systemClassInstrumenterConfigList", null, _systemClassInstrumenterConfigList);
      }
  
     /**
      * Insert variant for system-class entries; index range 0 through size as for the other lists.
      */
     public void addSystemClassInstrumenterConfig(int index, SystemClassInstrumenterConfig vSystemClassInstrumenterConfig)
    throws IndexOutOfBoundsException
      {
        _systemClassInstrumenterConfigList.add(index, vSystemClassInstrumenterConfig);
        notifyPropertyChangeListeners("systemClassInstrumenterConfigList", null, _systemClassInstrumenterConfigList);
      }
  
     /**
      * Collections.enumeration wraps an iterator over the live list, not a snapshot; changing the
      * list through any mutator during enumeration makes the next nextElement call throw
      * ConcurrentModificationException.
      */
     public java.util.Enumeration enumerateClassInstrumenterConfig()
      {
        return java.util.Collections.enumeration(_classInstrumenterConfigList);
      }
  
     /**
      * Live view over the config file names, with the same concurrent-change rule as the other
      * enumerations.
      */
     public java.util.Enumeration enumerateConfigFile()
      {
        return java.util.Collections.enumeration(_configFileList);
      }
  
     /**
      * Live enumeration over the list-file names.
      */
     public java.util.Enumeration enumerateConfigListFile()
      {
        return java.util.Collections.enumeration(_configListFileList);
      }
  
     /**
      * Live enumeration over the invocation type entries.
      */
     public java.util.Enumeration enumerateInvocationTypeConfig()
      {
        return java.util.Collections.enumeration(_invocationTypeConfigList);
      }
  
     /**
      * Live enumeration over the planner entries.
      */
     public java.util.Enumeration enumeratePlannerConfig()
      {
        return java.util.Collections.enumeration(_plannerConfigList);
      }
  
     /**
      * Live enumeration over the system-class entries.
      */
     public java.util.Enumeration enumerateSystemClassInstrumenterConfig()
      {
        return java.util.Collections.enumeration(_systemClassInstrumenterConfigList);
      }
  
     /**
      * Returns null until setAllCallsFromMethod has been called; callers must check.
      */
     public AllCallsFromMethod getAllCallsFromMethod()
      {
        return _allCallsFromMethod;
      }
  
     /**
      * Returns the stored reference, so changes made to the returned object alter this
      * configuration directly.
      */
     public AllCallsToMethod getAllCallsToMethod()
      {
        return _allCallsToMethod;
      }
  
     /**
      * Null until its setter runs, like every single child configuration here.
      */
     public CallsFromMethodToMethod getCallsFromMethodToMethod()
      {
        return _callsFromMethodToMethod;
      }
  
     /**
      * Checks the range itself so the message names the method and the valid span; with 3 entries,
      * index 3 reports "[0..2]", and on an empty list the span reads "[0..-1]".
      */
     public ClassInstrumenterConfig getClassInstrumenterConfig(int index)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _classInstrumenterConfigList.size())) {
            throw new IndexOutOfBoundsException("getClassInstrumenterConfig: Index value '" + index + "' not in range [0.." + (_classInstrumenterConfigList.size() - 1) + "]");
        }
        
        return (ClassInstrumenterConfig) _classInstrumenterConfigList.get(index);
      }
  
     /**
      * Copies into a freshly sized typed array, so callers may change the array without touching
      * the list, though the element objects are shared; an empty list gives a zero-length array.
      */
     public ClassInstrumenterConfig[] getClassInstrumenterConfig()
      {
        int size = _classInstrumenterConfigList.size();
        ClassInstrumenterConfig[] mArray = new ClassInstrumenterConfig[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (ClassInstrumenterConfig) _classInstrumenterConfigList.get(index);
        }
        return mArray;
      }
  
     /**
      * Matches the size of the arrays returned by the whole-array getter at the moment of the
      * call.
      */
     public int getClassInstrumenterConfigCount()
      {
        return _classInstrumenterConfigList.size();
      }
  
     /**
      * Holds the value set by the constructor unless setClientType replaced it.
      */
     public String getClientType()
      {
        return _clientType;
      }
  
     /**
      * Same explicit range check as the other indexed getters, so a bad index never reaches
      * ArrayList.get.
      */
     public String getConfigFile(int index)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _configFileList.size())) {
            throw new IndexOutOfBoundsException("getConfigFile: Index value '" + index + "' not in range [0.." + (_configFileList.size() - 1) + "]");
        }
        
        return (String) _configFileList.get(index);
      }
  
     /**
      * The cast to String cannot fail for entries added through the typed methods, since those
      * accept only strings.
      */
     public String[] getConfigFile()
      {
        int size = _configFileList.size();
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _configFileList.get(index);
        }
        return mArray;
      }
  
     public int getConfigFileCount()
      {
        return _configFileList.size();
      }
  
     /**
      * Range 0 through size minus 1; an index equal to the size is rejected here although the
      * indexed add accepts it.
      */
     public String getConfigListFile(int index)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _configListFileList.size())) {
            throw new IndexOutOfBoundsException("getConfigListFile: Index value '" + index + "' not in range [0.." + (_configListFileList.size() - 1) + "]");
        }
        
        return (String) _configListFileList.get(index);
      }
  
     /**
      * Array copy of the list-file names in list order.
      */
     public String[] getConfigListFile()
      {
        int size = _configListFileList.size();
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _configListFileList.get(index);
        }
        return mArray;
      }
  
     public int getConfigListFileCount()
      {
        return _configListFileList.size();
      }
  
     /**
      * Null when no custom configuration has been set.
      */
     public CustomConfig getCustomConfig()
      {
        return _customConfig;
      }
  
     /**
      * Null when no disable configuration has been set.
      */
     public DisableConfig getDisableConfig()
      {
        return _disableConfig;
      }
  
     /**
      * Null when no EJB configuration has been set.
      */
     public EjbConfig getEjbConfig()
      {
        return _ejbConfig;
      }
  
     /**
      * Returns the stored reference as-is.
      */
     public ExceptionseekerConfig getExceptionseekerConfig()
      {
        return _exceptionseekerConfig;
      }
  
     /**
      * Returns the stored reference as-is, or null.
      */
     public IgnoreConfig getIgnoreConfig()
      {
        return _ignoreConfig;
      }
  
     /**
      * Bounds-checked read of one invocation type entry.
      */
     public InvocationTypeConfig getInvocationTypeConfig(int index)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _invocationTypeConfigList.size())) {
            throw new IndexOutOfBoundsException("getInvocationTypeConfig: Index value '" + index + "' not in range [0.." + (_invocationTypeConfigList.size() - 1) + "]");
        }
        
        return (InvocationTypeConfig) _invocationTypeConfigList.get(index);
      }
  
     /**
      * Snapshot array of invocation type entries; later list changes do not affect it.
      */
     public InvocationTypeConfig[] getInvocationTypeConfig()
      {
        int size = _invocationTypeConfigList.size();
        InvocationTypeConfig[] mArray = new InvocationTypeConfig[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (InvocationTypeConfig) _invocationTypeConfigList.get(index);
        }
        return mArray;
      }
  
     public int getInvocationTypeConfigCount()
      {
        return _invocationTypeConfigList.size();
      }
  
     /**
      * Null when no JDBC configuration has been set.
      */
     public JdbcConfig getJdbcConfig()
      {
        return _jdbcConfig;
      }
  
     /**
      * Returns the stored reference as-is, or null.
      */
     public LeakseekerConfig getLeakseekerConfig()
      {
        return _leakseekerConfig;
      }
  
     /**
      * Null when no logger configuration has been set.
      */
     public LoggerConfig getLoggerConfig()
      {
        return _loggerConfig;
      }
  
     /**
      * Bounds-checked read; with 2 planner entries, valid indexes are 0 and 1.
      */
     public PlannerConfig getPlannerConfig(int index)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _plannerConfigList.size())) {
            throw new IndexOutOfBoundsException("getPlannerConfig: Index value '" + index + "' not in range [0.." + (_plannerConfigList.size() - 1) + "]");
        }
        
        return (PlannerConfig) _plannerConfigList.get(index);
      }
  
     /**
      * Snapshot array of planner entries in list order.
      */
     public PlannerConfig[] getPlannerConfig()
      {
        int size = _plannerConfigList.size();
        PlannerConfig[] mArray = new PlannerConfig[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (PlannerConfig) _plannerConfigList.get(index);
        }
        return mArray;
      }
  
     public int getPlannerConfigCount()
      {
        return _plannerConfigList.size();
      }
  
     /**
      * Null when no servlet configuration has been set.
      */
     public ServletConfig getServletConfig()
      {
        return _servletConfig;
      }
  
     /**
      * Returns the stored reference as-is, or null.
      */
     public SurveyConfig getSurveyConfig()
      {
        return _surveyConfig;
      }
  
     /**
      * Bounds-checked read from the system-class list, independent of the ordinary class list.
      */
     public SystemClassInstrumenterConfig getSystemClassInstrumenterConfig(int index)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _systemClassInstrumenterConfigList.size())) {
            throw new IndexOutOfBoundsException("getSystemClassInstrumenterConfig: Index value '" + index + "' not in range [0.." + (_systemClassInstrumenterConfigList.size() - 1) + "]");
        }
        
        return (SystemClassInstrumenterConfig) _systemClassInstrumenterConfigList.get(index);
      }
  
     /**
      * Snapshot array of system-class entries.
      */
     public SystemClassInstrumenterConfig[] getSystemClassInstrumenterConfig()
      {
        int size = _systemClassInstrumenterConfigList.size();
        SystemClassInstrumenterConfig[] mArray = new SystemClassInstrumenterConfig[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (SystemClassInstrumenterConfig) _systemClassInstrumenterConfigList.get(index);
        }
        return mArray;
      }
  
     public int getSystemClassInstrumenterConfigCount()
      {
        return _systemClassInstrumenterConfigList.size();
      }
  
     /**
      * Reflects whatever setXmlns last stored, including null.
      */
     public String getXmlns()
      {
        return _xmlns;
      }
  
     /**
      * Turns a ValidationException from validate into false; any other exception thrown during
      * validation still propagates to the caller.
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
  
     /**
      * Returns the live list's iterator; removing through it changes the list without any property
      * change event, and changes from other mutators during iteration make it throw
      * ConcurrentModificationException.
      */
     public java.util.Iterator iterateClassInstrumenterConfig()
      {
        return _classInstrumenterConfigList.iterator();
      }
  
     /**
      * Live iterator over config file names; same rules as the other iterators.
      */
     public java.util.Iterator iterateConfigFile()
      {
        return _configFileList.iterator();
      }
  
     public java.util.Iterator iterateConfigListFile()
      {
        return _configListFileList.iterator();
      }
  
     public java.util.Iterator iterateInvocationTypeConfig()
      {
        return _invocationTypeConfigList.iterator();
      }
  
     public java.util.Iterator iteratePlannerConfig()
      {
        return _plannerConfigList.iterator();
      }
  
     public java.util.Iterator iterateSystemClassInstrumenterConfig()
      {
        return _systemClassInstrumenterConfigList.iterator();
      }
  
     /**
      * Castor's static Marshaller writes this object as XML to the writer and reports failures
      * through the declared Castor exceptions.
      */
     public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
      {
        
        org.exolab.castor.xml.Marshaller.marshal(this, out);
      }
  
     /**
      * Same conversion, but delivered as SAX events to the handler instead of text.
      */
     public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
      {
        
        org.exolab.castor.xml.Marshaller.marshal(this, handler);
      }
  
    /**
     * Passes both values to PropertyChangeSupport, which skips the event only when both are
     * non-null and equal; list changes pass null as the old value so they always fire.
     */
    protected void notifyPropertyChangeListeners(String fieldName, Object oldValue, Object newValue) {
        if (propertyChangeSupport == null) {
            return;
        }
        propertyChangeSupport.firePropertyChange(fieldName, oldValue, newValue);
    }
  
     /**
      * Clears in place and keeps the same list object, so enumerations, iterators and earlier
      * event values that refer to it now see it empty.
      */
     public void removeAllClassInstrumenterConfig()
      {
        _classInstrumenterConfigList.clear();
        notifyPropertyChangeListeners("classInstrumenterConfigList", null, _classInstrumenterConfigList);
      }
  
     /**
      * Empties the config file names; the event fires even when the list was already empty.
      */
     public void removeAllConfigFile()
      {
        _configFileList.clear();
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
      }
  
     /**
      * In-place clear, same list object kept.
      */
     public void removeAllConfigListFile()
      {
        _configListFileList.clear();
        notifyPropertyChangeListeners("configListFileList", null, _configListFileList);
      }
  
     /**
      * In-place clear of invocation type entries.
      */
     public void removeAllInvocationTypeConfig()
      {
        _invocationTypeConfigList.clear();
        notifyPropertyChangeListeners("invocationTypeConfigList", null, _invocationTypeConfigList);
      }
  
     /**
      * In-place clear of planner entries.
      */
     public void removeAllPlannerConfig()
      {
        _plannerConfigList.clear();
        notifyPropertyChangeListeners("plannerConfigList", null, _plannerConfigList);
      }
  
     /**
      * In-place clear of system-class entries.
      */
     public void removeAllSystemClassInstrumenterConfig()
      {
        _systemClassInstrumenterConfigList.clear();
        notifyPropertyChangeListeners("systemClassInstrumenterConfigList", null, _systemClassInstrumenterConfigList);
      }
  
     /**
      * Removes only the first element equal to the argument by equals; the event fires even when
      * nothing matched and false is returned.
      */
     public boolean removeClassInstrumenterConfig(ClassInstrumenterConfig vClassInstrumenterConfig)
      {
        boolean removed = _classInstrumenterConfigList.remove(vClassInstrumenterConfig);
        notifyPropertyChangeListeners("classInstrumenterConfigList", null, _classInstrumenterConfigList);
        return removed;
      }
  
     /**
      * ArrayList.remove(int) throws IndexOutOfBoundsException for an index outside 0 through size
      * minus 1, before any event; on success the removed element is cast back and returned.
      */
     public ClassInstrumenterConfig removeClassInstrumenterConfigAt(int index)
      {
        Object obj = _classInstrumenterConfigList.remove(index);
        notifyPropertyChangeListeners("classInstrumenterConfigList", null, _classInstrumenterConfigList);
        return (ClassInstrumenterConfig) obj;
      }
  
     /**
      * String removal matches by equals, so an equal but distinct string still removes the first
      * occurrence.
      */
     public boolean removeConfigFile(String vConfigFile)
      {
        boolean removed = _configFileList.remove(vConfigFile);
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
        return removed;
      }
  
     /**
      * Shifts later names down by one; the removed name is returned.
      */
     public String removeConfigFileAt(int index)
      {
        Object obj = _configFileList.remove(index);
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
        return (String) obj;
      }
  
     /**
      * Notifies whether or not a name was removed; check the return value to know.
      */
     public boolean removeConfigListFile(String vConfigListFile)
      {
        boolean removed = _configListFileList.remove(vConfigListFile);
        notifyPropertyChangeListeners("configListFileList", null, _configListFileList);
        return removed;
      }
  
     /**
      * Same index rules as the other removeAt methods.
      */
     public String removeConfigListFileAt(int index)
      {
        Object obj = _configListFileList.remove(index);
        notifyPropertyChangeListeners("configListFileList", null, _configListFileList);
        return (String) obj;
      }
  
     /**
      * Removes the first equal invocation type entry only.
      */
     public boolean removeInvocationTypeConfig(InvocationTypeConfig vInvocationTypeConfig)
      {
        boolean removed = _invocationTypeConfigList.remove(vInvocationTypeConfig);
        notifyPropertyChangeListeners("invocationTypeConfigList", null, _invocationTypeConfigList);
        return removed;
      }
  
     /**
      * Returns the removed invocation type entry.
      */
     public InvocationTypeConfig removeInvocationTypeConfigAt(int index)
      {
        Object obj = _invocationTypeConfigList.remove(index);
        notifyPropertyChangeListeners("invocationTypeConfigList", null, _invocationTypeConfigList);
        return (InvocationTypeConfig) obj;
      }
  
     /**
      * Removes the first equal planner entry only.
      */
     public boolean removePlannerConfig(PlannerConfig vPlannerConfig)
      {
        boolean removed = _plannerConfigList.remove(vPlannerConfig);
        notifyPropertyChangeListeners("plannerConfigList", null, _plannerConfigList);
        return removed;
      }
  
     /**
      * Returns the removed planner entry; later entries move down one index.
      */
     public PlannerConfig removePlannerConfigAt(int index)
      {
        Object obj = _plannerConfigList.remove(index);
        notifyPropertyChangeListeners("plannerConfigList", null, _plannerConfigList);
        return (PlannerConfig) obj;
      }
  
     /**
      * Returns false only if no listener was ever added; otherwise true even when pcl was not
      * registered, because PropertyChangeSupport ignores unknown listeners.
      */
     public boolean removePropertyChangeListener(java.beans.PropertyChangeListener pcl) {
        if (propertyChangeSupport == null) {
            return false;
        }
        propertyChangeSupport.removePropertyChangeListener(pcl);
        return true;
      }
  
     /**
      * Removes the first equal system-class entry; notifies regardless of the result.
      */
     public boolean removeSystemClassInstrumenterConfig(SystemClassInstrumenterConfig vSystemClassInstrumenterConfig)
      {
        boolean removed = _systemClassInstrumenterConfigList.remove(vSystemClassInstrumenterConfig);
        notifyPropertyChangeListeners("systemClassInstrumenterConfigList", null, _systemClassInstrumenterConfigList);
        return removed;
      }
  
     /**
      * Returns the removed system-class entry.
      */
     public SystemClassInstrumenterConfig removeSystemClassInstrumenterConfigAt(int index)
      {
        Object obj = _systemClassInstrumenterConfigList.remove(index);
        notifyPropertyChangeListeners("systemClassInstrumenterConfigList", null, _systemClassInstrumenterConfigList);
        return (SystemClassInstrumenterConfig) obj;
      }
  
     /**
      * Captures the old reference first so the event carries both values; setting the same
      * non-null object again fires nothing, because PropertyChangeSupport drops equal values.
      */
     public void setAllCallsFromMethod(AllCallsFromMethod allCallsFromMethod)
      {
        Object oldValue = _allCallsFromMethod;
        this._allCallsFromMethod = allCallsFromMethod;
        notifyPropertyChangeListeners("allCallsFromMethod", oldValue, _allCallsFromMethod);
      }
  
     /**
      * Null is accepted and clears the setting, with an event carrying the previous value.
      */
     public void setAllCallsToMethod(AllCallsToMethod allCallsToMethod)
      {
        Object oldValue = _allCallsToMethod;
        this._allCallsToMethod = allCallsToMethod;
        notifyPropertyChangeListeners("allCallsToMethod", oldValue, _allCallsToMethod);
      }
  
     /**
      * Same capture-assign-notify order as the other single-value setters.
      */
     public void setCallsFromMethodToMethod(CallsFromMethodToMethod callsFromMethodToMethod)
      {
        Object oldValue = _callsFromMethodToMethod;
        this._callsFromMethodToMethod = callsFromMethodToMethod;
        notifyPropertyChangeListeners("callsFromMethodToMethod", oldValue, _callsFromMethodToMethod);
      }
  
     /**
      * Replaces rather than inserts; unlike the indexed add, an index equal to the size is
      * rejected, so with 2 entries only 0 or 1 work.
      */
     public void setClassInstrumenterConfig(int index, ClassInstrumenterConfig vClassInstrumenterConfig)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _classInstrumenterConfigList.size())) {
            throw new IndexOutOfBoundsException("setClassInstrumenterConfig: Index value '" + index + "' not in range [0.." + (_classInstrumenterConfigList.size() - 1) + "]");
        }
        
        _classInstrumenterConfigList.set(index, vClassInstrumenterConfig);
        notifyPropertyChangeListeners("classInstrumenterConfigList", null, _classInstrumenterConfigList);
      }
  
     /**
      * Clears first, then copies elements in array order and fires one event at the end rather
      * than one per element; a null array empties the list and then throws NullPointerException on
      * its length, with no event.
      */
     public void setClassInstrumenterConfig(ClassInstrumenterConfig[] vClassInstrumenterConfigArray)
      {
        
        _classInstrumenterConfigList.clear();
        
        for (int i = 0; i < vClassInstrumenterConfigArray.length; i++) {
                _classInstrumenterConfigList.add(vClassInstrumenterConfigArray[i]);
        }
        notifyPropertyChangeListeners("classInstrumenterConfigList", null, _classInstrumenterConfigList);
      }
  
     /**
      * The event's old value is the previous string, so setting an equal string fires nothing.
      */
     public void setClientType(String clientType)
      {
        Object oldValue = _clientType;
        this._clientType = clientType;
        notifyPropertyChangeListeners("clientType", oldValue, _clientType);
      }
  
     /**
      * Overwrites one name in place; range 0 through size minus 1.
      */
     public void setConfigFile(int index, String vConfigFile)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _configFileList.size())) {
            throw new IndexOutOfBoundsException("setConfigFile: Index value '" + index + "' not in range [0.." + (_configFileList.size() - 1) + "]");
        }
        
        _configFileList.set(index, vConfigFile);
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
      }
  
     /**
      * Whole replacement of config file names with a single event.
      */
     public void setConfigFile(String[] vConfigFileArray)
      {
        
        _configFileList.clear();
        
        for (int i = 0; i < vConfigFileArray.length; i++) {
                _configFileList.add(vConfigFileArray[i]);
        }
        notifyPropertyChangeListeners("configFileList", null, _configFileList);
      }
  
     /**
      * Overwrites one list-file name after the range check.
      */
     public void setConfigListFile(int index, String vConfigListFile)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _configListFileList.size())) {
            throw new IndexOutOfBoundsException("setConfigListFile: Index value '" + index + "' not in range [0.." + (_configListFileList.size() - 1) + "]");
        }
        
        _configListFileList.set(index, vConfigListFile);
        notifyPropertyChangeListeners("configListFileList", null, _configListFileList);
      }
  
     /**
      * Whole replacement of list-file names; null array elements are copied as null.
      */
     public void setConfigListFile(String[] vConfigListFileArray)
      {
        
        _configListFileList.clear();
        
        for (int i = 0; i < vConfigListFileArray.length; i++) {
                _configListFileList.add(vConfigListFileArray[i]);
        }
        notifyPropertyChangeListeners("configListFileList", null, _configListFileList);
      }
  
     /**
      * Capture-assign-notify order as in the other single-value setters.
      */
     public void setCustomConfig(CustomConfig customConfig)
      {
        Object oldValue = _customConfig;
        this._customConfig = customConfig;
        notifyPropertyChangeListeners("customConfig", oldValue, _customConfig);
      }
  
     /**
      * Null is accepted and clears the setting.
      */
     public void setDisableConfig(DisableConfig disableConfig)
      {
        Object oldValue = _disableConfig;
        this._disableConfig = disableConfig;
        notifyPropertyChangeListeners("disableConfig", oldValue, _disableConfig);
      }
  
     /**
      * Event carries the previous EJB configuration as old value.
      */
     public void setEjbConfig(EjbConfig ejbConfig)
      {
        Object oldValue = _ejbConfig;
        this._ejbConfig = ejbConfig;
        notifyPropertyChangeListeners("ejbConfig", oldValue, _ejbConfig);
      }
  
     /**
      * Event carries the previous reference as old value.
      */
     public void setExceptionseekerConfig(ExceptionseekerConfig exceptionseekerConfig)
      {
        Object oldValue = _exceptionseekerConfig;
        this._exceptionseekerConfig = exceptionseekerConfig;
        notifyPropertyChangeListeners("exceptionseekerConfig", oldValue, _exceptionseekerConfig);
      }
  
     /**
      * Null is accepted and clears the setting.
      */
     public void setIgnoreConfig(IgnoreConfig ignoreConfig)
      {
        Object oldValue = _ignoreConfig;
        this._ignoreConfig = ignoreConfig;
        notifyPropertyChangeListeners("ignoreConfig", oldValue, _ignoreConfig);
      }
  
     /**
      * Overwrites one invocation type entry; the list length is unchanged.
      */
     public void setInvocationTypeConfig(int index, InvocationTypeConfig vInvocationTypeConfig)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _invocationTypeConfigList.size())) {
            throw new IndexOutOfBoundsException("setInvocationTypeConfig: Index value '" + index + "' not in range [0.." + (_invocationTypeConfigList.size() - 1) + "]");
        }
        
        _invocationTypeConfigList.set(index, vInvocationTypeConfig);
        notifyPropertyChangeListeners("invocationTypeConfigList", null, _invocationTypeConfigList);
      }
  
     /**
      * Whole replacement of invocation type entries, one event at the end.
      */
     public void setInvocationTypeConfig(InvocationTypeConfig[] vInvocationTypeConfigArray)
      {
        
        _invocationTypeConfigList.clear();
        
        for (int i = 0; i < vInvocationTypeConfigArray.length; i++) {
                _invocationTypeConfigList.add(vInvocationTypeConfigArray[i]);
        }
        notifyPropertyChangeListeners("invocationTypeConfigList", null, _invocationTypeConfigList);
      }
  
     /**
      * Event carries the previous JDBC configuration as old value.
      */
     public void setJdbcConfig(JdbcConfig jdbcConfig)
      {
        Object oldValue = _jdbcConfig;
        this._jdbcConfig = jdbcConfig;
        notifyPropertyChangeListeners("jdbcConfig", oldValue, _jdbcConfig);
      }
  
     /**
      * Event carries the previous reference as old value.
      */
     public void setLeakseekerConfig(LeakseekerConfig leakseekerConfig)
      {
        Object oldValue = _leakseekerConfig;
        this._leakseekerConfig = leakseekerConfig;
        notifyPropertyChangeListeners("leakseekerConfig", oldValue, _leakseekerConfig);
      }
  
     /**
      * Event carries the previous logger configuration as old value.
      */
     public void setLoggerConfig(LoggerConfig loggerConfig)
      {
        Object oldValue = _loggerConfig;
        this._loggerConfig = loggerConfig;
        notifyPropertyChangeListeners("loggerConfig", oldValue, _loggerConfig);
      }
  
     /**
      * Overwrites one planner entry; the list length is unchanged.
      */
     public void setPlannerConfig(int index, PlannerConfig vPlannerConfig)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _plannerConfigList.size())) {
            throw new IndexOutOfBoundsException("setPlannerConfig: Index value '" + index + "' not in range [0.." + (_plannerConfigList.size() - 1) + "]");
        }
        
        _plannerConfigList.set(index, vPlannerConfig);
        notifyPropertyChangeListeners("plannerConfigList", null, _plannerConfigList);
      }
  
     /**
      * Whole replacement of planner entries; an empty array leaves the list empty and still fires.
      */
     public void setPlannerConfig(PlannerConfig[] vPlannerConfigArray)
      {
        
        _plannerConfigList.clear();
        
        for (int i = 0; i < vPlannerConfigArray.length; i++) {
                _plannerConfigList.add(vPlannerConfigArray[i]);
        }
        notifyPropertyChangeListeners("plannerConfigList", null, _plannerConfigList);
      }
  
     /**
      * Event carries the previous servlet configuration as old value.
      */
     public void setServletConfig(ServletConfig servletConfig)
      {
        Object oldValue = _servletConfig;
        this._servletConfig = servletConfig;
        notifyPropertyChangeListeners("servletConfig", oldValue, _servletConfig);
      }
  
     /**
      * Event carries the previous reference as old value.
      */
     public void setSurveyConfig(SurveyConfig surveyConfig)
      {
        Object oldValue = _surveyConfig;
        this._surveyConfig = surveyConfig;
        notifyPropertyChangeListeners("surveyConfig", oldValue, _surveyConfig);
      }
  
     /**
      * Overwrites one system-class entry after the range check.
      */
     public void setSystemClassInstrumenterConfig(int index, SystemClassInstrumenterConfig vSystemClassInstrumenterConfig)
    throws IndexOutOfBoundsException
      {
        
        if ((index < 0) || (index >= _systemClassInstrumenterConfigList.size())) {
            throw new IndexOutOfBoundsException("setSystemClassInstrumenterConfig: Index value '" + index + "' not in range [0.." + (_systemClassInstrumenterConfigList.size() - 1) + "]");
        }
        
        _systemClassInstrumenterConfigList.set(index, vSystemClassInstrumenterConfig);
        notifyPropertyChangeListeners("systemClassInstrumenterConfigList", null, _systemClassInstrumenterConfigList);
      }
  
     /**
      * Whole replacement of system-class entries with a single event.
      */
     public void setSystemClassInstrumenterConfig(SystemClassInstrumenterConfig[] vSystemClassInstrumenterConfigArray)
      {
        
        _systemClassInstrumenterConfigList.clear();
        
        for (int i = 0; i < vSystemClassInstrumenterConfigArray.length; i++) {
                _systemClassInstrumenterConfigList.add(vSystemClassInstrumenterConfigArray[i]);
        }
        notifyPropertyChangeListeners("systemClassInstrumenterConfigList", null, _systemClassInstrumenterConfigList);
      }
  
     /**
      * Also used by the constructor, where it only assigns because no listener exists yet.
      */
     public void setXmlns(String xmlns)
      {
        Object oldValue = _xmlns;
        this._xmlns = xmlns;
        notifyPropertyChangeListeners("xmlns", oldValue, _xmlns);
      }
  
     /**
      * Static entry point: Castor's Unmarshaller builds a new instance of this class from the XML
      * read from reader, and the result is cast back to this type.
      */
     public static InstrumenterConfig unmarshal(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException
      {
        return (InstrumenterConfig) org.exolab.castor.xml.Unmarshaller.unmarshal(com.sydalia.javaperf.instrument.conf.InstrumenterConfig.class, reader);
      }
  
     /**
      * Creates a new Castor Validator on each call; it throws ValidationException when the object
      * fails its checks and returns normally otherwise.
      */
     public void validate()
    throws org.exolab.castor.xml.ValidationException
      {
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
      }
  
}
