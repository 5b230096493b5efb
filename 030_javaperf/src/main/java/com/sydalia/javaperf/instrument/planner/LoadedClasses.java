package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.instrument.InstrumenterContext;
import com.sydalia.javaperf.runtime.CalleeConditionalType;
import com.sydalia.javaperf.runtime.ClassInstanceHandle;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationSet;
import com.sydalia.javaperf.runtime.InstrumentedClassInstanceHandle;
import com.sydalia.javaperf.runtime.instrumentation.Custom;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.ConfigManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the per-thread lists of loaded classes and their methods and hands them over to the
 * {@link LatestLoadedClassesList}.
 */

public class LoadedClasses
{
    Trace trace = Trace.getInstance(LoadedClasses.class);
    /**
     * Static, so readConfig on any instance switches the flag for all instances, while
     * latestClassesListinstance is set only on the instance that read it.
     */
    private static boolean createClassesList = true;
    private LatestLoadedClassesList latestClassesListinstance = null;
    private ThreadLocalList threadLocalClassesList = new ThreadLocalList();

    /**
     * Gets feature flag state.
     *
     * @return state of the feature flag
     */
    public boolean classesListEnabled () {
        return createClassesList;
    };

    /**
     * Reads the system property and activates the list.
     */
    public void readConfig ()
    {
        // Defaults to disabled in JR or SSL mode; the system property overrides either default.
        String defaultValue = (ConfigManager.isJRMode() || ConfigManager.isSslMode()) ? "false" : "true";
        String systemPropertyCreateClassesList = System.getProperty("indepth.j2ee.createLoadedClassesList", defaultValue);
        // Any value other than exactly "true" disables the list.
        if(systemPropertyCreateClassesList.equals("true")){
            createClassesList = true;
            // Must be set before addToLatest or logIgnore run with the flag on, or they
            // dereference null.
            latestClassesListinstance = LatestLoadedClassesList.getInstance();
        }
        else
        {
            createClassesList = false;
        }
    }

    // Updates:

    /**
     * Updates a class method plan status (i.e. handler callsite will be logged on impact, therefore the class method plan status should be 'INSTRUMENTED').
     * 
     * @param methodPlan the method plan of the method to add the logging line to.
     * @param instrumentationPlan the instrumentation plan instance.
     */
    public void updateInstrumented (ClassInstanceHandle classInstanceHandle, MethodPlan methodPlan, MethodInstrumentationPlan instrumentationPlan)
    {
        String tmp;
        ClassMethodElem cme;
        Iterator ithreadLocalClassesList;

        if (this.createClassesList && (instrumentationPlan instanceof CalleeMethodInstrumentationPlan))
        {
            // Entries are keyed by "name|signature", the same form logMethods builds, so lookups
            // here find the entries added for the current class.
            tmp = (methodPlan.getMethodName() + "|" + methodPlan.getSignature());

            ithreadLocalClassesList = threadLocalClassesList.iterator();

            while (ithreadLocalClassesList.hasNext())
            {
                try
                {
                    cme = (ClassMethodElem) ithreadLocalClassesList.next();
                
                    if (cme.getName().equals(tmp))
                    {
                        // A method whose default logging conditional is off keeps its earlier
                        // status instead of being marked instrumented.
                        if ((classInstanceHandle.getInstrumentedClassInstanceHandle() != null) 
                            && (!(classInstanceHandle.getInstrumentedClassInstanceHandle().getDefaultCalleeConditional(methodPlan.method, CalleeConditionalType.LOGGING))))
                        {
                            return; // method will not be logged due to conditional indication, therefore - we will not update the status.
                        }
                    
                        logMethod(methodPlan,instrumentationPlan,cme);
                    
                        return;
                    }
                }
                catch (Exception ex)
                {
                    // A failure on one entry is traced and the search goes on with the next.
                    trace.log(TraceLevel.DEBUG,this,"Exception!!!" + ex);
                }
            }
        }
    }
    
    // Adds method to list
    public void logMethod(MethodPlan methodPlan, MethodInstrumentationPlan instrumentationPlan, ClassMethodElem cme)
    {
        MethodRule mr;
        String rule;
        
        // Status 2 is the value this class sets for methods that are instrumented; logMethods
        // starts each method at 1 and updateIgnored sets 0.
        cme.setStatus((short) 2);
        // Only CalleeMethodInstrumentationPlan reaches here; updateInstrumented checks the type
        // before calling.
        cme.setType(((CalleeMethodInstrumentationPlan)instrumentationPlan).getInvocationType(methodPlan));
        
        mr = ((CalleeMethodInstrumentationPlan)instrumentationPlan).getMethodRule();
        if (mr != null)
        {
            rule = buildMethodRule(mr);
            cme.setRule(rule);
        }
    }

    public String buildMethodRule(MethodRule mr)
    {
    	String rule;
    	
    	// Rule text has the form classPattern[,classAnnotation]:methodPattern[,methodAnnotation].
    	rule = mr.getClassRule().getClassNamePattern().toString();
        
    	if ( mr.getClassRule().getAnnotationClassNamePattern() != null)
    	{
    		rule += "," + mr.getClassRule().getAnnotationClassNamePattern().toString();
    	}
        
        rule += ":" + mr.getMethodNamePattern().toString();
        
        if ( mr.getAnnotationClassNamePattern() != null)
        {
        	rule += "," + mr.getAnnotationClassNamePattern().toString();
        }
        
        return rule;
    }
    
    // Updates the current method in the list as ignored
    public void updateIgnored(MethodPlan methodPlan)
    {
        if(this.createClassesList)
        {
            try
            {
                ClassMethodElem cme;
                Iterator ithreadLocalClassesList = this.threadLocalClassesList.iterator();
                String tmp;
                while(ithreadLocalClassesList.hasNext())
                {
                    cme = (ClassMethodElem)ithreadLocalClassesList.next();
                    // The first entry with a matching name is marked 0 and the search stops, so a
                    // second entry of the same name stays unchanged.
                    tmp = (methodPlan.getMethodName() + "|" + methodPlan.getSignature());
                    if(cme.getName().equals(tmp))
                    {
                        cme.setStatus((short) 0);
                        break;
                    }
                }
            }
            catch(Throwable tr)
            {
                trace.log(TraceLevel.ERROR,this,"unexpected",tr);
            }
        }
    }
    
    // Adds the current creation method list to the latest list:
    public void addToLatest()
    {
        List tmp;
        if(this.createClassesList)
        {
            // Takes this thread's list and gives the thread a fresh one, so each class's entries
            // are handed over once.
            tmp = this.threadLocalClassesList.getListToProcess();
            this.latestClassesListinstance.AddNewNode(tmp);
        }
    }
    
    /**
     *  Logs all the class's methods in one list with name, type and status.
     */
    public void logMethods(InstrumenterContext context,ClassInstanceHandle classInstanceHandle)
    {
        if (this.createClassesList)
        {
            try
            {
                ClassMethodElem cme, cme1;
                Object[] mo;
                String tmpName;
                int i = 0;
                
                if(classInstanceHandle!=null)
                {
                    if(classInstanceHandle.getClassHandle() != null)
                    {
                        mo = classInstanceHandle.getClassHandle().getMethodObjects();
                        // The class entry is added before its methods, so per class the list holds
                        // one class entry followed by that class's method entries.
                        cme = new ClassMethodElem(true, (short) 1, context.getClassName());
                        if(classInstanceHandle.isAbstract())
                        {
                            // Interface is checked after abstract, so an interface that is also
                            // abstract ends with status 9.
                            cme.setStatus((short) 8);
                        }
                        if (classInstanceHandle.isInterface()) {
                            cme.setStatus((short) 9);
                        }
                        threadLocalClassesList.add(cme);
                        if(mo != null)
                        {
                            // method objects come in pairs: name followed by signature
                            for(i = 0; (i <= mo.length - 2); i = i + 2) 
                            {
                                if(mo[i] != null) {
                                    tmpName = mo[i].toString()+"|"+mo[i+1].toString();
                                    cme1 = new ClassMethodElem(false, (short) 1, tmpName);
                                    threadLocalClassesList.add(cme1);
                                }
                            }
                        }
                    }
                }
                else
                {
                    trace.log(TraceLevel.DEBUG,this,"Got null for 'classInstanceHandle' for class:" + context.getClassName() + "will treat that class as ignored...");
                    // A class without a handle is recorded as an ignored class entry with no
                    // methods.
                    cme = new ClassMethodElem(true, (short) 0, context.getClassName());
                    threadLocalClassesList.add(cme);
                }
            }
            catch (Throwable tr)
            {
                trace.log(TraceLevel.ERROR,this,"unexpected error for class:" + context.getClassName(),tr);
            }
        }
    }
    
    /**
     * Searches for direct JDBC call and marks such method
     * @param handle
     * @param index
     * @param instrumentationSet
     */
    public void lookForJDBCCall(InstrumentedClassInstanceHandle handle, int index, InstrumentationSet instrumentationSet)
    {
        // If creating the classes list is disabeled, then return. 
        if(!this.createClassesList)
        {
            return;
        }
        
        Instrumentation currInstr;
        boolean jdbcMethodFound = false;
        
        // Search the instrumentation list for this method
        for(Iterator iinstrumentation = instrumentationSet.iterator();
            iinstrumentation.hasNext() && !jdbcMethodFound; ) 
        {
            currInstr = (Instrumentation)iinstrumentation.next();
            
            // If the method has a direct JDBC call, mark this method as having a direct JDBC call
            if((currInstr instanceof Custom)
                && ((Custom)currInstr).getType().equals("JDBC")) 
            {
                // Insert result to to classes list
                String tmp = (handle.getMethodName(index) + "|" + handle.getSignature(index));
                
                ClassMethodElem cme;
                Iterator ithreadLocalClassesList = this.threadLocalClassesList.iterator();
                while(ithreadLocalClassesList.hasNext())
                {
                    try
                    {
                        cme = (ClassMethodElem)ithreadLocalClassesList.next();
                        
                        if(cme.getName().equals(tmp))
                        {
                            this.trace.log(TraceLevel.DIAGNOSTIC,this,"@@@ !!! Got JDBC method!!:" +
                                handle.getMethodName(index) + " ,classname: " +
                                handle.getClassName());
                            // add a comment to that method that it calls to JDBC directly.
                            cme.setComment("Calls JDBC methods");
                            jdbcMethodFound = true;
                            break;
                        }
                            
                    }
                    catch (Exception ex)
                    {
                        this.trace.log(TraceLevel.DEBUG,this,"Exception!!!" + ex);
                    }
                }
            }
        }
    }
    
    /**
     * Adds the class as ignored and hands the current thread's list over to the latest list.
     */
    public void logIgnore(InstrumenterContext context)
    {
        if(this.createClassesList)
        {
            try
            {
                ClassMethodElem cme = new ClassMethodElem(true, (short) 0, context.getClassName().toString());
                this.threadLocalClassesList.add(cme);
                // Unlike logMethods, this hands the list over at once, so an ignored class needs
                // no later addToLatest.
                List tmp = this.threadLocalClassesList.getListToProcess();
                this.latestClassesListinstance.AddNewNode(tmp);
            }
            catch (Throwable tr)
            {
                trace.log(TraceLevel.ERROR,this,"unexpected",tr);
            }
        }
    }
    
    /**
     * This class will take care of threaded loaded classes list
     */
    private static class ThreadLocalList extends ThreadLocal
    {
        public Object initialValue()
        {
            // Each thread starts with its own empty list, so no locking is needed until the list
            // is handed over.
            return new ArrayList();
        }
        
        public Iterator iterator()
        {
            return ((List)(super.get())).iterator();
        }
        
        public List getListToProcess()
        {
            List listToProcess = (List)super.get();
            super.set(new ArrayList());
            return listToProcess;
        }
        
        public void add(ClassMethodElem classMethodElem)
        {
            ((List)super.get()).add(classMethodElem);
        }
    }
}
