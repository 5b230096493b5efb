/*
 * Identifies an invocation by a short and a full name, with identity taken from a hash of the full
 * name computed by a pluggable HashingProvider. The long hash and base64 hash are computed on
 * first use and stored through the inherited setters. equals compares the providers' classes and
 * the long hashes, while hashCode reuses the base64 string's hashCode.
 */
package com.sydalia.javaperf.lib.aggregator;

public class GenericInvocationName extends InvocationIdentifier {

  private static final long serialVersionUID = 1L;

  private String shortName;
  private String fullName;

  private HashingProvider hashingProvider = HashingProvider.getDefaultHashingProvider();
   
  /**
   * -1 marks hashCode as not yet computed; a real value of -1 is simply recomputed on each call.
   */
  private int hashCode = -1;

  public GenericInvocationName() {
    super();
  }
  public GenericInvocationName(String shortName, String fullName, HashingProvider hashingProvider) {
    initialize(shortName, fullName, hashingProvider);
  }
  
  /**
   * A null provider falls back to the default. Resetting the cached hashCode lets initialize be
   * reused with new names.
   */
  void initialize(String shortName, String fullName, HashingProvider hashingProvider) {
    super.initialize();
    
    this.shortName = shortName;
    this.fullName = fullName;
    hashCode = -1; 
    this.hashingProvider = (hashingProvider == null) ? HashingProvider.getDefaultHashingProvider() : hashingProvider;
  }

  public String getShortName() {
    return shortName;
  }
  
  public String getFullName() {
    return fullName;
  }
  
  public int hashCode() {
    if (hashCode == -1) {
      hashCode = getBase64Hash().hashCode();
    }
    return hashCode;
  }

  /**
   * Names whose providers have different classes are never equal, even if their hashes match.
   */
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    if (!(this.getClass() == obj.getClass())) {
      return false;
    }
    GenericInvocationName other = (GenericInvocationName) obj;
    if (other.hashingProvider.getClass() != this.hashingProvider.getClass()) {
      return false;
    }
    else {
      return other.getHash() == this.getHash();
    }
  }
  
  /**
   * Builds a fresh object through the constructor, so its hashes are recomputed lazily rather than
   * copied.
   */
  public Object clone() {
    return new GenericInvocationName(shortName, fullName, hashingProvider);
  }
  
  public String toString() {
    return getFullName();
  }
  
  /**
   * Zero in the inherited hash means not yet computed; the full name is hashed once and stored via
   * setHash.
   */
  public long getHash() {
    if (hash == 0) {
      super.setHash( hashingProvider.getHash(getFullName()) );
    }
    return super.getHash();
  }

  public String getBase64Hash() {
    if (base64Hash == null) {
      super.setBase64Hash( hashingProvider.getBase64Hash(getFullName()) );
    }
    return super.getBase64Hash();
  }

  public HashingProvider getHashingProvider() {
    return hashingProvider;
  }
  
}
