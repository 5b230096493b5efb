package com.sydalia.infra.communication.core.streams.crypt.install;

import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.time.PsDateFormat;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

/**
 * this class updates the local crypt configuration file with the aes key it creates
 */
public class KeyDistribution
{

    /**
     * updates the local crypt configuration file with a new aes key
     * @param cryptType  type of encryption
     * @param i3fpStartup true makes the previous crypt already expired, false keeps it valid for one more day
     * @throws PssInternalException
     */
    public static void updateLocalCryptFolder(String cryptType, boolean i3fpStartup) throws PssInternalException
    {

        // one day
        final long delayExpirationTime = 86400000L;
        // twenty years of 365 days
        final long twentyYears = 630720000000L;

        // With the startup flag the old crypt gets an expiry twenty years in the past, so it is
        // already expired; e.g. a reload of 0 gives now minus 630720000000 ms.
        long oldExpires = CryptStreamFactory.getInstance().getReloadTime() + System.currentTimeMillis() - twentyYears;
        if (!i3fpStartup)
        {
            // Otherwise the old crypt stays valid for the reload time plus one day past now.
            oldExpires = CryptStreamFactory.getInstance().getReloadTime() + System.currentTimeMillis() + delayExpirationTime;
        }
        // The same millisecond value names the new key file and becomes the old crypt's expires
        // attribute.
        String newValid = new Long(oldExpires).toString();

        String data = "<crypts reload=\"" + CryptStreamFactory.getInstance().getReloadTime() + "\" >\n<!-- WARNING: do not change this file manually -->\n";
        data += "<install-crypt type=\"simple\" />\n";
        data += "<crypt type=\"" + cryptType + "\">\n";

        // Only the aes type gets a key element; any other type writes an empty crypt element.
        if (cryptType.equalsIgnoreCase("aes"))
        {
            data += createAESKey(newValid);
        }

        data += " </crypt>\n";

        // add old configuration data
        Element currentCrypt = XmlBuilder.loadString("<crypt type=\"" + CryptStreamFactory.getInstance().getType() + "\" />").getRoot();
        // The current configuration element is detached from its parent before it is re-parented,
        // since a JDOM element can have only one parent.
        Element currentCryptData = CryptStreamFactory.getInstance().getCryptConfiguration();

        if (currentCryptData != null)
        {
            currentCryptData.detach();
            currentCrypt.addContent(currentCryptData);
        }

        // The old crypt entry is written after the new one and carries the computed expiry in ms
        // and as a GMT string.
        currentCrypt.setAttribute("expires", new Long(newValid).toString());
        currentCrypt.setAttribute("expires-nice-gmt", PsDateFormat.formatGMT(oldExpires));
        data += new XmlPrinter(currentCrypt).toString() + "\n";

        data += "</crypts>\n";

        // write the configuration file

        new EnhancedFile(CryptStreamFactory.CONFIG_FILE).createWithData(data);
    }

    /**
     * create a file with an aes key
     * @param name  name of the key file
     * @return the data to put in the crypt file
     */
    private static String createAESKey(String name) throws PssInternalException
    {
        String keyName = name + ".aes";

        // The path is relative, so the key tool must be run from the install root; the key file
        // lands beside the path written at 146.
        String cmd = "." + File.separator + "infra" + File.separator + "bin" + File.separator + "psin_tomcrypt_test -action makekey -crypt aes -keyfile " + "infra" +
                File.separator + "listener" + File.separator + "etc" + File.separator + "crypt" + File.separator + keyName;

        try
        {
            Command command = new Command(cmd);
            command.run();
            command.getAllResult();
        }
        catch (PssInternalException ex)
        {
            // Any failure of the key command is rethrown unchecked as a SecurityException, so
            // callers do not see it as a PssInternalException.
            throw new SecurityException("error running cmd to create key", ex);
        }

        String result = "<aes>\n";
        // This path uses '/' whatever the platform separator, unlike the command line above.
        result += "\t<key-file>infra/listener/etc/crypt/" + keyName + "</key-file>\n";
        result += "</aes>\n";

        return result;
    }
}
