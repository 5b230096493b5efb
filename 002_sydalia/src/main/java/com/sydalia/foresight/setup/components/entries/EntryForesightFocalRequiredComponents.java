/*
 * Setup entry that reports an error naming the PW focal type and the Foresight focal type when
 * install-foresight is true but install-pw is not. The check is skipped while the component is
 * still active.
 */
package com.sydalia.foresight.setup.components.entries;

import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.core.collection.entries.predefined.EntryRequiredComponent;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntryForesightFocalRequiredComponents extends EntryRequiredComponent {

	/**
	 * Registers as this entry's scope the two install flags that execute reads.
	 */
	public EntryForesightFocalRequiredComponents( SetupProcess process ) throws PssInternalException {
		super( process );
		this.addScope( "install-pw" );
		this.addScope( "install-foresight" );
	}

	
	@Override
	protected void execute() throws PssInternalException {
		// A missing component-still-active parameter counts as false, so the check runs unless the
		// flag is explicitly true.
		if ( getParameters().getParameterValueAsBooleanWithDefault( "component-still-active", false ) ) {
			return;
		}
		
		if ( getParameters().getParameterValueAsBoolean( "install-foresight", true ) ) {
			if ( !getParameters().getParameterValueAsBoolean( "install-pw", true ) ) {
				provideError( RegisteredProductPw.TYPE_FOCAL, RegisteredProductForesight.TYPE_FOCAL );
			}			
		}
	}

}
