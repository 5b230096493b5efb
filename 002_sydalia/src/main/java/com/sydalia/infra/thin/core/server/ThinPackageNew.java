/*
 * Parses an incoming thin package into a data tree, stamps its headers with a time slice when it
 * arrives over the SSL listener, and binds it to a database instance. That instance is looked up
 * or, on the SSL path, installed on first contact. The constructor's steps run in a fixed order:
 * headers are stamped before they are copied into m_parameters, and the instance is resolved
 * before the key is built from its id. inject later splits the tree into tables, optionally
 * converts each row, and queues every row in one StsDataManager that is sent once at the end.
 */
package com.sydalia.infra.thin.core.server;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.data.ThinTablesManager;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.jackson.JacksonUtil;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.sts.StsDataManager;
import com.sydalia.shared.util.thin.InterfaceRowConvert;
import com.sydalia.shared.util.thin.InterfaceThinDataElement;
import com.sydalia.shared.util.thin.InterfaceThinPackageNew;
import com.sydalia.shared.util.thin.InterfaceThinTable;
import com.sydalia.shared.util.thin.InterfaceThinTablesManager;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

import net.sourceforge.retroweaver.runtime.java.util.Arrays_;

public class ThinPackageNew implements InterfaceThinServerData, InterfaceThinPackageNew {

	/**
	 * Whole parsed package; its "headers" child supplies m_parameters, and getDataAsTables reads
	 * the tree as tables.
	 */
	private InterfaceThinDataElement m_data;
	private DbInstance m_dbInstance;
	private String m_key;
	/**
	 * Stays 0 unless the package arrived on the SSL listener.
	 */
	private long m_queueTime;
	private String m_type;
	private Parameters m_parameters;
	private ThinInstance instance;
	

	public ThinPackageNew(InputStream in, boolean isSslListener, SSLSocket client) throws PssInternalException {
		// Read the thin package
		JacksonUtil util = new JacksonUtil();
		// FINE decides whether the reader traces; FINER, checked next, also logs the whole raw
		// package.
		boolean enableTrace = ThinServerLogger.getLogger().isLoggerLevelEnabled(Level.FINE);
		m_data = util.readNodeAsElement(in, enableTrace );
		if( ThinServerLogger.getLogger().isLoggerLevelEnabled(Level.FINER)){
			ThinServerLogger.getLogger().finer("data received is " + m_data.getRawAsString());
		}
		InterfaceThinDataElement headers = m_data.getChildElement("headers", true ) ;
		addTimesHeaders(isSslListener, headers);
		m_parameters = headers.getPropertiesAsParameters();
		getOrCreateInstance(isSslListener, client, m_parameters);
				
		m_type = m_parameters.getParameterValue("type", true );
		// An instance id of 42 and type "cpu" give the key "42_cpu".
		m_key = new StringBuffer().append(getInstanceId()).append("_").append(m_type).toString();
	}
	

	public ThinInstance getThinInstance() {
		return instance;
	}


	/**
	 * Only the SSL path records the arrival time and adds a slice-time header computed from it and
	 * the registry's time-slice size. Otherwise the headers must already carry slice-time, because
	 * getSliceTime reads it as required.
	 */
	public void addTimesHeaders(boolean isSslListener, InterfaceThinDataElement headers)	throws PssInternalException {
		if( !isSslListener ) {
			return ;
		}
		m_queueTime = System.currentTimeMillis() ;
		
		long sliceSize = StsRegistrySettings.getInstance().getTimesliceSize(); 
		long sliceTime = new EnhancedTime(m_queueTime).getSliceTime(sliceSize);
		
		headers.setProperty("slice-time", sliceTime);
	}

	/**
	 * Builds a ThinInstance from the header parameters and the technology code produced for the
	 * "technology" header. Outside the SSL path the instance must already exist (lookup flag
	 * true); on the SSL path a missing instance is installed.
	 */
	public void getOrCreateInstance(boolean isSslListener, SSLSocket client, Parameters parameters) throws PssInternalException, InfraException {

		String technology = parameters.getParameterValue("technology", true );
		TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnology(technology);
		instance = new ThinInstance(parameters, technologyCode, null);

		// if instance already installed, do not create it again
		if( ! isSslListener ) {
			m_dbInstance  = instance.getExistingInstance(true);
			return ;
		}
		
		m_dbInstance  = instance.getExistingInstance(false);
		if( m_dbInstance != null ) {
			return ;
		}
		try {
			// 1000 * 60 * 5 = 300000 ms, which is five minutes.
			int timeout = 1000 * 60 * 5; 
			client.setSoTimeout(timeout); /* this takes care the install will take a long time */
		} catch (Exception e) {
			throw new InfraException(e,"set timeout error");
		}
		m_dbInstance  = instance.install();
		
	}

	public int getInstanceId() throws PssInternalException {
		return m_dbInstance.getTranslatedId();
	}

	public String getKey() throws PssInternalException {
		return m_key;
	}

	public long getQueueTime() throws PssInternalException {
		return m_queueTime;
	}


	/**
	 * Prints the parsed tree, including any slice-time header added on arrival.
	 */
	public void write(OutputStream output) throws PssInternalException {
		m_data.print(output);
	}

	public boolean isNewConsumer() {
		return true;
	}


	public String getType() {
		return m_type;
	}


	public InterfaceThinDataElement getData() throws PssInternalException {
		return m_data;
	}


	public String getInstanceName() throws PssInternalException {
		return m_dbInstance.getName();
	}


	public String getInstanceServerName() throws PssInternalException {
		return m_dbInstance.getServer().getName();
	}


	public String getTypeVersion() throws PssInternalException {
		String version = m_parameters.getParameterValue("type-version", true);
		return version;
	}


	public long getSliceTime() throws PssInternalException {
		long time = m_parameters.getParameterValueAsLong("slice-time", true);
		return time;
	}


	public InterfaceThinTablesManager getDataAsTables() throws PssInternalException {
		ThinTablesManager manager = new ThinTablesManager(this.getData());
		return manager;
	}


	/**
	 * The first table that fails stops the loop and is reported by name, and sendData is then not
	 * reached for any table of this package.
	 */
	public void inject(InterfaceRowConvert convert) throws PssInternalException {
		
		StsDataManager stsManager = new StsDataManager();
		
		InterfaceThinTablesManager tablesManager = getDataAsTables();
		for( InterfaceThinTable table : tablesManager.getTables() ) {
			try {
				injectTable(convert, stsManager, table);
			}
			catch(Exception e) {
				throw new InfraException(e,"error injecting table "+table.getName());
			}
		}
		
		stsManager.sendData();
	
	}


	/**
	 * The table's name and columns are registered first, because each record is added to the last
	 * table added. Instance id and slice time are read once for all rows. A null convert leaves
	 * rows as read, and a conversion failure is reported with the row's text.
	 */
	public void injectTable(InterfaceRowConvert convert, StsDataManager stsManager,	InterfaceThinTable table) throws PssInternalException, InfraException {
		stsManager.addActivityTable(table.getName(), table.getColumns());
		
		int instanceId = getInstanceId();
		long timeslice = getSliceTime();

		for( String[] row : table.getRows() ) {
			if( convert != null ) {
				try {
					row = convert.convert(row);
				}
				catch(Exception e) {
					throw new InfraException(e,"error converting row "+Arrays_.toString(row));
				}
			}
			stsManager.addRecordForLastTable(instanceId, timeslice, row);
		}
	}
	

	
}
