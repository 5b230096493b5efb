/*
 * Names JVM bytecode instructions as singleton objects and decodes the instruction at a given
 * position in a method's bytecode. Each constant's constructor registers it in one of two
 * 256-entry tables during static initialization: one-byte opcodes by their value, and
 * wide-prefixed forms (0xC4 followed by a second byte) by that second byte. findByBytes reads the
 * first byte, switches to the wide table when it sees the 0xC4 prefix, and returns the registered
 * constant or null. Instances compare and hash by their numeric value, and print as their
 * mnemonic.
 */
package com.sydalia.javaperf.instrument;

/**
 * The class is final and its constructor is private, so the constants declared below are the only
 * Opcode instances that can exist. Client code can therefore either compare against these
 * constants or switch on the matching OPCODE_ int values.
 */
public final class Opcode {

	/**
	 * Lookup table for one-byte opcodes, indexed by the unsigned byte value 0..255. The
	 * constructor fills it, so it must stay declared above every constant. Static initializers run
	 * in textual order, and a table declared later would still be null when the first constructor
	 * ran, failing with a NullPointerException. A slot with no declared constant stays null.
	 */
	private static final Opcode[] opcodes = new Opcode[0x100];
	/**
	 * Lookup table for wide forms, indexed by the byte that follows the 0xC4 prefix. For example,
	 * ALOAD_W (0xC419) lands in slot 0x19. This table has the same ordering rule as the one-byte
	 * table: it must be created before any constant is constructed.
	 */
	private static final Opcode[] wideOpcodes = new Opcode[0x100];

	/**
	 * Each instruction is declared as a pair: an int constant usable in switch statements, and the
	 * Opcode built from it. Building the Opcode also registers it in a lookup table, so adding a
	 * new pair is enough to make findByBytes recognise that instruction.
	 */
	public static final int OPCODE_AALOAD = 0x32;
	public static final Opcode AALOAD = new Opcode("aaload", OPCODE_AALOAD);

	public static final int OPCODE_AASTORE = 0x53;
	public static final Opcode AASTORE = new Opcode("aastore", OPCODE_AASTORE);

	public static final int OPCODE_ACONST_NULL = 0x01;
	public static final Opcode ACONST_NULL = new Opcode("aconst_null", OPCODE_ACONST_NULL);

	public static final int OPCODE_ALOAD = 0x19;
	public static final Opcode ALOAD = new Opcode("aload", OPCODE_ALOAD);

	/**
	 * Wide forms are encoded as the prefix in the high byte and the base opcode in the low byte,
	 * so 0xC419 is 0xC4 followed by 0x19. The constructor sees a high byte of 0xC4 and stores this
	 * constant in wideOpcodes[0x19], leaving opcodes[0x19], which holds ALOAD, untouched.
	 */
	public static final int OPCODE_ALOAD_W = 0xC419;
	public static final Opcode ALOAD_W = new Opcode("aload_w", OPCODE_ALOAD_W);

	/**
	 * Short forms like this carry the local variable slot in the opcode itself, so each slot 0 to
	 * 3 gets its own table entry: here 0x2A for slot 0 through 0x2D for slot 3.
	 */
	public static final int OPCODE_ALOAD_0 = 0x2A;
	public static final Opcode ALOAD_0 = new Opcode("aload_0", OPCODE_ALOAD_0);

	public static final int OPCODE_ALOAD_1 = 0x2B;
	public static final Opcode ALOAD_1 = new Opcode("aload_1", OPCODE_ALOAD_1);

	public static final int OPCODE_ALOAD_2 = 0x2C;
	public static final Opcode ALOAD_2 = new Opcode("aload_2", OPCODE_ALOAD_2);

	public static final int OPCODE_ALOAD_3 = 0x2D;
	public static final Opcode ALOAD_3 = new Opcode("aload_3", OPCODE_ALOAD_3);

	public static final int OPCODE_ANEWARRAY = 0xBD;
	public static final Opcode ANEWARRAY = new Opcode("anewarray", OPCODE_ANEWARRAY);

	public static final int OPCODE_ARETURN = 0xB0;
	public static final Opcode ARETURN = new Opcode("areturn", OPCODE_ARETURN);

	public static final int OPCODE_ARRAYLENGTH = 0xBE;
	public static final Opcode ARRAYLENGTH = new Opcode("arraylength", OPCODE_ARRAYLENGTH);

	public static final int OPCODE_ASTORE = 0x3A;
	public static final Opcode ASTORE = new Opcode("astore", OPCODE_ASTORE);

	/**
	 * Stored in wideOpcodes[0x3A], which is reached only when 0x3A follows the 0xC4 prefix; a bare
	 * 0x3A byte still decodes to ASTORE.
	 */
	public static final int OPCODE_ASTORE_W = 0xC43A;
	public static final Opcode ASTORE_W = new Opcode("astore_w", OPCODE_ASTORE_W);

	public static final int OPCODE_ASTORE_0 = 0x4B;
	public static final Opcode ASTORE_0 = new Opcode("astore_0", OPCODE_ASTORE_0);

	public static final int OPCODE_ASTORE_1 = 0x4C;
	public static final Opcode ASTORE_1 = new Opcode("astore_1", OPCODE_ASTORE_1);

	public static final int OPCODE_ASTORE_2 = 0x4D;
	public static final Opcode ASTORE_2 = new Opcode("astore_2", OPCODE_ASTORE_2);

	public static final int OPCODE_ASTORE_3 = 0x4E;
	public static final Opcode ASTORE_3 = new Opcode("astore_3", OPCODE_ASTORE_3);

	public static final int OPCODE_ATHROW = 0xBF;
	public static final Opcode ATHROW = new Opcode("athrow", OPCODE_ATHROW);

	public static final int OPCODE_BALOAD = 0x33;
	public static final Opcode BALOAD = new Opcode("baload", OPCODE_BALOAD);

	public static final int OPCODE_BASTORE = 0x54;
	public static final Opcode BASTORE = new Opcode("bastore", OPCODE_BASTORE);

	public static final int OPCODE_BIPUSH = 0x10;
	public static final Opcode BIPUSH = new Opcode("bipush", OPCODE_BIPUSH);

	public static final int OPCODE_CALOAD = 0x34;
	public static final Opcode CALOAD = new Opcode("caload", OPCODE_CALOAD);

	public static final int OPCODE_CASTORE = 0x55;
	public static final Opcode CASTORE = new Opcode("castore", OPCODE_CASTORE);

	public static final int OPCODE_CHECKCAST = 0xC0;
	public static final Opcode CHECKCAST = new Opcode("checkcast", OPCODE_CHECKCAST);

	public static final int OPCODE_D2F = 0x90;
	public static final Opcode D2F = new Opcode("d2f", OPCODE_D2F);

	public static final int OPCODE_D2I = 0x8E;
	public static final Opcode D2I = new Opcode("d2i", OPCODE_D2I);

	public static final int OPCODE_D2L = 0x8F;
	public static final Opcode D2L = new Opcode("d2l", OPCODE_D2L);

	public static final int OPCODE_DADD = 0x63;
	public static final Opcode DADD = new Opcode("dadd", OPCODE_DADD);

	public static final int OPCODE_DALOAD = 0x31;
	public static final Opcode DALOAD = new Opcode("daload", OPCODE_DALOAD);

	public static final int OPCODE_DASTORE = 0x52;
	public static final Opcode DASTORE = new Opcode("dastore", OPCODE_DASTORE);

	public static final int OPCODE_DCMPG = 0x98;
	public static final Opcode DCMPG = new Opcode("dcmpg", OPCODE_DCMPG);

	public static final int OPCODE_DCMPL = 0x97;
	public static final Opcode DCMPL = new Opcode("dcmpl", OPCODE_DCMPL);

	public static final int OPCODE_DCONST_0 = 0x0E;
	public static final Opcode DCONST_0 = new Opcode("dconst_0", OPCODE_DCONST_0);

	public static final int OPCODE_DCONST_1 = 0x0F;
	public static final Opcode DCONST_1 = new Opcode("dconst_1", OPCODE_DCONST_1);

	public static final int OPCODE_DDIV = 0x6F;
	public static final Opcode DDIV = new Opcode("ddiv", OPCODE_DDIV);

	public static final int OPCODE_DLOAD = 0x18;
	public static final Opcode DLOAD = new Opcode("dload", OPCODE_DLOAD);

	/**
	 * Lowercase hex is the same number as uppercase, so 0xc418 sets the 0xC4 high byte and goes to
	 * wideOpcodes[0x18], the slot paired with DLOAD.
	 */
	public static final int OPCODE_DLOAD_W = 0xc418;
	public static final Opcode DLOAD_W = new Opcode("dload_w", OPCODE_DLOAD_W);

	public static final int OPCODE_DLOAD_0 = 0x26;
	public static final Opcode DLOAD_0 = new Opcode("dload_0", OPCODE_DLOAD_0);

	public static final int OPCODE_DLOAD_1 = 0x27;
	public static final Opcode DLOAD_1 = new Opcode("dload_1", OPCODE_DLOAD_1);

	public static final int OPCODE_DLOAD_2 = 0x28;
	public static final Opcode DLOAD_2 = new Opcode("dload_2", OPCODE_DLOAD_2);

	public static final int OPCODE_DLOAD_3 = 0x29;
	public static final Opcode DLOAD_3 = new Opcode("dload_3", OPCODE_DLOAD_3);

	public static final int OPCODE_DMUL = 0x6B;
	public static final Opcode DMUL = new Opcode("dmul", OPCODE_DMUL);

	public static final int OPCODE_DNEG = 0x77;
	public static final Opcode DNEG = new Opcode("dneg", OPCODE_DNEG);

	public static final int OPCODE_DREM = 0x73;
	public static final Opcode DREM = new Opcode("drem", OPCODE_DREM);

	public static final int OPCODE_DRETURN = 0xAF;
	public static final Opcode DRETURN = new Opcode("dreturn", OPCODE_DRETURN);

	public static final int OPCODE_DSTORE = 0x39;
	public static final Opcode DSTORE = new Opcode("dstore", OPCODE_DSTORE);

	public static final int OPCODE_DSTORE_W = 0xC439;
	public static final Opcode DSTORE_W = new Opcode("dstore_w", OPCODE_DSTORE_W);

	public static final int OPCODE_DSTORE_0 = 0x47;
	public static final Opcode DSTORE_0 = new Opcode("dstore_0", OPCODE_DSTORE_0);

	public static final int OPCODE_DSTORE_1 = 0x48;
	public static final Opcode DSTORE_1 = new Opcode("dstore_1", OPCODE_DSTORE_1);

	public static final int OPCODE_DSTORE_2 = 0x49;
	public static final Opcode DSTORE_2 = new Opcode("dstore_2", OPCODE_DSTORE_2);

	public static final int OPCODE_DSTORE_3 = 0x4A;
	public static final Opcode DSTORE_3 = new Opcode("dstore_3", OPCODE_DSTORE_3);

	public static final int OPCODE_DSUB = 0x67;
	public static final Opcode DSUB = new Opcode("dsub", OPCODE_DSUB);

	public static final int OPCODE_DUP = 0x59;
	public static final Opcode DUP = new Opcode("dup", OPCODE_DUP);

	public static final int OPCODE_DUP_X1 = 0x5A;
	public static final Opcode DUP_X1 = new Opcode("dup_x1", OPCODE_DUP_X1);

	public static final int OPCODE_DUP_X2 = 0x5B;
	public static final Opcode DUP_X2 = new Opcode("dup_x2", OPCODE_DUP_X2);

	public static final int OPCODE_DUP2 = 0x5C;
	public static final Opcode DUP2 = new Opcode("dup2", OPCODE_DUP2);

	public static final int OPCODE_DUP2_X1 = 0x5D;
	public static final Opcode DUP2_X1 = new Opcode("dup2_x1", OPCODE_DUP2_X1);

	public static final int OPCODE_DUP2_X2 = 0x5E;
	public static final Opcode DUP2_X2 = new Opcode("dup2_x2", OPCODE_DUP2_X2);

	public static final int OPCODE_F2D = 0x8D;
	public static final Opcode F2D = new Opcode("f2d", OPCODE_F2D);

	public static final int OPCODE_F2I = 0x8B;
	public static final Opcode F2I = new Opcode("f2i", OPCODE_F2I);

	public static final int OPCODE_F2L = 0x8C;
	public static final Opcode F2L = new Opcode("f2l", OPCODE_F2L);

	public static final int OPCODE_FADD = 0x62;
	public static final Opcode FADD = new Opcode("fadd", OPCODE_FADD);

	public static final int OPCODE_FALOAD = 0x30;
	public static final Opcode FALOAD = new Opcode("faload", OPCODE_FALOAD);

	public static final int OPCODE_FASTORE = 0x51;
	public static final Opcode FASTORE = new Opcode("fastore", OPCODE_FASTORE);

	public static final int OPCODE_FCMPG = 0x96;
	public static final Opcode FCMPG = new Opcode("fcmpg", OPCODE_FCMPG);

	public static final int OPCODE_FCMPL = 0x95;
	public static final Opcode FCMPL = new Opcode("fcmpl", OPCODE_FCMPL);

	public static final int OPCODE_FCONST_0 = 0x0B;
	public static final Opcode FCONST_0 = new Opcode("fconst_0", OPCODE_FCONST_0);

	public static final int OPCODE_FCONST_1 = 0x0C;
	public static final Opcode FCONST_1 = new Opcode("fconst_1", OPCODE_FCONST_1);

	public static final int OPCODE_FCONST_2 = 0x0D;
	public static final Opcode FCONST_2 = new Opcode("fconst_2", OPCODE_FCONST_2);

	public static final int OPCODE_FDIV = 0x6E;
	public static final Opcode FDIV = new Opcode("fdiv", OPCODE_FDIV);

	public static final int OPCODE_FLOAD = 0x17;
	public static final Opcode FLOAD = new Opcode("fload", OPCODE_FLOAD);

	public static final int OPCODE_FLOAD_W = 0xc417;
	public static final Opcode FLOAD_W = new Opcode("fload_w", OPCODE_FLOAD_W);

	public static final int OPCODE_FLOAD_0 = 0x22;
	public static final Opcode FLOAD_0 = new Opcode("fload_0", OPCODE_FLOAD_0);

	public static final int OPCODE_FLOAD_1 = 0x23;
	public static final Opcode FLOAD_1 = new Opcode("fload_1", OPCODE_FLOAD_1);

	public static final int OPCODE_FLOAD_2 = 0x24;
	public static final Opcode FLOAD_2 = new Opcode("fload_2", OPCODE_FLOAD_2);

	public static final int OPCODE_FLOAD_3 = 0x25;
	public static final Opcode FLOAD_3 = new Opcode("fload_3", OPCODE_FLOAD_3);

	public static final int OPCODE_FMUL = 0x6A;
	public static final Opcode FMUL = new Opcode("fmul", OPCODE_FMUL);

	public static final int OPCODE_FNEG = 0x76;
	public static final Opcode FNEG = new Opcode("fneg", OPCODE_FNEG);

	public static final int OPCODE_FREM = 0x72;
	public static final Opcode FREM = new Opcode("frem", OPCODE_FREM);

	public static final int OPCODE_FRETURN = 0xAE;
	public static final Opcode FRETURN = new Opcode("freturn", OPCODE_FRETURN);

	public static final int OPCODE_FSTORE = 0x38;
	public static final Opcode FSTORE = new Opcode("fstore", OPCODE_FSTORE);

	public static final int OPCODE_FSTORE_W = 0xC438;
	public static final Opcode FSTORE_W = new Opcode("fstore_w", OPCODE_FSTORE_W);

	public static final int OPCODE_FSTORE_0 = 0x43;
	public static final Opcode FSTORE_0 = new Opcode("fstore_0", OPCODE_FSTORE_0);

	public static final int OPCODE_FSTORE_1 = 0x44;
	public static final Opcode FSTORE_1 = new Opcode("fstore_1", OPCODE_FSTORE_1);

	public static final int OPCODE_FSTORE_2 = 0x45;
	public static final Opcode FSTORE_2 = new Opcode("fstore_2", OPCODE_FSTORE_2);

	public static final int OPCODE_FSTORE_3 = 0x46;
	public static final Opcode FSTORE_3 = new Opcode("fstore_3", OPCODE_FSTORE_3);

	public static final int OPCODE_FSUB = 0x66;
	public static final Opcode FSUB = new Opcode("fsub", OPCODE_FSUB);

	public static final int OPCODE_GETFIELD = 0xB4;
	public static final Opcode GETFIELD = new Opcode("getfield", OPCODE_GETFIELD);

	public static final int OPCODE_GETSTATIC = 0xB2;
	public static final Opcode GETSTATIC = new Opcode("getstatic", OPCODE_GETSTATIC);

	public static final int OPCODE_GOTO = 0xA7;
	public static final Opcode GOTO = new Opcode("goto", OPCODE_GOTO);

	/**
	 * Despite the _W suffix, this value fits in one byte (0xC8) with no 0xC4 prefix, so the
	 * constructor places it in the one-byte table. findByBytes returns it straight from the first
	 * byte.
	 */
	public static final int OPCODE_GOTO_W = 0xC8;
	public static final Opcode GOTO_W = new Opcode("goto_w", OPCODE_GOTO_W);

	public static final int OPCODE_I2B = 0x91;
	public static final Opcode I2B = new Opcode("i2b", OPCODE_I2B);

	public static final int OPCODE_I2C = 0x92;
	public static final Opcode I2C = new Opcode("i2c", OPCODE_I2C);

	public static final int OPCODE_I2D = 0x87;
	public static final Opcode I2D = new Opcode("i2d", OPCODE_I2D);

	public static final int OPCODE_I2F = 0x86;
	public static final Opcode I2F = new Opcode("i2f", OPCODE_I2F);

	public static final int OPCODE_I2L = 0x85;
	public static final Opcode I2L = new Opcode("i2l", OPCODE_I2L);

	public static final int OPCODE_I2S = 0x93;
	public static final Opcode I2S = new Opcode("i2s", OPCODE_I2S);

	public static final int OPCODE_IADD = 0x60;
	public static final Opcode IADD = new Opcode("iadd", OPCODE_IADD);

	public static final int OPCODE_IALOAD = 0x2E;
	public static final Opcode IALOAD = new Opcode("iaload", OPCODE_IALOAD);

	public static final int OPCODE_IAND = 0x7E;
	public static final Opcode IAND = new Opcode("iand", OPCODE_IAND);

	public static final int OPCODE_IASTORE = 0x4F;
	public static final Opcode IASTORE = new Opcode("iastore", OPCODE_IASTORE);

	public static final int OPCODE_ICONST_M1 = 0x02;
	public static final Opcode ICONST_M1 = new Opcode("iconst_m1", OPCODE_ICONST_M1);

	public static final int OPCODE_ICONST_0 = 0x03;
	public static final Opcode ICONST_0 = new Opcode("iconst_0", OPCODE_ICONST_0);

	public static final int OPCODE_ICONST_1 = 0x04;
	public static final Opcode ICONST_1 = new Opcode("iconst_1", OPCODE_ICONST_1);

	public static final int OPCODE_ICONST_2 = 0x05;
	public static final Opcode ICONST_2 = new Opcode("iconst_2", OPCODE_ICONST_2);

	public static final int OPCODE_ICONST_3 = 0x06;
	public static final Opcode ICONST_3 = new Opcode("iconst_3", OPCODE_ICONST_3);

	public static final int OPCODE_ICONST_4 = 0x07;
	public static final Opcode ICONST_4 = new Opcode("iconst_4", OPCODE_ICONST_4);

	public static final int OPCODE_ICONST_5 = 0x08;
	public static final Opcode ICONST_5 = new Opcode("iconst_5", OPCODE_ICONST_5);

	public static final int OPCODE_IDIV = 0x6C;
	public static final Opcode IDIV = new Opcode("idiv", OPCODE_IDIV);

	public static final int OPCODE_IFEQ = 0x99;
	public static final Opcode IFEQ = new Opcode("ifeq", OPCODE_IFEQ);

	public static final int OPCODE_IFGE = 0x9C;
	public static final Opcode IFGE = new Opcode("ifge", OPCODE_IFGE);

	public static final int OPCODE_IFGT = 0x9D;
	public static final Opcode IFGT = new Opcode("ifgt", OPCODE_IFGT);

	public static final int OPCODE_IFLE = 0x9E;
	public static final Opcode IFLE = new Opcode("ifle", OPCODE_IFLE);

	public static final int OPCODE_IFLT = 0x9B;
	public static final Opcode IFLT = new Opcode("iflt", OPCODE_IFLT);

	public static final int OPCODE_IFNE = 0x9A;
	public static final Opcode IFNE = new Opcode("ifne", OPCODE_IFNE);

	public static final int OPCODE_IFNONNULL = 0xC7;
	public static final Opcode IFNONNULL = new Opcode("ifnonnull", OPCODE_IFNONNULL);

	public static final int OPCODE_IFNULL = 0xC6;
	public static final Opcode IFNULL = new Opcode("ifnull", OPCODE_IFNULL);

	public static final int OPCODE_IF_ACMPEQ = 0xA5;
	public static final Opcode IF_ACMPEQ = new Opcode("if_acmpeq", OPCODE_IF_ACMPEQ);

	public static final int OPCODE_IF_ACMPNE = 0xA6;
	public static final Opcode IF_ACMPNE = new Opcode("if_acmpne", OPCODE_IF_ACMPNE);

	public static final int OPCODE_IF_ICMPEQ = 0x9F;
	public static final Opcode IF_ICMPEQ = new Opcode("if_icmpeq", OPCODE_IF_ICMPEQ);

	public static final int OPCODE_IF_ICMPGE = 0xA2;
	public static final Opcode IF_ICMPGE = new Opcode("if_icmpge", OPCODE_IF_ICMPGE);

	public static final int OPCODE_IF_ICMPGT = 0xA3;
	public static final Opcode IF_ICMPGT = new Opcode("if_icmpgt", OPCODE_IF_ICMPGT);

	public static final int OPCODE_IF_ICMPLE = 0xA4;
	public static final Opcode IF_ICMPLE = new Opcode("if_icmple", OPCODE_IF_ICMPLE);

	public static final int OPCODE_IF_ICMPLT = 0xA1;
	public static final Opcode IF_ICMPLT = new Opcode("if_icmplt", OPCODE_IF_ICMPLT);

	public static final int OPCODE_IF_ICMPNE = 0xA0;
	public static final Opcode IF_ICMPNE = new Opcode("if_icmpne", OPCODE_IF_ICMPNE);

	/**
	 * The one-byte form is registered at 0x84 in the plain table; its wide counterpart below
	 * shares the low byte but lives in the other table.
	 */
	public static final int OPCODE_IINC = 0x84;
	public static final Opcode IINC = new Opcode("iinc", OPCODE_IINC);

	/**
	 * 0xC484 splits into prefix 0xC4 and low byte 0x84, so findByBytes on the bytes C4 84 looks up
	 * wideOpcodes[0x84] and returns this constant.
	 */
	public static final int OPCODE_IINC_W = 0xC484;
	public static final Opcode IINC_W = new Opcode("iinc_w", OPCODE_IINC_W);

	public static final int OPCODE_ILOAD = 0x15;
	public static final Opcode ILOAD = new Opcode("iload", OPCODE_ILOAD);

	public static final int OPCODE_ILOAD_W = 0xC415;
	public static final Opcode ILOAD_W = new Opcode("iload_w", OPCODE_ILOAD_W);

	public static final int OPCODE_ILOAD_0 = 0x1A;
	public static final Opcode ILOAD_0 = new Opcode("iload_0", OPCODE_ILOAD_0);

	public static final int OPCODE_ILOAD_1 = 0x1B;
	public static final Opcode ILOAD_1 = new Opcode("iload_1", OPCODE_ILOAD_1);

	public static final int OPCODE_ILOAD_2 = 0x1C;
	public static final Opcode ILOAD_2 = new Opcode("iload_2", OPCODE_ILOAD_2);

	public static final int OPCODE_ILOAD_3 = 0x1D;
	public static final Opcode ILOAD_3 = new Opcode("iload_3", OPCODE_ILOAD_3);

	public static final int OPCODE_IMUL = 0x68;
	public static final Opcode IMUL = new Opcode("imul", OPCODE_IMUL);

	public static final int OPCODE_INEG = 0x74;
	public static final Opcode INEG = new Opcode("ineg", OPCODE_INEG);

	public static final int OPCODE_INSTANCEOF = 0xC1;
	public static final Opcode INSTANCEOF = new Opcode("instanceof", OPCODE_INSTANCEOF);

	public static final int OPCODE_INVOKEINTERFACE = 0xB9;
	public static final Opcode INVOKEINTERFACE = new Opcode("invokeinterface", OPCODE_INVOKEINTERFACE);

	public static final int OPCODE_INVOKESPECIAL = 0xB7;
	public static final Opcode INVOKESPECIAL = new Opcode("invokespecial", OPCODE_INVOKESPECIAL);

	public static final int OPCODE_INVOKESTATIC = 0xB8;
	public static final Opcode INVOKESTATIC = new Opcode("invokestatic", OPCODE_INVOKESTATIC);

	public static final int OPCODE_INVOKEVIRTUAL = 0xB6;
	public static final Opcode INVOKEVIRTUAL = new Opcode("invokevirtual", OPCODE_INVOKEVIRTUAL);

	public static final int OPCODE_IOR = 0x80;
	public static final Opcode IOR = new Opcode("ior", OPCODE_IOR);

	public static final int OPCODE_IREM = 0x70;
	public static final Opcode IREM = new Opcode("irem", OPCODE_IREM);

	public static final int OPCODE_IRETURN = 0xAC;
	public static final Opcode IRETURN = new Opcode("ireturn", OPCODE_IRETURN);

	public static final int OPCODE_ISHL = 0x78;
	public static final Opcode ISHL = new Opcode("ishl", OPCODE_ISHL);

	public static final int OPCODE_ISHR = 0x7A;
	public static final Opcode ISHR = new Opcode("ishr", OPCODE_ISHR);

	public static final int OPCODE_ISTORE = 0x36;
	public static final Opcode ISTORE = new Opcode("istore", OPCODE_ISTORE);

	public static final int OPCODE_ISTORE_W = 0xC436;
	public static final Opcode ISTORE_W = new Opcode("istore_w", OPCODE_ISTORE_W);

	public static final int OPCODE_ISTORE_0 = 0x3B;
	public static final Opcode ISTORE_0 = new Opcode("istore_0", OPCODE_ISTORE_0);

	public static final int OPCODE_ISTORE_1 = 0x3C;
	public static final Opcode ISTORE_1 = new Opcode("istore_1", OPCODE_ISTORE_1);

	public static final int OPCODE_ISTORE_2 = 0x3D;
	public static final Opcode ISTORE_2 = new Opcode("istore_2", OPCODE_ISTORE_2);

	public static final int OPCODE_ISTORE_3 = 0x3E;
	public static final Opcode ISTORE_3 = new Opcode("istore_3", OPCODE_ISTORE_3);

	public static final int OPCODE_ISUB = 0x64;
	public static final Opcode ISUB = new Opcode("isub", OPCODE_ISUB);

	public static final int OPCODE_IUSHR = 0x7C;
	public static final Opcode IUSHR = new Opcode("iushr", OPCODE_IUSHR);

	public static final int OPCODE_IXOR = 0x82;
	public static final Opcode IXOR = new Opcode("ixor", OPCODE_IXOR);

	public static final int OPCODE_JSR = 0xA8;
	public static final Opcode JSR = new Opcode("jsr", OPCODE_JSR);

	/**
	 * Like GOTO_W, this is a single byte (0xC9) and is registered in the one-byte table, not the
	 * wide table.
	 */
	public static final int OPCODE_JSR_W = 0xC9;
	public static final Opcode JSR_W = new Opcode("jsr_w", OPCODE_JSR_W);

	public static final int OPCODE_L2D = 0x8A;
	public static final Opcode L2D = new Opcode("l2d", OPCODE_L2D);

	public static final int OPCODE_L2F = 0x89;
	public static final Opcode L2F = new Opcode("l2f", OPCODE_L2F);

	public static final int OPCODE_L2I = 0x88;
	public static final Opcode L2I = new Opcode("l2i", OPCODE_L2I);

	public static final int OPCODE_LADD = 0x61;
	public static final Opcode LADD = new Opcode("ladd", OPCODE_LADD);

	public static final int OPCODE_LALOAD = 0x2F;
	public static final Opcode LALOAD = new Opcode("laload", OPCODE_LALOAD);

	public static final int OPCODE_LAND = 0x7F;
	public static final Opcode LAND = new Opcode("land", OPCODE_LAND);

	public static final int OPCODE_LASTORE = 0x50;
	public static final Opcode LASTORE = new Opcode("lastore", OPCODE_LASTORE);

	public static final int OPCODE_LCMP = 0x94;
	public static final Opcode LCMP = new Opcode("lcmp", OPCODE_LCMP);

	public static final int OPCODE_LCONST_0 = 0x09;
	public static final Opcode LCONST_0 = new Opcode("lconst_0", OPCODE_LCONST_0);

	public static final int OPCODE_LCONST_1 = 0x0A;
	public static final Opcode LCONST_1 = new Opcode("lconst_1", OPCODE_LCONST_1);

	public static final int OPCODE_LDC = 0x12;
	public static final Opcode LDC = new Opcode("ldc", OPCODE_LDC);

	/**
	 * A one-byte opcode (0x13): the _W suffix here does not mean a 0xC4 prefix, so it is stored at
	 * opcodes[0x13].
	 */
	public static final int OPCODE_LDC_W = 0x13;
	public static final Opcode LDC_W = new Opcode("ldc_w", OPCODE_LDC_W);

	/**
	 * Also a one-byte opcode, stored at opcodes[0x14], next to LDC and LDC_W.
	 */
	public static final int OPCODE_LDC2_W = 0x14;
	public static final Opcode LDC2_W = new Opcode("ldc2_w", OPCODE_LDC2_W);

	public static final int OPCODE_LDIV = 0x6D;
	public static final Opcode LDIV = new Opcode("ldiv", OPCODE_LDIV);

	public static final int OPCODE_LLOAD = 0x16;
	public static final Opcode LLOAD = new Opcode("lload", OPCODE_LLOAD);

	public static final int OPCODE_LLOAD_W = 0xc416;
	public static final Opcode LLOAD_W = new Opcode("lload_w", OPCODE_LLOAD_W);

	public static final int OPCODE_LLOAD_0 = 0x1E;
	public static final Opcode LLOAD_0 = new Opcode("lload_0", OPCODE_LLOAD_0);

	public static final int OPCODE_LLOAD_1 = 0x1F;
	public static final Opcode LLOAD_1 = new Opcode("lload_1", OPCODE_LLOAD_1);

	public static final int OPCODE_LLOAD_2 = 0x20;
	public static final Opcode LLOAD_2 = new Opcode("lload_2", OPCODE_LLOAD_2);

	public static final int OPCODE_LLOAD_3 = 0x21;
	public static final Opcode LLOAD_3 = new Opcode("lload_3", OPCODE_LLOAD_3);

	public static final int OPCODE_LMUL = 0x69;
	public static final Opcode LMUL = new Opcode("lmul", OPCODE_LMUL);

	public static final int OPCODE_LNEG = 0x75;
	public static final Opcode LNEG = new Opcode("lneg", OPCODE_LNEG);

	public static final int OPCODE_LOOKUPSWITCH = 0xAB;
	public static final Opcode LOOKUPSWITCH = new Opcode("lookupswitch", OPCODE_LOOKUPSWITCH);

	public static final int OPCODE_LOR = 0x81;
	public static final Opcode LOR = new Opcode("lor", OPCODE_LOR);

	public static final int OPCODE_LREM = 0x71;
	public static final Opcode LREM = new Opcode("lrem", OPCODE_LREM);

	public static final int OPCODE_LRETURN = 0xAD;
	public static final Opcode LRETURN = new Opcode("lreturn", OPCODE_LRETURN);

	public static final int OPCODE_LSHL = 0x79;
	public static final Opcode LSHL = new Opcode("lshl", OPCODE_LSHL);

	public static final int OPCODE_LSHR = 0x7B;
	public static final Opcode LSHR = new Opcode("lshr", OPCODE_LSHR);

	public static final int OPCODE_LSTORE = 0x37;
	public static final Opcode LSTORE = new Opcode("lstore", OPCODE_LSTORE);

	public static final int OPCODE_LSTORE_W = 0xC437;
	public static final Opcode LSTORE_W = new Opcode("lstore_w", OPCODE_LSTORE_W);

	public static final int OPCODE_LSTORE_0 = 0x3F;
	public static final Opcode LSTORE_0 = new Opcode("lstore_0", OPCODE_LSTORE_0);

	public static final int OPCODE_LSTORE_1 = 0x40;
	public static final Opcode LSTORE_1 = new Opcode("lstore_1", OPCODE_LSTORE_1);

	public static final int OPCODE_LSTORE_2 = 0x41;
	public static final Opcode LSTORE_2 = new Opcode("lstore_2", OPCODE_LSTORE_2);

	public static final int OPCODE_LSTORE_3 = 0x42;
	public static final Opcode LSTORE_3 = new Opcode("lstore_3", OPCODE_LSTORE_3);

	public static final int OPCODE_LSUB = 0x65;
	public static final Opcode LSUB = new Opcode("lsub", OPCODE_LSUB);

	public static final int OPCODE_LUSHR = 0x7D;
	public static final Opcode LUSHR = new Opcode("lushr", OPCODE_LUSHR);

	public static final int OPCODE_LXOR = 0x83;
	public static final Opcode LXOR = new Opcode("lxor", OPCODE_LXOR);

	public static final int OPCODE_MONITORENTER = 0xC2;
	public static final Opcode MONITORENTER = new Opcode("monitorenter", OPCODE_MONITORENTER);

	public static final int OPCODE_MONITOREXIT = 0xC3;
	public static final Opcode MONITOREXIT = new Opcode("monitorexit", OPCODE_MONITOREXIT);

	public static final int OPCODE_MULTIANEWARRAY = 0xC5;
	public static final Opcode MULTIANEWARRAY = new Opcode("multianewarray", OPCODE_MULTIANEWARRAY);

	public static final int OPCODE_NEW = 0xBB;
	public static final Opcode NEW = new Opcode("new", OPCODE_NEW);

	public static final int OPCODE_NEWARRAY = 0xBC;
	public static final Opcode NEWARRAY = new Opcode("newarray", OPCODE_NEWARRAY);

	/**
	 * Value zero goes to opcodes[0], so a zero byte in the code decodes to NOP rather than null.
	 */
	public static final int OPCODE_NOP = 0x00;
	public static final Opcode NOP = new Opcode("nop", OPCODE_NOP);

	public static final int OPCODE_POP = 0x57;
	public static final Opcode POP = new Opcode("pop", OPCODE_POP);

	public static final int OPCODE_POP2 = 0x58;
	public static final Opcode POP2 = new Opcode("pop2", OPCODE_POP2);

	public static final int OPCODE_PUTFIELD = 0xB5;
	public static final Opcode PUTFIELD = new Opcode("putfield", OPCODE_PUTFIELD);

	public static final int OPCODE_PUTSTATIC = 0xB3;
	public static final Opcode PUTSTATIC = new Opcode("putstatic", OPCODE_PUTSTATIC);

	public static final int OPCODE_RET = 0xA9;
	public static final Opcode RET = new Opcode("ret", OPCODE_RET);

	/**
	 * The lowercase 0xc4a9 is the same as 0xC4A9 and maps to wideOpcodes[0xA9], beside RET in the
	 * plain table.
	 */
	public static final int OPCODE_RET_W = 0xc4a9;
	public static final Opcode RET_W = new Opcode("ret_w", OPCODE_RET_W);

	public static final int OPCODE_RETURN = 0xB1;
	public static final Opcode RETURN = new Opcode("return", OPCODE_RETURN);

	public static final int OPCODE_SALOAD = 0x35;
	public static final Opcode SALOAD = new Opcode("saload", OPCODE_SALOAD);

	public static final int OPCODE_SASTORE = 0x56;
	public static final Opcode SASTORE = new Opcode("sastore", OPCODE_SASTORE);

	public static final int OPCODE_SIPUSH = 0x11;
	public static final Opcode SIPUSH = new Opcode("sipush", OPCODE_SIPUSH);

	public static final int OPCODE_SWAP = 0x5F;
	public static final Opcode SWAP = new Opcode("swap", OPCODE_SWAP);

	/**
	 * This is the last constant built, so both lookup tables are complete once initialization
	 * reaches here. Other classes cannot call findByBytes before the class has finished
	 * initializing, because JVM class initialization makes them wait.
	 */
	public static final int OPCODE_TABLESWITCH = 0xAA;
	public static final Opcode TABLESWITCH = new Opcode("tableswitch", OPCODE_TABLESWITCH);

	/**
	 * Lower-case mnemonic supplied by the constant's declaration, for example "aload_w" for the
	 * wide form. toString returns it.
	 */
	public final String id;

	/**
	 * Either a one-byte value 0x00..0xFF, or a two-byte value with 0xC4 in bits 8 to 15 for wide
	 * forms. This value is what equals and hashCode use.
	 */
	public final int opcode;

	/**
	 * Registration happens here as a side effect of construction. If two constants shared a value,
	 * the one declared later would overwrite the earlier one in the table, and findByBytes would
	 * return only the later one.
	 */
	private Opcode(final String id, final int opcode) {
		this.id = id;
		this.opcode = opcode;
		// wide variants (0xC4 prefix) are indexed by the opcode byte that follows the prefix
		if ((opcode & 0xff00) == 0) {
			// The & 0xFF keeps the index within 0..255 for the 256-slot table, e.g. 0x32 goes to
			// slot 0x32 for AALOAD.
			opcodes[opcode & 0xFF] = this;
		} else if ((opcode & 0xff00) == 0xC400) {
			// The prefix is dropped and only the following byte is used as the index, e.g. 0xC436
			// goes to wideOpcodes[0x36] for ISTORE_W.
			wideOpcodes[opcode & 0xFF] = this;
		}
	}

	/**
	 * Returns the numeric value, which fits equals: two Opcodes that compare equal have the same
	 * opcode and so the same hash. One-byte and wide forms of the same base instruction hash
	 * differently, e.g. 0x19 versus 0xC419.
	 */
	public int hashCode() {
		return opcode;
	}

	/**
	 * Opcode arguments go to the private overload, which compares numeric values. Any other
	 * argument, including null, falls through to Object.equals, which tests identity and so
	 * returns false here.
	 */
	public boolean equals(final Object that) {
		if (that instanceof Opcode) {
			return equals((Opcode) that);
		}
		return super.equals(that);
	}

	/**
	 * The identity check is a shortcut for the common case of comparing a constant with itself.
	 * Otherwise the result depends only on the numeric value, never on id.
	 */
	private boolean equals(final Opcode that) {
		if (that == this) {
			return true;
		}
		if (that == null) {
			return false;
		}
		// The full int is compared, so a one-byte opcode and its wide form, such as 0x15 and
		// 0xC415, are not equal.
		return opcode == that.opcode;
	}

	@Override
    public String toString() {
    	return id;
    }

	/**
	 * codelen is only checked for being positive; off must point at an opcode byte inside
	 * bytecode, or array indexing throws ArrayIndexOutOfBoundsException. off is a copy, so
	 * advancing it here never moves the caller's position. The caller gets no length back and must
	 * work out how many bytes the instruction and its operands take before reading the next one.
	 */
	public static Opcode findByBytes(final byte[] bytecode, int off, final int codelen) {
		// A zero or negative length means there is nothing left to decode, and this returns null,
		// the same result as an unregistered byte.
		if(codelen <= 0) return null;
		// The & 0xFF turns the signed Java byte into 0..255, so a byte such as (byte) 0xB6 becomes
		// 182 and indexes the table instead of going negative.
		int opcode = bytecode[off++] & 0xFF;
		// 0xC4 is the wide prefix
		if (opcode == 0xC4) {
			// Reads the byte after the prefix, e.g. for C4 15 this gives 0x15. The wide table then
			// yields ILOAD_W.
			opcode = bytecode[off++] & 0xFF;
			// Returns null when the following byte has no wide form declared, e.g. C4 32. Callers
			// must handle null as well as a constant.
			return wideOpcodes[opcode];
		} else {
			// Direct index into the one-byte table, e.g. 0xB1 gives RETURN. Any byte value with no
			// declared constant yields null.
			return opcodes[opcode];
		}
	}
}
