/*
 * Abstract class-level plan holding an attribute name and its raw bytes, both fixed at
 * construction and returned whatever class plan is passed. Its dump writes a brace-delimited block
 * with the name, a listing of the bytes and the client type. Each row of the listing holds sixteen
 * bytes as a hex offset, hex values and a text column that decodes one-, two- or three-byte
 * UTF-8-style sequences.
 */
package com.sydalia.javaperf.instrument.planner;

import com.sydalia.javaperf.runtime.ClientType;

import java.io.PrintWriter;

public abstract class AttributeClassInstrumentationPlan extends ClassInstrumentationPlan {
    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Stored as passed, without a copy; dumpOn reads its length, so it must be non-null when
     * dumping.
     */
    private final byte[] bytes;

    protected AttributeClassInstrumentationPlan(String name, byte[] bytes, ClientType clientType) {
        super(clientType);
        this.name = name;
        this.bytes = bytes;
    }

    public String getName(ClassPlan classPlan) {
        return name;
    }

    public byte[] getBytes(ClassPlan classPlan) {
        return bytes;
    }

    @Override
    public void dumpOn(ClassPlan classPlan, PrintWriter out, String indent) {
        String nindent = new StringBuffer().append("  ").append(indent).toString();

        out.println("\"CLASS-ATTRIBUTE\" {");
        out.print(nindent);
        out.print("name = ");
        out.print(getName(classPlan));
        out.println(";");
        out.println("bytes:");
        dumpBytesOn(bytes, 0, bytes.length, out, indent);
        ClientType clientType = getClientType();
        out.print(nindent);
        out.print("clientType = ");
        out.print(clientType != null ? String.valueOf(clientType) : "<default>");
        out.println(";");
        out.print(indent);
        out.print("}");
    }
    private void dumpBytesOn(byte[] bytes, int offset, int length, PrintWriter out, String indent) {
        int end0 = offset + length;
        char c;

        int excess = 0;
        for(int base = offset; base < end0; base += 16) {
            out.print(indent);
            justify(base-offset, "0000", out);
            out.print("> ");

            int end1 = 16;
            int j;
            for(j = 0; j < end1 && (j+base) < end0; ++j) {
                // Masking turns signed bytes into 0..255, so -1 prints as ff.
                justify(bytes[j+base] & 0xFF, "00", out);
                out.print(" ");
            }
            while(j++ < end1) {
                out.print("   ");
            }
            out.print(" |");

            // continuation bytes of a character that started on the previous line
            for(j = 0; j < 16 && excess > 0; ++j, --excess) {
                out.print(".");
            }

            int n;
            // The lead byte sets the length: high bit clear means one byte, 110xxxxx two, anything
            // else three. j moves by n-1 here plus one below, so by n in total; e.g. C3 A9 gives
            // (0x03<<6)|0x29 = 0xE9, printed as é then one dot.
            for(; j < 16 && (j+base) < end0; j += n-1) {
                if((bytes[j+base] & 0x80) == 0) {
                    n = 1;
                    c = (char)(bytes[j+0+base] & 0xFF);
                }
                else if((bytes[j+base] & 0xE0) == 0xC0) {
                    n = 2;
                    if((j+1+base) < end0) {
                        c = (char)(
                            ((bytes[j+0+base] & 0x1F) << 6) |
                             (bytes[j+1+base] & 0x3F)
                        );
                    }
                    else {
                        c = 0x0;
                        // A sequence cut off by the end of the data shrinks to the bytes left and,
                        // with c zero, shows as dots.
                        n = end0-(j+base);
                    }
                }
                else {
                    n = 3;
                    if((j+2+base) < end0) {
                        c = (char)(
                            ((bytes[j+0+base] & 0x0F) << 12) |
                            ((bytes[j+1+base] & 0x3F) << 6) |
                             (bytes[j+2+base] & 0x3F)
                        );
                    }
                    else {
                        c = 0x0;
                        n = end0-(j+base);
                    }
                }
                out.print(c >= 32 ? c : '.');
                ++j;

                // One dot per continuation byte keeps one text cell per byte; dots stop at the
                // sixteenth cell.
                for(int k = 1; (j+k) < 17 && k < n; ++k) {
                    out.print(".");
                }
            }
            if(j < 16) {
                while(j++ < 16) {
                    out.print(" ");
                }
            }
            // j passes 16 when a character runs into the next row; a three-byte lead in the last
            // cell leaves j at 18, so the next row opens with two dots.
            excess = j-16;
            out.println("|");
        }
    }
    /**
     * Left-pads the lowercase hex with the padding and keeps its last padding.length() characters,
     * so 0x12345 with "0000" prints 2345.
     */
    private void justify(int value, String padding, PrintWriter out) {
        String string = new StringBuffer().append(padding).append(Integer.toString(value, 16)).toString();
        out.print(string.substring(string.length() - padding.length()));
    }
}
