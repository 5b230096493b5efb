package com.sydalia.javaperf.apl.plugin.command.rules;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.FunctorBasedRule;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.Properties;

/**
 * <p>
 * A rule evaluated against the value of a single named
 * system property.
 * </p>
 */
public class SystemPropertyRule
	extends FunctorBasedRule
	implements XMLGenerator
{
  /*************************************************************************
   * Structors.
   **/

  /**
   * <p>
   * Default constructor.
   * </p>
   **/
  protected SystemPropertyRule()
  {
  }

  /**
   * <p>
   * Create a copy of the given rule.
   * </p>
   **/
  public SystemPropertyRule(SystemPropertyRule that)
  {
    super(that);

    // The superclass copy runs before this check, because the super call has to be the first
    // statement.
    if (that == null)
      return;
    this.systemPropertyName = that.systemPropertyName;
  }

  /**
   * <p>
   * Load from the given XML element.
   * </p>
   **/
  public SystemPropertyRule(XMLPath xmlPath, XPath systemPropertyRuleXPath)
  {
    super(xmlPath, systemPropertyRuleXPath);

    // Read from the name attribute and trimmed; an absent attribute leaves the name null.
    this.systemPropertyName = StringUtilities.trim(systemPropertyRuleXPath.getStringIf("@name"));
  }

  /**
   * <p>
   * Clone and bind the receiver in a single operation.
   * </p>
   **/
  private SystemPropertyRule(SystemPropertyRule that, RuleContext ruleContext)
  {
    super(that, ruleContext);

    // The property name itself may hold substitutions, so it is expanded along with the inherited
    // parts.
    this.systemPropertyName = ruleContext.expand(that.systemPropertyName);
  }

  /*************************************************************************
   * Properties.
   **/

  /**
   * <p>
   * The name of the system property.
   * </p>
   **/
  public String getSystemPropertyName()
  {
    return systemPropertyName;
  }
  
  /**
   * <p>
   * The name of the system property.
   * </p>
   **/
  protected void setSystemPropertyName(String systemPropertyName)
  {
    this.systemPropertyName = systemPropertyName;
  }

  /**
   * <p>
   * The name of the system property.
   * </p>
   **/
  private String systemPropertyName;

  /*************************************************************************
   * Methods.
   **/

  /**
   * @see Rule#bind
   **/
  public Rule bind(RuleContext ruleContext)
  {
    return new SystemPropertyRule(this, ruleContext);
  }

  /**
   * <p>
   * Match the value of the named system property.
   * </p>
   */
  public boolean matches(RuleContext ruleContext, Properties systemProperties)
  {
    // A property that is not set gives null to the inherited matches.
    return matches(ruleContext, systemProperties.getProperty(systemPropertyName));
  }

  /**
   * @see FunctorBasedRule#compareBySpecificity
   */
  public int compareBySpecificity(SystemPropertyRule that)
  {
    // The cast picks the inherited comparison, so this overload does not call itself.
    return compareBySpecificity((FunctorBasedRule)that);
  }

  /*************************************************************************
   * Interface XMLGenerator.
   **/

  /**
   * @param out The buffer to write, not null.
   * @see com.sydalia.javaperf.lib.xml.XMLGenerator#generateXML(XMLWriter)
   */
  public void generateXML(XMLWriter out)
    throws XMLWriterException, IOException, Exception
  {
    out.start("system-property");
    // The finally block closes the element even when writing the attribute or the inherited
    // content fails, so start and end stay balanced.
    try
    {
      out.setAttribute("name", systemPropertyName);
      super.generateXML(out);
    }
    finally
    {
      out.end();
    }
  }

}
