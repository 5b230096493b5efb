package com.sydalia.infra.license.core.actions.apply;

import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;

/**
 * <p>Title: LicenseApplier</p>
 * <p>Description: 
 * Functions that handle loading and applying new licenses to the server.</p>
 */
public class LicenseApplier
{
    public static final String ENCRYPTED = "encrypted";

    /**
     * Gets the invoked request to apply the license and provides the license data to the infra server.
     * It can be a file name or the license content itself.
     * @param request The request
     * @throws PssInternalException Exception loading the license data
     */
    public void applyLicenseFromRequest(Element request) throws PssInternalException
    {
        // Inline license-content takes precedence. The file element is read only when
        // license-content is absent.
        Element licenseContent = request.getChild("license-content");
        if (licenseContent == null)
        {
            String licenseFileName = getLicenseFileName(request);
            applyLicenseFile(licenseFileName);
        }
        else
        {
            loadLicense(licenseContent);
        }
    }

    /**
     * Gets the license file name from the request data
     * @param request the input request
     * @return The license file name
     * @throws PssInternalException if no selected license file name was found in the request
     */
    private String getLicenseFileName(Element request) throws PssInternalException
    {
        // A null request, a missing file element and a missing or empty name attribute all end in
        // the same exception. The empty check runs before trimming, so a name of only spaces comes
        // back as an empty string.
        if (request != null)
        {
            Element file = request.getChild("file");
            if (file != null)
            {
                String fileName = file.getAttributeValue("name");
                if (fileName != null && !fileName.equals(""))
                { return fileName.trim(); }
            }
        }
        throw new InfraException(null, "license file name missing in request");
    }

    public static final int ERROR_INVALID_LICENSE_FILE = 11260;

    /**
     * Apply license from a server license file
     */
    public void applyLicenseFile(String licenseFileName) throws PssInternalException
    {
        File licenseFile = new File(licenseFileName);
        // The file-name parameter holds the name as given in the request, not the resolved path.
        if (licenseFile.exists())
        {
            Element license = getLicenseFromFile(licenseFile);
            loadLicense(license);
        }
        else
        {
            InfraException e = new InfraException(11256, "license file not found");
            e.setParameter("file-name", licenseFileName);
            throw e;
        }
    }

    /**
     * Gets the content of the selected license file
     * @param licenseFile the selected file
     * @return The content as a DOM tree
     * @throws PssInternalException if any problem occurred while reading the file content
     */
    private Element getLicenseFromFile(File licenseFile) throws PssInternalException
    {

        try
        {
            // Only names ending in ".zlc" (case-sensitive) are read as zip archives. Every other
            // name is parsed as plain XML. Any Exception raised while reading is rethrown as 11257
            // with the file's short name and the cause kept.
            if (licenseFile.getPath().endsWith(".zlc"))
            {
                return new XmlBuilder(getZippedInputStream(licenseFile)).getRoot();
            }
            return new XmlBuilder(licenseFile).getRoot();
        }
        catch (Exception e)
        {
            InfraException infraException = new InfraException(e, "load license failed");
            infraException.setErrorNumber(11257);
            infraException.setParameter("file-name", licenseFile.getName());
            throw infraException;
        }
    }

    /**
     * Gets the first entry within the zipped file as a stream
     * @param zippedFile the zipped file
     * @return the first file within the zipped file as a stream
     * @throws PssInternalException Exception occurred while getting the first entry within the zip file
     */
    private InputStream getZippedInputStream(File zippedFile) throws PssInternalException
    {
        try
        {
            ZipFile zipFile = new ZipFile(zippedFile);
            Enumeration entries = zipFile.entries();
            // Only the first archive entry is used and later entries are ignored. An archive with
            // no entries falls through to 11259.
            if (entries.hasMoreElements())
            {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                return new BufferedInputStream(zipFile.getInputStream(entry));
            }
        }
        catch (IOException e)
        {
            InfraException licensesException = new InfraException(e, "Failed retrieving license from zip file : " + zippedFile.getName());
            licensesException.setErrorNumber(11258);
            licensesException.setParameter("file-name", zippedFile.getName());
            throw licensesException;
        }

        UiMessage message = new UiMessage(11259);
        message.setParameter("file-name", zippedFile.getName());
        throw new InfraException(message);
    }

    /**
     * Applies the license, decrypting its content first when it is marked as encrypted.
     * @param license The license to apply
     */
    private void loadLicense(Element license) throws PssInternalException
    {
        // The operation is chosen from the element as received, before any decryption, so whatever
        // it reads must be outside the encrypted text.
        LicenseOperation operation = LicenseOperation.getOperation(license);
        // When the attribute is absent, the license is treated as not encrypted.
        boolean encrypted = XmlUtility.getAttributeAsBooleanWithDefault(license, ENCRYPTED, false);
        if (encrypted)
        {
            String text = license.getText().trim();
            // Wrapping in a root element lets decrypted text with several top-level elements
            // parse. Only their children replace the license content, so the license element and
            // its attributes are kept.
            text = "<root>" + new I3Encrypt().decrypt(text) + "</root>";
            Element content = XmlBuilder.loadString(text).getRoot();
            license.removeContent();
            license.addContent(content.removeContent());
        }
        operation.handle(license);
    }
}
