/*
 * Binds a component type to a server and answers for that pair: whether the database holds an
 * installation with the type's product and installation codes, which installers to run, and which
 * files to transfer. Installer and file sets both start from the product setup handlers of
 * RegisteredProducts and then take in what the type itself adds. The commit installer is appended
 * last unless setAddCommitInstaller(false) was called, and subclasses swap it through
 * getCommitInstaller. Two instances match when both type and server are equal, and hashCode sums
 * the hashes of both.
 */
package com.sydalia.infra.setup.core.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.PackagesSpecifier;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.setup.components.installers.commit.InstallerCommitInstallation;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.installers.InstallerProcess;
import com.sydalia.infra.setup.core.installers.Installers;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.shared.util.exception.PssInternalException;

public class ComponentInstallation extends Component
{
	private ComponentInstallationType m_type;
	private boolean m_addCommitInstaller = true;

	public ComponentInstallation(ComponentInstallationType _type, DbServer _dbServer)
	{
		super(_dbServer);
		this.m_type = _type;
	}

	public void setAddCommitInstaller(boolean _val)
	{
		m_addCommitInstaller = _val;
	}
	
	protected ComponentInstallationType getType()
	{
		return this.m_type;
	}

	/**
	 * Passes false as the exception flag and counts a null result as not installed.
	 */
	public boolean isComponentInstalled(boolean _monitoredOnly) throws PssInternalException
	{
		DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(this.getServer(), this.m_type.getProductCode(),
				this.m_type.getInstallationCode(), _monitoredOnly, false);
		if (dbInstallation == null) {
			return false;
		}
		return true;
	}

	protected InstallerProcess getCommitInstaller(SetupProcess _parent) throws PssInternalException
	{
		return new InstallerCommitInstallation(_parent, this);
	}
	
	public ComponentInstallationType getComponentInstallationType()
	{
		return this.m_type;
	}
	
	/**
	 * Order is the handler installers, then the type's own when it returns any, then the commit
	 * installer when enabled and not null, so the commit comes after every other installer of this
	 * component.
	 */
	public Installers getInstallers(SetupProcess _setupProcess) throws PssInternalException
	{
		Installers installers = RegisteredProducts.getInstance().getSetupHandlers().getInstallers(_setupProcess, this);
		Installers typeInstallers = this.m_type.getInstallers(_setupProcess, this);
		if (typeInstallers != null) {
			installers.addInstallers(typeInstallers);
		}
		if (this.m_addCommitInstaller) {
			InstallerProcess installer = this.getCommitInstaller(_setupProcess);
			if (installer != null) {
				installers.addInstaller(installer);
			}
		}
		return installers;
	}

	public String toString()
	{
		return new StringBuffer().append(this.m_type).append(" ").append(super.toString()).toString();
	}

	/**
	 * Chosen when the argument is statically a ComponentInstallation; super.equals compares
	 * servers, so both type and server must match.
	 */
	public boolean equals(ComponentInstallation _other)
	{
		if (!this.m_type.equals(_other.m_type)) {
			return false;
		}
		if (!super.equals(_other)) {
			return false;
		}
		return true;
	}

	public int hashCode()
	{
		return this.m_type.hashCode() + super.hashCode();
	}

    public TransferredFiles getTransferredFiles(SetupProcess _parentProcess) throws PssInternalException
    {
        return this.getTransferredFiles(_parentProcess, null);
    }

    /**
     * A null sub-component code asks the type for all files of this component on its server, while
     * a code asks for that sub-component's files only. A type without a files handler adds nothing
     * beyond the handler files.
     */
    public TransferredFiles getTransferredFiles(SetupProcess _parentProcess, String _subComponentCode) throws PssInternalException
    {
        TransferredFiles files = RegisteredProducts.getInstance().getSetupHandlers().getTransferredFiles(_parentProcess, this, _subComponentCode);
        PackagesSpecifier typeFiles = this.m_type.getFilesHandler();
        if (typeFiles != null) {
	        if (_subComponentCode == null) {
	        	files.addFiles(typeFiles.getFilesForInstallationComponent(_parentProcess, this.getServer()));
	        } else {
	        	files.addFiles(typeFiles.getFilesForInstallationComponent(_parentProcess, this.getServer(), _subComponentCode));
	        }
        }
        return files;
    }

    public DbInstallation getDbInstallation(boolean _monitoredOnly, boolean _throwException) throws PssInternalException
    {
    	DbInstallation dbInstallation = DbInstallation.loadByServerProductAndType(this.getServer(), this.getType().getProductCode(), this.getType().getInstallationCode(), _monitoredOnly, _throwException);
		return dbInstallation;
    }
    
    public boolean equals(Component _other)
    {
    	ComponentInstallation otherCast = (ComponentInstallation) _other;
    	if (!this.getServer().equals(otherCast.getServer())) {
    		return false;
    	}
    	if (!this.getComponentInstallationType().equals(otherCast.getComponentInstallationType())) {
    		return false;
    	}
    	return true;
    }
}
