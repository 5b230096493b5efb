/*
 * Reads and writes a single task configuration file, either as a parsed descriptor or as raw text.
 * getTaskDescriptor runs the inherited load() and returns the taskDescriptor field, which the
 * processXMLBegin hook sets to a fresh mutable descriptor whose isChanged asks this file.
 * getTaskDescriptorString reads the whole file into a string instead. Both save methods call
 * lock() before writing and unlock() in finally. saveTaskDescriptor serializes through XMLCodec
 * after passing it the parent directory name as the JVM id, then caches a wrapped copy.
 */
package com.sydalia.javaperf.metrics.plugin.management.file;

import com.sydalia.javaperf.lib.xml.XMLGenerator;
import com.sydalia.javaperf.lib.xml.XMLUtilities;
import com.sydalia.javaperf.lib.xml.XMLWriter;
import com.sydalia.javaperf.lib.xml.persistence.PersistenceException;
import com.sydalia.javaperf.metrics.plugin.management.MetricsWorkerThreadDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.MutableTaskDescriptor;
import com.sydalia.javaperf.metrics.plugin.management.ServerID;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class TaskConfigurationFile extends MeasurementsLoader
{
	/**
	 * Fixed at construction; every read and write in this class targets this one path.
	 */
	protected final File file;
	/**
	 * Filled only by loadFile and holds the text of its last read.
	 */
	protected String taskDescriptorString;


	TaskConfigurationFile(File file, ServerID serverID)
	{
		this.file = file;
		setServerID(serverID);
	}


	protected File getFile()
	{
		return file;
	}


	/**
	 * Writes nothing; the file's content is produced by the save methods below.
	 */
	protected void write(XMLWriter writer)
	{
	}


	protected void processXMLBegin()
	{
		// The anonymous subclass makes isChanged report this file object's state rather than the
		// descriptor's own.
		taskDescriptor = new MutableTaskDescriptor() {
			private static final long serialVersionUID = 1L;


			@Override
			public boolean isChanged()
			{
				return TaskConfigurationFile.this.isChanged();
			}
		};
	}


	protected void loadFile()
	{
		try {
			// Reset first so that repeated calls do not append to text from an earlier read.
			this.taskDescriptorString = "";

			BufferedReader in = new BufferedReader(new FileReader(file));
			// Each line gets "\n" appended, so a file holding lines "a" and "b" yields "a\nb\n"
			// whatever its original line endings.
			while (in.ready()) {
				this.taskDescriptorString = this.taskDescriptorString + in.readLine() + "\n";
			}

			if (in != null)
				in.close();
		} catch (Throwable ex) {
			// Read errors are printed, not thrown, so the caller receives whatever text was read
			// before the failure.
			ex.printStackTrace();
		}
	}


	public MetricsWorkerThreadDescriptor getTaskDescriptor() throws PersistenceException
	{
		load();
		return taskDescriptor;
	}


	public String getTaskDescriptorString() throws PersistenceException
	{
		loadFile();
		return taskDescriptorString;
	}


	public void saveTaskDescriptor(final MetricsWorkerThreadDescriptor taskDescriptor) throws PersistenceException
	{
		try {
			lock();

			// the parent directory is named after the JVM id
			String jvmId = file.getParentFile().getName();

			// jvmid is static in XMLCodec, so it is set right before save; for a file in directory
			// "jvm1", password parameters are stored under "jvm1".
			XMLCodec.setJvmId(jvmId);

			XMLUtilities.write(new XMLGenerator() {
				@Override
				public void generateXML(XMLWriter out)
				{
					XMLCodec.save(taskDescriptor, out);
				}
			}, new FileWriter(file));

			// Caches a copy of what was just written, again with isChanged delegating to this
			// file.
			this.taskDescriptor = new MutableTaskDescriptor(taskDescriptor) {
				@Override
				public boolean isChanged()
				{
					return TaskConfigurationFile.this.isChanged();
				}
			};
		} catch (Throwable ex) {
			ex.printStackTrace();
			// A PersistenceException is rethrown as is; anything else is wrapped in one.
			if (ex instanceof PersistenceException)
				throw (PersistenceException) ex;
			throw new PersistenceException(ex);
		} finally {
			// Runs on success and failure alike, so the lock is always released.
			unlock();
		}
	}


	public void saveTaskDescriptorString(String content) throws PersistenceException
	{
		try {
			lock();

			// FileOutputStream truncates any existing content before writing.
			PrintWriter pw = new PrintWriter(new FileOutputStream(file));

			// println adds a line separator after the content.
			pw.println(content);

			pw.flush();
			pw.close();
			// PrintWriter keeps its write errors to itself; checkError reports them.
			if (pw.checkError())
				throw new IOException("Unable to write " + file);
		} catch (Throwable t) {
			if (t instanceof PersistenceException)
				throw (PersistenceException) t;
			throw new PersistenceException(t);
		} finally {
			unlock();
		}
	}
}
