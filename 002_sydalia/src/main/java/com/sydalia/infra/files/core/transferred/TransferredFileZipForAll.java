/*
 * Names a transferred zip meant for every server on the proxy, so no OS part is added to the name.
 */
package com.sydalia.infra.files.core.transferred;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * transferred file to all servers on the proxy
 *
 */
public class TransferredFileZipForAll extends TransferredFile {
	
	public TransferredFileZipForAll( DbServer server, ProductCode productCode, String version) throws PssInternalException {
		// The suffix is joined to the version before the base class sees it, so version V becomes
		// V_ALL.zip.
		super( server, productCode, version + "_ALL.zip" );
	}

}
