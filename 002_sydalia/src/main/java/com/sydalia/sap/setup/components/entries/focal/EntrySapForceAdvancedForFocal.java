/*
 * Gives the generic force-advanced focal entry its default focal server name. It finds the first
 * EntrySapFocalDefaultServer among the collection entries and asks that entry for its default
 * server name.
 */
package com.sydalia.sap.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.CollectionEntryForceAdvancedForFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySapForceAdvancedForFocal extends CollectionEntryForceAdvancedForFocal {
	public EntrySapForceAdvancedForFocal ( SetupProcess setupProcess ) throws PssInternalException {
		super ( setupProcess );
	} // EntrySapForceAdvancedForFocal ( SetupProcess )

	protected String getFocalDefaultServerName () throws PssInternalException {
		CollectionEntries entries = getEntries ();

		// new EntrySapFocalDefaultServer[0].getClass().getComponentType() evaluates to
		// EntrySapFocalDefaultServer.class. It is computed on the first call and kept in the
		// static field, which all instances share.
		if ( focalDefaultServerClass == null )
			focalDefaultServerClass = new EntrySapFocalDefaultServer [ 0 ].getClass ().getComponentType ();

		EntrySapFocalDefaultServer entryDefaultServer = ( EntrySapFocalDefaultServer ) entries.getFirstEntryByClass ( focalDefaultServerClass );
		return entryDefaultServer.getDefaultServerName ();
	} // getFocalDefaultServerName ()

	private static Class focalDefaultServerClass;

} // class EntrySapForceAdvancedForFocal
