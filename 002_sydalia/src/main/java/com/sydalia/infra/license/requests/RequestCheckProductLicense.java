package com.sydalia.infra.license.requests;

import com.sydalia.infra.license.core.actions.ProductLicenseValidator;
import com.sydalia.shared.util.requests.InterfaceRequestStreaming;

import java.io.InputStream;
import java.io.PrintStream;

import org.jdom.Element;

/**
 * <p>Title: RequestCheckProductLicense</p>
 * <p>Description:
 * Checks if the request specified product license is valid.</p>
 */
public class RequestCheckProductLicense implements InterfaceRequestStreaming
{
    public InputStream getReturnedStream() throws Exception { return null; }

    /**
     * Checks if the request specified product license is valid.
     * @param out The response - identifies if the product is licensed
     * @throws Throwable
     */
    public void writeStreamingResult(Element request, PrintStream out) throws Throwable
    {
        // Failure of either call is reported only by throwing. On success nothing is written, so
        // normal completion alone means the license is valid.
        ProductLicenseValidator productLicenseValidator = ProductLicenseValidator.validateByRequest(request);
        productLicenseValidator.listValidationResult(out);
    }
}
