package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.communication.core.client.SiteConfiguration;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.renamemove.core.server.RenameServer;
import com.sydalia.shared.util.communication.CommunicationVerifier;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.users.User;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * rename a server that holds an infra listener, with its installations and the files that name it<br>
 * invoked : .\bin\psin_infra -rename-server -proxy-alias alias -old-name old -new-name new
 */
public class DriverRenameServer extends DriverRunThroughMainLocally {

  @Override
  protected void addValidArguments() throws PssInternalException {
    getArguments().addValidArgument("proxy-alias");
    getArguments().addValidArgument("old-name");
    getArguments().addValidArgument("new-name");
    getArguments().addValidArgument("keep-old-physical-name");
    getArguments().addValidArgument("installation-cd-path");
    super.addValidArguments();
  }

  @Override
  protected void doWorkOnMainJvm() throws PssInternalException {
    // Both names are lower-cased, so the rename ignores the case the user typed.
    String oldName = EnhancedString.lower(getArguments().getArgument("old-name", true));
    String newName = EnhancedString.lower(getArguments().getArgument("new-name", true));
    // Without -proxy-alias the old name is taken as the alias.
    String alias = getArguments().getArgumentWithDefault("proxy-alias", oldName);
    // By default the physical name changes along with the server name.
    boolean keepOldFullName = getArguments().getArgumentAsBooleanWithDefault("keep-old-physical-name", false);
    String cdPath = getArguments().getArgument("installation-cd-path", false);
    new RenameServer(alias, oldName, newName, getUserId(), keepOldFullName, cdPath).invoke();
  }

  /**
   * Renames the local i3 FocalPoint server, whose proxy alias is its old name, as the admin user.
   */
  public static void rename(String oldName, String newName, boolean keepOldFullName) throws PssInternalException {
    // The rename is run as the admin user, since no CLI user calls this.
    int adminId = User.loadByName(User.ADMIN_USER_NAME).getKey().intValue();
    // The old name serves as the alias too, and no installation CD path is given.
    new RenameServer(oldName, oldName, newName, adminId, keepOldFullName, null).invoke();
  }

  /**
   * Points the local i3fp.xml from one server name to the other.
   *
   * @param check leave the file as it is when it does not name the server being renamed
   */
  public static void updateI3fpXml(String fromName, String toName, boolean check) throws PssInternalException {
    SiteConfiguration configuration = new SiteConfiguration();
    configuration.load();
    // Names compare ignoring case, so a file holding OLD matches old.
    boolean addressMatches = fromName.equalsIgnoreCase(configuration.getI3fpAddress());
    boolean localMatches = fromName.equalsIgnoreCase(configuration.getLocalName());
    // With check, a file that names neither is left untouched and not saved.
    if (check && !addressMatches && !localMatches) {
      return;
    }
    // Without check both entries are set to the new name, whatever they held.
    if (addressMatches || !check) {
      configuration.setI3fpAddress(toName);
    }
    if (localMatches || !check) {
      configuration.setLocalName(toName);
    }
    configuration.save();
    // The cached site configuration is cleared so the next read sees the saved file.
    SiteConfigParms.clearCache();
  }

  /**
   * Verifies that the listener of every proxy that relays to the main answers.
   *
   * @param mustSucceed throw when a relaying proxy does not answer
   * @return whether all relaying proxies answered
   */
  public static boolean verifyProxyRelay(boolean mustSucceed) throws PssInternalException {
    CommunicationVerifier verifier = new CommunicationVerifier();
    // Stops at the first relaying proxy whose listener does not answer, leaving the rest
    // unchecked; with no relaying proxies the result is true.
    for (DbProxy proxy : DbProxies.loadAll(true)) {
      if (proxy.getRelayToMain() && !verifier.isListenerUp(proxy.getFullName(), proxy.getPort())) {
        if (mustSucceed) {
          InfraException e = new InfraException(null, "relay of proxy (" + proxy.getAlias() + ") does not answer");
          // The alias goes on the exception as a parameter as well as into its message.
          e.setParameter("proxy", proxy.getAlias());
          throw e;
        }
        return false;
      }
    }
    return true;
  }
}
