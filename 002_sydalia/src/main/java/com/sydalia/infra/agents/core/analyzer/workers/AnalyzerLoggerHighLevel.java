/*
 * Reports loggers left at a detailed level for this agent's product, on FOCAL installations only.
 * Each XML file in the logger settings folder is parsed, and isLoggerOn tests its level.
 * getProductCode maps the file name to a product, and loggers matching the agent's product are
 * collected by file name. A single message then lists them all.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.javelin.util.logging.Level;
import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCodeFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.io.File;
import java.util.HashSet;

import org.jdom.Element;

public class AnalyzerLoggerHighLevel extends AbstractLocalIvpAnalyzer
{
    private HashSet<String> m_loggersNames;

    protected void analyzeOnMain() throws PssInternalException
    {
        if (!getAgent().getInstallationCode().equals(InstallationCodeFocal.FOCAL))
        {
            return;
        }

        // Relative path, so it resolves against the process working directory.
        File loggersFolder = new File("./products/i3fp/registry/products/infrastructure/logger/settings/loggers/");
        m_loggersNames = new HashSet<String>();

        for (File loggerFile : new EnhancedFile(loggersFolder).listFilesJreBugBypass())
        {
            // Non-XML files are skipped before parsing, so only XML reaches XmlBuilder.
            if (!new EnhancedFile(loggerFile).isXml())
            {
                continue;
            }
            Element logger = new XmlBuilder(loggerFile).getRoot();
            if (!isLoggerOn(logger))
            {
                continue;
            }

            // The level test runs before the product test, so every XML file is parsed even when
            // its product does not match.
            if (!isRelevant(loggerFile.getName()))
            {
                continue;
            }

            // A set keeps each name once; the order in the message is not fixed.
            m_loggersNames.add(loggerFile.getName());
        }

        reportError();
    }

    private boolean isRelevant(String loggerName) throws PssInternalException
    {
        ProductCode productCode = getProductCode(loggerName);
        if (productCode.equals(getAgent().getProductCode()))
        {
            return true;
        }
        return false;
    }

    private ProductCode getProductCode(String loggerName) throws PssInternalException
    {
        // Lower-cased substring tests run in a fixed order and the first match wins:
        // "oracle_insight.xml" maps to the insight product because insight is tested first. The
        // "web" and "com.sydalia.fs" tests match only at the start of the name, and anything
        // unmatched falls to infrastructure.
        loggerName = EnhancedString.lower(loggerName);

        if (loggerName.contains("insight"))
        {
            return RegisteredProductInsight.PRODUCT_CODE;
        }
        if (loggerName.contains("alerts"))
        {
            return RegisteredProductAlertsFocal.PRODUCT_CODE;
        }
        if (loggerName.contains("db2"))
        {
            return RegisteredProductDb2.PRODUCT_CODE;
        }
        if (loggerName.contains("oracle"))
        {
            return RegisteredProductOracle.PRODUCT_CODE;
        }
        if (loggerName.contains("com.sydalia.pw"))
        {
            return RegisteredProductPw.PRODUCT_CODE;
        }
        if (loggerName.contains("i4sap"))
        {
            return RegisteredProductSap.PRODUCT_CODE;
        }
        if (loggerName.startsWith("web"))
        {
            return RegisteredProductWeb.PRODUCT_CODE;
        }
        if (loggerName.startsWith("com.sydalia.fs"))
        {
            return RegisteredProductForesight.PRODUCT_CODE;
        }

        return RegisteredProductInfrastructure.PRODUCT_CODE;
    }

    private void reportError() throws PssInternalException
    {
        // No message when nothing matched.
        if (m_loggersNames.size() == 0)
        {
            return;
        }
        UiMessage message = new UiMessage(11586);
        message.setParameter("loggers", new EnhancedSet(m_loggersNames).toNiceString(", "));
        addMessage(message);
    }

    public static boolean isLoggerOn(Element loggerConf) throws PssInternalException
    {
        Level myLevel = com.sydalia.shared.util.logger.Level.parse(XmlUtility.getChildTextMandatory(loggerConf,
            "level"));

        // Loggers are "on" when their level value is strictly below CONFIG, so a logger set to
        // CONFIG itself is not reported.
        if (myLevel.intValue() < com.sydalia.shared.util.logger.Level.CONFIG.intValue())
        {
            return true;
        }

        return false;
    }
}
