/*
 * Changes the physical name by which one server is reached, running as the main. The server is
 * resolved by getServerByArgumentUsingProxyIfRequired, and RenameServerFullName applies the
 * required new-name argument to it.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.server.RenameServerFullName;
import com.sydalia.shared.util.exception.PssInternalException;

/**
 * change the physical (full) name by which a server is reached<br>
 * invoked : .\bin\psin_infra -rename-server-physical-name -server name -new-name full.name
 */
public class DriverRenameServerFullName extends DriverRunThroughMainLocally {

  @Override
  protected void addValidArguments() throws PssInternalException {
    getArguments().addValidArgument("proxy-alias");
    getArguments().addValidArgument("server");
    getArguments().addValidArgument("new-name");
    super.addValidArguments();
  }

  @Override
  protected void doWorkOnMainJvm() throws PssInternalException {
    DbServer server = getArguments().getServerByArgumentUsingProxyIfRequired(false, false);
    // The new name is passed exactly as typed. Unlike DriverRenameServer, this driver does not
    // lowercase it.
    new RenameServerFullName(server, getArguments().getArgument("new-name", true)).invoke();
  }
}
