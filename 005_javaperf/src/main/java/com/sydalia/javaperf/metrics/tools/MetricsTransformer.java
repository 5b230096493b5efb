/*
 * Base for the XSL command-line tools. A subclass fills params and then calls the protected
 * transform, which runs a JAXP transform of the given XML into an in-memory StringWriter with
 * those params set as stylesheet parameters.
 */
package com.sydalia.javaperf.metrics.tools;

import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public abstract class MetricsTransformer {

    public abstract void transform() throws Exception;

    /**
     * A new TransformerFactory and Transformer are built on each call, with xslFileURI used as the
     * stylesheet's system id. The whole result is buffered in memory before it is returned.
     */
    protected Writer transform(InputStreamReader xmlSource, String xslFileURI)
        throws Exception {
        
        Writer output = new StringWriter();

        TransformerFactory tFactory = TransformerFactory.newInstance();
        Transformer transformer = 
            tFactory.newTransformer(new StreamSource(xslFileURI));
        StreamSource streamSource = new StreamSource(xmlSource);

        setParameters(transformer,this.params);

        transformer.transform(streamSource, new StreamResult(output));
        
        return output;
    }

    /**
     * Each key is cast to String, so a non-String key in params throws ClassCastException. An
     * empty or null map sets nothing.
     */
    private void setParameters(Transformer transformer,HashMap params) {        
        if (params != null && params.size()>0) {            
            Set keys = params.keySet();
            Iterator keyIter = keys.iterator();
            while (keyIter != null && keyIter.hasNext()) {
                String key = (String)keyIter.next();
                Object param = params.get(key);
                transformer.setParameter(key,param);
            }    
        }        
    }

    /**
     * Filled by subclasses before transform is called. For example, MeasurementsTransformer puts
     * "version" and "type" here.
     */
    protected HashMap params = new HashMap();    
}
