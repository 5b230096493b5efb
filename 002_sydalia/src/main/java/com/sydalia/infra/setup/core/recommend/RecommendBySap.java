/*
 * Builds a database-tier recommendation from the parameters of an SAP setup process. The
 * constructor maps the detected database type to a technology code and drops the recommendation
 * when the proxy's Oracle or SQL Server environment does not support that technology. It then
 * derives server and instance names and assembles a parameter set of instance naming plus SAP
 * interface values, stored under names supplied by a technology-specific tier process. Any early
 * return leaves setRecommendData uncalled. simulateRecommendDb is a separate static helper that
 * names the database type matching a proxy's environment.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.processes.SetupProcessTierDb2;
import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class RecommendBySap extends RecommendAbstract {

  /**
   * Type names are matched case-insensitively in getDbTechnologyCode, and simulateRecommendDb
   * returns them as they are, so its result maps back to the Oracle or SQL Server technology.
   */
  private static final String DB_ORACLE = "ORACLE";
  private static final String DB_SQL_SERVER = "MSSQL";

  public RecommendBySap(DbInstance sourceInstance, SetupProcess process) throws PssInternalException {

    // Set before any check, so it is in effect even when the constructor returns early without
    // recommendation data.
    setLocateServer(true);

    if (!isRecommendStartAllowed(process)) {
      return;
    }

    Parameters sapParameters = process.getParameters();

    // Null means the detected type is none of ORACLE, DB2, MSSQL or SYBASE; that case has already
    // been traced.
    TechnologyCode recommendedTechnology = getDbTechnologyCode(sapParameters);
    if (recommendedTechnology == null) {
      return;
    }

    ProxyConfiguration configuration = new ProxyConfiguration(process.getProxy());

    String message = "skip recommendation - configuration not match the technology: ";
    // Example: in an Oracle environment with detected type SYBASE, the recommendation is dropped
    // here if that code lacks Oracle support. An environment that is neither Oracle nor SQL Server
    // passes both checks.
    if (configuration.isOracleEnvironment() && !recommendedTechnology.isSupportForPwOracle()) {
      SetupLogger.trace(new StringBuffer().append(message).append(recommendedTechnology.getCode()).toString());
      return;
    }
    if (configuration.isSqlServerEnvironment() && !recommendedTechnology.isSupportForPwSqlServer()) {
      SetupLogger.trace(new StringBuffer().append(message).append(recommendedTechnology.getCode()).toString());
      return;
    }

    // db-server is read with the required flag and serves as the machine name and, for SQL Server,
    // as the source of the instance name.
    String recommendedServerName = sapParameters.getParameterValue("db-server", true);
    String recommendedInstanceName = getRecommendedInstance(recommendedTechnology, recommendedServerName, sapParameters);

    Parameters recommendedParameters = getRecommendedParameters(sapParameters, recommendedTechnology, recommendedServerName, recommendedInstanceName);

    setRecommendData(sourceInstance, recommendedTechnology, recommendedServerName, recommendedInstanceName, recommendedParameters);
  }

  private Parameters getRecommendedParameters(Parameters sapParameters, TechnologyCode recommendedTechnologyCode, String recommendedServerName, String recommendedInstanceName)
      throws PssInternalException {
    Parameters recommendedParameters = new Parameters();
    setInstanceParameter(recommendedParameters, recommendedTechnologyCode, recommendedServerName, recommendedInstanceName);

    setInterpointParameters(recommendedParameters, recommendedTechnologyCode, sapParameters);

    return recommendedParameters;
  }

  /**
   * SQL Server and Sybase store the server as the instance's own machine name, while Oracle and
   * DB2 store it as the collector machine; instance-name is set for all four.
   */
  private void setInstanceParameter(Parameters recommendedParameters, TechnologyCode recommendedTechnology, String recommendedServerName, String recommendedInstanceName)
      throws PssInternalException {

    recommendedParameters.setParameter("instance-name", recommendedInstanceName);
    if (recommendedTechnology.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL) || recommendedTechnology.equals(RegisteredProductSybase.TECHNOLOGY_SYBASE)) {
      recommendedParameters.setParameter("instance-server-machine-name", recommendedServerName);
    } else {
      recommendedParameters.setParameter("collector-server-machine-name", recommendedServerName);
    }
  }

  private void setInterpointParameters(Parameters recommendedParameters, TechnologyCode recommendedTechnologyCode, Parameters sapParameters) throws PssInternalException {

    // Sybase has no tier process in getSetupProcess, so a Sybase recommendation carries only the
    // instance parameters.
    InterfaceSetupProcessWithSapInterpoint sapInterpoint = getSetupProcess(recommendedTechnologyCode);
    if (sapInterpoint == null) {
      return;
    }

    // Each call copies one SAP value under the name the target tier uses for it; for example,
    // client-id is stored under whatever getParameterNameClientId returns for that technology.
    setParameter(recommendedParameters, sapInterpoint.getParameterNameClientId(), "client-id", sapParameters);

    setParameter(recommendedParameters, sapInterpoint.getParameterNameApplicationServer(), "default-app-server", sapParameters);

    setParameter(recommendedParameters, sapInterpoint.getParameterNameSystemNumber(), "db-system-number", sapParameters);

    setParameter(recommendedParameters, sapInterpoint.getParameterNameSystemName(), "sap-system", sapParameters);

    setParameter(recommendedParameters, sapInterpoint.getParameterNameSapUser(), "sap-user", sapParameters);

    setParameter(recommendedParameters, sapInterpoint.getParameterNameSapEncryptedPassword(), "sap-encrypted-password", sapParameters);

    // The addon flag is set to true whenever a tier process exists, independent of the SAP values
    // copied above.
    recommendedParameters.setParameter(sapInterpoint.getParameterNameAddonInstalled(), true);
  }

  /**
   * Argument order is the target name first, then the SAP source name; the source is read with the
   * required flag.
   */
  private void setParameter(Parameters recommendedParameters, String setParameterName, String getParameterName, Parameters sapParameters) throws PssInternalException {

    recommendedParameters.setParameter(setParameterName, sapParameters.getParameterValue(getParameterName, true));
  }

  /**
   * The tier process objects are used here only to supply parameter names; Sybase and any other
   * code yield null.
   */
  private InterfaceSetupProcessWithSapInterpoint getSetupProcess(TechnologyCode recommendedTechnologyCode) {
    if (recommendedTechnologyCode.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL)) {
      return new SetupProcessTierSqlServer();
    } else if (recommendedTechnologyCode.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE)) {
      return new SetupProcessTierOracle();
    } else if (recommendedTechnologyCode.equals(RegisteredProductDb2.TECHNOLOGY_DB2)) {
      return new SetupProcessTierDb2();
    }
    return null;
  }

  private String getRecommendedInstance(TechnologyCode recommendedTechnologyCode, String recommendedServerName, Parameters parameters) throws PssInternalException {
    if (recommendedTechnologyCode.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL)) {
      // For SQL Server the instance name is the upper-cased server name, e.g. server dbhost01
      // gives DBHOST01; the other technologies use detected-sid.
      return EnhancedString.upper(recommendedServerName);
    }
    return parameters.getParameterValue("detected-sid", true);
  }

  /**
   * Depends only on the proxy: any environment that is not Oracle yields MSSQL, so this never
   * returns a DB2 or Sybase type.
   */
  public static String simulateRecommendDb(DbProxy dbProxy) throws PssInternalException {
    if (DbmsParameters.isOracleEnvironment(dbProxy)) {
      return DB_ORACLE;
    }
    return DB_SQL_SERVER;
  }

  private TechnologyCode getDbTechnologyCode(Parameters parameters) throws PssInternalException {

    String dbType = parameters.getParameterValue("detected-db-type", true);

    // Matching ignores case, so a detected type of oracle or Oracle both map to the Oracle
    // technology.
    if (dbType.equalsIgnoreCase(DB_ORACLE)) {
      return RegisteredProductOracle.TECHNOLOGY_ORACLE;
    } else if (dbType.equalsIgnoreCase("DB2")) {
      return RegisteredProductDb2.TECHNOLOGY_DB2;
    } else if (dbType.equalsIgnoreCase(DB_SQL_SERVER)) {
      return RegisteredProductSqlServer.TECHNOLOGY_SQL;
    } else if (dbType.equalsIgnoreCase("SYBASE")) {
      return RegisteredProductSybase.TECHNOLOGY_SYBASE;
    }

    // An unrecognised type, e.g. INFORMIX, is traced and yields null, which makes the constructor
    // return without data.
    SetupLogger.trace(new StringBuffer().append("skip recommendation - unknown db type ").append(dbType).toString());
    return null;
  }

  /**
   * Fixed reason resource number for every SAP-based recommendation.
   */
  protected int getReasonResource() throws PssInternalException {
    return 11246;
  }
}
