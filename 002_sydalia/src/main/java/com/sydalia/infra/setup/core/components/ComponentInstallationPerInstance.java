/*
 * Adds to a component installation the instance it belongs to, named by technology code, server
 * name and instance name. Being installed needs three records: the server-level installation, the
 * instance, and the DbInstanceInstallation link between them. The commit step is an instance-level
 * commit installer in place of the plain one.
 */
package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.installers.commit.InstallerCommitInstallationInstance;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypeCollector;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * this extension of component installation fits installations that exist per instance.
 *
 */
public class ComponentInstallationPerInstance extends ComponentInstallation
{
    private TechnologyCode m_instanceTechnology;
    private String m_instanceServerName;
    private String m_instanceName;
    
    public ComponentInstallationPerInstance(ComponentInstallationTypeCollector _type, DbServer _dbServer, TechnologyCode _instanceTechnology, String _instanceServerName, String _instanceName)
    {
        super(_type, _dbServer);
        this.m_instanceName = _instanceName;
        this.m_instanceServerName = _instanceServerName;
        this.m_instanceTechnology = _instanceTechnology;
    }

    /**
     * Copies the instance's technology, its server's name and its own name, so later lookups go by
     * name rather than through the DbInstance.
     */
    public ComponentInstallationPerInstance(ComponentInstallationTypeCollector _type, DbServer _dbServer, DbInstance _dbInstance) throws PssInternalException
    {
    	this(_type, _dbServer, _dbInstance.getTechnologyCode(), _dbInstance.getServer().getName(), _dbInstance.getName());
    }

    public boolean isComponentInstalled(boolean _monitoredOnly) throws PssInternalException
    {
    	DbInstallation dbInstallation = this.getDbInstallation(_monitoredOnly, false);
    	if (dbInstallation == null) {
    		return false;
    	}

    	DbInstance dbInstance = this.getDbInstance(_monitoredOnly, false);
    	if (dbInstance == null) {
    		return false;
    	}

    	DbInstanceInstallation dbInstanceInstallation = DbInstanceInstallation.load(dbInstance, dbInstallation, false);
    	if (dbInstanceInstallation == null) {
    		return false;
    	}

		return true;
    }

	protected InstallerProcess getCommitInstaller(SetupProcess _parent) throws PssInternalException
	{
		return new InstallerCommitInstallationInstance(_parent, this);
	}

    /**
     * The instance's server is looked up by name through the proxy of this component's server, and
     * it can be a different server from that one. A missing server gives null before the instance
     * lookup.
     */
    public DbInstance getDbInstance(boolean _monitoredOnly, boolean _throwExceptionOnError)
    	throws PssInternalException
    {
    	DbServer dbServer = DbServer.loadByProxyAndName(this.getServer().getProxy(), this.m_instanceServerName, _monitoredOnly, _throwExceptionOnError);
    	if (dbServer == null) {
    		return null;
    	}
    	return DbInstance.loadByServerTechnologyAndName(dbServer, this.m_instanceTechnology, this.m_instanceName, _monitoredOnly, _throwExceptionOnError);
    }
    
    /**
     * Yields technology:serverName:instanceName, a space, then the parent text with type, server
     * and mode.
     */
    public String toString()
    {
    	String instance = new StringBuffer().append(this.m_instanceTechnology).append(":").append(this.m_instanceServerName).append(":").append(this.m_instanceName).toString();
        return new StringBuffer().append(instance).append(" ").append(super.toString()).toString();
    }
    
    /**
     * Equality and the hash go by that whole string, so the instance parts count. Because the mode
     * is part of the string, the same component compares differently before and after prepare sets
     * a mode. The inherited equals(ComponentInstallation) still compares only type and server.
     */
    public boolean equals(Component _component)
    {
    	return this.toString().equals(_component.toString());
    }

    public int hashCode()
    {
    	return this.toString().hashCode();
    }
    
    public ComponentInstallationTypeCollector getComponentInstallationType()
    {
    	return (ComponentInstallationTypeCollector) super.getComponentInstallationType();
    }
    
    public String getInstanceName()
    {
    	return this.m_instanceName;
    }
    public String getInstanceServerName()
    {
    	return this.m_instanceServerName;
    }

    public TechnologyCode getInstanceTechnology()
    {
    	return this.m_instanceTechnology;
    }
}
