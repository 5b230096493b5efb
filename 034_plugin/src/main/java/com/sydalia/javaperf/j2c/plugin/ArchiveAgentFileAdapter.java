package com.sydalia.javaperf.j2c.plugin;

import com.sydalia.javaperf.trace.Trace;
import com.sydalia.javaperf.trace.TraceLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Calendar;

/**
 *	Connection adapter that writes archive agent output to a log file
 *	(or to stderr if the file cannot be opened).
 */
public class ArchiveAgentFileAdapter extends ConnectionAdapter {

	/**
	 *	Returns the connection factory for archive agent file connections.
	 *	@return Connection factory for archive agent file connections.
	 */
	public static ConnectionAdapterFactory getConnectionAdapterFactory() {
		return connectionAdapterFactory;
	}

	/**
	 *	Constructs a new Connection object.
	 *	@param	connection	The parent connection.
	 */
	private ArchiveAgentFileAdapter(Connection connection) {
		super(connection);
	}

	/**
	 * The log file name is built from the current local time, for example j2c_2024.03.07_09.05.02;
	 * MONTH is zero based, hence the +1.
	 */
	protected boolean initialize() throws IOException {
		Calendar cal = Calendar.getInstance();
		// The "00" pattern pads fields below 10 to two digits; the four digit year passes through
		// unchanged.
		DecimalFormat format = new DecimalFormat("00");
		StringBuffer fileName = new StringBuffer("j2c_");

		fileName.append(format.format(cal.get(Calendar.YEAR)));
		fileName.append(".").append(format.format(cal.get(Calendar.MONTH)+1));
		fileName.append(".").append(format.format(cal.get(Calendar.DAY_OF_MONTH)));
		fileName.append("_");
		fileName.append(format.format(cal.get(Calendar.HOUR_OF_DAY)));
		fileName.append(".").append(format.format(cal.get(Calendar.MINUTE)));
		fileName.append(".").append(format.format(cal.get(Calendar.SECOND)));

		// Files opened in the same second share a name, and the later one overwrites the earlier.
		try {
			File outputFile = new File( new File(getCollector().getJ2EEHomeDir(), "logs"), fileName.toString() );
			outputStream = new FileOutputStream ( outputFile );
			trace.log(TraceLevel.SYSTEM, new StringBuffer().append( "J2EE Collector logging events to: " )
				.append(outputFile.getAbsolutePath()).toString());
		}
		catch ( Exception e ) {
			trace.log( TraceLevel.ERROR, "Unable to open output file... using stderr");
			outputStream = System.err;
		}
		return true;
	}

	public ConnectionType getConnectionType() {
		// This always reports AAA, whatever type the parent connection has.
		return ConnectionType.AAA;
	}

	public void run() {
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public InputStream getInputStream() {
		// This adapter only writes; it never provides an input stream.
		return null;
	}

	/**
	 *	Returns a String representation of the ArchiveAgentFileAdapter object.
	 *	@return A String representation of the ArchiveAgentFileAdapter object.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("ArchiveAgentFileAdapter[");
		buffer.append(	"ConnectionAdapter: ");
		buffer.append(super.toString());
		buffer.append(";");
		return buffer.append("]").toString();
	}

	private static class ConnectionAdapterFactoryImpl implements ConnectionAdapterFactory {
		public ConnectionAdapter createConnectionAdapter(Connection connection) throws IOException {
			return new ArchiveAgentFileAdapter(connection);
		}
	}

	private OutputStream outputStream;
	private static final ConnectionAdapterFactory connectionAdapterFactory = new ConnectionAdapterFactoryImpl();
	private static final Trace trace = Trace.getInstance(ArchiveAgentFileAdapter.class);

}
