/*
 * Standalone program that works through a fixed list of service executables under paths relative
 * to the working directory. For each one whose .exe exists, it runs
 * infra\bin\psin_service_copy.bat with that path. It then runs the .NET collector service
 * executable with its uninstall option if that file exists. Every command and its output are
 * logged.
 */
package com.sydalia.infra.upgrade.v96xToV961.updates;

import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.LogService;
import com.sydalia.shared.util.logger.Logger;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

import java.io.File;

public class UpdatePsinService {
  private Logger m_logger;

  public static void main(String args[]) {
    new UpdatePsinService().doWork();
  }   

  private void doWork() {

    // The logger has to be loaded before update() runs, because handleService and uninstallService
    // both write to m_logger.
    m_logger = LogService.loadLogger(this.getClass().getName() 
      ,null,"IN","INBA",null
      ,null,false,"infra.psin_service"); 

    ScriptOutputHandler outputHandler = new ScriptOutputHandler();
    outputHandler.setSetupMode(true);   
    try {
      update();
      outputHandler.done();
    } catch (Throwable th) {
      // Any throwable, including one from an earlier service, stops the remaining commands and is
      // reported as a single error.
      outputHandler.reportError(new UiMessage(11332, "update service failed"));
      m_logger.severe("-1",th);
    }

    // The process exits with status 0 after both success and failure. Failure is signalled only
    // through the output handler.
    System.exit(0);
  } 



  /**
   * Services are handled in the order listed, with the uninstall last. Missing executables are
   * skipped without a log entry.
   */
  private void update() throws PssInternalException {

    handleService("products/dotnet/bin/psdn_sts"); 
    handleService("products/foresight/bin/psfs_focal"); 
    handleService("products/insight/bin/psis_focal");  
    handleService("products/j2ee/bin/psje_j2c");
    handleService("products/oracle/bin/psor_fp");
    handleService("products/pulse/bin/pspu_point");
    handleService("products/pulse/bin/pspf_focal");
    handleService("products/pw/bin/pspw_focal"); 
    handleService("products/sap/bin/pssp_dataloader");
    handleService("products/sap/bin/pssp_focal");
    handleService("products/sql-server/bin/pssq_focal");
    handleService("products/sybase/bin/pssy_focal");  
    handleService("products/tpm/bin/pstp_focal");
    handleService("products/www/bin/psww_dataloader");
    handleService("products/www/bin/psww_focal");
    handleService("products/www/bin/psww_webcollector");
    uninstallService();
  } 

  public void uninstallService() throws PssInternalException {
    String uninstallFile = "products/dotnet/bin/psdn_col_service.exe";
    if (!new File(uninstallFile).exists()) {
      return;
    }  
    // The existence check uses the bare path; the option is appended only after that check has
    // passed.
    uninstallFile = uninstallFile + " -o uninstall";
    m_logger.config("-1", "running command: "+uninstallFile, null);
    CommandDynamicBufferStdHandles command=new CommandDynamicBufferStdHandles(uninstallFile);
    command.run();
    // The command output is logged but never inspected, so a failing command does not stop the
    // run.
    String  result = command.getAllResult();
    m_logger.config("-1", "result is: "+result, null);
  } 


  /**
   * Example: "products/pw/bin/pspw_focal" checks for "products/pw/bin/pspw_focal.exe". It then
   * passes the base path, without ".exe" and after the slash-to-backslash replaceAll, to the batch
   * file.
   */
  private void handleService(String servicePathBase) throws PssInternalException {
    if (!new File(servicePathBase+".exe").exists()) {
      return;
    }
    String servicePath = new EnhancedString(servicePathBase).replaceAll("/","\\");
    String shellCommand = "infra\\bin\\psin_service_copy.bat "+ servicePath;
    m_logger.config("-1", "running command: "+shellCommand, null);
    CommandDynamicBufferStdHandles command=new CommandDynamicBufferStdHandles(shellCommand);
    command.run();
    String  result = command.getAllResult();
    m_logger.config("-1", "result is: "+result, null);
  } 


}
