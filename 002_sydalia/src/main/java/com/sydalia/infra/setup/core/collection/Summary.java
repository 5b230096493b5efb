package com.sydalia.infra.setup.core.collection;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntry;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.ui.UiByteSize;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The summary that a setup shows before it runs: what each of its processes will install, edit
 * or uninstall, the messages of the products, the advanced parameters the user changed from their
 * defaults, and the disk space its packages take on each server.
 */
public class Summary
{
  private static final String PURGE_ENABLED_PATH = "/registry/products/pw/purge/parameters/purge-enabled";

  private SetupProcess m_process;
  private CollectionEntry m_entry;
  private StringBuffer m_productMessages = new StringBuffer();
  private StringBuffer m_advancedChanges = new StringBuffer();
  private StringBuffer m_components = new StringBuffer();
  private LinkedHashMap<String, Long> m_diskSpace = new LinkedHashMap<String, Long>();

  /**
   * @param process the process the summary is shown for
   * @param entry the collection entry that shows it
   */
  public Summary(SetupProcess process, CollectionEntry entry)
  {
    m_process = process;
    m_entry = entry;
  }

  public void addProductMessage(UiMessage message) throws PssInternalException
  {
    // One line per message, in the language of the process's parameters.
    m_productMessages.append(message.getTextSafe(new UiLanguage(m_process.getParameters()), false)).append("\n");
  }

  /**
   * Lists the advanced parameter with its value, when the user changed it from its default.
   */
  public void addAdvancedChange(String parameterName) throws PssInternalException
  {
    addAdvancedChange(parameterName, m_process.getParameters().getParameterValue(parameterName, false));
  }

  /**
   * @param niceValue the value as the user reads it
   */
  public void addAdvancedChange(String parameterName, String niceValue) throws PssInternalException
  {
    addAdvancedChange(parameterName, niceValue, false);
  }

  /**
   * @param always list it even when it keeps its default
   */
  public void addAdvancedChange(String parameterName, String niceValue, boolean always) throws PssInternalException
  {
    // The entry's defaults decide: a parameter still at its default is left out unless always is
    // set.
    if (!always && !m_entry.getDefaults().isChangedForSummary(parameterName))
      return;
    m_advancedChanges.append(parameterName).append(": ").append(niceValue).append("\n");
  }

  public void addComponents(ComponentsInstallations components) throws PssInternalException
  {
    if (components == null)
      return;
    // One line per component, giving its mode, its type and the name of its server.
    for (ComponentInstallation component : components.getList())
      m_components.append(component.getMode()).append(" ").append(component.getComponentInstallationType())
        .append(" on server ").append(component.getServer().getName()).append("\n");
  }

  /**
   * Adds the size of a package that goes to the server.
   */
  public void addDiskSpace(DbServer server, long bytes) throws PssInternalException
  {
    // Sizes add up per server name. Packages of 300 and 200 bytes for one server show as 500
    // bytes, and the servers keep the order in which they were first added.
    String name = server.getName();
    Long current = m_diskSpace.get(name);
    m_diskSpace.put(name, Long.valueOf((current == null ? 0L : current.longValue()) + bytes));
  }

  /**
   * @return "enabled" or "disabled", in the given language: whether the proxy's repository purges
   *         the data it keeps, historical data of uninstalled instances included
   */
  public static String getPurgeEnabledString(UiLanguage language, DbProxy proxy) throws PssInternalException
  {
    // The value is read per proxy id, and a proxy with none set counts as enabled.
    boolean enabled = QuickRegistry.getValueBooleanWithDefault(PURGE_ENABLED_PATH, proxy.getId(), true);
    UiMessage message = new UiMessage(enabled ? "enabled" : "disabled");
    return message.getTextSafe(language, false);
  }

  public String getText()
  {
    StringBuffer text = new StringBuffer();
    // Each part appears only when it has content. Product messages have no heading of their own.
    if (m_components.length() > 0)
      text.append("Components:\n").append(m_components);
    if (m_productMessages.length() > 0)
      text.append(m_productMessages);
    if (m_advancedChanges.length() > 0)
      text.append("Advanced settings:\n").append(m_advancedChanges);
    if (!m_diskSpace.isEmpty())
    {
      text.append("Disk space required:\n");
      for (Map.Entry<String, Long> server : m_diskSpace.entrySet())
        text.append(server.getKey()).append(": ").append(UiByteSize.getText(server.getValue().longValue())).append("\n");
    }
    return text.toString();
  }
}
