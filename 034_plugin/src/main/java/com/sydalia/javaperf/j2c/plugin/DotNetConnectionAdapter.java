/*
 * Handles a connection from the CLR that carries activity XML. Each message is decoded to a
 * string, split into XML documents, and each distinct document is converted into GlobalData. Every
 * non-null result sets the adapter's JVM id and process id from the data. It then marks the
 * collector GREEN and fires a JVMConnectEvent followed by an AggregatorEvent. Encryption is never
 * negotiated, and the JVM id comes from the message contents rather than from a handshake.
 */
package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.lib.aggregator.DotNetActivityConverter;
import com.sydalia.javaperf.lib.aggregator.GlobalData;
import com.sydalia.javaperf.lib.event.AggregatorEvent;
import com.sydalia.javaperf.lib.event.JVMConnectEvent;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Connection adapter receiving activity XML messages from the CLR.
 */
public class DotNetConnectionAdapter extends ConnectionAdapter {
	/**
	 * One factory is shared by all connections; ConnectionType.DOTNET takes it through
	 * getConnectionAdapterFactory.
	 */
	private static final ConnectionAdapterFactory connectionAdapterFactory = new ConnectionAdapterFactoryImpl();
    private final static Trace trace = Trace.getInstance(DotNetConnectionAdapter.class);
    private static final String LOG_PREFIX = "==>>>DotNetConnectionAdapter:";
    private Charset charset = Charset.forName("UTF-8");
    /**
     * Should never be called, only the factory shall call it.
     */
    private DotNetConnectionAdapter (final Connection connection) {
        // The JVM id comes from each converted message, so initialization does not wait for one.
        super(connection);
        // the initialization should prevent the jvmId registeration for this
        // type of collector
        needJvmIdToInitialize = false;
    }

    /**
     * Initializes the connection without encryption.
     * 
     *  @see com.sydalia.javaperf.j2c.plugin.ConnectionAdapter#initialize0(boolean)
     */
    boolean initialize0(final boolean encryptionRequested) throws IOException {
    	if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
    		trace.log(TraceLevel.DEBUG, LOG_PREFIX+"Calling initialize0()");
    	}
    	// encryptionRequested is ignored: false is always passed on.
    	return super.initialize0(false);
    }
    
    public static ConnectionAdapterFactory getConnectionAdapterFactory () {
        return connectionAdapterFactory;
    }
    
    protected boolean initialize() throws IOException {
    	if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
    		trace.log(TraceLevel.DEBUG, LOG_PREFIX+"Calling initialize() returning TRUE");
    	}
        // No handshake is done; initialization always succeeds.
        return true;
    }
    
    public void initialize(final String jvmId) {
    	if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
    		trace.log(TraceLevel.DEBUG, LOG_PREFIX+"DotNetConnection is beeing initialzed.");
    	}
        // registering the connection with the collector for future JVM
        // consideration.
        needJvmIdToInitialize = false;
        // Registers this adapter with the collector under its connection context.
        getPlugInCollector().registerInitializedConnection(getConnectionContext(), this);
    }
    
    /**
     * A message is either a String or a MINA ByteBuffer, decoded as UTF-8; any other type fails
     * the cast and is only logged.
     */
    public void receiveMessage(Object message) {
    	trace.log(TraceLevel.INFO, LOG_PREFIX+"Received a message from CLR.");
    	try {
    		String str = null;
    		if (message instanceof String) {
    			str = (String)message;
    		} else {
    			// Any message that is not a String is cast to a MINA ByteBuffer and decoded as
    			// UTF-8.
    			ByteBuffer bb = (ByteBuffer)message;
    			str = bb.getString(charset.newDecoder());
    		}
    		
    		try {
    			// Only documents that were processed without error go into processed. A duplicate
    			// inside one message is therefore skipped once it succeeds, but it is retried if
    			// the first try failed. Each document's failure is logged on its own and does not
    			// stop the rest.
    			List splitted = spiltByXmls(str);
    			List processed = new ArrayList();
    			String xml = null;
    			
    			for(Iterator it = splitted.iterator(); it.hasNext(); ){
    				try {
    					xml = (String)it.next();
    					if (xml != null && !processed.contains(xml)) {
    						processXml(xml);
    						processed.add(xml);
    					}
    				} catch (Throwable ex) {
    					trace.log(TraceLevel.ERROR, new StringBuffer().append(LOG_PREFIX)
    							.append("Failed to process xml:").append(xml).toString(),
    							ex);
    				}
    			}
    			
    			
    		} catch (Throwable ex) {
    			trace.log(TraceLevel.ERROR, LOG_PREFIX+"Failed to process a CLR message.", ex);
    		}
    	} catch (Throwable ee) {
   			trace.log(TraceLevel.ERROR, LOG_PREFIX+"General error in receiveMessage()", ee);
    	}
    }
    
    private void processXml(String xml) throws Exception {
    	if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)) {
    		trace.log(TraceLevel.DEBUG, new StringBuffer().append(LOG_PREFIX)
    			.append("Starting process XML:").append(xml).toString());
    	}
    	DotNetActivityConverter dnac = new DotNetActivityConverter(xml);
		GlobalData gd = null;
    
    	gd = dnac.convert();
    	
		  if (trace.isTraceLevelEnabled(TraceLevel.DEBUG)){
			  trace.log(TraceLevel.DEBUG,
        		new StringBuffer().append(LOG_PREFIX).append("processXml(): GlobalData:")
       				.append(gd).toString());
		  }
    
    	if (gd != null) {
    		// If one message holds several documents, each one overwrites the JVM id and process
    		// id set by the one before it.
    		final String jvmId = gd.getJVMName();
    		setJVMID(jvmId);
    		
    		final String processId = gd.getProcessId();
 		
    		setProcessId(processId);
    		
    		// The connect event is fired before the aggregator event, so listeners see the JVM
    		// before its data.
    		getPlugInCollector().setCollectorStatus(StatusColor.GREEN);
    		getPlugInCollector().fireEvent(new JVMConnectEvent(getJVMID(), getProcessId()));
    		getPlugInCollector().fireEvent(new AggregatorEvent(gd));

    	} else {
    		trace.log(TraceLevel.INFO, "NULL GlobalData was not processed.");
    	}
    }
    
    public String toString () {
        final StringBuffer buffer = new StringBuffer(getClass().getName()).append("[");
        buffer.append("ConnectionAdapter: ");
        buffer.append(super.toString());
        buffer.append(";");
        return buffer.append("]").toString();
    }
	
	// splits a message into the XML documents it contains, one per line group
	private static final List spiltByXmls(final String message) {
		// Lines are trimmed, so a trailing "\r" is dropped. The declaration line turns collecting
		// on and is itself kept. A "</sample>" line is appended and closes the document. Example:
		// the declaration line, then "<sample a='1'>", then "</sample>" give one entry "<?xml
		// version='1.0' encoding='UTF-8'?> <sample a='1'> </sample>". Each line outside a document
		// adds the empty buffer as an entry. A document with no closing line at the end of the
		// message is dropped.
		final String[] parts = message.split("\n");
		final List res = new ArrayList();
		boolean startXml = false;
		StringBuffer xml = new StringBuffer();
		
		int z = parts.length;
		for (int i = 0; i < z; i++) {
			final String p = parts[i].trim();
			if ("<?xml version='1.0' encoding='UTF-8'?>".equals(p)) {
				startXml = true;
			} else if ("</sample>".equals(p)) {
				xml.append(p);
				startXml = false;
			}
			
			if (startXml) {
				xml.append(p).append(" ");
			} else {
				
				res.add(xml.toString());
				xml = new StringBuffer();
			}
		}
		
		return res;
	}
	
	/**
	 * Factory creating DotNetConnectionAdapter instances.
	 */
	private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
	    
		public ConnectionAdapter createConnectionAdapter(final Connection connection) throws IOException {
	        // The only path to the private constructor; a new adapter is made for each connection.
	        return new DotNetConnectionAdapter(connection);
	    }
	}
}
