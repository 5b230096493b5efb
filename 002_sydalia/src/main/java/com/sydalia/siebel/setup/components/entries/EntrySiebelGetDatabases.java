package com.sydalia.siebel.setup.components.entries;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectRowset;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.processes.SetupProcessTierSiebel;

import org.jdom.Element;

/**
 * Offers the database instances of the proxy that can hold the Siebel database: a row each with
 * the instance name, which the technology's subclass may complete.
 */
public abstract class EntrySiebelGetDatabases extends CollectionEntryDetectRowset
{
	public EntrySiebelGetDatabases(SetupProcess setupProcess) throws PssInternalException
	{
		super(setupProcess);
	}

	/**
	 * @return the technology of the database instances offered
	 */
	protected abstract TechnologyCode getDatabasesTechnology();

	/**
	 * Completes the row of a database instance with what this technology shows.
	 */
	protected abstract void setDatabaseAdditionalDetails(Element row, DbInstance siebelDatabase) throws PssInternalException;

	protected String getRequiredField() throws PssInternalException
	{
		return SetupProcessTierSiebel.PARAMETER_SIEBEL_DATABASE_INSTANCE_NAME;
	}

	protected DetectorParametersConnections getConnections() throws PssInternalException
	{
		DetectorParametersConnections connections = new DetectorParametersConnections();
		// Connects this entry to its own field, the Siebel database instance name.
		connections.addImmediateConnection(getRequiredField());
		return connections;
	}

	protected Element getRowset() throws PssInternalException
	{
		Element rowset = new Element("rowset");
		// One row for each instance of the subclass's technology on the proxy; with none, the
		// rowset is empty.
		for (DbInstance siebelDatabase : DbInstances.loadByTechnology(getSetupProcess().getProxy(), getDatabasesTechnology(), true))
		{
			Element row = new Element("row");
			// The tag is the required field's name, so each row carries its value under that
			// field.
			row.addContent(new Element(getRequiredField()).setText(siebelDatabase.getName()));
			// Subclasses add their columns after the name.
			setDatabaseAdditionalDetails(row, siebelDatabase);
			rowset.addContent(row);
		}
		return rowset;
	}
}
