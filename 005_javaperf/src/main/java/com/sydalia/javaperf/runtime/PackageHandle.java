/*
 * Represents one package by name, linked to a containing handle and a previous handle, and
 * carrying a tier that can be changed after construction. When serialized, the handle writes a
 * SerialData in its place that holds only the name, the tier and a replacement flag set to true.
 * On reading, that flag makes SerialData hand itself to HandleManager.loadPackageHandle, whose
 * result takes its place in the object graph. The two handle links are therefore not written to
 * the stream.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * <p>Handle for a package.</p>
 *
 */
public final class PackageHandle implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String packageName;

  private final PackageHandle containingPackageHandle;
  /**
   * Not final: it is set by setTier, by the SerialData constructor, or by readObject while it is
   * still null.
   */
  private Tier tier;
  private final PackageHandle previousPackageHandle;

  PackageHandle(String packageName, PackageHandle containingPackageHandle,
      PackageHandle previousPackageHandle) {
    this.packageName = packageName;
    this.containingPackageHandle = containingPackageHandle;
    this.previousPackageHandle = previousPackageHandle;
  }

  /**
   * Rebuilds a handle from stream data; the caller supplies the links because SerialData does not
   * carry them.
   */
  PackageHandle(SerialData serialData, PackageHandle containingPackageHandle,
      PackageHandle previousPackageHandle) {
    this.containingPackageHandle = containingPackageHandle;
    this.previousPackageHandle = previousPackageHandle;

    packageName = serialData.packageName;
    tier = serialData.tier;
  }

  /**
   * Merges stream data into an existing handle: a tier that is already set wins, so only a null
   * tier is filled from the data.
   */
  void readObject(SerialData serialData) {
    if (tier == null) {
      tier = serialData.tier;
    }
  }

  private Object writeReplace() throws ObjectStreamException {
    return new SerialData(this, true);
  }

  /**
   * <p>Returns the previous package handle.</p>
   *
   * @return The previous package handle.
   */
  public PackageHandle getPreviousPackageHandle() {
    return previousPackageHandle;
  }

  /**
   * <p>Returns the name of this package.</p>
   *
   * @return The package name.
   */
  public String getPackageName() {
    return packageName;
  }

  /**
   * <p>Returns the containing package handle.
   *
   * @return The containing package handle.
   */
  public PackageHandle getContainingPackageHandle() {
    return containingPackageHandle;
  }

  public Tier getTier() {
    return tier;
  }

  public void setTier(Tier tier) {
    this.tier = tier;
  }

  public String toString() {
    StringBufferWriter out = new StringBufferWriter();
    dumpOn(out, "");
    return out.toString();
  }

  public String toString(StringBuffer stringBuffer, String indent) {
    StringBufferWriter out = new StringBufferWriter(stringBuffer);
    dumpOn(out, indent);
    return out.toString();
  }

  public void dumpOn(PrintWriter out) {
    dumpOn(out, "");
  }

  /**
   * Writes the word package, the name and a semicolon, e.g. package com.example; with no line
   * break after it.
   */
  public void dumpOn(PrintWriter out, String indent) {
    out.print("package ");
    out.print(packageName);
    out.print(";");
  }

  static class SerialData implements Externalizable {
    private static final long serialVersionUID = 1L;

    private boolean replacement;

    private String packageName;
    private Tier tier;

    /**
     * <p>For invocation by {@link java.io.Externalizable}.</p>
     */
    public SerialData() {
    }

    public SerialData(PackageHandle packageHandle, boolean replacement) {
      this.replacement = replacement;

      packageName = packageHandle.packageName;
      tier = packageHandle.tier;
    }

    /**
     * Reads the fields in the same order that writeExternal writes them: flag, name, tier.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      replacement = in.readBoolean();

      packageName = in.readUTF();
      tier = (Tier) in.readObject();
    }

    /**
     * When the flag is false, the data object itself is returned, so only data written through
     * writeReplace is turned into a handle.
     */
    private Object readResolve() throws ObjectStreamException {
      if (!replacement) {
        return this;
      }

      return HandleManager.getInstance().loadPackageHandle(this);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
      out.writeBoolean(replacement);

      // writeUTF throws on a null name.
      out.writeUTF(packageName);
      out.writeObject(tier);
    }

    public String getPackageName() {
      return packageName;
    }
  }
}
