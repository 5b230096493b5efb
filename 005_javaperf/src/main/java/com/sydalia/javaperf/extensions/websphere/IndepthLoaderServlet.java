package com.sydalia.javaperf.extensions.websphere;

import com.sydalia.javaperf.log.CommandServerLoader;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/** 
 * Servlet that reads the configuration directory and the verbose flag from
 * its init parameters. This class will initialize the configuration
 * manager and the command server. 
 */
public class IndepthLoaderServlet extends HttpServlet {
	
	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// A missing init parameter gives a null directory. The verbose flag is true only for the
		// exact string "true".
		String configurationDirectory = config.getInitParameter("indepth.j2ee.server");
		boolean verbose = "true".equals(config.getInitParameter("indepth.j2ee.verbose"));
	    try {
	    	ConfigManager.initializeConfiguration(configurationDirectory, verbose);
	        CommandServerLoader.initializeCommandServer();
	    } catch (IOException ioe) {
	    	log("\nError initializing Precise/Indepth:\n(" + ioe.getMessage() + ")\n");
	    	// Failing init stops the servlet from entering service. The command server is not
	    	// started when the configuration fails to load.
	    	throw new ServletException(ioe.getMessage());
	    }
	}

}
