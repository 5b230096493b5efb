/*
 * Plug-in factory that fills in AbstractJ2CRMIPlugIn's creation methods with concrete classes.
 * Command channels and result wrappers come from this package; list and copy managers come from
 * the j2c.plugin package. Each method builds a new object from its arguments and keeps no state
 * between calls.
 */
package com.sydalia.javaperf.j2c.rmi.plugin;

import com.sydalia.javaperf.j2c.CopyInstrumentationPackageManager;
import com.sydalia.javaperf.j2c.InstrumentationListManager;
import com.sydalia.javaperf.j2c.plugin.CopyInstrumentationPackageManagerImpl;
import com.sydalia.javaperf.j2c.plugin.InstrumentationListManagerImpl;
import com.sydalia.javaperf.j2c.rmi.AbstractJ2CRMIPlugIn;
import com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel;
import com.sydalia.javaperf.j2c.rmi.XMLResultWrapper;
import com.sydalia.javaperf.util.ConfigManager;

import java.io.IOException;
import java.io.InputStream;

public class J2CRMIPlugIn extends AbstractJ2CRMIPlugIn {

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.AbstractJ2CRMIPlugIn#createCollectorClientCommandChannel(java.lang.String, java.lang.String)
	 */
	public CollectorClientCommandChannel createCollectorClientCommandChannel(String channel, String host) {
		// The channel id later becomes the id attribute of each request this channel sends to the
		// collector.
		return new PlugInCollectorClientCommandChannel(channel, host);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.AbstractJ2CRMIPlugIn#createXMLResultWrapper(java.io.InputStream)
	 */
	public XMLResultWrapper createXMLResultWrapper(InputStream in) throws IOException {
		// Reads the whole stream up front and joins the lines without their line breaks.
		return new XMLResultWrapperImpl(in);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.AbstractJ2CRMIPlugIn#createXMLResultWrapper(java.lang.String)
	 */
	public XMLResultWrapper createXMLResultWrapper(String xml) throws IOException {
		// The string is trimmed, and null is kept as null.
		return new XMLResultWrapperImpl(xml);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.AbstractJ2CRMIPlugIn#createInstrumentationListManager(java.lang.String)
	 */
	public InstrumentationListManager createInstrumentationListManager(String serverID) throws Exception {
		return new InstrumentationListManagerImpl(serverID);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.AbstractJ2CRMIPlugIn#createCopyInstrumentationPackageManager(java.lang.String)
	 */
	public CopyInstrumentationPackageManager createCopyInstrumentationPackageManager(String serverID) throws Exception {
		// Uses the home configuration directory from ConfigManager and passes a true flag along
		// with the server ID.
		return new CopyInstrumentationPackageManagerImpl(ConfigManager.getHomeConfigDirectoryName(), serverID, new Boolean(true));
	}
}
