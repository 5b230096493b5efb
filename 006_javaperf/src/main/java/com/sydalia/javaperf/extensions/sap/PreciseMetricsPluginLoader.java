/*
 * Servlet whose only real work happens in init, where it creates a JMXMetricsLoader64 and runs its
 * init so the metrics plugin is attached when the container starts this servlet. GET requests get
 * a fixed confirmation line and POST requests get an empty reply.
 */
package com.sydalia.javaperf.extensions.sap;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PreciseMetricsPluginLoader extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public PreciseMetricsPluginLoader() {
	        super();
	}
	   
	   /**
	    * Writes the same line on every call and closes the writer, which ends the response body.
	    */
	   protected void doGet(HttpServletRequest request, 
	           HttpServletResponse response) throws ServletException, 
	                                         IOException {
	    	PrintWriter out = response.getWriter();
	    	out.println("PreciseMetricsPluginLoader was initialized successfully");
	    	out.close();
	    }
	   
	  protected void doPost(HttpServletRequest request, 
	HttpServletResponse response) throws ServletException, 
	                              IOException {
	  }

	   /**
	    * super.init must run first so the inherited getServletConfig and log methods see this
	    * config. Any Throwable from the loader, Errors included, is printed and swallowed, so the
	    * container still puts the servlet in service.
	    */
	   public void init(ServletConfig cfg) throws ServletException {
	   	super.init(cfg);
	   	try {
	    		JMXMetricsLoader64 loader64 = new JMXMetricsLoader64();
	    		loader64.init();
	    	}catch (Throwable t){ 
	    	        t.printStackTrace();
	    	        System.err.println("PreciseMetricsPluginLoader failed to initialize " + t.getMessage());
	    	    } 
	    }
}
