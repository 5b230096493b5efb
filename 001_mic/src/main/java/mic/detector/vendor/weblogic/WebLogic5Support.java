/*
 * Serves an installation whose root holds a weblogic.properties file. isMyHomeDir records that
 * root in the inherited static home_dir, and the three methods here return null until it is set.
 * getAllEJBComponents splits the weblogic.ejb.deploy property into archive paths, and
 * getServletPath reads the servlet classpath property. getAllServlets joins the servlets
 * registered directly in the properties with those WarFileReader finds in registered web
 * applications. JNDI lookups come from the inherited getJNDINames.
 */
package mic.detector.vendor.weblogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.servlet.IServletServiceProvider;
import mic.detector.servlet.ObjServlet;
import mic.detector.servlet.WarFileReader;
import mic.detector.utils.DetectUtils;

public class WebLogic5Support extends WebLogicSupport implements IEJBServiceProvider , IServletServiceProvider {

	public WebLogic5Support() {
		super();
	}

	

	
	
	public static boolean isMyHomeDir(String installationDir){
		/* returns true if the given directory is an installation directory of Weblogic 5
		 */
		
		if (DetectUtils.isPathExistInDir(installationDir,"weblogic.properties")) {
			// home_dir changes only on a match; a directory without weblogic.properties leaves it
			// as it was.
			home_dir = installationDir;
			return true;
		}
		else
			return false;
	}

	
	/**
	 * Goes over weblogic.properties, and returns a vector that contains all entries
	 * of the property weblogic.ejb.deploy
	 */
	public Vector getAllEJBComponents(){
		if (home_dir==null)
			return null;
		
		Vector jarFiles = new Vector();
		
		String weblogicProps = home_dir + File.separator + "weblogic.properties";
		File file = new File (weblogicProps);
		try{
			Properties props = new Properties();
			props.load(new FileInputStream(file));
			String deployedComponents = props.getProperty("weblogic.ejb.deploy");
			
			if (deployedComponents != null){
				// Both comma and space are delimiters, so "a.jar, b.jar,c.jar" gives three entries
				// and no empty ones.
				StringTokenizer tok = new StringTokenizer(deployedComponents, ", ");
				String currToken;
				int i =0;
				while (tok.hasMoreTokens()){
					currToken = tok.nextToken();
					jarFiles.addElement(currToken);
					i++;
				}
			} else 
				System.out.println("Didn't find any deployed EJBs. " +
						"(weblogic.ejb.deploy property in weblogic.properties file - does not exist).");
			
			
		} catch (IOException ioe){
			// If weblogic.properties cannot be read, the myserver folder under home_dir becomes
			// the single search entry.
			System.out.println("WebLogic5Support.getAllEJBComponents: cannot parse weblogic.properties. adding " + 
					home_dir + "myserver" + " to search dir.");
			ioe.printStackTrace();
			
			// try the myserver folder as backup plan
			jarFiles.add(home_dir + File.separator + "myserver");
		}
		return jarFiles;
	}




	public String getServletPath(){
		  if (home_dir==null)
			return null;

		String weblogicProps = home_dir + File.separator + "weblogic.properties";
		File file = new File(weblogicProps);
		try {
		 	Properties props = new Properties();	
		 	props.load(new FileInputStream(file));
		 	String classpath = props.getProperty("weblogic.httpd.servlet.classpath");
		 	// A missing property makes new File(null) throw, and the empty catch turns that into
		 	// "". Callers therefore get null when no home is known and "" when the file or the
		 	// property is missing.
		 	return (new File(classpath)).getPath();
		
		}
		catch(Exception e) { }
			return "";
	}



	public Vector getAllServlets(){
		if (home_dir==null)
			return null;
			
		// Every ObjServlet below receives this same path, so it is computed once before the loop.
		String servletpath = getServletPath();
			
		Vector classFiles = new Vector();
		String weblogicProps = home_dir + File.separator + "weblogic.properties";
		File file = new File (weblogicProps);
		try{
			String servlet_registration = "weblogic.httpd.register";
			String war_registration ="weblogic.httpd.webApp";
			String servletName;
			Hashtable wars= new Hashtable();
			Properties props = new Properties();
			props.load(new FileInputStream(file));
			int index;
			Enumeration propNames = props.propertyNames();
			while (propNames.hasMoreElements()){
				servletName  = (String)propNames.nextElement();
				// Matching is by substring: any property name containing
				// "weblogic.httpd.register", such as "weblogic.httpd.register.snoop", becomes an
				// ObjServlet built from the name and its value. Names containing
				// "weblogic.httpd.webApp" are collected as web applications instead.
				index = servletName.indexOf(servlet_registration);
				if (index>-1){	
					classFiles.add(new ObjServlet(servletName,props.getProperty(servletName),servletpath));
				}
				else{
					index = servletName.indexOf(war_registration);
					if (index>-1){	
						wars.put(servletName, props.getProperty(servletName));
					}	
				}
			}
			
			String warPath;
			int count = 0;
			Enumeration warNames = wars.keys();
			while (warNames.hasMoreElements()){
				// The value of each webApp property is used as a war path; a null result from
				// WarFileReader adds nothing.
				warPath = (String)wars.get((String)warNames.nextElement());
				Vector warServlets = WarFileReader.GetServletFromWar(warPath);
				if (warServlets != null)
					classFiles.addAll(warServlets);
				 count++;
			}
			
			
		} catch (IOException ioe){
			System.out.println("WebLogic5Support.getAllServlets: cannot parse weblogic.properties. adding " + 
					home_dir + "myserver" + " to search dir.");
			ioe.printStackTrace();
			// Unlike getAllEJBComponents, a read failure here gives null rather than a fallback
			// entry.
			return null;
		}
		
		return classFiles;
	}



}
