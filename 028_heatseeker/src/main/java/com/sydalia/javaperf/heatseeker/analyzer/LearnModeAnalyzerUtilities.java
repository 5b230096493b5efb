/*
 * Builds two lookup maps from the class models. The first, a called-from map, links each invoked
 * method key to the invocation models that target it. The second, a root map, holds the active
 * methods that no invocation targets. init must build the called-from map first, because
 * find_root_contexts_methods_not_calledfrom_anywhere reads it from the static field, and
 * LearnModeAnalyzer then reads the root map through getRootMethods.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

import com.sydalia.javaperf.heatseeker.model.ClassModel;
import com.sydalia.javaperf.heatseeker.model.MethodInvocationModel;
import com.sydalia.javaperf.heatseeker.model.MethodModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class LearnModeAnalyzerUtilities {

    private static HashMap allMethod_called_from_map = null;
    private static HashMap rootMethods = null;

    public LearnModeAnalyzerUtilities()
    {
    }
    
    public static void init(java.util.Collection classModels) throws java.io.IOException {
    	allMethod_called_from_map = make_called_from_map(classModels);
    	rootMethods = find_root_contexts_methods_not_calledfrom_anywhere(classModels);
    }
    
    
    /**
     * Returns null until init has run.
     */
    public static HashMap getRootMethods() throws java.io.IOException {
    	return rootMethods;
    }
    
    
    public static HashMap find_root_contexts_methods_not_calledfrom_anywhere(java.util.Collection classModels) throws java.io.IOException
    {
        HashMap root_contextsMethodMap = new HashMap();
		for (Iterator classModelIterator = classModels.iterator(); classModelIterator.hasNext();)
	     {
		 	ClassModel classModel = (ClassModel) classModelIterator.next();
		 	for (Iterator methodModelIterator = classModel.getMethodModels().iterator(); methodModelIterator.hasNext();)
		    	{
					MethodModel methodModel = (MethodModel) methodModelIterator.next();
					// A method with zero invocations, zero execution time and zero work time is
					// never a root, even when nothing calls it.
					if((methodModel.getInvocationCount()==0) && (methodModel.getExecutionTime()==0) && (methodModel.getWorkTime()==0))
						continue;
					// Example: if A invokes B with a nonzero count, B has a map entry and is not a
					// root, while an active A with no entry is a root.
					boolean not_called_from_anywhere = (allMethod_called_from_map.get(methodModel.key())==null);
					// Both branches store the method under its key, so any active method that
					// nothing calls becomes a root whatever its work time.
					if(not_called_from_anywhere && methodModel.getWorkTime()<0)
		    			{
					    	root_contextsMethodMap.put(methodModel.key(),methodModel);
		    		}
		    		else if(not_called_from_anywhere)
		    		{
					    root_contextsMethodMap.put(methodModel.key(), methodModel);
		    		}
		    }

		}
    	return root_contextsMethodMap;
    }
	
    /**
     * Keys are invocation keys; each value lists every MethodInvocationModel, across all methods,
     * that targets that key, with duplicates kept.
     */
    public static HashMap make_called_from_map(java.util.Collection classModels) throws java.io.IOException
    {
	    HashMap map = new HashMap();
		for (Iterator classModelIterator = classModels.iterator(); classModelIterator.hasNext();)
	     {
		 	ClassModel classModel = (ClassModel) classModelIterator.next();
		 	for (Iterator methodModelIterator = classModel.getMethodModels().iterator(); methodModelIterator.hasNext();)
		    	{
					MethodModel methodModel = (MethodModel) methodModelIterator.next();
			
					for(Iterator iterator1 = methodModel.getMethodInvocationModels().iterator(); iterator1.hasNext();)
			    	{
			    		MethodInvocationModel invocationModel = (MethodInvocationModel)iterator1.next();
					// A self-invocation is not recorded for the method itself, so recursion alone
					// does not mark it as called; the indirect callees of that call still are.
					boolean selfCall = ((String)methodModel.key()).equals((String)invocationModel.key());
			    		// A zero-count invocation is skipped before its indirect callees are read,
			    		// so those callees are not recorded through it either.
			    		if(invocationModel.getInvocationCount() == 0)
			    			continue;
						ArrayList invocationlist = null;
			    		invocationlist = (ArrayList)map.get(invocationModel.key());
			    		if(invocationlist == null && !selfCall)
			    		{
							invocationlist = new ArrayList();
			    			invocationlist.add(invocationModel);
			    			map.put(invocationModel.key(),invocationlist);
			    		} else if(!selfCall)
						{
			    			invocationlist.add(invocationModel);
						}
		
						// Indirect callees are recorded even for self-calls and even when their
						// own invocation count is zero.
						if(invocationModel.isIndirectCaller())
						{
			    			Collection indirectcalls = invocationModel.getIndirectCalleeModels();
							Iterator icall = indirectcalls.iterator();
							while(icall.hasNext())
							{
				    			MethodInvocationModel call = (MethodInvocationModel)icall.next();
				    			invocationlist = (ArrayList)map.get(call.key());
				    			if(invocationlist == null)
				    			{
					    			invocationlist = new ArrayList();
					    			invocationlist.add(call);
					    			map.put(call.key(),invocationlist);
					    		} else
				    			{
					    			invocationlist.add(call);
				    			}
							}
						}
					}

			}
	    }
	
		
		return map;
    }
    
}
