package com.sydalia.infra.communication.relay.install;

import com.sydalia.shared.util.communication.CommunicationConsts;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;

import org.jdom.Document;
import org.jdom.Element;

public class UpdateRemoteConfig
{
	/**
	 * updates the i3fp.xml config file to use the local address and the given port,
	 * or an unused dynamic port when no port is given.
	 */
	public static void main(String args[]) throws Exception
	{
		// Only "-port <port>" or no arguments are accepted. Anything else prints usage and leaves
		// the file untouched. The port text is written as given, without checks.
		if (args.length == 2 && args[0].equalsIgnoreCase("-port")) {
			updateI3FP(args[1]);
		}
		else if (args.length == 0) {
			//get an unused dynamic port
			String port = String.valueOf(getDynamicPort());			
			updateI3FP(port);
		}
		else {
			System.err.println("\nUsage:\njava com.sydalia.shared.relay.install.UpdateRemoteConfig [-port <port>]\n");
		}
	}

	private static void updateI3FP(String port) throws Exception
	{
		Document doc = new XmlBuilder(CommunicationConsts.PATH_CONFIG + File.separator + "i3fp.xml").getDocument();
		Element main = doc.getRootElement();
		main.getChild("address").setText("127.0.0.1");
		main.getChild("port").setText(port);
		// The file is opened for overwrite only after it has been read and parsed.
		FileOutputStream fout = new FileOutputStream(CommunicationConsts.PATH_CONFIG + 
				File.separator + "i3fp.xml");
		// The doctype is removed before the document is written back.
		doc.setDocType(null);
		new XmlPrinter(doc).print(fout);
		fout.close();
		System.out.println("\nConfiguration updated.\n");
	}
	
	private static int getDynamicPort()
	{
	    // Port 0 makes the OS pick a free port. The socket is closed at once, so the port is only
	    // known to be free at that moment. On IOException, 0 is returned and written.
	    int port = 0; //request to get a port     
	     
	    try {
	      ServerSocket listener = new ServerSocket(port);
	      port = listener.getLocalPort();
	      listener.close();
	    }
	    catch (IOException e) {
	      e.printStackTrace();
	    }
	     
	    return port;
	}
}
