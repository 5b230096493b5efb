package com.sydalia.pulse.pulsepoint;

import com.sydalia.pulse.pulsepoint.sampler.Indicator;
import com.sydalia.pulse.pulsepoint.sampler.Item;
import com.sydalia.pulse.pulsepoint.sampler.JKMNode;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The XmlMessage class builds and replaces xml messages of the KM connectors <br>
 * it is a utility class
 */
public class XmlMessage
{

	/** Matrix of non-xml symbols and their replacements */
	public static final String[] [] NonXmlSymbols = new String[] []
	{
		{ "&" , "&#38;" },
		{ "<" , "&#60;" },
		{ "\"", "&#34;" },
		{ "]]>","&#93;&#93;&#62;" }
	} ;
        
        /** The xml string of a point sends a sample message */
        public static final String REQUEST22 = "<request id=\"22\" node_id=\"@NODEID\" instance_id=\"@INSTANCEID\" " +
        										"indicator_id=\"@INDID\" sample_reason=\"@REASON\" value=\"@VALUE\" " +
        										"alert=\"@ALERT\" is_list=\"@IFLIST\" total_items=\"@ITEMS\" " +
        										"sample_range_start_time=\"@RANGESTART\" sample_range_end_time=\"@RANGEEND\" " +
        										"actual_sample_time=\"@ACTUALSAMPLE\" is_parent=\"@ISPARENT\"";
        
        /**
         * Creates a string xml message sent on start up
         *
         * @param node The relevant JKMNode
         * 
         * @return  the xml string
         */
        public static String initRequest(JKMNode node)        
        {
            String nodeId = node.getNodeId();
            String nodeInstance = node.getNodeInstance();
            String nodeInstanceId = node.getNodeInstanceId();
            String nodeServer = node.getNodeServer();
            String nodeProduct = node.getNodeProduct();
            String nodeType = node.getNodeType();

            String nodeTechnologyId = node.getNodeTechnologyId();
            String nodeFocalPointId = node.getNodeFocalPointId();
            String nodeKmInstallationId = node.getNodeKmInstallationId();

            String xml = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><request id=\"21\" "+
            "node_id=\"@NODEID\" product_type=\"@NODEPRODUCT\" technology_id=\"@NODETECHNOLOGYID\" "+
            "instance_name=\"@NODEINSTANCE\" installation_type=\"@NODETYPE\" "+
            "focal_point_id=\"@NODEFOCALPOINTID\" "+
            "server_machine_name=\"@SERVER\" instance_id=\"@IDINSTANCE\" "+
            "point_installation_id=\"@PPINSTALLID\"/></root>";
            
            // Each placeholder is replaced through repParam, so node values are escaped and a null
            // becomes NULL.
            xml = repParam(xml, "@NODEINSTANCE", nodeInstance);
            xml = repParam(xml, "@NODEID", nodeId);

            String strTemp = nodeServer;
            xml = repParam(xml, "@SERVER", strTemp);

            xml = repParam(xml, "@NODEPRODUCT", nodeProduct);
            xml = repParam(xml, "@NODETYPE", nodeType);
            xml = repParam(xml, "@NODETECHNOLOGYID", nodeTechnologyId);

            xml = repParam(xml, "@NODEFOCALPOINTID", nodeFocalPointId);
            xml = repParam(xml, "@IDINSTANCE", nodeInstanceId);

            xml = repParam(xml, "@PPINSTALLID", nodeKmInstallationId);

            return xml;
        }
        
        /**
         * Builds a basic xml message of a sample from an indicator
         *
         * @param ind the relevant indicator
         * 
         * @return the xml message 
         */
        public static String buildSendSampleXml(Indicator ind)
        {
            // Wraps a single sample in a root element marked is_parent="N".
            return new StringBuffer().append("<root name=\"POINT\" is_parent=\"N\">").append(buildSampleXml(ind)).append("</root>").toString();
        }
        
        /**
         * Builds a basic xml message of a sample from a son indicator (without start and end tag name)
         *
         * @param ind the relevant indicator
         * 
         * @return the xml message tag
         */
        public static String buildSendSampleWithoutHeaderXml(Indicator ind)
        {
            return buildSampleXml(ind);
        }
        /**
         * Builds a sample xml body string part of request of the format:
         * <request .../> or
         * <request ...><son_request/>...</request> (if the indicator has a JKM .list)
         */
        public static String buildSampleXml(Indicator ind)
        {
            // Starts from the REQUEST22 template without its closing, so the caller's branch below
            // decides whether the tag self-closes or wraps item tags.
            String xmlMain = REQUEST22;
            String xmlOut = "";
            Enumeration<Item> items;
            // A null item list counts as zero items. This also stops the list branch below from
            // reading itemListVec.
            int itemsCount = (ind.itemListVec == null) ? 0 : ind.getRedYellowItemsNumber();

            xmlMain = repParam(xmlMain, "@NODEID", ind.parentNode.nodeId);
            xmlMain = repParam(xmlMain, "@INSTANCEID", ind.parentNode.nodeInstanceId);
            xmlMain = repParam(xmlMain, "@INDID", ind.indicatorId);
            xmlMain = repParam(xmlMain, "@REASON", ind.getSampleReason());
            xmlMain = repParam(xmlMain, "@VALUE", ind.value);
            xmlMain = repParam(xmlMain, "@ALERT", ind.alert);
            xmlMain = repParam(xmlMain, "@IFLIST", (ind.isTypeList()) ? "Y" : "N");
            xmlMain = repParam(xmlMain, "@ITEMS", itemsCount);
            xmlMain = repParam(xmlMain, "@RANGESTART", ind.getSampleRangeStartTime());
            xmlMain = repParam(xmlMain, "@RANGEEND", ind.getSampleRangeEndTime());
            xmlMain = repParam(xmlMain, "@ACTUALSAMPLE", ind.getActualSampleTime());
            xmlMain = repParam(xmlMain, "@ISPARENT", ind.isParentInd() ? "Y" : "N");

            // Child items are written only for list indicators whose alert is not -1 and that have
            // at least one red or yellow item. Every other case gives a self-closing request.
            if (ind.isTypeList() && (ind.alert != -1) && (0 != itemsCount))
            {
                // The "/>" from the else branch is replaced here by ">", so the item tags can
                // follow and "</request>" closes them.
                xmlMain = new StringBuffer().append(xmlMain).append(">").toString();
                xmlOut = xmlMain;

                items = ind.itemListVec.elements();

                while (items.hasMoreElements())
                {
                        Item item = items.nextElement();

                        // Items with alert below 1 are skipped. Only alerts of 1 or more are sent,
                        // which matches the red/yellow count used in total_items.
                        if (item.alert < 1) // Only send if item is Yellow or Red
                        {
                                continue;
                        }

                        xmlOut = new StringBuffer().append(xmlOut).append(item.toString()).toString();
                }
                return new StringBuffer().append(xmlOut).append("</request>").toString();
            }
            else
            {
                return new StringBuffer().append(xmlMain).append("/>").toString();
            }
        }

        /**
         * Gets the parent xml, with son alert items as sub tags
         */
        public static String getParentSampleXml(String sampleXml, Indicator ind)
        {
            // The parent's own request comes first, followed by sampleXml, which is expected to
            // hold son request fragments without a root wrapper.
            String xmlOut = "<root name=\"POINT\" is_parent=\"Y\">";
            xmlOut = new StringBuffer().append(xmlOut).append(buildSendSampleWithoutHeaderXml(ind)).toString();
            xmlOut = new StringBuffer().append(xmlOut).append(sampleXml).toString();
            xmlOut = new StringBuffer().append(xmlOut).append("</root>").toString();

            return xmlOut;
        }

        /**
         * Gets the gray son indicator xml
         */
        public static String getGraySonSampleXml(Indicator sonInd)
        {
            return buildSampleXml(sonInd);
        }

        /**
         *	Replaces every occurrence of ParamName with ParamValue
         */
        public static String repParam(String Text, String ParamName, long ParamValue )
        {
            return repParam(Text, ParamName, String.valueOf(ParamValue));
        }

        /**
         *	Replaces every occurrence of ParamName with ParamValue
         */
        public static String repParam(String Text, String ParamName, double ParamValue )
        {
            return repParam(Text, ParamName, String.valueOf(ParamValue));
        }

        /**
         *	Replaces every occurrence of ParamName with ParamValue
         */
        public static String repParam(String Text, String ParamName, int ParamValue )
        {
            return repParam(Text, ParamName, String.valueOf(ParamValue));
        }

        /**
         *	Replaces non-xml symbols with their replacements
         */
        public static String repSpecial(String strText)
        {
            int FromPos, Pos;
            FromPos = 0;
            // The order of NonXmlSymbols matters. "&" is escaped first so that the entities added
            // for later symbols are not escaped a second time. Example: "<" becomes "&#60;", not
            // "&#38;#60;".
            for (int i = 0; i < NonXmlSymbols.length; i++)
            {
                FromPos = 0;
                while ((Pos = strText.indexOf(NonXmlSymbols[i][0], FromPos)) >= 0)
                {
                        // The next search starts just past the match position, so the "&" at the
                        // start of an inserted entity is not found again.
                        FromPos = Pos + 1;
                        strText = strText.substring(0,Pos).concat(NonXmlSymbols[i][1]).concat(strText.substring(Pos + NonXmlSymbols[i][0].length()));
                }
            }
            return strText;
        }


        /**
         *	Replaces every occurrence of ParamName with the escaped ParamValue ("NULL" when null)
         */
        public static String repParam(String Text, String ParamName, String ParamValue)
        {
            int FromPos, Pos;

            // A null value is written as the literal text NULL rather than failing.
            if (ParamValue == null)
                ParamValue = "NULL";
            
            // Each value is escaped before it is inserted, so callers pass raw text. Example:
            // "a<b" becomes "a&#60;b".
            ParamValue = repSpecial(ParamValue);
            FromPos = 0;

            // Placeholders are searched in an upper-cased copy, and the positions found are
            // applied to the original text. Parameter names must therefore be upper case, and
            // upper-casing must not change the text's length.
            while ((Pos = EnhancedString.upper(Text).indexOf(ParamName,FromPos)) >= 0)
            {
                // The search resumes one character past the match start, not past the inserted
                // value. A value that itself contains ParamName could be matched again.
                FromPos = Pos + 1;
                Text = Text.substring(0,Pos).concat(ParamValue).concat(Text.substring(Pos + ParamName.length()));
            }
            return Text;
        }

        /**
         * Builds the xml EXITPOINT Request
         *
         * @param strInstallationId 	the installation id of the point
         * 
         * @return 	the full xml string of the EXITPOINT REQUEST
         */
        public static String informPointShutDownXml(String strInstallationId)
        {
            String strRequest = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><request id=\"39\" ";
            // The installation id is appended as given, without repSpecial escaping.
            strRequest = new StringBuffer().append(strRequest).append("installation_id=\"").append(strInstallationId).append("\" description=\"InformPoint is shut down\"/>").toString();
            strRequest = new StringBuffer().append(strRequest).append("</root>").toString();
            return strRequest;
        }


        /**
         * Builds an xml reply to the keepaliveRequest (error message in case of failure)
         *
         * @param errorID the id of the error
         * 
         * @return the xml relevant message
         */
        public static String keepAliveReplyXml(int errorID)
        {
            String strResult = "";
            // The reply builders share one convention. Code 1 means the requester is disabled, 0
            // means success, and any other code is reported as an unknown error.
            if( errorID == 1 )
            {
                strResult = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"3000\" ";
                strResult = new StringBuffer().append(strResult).append("code=\"").append(errorID).append("\" description=\"requester is disabled\">keep alive failed</error></root>").toString();
            }
            else
            if( 0 == errorID )
            {
                // On success the keep-alive reply is a request with id 3000, not an error element.
                strResult = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><request id=\"3000\"/></root>";
            }
            else
            {
                strResult = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"3000\" ";
                strResult = new StringBuffer().append(strResult).append("code=\"").append(errorID).append("\" description=\"unknown error code\">keep alive failed</error></root>").toString();
            }
            return strResult;
        }
        
        /**
         * Builds an xml reply to the stopPointRequest
         *
         * @param errorID the id of the error
         * 
         * @return the xml relevant message
         */
        public static String stopReplyXml(int errorID)
        {
            String strStop = "";
            if( errorID == 1 )
            {
                strStop = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"2000\" ";
                strStop = new StringBuffer().append(strStop).append("code=\"").append(errorID).append("\" description=\"requester is disabled\">stop point failed</error></root>").toString();
            }
            else
            if( 0 == errorID )
            {
                // On success the stop reply uses id 2001, while the error replies use id 2000.
                strStop = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><request id=\"2001\"/></root>";
            }
            else
            {
                strStop = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"2000\" ";
                strStop = new StringBuffer().append(strStop).append("code=\"").append(errorID).append("\" description=\"unknown error code\">stop point failed</error></root>").toString();
            }
            return strStop;
        }
        
        /**
         *  Builds a xml resample reply
         *  
         * @param errorId the id of the error (0 means no error occured)
         * @param node_id the node id
         * @param metric_id the indicator id
         * @return the XML msg
         */
        public static String resampleReplyXml(String node_id, String metric_id, int errorId)
        {
            String strReply	= null;

            if( errorId == 1 )
            {
                    strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"101\" ";
                    strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"requester is disabled\">resample indicator failed</error></root>").toString();
            }
            else
            if( 0 == errorId )
            {
                    // The success reply has no root element, and the node and indicator ids are
                    // escaped by repParam.
                    strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?> <response id=\"101\" node_id=\"@NODE\" indicator_id=\"@INDICATOR\"/>";
                    strReply = repParam(strReply, "@NODE", node_id);
                    strReply = repParam(strReply, "@INDICATOR", metric_id);
            }
            else
            {
                    strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"101\" ";
                    strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"unknown error code\">resample indicator failed</error></root>").toString();
            }

            return strReply;
        }
        
        /**
         *  Builds an xml resample as startup reply
         *
         * @param errorId the id of the error (0 means no error occured)
         * 
         * @return the xml relevant message
         */
        public static String resampleAsStartupXml(int errorId)
        {
            String strReply = null;
            if( errorId == 1 )
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"6006\" ";
                strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"requester is disabled\">resample as startup failed</error></root>").toString();
            }
            else
            if( 0 == errorId )
            {
                // The success reply is a bare response element with no root wrapper, unlike the
                // error replies.
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?> <response id=\"6006\"/>";
            }
            else
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"6006\" ";
                strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"unknown error code\">resample as startup failed</error></root>").toString();
            }
            return strReply;
        }
        
        /**
         *  Builds an xml reply to the update indicator's settings request (error message in case of failure)
         *  @param errorId id of the error (0 means no error occured)
         *  @return the XML msg
         */
        public static String updateSettingsReplyXml(int errorId)
        {
            String strReply	= null;
            if( errorId == 1 )
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"118\" ";
                strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"requester is disabled\">update indicator settings failed</error></root>").toString();
            }
            else
            if( 0 == errorId )
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?> <response id=\"118\" desc=\"update metric settings\"/>";
            }
            else
            {
                    strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"118\" ";
                    strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"unknown error code\">update indicator settings failed</error></root>").toString();
            }
            return strReply;
        } 
        
        /**
         * Builds the runprogram response xml string
         *
         * @return the xml string
         */
        public String runProgramReplyXml()
        {
            String strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?> <response id=\"109\" />";
            return strReply;
        }
        
        /**
         *  Builds an xml reply to the delete indicator request (error message in case of failure)
         *  @param errorId 	id of the error (0 means no error occured)
         *  @return 			the XML msg
         */
        public static String deleteIndicatorReplyXml(int errorId)
        {
            String strReply = null;
            if( errorId == 1 )
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"111\" ";
                strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"requester is disabled\">delete indicator failed</error></root>").toString();
            }
            else
            if( 0 == errorId )
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?> <response id=\"111\" desc='delete metric'/>";
            }
            else
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"111\" ";
                strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"unknown error code\">delete indicator failed</error></root>").toString();
            }
            return strReply;
        }
        
        /**
         *  Builds an xml reply to the add indicator request (error message in case of failure)
         *  @param errorId 	id of the error (0 means no error occured)
         *  @return 			the XML msg
         */
        public static String createAddIndicatorReplyXml(int errorId)
        {
            String strReply = null;
            if( errorId == 1 )
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"113\" ";
                strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"requester is disabled\">add indicator failed</error></root>").toString();
            }
            else
            if( 0 == errorId )
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?> <response id=\"113\" desc='create metric'/>";
            }
            else
            {
                strReply = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"113\" ";
                strReply = new StringBuffer().append(strReply).append("code=\"").append(errorId).append("\" description=\"unknown error code\">add indicator failed</error></root>").toString();
            }
            return strReply;
        }


        /**
         * Builds an xml rowset string holding an error
         *
         * @param rsId 		the rowset id
         * @param errorId 	the error code
         * @param xmlRows 	the error description
         * 
         * @return the XML message
         */
        public static String buildRowsetXML(String rsId,String errorId,
                                            String xmlRows)
        {
            // All three values are concatenated as given, without escaping, so xmlRows must
            // already be valid XML text.
            String xml = "<rowset id=\"" + rsId + "\">" +
            "<error><code>" + errorId + "</code><description>" + xmlRows + 
            "</description></error>" +
            "</rowset>";
            
            return xml;
        }

        /**
         * Builds an xml rows set string
         *
         * @param pid 			the product id
         * @param actionId 		the action id
         * @param errorId 		the error code
         * @param description 	the error description
         * @param xmlRowsets 	string xml with rowsets
         * 
         * @return the XML message
         */
        public static String buildRowsetsXML(String pid,String actionId,
                                                        String errorId,String description,String xmlRowsets)
        {
            // The values are inserted without escaping, and xmlRowsets is placed verbatim after
            // the error element.
            String xml = "<rowsets product=\"" + pid + "\" action=\"" + actionId + "\">" +
            "<error><code>" + errorId + "</code><description>" + description + 
            "</description></error>" +
            xmlRowsets +
            "</rowsets>";
            
            return xml;
        } 
        
        /**
         *  Builds a xml Reply to a pointSync request
         *
         * @param id the id of the error
         * @param strDesc the relevant description
         * 
         * @return the XML msg
         */
        public static String initSyncReplyXml(String id, String strDesc)
        {
            String strResponse;
            // The id is compared as a string, so a null id throws NullPointerException. "801"
            // marks a disabled requester, "0" means success, and any other id is reported as
            // unknown.
            if( id.equals("801") )
            {
                strResponse = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"4000\" ";
                strResponse = new StringBuffer().append(strResponse).append("code=\"").append(id).append("\" description=\"requester is disabled\">I3 Sync failed</error></root>").toString();
            }
            else
            if( !id.equals("0") )
            {
                strResponse = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"4000\" ";
                strResponse = new StringBuffer().append(strResponse).append("code=\"").append(id).append("\" description=\"unknown error code\">I3 Sync failed</error></root>").toString();
            }
            else
                strResponse = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><response id=\"4000\" desc=\"perform point init sync\"/></root>";
            return strResponse;
        }

        /**
         * Builds an xml report of all nodes followed by the point installation id
         */
        public static String getNodesReportXML(Hashtable<String, JKMNode> nodesList)
        {
            String msgString = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\">";
            Enumeration<JKMNode> nodesListEnum = null;
            
            // Nodes appear in Hashtable enumeration order, which is not fixed. An empty table
            // yields only the closing 211 request.
            nodesListEnum = nodesList.elements();
            
            while(nodesListEnum.hasMoreElements())
            {
            	JKMNode node = nodesListEnum.nextElement();
            	
            	String nodeId           	 = node.getNodeId();
            	String nodeInstance         = node.getNodeInstance();
            	String nodeInstanceId       = node.getNodeInstanceId();
                String nodeServer           = node.getNodeServer();
                String nodeProduct          = node.getNodeProduct();
                String nodeType             = node.getNodeType();

                String nodeTechnologyId     = node.getNodeTechnologyId();
                String nodeFocalPointId     = node.getNodeFocalPointId();
                String nodeKmInstallationId = node.getNodeKmInstallationId();
                
                // Node values are appended as given, without the repSpecial escaping that
                // initRequest applies.
                msgString = new StringBuffer().append(msgString).append("<request id=\"210\" node_id=\"").append(nodeId).append("\"").toString();
                msgString = new StringBuffer().append(msgString).append(" product_type=\"").append(nodeProduct).append("\"").toString();
                msgString = new StringBuffer().append(msgString).append(" technology_id=\"").append(nodeTechnologyId).append("\"").toString();
                msgString = new StringBuffer().append(msgString).append(" instance_name=\"").append(nodeInstance).append("\"").toString();
                msgString = new StringBuffer().append(msgString).append(" installation_type=\"").append(nodeType).append("\"").toString();
                msgString=new StringBuffer().append(msgString).append(" focal_point_id=\"").append(nodeFocalPointId).append("\"").toString();
                msgString=new StringBuffer().append(msgString).append(" server_machine_name=\"").append(nodeServer).append("\"").toString();
                msgString=new StringBuffer().append(msgString).append(" instance_id=\"").append(nodeInstanceId).append("\"").toString();
                msgString=new StringBuffer().append(msgString).append(" point_installation_id=\"").append(nodeKmInstallationId).append("\"").toString();
                msgString=new StringBuffer().append(msgString).append("/>").toString();
            }
            
            // The trailing 211 request carries the point's own installation id after all node
            // entries.
            msgString=new StringBuffer().append(msgString).append("<request id=\"211\" point_installation_id=\"").append(Util.getPointInstallationId()).append("\"").toString();
            msgString=new StringBuffer().append(msgString).append("/>").toString();

            msgString=new StringBuffer().append(msgString).append("</root>").toString();
            
            return msgString;
        }
        
        
        /**
         *  Builds a xml Reply to a planned downtime update notification
         *
         * @param id the id of the error
         * @param strDesc the relevant description
         * 
         * @return the XML msg
         */
        public static String updatePDTNotificationReplyXml(String id, String strDesc)
        {
            String strResponse;
            // "901" marks a disabled requester here, "0" means success, and any other id is an
            // unknown error.
            if( id.equals("901") )
            {
                strResponse = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"4004\" ";
                strResponse = new StringBuffer().append(strResponse).append("code=\"").append(id).append("\" description=\"requester is disabled\">Planned downtime update notification failed</error></root>").toString();
            }
            else
            if( !id.equals("0") )
            {
                strResponse = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><error id=\"4004\" ";
                strResponse = new StringBuffer().append(strResponse).append("code=\"").append(id).append("\" description=\"unknown error code\">Planned downtime update notification failed</error></root>").toString();
            }
            else
                strResponse = "<?xml version=\"1.0\" encoding = 'UTF-8'?><root name=\"POINT\"><response id=\"4004\" desc=\"perform point planned downtime sync\"/></root>";
            return strResponse;
        }
}
