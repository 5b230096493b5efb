package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.InfraQueriesBuilder;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCodeFocal;
import com.sydalia.infra.setup.core.types.technology.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.technology.TechnologyCode;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.util.communication.ClientRequestor;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.GuiOnlyPwAdminResource;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.tpm.setup.components.RegisteredProductTpm;

import java.util.ArrayList;

import org.jdom.Element;

/**
 * Analyzes the status in warehouse
 *
 */
public class AnalyzerWarehouseProcessesStatus extends AbstractLocalIvpAnalyzer {
  /**
   * This is the resource id for the message about a failed warehouse process.
   */
  public static final int WAREHOUSE_PROCESS_FAILED = 11772;

  /*
   * (non-Javadoc)
   * @see com.sydalia.infra.agents.core.analyzer.workers.AbstractLocalIvpAnalyzer#analyzeOnMain()
   */
  @Override
  public void analyzeOnMain() throws PssInternalException {
    // The check runs only for focal installations of products other than infrastructure.
    if (!isAnalyzeRelevant())
      return;

    // bring process status from the warehouse
    Element processesStatus = getProcessesStatus();

    // analyze results
    analyzeResponse(processesStatus);
  }

  /**
   * sends the request to the server
   *
   * @throws PssInternalException
   */
  private Element getProcessesStatus() throws PssInternalException {
    // The query is built for "pw", and the select_process query is taken from the predefined pw
    // queries file, sorted by the first column.
    InfraQueriesBuilder queriesBuilder = new InfraQueriesBuilder("pw", true);

    String baseName = "select_process";
    Parameters parameters = new Parameters();
    parameters.setParameter("sort-order", "1");
    queriesBuilder.addPredefinedInfra(baseName, baseName, "ps_pw_predefined_queries.xml", null, parameters.getJre14Parameters(), null);

    // setting the server
    ClientRequestor clientRequestor = new ClientRequestor("pw-data-retrieve", "/proxy/" + getAgent().getServer().getProxy());

    // sending request
    return queriesBuilder.sendRequest(clientRequestor).getXml().getRootElement();
  }

  /**
   * @return whether this analyzer should perform
   *         no need in case the installation is not focal or the product is infrastructure
   */
  private boolean isAnalyzeRelevant() {
    // Other installation codes are skipped.
    if (!getAgent().getInstallationCode().equals(InstallationCodeFocal.FOCAL))
      return false;

    // Infrastructure is skipped because it has no warehouse technologies of its own to match.
    if (getAgent().getProductCode().equals(RegisteredProductInfrastructure.PRODUCT_CODE))
      return false;

    return true;
  }

  /**
   * Each row whose status is "FL" and whose APPTIER is one of this product's technologies produces
   * one message. Errors at any level of the answer are checked first.
   */
  private void analyzeResponse(Element xml) throws PssInternalException {
    // checking the return code
    XmlAnswer.checkNoErrorAllLevels(xml);

    // get relevant technologies
    ArrayList<String> technologies = new ArrayList<String>();
    // The list is filled in place, and which values go in depends on the product code.
    getRelevantTechnologies(technologies);

    // goes over record and in case that status is failed - creates a message
    Element rowset = xml.getChild("rowset");
    // The rows are read from the "rowset" child of the response.
    for (Element row : XmlUtility.getChildren(rowset, "row")) {
      String apptierTechnology = row.getChildText("APPTIER");
      String processStatus = row.getChildText("STATUS");

      // skipping if not failed
      if (!processStatus.equals("FL"))
        continue;

      // skipping if irrelevant technology
      if (!technologies.contains(apptierTechnology))
        continue;

      // reporting failed status
      UiMessage message = new UiMessage(WAREHOUSE_PROCESS_FAILED);
      // The AGENT code is turned into a display name through the admin resources.
      message.setParameter("process-name", translateProcessName(row.getChildText("AGENT")));
      addMessage(message);
    }
  }

  /**
  *
  * @param processCode
  * @return translated process name
  * @throws PssInternalException
  */
  private String translateProcessName(String processCode) throws PssInternalException {
    // The key is lowercased. For the code "AB" the key is "iab_process".
    return GuiOnlyPwAdminResource.getInstance().getResource(EnhancedString.lower("i" + processCode + "_PROCESS"));
  }

  /**
   * fills the relevant technologies for the specific product
   * 
   * @param technologies
   * @throws PssInternalException
   */
  private void getRelevantTechnologies(ArrayList<String> technologies) throws PssInternalException {
    // For the pw product, rows are matched against an empty APPTIER value.
    if (getAgent().getProductCode().equals(RegisteredProductPw.PRODUCT_CODE)) {
      technologies.add("");
      return;
    }

    // For the tpm product, only "TC" rows are matched.
    if (getAgent().getProductCode().equals(RegisteredProductTpm.PRODUCT_CODE)) {
      technologies.add("TC");
      return;
    }

    // Other products use the technologies registered for their product code on this proxy.
    DbProxy dbProxy = getAgent().getServer().getProxy();
    TechnologiesCodes technologiesCodes = RegisteredProducts.getInstance().getProductTechnologies(getAgent().getProductCode(), dbProxy);

    // goes over the technologies
    for (TechnologyCode technologyCode : technologiesCodes.getAll())
      technologies.add(technologyCode.getCode());

  }
}
