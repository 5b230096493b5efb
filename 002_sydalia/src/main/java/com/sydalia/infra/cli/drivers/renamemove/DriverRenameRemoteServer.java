/*
 * Command-line driver that renames a database server on the main JVM path. The new name is
 * lowercased and the old server is resolved from the old-name argument. The rename is refused with
 * 17944 when another server under the same proxy already has the new name, and with 17945 when the
 * server holds an infrastructure listener. Otherwise the name is set and saved.
 */
package com.sydalia.infra.cli.drivers.renamemove;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * rename a remote server name<br>
 * fails when the server is not remote (it contains an infra listener)<br>
 * invoked : .\bin\psin_infra -db-servers -rename-server -old-name proxy_root -new-name db_root
 */
public class DriverRenameRemoteServer extends DriverRunThroughMainLocally {

  @Override
  protected void addValidArguments() throws PssInternalException {
    getArguments().addValidArgument("proxy-alias");
    getArguments().addValidArgument("old-name");
    getArguments().addValidArgument("new-name");
  }

  @Override
  protected void doWorkOnMainJvm() throws PssInternalException {
    // Lowercasing happens before the duplicate lookup, so -new-name DB1 is checked and stored as
    // db1.
    String newName = EnhancedString.lower(getArguments().getArgument("new-name", true));
    DbServer server = getArguments().getServerByArgumentUsingProxyIfRequired("old-name", false, false);
    
    DbServer otherServer = DbServer.loadByProxyAndName(server.getProxy(), newName, true, false);
    if(otherServer!= null){
      InfraException infraException = new InfraException(null, "new server name already exists");
      infraException.setErrorNumber(17944);
      infraException.setParameter("server", newName);
      throw infraException;
    }
    
    if(RegisteredProductInfrastructure.containsListener(server, true)){
      InfraException infraException = new InfraException(null, "server is not remote");
      infraException.setErrorNumber(17945);
      infraException.setParameter("server", server.getName());
      throw infraException;
    }
    
    // The name changes only in memory until update saves it; both refusal checks have already
    // passed by this point.
    server.setName(newName);
    server.update();
  }
}
