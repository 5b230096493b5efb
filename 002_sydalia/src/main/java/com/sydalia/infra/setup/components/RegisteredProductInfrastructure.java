/*
 * Registers the infrastructure product with the setup core: its product code, three component
 * installation types, three technologies and the handler that drives its setup. Its static helpers
 * walk a server's installations and compare each one's product code with PRODUCT_CODE. They use
 * this to report whether the server holds an infrastructure installation (the "listener" checks)
 * or an installation of any other product, or to return the infrastructure installation itself.
 * The public constants are shared single instances, and the code below compares them with equals.
 */
package com.sydalia.infra.setup.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeBa;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeI3fp;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeMain;
import com.sydalia.infra.setup.components.types.InstallationCodeBa;
import com.sydalia.infra.setup.components.types.InstallationCodeMain;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.components.types.TechnologyCodePeopleSoft;
import com.sydalia.infra.setup.components.types.TechnologyCodeSapInterPoint;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;

public class RegisteredProductInfrastructure extends RegisteredProduct {
  
  /**
   * Shared constants; the installation scans below match installations to this product by
   * comparing with PRODUCT_CODE.
   */
  public static final ProductCodeInfrastructure PRODUCT_CODE = new ProductCodeInfrastructure();
  public static final TechnologyCodeSiebel TECHNOLOGY_SIEBEL = new TechnologyCodeSiebel();
  public static final TechnologyCodePeopleSoft TECHNOLOGY_PEOPLESOFT = new TechnologyCodePeopleSoft();  
  public static final TechnologyCodeSapInterPoint TECHNOLOGY_SAP_INTERPOINT = new TechnologyCodeSapInterPoint();
  
  public static final InstallationCodeBa INSTALLATION_BA = new InstallationCodeBa();
  public static final InstallationCodeMain INSTALLATION_MAIN = new InstallationCodeMain();
  
  public static final ComponentInstallationTypeMain TYPE_MAIN = new ComponentInstallationTypeMain();
  /**
   * TYPE_FOCAL holds a ComponentInstallationTypeI3fp instance.
   */
  public static final ComponentInstallationTypeI3fp TYPE_FOCAL = new ComponentInstallationTypeI3fp();
  public static final ComponentInstallationTypeBa TYPE_BA = new ComponentInstallationTypeBa();

  @Override
  public ProductCode getProductCode() {
    return PRODUCT_CODE;    
  }
  
  @Override
  public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
    // A new collection is built on each call, with the types added in the order BA, FOCAL, MAIN.
    ComponentInstallationTypes componentInstallationTypes = new ComponentInstallationTypes();
    componentInstallationTypes.addType(TYPE_BA);
    componentInstallationTypes.addType(TYPE_FOCAL);
    componentInstallationTypes.addType(TYPE_MAIN);
    return componentInstallationTypes;
  }

  @Override
  public ProductSetupHandler getSetupHandler() {
    // Each call returns a new handler instance.
    return new ProductSetupHandlerInfrastructure();
  }
  
  public static boolean containsProductInstallation(DbServer dbServer, boolean includeUnmonitored) throws PssInternalException {
    // Passing checkInfra false makes the scan look for an installation of any product other than
    // infrastructure.
    return containsInstallation(dbServer, false, includeUnmonitored);
  }
  
  public static boolean containsListener(DbProxy dbProxy, String serverName, boolean includeUnmonitored) throws PssInternalException {
    // If no server with this name is found under the proxy, the answer is false instead of an
    // error.
    DbServer dbServer = DbServer.loadByProxyAndName(dbProxy, serverName, false, false);    
    if (dbServer == null) {
      return false;
    }
    return containsListener(dbServer, includeUnmonitored);
  }
  
  public static boolean containsListener(DbServer dbServer, boolean includeUnmonitored) throws PssInternalException {
    // Passing checkInfra true makes the scan look for the infrastructure installation itself.
    return containsInstallation(dbServer, true, includeUnmonitored);
  }

  private static boolean containsInstallation(DbServer dbServer, boolean checkInfra, boolean includeUnmonitored)
      throws PssInternalException {
    // The first matching installation decides the result. For a server holding [infra,
    // peoplesoft], checkInfra true returns at infra, while checkInfra false skips infra and
    // returns at peoplesoft. A server with only infra, or with no installations, gives false for
    // checkInfra false.
    for (DbInstallation dbInstallation : dbServer.getInstallations(includeUnmonitored)) {
      if (dbInstallation.getProduct().getProductCode().equals(PRODUCT_CODE)) {
        if (checkInfra) {
          return true;
        }
      } else if (!checkInfra) {
        return true;        
      }
    }
    return false;
  }
  
  public static DbInstallation getInfraInstallation(DbServer dbServer, boolean includeUnmonitored, boolean mandatory) throws PssInternalException {
    // Returns the first installation whose product code is infrastructure; a second one, if
    // present, would never be returned.
    for (DbInstallation dbInstallation : dbServer.getInstallations(includeUnmonitored)) {
      if (dbInstallation.getProduct().getProductCode().equals(PRODUCT_CODE)) {
        return dbInstallation;
      }
    }
    // When nothing matches, a non-mandatory call gets null and a mandatory call gets an
    // InfraException naming the server.
    if (!mandatory) {
      return null;
    }
    throw new InfraException(null, "missing infra installation on server " + dbServer.getName());
  }
  
  @Override
  public TechnologiesCodes getTechnologies() throws PssInternalException {
    // A new collection of the three supported technologies, added as PeopleSoft, SAP InterPoint,
    // Siebel.
    TechnologiesCodes technologiesCodes = new TechnologiesCodes();
    technologiesCodes.add(TECHNOLOGY_PEOPLESOFT);
    technologiesCodes.add(TECHNOLOGY_SAP_INTERPOINT);
    technologiesCodes.add(TECHNOLOGY_SIEBEL);
    return technologiesCodes;
  }
}
