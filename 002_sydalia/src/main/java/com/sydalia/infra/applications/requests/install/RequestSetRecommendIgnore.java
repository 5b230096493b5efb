/*
 * Handles set-recommend-ignore by loading one install recommendation by id, setting its ignore
 * flag from the request and storing it. Recommendations marked as ignored are skipped when the
 * recommendation lists are loaded. The response is left empty.
 */
package com.sydalia.infra.applications.requests.install;

import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Marks an install recommendation as ignored, or no longer ignored; ignored ones are not listed.
 */
public class RequestSetRecommendIgnore implements InterfaceRequestXml {

    public static final String REQUEST_CODE = "set-recommend-ignore";

    @Override
    public InputStream getReturnedStream() throws Throwable {
        return null;
    }

    @Override
    public void doWork(Element request, Element response) throws Throwable {
        // The id must arrive in an element named RECOMMED_ID, spelled exactly so.
        int recommendId = XmlUtility.getChildTextMandatoryAsInt(request, "RECOMMED_ID");
        boolean ignore = XmlUtility.getChildTextMandatoryAsBoolean(request, "ignore");
        DbInstallRecommend dbInstallRecommend = DbInstallRecommend.loadById(recommendId, true);
        dbInstallRecommend.setIgnore(ignore);
        // The flag is only persisted by this update; setIgnore alone does not store it.
        dbInstallRecommend.update();
    }
}
