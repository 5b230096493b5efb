package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.files.core.TransferredFiles;
import com.sydalia.infra.files.core.distribution.DistributionSource;
import com.sydalia.infra.files.core.transferred.TransferredFile;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.FileExtractEventType;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

/**
 * Return the location of the file requested, copying it from the dvd into the distribution
 * location when it isn't there yet.
 * 
 */
public class RequestFileLocation implements InterfaceRequestXml {

    public static final String REQUEST_TYPE = "file-location";
    public static final String FILE = "file";
    public static final String PROXY = "proxy";
    public static final String PATH = "path";
    public static final String DVD = "dvd";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // Optional; null means the file must already be in the distribution directory.
        String dvd = request.getChildText(DVD);

        // this is the file to copy (or already saerahced for)
        String fileName = XmlUtility.getChildTextMandatory(request, FILE);

        // any proxy which is a target of that file distirbution
        int proxyId = XmlUtility.getChildTextMandatoryAsInt(request, PROXY);

        // true makes the proxy mandatory, so an unknown id fails here.
        DbProxy proxy = DbProxy.loadById(proxyId, true);

        // First lookup with false lets a missing file come back as null and trigger the copy.
        File file = DistributionSource.getInstance().getFile(proxy, fileName, null, false);

        // file not found
        if (file == null) {

            // copy it
            copyFileToI3fp(fileName, dvd, proxy);

            // search again
            file = DistributionSource.getInstance().getFile(proxy, fileName, null, true);
        }

        // After the second lookup the file is expected to exist.
        response.addContent(new Element(PATH).setText(file.getPath()));

    }

    /**
     * When dvd is null this only verifies that the file is present; nothing is copied.
     */
    public static void copyFileToI3fp(String fileName, String dvd, DbProxy proxy) throws PssInternalException {

        // we're asked for a file, dvd parameter is optional and if not, we expect that the file is
        // already under the distribution directory
        if (dvd == null) {
            File file = DistributionSource.getInstance().getFile(proxy, fileName, null, false);

            if (file == null) {
                InfraException e = new InfraException(11331, "add -installation-cd-path agrument");
                e.setParameter("file", fileName);
                throw e;
            }

            return;
        }

        // this is the main server
        DbServer main = RegisteredProductInfrastructure.TYPE_MAIN.getInstalledDbServer();

        // the file to copy
        TransferredFile file = new TransferredFile(main, null, fileName);
        // Copied as is, without being extracted.
        file.setExtract(false);

        TransferredFiles files = new TransferredFiles();
        files.addFile(file);

        // Transfers from the dvd path onto the main server for the given proxy.
        files.prepareAndTransfer(null, 0, FileExtractEventType.INSTALL, dvd, null, proxy);
    }
}
