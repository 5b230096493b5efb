/*
 * Reads XML deployment descriptors through XMLParser.getDocument: ejb-jar.xml becomes a Vector of
 * Bean objects, application.xml a Vector of ejb module names, and web.xml a Vector of ObjServlet
 * objects. Each parse method returns null when the document cannot be built, and logs problems
 * inside single elements instead of throwing them. Every servlet in the web list carries the
 * caller's path so its class can later be loaded from there.
 */
package mic.detector.ejb;

import java.util.Vector;

import mic.detector.Detector;
import mic.detector.servlet.ObjServlet;
import mic.detector.utils.DetectorProperties;
import mic.detector.utils.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLDD extends XMLParser
{

  /**
   * Walks each enterprise-beans element, then each bean element in it, then that bean's child
   * elements, filling one Bean per bean element.
   */
  public static Vector parseEJBDescriptor( Object source )
  {
    Vector vBeans = null;
    Document doc = XMLParser.getDocument(source, "ejb-jar.xml");

    if( doc == null )
    {
      System.out.println( "XMLDD.parseEJBDescriptor: Failed to parse ejb-jar.xml" );
      return null;
    }

    Element root = doc.getDocumentElement();

    if( DetectorProperties.DEBUG_XML )
      System.out.println( "ROOT=" + root.getTagName() );

    NodeList nodes = root.getElementsByTagName( "enterprise-beans" );

    for( int i = 0; i < nodes.getLength(); i++ )
    {
      Node node = nodes.item(i);
      if( node.getNodeType() == Node.TEXT_NODE ||
          node.getNodeType() == Node.COMMENT_NODE )
        continue;

      if( DetectorProperties.DEBUG_XML )
        System.out.println( "  NODE=" + node.getNodeName() );

      // The Vector is recreated for each enterprise-beans element, so the result holds the beans
      // of the last one; with no such element the method returns null.
      vBeans = new Vector();
      NodeList beans = node.getChildNodes();

      for( int j = 0; j < beans.getLength(); j++ )
      {
        Node bean = beans.item(j);
        if( bean.getNodeType() == Node.TEXT_NODE ||
            bean.getNodeType() == Node.COMMENT_NODE )
          continue;

        if( DetectorProperties.DEBUG_XML )
          System.out.println( "    BEAN=" + bean.getNodeName() );

        // The message-driven flag only matters in unit-test mode further down.
        boolean bMessageDriven = ( bean.getNodeName().equals( "message-driven" ) ? true : false );

        Bean bElement = new Bean();

        // First of all set type if the bean is entity (3);
        // session beans get their type from session-type
        if( bean.getNodeName().equals( "entity" ) )
          bElement.m_type = 3;

        NodeList node_list = bean.getChildNodes();

        for( int k = 0; k < node_list.getLength(); k++ )
        {
          Node node_elem = node_list.item(k);
          if( node_elem.getNodeType() == Node.TEXT_NODE ||
              node_elem.getNodeType() == Node.COMMENT_NODE )
            continue;

          if( DetectorProperties.DEBUG_XML )
            System.out.println( "      ELEM=" + node_elem.getNodeName() );

          // A child element without text makes getFirstChild() null; the exception is logged and
          // only that child is skipped, so the bean keeps the values read from its other children.
          try
          {
            // Tags are matched exactly. For session-type the text is compared ignoring case, so
            // "Stateful" gives 1 and "Stateless" or any other value gives 2.
            String node_name = node_elem.getNodeName();

            if( node_name.equals( "ejb-class" ) )
              bElement.m_bean_name = XMLParser.trim(node_elem.getFirstChild().
                  getNodeValue());

            else if( node_name.equals( "home" ) )
              bElement.m_home = XMLParser.trim(node_elem.getFirstChild().
                                  getNodeValue());

            else if( node_name.equals( "remote" ) )
              bElement.m_remote = XMLParser.trim(node_elem.getFirstChild().
                                     getNodeValue());
            else if( node_name.equals( "ejb-name" ) )
              // The ejb-name is used as both the bean name and the JNDI name
              bElement.m_jndi_name =
                  bElement.m_vname =
                  XMLParser.trim(node_elem.getFirstChild().
                                 getNodeValue());
            else if( node_name.equals( "session-type" ) )
              // 1 = stateful, 2 = stateless
              if ( XMLParser.trim(node_elem.getFirstChild().
                        getNodeValue() ).equalsIgnoreCase("stateful") )
                bElement.m_type = 1;
              else
                bElement.m_type = 2;
          }
          catch( Exception e )
          {
            System.out.println(
                "XMLDD.parseEJBDescriptor: " + e );
          }
        } // for
        if( DetectorProperties.DEBUG_XML )
          System.out.println( "XMLDD: BEAN=" + bElement );
        // In unit-test mode a message-driven bean is recorded in
        // EJBDetectorEngine.message_driven_beans under its trimmed ejb-name and left out of the
        // result; in every other mode each bean, message-driven or not, is added.
        if( Detector.UNITEST_MODE )
          if( bMessageDriven )
          {
            EJBDetectorEngine.message_driven_beans.put(
                bElement.m_vname.trim(), bElement.m_vname.trim() );

            System.out.println( "WARNING: Bean " + bElement.m_bean_name +
                " is a message driven bean and therefore not supported." );

          }
          else
            vBeans.addElement( bElement );
        else
          vBeans.addElement( bElement );
      }
    }
    return vBeans;
  }

  /**
   * Collects the text of every ejb element in application.xml in document order; an application
   * without ejb modules gives an empty Vector, not null.
   */
  public static Vector parseEAR( Object source )
  {
    Document doc = XMLParser.getDocument(source, "application.xml");

    if( doc == null )
    {
      System.out.println( "XMLDD.parseEAR: Failed to application.xml" );
      return null;
    }

    Vector list = new Vector();
    Element root = doc.getDocumentElement();

    if( DetectorProperties.DEBUG_XML )
      System.out.println( "ROOT=" + root.getTagName() );

    NodeList nodes = root.getElementsByTagName( "ejb" );

    for( int i = 0; i < nodes.getLength(); i++ )
    {
      Node node = nodes.item(i);
      if( node.getNodeType() == Node.TEXT_NODE ||
          node.getNodeType() == Node.COMMENT_NODE )
        continue;

      if( DetectorProperties.DEBUG_XML )
        System.out.println( "  NODE=" + node.getNodeName() );

      list.addElement( node.getFirstChild().getNodeValue() );
    }
    return list;
  }

  /**
   * Builds one ObjServlet per servlet element and gives each the same jarPath, which WarFileReader
   * passes as the WEB-INF/classes directory.
   */
  public static Vector parseWebDescriptor( Object source, String jarPath ) {
    Vector vServlets = new Vector();

    Document doc = XMLParser.getDocument( source, "web.xml" );
    if( doc == null ) {
      System.out.println( "XMLDD.parseWebDescriptor: Failed to parse web.xml" );
      return null;
    }

    Element root = doc.getDocumentElement();
    NodeList nodes = root.getElementsByTagName( "servlet" );

    for( int i = 0; i < nodes.getLength(); i++ ) {
      ObjServlet servlet = new ObjServlet();
      Node node = nodes.item(i);
      if( (node.getNodeType() == Node.TEXT_NODE) ||
          (node.getNodeType() == Node.COMMENT_NODE) )
        continue;

      NodeList servletNode = node.getChildNodes();

      for( int n = 0; n < servletNode.getLength(); n++ ) {
        Node servletChildNode = servletNode.item(n);
        // Empty child elements are skipped so SetProperty never receives a null value; tags that
        // SetProperty does not know are logged there and ignored.
        if ( servletChildNode.getNodeType() == Node.TEXT_NODE ||
             servletChildNode.getNodeType() == Node.COMMENT_NODE ||
             servletChildNode.getFirstChild() == null )
           continue;
        servlet.SetProperty( servletChildNode.getNodeName(),
            servletChildNode.getFirstChild().getNodeValue() );
      }
      // The path is set after the properties, so a servlet-level child can never replace it.
      servlet.SetPath( jarPath );
      vServlets.add( servlet );
      
    }
    return vServlets;
  }

  /**
   * Prints two markers and parses nothing.
   */
  public static void main( String[] argv ) {
    System.out.println( "start." );
    System.out.println( "done." );
  }

}
