/*
 * Extends Sybase instance verification to test an OS-authenticated connection, and does nothing
 * when the setup process reports that OS authentication is not required. Only in the required case
 * is the scope widened with the OS user, encrypted password and domain. The script input then gets
 * those three lines added to the base lines. connect-to-pw is always true here, whereas the base
 * class sets it to true only without OS authentication.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.shared.util.exception.PssInternalException;

public class EntrySybaseOsConnectionVerify extends EntrySybaseVerifyInstance {

   public EntrySybaseOsConnectionVerify(SetupProcess process) throws PssInternalException {
      super(process);
   }

   @Override
   protected boolean isScopeExist(boolean willThrowExIfNotExist) throws PssInternalException {
      // The base scope is checked first, so a missing base value ends the check before any OS
      // scope is added.
      if (!super.isScopeExist(willThrowExIfNotExist)) {
         return false;
      }

      // The cast requires the setup process to implement InterfaceSetupProcessWithOsAuthetication.
      InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();

      if (process.isOsAuthenticationRequired(false)) {
         addScope("os-user");
         addScope("os-encrypted-password");
         addScope("os-domain");
      }

      // The check is repeated after the OS scopes are added, so a missing OS user, password or
      // domain is also caught.
      return super.isScopeExist(willThrowExIfNotExist);
   }

   @Override
   protected void execute() throws PssInternalException {
      InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();

      if (process.isOsAuthenticationRequired(false)) {
         super.execute();
      }
   }

   @Override
   protected boolean getStdinConnectToPw() throws PssInternalException {
      return true;
   }

   @Override
   protected ScriptInput getInput() throws PssInternalException {
      ScriptInput input = super.getInput();

      input.addLineDirect("os-user", getParameters());
      input.addLineDirect("os-encrypted-password", getParameters());
      input.addLineDirect("os-domain", getParameters());

      return input;
   }
}
