/*
 * Describes one Java VM installation as a rule: a version, an executable path, size and timestamp,
 * system properties, and lists of supported and unsupported modes. The XPath constructor reads
 * these values from a java-vm element, and generateXML writes them back under the same element
 * names, so the two must stay in agreement. matches tests a candidate against each criterion that
 * is set. bind copies the description into a context-bound rule, and compareBySpecificity ranks
 * rules so the more specific one sorts first. The mode lists are exposed only through read-only
 * views that reflect later additions.
 */
package com.sydalia.javaperf.apl.plugin.jvm;

import com.sydalia.javaperf.apl.plugin.lib.persistence.XMLPath;
import com.sydalia.javaperf.apl.plugin.rules.Rule;
import com.sydalia.javaperf.apl.plugin.rules.RuleContext;
import com.sydalia.javaperf.lib.io.FileHandle;
import com.sydalia.javaperf.lib.util.StringUtilities;
import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.XMLWriterException;
import com.sydalia.javaperf.lib.xml.XPath;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Pattern;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class JVM extends Rule implements XMLGenerator {

  public JVM() {
  }

  /**
   * Copies only the JVM fields; the superclass gets its no-argument constructor rather than that's
   * state. Properties and modes are copied entry by entry into this instance's own collections, so
   * later changes to either object do not reach the other.
   */
  public JVM(final JVM that) {
    this.jvmID = that.jvmID;

    this.version = that.version;

    this.executablePath = that.executablePath;
    this.executableSize = that.executableSize;
    this.executableTimestamp = that.executableTimestamp;

    this.systemProperties.putAll(that.systemProperties);

    this.supportedModes.addAll(that.supportedModes);
    this.unsupportedModes.addAll(that.unsupportedModes);
  }

  /**
   * Every string is trimmed. A missing size or timestamp defaults to 0, which matches and
   * generateXML treat as unset.
   */
  public JVM(final XMLPath xmlPath, final String jvmID, final XPath jvmXPath) {
    super(xmlPath);

    this.jvmID = jvmID;

    version = StringUtilities.trim(jvmXPath.getStringIf("version"));

    executablePath = StringUtilities.trim(jvmXPath.getStringIf("executable-path"));
    executableSize = jvmXPath.getLong("executable-size", 0);
    executableTimestamp = jvmXPath.getLong("executable-timestamp", 0);

    final Iterator systemPropertyIterator = jvmXPath.getIterator("system-property");
    while (systemPropertyIterator.hasNext()) {
      final XPath systemPropertyXPath = (XPath)systemPropertyIterator.next();

      final String name = StringUtilities.trim(systemPropertyXPath.getStringIf("name"));
      final String value = StringUtilities.trim(systemPropertyXPath.getStringIf("value"));

      // A system-property element is kept only when both its trimmed name and its trimmed value
      // are non-null; otherwise it is skipped without notice.
      if ((name != null) && (value != null)) {
        systemProperties.setProperty(name, value);
      }
    }

    final Iterator supportedModeIterator = jvmXPath.getIterator("supported-mode");
    while (supportedModeIterator.hasNext()) {
      final XPath supportedModeXPath = (XPath)supportedModeIterator.next();

      // The element's own text ('.') is the mode name, and unlike a property it is added without a
      // null check.
      supportedModes.add(StringUtilities.trim(supportedModeXPath.getStringIf(".")));
    }

    final Iterator unsupportedModeIterator =
        jvmXPath.getIterator("unsupported-mode");
    while (unsupportedModeIterator.hasNext()) {
      final XPath unsupportedModeXPath =
          (XPath)unsupportedModeIterator.next();

      unsupportedModes.add(StringUtilities.trim(unsupportedModeXPath.getStringIf(".")));
    }
  }

  /**
   * Reached only through bind. It copies the same fields as the public copy constructor, and it
   * also hands that and the context to the superclass constructor.
   */
  private JVM(final JVM that, final RuleContext ruleContext) {
    super(that, ruleContext);

    this.jvmID = that.jvmID;

    this.version = that.version;

    this.executablePath = that.executablePath;
    this.executableSize = that.executableSize;
    this.executableTimestamp = that.executableTimestamp;

    this.systemProperties.putAll(that.systemProperties);

    this.supportedModes.addAll(that.supportedModes);
    this.unsupportedModes.addAll(that.unsupportedModes);
  }

  public String getJVMID() {
    return jvmID;
  }

  public void setJVMID(final String jvmID) {
    this.jvmID = jvmID;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(final String version) {
    this.version = version;
  }

  public String getExecutablePath() {
    return executablePath;
  }

  public void setExecutablePath(final String executablePath) {
    this.executablePath = executablePath;
  }

  public long getExecutableSize() {
    return executableSize;
  }

  public void setExecutableSize(final long executableSize) {
    this.executableSize = executableSize;
  }

  public long getExecutableTimestamp() {
    return executableTimestamp;
  }

  public void setExecutableTimestamp(final long executableTimestamp) {
    this.executableTimestamp = executableTimestamp;
  }

  public String getProperty(final String name) {
    return (systemProperties.getProperty(name));
  }

  /**
   * Returns a fresh Properties object, so callers can change it without altering this JVM.
   */
  public Properties getProperties() {
    final Properties properties = new Properties();

    properties.putAll(systemProperties);

    return (properties);
  }

  /**
   * Replaces the entries rather than merging them: existing ones are cleared first, so a null
   * argument leaves the properties empty.
   */
  public void setSystemProperties(final Properties systemProperties) {
    this.systemProperties.clear();

    if (systemProperties != null) {
      this.systemProperties.putAll(systemProperties);
    }
  }

  /**
   * A read-only view backed by the internal list, so it shows modes added later through
   * addSupportedModes.
   */
  public List getSupportedModes() {
    return (unmodifiableSupportedModes);
  }

  public void addSupportedModes(final List supportedModes) {
    this.supportedModes.addAll(supportedModes);
  }

  public List getUnsupportedModes() {
    return (unmodifiableUnsupportedModes);
  }

  public void addUnsupportedModes(final List unsupportedModes) {
    this.unsupportedModes.addAll(unsupportedModes);
  }

  /**
   * An empty supported list means no restriction, so every mode is reported supported, even one
   * that appears in the unsupported list. Otherwise the mode must be in the supported list and
   * absent from the unsupported list. For example, supported [a, b] and unsupported [b] give true
   * for a and false for b and c.
   */
  public boolean isModeSupported(final String mode) {
    if (supportedModes.size() == 0) {
      return (true);
    }

    return ((supportedModes.contains(mode)) && !unsupportedModes.contains(mode));
  }

  /**
   * Returns a new context-bound copy and leaves this instance unchanged.
   */
  public Rule bind(final RuleContext ruleContext) {
    return (new JVM(this, ruleContext));
  }

  /**
   * Each criterion is checked only when it is set. The first one that fails is logged at DEBUG
   * with its name, and the method returns false; with nothing set it returns true. Note the
   * direction of each test: for the version, the argument is the pattern and this.version is the
   * text, while for the path, this rule's executablePath is the pattern and canonicalPath is the
   * text.
   */
  @SuppressWarnings("unused")
  public boolean matches(final RuleContext ruleContext, final String version, final FileHandle file,
      final String canonicalPath) {
    final Trace trace = Trace.getInstance(getClass());

    if (version != null) {
      if (!new Pattern(version).matches(this.version)) {
        trace.log(TraceLevel.DEBUG, "failed", new Object[] {
            "version", "rule", this
        }); // $NON-NLS-1$ //$NON-NLS-2$

        return (false);
      }
    }

    if (executablePath != null) {
      if (!new Pattern(executablePath).matches(canonicalPath)) {
        trace.log(TraceLevel.DEBUG, "failed", new Object[] {
            "executable-path", "rule", this
        }); // $NON-NLS-1$ //$NON-NLS-2$

        return (false);
      }
    }

    // A size of 0 or less counts as unset, and the file length is not read. The file is consulted
    // only for a set size or a set timestamp.
    if (executableSize > 0) {
      if (executableSize != file.getLength()) {
        trace.log(TraceLevel.DEBUG, "failed", new Object[] {
            "executable-size", "rule", this
        }); // $NON-NLS-1$ //$NON-NLS-2$

        return (false);
      }
    }

    if (executableTimestamp > 0) {
      if (executableTimestamp != file.getLastModified()) {
        trace.log(TraceLevel.DEBUG, "failed", new Object[] {
            "executable-timestamp", "rule", this
        }); // $NON-NLS-1$ //$NON-NLS-2$

        return (false);
      }
    }

    return (true);
  }

  /**
   * The version is not compared. Positive means this rule is more specific, as in the pattern
   * comparison, so the descending comparator puts the most specific first; null counts as less
   * specific. For sizes 2000 and 1000 the difference is 1000, so the larger size sorts first, and
   * an unset size of 0 sorts after any set size. Timestamps sort the same way.
   */
  public int compareBySpecificity(final JVM that) {
    // Identity and null are settled before any field is read, so a null argument ranks below every
    // rule.
    if (that == this) {
      return (0);
    }

    if (that == null) {
      return (1);
    }

    // The executable path decides first. Size is compared only when the paths rank equal, and the
    // timestamp only when the sizes also tie.
    int difference = comparePatternsBySpecificity(executablePath,
        that.executablePath);
    if (difference != 0) {
      return (difference);
    }
    difference = toIntDifference(executableSize - that.executableSize);
    if (difference != 0) {
      return (difference);
    }
    difference = toIntDifference(executableTimestamp - that.executableTimestamp);
    if (difference != 0) {
      return (difference);
    }

    return (difference);
  }

  /**
   * The version element is written even when the version is unset. Path, size and timestamp are
   * written only under the same set tests that matches uses. Properties and modes are written from
   * sorted copies, so the output order does not depend on insertion order.
   */
  public void generateXML(final XMLWriter out) throws XMLWriterException, IOException, Exception {
    out.start("java-vm"); // $NON-NLS-1$

    try {
      out.start("version"); // $NON-NLS-1$
      out.println(version);
      out.end();

      if (executablePath != null) {
        out.start("executable-path"); // $NON-NLS-1$
        out.print(executablePath);
        out.end();
      }

      if (executableSize > 0) {
        out.start("executable-size"); // $NON-NLS-1$
        out.print(executableSize);
        out.end();
      }

      if (executableTimestamp > 0) {
        out.start("executable-timestamp"); // $NON-NLS-1$
        out.print(executableTimestamp);
        out.end();
      }

      final List names = new LinkedList(systemProperties.keySet());
      Collections.sort(names);

      Iterator nameIterator = names.iterator();
      while (nameIterator.hasNext()) {
        final String name = (String)nameIterator.next();
        final String value = systemProperties.getProperty(name);

        out.start("system-property"); // $NON-NLS-1$

        out.start("name"); // $NON-NLS-1$
        out.print(name);
        out.end();

        out.start("value"); // $NON-NLS-1$
        out.print(value);
        out.end();

        out.end();
      }

      final List supportedModes = new LinkedList(this.supportedModes);
      Collections.sort(supportedModes);

      Iterator supportedModeIterator = supportedModes.iterator();
      while (supportedModeIterator.hasNext()) {
        final String supportedMode = (String)supportedModeIterator.next();

        out.start("supported-mode"); // $NON-NLS-1$
        out.print(supportedMode);
        out.end();
      }

      final List unsupportedModes = new LinkedList(this.unsupportedModes);
      Collections.sort(unsupportedModes);

      Iterator unsupportedModeIterator = unsupportedModes.iterator();
      while (unsupportedModeIterator.hasNext()) {
        final String unsupportedMode = (String)unsupportedModeIterator.next();

        out.start("unsupported-mode"); // $NON-NLS-1$
        out.print(unsupportedMode);
        out.end();
      }
    } finally {
      // Closes the java-vm element opened before the try, which keeps start and end calls balanced
      // even when a nested write throws.
      out.end();
    }
  }

  private String jvmID;

  private String version;
  private String executablePath;
  private long executableSize;
  private long executableTimestamp;

  /**
   * Owned by this instance: entries are copied in by the constructors and setSystemProperties and
   * copied out by getProperties.
   */
  private final Properties systemProperties = new Properties();
  private final List supportedModes = new LinkedList();
  /**
   * Created once, so every call to getSupportedModes returns the same view over supportedModes.
   */
  private final List unmodifiableSupportedModes = Collections.unmodifiableList(supportedModes);
  private final List unsupportedModes = new LinkedList();
  private final List unmodifiableUnsupportedModes = Collections.unmodifiableList(unsupportedModes);
}
