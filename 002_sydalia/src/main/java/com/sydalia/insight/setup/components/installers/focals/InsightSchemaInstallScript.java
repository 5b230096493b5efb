/*
 * Configures the shared schema install script for this product. The parent is built with this
 * product's own code, then the schema code is replaced by "IS" followed by the other product's
 * code passed in; for example, "XY" gives "ISXY".
 */
package com.sydalia.insight.setup.components.installers.focals;

import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.util.exception.PssInternalException;

public class InsightSchemaInstallScript extends SchemaInstallScript {
    public InsightSchemaInstallScript(SetupProcess setupProcess, String indepthProductCode, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, RegisteredProductInsight.PRODUCT_CODE, componentInstallation);
        setSchemaCode("IS" + indepthProductCode);
    }
}
