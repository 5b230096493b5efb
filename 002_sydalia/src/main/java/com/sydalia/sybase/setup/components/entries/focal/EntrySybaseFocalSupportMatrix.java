/*
 * Performs the support matrix check for the Sybase focal component by tying the inherited
 * server-parameter check to RegisteredProductSybase.TYPE_FOCAL and to the server named by
 * focal-server-machine-name.
 */
package com.sydalia.sybase.setup.components.entries.focal;

import com.sydalia.infra.setup.core.collection.entries.predefined.EntrySupportMatrixForServerParameter;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class EntrySybaseFocalSupportMatrix extends EntrySupportMatrixForServerParameter {

   public EntrySybaseFocalSupportMatrix(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess);
   }

   @Override
   protected ComponentInstallationType getComponentInstallationType() throws PssInternalException {
      return RegisteredProductSybase.TYPE_FOCAL;
   }

   @Override
   public String getServerParameterName() throws PssInternalException {
      // This is the same parameter that EntrySybaseFocalDrivers reads, so both entries look at the
      // same chosen focal server.
      return "focal-server-machine-name";
   }

}
