/*
 * Copies a distribution file into the GUI distribution staging directory. The proxy comes from the
 * main infrastructure product when new-fw is set, and otherwise from the named environment. doWork
 * checks the distribution source, then locates the file through DistributionSource. It then
 * rejects names that resolve outside the staging directory and copies the file. Nothing is added
 * to the response, and no stream is returned.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

public class RequestCopyStagingToGui implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "copy-staging-to-gui";
    public static final String GUI_DISTRIBUTION = "products/gui/website/webapps/i3/distribution/";

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        DistributionSource.verifyDistributionSourceOk();
        String fileName = XmlUtility.getChildTextMandatory(request, "file-name");
        boolean newFw = XmlUtility.getChildTextAsBooleanWithDefault(request, "new-fw", false);

        // stage the file under relevant dir, either the main for new fw or the environment's dir
        DbProxy dbProxy;
        if (newFw) {
            dbProxy = RegisteredProductInfrastructure.TYPE_MAIN.getProxy();
        } else {
            String environment = XmlUtility.getChildTextMandatory(request, "environment-name");
            dbProxy = DbEnvironment.loadByName(environment, true).getProxy();
        }

        File file = DistributionSource.getInstance().getFile(dbProxy, fileName, null, true);
        EnhancedFile fileCanonical = new EnhancedFile(file.getAbsolutePath());

        // GUI_DISTRIBUTION is a relative path, so the staging directory resolves against the
        // process working directory.
        File stagingDir = new File(GUI_DISTRIBUTION + "staging/");
        File target = new File(stagingDir, fileName);
        // Comparing resolved paths rejects a name such as "../x". Appending the separator also
        // rejects "../staging2/x", whose path merely shares the staging prefix.
        if (!target.getCanonicalPath().startsWith(stagingDir.getCanonicalPath() + File.separator)) {
            throw new InfraException(null, "invalid file name (" + fileName + ")");
        }

        // The destination is built from the same directory and name that passed the check above.
        fileCanonical.copyToFile(GUI_DISTRIBUTION + "staging/" + fileName);

    }

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

}
