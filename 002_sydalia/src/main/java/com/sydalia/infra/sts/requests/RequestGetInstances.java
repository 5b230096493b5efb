/*
 * Lists selectable instances as a collection of id and display-text pairs. Instances are gathered
 * from all proxies and filtered through isRequired. The rest are added to a complex parameter,
 * which is then serialised into the response XML.
 */
package com.sydalia.infra.sts.requests;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.tree.core.I3Instance;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.InputStream;

import org.jdom.Element;

public class RequestGetInstances implements InterfaceRequestXml
{
	public static final String	REQUEST_TYPE = "get-instances";

	public static final String	INSTANCE =	"instance";


	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}


	@Override
	public void doWork(Element xmlIn, Element xmlOut) throws Throwable
	{
		MainThread.setMainThread(true);
		
		ComplexParameter subParameter = new ComplexParameter(INSTANCE, "");
		// The two column names pair each instance id with its display text. The same array is used
		// both for adding rows and for serialising them.
		String[] names =
		{
			INSTANCE,
			"instance-display"
		};

        for (DbInstance instance : DbInstances.loadAllOnAllProxies(false))
		{
			if (isRequired(instance))
			{
			    // The id is stored as a decimal string, and the description text is used as the
			    // display value.
			    subParameter.addSubParameter(names, Integer.toString(instance.getId()), instance.getDescription().getText());
			}
		}
		Element children = subParameter.toCollectionXmlFormat(null, false, names, true);


		xmlOut.addContent(children);
	}


    /**
     * The rules are checked in order, and the first match decides. Template instances are always
     * excluded. VM instances whose vendor is "VMWARE-ESX" are included. Any other STS technology
     * is included except VC. Everything else is excluded. Because the template check comes first,
     * a template ESX instance is still excluded.
     */
    private boolean isRequired(DbInstance instance) throws PssInternalException
    {
        if (I3Instance.isTemplateInstance(instance.getName(), instance.getTechnologyCode()))
        {
            return false;
        }
        if (RegisteredProductInsight.TECHNOLOGY_VM.equals(instance.getTechnologyCode()) && instance.getVendor().equals("VMWARE-ESX"))
        {
            return true;
        }

	    // vcenter instances are not listed on their own
	    if (instance.getTechnologyCode().isSts() && !RegisteredProductInsight.TECHNOLOGY_VC.equals(instance.getTechnologyCode()))
        {
            return true; // regular STS instance
        }
	        
        return false;
    }
}
