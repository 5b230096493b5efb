/*
 * Runs VerifySybaseFocal against the focal server named in the focal-server-machine-name
 * parameter, without collecting a user response; the scope covers the proxy id and that server
 * name.
 */
package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.entries.focal.verifiers.VerifySybaseFocal;

public class EntrySybaseFocalDrivers extends CollectionEntryNoResponse {

   public EntrySybaseFocalDrivers(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);

      addScope("detected-proxy-id");
      addScope("focal-server-machine-name");
   }

   @Override
   protected void execute() throws PssInternalException {
      String serverName = getSetupProcess().getParameters().getParameterValue("focal-server-machine-name", true);
      // Here verify is called with false and its result is discarded, unlike the default-server
      // entry, which passes true and uses the result.
      new VerifySybaseFocal(getSetupProcess(), serverName).verify(false);
   }

}
