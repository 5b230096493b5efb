/*
 * Keeps two static lists, each created empty when the class loads and handed out by a getter as
 * the field itself, so callers read and fill the same list.
 */
package com.sydalia.javaperf.heatseeker.analyzer;

import java.util.ArrayList;

public class LearnModePolicies {
	
	private static ArrayList topLevel_HTTP_EJB_List = new ArrayList();
    private static ArrayList instrumentedJDBCMethods = new ArrayList(); 
    
    public static ArrayList getTopLevel_HTTP_EJB_List() {
    	return topLevel_HTTP_EJB_List;
    }

    public static ArrayList getInstrumentedJDBCMethods() {
    	return instrumentedJDBCMethods;
    }
    
}
