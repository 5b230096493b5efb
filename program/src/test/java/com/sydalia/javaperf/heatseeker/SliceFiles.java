/*
 * Builds ClassInstanceData for the four classes in APPLICATION. For each class it writes a record
 * with ObjectOutputStream in the field order the stream constructor of ClassInstanceData reads,
 * then reads it back. The list is wrapped in a SliceModel and saved through SliceModelFileStore.
 * Each method and call total is written twice, first as given and then multiplied by scale, so
 * slices of different scales differ by known amounts. loggedCallee sets a flag byte on every call
 * of a method with that name.
 */
package com.sydalia.javaperf.heatseeker;

import com.sydalia.javaperf.bootstrap.BootstrapProperties;
import com.sydalia.javaperf.heatseeker.model.SliceModel;
import com.sydalia.javaperf.heatseeker.model.SliceModelFileStore;
import com.sydalia.javaperf.runtime.CallType;
import com.sydalia.javaperf.runtime.ClassInstanceData;
import com.sydalia.javaperf.util.io.Path;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes slices of a small application, a servlet whose request reads orders through a DAO and a
 * worker thread, in the form the agent sends them: each class's record read back through
 * ClassInstanceData, as the console does when it collects.
 */
public class SliceFiles {

	// class, superclass, then per method: name, signature, count, time, callees (class, method, signature, count, time)
	private static final Object[][] APPLICATION = {
		{ "com.example.web.OrderServlet", "javax.servlet.http.HttpServlet", new Object[][] {
			{ "doGet", "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V", 100, 9000, new Object[][] {
				{ "com.example.dao.OrderDao", "findOrders", "(I)Ljava/util/List;", 100, 6000 },
				{ "com.example.util.Format", "render", "(Ljava/util/List;)Ljava/lang/String;", 100, 2000 } } } } },
		{ "com.example.dao.OrderDao", "java.lang.Object", new Object[][] {
			{ "findOrders", "(I)Ljava/util/List;", 100, 6000, new Object[][] {
				{ "java.sql.Statement", "executeQuery", "(Ljava/lang/String;)Ljava/sql/ResultSet;", 100, 5000 } } } } },
		{ "com.example.util.Format", "java.lang.Object", new Object[][] {
			{ "render", "(Ljava/util/List;)Ljava/lang/String;", 100, 2000, new Object[0][] } } },
		{ "com.example.batch.Worker", "java.lang.Thread", new Object[][] {
			{ "run", "()V", 5, 20000, new Object[][] {
				{ "com.example.dao.OrderDao", "findOrders", "(I)Ljava/util/List;", 50, 3000 },
				{ "com.example.batch.Worker", "sleepAWhile", "()V", 50, 15000 } } },
			{ "sleepAWhile", "()V", 50, 15000, new Object[0][] } } } };

	/** The tools trace through the plug-in manager, which reads the installed layout. */
	public static void useInstalledLayout() {
		// Only sets the home when it is unset, so an existing value is kept. The path is resolved
		// against the working directory.
		if (BootstrapProperties.getInstance().getProperty("indepth.j2ee.home") == null) {
			BootstrapProperties.getInstance().setProperty("indepth.j2ee.home",
				new File("../005_javaperf/src/main/j2ee").getAbsolutePath());
		}
	}

	/** Writes the slice with every total multiplied by scale. */
	public static File write(File file, int scale) throws Exception {
		// A null callee name flags no call, because no method name equals null.
		return write(file, scale, null);
	}

	/** Writes the slice, with caller-side logging on the calls of the named method. */
	public static File write(File file, int scale, String loggedCallee) throws Exception {
		List data = new ArrayList();
		for (int c = 0; c < APPLICATION.length; c++) {
			// Row 0 is the class name, row 1 its superclass and row 2 its method rows.
			data.add(classData((String) APPLICATION[c][0], (String) APPLICATION[c][1], (Object[][]) APPLICATION[c][2], scale, loggedCallee));
		}
		SliceModel slice = new SliceModel(data);
		slice.setHostName("localhost");
		slice.setPort(2099);
		new SliceModelFileStore(new Path(file.getPath())).saveSliceModel(slice);
		return file;
	}

	/**
	 * The writes must match the reader field for field; adding, dropping or reordering one write
	 * shifts every later field.
	 */
	private static ClassInstanceData classData(String name, String superName, Object[][] methods, int scale, String loggedCallee) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// The class name and its hashCode come first, then fixed values; the superclass follows in
		// the same form.
		out.writeUTF(name);
		out.writeInt(name.hashCode());
		out.writeInt(1);
		out.writeBoolean(true);
		out.writeUTF(superName);
		out.writeInt(superName.hashCode());
		out.writeInt(1);
		out.writeBoolean(false);
		out.writeInt(0);
		out.writeInt(0);
		out.writeBoolean(false);
		out.writeInt(0);
		// Method count, then per method its name, signature and a fixed 1.
		out.writeInt(methods.length);
		for (int m = 0; m < methods.length; m++) {
			out.writeUTF((String) methods[m][0]);
			out.writeUTF((String) methods[m][1]);
			out.writeInt(1);
		}
		// the instrumented-class record, version 2
		out.writeBoolean(true);
		// Fixed header values of the instrumented-class record that follows.
		out.writeInt(-1);
		out.writeInt(2);
		out.writeInt(100);
		out.writeInt(150);
		for (int m = 0; m < methods.length; m++) {
			Object[][] callees = (Object[][]) methods[m][4];
			// The callee count comes first, because it tells how many callee entries and callee
			// total pairs follow.
			out.writeInt(callees.length);
			out.writeInt(0);
			out.writeObject(null);
			for (int i = 0; i < 4; i++) {
				out.writeShort(10);
			}
			for (int c = 0; c < callees.length; c++) {
				out.writeUTF((String) callees[c][0]);
				out.writeUTF((String) callees[c][1]);
				out.writeUTF((String) callees[c][2]);
				out.writeObject(CallType.VIRTUAL);
				// The flag is 0x80 when the callee's method name equals loggedCallee. Only the
				// name is compared, so calls to same-named methods of different classes are all
				// flagged. In APPLICATION, only doGet's call to render matches "render".
				out.writeByte(callees[c][1].equals(loggedCallee) ? 0x80 : 0);
			}
			out.writeShort(0);
			out.writeBoolean(true);
			// Count, time and two zeros. Example, doGet at scale 3: the pairs written are 100 and
			// 300, 9000 and 27000, then 0 and 0 twice.
			long[] totals = { ((Integer) methods[m][2]).intValue(), ((Integer) methods[m][3]).intValue(), 0, 0 };
			for (int i = 0; i < totals.length; i++) {
				out.writeLong(totals[i]);
				out.writeLong(scale * totals[i]);
			}
			for (int c = 0; c < callees.length; c++) {
				// Columns 3 and 4 of a callee row are its count and time. Example, doGet's call to
				// findOrders at scale 3: 100 and 300, then 6000 and 18000.
				for (int i = 3; i < 5; i++) {
					out.writeLong(((Integer) callees[c][i]).intValue());
					out.writeLong(scale * ((Integer) callees[c][i]).intValue());
				}
			}
			out.writeBoolean(false);
		}
		out.close();
		// The bytes are read back through the stream constructor of ClassInstanceData, which
		// yields the object added to the slice.
		return new ClassInstanceData(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}
}
