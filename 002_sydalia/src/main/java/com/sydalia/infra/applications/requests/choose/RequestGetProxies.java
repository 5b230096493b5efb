/*
 * Answers a request for the list of proxy aliases. Each stored proxy goes through isRequired, and
 * the alias of each kept proxy is added as a proxy-alias child of a single proxies element in the
 * response. A proxy is kept when all technologies are shown or when the request names no
 * db-vendor. Otherwise it is kept only when the DBMS read from its registry entry maps to an
 * Oracle or SQL Server type that the named vendor's technology supports.
 */
package com.sydalia.infra.applications.requests.choose;

import com.sydalia.infra.applications.types.DatabaseVendorFactory;
import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.types.technology.AvailableTechnologies;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.pw.setup.components.types.dbtype.DbType;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeSqlServer;
import com.sydalia.pw.setup.components.types.dbtype.FactoryDbType;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetProxies implements InterfaceRequestXml {
   public static final String REQUEST_CODE = "get-proxies";

   public static final String PROXY_ALIAS = "proxy-alias";

   /**
    * Returns null, so the only output of this request is what doWork writes into the response
    * element.
    */
   @Override
   public InputStream getReturnedStream() throws Throwable {
      return null;
   }

   @Override
   public void doWork(Element request, Element response) throws Throwable {
      // JDOM's getChildText gives null when db-vendor is absent, and isRequired treats that null
      // as "no vendor filter".
      String vendor = request.getChildText("db-vendor");
      // The proxies element is added even when no alias matches, so an empty result still comes
      // back as an empty proxies element.
      Element result = new Element("proxies");
      for (DbProxy dbProxy : DbProxies.loadAll(true)) {
         if (isRequired(dbProxy, vendor)) {
            result.addContent(new Element(PROXY_ALIAS).setText(dbProxy.getAlias()));
         }
      }
      response.addContent(result);
   }

   /**
    * Decides for one proxy. The two early returns skip the registry lookup entirely. Example: with
    * show-all off and vendor set, a proxy whose DBMS maps to an Oracle type is kept only if the
    * vendor's technology reports Oracle support.
    */
   private boolean isRequired(DbProxy dbProxy, String vendor) throws PssInternalException {
      if (AvailableTechnologies.isShowAll()) {
         return true;
      }
      if (vendor == null) {
         return true;
      }
      // The DBMS name is read from the registry for this proxy and mapped to a DbType. Only the
      // Oracle and SQL Server subclasses can lead to true.
      String dbms = QuickRegistry.getValue("/registry/products/pw/focalpoint/database/dbms", dbProxy);
      DbType dbType = new FactoryDbType().getByName(dbms);
      if (dbType instanceof DbTypeOracle) {
         // The vendor lookup sits inside each branch, so it runs only for proxies whose DBMS is
         // one of the two handled types.
         TechnologyCode technology = new DatabaseVendorFactory().getByName(vendor);
         if (technology.isSupportForPwOracle()) {
            return true;
         }
      }
      if (dbType instanceof DbTypeSqlServer) {
         TechnologyCode technology = new DatabaseVendorFactory().getByName(vendor);
         if (technology.isSupportForPwSqlServer()) {
            return true;
         }
      }
      // Any other DBMS type, or a handled type that the vendor does not support, excludes the
      // proxy.
      return false;
   }
}
