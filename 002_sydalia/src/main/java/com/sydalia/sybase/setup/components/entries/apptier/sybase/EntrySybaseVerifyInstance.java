/*
 * Verifies a Sybase instance by running the sy-verify-instance script against the collector
 * database server, then records the Sybase version the script reports. The constructor scopes the
 * proxy id, collector and instance servers, instance name, port, user and encrypted password.
 * getInput turns these values into script input lines, and execute runs the script. setVersion
 * then stores sybase-version, and the instance name is stored through SetupProcessTierRemote.
 * Subclasses can override getInput and getStdinConnectToPw to change what the script receives.
 */
package com.sydalia.sybase.setup.components.entries.apptier.sybase;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.services.core.setup.InterfaceSetupProcessWithOsAuthetication;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryVerifierNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessTierRemote;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.sybase.setup.components.processes.SetupProcessTierSybase;

import java.util.LinkedList;

public class EntrySybaseVerifyInstance extends CollectionEntryVerifierNoResponse {

   public EntrySybaseVerifyInstance(SetupProcess setupProcess) throws PssInternalException {
      super(setupProcess, null);

      addScope("detected-proxy-id");

      addScope("collector-server-machine-name");
      addScope("instance-server-machine-name");

      addScope("sybase-instance-name");
      addScope("sybase-port");
      addScope("sybase-i3-user");
      addScope("sybase-i3-encrypted-password");
   }

   /**
    * Builds the script input by hand with auto input turned off: each scoped value is added under
    * a script key, and the password is copied directly from the parameters.
    */
   protected ScriptInput getInput() throws PssInternalException {
      ScriptInput input = new ScriptInput();

      input.setAutoInput(false);
      input.addLine("server", getParameters().getParameterValue("collector-server-machine-name", true));
      input.addLine("instance-server", getParameters().getParameterValue("instance-server-machine-name", true));
      input.addLine("instance-name", getParameters().getParameterValue("sybase-instance-name", true));
      input.addLine("port", getParameters().getParameterValue("sybase-port", true));
      input.addLine("username", getParameters().getParameterValue("sybase-i3-user", true));
      input.addLineDirect("sybase-i3-encrypted-password", getParameters());

      input.addLineWithoutValue("/products/i3fp/install/properties/output-script");
      input.addLine("ischeckversion", true);

      input.addLine("monitor-port", "");

      // The value comes from getStdinConnectToPw, so a subclass can change this one line without
      // rebuilding the input.
      input.addLine("connect-to-pw", getStdinConnectToPw());

      return input;
   }

   /**
    * Returns true only when OS authentication is not required; with OS authentication required the
    * script gets false, unless a subclass overrides this.
    */
   protected boolean getStdinConnectToPw() throws PssInternalException {
      InterfaceSetupProcessWithOsAuthetication process = (InterfaceSetupProcessWithOsAuthetication) getSetupProcess();

      boolean stdinConnectToPw = !process.isOsAuthenticationRequired(false);

      return stdinConnectToPw;
   }

   @Override
   protected void execute() throws PssInternalException {
      SetupProcessTierSybase process = (SetupProcessTierSybase) getSetupProcess();
      // The script runs on the collector database server held by the tier process, so the setup
      // process must be a SetupProcessTierSybase or the cast fails.
      ScriptCollection script = runScript(getSetupProcess(), "sy-verify-instance", getInput(), process.getCollectorDbServer());

      // The version is read before the instance name is stored; if no version is found an
      // exception is thrown and the instance name is not set.
      setVersion(script);

      SetupProcessTierRemote.setInstanceName(getParameters(), getDefaults(), "sybase-instance-name");
   }

   /**
    * If the script did not need to run, sybase-version is set to 10 only when absent. Otherwise
    * the first detect result whose name ends in "version" supplies the value. Other result types
    * are skipped, and an InfraException is thrown if nothing matches.
    */
   private void setVersion(Script script) throws PssInternalException

   {
      LinkedList<ScriptResult> results = script.getScriptResults();
      boolean versionSet = false;

      // When the script was not run, fall back to version 10 unless a version is already known
      if (!script.isRunScriptRequired()) {
         if (getParameters().getParameter("sybase-version", false) == null) {
            setParameterAndForceDefaults("sybase-version", 10);
         }

         return;
      }

      for (ScriptResult result : results) {
         if (!(result instanceof ScriptResultDetect)) {
            continue;
         }

         String name = ((ScriptResultDetect) result).getDetectedName();
         String value = ((ScriptResultDetect) result).getDetectedValue();

         // Only the suffix is compared, so any detected name ending in "version" matches; the
         // break keeps only the first such result.
         if (name.endsWith("version")) {
            setParameterAndForceDefaults(new Parameter("sybase-version", value));
            versionSet = true;
            break;
         }
      }

      if (!versionSet) {
         throw new InfraException(null, "could not find Sybase version in script results");
      }
   }

   @Override
   protected CollectionEntryPriority getPriority() throws PssInternalException {
      return CollectionEntryPriority.VALUES_BYPASS;
   }
}
