/*
 * Command channel bound to one collector host. Each command goes out through
 * CollectorNotifierClient with the channel id as the request id, and replies can be wrapped in
 * XMLResultWrapperImpl for parsing. The id and host are set at construction, and this class only
 * reads them afterwards.
 */
package com.sydalia.javaperf.j2c.rmi.plugin;

import com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel;
import com.sydalia.javaperf.j2c.rmi.XMLResultWrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Title: PlugInCollectorClientCommandChannel.java
 * Description: Creates in plug the communication object to collector.
 * 
 */
public class PlugInCollectorClientCommandChannel implements CollectorClientCommandChannel {

	/**
	 * Sent as the id attribute of each request.
	 */
	protected String channelId;
	/**
	 * The value "localhost" selects the direct local port; any other name is routed by path.
	 */
	protected String host;
	
	/**
	 * Constructor
	 * @param channelId
	 * @param host
	 */
	public PlugInCollectorClientCommandChannel(String channelId, String host) {
		this.channelId = channelId;
		this.host = host;
	}
	
	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel#getChannelId()
	 */
	public String getChannelId() {
		return this.channelId;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel#getHostName()
	 */
	public String getHostName() {
		return this.host;
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel#sendCommand(java.lang.String, java.lang.String[])
	 */
	public InputStream sendCommand(String command, String[] paramsValue) throws Exception {
		// Returns the collector's reply stream unparsed; a null paramsValue sends the command with
		// no param elements.
		return CollectorNotifierClient.sendRequestToCollectorWithParams(this.channelId, this.host, command, paramsValue);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel#createXMLResultWrapper(java.io.InputStream)
	 */
	public XMLResultWrapper createXMLResultWrapper(InputStream in) throws IOException {
		return new XMLResultWrapperImpl(in);
	}

	/* (non-Javadoc)
	 * @see com.sydalia.javaperf.j2c.rmi.CollectorClientCommandChannel#createXMLResultWrapper(java.lang.String)
	 */
	public XMLResultWrapper createXMLResultWrapper(String xml) throws IOException {
		return new XMLResultWrapperImpl(xml);
	}

}
