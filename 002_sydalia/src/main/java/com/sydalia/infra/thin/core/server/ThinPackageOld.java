/*
 * Reads a legacy binary thin package: one version byte that must be 'A', then a length-prefixed
 * header buffer parsed into Parameters, then a length-prefixed data buffer. Each buffer is capped
 * by a registry size limit and counted per client IP in the audit log. write emits the same three
 * parts in the same order, so a package read here can be forwarded as is. Instance lookups go
 * through a static cache of database instances keyed by translated id, shared by all packages.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.core.ThinStreamer;
import com.sydalia.infra.thin.core.server.security.AuditLog;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.thin.InterfaceThinPackageOld;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * the class holds the header parameters and data which is being sent. 
 *
 */
public class ThinPackageOld implements InterfaceThinPackageOld, InterfaceThinServerData {
	
	/**
	 * The only accepted version byte; writeVersion sends the same one.
	 */
	private static final char VERSION = 'A';   
	private Parameters m_header; 
	private byte[] m_data;
	/**
	 * Equals m_data.length after reading; write and getDataAsString send or decode only this many
	 * bytes.
	 */
	private int m_dataSizeForSend;
	private String m_ip; /* for audit */
	
	// cache of instances by translated id
	private static volatile HashMap<Integer,DbInstance> m_cache = new HashMap<Integer,DbInstance>();
	
	public ThinPackageOld(InputStream input, String ip) throws PssInternalException {
		m_ip = ip; /* for audit */
		checkVersion(input);
		ThinRegistrySettings settings = ThinRegistrySettings.getInstance();
		// Caps passed to readAmountAndBuffer for the header and data lengths.
		int headerMaxSize = settings.getSettingInt("header-size-limit");
		int dataMaxSize = settings.getSettingInt("data-size-limit");

		
		byte[] headerBuffer = ThinStreamer.readAmountAndBuffer(input, headerMaxSize);
		reportBuffer(headerBuffer);
		String header = EnhancedString.fromBytes(headerBuffer);
		m_header = Parameters.fromStringWithSeparator(header);
		m_data = ThinStreamer.readAmountAndBuffer(input, dataMaxSize);
		m_dataSizeForSend = m_data.length;
		reportBuffer(m_data);
	}
	
	public String getIp() {
		return m_ip;
	}
	
	/**
	 * Adds the buffer length to the audit byte count for this IP; packages built without an IP are
	 * not counted.
	 */
	private void reportBuffer(byte[] buffer) {
		// the ip may be missing
		if( m_ip != null )
		    AuditLog.getInstance().reportBytes(m_ip, buffer.length);
	}
	

	
	public void write(OutputStream output) throws PssInternalException {
		writeVersion(output);
		String header = m_header.toStringWithSeparator(false);
		byte[] buffer = EnhancedString.getBytes(header);
		ThinStreamer.writeAmountAndBuffer(output, buffer, buffer.length);
		ThinStreamer.writeAmountAndBuffer(output, m_data, m_dataSizeForSend);
	}


	
	private void writeVersion(OutputStream output) throws PssInternalException {
		try {
			output.write(VERSION);
		}
		catch(Exception e) {
			throw new InfraException(e,"failed writing version");
		}
	}

	/**
	 * Reads exactly one byte. An InterruptedIOException, which socket read timeouts raise, is
	 * marked with stream_timeout=true. End of stream (-1) and any byte other than 'A' are
	 * rejected.
	 */
	private void checkVersion(InputStream input) throws PssInternalException {
		int versionInt;
		try {
			versionInt = input.read();
		}
		catch (Exception e1) {
			InfraException infraException = new InfraException(e1, "failed reading version");
			if( e1 instanceof InterruptedIOException ) {
				infraException.setInternalData("stream_timeout", "true");
			}
			throw infraException;
		}
		if( versionInt == -1 ) {
			throw new InfraException(null, "unexpected EOF" ); 
		}
		char version = (char)versionInt;
		if( version != VERSION ) {
			throw new InfraException(null, "invalid version "+version ); 
		}
	}
	
	
	public byte[] getData() throws PssInternalException {
		return m_data;
	}
	
	
	public String getDataAsString() throws PssInternalException {
		return EnhancedString.fromBytes(m_data, 0, m_dataSizeForSend);
	}
	
	public Parameters getHeader() {
		return m_header;
	}
	
	
	public int getInstanceId() throws PssInternalException {
		return m_header.getParameterValueAsInteger("id",true);
	}
	
	
	/**
	 * Falls back to fixed text when the data cannot be decoded, so a decoding failure does not
	 * escape toString.
	 */
	public String toString() {
		String data ;
		try {
			 data = getDataAsString();
		} catch (Exception e) {
			data = "data is not string";
		}
		return new StringBuffer()
		.append("header:\n")
		.append(m_header)
		.append(" data:").append(data).toString();
	}


	public String getType() throws PssInternalException {
		String type = m_header.getParameterValue("type", true );
		return type;
	}


	public String getTypeVersion() throws PssInternalException {
		String typeVersion = m_header.getParameterValue("type-version", true );
		return typeVersion;
	}


	public int getSliceSize() throws PssInternalException {
		return m_header.getParameterValueAsInteger("slice-size" , true );
	}


	public long getSliceTime() throws PssInternalException {
		return m_header.getParameterValueAsLong("slice-time", true );
	}


	/**
	 * Type followed directly by id with no separator: type "cpu" and id 42 give "cpu42".
	 */
	public String getKey() throws PssInternalException {
		return new StringBuffer().append(getType()).append(getInstanceId()).toString();
	}
	
	public String getInstanceName() throws PssInternalException {
		DbInstance dbInstance = getDbInstance();
		return dbInstance.getName();
	}

	public String getInstanceServerName() throws PssInternalException {
		DbInstance dbInstance = getDbInstance();
		return dbInstance.getServer().getName();
	}

	/**
	 * Checks the cache first. On a miss it loads the instance by translated id through the local
	 * database server's proxy and adds it to the cache.
	 */
	private DbInstance getDbInstance() throws PssInternalException {
		int instanceId = getInstanceId();
		DbInstance dbInstance = m_cache.get(Integer.valueOf(instanceId));
		if( dbInstance != null ) {
			return dbInstance;
		}
		DbProxy proxy = new SiteConfigParms().getLocalDbServer().getProxy();
		dbInstance = DbInstance.loadByProxyAndTranslatedId(proxy, instanceId, true);
		updateCache(instanceId, dbInstance);
		
		return dbInstance;
	}

	/**
	 * Copies the current map into a new one with the entry added, then replaces the volatile
	 * reference, so a map already handed to a reader is not changed afterwards.
	 */
	private void updateCache(int instanceId, DbInstance dbInstance) {
		HashMap<Integer, DbInstance> cache = new HashMap<Integer, DbInstance>(m_cache.size() + 1 );
		cache.putAll(m_cache);
		cache.put(Integer.valueOf(instanceId), dbInstance);
		m_cache = cache; /* thread safe */
	}
	
	public long getQueueTime() throws PssInternalException {
		// Unlike ThinPackageNew, the queue time comes from the "queue-time" header rather than
		// from the local clock.
		long time = getHeader().getParameterValueAsLong("queue-time", true );
		return time;
	}
	
	public boolean isNewConsumer() {
		return false;
	}
	
}
