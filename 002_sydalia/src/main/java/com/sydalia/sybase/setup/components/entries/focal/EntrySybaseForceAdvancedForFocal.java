/*
 * Gives the inherited force-advanced logic its focal default server name by looking up the
 * EntrySybaseFocalDefaultServer in the same entry collection and asking it for its default.
 */
package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.CollectionEntryForceAdvancedForFocal;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySybaseForceAdvancedForFocal extends CollectionEntryForceAdvancedForFocal {

   public EntrySybaseForceAdvancedForFocal(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);
   }

   @Override
   protected String getFocalDefaultServerName() throws PssInternalException {
      CollectionEntries entries = getEntries();
      // The returned name can be null, because that entry returns null when no default exists or
      // when verification of the default server fails.
      EntrySybaseFocalDefaultServer entry = (EntrySybaseFocalDefaultServer) entries.getFirstEntryByClass(EntrySybaseFocalDefaultServer.class);
      return entry.getDefaultServerName();
   }
}
