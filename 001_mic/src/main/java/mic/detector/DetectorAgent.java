/*
 * Serves EJB information over HTTP. The constructor builds a non-monitor DetectionManager, takes
 * its "EJB" informer, and starts a MiniWebServer that calls back into retrieveResponseData. Each
 * request's id selects the bean list, one bean's jar bytes, or one bean's descriptor properties.
 * Text replies are CRLF-terminated lines ending in a blank line. The vendor string is captured
 * only by the bean-list request and reused by the later formatters.
 */
package mic.detector;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import mic.detector.ejb.IEJBInformer;
import mic.detector.utils.DetectClassLoader;
import mic.webserver.http.HttpServer;
import mic.webserver.http.MiniWebServer;
import mic.webserver.http.NetDataHandler;

public class DetectorAgent implements NetDataHandler
{
	private HttpServer webServer;
	private IEJBInformer beanDetector;
	/**
	 * Stays null until an id 0 request runs, so descriptor requests made before that never add
	 * application-name.
	 */
	private String vendor = null;

	public DetectorAgent(int port, String rootDir, String search_list, DetectClassLoader detect_cloader) throws IOException {
		DetectionManager detector = new DetectionManager(false, search_list, detect_cloader);
		// Null if the "EJB" handler was not activated or could not be instantiated.
		beanDetector = (IEJBInformer) detector.getInformer("EJB");
		webServer = new MiniWebServer(port, rootDir, this);
	}

  // gets the data and returns it to server for posting back to client's request
	public byte[] retrieveResponseData(Properties serviceURI) throws Throwable {
		if (serviceURI == null) {
			throw new NullPointerException("No query list provided by the request URI -  Make sure client uses correct URI");
		}

    String         beanName       = null;
		// A missing or non-numeric id throws NumberFormatException back to the server.
		int            id             = Integer.parseInt(serviceURI.getProperty("id"));
		byte[]         data           = null;

    // The bean-list request takes no name; other ids read it even if absent, leaving beanName
    // null.
    if (id!=0) {
    beanName = serviceURI.getProperty("name");
		}

		switch (id)
		{
    //case0: Returns a list of all bean names
		case 0:{
             vendor = beanDetector.getVendorInfo();
				     data = readBeanList(beanDetector.getAllBeanNames());
				     break;
		}
		//case1: Just return a corresponding bean jar
		case 1:{
				     data = readBeanJar(beanDetector.getBeanPath(beanName));
				     break;
		}
		//case2: Returns bean's attributes
		case 2:{
				     data = readBeanDescriptors(beanDetector.getBeanProperties(beanName));
				     break;
		}
		default:
			// Unknown ids return null data rather than throwing.
			System.out.println("Non-valid request id");
		}
    return data;
	}

	public byte[] postRequestData(Properties serviceURI, byte[] postData) throws Throwable{

   return new byte[0];
  }

//Support methods
//*****************************************************************************
	public byte[] readBeanJar(String jarPath) throws IOException,FileNotFoundException,RuntimeException {
  		File file = new File(jarPath);
  		// File.length is 0 for a missing file too, so both cases raise the IOException below. The
  		// cast assumes the file is under 2 GB.
  		int len   = (int)file.length();

			if (len == 0) {
				throw new IOException("File length is zero: "+jarPath);
			}

			InputStream is = new FileInputStream(file);
			DataInputStream dis = new DataInputStream(is);
			byte[] buffer   = new byte[len];

			try {
				// readFully fills the whole buffer, or throws EOFException if the file shrank
				// after its length was read.
				dis.readFully(buffer);
			} finally {
				dis.close();
			}
 return buffer;

	}
  //Reads the bean names, returns byte array
	public byte[] readBeanList(String[] list) throws RuntimeException {
		String s = "";

		if (list == null) {
				throw new NullPointerException ("Null bean list has been returned by detector");
		}

		// prepend vendor info to the list of beans when it is known
		if (vendor != null && vendor.length() > 0) {
				// Example: vendor "X" with beans a and b gives "X\r\na\r\nb\r\n\r\n".
				s += vendor + "\r\n";
		}

		for ( int i = 0; i < list.length; i++ ) {
			 s += list[i]+"\r\n";
		}
		s += "\r\n";

 return s.getBytes() ;
	}

  //Reads the deployment descriptor properties
	public byte[] readBeanDescriptors(Properties props) throws RuntimeException{

	 if (props == null) {
			throw new NullPointerException ("Null descriptor set has been returned by detector");
	 }

   String s = "";
	 // Absent properties appear as the text "null", for example "home=null".
	 s += "ejb-class="+props.getProperty("ejb-class")+"\r\n";
	 s += "home="+props.getProperty("home")+"\r\n";
	 s += "remote="+props.getProperty("remote")+"\r\n";
   s += "jndi-name="+props.getProperty("jndi-name")+"\r\n";
   s += "type="+props.getProperty("type")+"\r\n";

	 // application-name is added only when the last bean-list request reported exactly this vendor
	 // string.
	 if (vendor != null && vendor.equals("Oracle OC4J Application Server"))
   s += "application-name="+props.getProperty("application-name")+"\r\n";

   s += "\r\n";
 return s.getBytes();
	}

}
