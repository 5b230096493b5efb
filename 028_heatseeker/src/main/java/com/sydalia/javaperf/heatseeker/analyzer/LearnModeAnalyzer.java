/*
 * Sorts the methods of a collection of class models into four static lists and writes them to a
 * log file. analyze opens the log and calls init_data_structures, which builds caller and root
 * data through LearnModeAnalyzerUtilities.init and then walks each method's instrumentation set.
 * Each method is filed as having no set, as matched by isOutOfTheBox, or as custom; custom methods
 * are split into root and non-root by the root map, and each split is sorted by descending
 * execution time. analyze then writes all four lists, sets them to null and closes the log.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;
import com.sydalia.javaperf.runtime.Instrumentation;
import com.sydalia.javaperf.runtime.InstrumentationType;
import com.sydalia.javaperf.runtime.instrumentation.Callee;
import com.sydalia.javaperf.runtime.instrumentation.ConditionalCaller;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

public class LearnModeAnalyzer {
	/**
	 * The ternary resolves the class through loadClass and caches it in analyzerClass; at this
	 * point analyzerClass is still null, so the load always happens here, and the field keeps the
	 * result because its declaration has no initializer.
	 */
	private static final com.sydalia.javaperf.trace.Trace trace = com.sydalia.javaperf.trace.Trace.getInstance((LearnModeAnalyzer.analyzerClass == null ? LearnModeAnalyzer.analyzerClass = loadClass("com.sydalia.javaperf.heatseeker.analyzer.LearnModeAnalyzer") : LearnModeAnalyzer.analyzerClass));
	
	/**
	 * Opened only by analyze; every write in init_data_structures and isOutOfTheBox needs it to be
	 * open first.
	 */
	private static FileWriter learn_mode_log;
    /**
     * These lists are replaced by init_data_structures and set to null at the end of an analyze
     * run that throws nothing, so the getters return null after such a run.
     */
    private static ArrayList all_custom_methods_list = new ArrayList();
    private static ArrayList root_custom_methods_list = new ArrayList();
    private static ArrayList non_root_custom_methods_list = new ArrayList();
    public static ArrayList emptyInstrumentationSetList = new ArrayList();
    public static ArrayList oobList = new ArrayList();
	static Class analyzerClass;
	
	public static ArrayList get_all_custom_methods_list() {
		return all_custom_methods_list;
	}
	
	public static ArrayList get_root_custom_methods_list() {
		return root_custom_methods_list;
	}
	
	public static ArrayList get_non_root_custom_methods_list() {
	    return non_root_custom_methods_list;
	}
	
	public static FileWriter get_learn_mode_log() {
	    return learn_mode_log;
	}
	
    /**
     * Expects learn_mode_log to be open, as analyze arranges, and must call
     * LearnModeAnalyzerUtilities.init before the loop because the root test reads the map that
     * init builds. Fresh lists are made on each call so earlier results don't carry over.
     */
    public static void init_data_structures(java.util.Collection classModels) throws java.lang.Exception {
        LearnModeAnalyzerUtilities.init(classModels);
        
        all_custom_methods_list = new ArrayList();
    	root_custom_methods_list = new ArrayList();
    	non_root_custom_methods_list = new ArrayList();
    	emptyInstrumentationSetList = new ArrayList();
    	oobList = new ArrayList();
    	
    	trace.log(com.sydalia.javaperf.trace.TraceLevel.INFO, "custom_methods_map start");
    	learn_mode_log.write( "custom_methods_map start\n" );
    	
    	try {
		      	
			for (Iterator classModelIterator = classModels.iterator(); classModelIterator.hasNext();)
		     {
			 	ClassModel classModel = (ClassModel) classModelIterator.next();
			 	for (Iterator methodModelIterator = classModel.getMethodModels().iterator(); methodModelIterator.hasNext();)
			    	{
						MethodModel methodModel = (MethodModel) methodModelIterator.next();
	                                        Set instrumentationList = methodModel.getInstrumentationSet();
						// Only a null set lands here; an empty but non-null set puts the method in
						// no list at all.
						if(instrumentationList == null)
	                        		{
							    emptyInstrumentationSetList.add(methodModel);
	                        		}
						else for (Iterator iter = instrumentationList.iterator(); iter.hasNext();)
						{
						    
						    Instrumentation i = (Instrumentation) iter.next();
	       
						    
						    // The check runs per instrumentation, so one method can enter oobList
						    // once per matching entry and the custom lists once per other entry.
						    if(isOutOfTheBox(methodModel, i))
						    {
							oobList.add(methodModel);
						    	continue;
						    }

						   
						    all_custom_methods_list.add(methodModel);

						    // A method counts as a root when its key has an entry in the root map,
						    // meaning no recorded caller and some nonzero activity.
						    boolean isRootMethod =  LearnModeAnalyzerUtilities.getRootMethods().get(methodModel.key()) != null;
						    
						    if(isRootMethod)    
						    	{
							        root_custom_methods_list.add(methodModel);
						    	} else non_root_custom_methods_list.add(methodModel);
						    
						}
					}
								       
			    learn_mode_log.flush();
		    }
			
			// Both lists are ordered by descending execution time
			Collections.sort(root_custom_methods_list, new Comparator() {
		          public int compare(Object lhs, Object rhs)
		          {
				MethodModel lhsModel = (MethodModel) lhs;
				MethodModel rhsModel = (MethodModel) rhs;
				// For times 5.0 and 3.0 the diff is 2.0 and compare returns -1, so the 5.0 method
				// sorts first; equal times return 0 and keep their input order because
				// Collections.sort is stable.
				double diff = lhsModel.getExecutionTime() - rhsModel.getExecutionTime();
				if(diff > 0.0)
		      		return -1;
		      	if(diff < 0.0)
		      		return 1;
		      	return 0;
		          }
		      });
			
			
			Collections.sort(non_root_custom_methods_list, new Comparator() {
		          public int compare(Object lhs, Object rhs)
		          {
				MethodModel lhsModel = (MethodModel) lhs;
				MethodModel rhsModel = (MethodModel) rhs;
				double diff = lhsModel.getExecutionTime() - rhsModel.getExecutionTime();
				if(diff > 0.0)
		      		return -1;
		      	if(diff < 0.0)
		      		return 1;
		      	return 0;
		          }
		      });
			
		} catch (Throwable tr) {
			// Any failure, including unchecked ones from the model getters, is only traced; the
			// lists keep what was added so far, and the end marker below is still written.
			trace.log(com.sydalia.javaperf.trace.TraceLevel.ERROR, ("GOT exception:"+tr));	
		}
			
		trace.log(com.sydalia.javaperf.trace.TraceLevel.INFO, "init_data_structures end");
		learn_mode_log.write( "init_data_structures end\n" );
    }
    

	/**
	 * Returns true for a CALLEE whose invocation type is one of the fixed names, compared
	 * case-sensitively with equals, or for a CONDITIONAL_CALLER whose logger descriptor reports
	 * JDBC; a null instrumentation type or a null invocation type gives false.
	 */
	public static boolean isOutOfTheBox(MethodModel methodModel, Instrumentation i) 
		{
			  if(i.getInstrumentationType() == null) 
		    		return false;

	
		    if (i.getInstrumentationType() == InstrumentationType.CALLEE) 
		    {
		    	Callee instr_src = (Callee)i;
		    	
		    	if(instr_src.getInvocationType() == null)
		    		return false;
		    	
			    if((instr_src.getInvocationType().equals("HTTP")) 
			    	|| (instr_src.getInvocationType().equals("EJB")) 
			    	|| (instr_src.getInvocationType().equals("JDBC")) 
			    	|| (instr_src.getInvocationType().equals("Struts")) 
			    	|| (instr_src.getInvocationType().equals("Portlet")) 
			    	|| (instr_src.getInvocationType().equals("Lock"))
			    	|| (instr_src.getInvocationType().equals("JNDI"))
			    	|| (instr_src.getInvocationType().equals("JTA")) 
			    	|| (instr_src.getInvocationType().equals("JMX")) 
			    	|| (instr_src.getInvocationType().equals("JMS"))
			    	|| (instr_src.getInvocationType().equals("Mail"))
			    	|| (instr_src.getInvocationType().equals("CORBA"))
			    	|| (instr_src.getInvocationType().equals("IO")) 
			    	|| (instr_src.getInvocationType().equals("Network"))
			    	|| (instr_src.getInvocationType().equals("RMI")) 
			    	|| (instr_src.getInvocationType().equals("XML")) 
			    	|| (instr_src.getInvocationType().equals("Tuxedo"))
			    	|| (instr_src.getInvocationType().equals("SAP RFC"))
			    	|| (instr_src.getInvocationType().equals("PeopleSoft"))
			    	|| (instr_src.getInvocationType().equals("Spring"))
			    	|| (instr_src.getInvocationType().equals("Persistence"))
			    	|| (instr_src.getInvocationType().equals("Web Service"))
			    	|| (instr_src.getInvocationType().equals("JMS")) )
			    		{
			    			
			    		try {
			    	    	// A failing log write is ignored, so it cannot change the result.
			    	    	learn_mode_log.write("OOB methodModel -> "+methodModel.key()+", Type: "+instr_src.getInvocationType()+"\n");
			    		} catch( Exception ex ) {}

			    		return true;
			    		}
		    }
		   
	    if (i.getInstrumentationType() == InstrumentationType.CONDITIONAL_CALLER) 
	    {
	    	ConditionalCaller instr_src = (ConditionalCaller)i;
	    	if(instr_src.getLoggerDescriptor().getInvocationType() == null)
	    		return false;
			    if((instr_src.getLoggerDescriptor().getInvocationType().equals("JDBC")))
			    		return true;
	    }
	    	
		    return false;
		}

    
    
    /**
     * Each call creates or overwrites the log file, so only the latest run's output remains in it.
     */
    public static void analyze(java.util.Collection classModels) throws java.lang.Exception
    {       	
        learn_mode_log = new FileWriter( "C:\\LearnModeLogger.xml" );
    	
    	trace.log(com.sydalia.javaperf.trace.TraceLevel.INFO, "Start learn mode process");
    	learn_mode_log.write( "Start learn mode process\n" );
    	
	    try {

		    init_data_structures(classModels);
		    // The four sections are written in a fixed order (roots, non-roots, null-set methods,
		    // oobList), with one line per method giving its key and execution time, flushed after
		    // each line.
		    ArrayList rootList = LearnModeAnalyzer.get_root_custom_methods_list();
		    learn_mode_log.write( "@@@@@@@@@ LIST 0 (Roots ) @@@@@@@@@@\n" );
		    for (Iterator roots_iterator = rootList.iterator(); roots_iterator.hasNext();) 
		    {
		    	MethodModel methodModel = (MethodModel) roots_iterator.next();
		    	learn_mode_log.write("methodModel -> "+methodModel.key()+", execution time: "+methodModel.getExecutionTime()+"\n");
		    	learn_mode_log.flush();
		    }
		    
		    ArrayList rootList2 = LearnModeAnalyzer.get_non_root_custom_methods_list();
		    learn_mode_log.write( "@@@@@@@@@ LIST 1 (Non Roots ) @@@@@@@@@@\n" );
		    for (Iterator roots_iterator = rootList2.iterator(); roots_iterator.hasNext();) 
		    {
		    	MethodModel methodModel = (MethodModel) roots_iterator.next();
		    	learn_mode_log.write("methodModel -> "+methodModel.key()+", execution time: "+methodModel.getExecutionTime()+"\n");
		    	learn_mode_log.flush();
		    }		    
	    
		    learn_mode_log.write( "@@@@@@@@@ LIST 2 (emptyInstrumentationSetList ) @@@@@@@@@@\n" );
		    for (Iterator roots_iterator = LearnModeAnalyzer.emptyInstrumentationSetList.iterator(); roots_iterator.hasNext();) 
		    {
		    	MethodModel methodModel = (MethodModel) roots_iterator.next();
		    	learn_mode_log.write("methodModel -> "+methodModel.key()+", execution time: "+methodModel.getExecutionTime()+"\n");
		    	learn_mode_log.flush();
		    }		    
		    
		    learn_mode_log.write( "@@@@@@@@@ LIST 3 (oobList ) @@@@@@@@@@\n" );
		    for (Iterator roots_iterator = LearnModeAnalyzer.oobList.iterator(); roots_iterator.hasNext();) 
		    {
		    	MethodModel methodModel = (MethodModel) roots_iterator.next();
		    	learn_mode_log.write("methodModel -> "+methodModel.key()+", execution time: "+methodModel.getExecutionTime()+"\n");
		    	learn_mode_log.flush();
		    }		    

			// Setting the lists to null drops the model references; the getters return null until
			// init_data_structures runs again. This step is skipped when an exception reaches the
			// catch below, which leaves the lists filled.
			all_custom_methods_list = null;
	    	root_custom_methods_list = null;
	    	non_root_custom_methods_list = null;
	    	emptyInstrumentationSetList = null;
	    	oobList = null;
		    
		} catch( Throwable tr ) {
			// The message has no trailing newline, so the end marker follows on the same line.
			learn_mode_log.write("Exception in LearnModeAnalyzer:"+tr );
		}
	    
	    trace.log(com.sydalia.javaperf.trace.TraceLevel.INFO, "End learn mode process");
	    learn_mode_log.write( "End learn mode process\n" );
	    learn_mode_log.close();
    }
    


    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError with the original as its cause, so a
     * failed lookup during static initialization surfaces as an Error rather than a checked
     * exception.
     */
    static Class loadClass(String s) {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
