/*
 * Maps four request names (rename-server, move-focal, relocate-root, move-pw-db) to the request
 * classes that serve them, for the handler known by SERVICE_ID. The entries are added in
 * fillRequestsTable through addRequestType, which is inherited from Handler.
 */
package com.sydalia.infra.renamemove;

import com.sydalia.infra.renamemove.requests.RequestMoveFocal;
import com.sydalia.infra.renamemove.requests.RequestMovePwDb;
import com.sydalia.infra.renamemove.requests.RequestRelocateRoot;
import com.sydalia.infra.renamemove.requests.RequestRenameServer;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.Handler;

/**
 * Request handler for the simple rename and move operations: renaming a
 * server, moving the focal point, relocating the root and moving the PW db.
 */
public class RenameMoveHandlerSimple extends Handler {

	public static final String SERVICE_ID = "in-rename-move-simple";
	/**
	 * These Class objects are kept in static fields, so every instance of this handler shares them
	 * once the first table fill has set them.
	 */
	private static Class requestRenameServerClass = null;
	private static Class requestMoveFocalClass = null;
	private static Class requestRELOCATERootClass = null;
	private static Class requestMovePwDbClass = null;

	public RenameMoveHandlerSimple() throws PssInternalException {
		super();
	}

	protected void fillRequestsTable() throws PssInternalException {
		// The component type of an empty array of the request type is that type's Class, the same
		// as RequestRenameServer.class, and the null check computes it only once.
		if (requestRenameServerClass == null)
			requestRenameServerClass = (new RequestRenameServer[0]).getClass().getComponentType();
		addRequestType("rename-server", requestRenameServerClass);

		if (requestMoveFocalClass == null)
			requestMoveFocalClass = (new RequestMoveFocal[0]).getClass().getComponentType();
		addRequestType("move-focal", requestMoveFocalClass);

		if (requestRELOCATERootClass == null)
			requestRELOCATERootClass = (new RequestRelocateRoot[0]).getClass().getComponentType();
		addRequestType("relocate-root", requestRELOCATERootClass);

		if (requestMovePwDbClass == null)
			requestMovePwDbClass = (new RequestMovePwDb[0]).getClass().getComponentType();
		addRequestType("move-pw-db", requestMovePwDbClass);
	}
}
