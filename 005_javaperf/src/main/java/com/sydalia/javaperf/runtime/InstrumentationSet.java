/*
 * Holds a duplicate-free list of Instrumentation elements for one method and converts it to and
 * from a compact byte form. writeExternal sorts the elements and writes a format byte, an int
 * count, and, for each element, an optional version marker, its InstrumentationType index and the
 * element's own data. readExternal reverses this, looking the index up in InstrumentationType and
 * creating the type's class by reflection. The private stream classes supply the ObjectInput and
 * ObjectOutput that elements use for strings and LoggerDescriptor values. When built with a
 * PackedCallerInstrumentationSet, Caller elements are first offered to that set under the stored
 * method number.
 */
package com.sydalia.javaperf.runtime;

import com.sydalia.javaperf.runtime.instrumentation.Caller;
import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;
import com.sydalia.javaperf.util.StringBufferWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.NotSerializableException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.lang.reflect.Constructor;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class InstrumentationSet extends AbstractSet implements Externalizable {
    private static final long serialVersionUID = 1L;
    
    /**
     * Elements in insertion order; add keeps null, duplicate and non-Instrumentation entries out,
     * and writeExternal sorts only a copy.
     */
    private final ArrayList instrumentation;
    /**
     * Set that add forwards Caller elements to, paired with the method number below; null and -1
     * when not supplied.
     */
    private final PackedCallerInstrumentationSet packedCallerInstrumentationSet;
    private final int method;
    
    public InstrumentationSet() {
        instrumentation = new ArrayList();
        packedCallerInstrumentationSet = null;
        method = -1;
    }
    
    public InstrumentationSet(PackedCallerInstrumentationSet packedCallerInstrumentationSet, int method) {
        this.packedCallerInstrumentationSet = packedCallerInstrumentationSet;
        this.method = method;
        instrumentation = new ArrayList();
    }
    
    /**
     * Copies only the element list, so the copy is not tied to a packed caller set and later
     * Caller additions are not forwarded.
     */
    public InstrumentationSet(InstrumentationSet that) {
        instrumentation = new ArrayList(that.instrumentation);
        packedCallerInstrumentationSet = null;
        method = -1;
    }
    
    /**
     * A null array yields an empty set; otherwise the bytes must follow the writeExternal format,
     * and the stream is closed even if reading fails.
     */
    public InstrumentationSet(byte[] bytes) throws IOException, ClassNotFoundException {
        instrumentation = new ArrayList();
        packedCallerInstrumentationSet = null;
        method = -1;
        InstrumentationInputStream in = null;
        if (bytes != null)
            try {
                in = new InstrumentationInputStream(new ByteArrayInputStream(bytes));
                readExternal(in);
            }
            finally {
                if (in != null) in.close();
            }
    }
    
    /**
     * Elements decoded here go straight into the list, so Caller elements read from bytes are not
     * offered to the packed set.
     */
    public InstrumentationSet(byte[] bytes, PackedCallerInstrumentationSet packedCallerInstrumentationSet, int method) throws IOException, ClassNotFoundException {
        this.packedCallerInstrumentationSet = packedCallerInstrumentationSet;
        this.method = method;
        instrumentation = new ArrayList();
        InstrumentationInputStream in = null;
        if (bytes != null)
            try {
                in = new InstrumentationInputStream(new ByteArrayInputStream(bytes));
                readExternal(in);
            }
            finally {
                if (in != null) in.close();
            }
    }
    
    private Constructor getConstructor(Class type, Class[] parameterTypes) {
        int parameterCount = parameterTypes != null? parameterTypes.length : 0;
        Constructor[] constructors = type.getConstructors();
        int length = constructors != null? constructors.length : 0;
        for(int i = 0; i < length; i++) {
            Constructor constructor = constructors[i];
            Class[] candidateTypes = constructor.getParameterTypes();
            if (candidateTypes.length == parameterCount) {
                boolean matches = true;
                for(int parameter = 0; matches && parameter < parameterCount; parameter++) {
                    if (parameterTypes[parameter] != null && !candidateTypes[parameter].isAssignableFrom(parameterTypes[parameter])) {
                        matches = false;
                    }
                }
                if (matches) return constructor;
            }
        }
        return null;
    }
    
    /**
     * Reads the format byte and count, then one element per pass; i advances only after an element
     * has been read and added. Any failure while creating or reading an element is logged and
     * rethrown as an IOException carrying the cause's class name and message.
     */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readByte();
        // version 0 stores the count in a single byte, later versions in an int
        int length = version==0? (in.readByte() & 0xFF) : in.readInt();
        instrumentation.clear();
        instrumentation.ensureCapacity(length);
        for(int i = 0; i < length; ) {
            // A header is either a bare type index (element version 0) or the marker 255 followed
            // by a version byte and then the index; e.g. bytes 255, 2, 6 mean version 2 of index
            // 6, which InstrumentationType maps to CALLEE.
            int index = in.readByte() & 0xFF;
            // The format version is no longer needed, so the variable is reused for each element's
            // own version and reset for every header.
            version = 0;
            if (index == 255) {
                version = in.readByte() & 0xFF;
                index = in.readByte() & 0xFF;
            }
            InstrumentationType instrumentationType = InstrumentationType.findByIndex(index);
            // Unknown indices, including the empty slots 2 to 5, are reported with the index as
            // the message.
            if (instrumentationType == null || instrumentationType.type == null)
                throw new ClassNotFoundException(Integer.toString(index));
            try {
                // Requires an accessible no-argument constructor on the element class; errors from
                // it land in the catch below.
                Instrumentation element = (Instrumentation)instrumentationType.type.newInstance();
                element.readExternal(in, version);
                instrumentation.add(element);
                i++;
            }
            catch (Throwable cause) {
                trace.log(TraceLevel.DEBUG, this, "unexpected", cause, new Object[] { instrumentationType, new Integer(index), new Integer(version) });
                throw new IOException(cause.getClass().getName() + ": " + cause.getMessage());
            }
        }
    }
		
    /**
     * Always writes format 1, whose count is a full int. Sorting a copy by the elements' natural
     * ordering makes the bytes independent of insertion order and leaves the stored list
     * unchanged.
     */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(1);
        Instrumentation[] instrumentation = (Instrumentation[])this.instrumentation.toArray(new Instrumentation[0]);
        Arrays.sort(instrumentation);
        int length = instrumentation.length;

        out.writeInt(length);
        for(int i = 0; i < length; i++) {
            int version = instrumentation[i].getVersion();
            // Version 0 elements get no marker, so 255 cannot serve as a type index, because
            // readExternal treats it as the marker.
            if (version != 0) {
                out.writeByte(255);
                out.writeByte(version);
            }
            out.writeByte(instrumentation[i].getInstrumentationType().index);
            instrumentation[i].writeExternal(out);
        }
    }
   
    public int size() {
        return instrumentation.size();
    }
    
    /**
     * If the packed set refuses a Caller, nothing is added here; if it accepts, the element still
     * passes the checks below and is also kept in this list. contains relies on the elements'
     * equals, so an equal element already present gives false.
     */
    @Override public boolean add(Object element) {
        if (element instanceof Caller && packedCallerInstrumentationSet != null && !packedCallerInstrumentationSet.addCallerInstrumentation(method, (Caller)element)) return false;
        if (instrumentation.contains(element) || element == null || !(element instanceof Instrumentation)) return false;
        return instrumentation.add((Instrumentation)element);
    } 
    
    @Override public Iterator iterator() {
        return instrumentation.iterator();
    }
    
    /**
     * Returns null rather than throwing when writing fails, such as when writeObject meets a value
     * that is not null, a String or a LoggerDescriptor.
     */
    public byte[] toByteArray() {
        ByteArrayOutputStream buffer;
        try {
            buffer = new ByteArrayOutputStream();
            InstrumentationOutputStream out = new InstrumentationOutputStream(buffer);
            writeExternal(out);
            out.close();
            return buffer.toByteArray();
        }
        catch (IOException ignored) {
            return null;
        }
    }
    
    @Override public String toString() {
        StringBufferWriter out = new StringBufferWriter();
        // The cast selects the handle overload of dumpOn; a bare null would match both overloads.
        dumpOn((InstrumentedClassInstanceHandle)null, -1, out, "", false);
        return out.toString();
    }
    
    public String toString(InstrumentedClassInstanceHandle handle, int method, boolean old) {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(handle, method, out, "", old);
        return out.toString();
    }
    
    public String toString(InstrumentedClassInstanceHandle handle, int method, StringBuffer stringBuffer, String indent, boolean old) {
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(handle, method, out, indent, old);
        return out.toString();
    }
    
    public String toString(InstrumentedClassInstanceData data, int method, boolean old) {
        StringBufferWriter out = new StringBufferWriter();
        dumpOn(data, method, out, "", old);
        return out.toString();
    }
    
    public String toString(InstrumentedClassInstanceData data, int method, StringBuffer stringBuffer, String indent, boolean old) {
        StringBufferWriter out = new StringBufferWriter(stringBuffer);
        dumpOn(data, method, out, indent, old);
        return out.toString();
    }
    
    public void dumpOn(InstrumentedClassInstanceHandle handle, int method, PrintWriter out, boolean old) {
        dumpOn(handle, method, out, "", old);
    }
    
    /**
     * Prints elements in list order as [a, b, c], an empty set as []; each element formats itself
     * from the handle and method.
     */
    public void dumpOn(InstrumentedClassInstanceHandle handle, int method, PrintWriter out, String indent, boolean old) {
        String separator = "";
        out.print("[");
        for(Iterator iterator = iterator(); iterator.hasNext(); ) {
            out.print(separator);
            separator = ", ";
            ((Instrumentation)iterator.next()).dumpOn(handle, method, out, old);
        }
        out.print("]");
    }
    
    public void dumpOn(InstrumentedClassInstanceData data, int method, PrintWriter out, boolean old) {
        dumpOn(data, method, out, "", old);
    }
    
    public void dumpOn(InstrumentedClassInstanceData data, int method, PrintWriter out, String indent, boolean old) {
        String separator = "";
        out.print("[");
        for(Iterator iterator = iterator(); iterator.hasNext(); ) {
            out.print(separator);
            separator = ", ";
            ((Instrumentation)iterator.next()).dumpOn(data, method, out, old);
        }
        out.print("]");
    }
    
    /**
     * Reader for the string and LoggerDescriptor encoding, built on DataInputStream so elements
     * get primitive reads and readObject from one stream.
     */
    private static class InstrumentationInputStream extends DataInputStream implements ObjectInput {
        InstrumentationInputStream(InputStream in) {
            super(in);
        }
        
        /**
         * Loops only so a reset tag can be skipped; every other tag returns a value or throws.
         * Decoded strings are remembered for back-references, while a logger descriptor's four
         * strings come from recursive calls.
         */
        @Override public Object readObject() throws IOException, ClassNotFoundException {
            for(;;) {
                byte tag = readByte();
                switch (tag) {
                    case 112: // p, NULL
                        return null;
                    case 116: case 124: // t, |
                        // Tag 116 carries an unsigned short length (up to 65535) and 124 a long
                        // length.
                        byte[] bytes = new byte[tag == 116? readUnsignedShort() : (int)readLong()];
                        readFully(bytes);
                        Object object = fromUTF(bytes);
                        objects.add(object);
                        return object;
                    case 113: // q, REFERENCE
                        // The stored int is a fixed offset plus the position of an earlier string
                        // in objects; positions outside the list count as corruption.
                        int handle = readInt() - 8257536;
                        if (handle < 0 || handle >= objects.size())
                            throw new StreamCorruptedException();
                        return objects.get(handle);
                    case 121: // y, RESET
                        objects.clear();
                        continue;
                    // The writer emits writeByte(240), which readByte returns as the signed value
                    // -16.
                    case -16:
                        return new LoggerDescriptor(LoggerType.findByIndex(readInt()), (String)readObject(), (String)readObject(), (String)readObject(),(String)readObject());
                    default:
                        throw new StreamCorruptedException();
                }
            }
        }
        
        /**
         * Decodes one-, two- or three-byte sequences chosen by the lead byte's top bits (0xxxxxxx,
         * 110xxxxx, 1110xxxx). The first pass counts characters to size the array and the second
         * builds them; e.g. 0xC3 0xA9 gives (3 << 6) | 41 = 233, which is é. Any other lead byte
         * is corrupt.
         */
        private String fromUTF(byte[] bytes) throws IOException {
            int blength = bytes.length;
            int clength = 0;
            for(int bindex = 0; bindex < blength; clength++)
                if ((byte)(bytes[bindex] & 128) == 0) bindex++;
                else if ((byte)(bytes[bindex] & 224) == -64) bindex += 2;
                else if ((byte)(bytes[bindex] & 240) == -32) bindex += 3;
                else throw new StreamCorruptedException();
            
            char[] chars = new char[clength];
            for(int cindex = 0, bindex = 0; bindex < blength; cindex++) {
                int cvalue = 0;
                if ((byte)(bytes[bindex] & 128) == 0) cvalue  =  (bytes[bindex++] & 0x7F);
                else if ((byte)(bytes[bindex] & 224) == -64) {cvalue  =  (bytes[bindex++] & 0x1F) << 6; cvalue |= (bytes[bindex++] & 0x3F); }
                else if ((byte)(bytes[bindex] & 240) == -32) {cvalue  =  (bytes[bindex++] & 0x0F) << 12; cvalue |= (bytes[bindex++] & 0x3F) << 6; cvalue |= (bytes[bindex++] & 0x3F); }
                else throw new StreamCorruptedException();
                chars[cindex] = (char)cvalue;
            }
            
            return new String(chars);
        }
        
        /**
         * Strings decoded so far, looked up by reference tags and emptied by a reset tag.
         */
        private List objects = new ArrayList();
    }
    
    /**
     * Writer side of the encoding; writeObject accepts only null, String and LoggerDescriptor.
     */
    private static class InstrumentationOutputStream extends DataOutputStream implements ObjectOutput {
        InstrumentationOutputStream(OutputStream out) {
            super(out);
        }
        
        public void writeObject(Object object) throws IOException {
            if (object == null) writeByte(112);
            else if (object instanceof String) {
                String string = (String)object;
                byte[] utf = getUTFBytes(string);
                int length = utf.length;
                // Strings whose encoded form fits in 65535 bytes get tag 116 with a two-byte
                // length, longer ones tag 124 with an eight-byte length.
                if (length <= 65535) {
                    writeByte(116);
                    writeShort(length);
                }
                else {
                    writeByte(124);
                    writeLong(length);
                }
                write(utf);
            }
            else if (object instanceof LoggerDescriptor) {
                
                writeByte(240); // special object type: logger descriptor
                // The reader takes the index and then four strings in this same order, so the two
                // sides must change together.
                writeInt(((LoggerDescriptor)object).getLoggerType().index);
                writeObject(((LoggerDescriptor)object).getLoggerClassName());
                writeObject(((LoggerDescriptor)object).getLogBeginMethodName());
                writeObject(((LoggerDescriptor)object).getLogEndMethodName());
                writeObject(((LoggerDescriptor)object).getInvocationType());
            }
            else throw new NotSerializableException(object.getClass().getName());
        }
        
        /**
         * Counts bytes first to size the array, then encodes. Char 0 takes the two-byte form 0xC0
         * 0x80 instead of a zero byte, chars 1 to 0x7F take one byte and chars above 0x7FF take
         * three; e.g. 0xE9 becomes 0xC3 0xA9, which fromUTF turns back into 0xE9.
         */
        private byte[] getUTFBytes(String string) {
            int clength = string.length();
            int blength = 0;
            for(int cindex = 0; cindex < clength; cindex++) {
                char c = string.charAt(cindex);
                if (c >= '\001' && c <= '\177') blength++;
                else if (c > '߿') blength += 3;
                else blength += 2;
            }
            
            byte[] bytes = new byte[blength];
            for(int cindex = 0, bindex = 0; cindex < clength; cindex++) {
                char c = string.charAt(cindex);
                if (c <= '\177' && c != 0) bytes[bindex++] = (byte)c;
                else if (c > '߿') {
                    bytes[bindex++] = (byte)(0xE0 | (c >> 12) & 0xF);
                    bytes[bindex++] = (byte)(0x80 | (c >>  6) & 0x3F);
                    bytes[bindex++] = (byte)(0x80 | (c >>  0) & 0x3F);
                }
                else {
                    bytes[bindex++] = (byte)(0xC0 | (c >>  6) & 0x1F);
                    bytes[bindex++] = (byte)(0x80 | (c >>  0) & 0x3F);
                }
            }
            return bytes;
        }
    }
    
    
    /**
     * instrumentationSetClass is declared below with no initializer, so it is still null here and
     * loadClass fills it before the Trace instance is made.
     */
    private static final Trace trace = Trace.getInstance(InstrumentationSet.instrumentationSetClass == null? InstrumentationSet.instrumentationSetClass = loadClass("com.sydalia.javaperf.runtime.InstrumentationSet") : InstrumentationSet.instrumentationSetClass);
    static Class instrumentationSetClass;
    
    /**
     * Turns a missing class into NoClassDefFoundError with the ClassNotFoundException as cause,
     * since a static initializer cannot throw a checked exception.
     */
    static Class loadClass(String className) {
        try { return Class.forName(className); }
        catch(ClassNotFoundException exception) { throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(exception); }
    }
}
