/*
 * Servlet whose only real work happens in init, where it creates a JMXMetricsLoader71 and runs its
 * init so the 7.1 metrics plugin is attached when the container starts this servlet. GET requests
 * get a fixed confirmation line and POST requests get an empty reply.
 */
package com.sydalia.javaperf.extensions.sap;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreciseMetricsPluginLoader71 extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public PreciseMetricsPluginLoader71() {
	        super();
	}
	   
	   /**
	    * Writes the same line on every call and closes the writer, which ends the response body.
	    */
	   protected void doGet(HttpServletRequest request, 
	           HttpServletResponse response) throws ServletException, 
	                                         IOException {
	    	PrintWriter out = response.getWriter();
	    	out.println("PreciseMetricsPluginLoader71 was initialized successfully");
	    	out.close();
	    }
	   
	  protected void doPost(HttpServletRequest request, 
	HttpServletResponse response) throws ServletException, 
	                              IOException {
	  }

	   /**
	    * super.init must run first so the inherited config accessors work. Any Throwable from the
	    * loader is caught, so the servlet still starts. Here the message goes to standard error
	    * before the stack trace.
	    */
	   public void init(ServletConfig cfg) throws ServletException {
	   	super.init(cfg);
	   	try {
	    		JMXMetricsLoader71 loader71 = new JMXMetricsLoader71();
	    		loader71.init();
	    	}catch (Throwable t){ 
	    	        System.err.println("PreciseMetricsPluginLoader71 failed to initialize " + t.getMessage());
	    	        t.printStackTrace();
	    	    } 
	    }
}
