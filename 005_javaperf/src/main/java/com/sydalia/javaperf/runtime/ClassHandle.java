/*
 * Keeps the bookkeeping for one class name in two tables. The first is a growable open-addressing
 * table that maps method name and signature pairs to sequential integer indices. The second is an
 * open-addressing table of references to ClassInstanceHandle objects, keyed only by their hash
 * codes. Lookups read the current arrays without locking, then recheck under a lock before
 * inserting or growing; the method table is guarded by this object's monitor and the instance
 * table by classInstanceHandleReferenceLock. When the last instance handle is released, the whole
 * ClassHandle is handed to HandleManager for deferred release, and SerialData carries it through
 * Java serialization.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.Primes;
import com.sydalia.javaperf.util.StringBufferWriter;
import com.sydalia.javaperf.util.Utilities;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.ref.Reference;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ClassHandle implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  /**
   * Each method occupies two consecutive slots in methodObjects: the name at index*2 and the
   * signature at index*2+1, so method 3 uses slots 6 and 7.
   */
  private final static int METHOD_OBJECT_METHOD_NAME = 0;
  private final static int METHOD_OBJECT_SIGNATURE = 1;
  private final static int METHOD_OBJECTS_LENGTH = 2;

  private final String     className;

  /**
   * Cached className.hashCode(), which keeps hashCode() consistent with equals(ClassHandle), since
   * that compares names.
   */
  final int                hashCode;

  private PackageHandle    packageHandle;

  private Tier             tier;
  
  /**
   * Link to another ClassHandle forming a chain; getPreviousClassHandle walks it past released
   * entries.
   */
  private ClassHandle      previousClassHandle;

  /**
   * getMethod sizes methodObjects at twice the bucket count of methodHashTable, so the method
   * capacity equals the bucket count. Hash slots hold the method index plus one as a short, and
   * reading with 0xffff masking lets indices up to 65534 round-trip.
   */
  private int              methodCount;
  private Object[]         methodObjects;
  private short[]          methodHashTable;

  /**
   * Open-addressing table without tombstones: released slots are set back to null, and
   * addClassInstanceHandle0 may reuse slots whose referent was cleared.
   */
  private ClassInstanceHandleReference[] classInstanceHandleReferences;

  ClassHandle(String className, PackageHandle packageHandle, ClassHandle previousClassHandle)
  {
    this.className = className;
    this.packageHandle = packageHandle;
    this.previousClassHandle = previousClassHandle;
    this.hashCode = className.hashCode();
  }

  /**
   * Rebuilds a handle from deserialized data; each nested instance record is merged in through
   * loadClassInstanceHandle, which grows the instance table as needed.
   */
  ClassHandle(SerialData serialData, PackageHandle packageHandle, ClassHandle previousClassHandle)
  {
    this.packageHandle = packageHandle;
    this.previousClassHandle = previousClassHandle;
    this.className = serialData.className;
    this.tier = serialData.tier;
    
    int count = serialData.classInstanceHandles.length;
    for(int i = 0; i < count; i++)
    {
      loadClassInstanceHandle(serialData.classInstanceHandles[i]);
    }
    
    this.hashCode = className.hashCode();
  }

  /**
   * Merges more serialized data into an existing handle. A tier that is already set is kept, and a
   * record whose hash code is already present updates that instance through its readObject instead
   * of adding a duplicate.
   */
  void readObject(SerialData serialData)
  {
    if (tier == null)
      tier = serialData.tier;
    
    int count = serialData.classInstanceHandles.length;
    for(int i = 0; i < count; i++)
    {
      loadClassInstanceHandle(serialData.classInstanceHandles[i]);
    }
  }
  
  /**
   * Java serialization calls this, so the stream holds a SerialData with replacement set; its
   * readResolve later maps the stream back to the handle registered in HandleManager rather than a
   * fresh copy.
   */
  private Object writeReplace() throws ObjectStreamException
  {
    return new SerialData(this, true);
  }
  
  public int hashCode()
  {
    return hashCode;
  }

  /**
   * Arguments that are not ClassHandles fall back to Object.equals, which is identity and so false
   * for anything but this object.
   */
  public boolean equals(Object that)
  {
    if (that instanceof ClassHandle)
      return equals((ClassHandle)that);
    
    return super.equals(that);
  }
  
  /**
   * Two handles are equal when their class names are equal or both null; package, tier and methods
   * are not compared.
   */
  public boolean equals(ClassHandle that)
  {
    if (that == this)
      return true;

    if (that == null)
      return false;

    return 
      ((this.className == that.className) || 
       ((this.className != null) && (this.className.equals(that.className)))
      );
  }
  
  /**
   * Skips chain entries whose released flag is set and stores the first live one back into the
   * field, so later calls start past them. For example, the chain A -> B(released) -> C returns C
   * and relinks A directly to C; the result is null when every remaining entry is released.
   */
  public ClassHandle getPreviousClassHandle()
  {
    ClassHandle previousClassHandle = this.previousClassHandle;
    while ((previousClassHandle != null) && (previousClassHandle.released))
    {
      previousClassHandle = previousClassHandle.previousClassHandle;
    }
    
    this.previousClassHandle = previousClassHandle;
    return previousClassHandle;
  }
  
  public void setPreviousClassHandle(ClassHandle previousClassHandle)
  {
    this.previousClassHandle = previousClassHandle;
  }
  
  public String getClassName()
  {
    return className;
  }

  public PackageHandle getContainingPackageHandle()
  {
    return packageHandle;
  }

  public Tier getTier()
  {
    return tier;
  }
  
  public void setTier(Tier tier)
  {
    this.tier = tier;
  }
  
  public int getMethodCount()
  {
    return methodCount;
  }
  
  public int getMethod(String methodName, String signature)
  {
    return getMethod(methodName, signature, false);
  }

  /**
   * The first lookup runs without a lock. On a miss with add set, the lookup is repeated under
   * this object's monitor because another thread may have added the pair meanwhile. If addMethod0
   * then finds no free capacity, the table is rebuilt larger and the pair is added. The result is
   * -1 only when the pair is absent and add is false.
   */
  public int getMethod(String methodName, String signature, boolean add)
  {
    // Null names or signatures are allowed; each part is hashed through Utilities.hashCode and the
    // two are combined with XOR.
    int hashCode = Utilities.hashCode(methodName) ^ Utilities.hashCode(signature);
    int method = getMethod0(hashCode, methodName, signature);
    if ((method < 0) && add)
    {
      synchronized(this)
      {
        method = getMethod0(hashCode, methodName, signature);
        if (method >= 0)
          return method;
        
        method = addMethod0(hashCode, methodName, signature);
        if (method >= 0)
          return method;
        
        int bucketCount = (methodHashTable != null ? methodHashTable.length : 0);
        // The new bucket count is whatever Primes.getCeilingPrime yields for the old count plus
        // three (for 3 on the first call), and methodObjects is sized to match.
        int nbucketCount = Primes.getCeilingPrime(bucketCount + 3);
        Object[] nmethodObjects = new Object[nbucketCount * METHOD_OBJECTS_LENGTH];
        short[] nmethodHashTable = new short[nbucketCount];
        
        // Existing methods keep their indices and their offsets in methodObjects; only their
        // bucket positions are recomputed for the new size.
        int methodObjectOffset = 0;
        for(method = 0; method < methodCount; method++)
        {
          String methodName0 = (String)methodObjects[METHOD_OBJECT_METHOD_NAME + methodObjectOffset];
          String signature0 = (String)methodObjects[METHOD_OBJECT_SIGNATURE + methodObjectOffset];
          int hashCode0 = Utilities.hashCode(methodName0) ^ Utilities.hashCode(signature0);
          // Java's % keeps the sign of the dividend, so a negative hash is shifted into range:
          // hash -7 with 5 buckets gives -2, then 3.
          int bucket = (hashCode0 % nbucketCount);
          if (bucket < 0)
            bucket += nbucketCount;
          
          // Linear probing: step to the next bucket, wrapping at the end, until an empty slot
          // turns up or every bucket has been visited once.
          for(int depth = 0; (depth < nbucketCount) && (nmethodHashTable[bucket] != 0); depth++)
          {
            bucket = (bucket + 1) % nbucketCount;
          }
          
          nmethodObjects[METHOD_OBJECT_METHOD_NAME + methodObjectOffset] = methodName0;
          nmethodObjects[METHOD_OBJECT_SIGNATURE + methodObjectOffset] = signature0;
          nmethodHashTable[bucket] = (short)(method+1);
          
          methodObjectOffset += METHOD_OBJECTS_LENGTH;
        }
        
        // methodObjects is published before methodHashTable. An unlocked reader that sees one new
        // and one old array fails the size check in getMethod0 and gets -1; with add set,
        // getMethod then retries under the lock.
        methodObjects = nmethodObjects;
        methodHashTable = nmethodHashTable;

        return addMethod0(hashCode, methodName, signature);
      }
    }
    
    return method;
  }

  /**
   * Copies both array fields to locals so one pair is used for the whole probe. The probe stops at
   * the first empty slot, since method entries are never removed, and otherwise gives up after
   * visiting every bucket once.
   */
  private int getMethod0(int hashCode, String methodName, String signature)
  {
    short[] methodHashTable = this.methodHashTable;
    Object[] methodObjects = this.methodObjects;
    
    int bucketCount = (methodHashTable != null ? methodHashTable.length : 0);
    // Also rejects a methodHashTable and methodObjects pair whose sizes don't match, which can be
    // observed while getMethod is swapping in larger arrays.
    if ((methodObjects == null) || (bucketCount * METHOD_OBJECTS_LENGTH != methodObjects.length))
    {
      return -1;
    }
    
    int bucket = (hashCode % bucketCount);
    if (bucket < 0)
      bucket += bucketCount;
    
    for(int depth = 0; depth < bucketCount; depth++)
    {
      // slots hold the method index plus one; zero marks an empty slot
      int method = (0xffff & methodHashTable[bucket]) - 1;
      if (method < 0)
        return -1;
      
      int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
      String methodNameOfCandidate = (String)methodObjects[methodObjectOffset + METHOD_OBJECT_METHOD_NAME];
      String signatureOfCandidate = (String)methodObjects[methodObjectOffset + METHOD_OBJECT_SIGNATURE];
      // Name and signature each match when both are null, the same object, or equal by equals.
      if ( ((methodName == methodNameOfCandidate) || 
            ((methodName != null) && (methodName.equals(methodNameOfCandidate)))) &&
           ((signature == signatureOfCandidate) || 
             ((signature != null) && (signature.equals(signatureOfCandidate)))
           )
         )
      {
        return method;
      }
      
      bucket = (bucket + 1) % bucketCount;
    }
    
    return -1;
  }
  
  /**
   * Appends the pair as index methodCount if methodObjects still has room, then puts it in the
   * first empty bucket at or after its home bucket. It returns -1 when the arrays are missing or
   * full, which tells getMethod to grow; its only caller holds this object's monitor.
   */
  private int addMethod0(int hashCode, String methodName, String signature)
  {
    int method = methodCount;
    int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
    
    if ((methodObjects != null) && (methodObjectOffset < methodObjects.length))
    {
      methodObjects[methodObjectOffset + METHOD_OBJECT_METHOD_NAME] = methodName;
      methodObjects[methodObjectOffset + METHOD_OBJECT_SIGNATURE] = signature;
      
      int bucketCount = (methodHashTable != null ? methodHashTable.length : 0);
      int bucket = (hashCode % bucketCount);
      if (bucket < 0)
        bucket += bucketCount;
    
      for(int depth = 0; (depth < bucketCount) && (methodHashTable[bucket] != 0); depth++)
        bucket = (bucket + 1) % bucketCount;
    
      // The stored value is the pre-increment count plus one; methodCount advances only after the
      // slot is written.
      methodHashTable[bucket] = (short)(method+1);
      methodCount++;
      
      return method;
    }
    
    return -1;
  }
  
  /**
   * There is no check against methodCount: an index within capacity but not yet assigned yields
   * null, and one beyond capacity throws ArrayIndexOutOfBoundsException.
   */
  public String getMethodName(int method)
  {
    int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
    return (String)methodObjects[methodObjectOffset + METHOD_OBJECT_METHOD_NAME];
  }

  public String getSignature(int method)
  {
    int methodObjectOffset = method * METHOD_OBJECTS_LENGTH;
    return (String)methodObjects[methodObjectOffset + METHOD_OBJECT_SIGNATURE];
  }
  
  /**
   * Returns a read-only view of the raw reference array, null and cleared slots included, so
   * callers must check each element. Arrays.asList writes through to the array, so in-place
   * inserts and releases show up in the cached view; only when the array is replaced is the cache
   * reset and rebuilt here.
   */
  public List getClassInstanceHandles()
  {
    if (classInstanceHandleReferences == null)
      return Collections.EMPTY_LIST;
    
    if (classInstanceHandleReferenceList == null)
    {
      classInstanceHandleReferenceList = 
        Collections.unmodifiableList(Arrays.asList(classInstanceHandleReferences));
    }
    
    return classInstanceHandleReferenceList;
  }

  public ClassInstanceHandle getClassInstanceHandle(URL bytecodeURL, 
                                                    InputStream in, 
                                                    ClassLoaderHandle classLoaderHandle)
  {
    return getClassInstanceHandle(bytecodeURL, in, classLoaderHandle, null);
  }

  /**
   * Reads class bytes from the stream when one is given, otherwise from the URL, and can pass the
   * parsed ByteCode back through the first element of byteCodeHolder. A null URL returns null even
   * when a stream is supplied. Any failure while parsing or registering is logged and printed, and
   * null is returned.
   */
  public ClassInstanceHandle getClassInstanceHandle(URL bytecodeURL, 
                                                    InputStream in, 
                                                    ClassLoaderHandle classLoaderHandle,
                                                    ByteCode[] byteCodeHolder)
  {
    if (bytecodeURL == null)
      return null;

    try
    {
      ByteCode byteCode;
      if (in != null)
        byteCode = new ByteCode(in);
      else
        byteCode = new ByteCode(bytecodeURL);
      
      if ((byteCodeHolder != null) && (byteCodeHolder.length > 0))
        byteCodeHolder[0] = byteCode;

      ClassInstanceHandle classInstanceHandle = getClassInstanceHandle(byteCode, classLoaderHandle);
      
      return classInstanceHandle;
    }
    catch(Throwable t)
    {
      trace.log(TraceLevel.DEBUG, this, "unexpected", t);
      t.printStackTrace();
      return null;
    }
  }
  
  /**
   * Finds or creates the instance handle whose hash code equals the ByteCode's; distinct bytecode
   * with equal hash codes share one handle because slots match by hash alone. A lock-free probe
   * comes first, then a locked recheck. The new handle is built outside the lock, and the table is
   * probed a third time under the lock before inserting, so when two threads race, the loser's
   * handle is dropped and the winner's is returned.
   */
  public ClassInstanceHandle getClassInstanceHandle(ByteCode byteCode, 
                                                    ClassLoaderHandle classLoaderHandle)
  {
    if (byteCode == null)
      return null;

    int hashCode = byteCode.hashCode();
    
    ClassInstanceHandleReference[] classInstanceHandleReferences = this.classInstanceHandleReferences;
    int length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
    
    int index = getClassInstanceHandle0(hashCode, classInstanceHandleReferences, length);
    if (index >= 0)
    {
      // A slot can match by hash yet hold a cleared reference; the lookup then falls through, and
      // a fresh handle is built and stored, possibly into that same slot.
      ClassInstanceHandle handle = getClassInstanceHandle(classInstanceHandleReferences[index]);
      if (handle != null)
      {
        handle.touch();
        return handle;
      }
    }
    
    synchronized(classInstanceHandleReferenceLock)
    {
      classInstanceHandleReferences = this.classInstanceHandleReferences;
      length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
      
      index = getClassInstanceHandle0(hashCode, classInstanceHandleReferences, length);
      if (index >= 0)
      {
        ClassInstanceHandle handle = getClassInstanceHandle(classInstanceHandleReferences[index]);
        if (handle != null)
          return handle;
      }
    }
    
    ClassInstanceHandle handle = new ClassInstanceHandle(byteCode, classLoaderHandle, this);
    
    synchronized(classInstanceHandleReferenceLock)
    {
      classInstanceHandleReferences = this.classInstanceHandleReferences;
      length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
      
      index = getClassInstanceHandle0(hashCode, classInstanceHandleReferences, length);
      if (index >= 0)
      {
        ClassInstanceHandle handle0 = getClassInstanceHandle(classInstanceHandleReferences[index]);
        if (handle0 != null)
          return handle0;
      }

      ClassInstanceHandleReference reference = new ClassInstanceHandleReference(handle);
      index = addClassInstanceHandle0(reference, classInstanceHandleReferences, length);
      if (index >= 0)
      {
        activeClassInstanceHandleReferenceCount++;
        handle.touch();
        
        return handle;
      }
      
      // The table is full. It grows to 1 slot from empty, otherwise to the size
      // Primes.getCeilingPrime gives for length + 1, and every old entry is reinserted.
      // Reinsertion goes through addClassInstanceHandle0, which skips null entries and can
      // overwrite slots whose referent was cleared.
      int nlength = (length < 1 ? 1 : Primes.getCeilingPrime(length + 1));
      ClassInstanceHandleReference[] nclassInstanceHandleReferences = new ClassInstanceHandleReference[nlength];
      
      for(int i = 0; i < length; i++)
        addClassInstanceHandle0(classInstanceHandleReferences[i], nclassInstanceHandleReferences, nlength);
      
      // The new array is written to the field only after it is fully populated, so unlocked
      // readers see either the old table or the complete new one.
      classInstanceHandleReferences = nclassInstanceHandleReferences;
      this.classInstanceHandleReferences = classInstanceHandleReferences;
      length = nlength;
      
      addClassInstanceHandle0(reference, classInstanceHandleReferences, length);
      activeClassInstanceHandleReferenceCount++;
      // The cached list view wraps the old array, so it is dropped here and rebuilt over the new
      // one on the next getClassInstanceHandles call.
      classInstanceHandleReferenceList = null;

      handle.touch();

      return handle;
    }
  }

  /**
   * Returns an existing handle for the hash code. Otherwise it installs a QueuedRegistrar in
   * MetricsClassHandle, puts the previous registrar back, commits whatever the queue holds, and
   * looks the hash code up again; the result is null when it is still absent or metricsClass is
   * null.
   */
  public ClassInstanceHandle getClassInstanceHandle(Class metricsClass, int hashCode)
  {
    if (metricsClass == null)
      return null;
    
    ClassInstanceHandle handle = getClassInstanceHandle(hashCode);
    if (handle != null)
      return handle;
    
    MetricsClassHandle.QueuedRegistrar queuedRegistrar = new MetricsClassHandle.QueuedRegistrar();
    MetricsClassHandle.Registrar registrar = MetricsClassHandle.setRegistrar(queuedRegistrar);

    MetricsClassHandle.setRegistrar(registrar);
    queuedRegistrar.commit();

    return getClassInstanceHandle(hashCode);
  }
  
  /**
   * Uses the same find-or-insert and growth scheme as the ByteCode variant, keyed by the serial
   * record's hash code. A live match absorbs the record through readObject; otherwise a new handle
   * is built from the record, here inside the lock, and touch is not called.
   */
  public ClassInstanceHandle loadClassInstanceHandle(ClassInstanceHandle.SerialData serialData)
  {
    if (serialData == null)
      return null;

    int hashCode = serialData.hashCode();
    
    ClassInstanceHandleReference[] classInstanceHandleReferences = this.classInstanceHandleReferences;
    int length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
    
    int index = getClassInstanceHandle0(hashCode, classInstanceHandleReferences, length);
    if (index >= 0)
    {
      ClassInstanceHandle handle = getClassInstanceHandle(classInstanceHandleReferences[index]);
      if (handle != null)
      {
        handle.readObject(serialData);
        return handle;
      }
    }
    
    synchronized(classInstanceHandleReferenceLock)
    {
      classInstanceHandleReferences = this.classInstanceHandleReferences;
      length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
      
      index = getClassInstanceHandle0(hashCode, classInstanceHandleReferences, length);
      if (index >= 0)
      {
        ClassInstanceHandle handle = getClassInstanceHandle(classInstanceHandleReferences[index]);
        if (handle != null)
        {
          handle.readObject(serialData);
          return handle;
        }
      }
      
      ClassInstanceHandle handle = new ClassInstanceHandle(serialData, this);
      ClassInstanceHandleReference reference = new ClassInstanceHandleReference(handle);
      index = addClassInstanceHandle0(reference, classInstanceHandleReferences, length);
      if (index >= 0)
      {
        activeClassInstanceHandleReferenceCount++;
        return handle;
      }
      
      int nlength = (length < 1 ? 1 : Primes.getCeilingPrime(length + 1));
      ClassInstanceHandleReference[] nclassInstanceHandleReferences = new ClassInstanceHandleReference[nlength];
      
      for(int i = 0; i < length; i++)
        addClassInstanceHandle0(classInstanceHandleReferences[i], nclassInstanceHandleReferences, nlength);
      
      classInstanceHandleReferences = nclassInstanceHandleReferences;
      this.classInstanceHandleReferences = classInstanceHandleReferences;
      length = nlength;
      
      addClassInstanceHandle0(reference, classInstanceHandleReferences, length);
      activeClassInstanceHandleReferenceCount++;
      classInstanceHandleReferenceList = null;

      return handle;
    }
  }
  
  /**
   * Returns the raw reference even when its referent has been cleared, so pin and unpin can still
   * reach the slot; null when no slot has this hash code.
   */
  public ClassInstanceHandleReference getClassInstanceHandleReference(int hashCode)
  {
    ClassInstanceHandleReference[] classInstanceHandleReferences = this.classInstanceHandleReferences;
    int length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
    
    int index = getClassInstanceHandle0(hashCode, classInstanceHandleReferences, length);
    if (index < 0)
      return null;
    
    return classInstanceHandleReferences[index];
  }
  
  public ClassInstanceHandle getClassInstanceHandle(int hashCode)
  {
    ClassInstanceHandleReference[] classInstanceHandleReferences = this.classInstanceHandleReferences;
    int length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
    
    int index = getClassInstanceHandle0(hashCode, classInstanceHandleReferences, length);
    if (index < 0)
      return null;
    
    return getClassInstanceHandle(classInstanceHandleReferences[index]);
  }
  
  /**
   * Probes from the home bucket across every slot rather than stopping at the first null. Released
   * slots are nulled without tombstones, so a search that stopped early would miss entries placed
   * past them; each miss therefore costs a full scan.
   */
  private int getClassInstanceHandle0(int hashCode, 
                                      ClassInstanceHandleReference[] classInstanceHandleReferences, 
                                      int length)
  {
    if (length == 0)
      return -1;
    
    int bucket = (hashCode % length);
    if (bucket < 0)
      bucket += length;
    
    for(int depth = 0; depth < length; depth++)
    {
      ClassInstanceHandleReference reference = classInstanceHandleReferences[bucket];
      if ( (reference != null) && (reference.hashCode() == hashCode) )
        return bucket;
      
      bucket = (bucket + 1) % length;
    }
    
    return -1;
  }
  
  /**
   * Stores into the first slot from the home bucket that is null or holds a cleared reference.
   * Returns -1 when the array is empty, the reference is null or no slot is free; the last case
   * tells the caller to grow.
   */
  private int addClassInstanceHandle0(ClassInstanceHandleReference reference, 
                                      ClassInstanceHandleReference[] classInstanceHandleReferences, 
                                      int length)
  {
    if ( (length == 0) || (reference == null) )
      return -1;
    
    int hashCode = reference.hashCode();
    int bucket = (hashCode % length);
    if (bucket < 0)
      bucket += length;
    
    for(int depth = 0; depth < length; depth++)
    {
      if ( (classInstanceHandleReferences[bucket] == null) ||
           (classInstanceHandleReferences[bucket].get() == null) )
      {
        classInstanceHandleReferences[bucket] = reference;
        return bucket;
      }
      
      bucket = (bucket + 1) % length;
    }
    
    return -1;
  }
  
  /**
   * Pinning and unpinning go through the reference stored under this handle's hash code and do
   * nothing when no slot matches.
   */
  void pinClassInstanceHandle(ClassInstanceHandle handle)
  {
    if (handle == null)
      return;
    
    ClassInstanceHandleReference reference = getClassInstanceHandleReference(handle.hashCode());
    if (reference == null)
      return;
    
    reference.pin();
  }
  
  void unpinClassInstanceHandle(ClassInstanceHandle handle)
  {
    if (handle == null)
      return;
    
    ClassInstanceHandleReference reference = getClassInstanceHandleReference(handle.hashCode());
    if (reference == null)
      return;
    
    reference.unpin();
  }
  
  /**
   * Called from ClassInstanceHandleReference.release. Under the table lock it detaches a
   * still-live referent from its class loader handle, nulls the slot and decrements the live
   * count. When the count reaches zero, the whole ClassHandle is queued with HandleManager for
   * deferred release, and released is set only when that deferred callback runs.
   */
  void releaseClassInstanceHandle(ClassInstanceHandleReference reference)
  {
    if (reference == null)
      return;
    
    int hashCode = reference.hashCode();
    synchronized(classInstanceHandleReferenceLock)
    {
      int length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
      int index = getClassInstanceHandle0(hashCode, classInstanceHandleReferences, length);
      if (index < 0)
        return;
      
      ClassInstanceHandle handle = getClassInstanceHandle(reference);
      if (handle != null)
      {
        ClassLoaderHandle classLoaderHandle = handle.getClassLoaderHandle();
        if (classLoaderHandle != null)
          classLoaderHandle.removeClassInstanceHandle(handle);
      }
      
      classInstanceHandleReferences[index] = null;
      activeClassInstanceHandleReferenceCount--;
      
      trace.log(TraceLevel.DEBUG, this, "releasedClassInstanceHandle",
        new Object[]{getClassName(), new Integer(hashCode)});
      
      if (activeClassInstanceHandleReferenceCount == 0)
      {
        HandleManager.getInstance().releaseLater(new ManagedReference()
        {
          public void release()
          {
            HandleManager.getInstance().releaseClassHandle(ClassHandle.this);
            ClassHandle.this.released = true;
            
            trace.log(TraceLevel.DEBUG, ClassHandle.this, "releasedClassHandle",
              new Object[]{ClassHandle.this.getClassName()});
          }
        });
      }
    }
  }
  
  /**
   * Does the same teardown as the reference variant but starts from a live handle, which is always
   * detached from its class loader handle; the trace record is written before the slot is cleared.
   */
  void releaseClassInstanceHandle(ClassInstanceHandle handle)
  {
    if (handle == null)
      return;
    
    int hashCode = handle.hashCode();
    synchronized(classInstanceHandleReferenceLock)
    {
      int length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
      int index = getClassInstanceHandle0(hashCode, classInstanceHandleReferences, length);
      
      if (index < 0)
        return;
      
      ClassLoaderHandle classLoaderHandle = handle.getClassLoaderHandle();
      if (classLoaderHandle != null)
        classLoaderHandle.removeClassInstanceHandle(handle);
      
      trace.log(TraceLevel.DEBUG, this, "releasedClassInstanceHandle",
        new Object[]{getClassName(), new Integer(hashCode)});
      
      classInstanceHandleReferences[index] = null;
      activeClassInstanceHandleReferenceCount--;
      
      if (activeClassInstanceHandleReferenceCount == 0)
      {
        HandleManager.getInstance().releaseLater(new ManagedReference()
        {
          public void release()
          {
            HandleManager.getInstance().releaseClassHandle(ClassHandle.this);
            ClassHandle.this.released = true;
            
            trace.log(TraceLevel.DEBUG, ClassHandle.this, "releasedClassHandle",
              new Object[]{ClassHandle.this.getClassName()});
          }
        });
      }
    }
  }
  
  void releasePackageHandle()
  {
    packageHandle = null;
  }
  
  /**
   * Unwraps a slot and tolerates null; returns null for an empty slot or a cleared reference.
   */
  private static ClassInstanceHandle getClassInstanceHandle(ClassInstanceHandleReference reference)
  {
    if (reference == null)
      return null;
    
    return (ClassInstanceHandle)reference.get();
  }
  
  /**
   * Holds the table lock across the release so the zero-count check sees the count that release
   * left. Java monitors are reentrant, so the nested synchronized block in
   * releaseClassInstanceHandle does not block.
   */
  void purge(ClassInstanceHandle classInstanceHandle)
  {
    if (classInstanceHandle == null)
      return;
    
    synchronized(classInstanceHandleReferenceLock)
    {
      releaseClassInstanceHandle(classInstanceHandle);
      
      if (activeClassInstanceHandleReferenceCount == 0)
        trace.log(TraceLevel.DEBUG, this, "purged", classInstanceHandle.getClassName());
    }
  }
  
  /**
   * Iterates the list view without the table lock, skipping empty and cleared slots. A failure in
   * one instance is logged at debug level and the loop moves on to the next.
   */
  void updateAllMetricsClasses(MetricsClassContext metricsClassContext)
  {
    Iterator iterator = getClassInstanceHandles().iterator();
    while(iterator.hasNext())
    {
      Reference reference = (Reference)iterator.next();
      if (reference == null)
        continue;
      
      ClassInstanceHandle classInstanceHandle = (ClassInstanceHandle)reference.get();
      if (classInstanceHandle == null)
        continue;

      try
      {
        classInstanceHandle.updateAllMetricsClasses(metricsClassContext);
      }
      catch(Throwable ignored)
      {
        trace.log(TraceLevel.DEBUG, this, "ignored", ignored, classInstanceHandle.getClassName());
      }
    }
  }
  
  /**
   * Forwards prepareToPurge to every live instance in array order while holding the table lock.
   */
  void prepareToPurge()
  {
    synchronized(classInstanceHandleReferenceLock)
    {
      ClassInstanceHandleReference[] classInstanceHandleReferences = this.classInstanceHandleReferences;
      int length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
      
      for(int i = 0; i < length; i++)
      {
        Reference reference = classInstanceHandleReferences[i];
        if (reference == null)
          continue;
        
        ClassInstanceHandle classInstanceHandle = (ClassInstanceHandle)reference.get();
        if (classInstanceHandle == null)
          continue;
        
        classInstanceHandle.prepareToPurge();
      }
    }
  }

  /**
   * Forwards purge to every live instance while holding the table lock, so no insert or release
   * through this class changes the table mid-pass.
   */
  void purge()
  {
    synchronized(classInstanceHandleReferenceLock)
    {
      ClassInstanceHandleReference[] classInstanceHandleReferences = this.classInstanceHandleReferences;
      int length = (classInstanceHandleReferences != null ? classInstanceHandleReferences.length : 0);
      
      for(int i = 0; i < length; i++)
      {
        Reference reference = classInstanceHandleReferences[i];
        if (reference == null)
          continue;
        
        ClassInstanceHandle classInstanceHandle = (ClassInstanceHandle)reference.get();
        if (classInstanceHandle == null)
          continue;
        
        classInstanceHandle.purge();
      }
    }
  }
  
  public boolean isReleased()
  {
    return released;
  }

  public String toString()
  {
    StringBufferWriter out = new StringBufferWriter();
    dumpOn(out, "");
    return out.toString();
  }

  public String toString(StringBuffer stringBuffer, String indent)
  {
    StringBufferWriter out = new StringBufferWriter(stringBuffer);
    dumpOn(out, indent);
    return out.toString();
  }

  public void dumpOn(PrintWriter out)
  {
    dumpOn(out, "");
  }

  /**
   * Writes a block such as "class a.B {", then "tier = T;", then one "method[0] = run()V;" line
   * per method, and finally "}". Inner lines are indented two spaces past indent, name and
   * signature are printed back to back, and the closing brace gets no indent.
   */
  public void dumpOn(PrintWriter out, String indent)
  {
    String nindent = "  " + indent;
    
    out.print("class ");
    out.print(className);
    out.println(" {");
    out.print(nindent);
    out.print("tier = ");
    out.print(tier);
    out.println(";");
    
    int methodCount = this.methodCount;
    for(int method = 0; method < methodCount; method++)
    {
      out.print(nindent);
      out.print("method[");
      out.print(method); 
      out.print("] = ");
      out.print(getMethodName(method));
      out.print(getSignature(method));
      out.println(";");
    }
    
    out.print("}");
  }

  /**
   * Exposes the internal array itself: a name and signature pair per method, with unused trailing
   * slots null, so any change the caller makes affects this handle.
   */
  public Object[] getMethodObjects()
  {
    return methodObjects;
  }
  
  /**
   * A ManagedSoftReference to one ClassInstanceHandle that remembers the handle's hash code, so
   * its slot can still be found and released after the referent is gone. As an inner class, it
   * reaches back to its ClassHandle for release and dumping.
   */
  class ClassInstanceHandleReference extends ManagedSoftReference
  {
    private int hashCode;
    private ClassInstanceHandle pinnedHandle;
    
    private ClassInstanceHandleReference(ClassInstanceHandle classInstanceHandle)
    {
      super(classInstanceHandle);
      this.hashCode = classInstanceHandle.hashCode();
    }
    
    public int hashCode()
    {
      return hashCode;
    }
    
    /**
     * Routes release back to the owning ClassHandle, which nulls the slot and may queue the
     * ClassHandle itself for release.
     */
    public void release()
    {
      ClassHandle.this.releaseClassInstanceHandle(this);
    }
    
    /**
     * Storing the handle in pinnedHandle makes it strongly reachable, so the referent cannot be
     * cleared until unpin. If the referent is already gone, nothing is pinned and the trace
     * records unpinned.
     */
    public void pin()
    {
      this.pinnedHandle = (ClassInstanceHandle)get();
      if (this.pinnedHandle != null)
      {
        trace.log(TraceLevel.DEBUG, "pinned", this);
      }
      else
      {
        trace.log(TraceLevel.DEBUG, "unpinned", this);
      }
    }
    
    public void unpin()
    {
      this.pinnedHandle = null;
      trace.log(TraceLevel.DEBUG, "unpinned", this);
    }

    public String toString()
    {
      StringBufferWriter out = new StringBufferWriter();
      dumpOn(out, "");
      return out.toString();
    }

    public String toString(StringBuffer stringBuffer, String indent)
    {
      StringBufferWriter out = new StringBufferWriter(stringBuffer);
      dumpOn(out, indent);
      return out.toString();
    }

    public void dumpOn(PrintWriter out)
    {
      dumpOn(out, "");
    }

    public void dumpOn(PrintWriter out, String indent)
    {
      String nindent = "  " + indent;
      
      out.print(this.getClass().getName());
      out.print("@");
      out.print(System.identityHashCode(this));
      out.println(" {");
      
      out.print(nindent);
      out.print("className = ");
      out.print(ClassHandle.this.className);
      out.println(";");
    
      out.print(nindent);
      out.print("hashCode = ");
      out.print(hashCode);
      out.println(";");
      
      out.print(indent);
      out.print("}");
    }

  }
  
  /**
   * Guards the instance table, its count and the cached list view. It is separate from the monitor
   * that getMethod uses, so method registration and instance lookup don't contend. The count goes
   * up on each insert and down on each release.
   */
  final private Object classInstanceHandleReferenceLock = new Object(){};
  private List classInstanceHandleReferenceList;
  private int activeClassInstanceHandleReferenceCount;
  
  private boolean released;
  
  /**
   * The serialized form of a ClassHandle: class name, tier, and the serial records of instances
   * still alive at write time. Only the top-level record from writeReplace has replacement set,
   * and readResolve turns it into the registered ClassHandle through
   * HandleManager.loadClassHandle; records with replacement false stay as plain data.
   */
  static class SerialData implements Externalizable
  {
    private static final long serialVersionUID = 1L;
    
    private boolean replacement;
    
    private String className;
    private Tier tier;
    private ClassInstanceHandle.SerialData[] classInstanceHandles;
    
    /**
     * Externalizable reading requires this public no-argument constructor; readExternal then fills
     * every field.
     */
    public SerialData()
    {
    }

    SerialData(ClassHandle classHandle, boolean replacement) 
    {
      this.replacement = replacement;
      
      this.className = classHandle.className;
      this.tier = classHandle.tier;
      
      ClassInstanceHandleReference[] classInstanceHandleReferences = 
        classHandle.classInstanceHandleReferences;
      int count = ( classInstanceHandleReferences != null ? 
                    classInstanceHandleReferences.length : 0);

      this.classInstanceHandles = new ClassInstanceHandle.SerialData[count];
      int out = 0;
      for(int i = 0; i < count; i++)
      {
        ClassInstanceHandle classInstanceHandle = 
          getClassInstanceHandle(classInstanceHandleReferences[i]);
        
        if (classInstanceHandle != null)
          this.classInstanceHandles[out++] = 
            new ClassInstanceHandle.SerialData(classInstanceHandle, false); 
      }
      
      // Null or cleared slots produce no record, so the array is passed to Utilities.setLength
      // with out, the number of records written; for example, 7 slots holding 4 live handles give
      // out = 4.
      if (out < count)
        classInstanceHandles = 
          (ClassInstanceHandle.SerialData [])
            Utilities.setLength(classInstanceHandles, ClassInstanceHandle.SerialData.class, out);
    }
    
    public ClassHandle resolveClassHandle()
    {
      return HandleManager.getInstance().loadClassHandle(this);
    }
    
    /**
     * The field order must match writeExternal exactly: flag, name, tier, then the instance array.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
      replacement = in.readBoolean();
      className = in.readUTF();
      tier = (Tier)in.readObject();
      classInstanceHandles = (ClassInstanceHandle.SerialData[])in.readObject();
    }
    
    private Object readResolve() throws ObjectStreamException
    {
      if (!replacement)
        return this;
      
      return resolveClassHandle();
    }
    
    public void writeExternal(ObjectOutput out) throws IOException
    {
      out.writeBoolean(replacement);
      out.writeUTF(className);
      out.writeObject(tier);
      out.writeObject(classInstanceHandles);
    }

    public String getClassName()
    {
      return className;
    }
  }

  private static final Trace trace = Trace.getInstance(ClassHandle.class);
}
