package com.sydalia.javaperf.apl.plugin.command.rules;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.util.Pattern;
import com.sydalia.javaperf.util.UnsafeList;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * Describes an OS by family, name, architecture and version
 * patterns, together with a list of system property rules.
 * </p>
 */
public class OsMetaRule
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
  protected OsMetaRule()
  {
  }

  /**
   * <p>
   * Create a copy of the given rule.
   * </p>
   **/
  public OsMetaRule(OsMetaRule that)
  {
    // A null source leaves every pattern null and the list empty, which is a rule that constrains
    // nothing.
    if (that == null)
      return;
    // Field patterns are shared as they are, since strings are immutable; only the system property
    // rules are copied element by element.
    this.family = that.family;
    this.name = that.name;
    this.architecture = that.architecture;
    this.version = that.version;
    Iterator systemPropertyRuleIterator = that.systemPropertyRules.iterator();
    int index = 0;
    while (systemPropertyRuleIterator.hasNext())
    {
      SystemPropertyRule systemPropertyRule = (SystemPropertyRule)systemPropertyRuleIterator.next();
      // Goes through createSystemPropertyRule so a subclass can keep its own SystemPropertyRule
      // subtype in the copy.
      systemPropertyRules.add(createSystemPropertyRule(systemPropertyRule));
      index++;
    }
  }

  /**
   * <p>
   * Load from the given XML element.
   * </p>
   **/
  public OsMetaRule(XMLPath xmlPath, XPath commandRuleXPath)
  {
    super(xmlPath);

    // An absent element leaves the field null, and a null field is neither tested in matches nor
    // written by generateXML.
    this.family = StringUtilities.trim(commandRuleXPath.getStringIf("os-family"));
    this.name = StringUtilities.trim(commandRuleXPath.getStringIf("os-name"));
    this.architecture = StringUtilities.trim(commandRuleXPath.getStringIf("os-architecture"));
    this.version = StringUtilities.trim(commandRuleXPath.getStringIf("os-version"));

    Iterator systemPropertyXPathIterator = commandRuleXPath.getIterator("system-property");
    int index = 0;
    while (systemPropertyXPathIterator.hasNext())
    {
      XPath systemPropertyXPath = (XPath)systemPropertyXPathIterator.next();
      // The index is the element's position among the system-property children, so each child rule
      // gets its own XMLPath.
      systemPropertyRules.add(
        new SystemPropertyRule(
          new XMLPath(xmlPath, "system-property", index),
          systemPropertyXPath));
      index++;
    }
  }

  /**
   * <p>
   * Clone and bind the receiver in a single operation.
   * </p>
   **/
  private OsMetaRule(OsMetaRule that, RuleContext ruleContext)
  {
    super(that, ruleContext);
    
    // Expansion is done against the given context, so the bound copy holds the substituted
    // patterns, not the raw ones.
    this.family = ruleContext.expand(that.family);
    this.name = ruleContext.expand(that.name);
    this.architecture = ruleContext.expand(that.architecture);
    this.version = ruleContext.expand(that.version);

    Iterator systemPropertyRuleIterator = that.systemPropertyRules.iterator();
    int index = 0;
    while (systemPropertyRuleIterator.hasNext())
    {
      SystemPropertyRule systemPropertyRule = (SystemPropertyRule)systemPropertyRuleIterator.next();
      // Each child is bound into the same context rather than copied, so its patterns are expanded
      // too.
      systemPropertyRules.add(systemPropertyRule.bind(ruleContext));
      index++;
    }

    // Only the bound copy is sorted; rules built from XML or copied keep document order.
    // compareBySpecificity walks both lists in step, so it compares like with like only when both
    // sides are sorted, as bound rules are.
    Collections.sort(systemPropertyRules, COMPARE_BY_SPECIFICITY_DESCENDING);
  }

  /**
   * <p>
   * Create a {@link SystemPropertyRule} instance that is intended to be added to this
   * rule&#x27;s {@link #getSystemPropertyRules} list.  May be overridden by sub-classes
   * to create a sub-class of {@link SystemPropertyRule}.
   * </p>
   **/
  protected SystemPropertyRule createSystemPropertyRule(SystemPropertyRule that)
  {
    return new SystemPropertyRule(that);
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

  /**
   * <p>
   * The rules involving system properties.
   * </p>
   **/
  public List getSystemPropertyRules()
  {
    return unmodifiableSystemPropertyRules;
  }
  /**
   * Built in the constructors only; callers see the read-only view below, so the list cannot
   * change after construction.
   */
  private final List systemPropertyRules = new LinkedList();
  private final List unmodifiableSystemPropertyRules = Collections.unmodifiableList(systemPropertyRules);

  /*************************************************************************
   * Methods.
   **/

  /**
   * @see Rule#bind
   **/
  public Rule bind(RuleContext ruleContext)
  {
    return new OsMetaRule(this, ruleContext);
  }

  /**
   * <p>
   * Return true if and only if this rule matches the given parameters.
   * </p>
   *
   * @param systemProperties A valid set of system properties.
   **/
  public boolean matches(RuleContext ruleContext, OsRule osRule, Properties systemProperties)
  {
    // Holds at most four entries, one per OS field, so the array of four is never exceeded.
    UnsafeList conditions =
      new UnsafeList(new String[4], 0);
    // Records which OS fields the target rule actually sets; a system property rule applies only
    // when satisfies accepts this set.
    if (osRule.getFamily() != null)
      conditions.addUnsafe("family");
    if (osRule.getName() != null)
      conditions.addUnsafe("name");
    if (osRule.getArchitecture() != null)
      conditions.addUnsafe("architecture");
    if (osRule.getVersion() != null)
      conditions.addUnsafe("version");
    // A null pattern here means "any", so only the fields this rule sets can reject the target.
    if (family != null
        && !(new Pattern(family).matches(osRule.getFamily())))
      return false;
    if (name != null
        && !(new Pattern(name).matches(osRule.getName())))
      return false;
    if (architecture != null
        && !(new Pattern(architecture).matches(osRule.getArchitecture())))
      return false;
    if (version != null
        && !(new Pattern(version).matches(osRule.getVersion())))
      return false;
    Iterator systemPropertyRuleIterator = systemPropertyRules.iterator();
    while (systemPropertyRuleIterator.hasNext())
    {
      final SystemPropertyRule systemPropertyRule =
        (SystemPropertyRule)systemPropertyRuleIterator.next();
      // A system property rule that does not apply to the present conditions is skipped and cannot
      // cause a mismatch; one that applies and fails rejects the whole rule.
      if (systemPropertyRule.satisfies(ruleContext, conditions)
          && !systemPropertyRule.matches(ruleContext, systemProperties))
        return false;
    }
    // Reached with no OS patterns and no applicable property rules, so such a rule matches every
    // target.
    return true;
  }

  /**
   * <p>
   * Compare by the specificity of the family, name, architecture
   * and version patterns, then by the number and specificity of
   * the system property rules.
   * </p>
   */
  public int compareBySpecificity(OsMetaRule that)
  {
    int difference;
    if (that == this)
      return 0;
    else if (that == null)
      return 1;
    else
    {
      difference = comparePatternsBySpecificity(family, that.family);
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
      // With equal patterns, more property rules means more specific: 3 rules against 1 gives 2.
      difference = systemPropertyRules.size() - that.systemPropertyRules.size();
      if (difference != 0)
        return difference;
      Iterator systemPropertyRuleIterator = systemPropertyRules.iterator();
      Iterator systemPropertyRuleInThatIterator = that.systemPropertyRules.iterator();
      // The sizes are equal here, so both iterators run out together and next on the second never
      // fails.
      while (systemPropertyRuleIterator.hasNext())
      {
        SystemPropertyRule systemPropertyRule =
          (SystemPropertyRule)systemPropertyRuleIterator.next();
        SystemPropertyRule systemPropertyRuleInThat =
          (SystemPropertyRule)systemPropertyRuleInThatIterator.next();
        difference = systemPropertyRule.compareBySpecificity(systemPropertyRuleInThat);
        if (difference != 0)
          return difference;
      }
      // Zero when the loop finds no difference, including when both lists are empty.
      return difference;
    }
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
    // Only the set fields are written, so a rule loaded from this output has the same null fields.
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
    Iterator systemPropertyRuleIterator = systemPropertyRules.iterator();
    while (systemPropertyRuleIterator.hasNext())
    {
      SystemPropertyRule systemPropertyRule = (SystemPropertyRule)systemPropertyRuleIterator.next();
      systemPropertyRule.generateXML(out);
    }
  }

}
