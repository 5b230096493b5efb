/*
 * Reads deployment information for an installation marked by config/ejb.properties. isMyHomeDir
 * records the inherited static home_dir, and getAllEJBComponents lists candidate archives and
 * folders in its deploy folder. getJNDINames reads META-INF/sun-j2ee-ri.xml from a single ear,
 * exploded or zipped, through the sun-j2ee-ri.xsl transform.
 */
package mic.detector.vendor.sun;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

import mic.detector.ejb.IEJBServiceProvider;
import mic.detector.utils.ArchiveUtils;
import mic.detector.utils.XMLParser;
import mic.detector.vendor.VendorSupport;

public class J2EESupport extends VendorSupport implements IEJBServiceProvider {

	public J2EESupport() {
		super();
	}
	
	
	/* (non-Javadoc)
	 * @see mic.detector.ejb.IEJBServiceProvider#getJNDINames(java.lang.String)
	 */
	public Properties getJNDINames(String jarPath) {
		// only ear files are handled
		if (!jarPath.endsWith(".ear")) {
			// Any path not ending in ".ear" gives null, the reverse of the getJNDINames in
			// OC4JSupport and WebLogicSupport, which return null for ears.
			return null;
		}
		
		Properties properties = null;
		try {
			
			File file = new File(jarPath);
			if (!file.exists()){
				return null;
			}
			
			InputStream in = null;
			if (file.isDirectory()){ 
				// directories will start with META-INF and not with jars.
				String fileName = jarPath + File.separator + "META-INF" + File.separator + "sun-j2ee-ri.xml";
				in =new FileInputStream(new File(fileName));
			}else {
				in = ArchiveUtils.getInputStream(jarPath, "META-INF/sun-j2ee-ri.xml");
			}
						
			String xsltPath = "sun-j2ee-ri.xsl"; 
			properties = XMLParser.parse(in,xsltPath);
		} 
		catch (Exception e) {
			// Errors are printed and null is returned, because properties is assigned only when a
			// parse completes.
			e.printStackTrace();
		}
		return properties;
	}
	
	
	public static boolean isMyHomeDir(String homeDir){
		// checks if the given dir is the home directory of the Sun J2EE RI
		
		try{
		
			File defaultRootFolder = new File(homeDir + File.separator + "config" + File.separator + "ejb.properties");
			if (!defaultRootFolder.exists())
				return false;
			
			
			// home_dir is set only after the marker file has been found; otherwise it keeps its
			// earlier value.
			home_dir = homeDir;
			
		}catch (Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public Vector getAllEJBComponents(){
		Vector jars = new Vector();
		String deploymentsPath = home_dir + File.separator + "deploy";
		File deploymentFolder = new File(deploymentsPath);
		// A missing deploy folder gives an empty vector, not null.
		if (!deploymentFolder.exists())
			return jars;
		
		FileFilter filter = new FileFilter(){
			public boolean accept(File f){
				// Accepts every subdirectory plus files ending in .jar or .ear; for example
				// "a.jar", "b.ear" and a folder "c" pass, but "d.war" does not.
				return ((f.isDirectory()) || 
						f.getName().endsWith(".jar"))   ||
						f.getName().endsWith(".ear")  ;
			}
		};
		
		File[] files = deploymentFolder.listFiles(filter);
		
		for (int i =0; i<files.length; i++){
			jars.add(files[i].getAbsolutePath());
		}
		return jars;	
	}
	

}
