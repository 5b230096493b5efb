/*
 * Entry with no UI response that blocks a focal whose DBMS type differs from the one used by the
 * installed Pw focal. Nothing is checked when no Pw focal is installed on the process proxy. On a
 * mismatch it throws error 17654 naming the product and the expected DBMS type.
 */
package com.sydalia.infra.setup.core.collection.entries.predefined.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryFocalPwLimitation extends CollectionEntryNoResponse {

	private ComponentInstallationType m_type;
	private DbType m_dbType;

	public EntryFocalPwLimitation(SetupProcess setupProcess,ComponentInstallationType type, DbType dbType) throws PssInternalException {
		super(setupProcess);
		addScope("detected-proxy-id");
		m_type = type;
		m_dbType = dbType;
	}


	@Override
	protected void execute() throws PssInternalException {

		if(RegisteredProductPw.TYPE_FOCAL.isInstalled(getSetupProcess().getProxy()) == false) return;

		// the installed focal must use the same dbms type
		DbmsParameters dbmsParameters = new DbmsParameters(getSetupProcess(),true);
		DbType pwType = dbmsParameters.getDbmsType();
		// The DBMS type read from the process settings is compared with the type given to the
		// constructor.
		if(pwType.equals(m_dbType)) return; 
		
		InfraException e = new InfraException(null,"wrong dbms");
		e.setErrorNumber(17654);
		e.setParameter("product", m_type.getProductCode());
		// This parameter holds the type the entry expects, not the type actually found.
		e.setParameter("type", m_dbType);
		throw e;

	}


}
