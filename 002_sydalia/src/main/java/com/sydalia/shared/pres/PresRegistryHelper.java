package com.sydalia.shared.pres;

import com.sydalia.shared.util.registry.RegistryResponseHandler;

import java.util.List;
import java.util.Properties;

import org.jdom.Element;

class PresRegistryHelper {
        /**
     * Parses the RegistryResponseHandler and returns the relevant properties, as a Hashtable, in the following format:<br>
     * The Hashtable consists of keys in the form "directive.sub_directive.directive_lastchild.sub_lastchild" and a value matching that "last child"<br>
     * For example:<br>
     * If our response handler contains the following xml:<br>
     * &lt;sample&gt;<br>
     * &lt;directive&gt;<br>
     * &lt;sub_directive&gt;<br>
     * &lt;sub_lastchild&gt;Some data&lt;/sub_lastchild&gt;<br>
     * &lt;/sub_directive&gt;<br>
     * &lt;/directive&gt;<br>
     * &lt;/sample&gt;<br>
     * Than after calling the function, the Hashtable that is returned will contain the mapping<br>
     * directive.sub_directive.sub_lastchild-->"Some data"
     * @param rh - the response handler containing the response
     * @param id - the id attribute of the response element to parse
     * @return a Hashtable with the relevant mapping, or null if no element with the given id exists.<br><br>
     * NOTE: the function WILL ALSO: <b>remove the error directive</b> from the response handler.
     *
     */
    public static Properties transformResponseToProerties(RegistryResponseHandler rh, int id) throws PresException
    {
                Properties ht=null;
        
                Element e=null;
                int currentElement=0;
                List<?> eList = null;
                try{
                // If getting the response fails, eList stays null and the size call below throws
                // NullPointerException.
                eList=rh.getResponse().getChildren();
                }catch (Exception ec) { }
                while(null==e && currentElement<eList.size())
                {
                        e=(Element)eList.get(currentElement);
                        // Compares the id attribute as text, so "07" does not match id 7; an
                        // element without an id attribute throws NullPointerException.
                        if (!e.getAttributeValue("id").equals(Integer.toString(id)))
                        {
                                e=null;
                                currentElement++;
                        }
                }
                // When no element has the id, ht stays null and null is returned.
                if (e!=null)
                {
                    // A missing error child throws NullPointerException here, before the null
                    // check on the code is reached.
                    String errorCode = e.getChild("error").getChildText("code");
                        if (null==errorCode)
                                throw new PresException(Configuration.logger.getMSGTranslation("2050131",null,null));
                        else if (false==errorCode.equals("0"))
                        {
                                throw new PresException(Configuration.logger.getMSGTranslation("2050132",null, new Object[]{errorCode}));
                        }
                        else
                        {//code is 0 -- remove the error and build properties        
                                // Removing the error element first keeps it out of the built
                                // properties; this also changes the caller's response.
                                if (true==e.removeChild("error"))
                                {
                                        ht=new Properties();
                                        buildProperties("",e.getChildren(),ht);
                                }
                                else
                                {
                                        throw new PresException(Configuration.logger.getMSGTranslation("2050133",null,null));
                                }
                        }                       
                       
                }
                return ht;
        }
       
        //recursive auxiliary function for transformResponseToProerties
        private static void buildProperties(String initial,List<?> elementList,Properties ht)
        {
                List<?> eList=null;
                String value=null;
                if (0==elementList.size())
                        return;
                for(int listCounter=0; listCounter<elementList.size(); listCounter++)
                {
                        eList=((Element)elementList.get(listCounter)).getChildren();
                        if (eList.size()>0)
                                buildProperties(initial+((Element)elementList.get(listCounter)).getName()+".",eList,ht);
                        else //got to the last child
                        {
                                // getTextTrim keeps empty leaves as empty-string values.
                                if (null!=(value=((Element)elementList.get(listCounter)).getTextTrim()))
                                {
                                        ht.put(initial+((Element)elementList.get(listCounter)).getName(),value);
                                }
                        }
                       
                }
        }
}
