/*
 * Lists the versions an update package names, either the versions it targets or, when built as
 * ignored, the versions it skips, together with an optional upgrade-to version. The ignored flag
 * picks the XML element, "versions" or "ignored-versions", and decides how appliesTo treats an
 * empty list. The upgrade-to version is read from and written to the i3-version-upgrade attribute
 * of that element.
 */
package com.sydalia.infra.update.core.version;

import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.exception.PssInternalException;

import java.util.LinkedList;

import org.jdom.Element;

/** supported versions for the update */
public class UpdateVersions extends LinkedList<UpdateVersion>
{
  private static final String ELEMENT_I3_VERSION = "i3-version-upgrade";
  /**
   * Null means no upgrade: isUpgrade returns false and getCdVersion returns null.
   */
  private UpdateVersion m_upgradeToVersion = null;

  // configuration per update which versions are ignored
  private boolean m_ignored;

  public UpdateVersions(boolean ignored)
  {
    m_ignored = ignored;
  }

  /** constructor from xml */
  public UpdateVersions(Element manifest, boolean ignoredVersions) throws PssInternalException
  {
    m_ignored = ignoredVersions;
    // Without the element, the list stays empty and no upgrade version is set.
    Element versions = manifest.getChild(getElementName());
    if (versions == null)
    {
      return;
    }
    String i3Version = versions.getAttributeValue(ELEMENT_I3_VERSION);
    if (i3Version != null)
    {
      m_upgradeToVersion = new UpdateVersion(i3Version);
    }

    // Every child element is read as a version, whatever its name, and invalid text throws from
    // UpdateVersion.
    for (Object child : versions.getChildren())
    {
      Element childXml = (Element) child;
      add(new UpdateVersion(childXml.getText()));
    }
  }

  private String getElementName()
  {
    if (m_ignored)
    {
      return "ignored-versions";
    } else
    {
      return "versions";
    }
  }

  public void setI3UpgradeVersion(UpdateVersion version)
  {
    m_upgradeToVersion = version;
  }

  public UpdateVersion getI3UpgradeVersion()
  {
    return m_upgradeToVersion;
  }

  public boolean isUpgrade()
  {
    if (m_upgradeToVersion == null)
      return false;
    return true;
  }

  /** retrieve xml */
  public Element toXml()
  {
    Element versions = new Element(getElementName());
    if (m_upgradeToVersion != null)
      versions.setAttribute(ELEMENT_I3_VERSION, m_upgradeToVersion.toString());
    for (UpdateVersion version : this)
    {
      versions.addContent(version.toXml());
    }
    return versions;
  }

  public boolean appliesTo(UpdateVersion version)
  {
    if (size() == 0)
    {
      // an empty ignore list matches no version, an empty version list matches every version
      if (m_ignored)
      {
        return false;
      } else
      {
        return true;
      }
    }

    if (contains(version))
    {
      return true;
    } else
    {
      return false;
    }
  }

  /** retrieve textual version */
  public String toString()
  {
    return new EnhancedList<UpdateVersion>(this).toNiceString();
  }

  /** retrieve cd version */
  public String getCdVersion()
  {
    if (m_upgradeToVersion == null)
    {
      return null;
    }
    return m_upgradeToVersion.toString();
  }

}
