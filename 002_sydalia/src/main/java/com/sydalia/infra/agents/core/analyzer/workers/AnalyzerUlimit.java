package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * Analyzing ulimit values
 * 
 * 
 */
public class AnalyzerUlimit extends AbstractRemoteIvpAnalyzer {

  /**
   * Name of setting
   */
  public static final String SETTING_ULIMIT = "ulimit-data-required";

  /*
   * (non-Javadoc)
   * 
   * @see com.sydalia.infra.agents.core.analyzer.workers.AbstractRemoteIvpAnalyzer#analyzeOnLocalMachine()
   */
  @Override
  public void analyzeOnLocalMachine() throws PssInternalException {
    // getting the os type
    LocalOsDetails os = new LocalOsDetails();

    // if ulimit is not required on this os -> no need to check further
    if (!os.getOsType().isUlimitRequired())
      return;

    // constructing command to run
    String commandLine = "ulimit -d";

    // running command
    CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(commandLine);
    // The whole output is taken after the command runs, so the parsing in getUlimitError sees the
    // complete text.
    command.run();
    String result = command.getAllResult();

    // creating error messages
    UiMessage message = getUlimitError(result);
    // A null message means unlimited, non-numeric output, or a value at or above the minimum.
    if (message == null)
      return;

    addMessage(message);
  }

  /**
   * @param result
   *          of the command
   * @return error if ulimit is low
   * @throws PssInternalException
   */
  public static UiMessage getUlimitError(String result) throws PssInternalException {
    // removing unneeded characters
    result = result.trim();

    // if unlimited return no error
    if (result.equalsIgnoreCase("unlimited"))
      return null;

    // if not a digit probably language specific result
    EnhancedString str = new EnhancedString(result);
    // Output that is not all digits, such as a localized word, is logged and treated as no error
    // rather than failing the check.
    if (!str.isDigits()) {
      AgentsLogger.getLogger().fine("assuming non english result from ulimit: " + result);
      return null;
    }

    // if ulimit is good -> return no error
    long ulimit = Long.parseLong(result);
    // The minimum comes from the setup settings. With a minimum of 1000, an output of "999" is
    // reported and "1000" is not.
    int min = SetupRegistrySettings.getInstance().getSettingInt(SETTING_ULIMIT);
    if (ulimit >= min)
      return null;

    // creating error message
    UiMessage message = new UiMessage(11103, "increase ulimit");
    message.setParameter("current", ulimit);
    return message;
  }
}
