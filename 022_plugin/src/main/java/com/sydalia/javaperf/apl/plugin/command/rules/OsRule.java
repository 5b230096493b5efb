package com.sydalia.javaperf.apl.plugin.command.rules;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.AbstractRuleContext;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * Describes an OS by family, name, architecture and version.
 * It matches when one of the {@link OsMetaRule}s of the rule
 * context matches it.
 * </p>
 */
public class OsRule
	extends Rule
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
  protected OsRule()
  {
  }

  /**
   * <p>
   * Copy the given rule.
   * </p>
   **/
  public OsRule(OsRule that)
  {
    if (that == null)
      return;
    this.family = that.family;
    this.name = that.name;
    this.architecture = that.architecture;
    this.version = that.version;
  }

  /**
   * <p>
   * Load from the given XML element.
   * </p>
   **/
  public OsRule(XMLPath xmlPath, XPath commandRuleXPath)
  {
    super(xmlPath);

    this.family = StringUtilities.trim(commandRuleXPath.getStringIf("os-family"));
    this.name = StringUtilities.trim(commandRuleXPath.getStringIf("os-name"));
    this.architecture = StringUtilities.trim(commandRuleXPath.getStringIf("os-architecture"));
    this.version = StringUtilities.trim(commandRuleXPath.getStringIf("os-version"));
  }

  /**
   * <p>
   * Clone and bind the receiver in a single operation.
   * </p>
   **/
  private OsRule(OsRule that, RuleContext ruleContext)
  {
    super(that, ruleContext);
    
    this.family = ruleContext.expand(that.family);
    this.name = ruleContext.expand(that.name);
    this.architecture = ruleContext.expand(that.architecture);
    this.version = ruleContext.expand(that.version);
  }

  /*************************************************************************
   * Properties.
   **/

  /**
   * <p>
   * The family of OS may be a pattern.
   * </p>
   **/
  public String getFamily()
  {
    return family;
  }
  
  /**
   * <p>
   * The family of OS may be a pattern.
   * </p>
   **/
  protected void setFamily(String family)
  {
    this.family = family;
  }

  /**
   * <p>
   * The family of OS may be a pattern.
   * </p>
   **/
  private String family;

  /**
   * <p>
   * The name of OS may be a pattern.
   * </p>
   **/
  public String getName()
  {
    return name;
  }
  
  /**
   * <p>
   * The name of OS may be a pattern.
   * </p>
   **/
  protected void setName(String name)
  {
    this.name = name;
  }

  /**
   * <p>
   * The name of OS may be a pattern.
   * </p>
   **/
  private String name;

  /**
   * <p>
   * The architecture of OS may be a pattern.
   * </p>
   **/
  public String getArchitecture()
  {
    return architecture;
  }
  
  /**
   * <p>
   * The architecture of OS may be a pattern.
   * </p>
   **/
  protected void setArchitecture(String architecture)
  {
    this.architecture = architecture;
  }

  /**
   * <p>
   * The architecture of OS may be a pattern.
   * </p>
   **/
  private String architecture;

  /**
   * <p>
   * The version of OS may be a pattern.
   * </p>
   **/
  public String getVersion()
  {
    return version;
  }
  
  /**
   * <p>
   * The version of OS may be a pattern.
   * </p>
   **/
  protected void setVersion(String version)
  {
    this.version = version;
  }

  /**
   * <p>
   * The version of OS may be a pattern.
   * </p>
   **/
  private String version;

  /*************************************************************************
   * Methods.
   **/

  /**
   * @see Rule#bind
   **/
  public Rule bind(RuleContext ruleContext)
  {
    return new OsRule(this, ruleContext);
  }

  /**
   * <p>
   * Return true if and only if this rule matches the given parameters.
   * </p>
   *
   * @param systemProperties A valid set of system properties.
   **/
  public boolean matches(RuleContext ruleContext, Properties systemProperties)
  {
    // We need to find the OS rules...
    List osMetaRules = ruleContext.getOsMetaRules();
    // Now we need to add a virtual rule context that knows about us, the receiver...
    RuleContext nruleContext =
      new AbstractRuleContext(ruleContext)
        {
          protected String expand(String namespace, String name, String[] arguments)
          {
            String value = null;
            if ("".equals(namespace) && "family".equals(name))
              value = OsRule.this.family;
            else if ("".equals(namespace) && "name".equals(name))
              value = OsRule.this.name;
           else if ("".equals(namespace) && "architecture".equals(name))
              value = OsRule.this.architecture;
            else if ("".equals(namespace) && "version".equals(name))
              value = OsRule.this.version;
            return value;
          }
        };
    // We need to bind to our new environment...
    List nosMetaRules = new LinkedList();
    Iterator osMetaRuleIterator = osMetaRules.iterator();
    while (osMetaRuleIterator.hasNext())
    {
      OsMetaRule osMetaRule = (OsMetaRule)osMetaRuleIterator.next();
      // Binding makes new copies, so the meta rules of the context are not changed.
      nosMetaRules.add((OsMetaRule)osMetaRule.bind(nruleContext));
    }
    // Sort the bound rules, most specific first...
    Collections.sort(nosMetaRules, COMPARE_BY_SPECIFICITY_DESCENDING);
    // Find the first applicable rule using these substitutions.
    osMetaRuleIterator = nosMetaRules.iterator();
    while (osMetaRuleIterator.hasNext())
    {
      final OsMetaRule osMetaRule = (OsMetaRule)osMetaRuleIterator.next();
      // The first match in the sorted order decides; with no meta rules at all the result is
      // false.
      if (osMetaRule.matches(nruleContext, this, systemProperties))
        return true;
    }
    return false;
  }

  /**
   * <p>
   * Order matches are selected on. We prefer to select the
   * rule with the most constraining properties.
   * </p>
   */
  public int compareBySpecificity(OsRule that)
  {
    int difference;
    if (that == this)
      return 0;
    else if (that == null)
      return 1;
    else
    {
      // Counts the fields that are set: with family and version set and the rest null, the count
      // is 2, and more fields set ranks higher.
      final int count =
        count(this.family) + count(this.name) + count(this.architecture) + count(this.version);
      final int countOfThat =
        count(that.family) + count(that.name) + count(that.architecture) + count(that.version);
      difference = count - countOfThat;
      if (difference != 0)
        return difference;
      // Family is compared as a plain string, while the other three fields are compared as
      // patterns.
      difference = compareStringsBySpecificity(family, that.family);
      if (difference != 0)
        return difference;
      difference = comparePatternsBySpecificity(name, that.name);
      if (difference != 0)
        return difference;
      difference = comparePatternsBySpecificity(architecture, that.architecture);
      if (difference != 0)
        return difference;
      difference = comparePatternsBySpecificity(version, that.version);
      if (difference != 0)
        return difference;
      // Always zero here, since each nonzero difference has already been returned.
      return difference;
    }
  }

  /**
   * One for a set field, zero for null.
   */
  private int count(String string)
  {
    return string != null ? 1 : 0;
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
    if (family != null)
    {
      out.start("os-family");
      out.print(family);
      out.end();
    }
    if (name != null)
    {
      out.start("os-name");
      out.print(name);
      out.end();
    }
    if (architecture != null)
    {
      out.start("os-architecture");
      out.print(architecture);
      out.end();
    }
    if (version != null)
    {
      out.start("os-version");
      out.print(version);
      out.end();
    }
  }

}
