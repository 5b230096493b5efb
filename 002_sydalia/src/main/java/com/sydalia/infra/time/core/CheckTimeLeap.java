/*
 * Watches the wall clock for jumps against a CPU tick counter, and asks the time service to resync
 * this server when it finds one. startThread runs the loop on its own thread; when
 * CommunicationForI3FP.inI3FP is set, the loop exits if the TYPE_MAIN product is installed
 * anywhere in the database. Each round runs psin_infra -get-time. On the first round it also reads
 * the settings and calibrates tick units from two samples taken a second apart. It then compares
 * the time-minus-tick offset with a stored baseline. A large enough change sends a "resync-server"
 * request, and the baseline is then reset to the new sample.
 */
package com.sydalia.infra.time.core;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.infra.time.HandlerTimeSimple;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.communication.CommunicationForI3FP;
import com.sydalia.shared.util.communication.SiteConfigParms;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.registry.QuickRegistry;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.xml.XmlBuilderTraced;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class CheckTimeLeap implements Runnable
{
	private static final String TICK = "tick";
	/**
	 * Static and volatile, so it is shared by every instance. Only a zero tick difference during
	 * calibration increases it.
	 */
	private static volatile int m_failedAmount = 0;
	private long m_leapChangeForResync = 0;
	/**
	 * Default pause between rounds, in milliseconds, until the first init replaces it with the
	 * registry value.
	 */
	private long m_runEvery = 60000;
	private boolean m_initDone = false;
	private double m_millisecondsPerTick;
	private long m_tick;
	/**
	 * Zero means no baseline sample has been taken yet; checkLeap uses it as the first-round
	 * marker.
	 */
	private long m_time = 0;

	public static void startThread()
	{
		CheckTimeLeap check = new CheckTimeLeap();
		Thread thread = new Thread(check,"time-leap");
		thread.start();
	}
	
	public void run()
	{
		try
		{
			doWorkIfRequired();
		}
		catch (Throwable e)
		{
			CommonTimeLogger.logWarning(1001340,"error checking leap",e,null);
		}
	}
	
	private void doWorkIfRequired() throws PssInternalException
	{
		if (CommunicationForI3FP.inI3FP)
		{
			MainThread.setMainThread(false);
			if (RegisteredProductInfrastructure.TYPE_MAIN.isInstalledAnywhereInDb())
			{
				// give up if main exists...
				return;
			}
		}
		
		doWork();
	}
	
	private void doWork() throws PssInternalException
	{
		while (true)
		{
			try
			{
				doWorkOnce();
			}
			catch (Throwable e)
			{
				// Errors are logged and the loop goes on; it ends only when the failure count
				// passes 3, that is after the fourth zero-tick calibration.
				CommonTimeLogger.logConfig(1001342, "error checking leap", e, null);
				if (m_failedAmount > 3)
				{
					break;
				}
			}
			EnhancedTime.sleep(m_runEvery);
		}
	}

	public void doWorkOnce() throws PssInternalException
	{
		initIfRequired();
		checkLeap();
	}
	
	/** initialization phase */
	private void initIfRequired() throws PssInternalException
	{
		// The flag is set only after calibration succeeds, so a failed calibration is retried on
		// the next round.
		if (m_initDone)
		{
			return;
		}

		m_runEvery = QuickRegistry.getValueLong(
			"/registry/products/infrastructure/clock/settings/leap-check-run-every");
		m_leapChangeForResync = QuickRegistry.getValueLong(
			"/registry/products/infrastructure/clock/settings/leap-change-for-resync");

		detectTickUnits();

		m_initDone = true;
	}
	
	private void detectTickUnits() throws PssInternalException
	{
		Element root1 = runGetTime();
		long tickStart = XmlUtility.getChildTextMandatoryAsLong(root1,TICK);
		// sleep
		EnhancedTime.sleep(1000);
		//	second call
		Element root2 = runGetTime();
		long tickEnd = XmlUtility.getChildTextMandatoryAsLong(root2,TICK);

		// The tick difference over the one-second sleep picks the unit: 1000 ticks gives 1 ms per
		// tick, 100 gives 10 ms and 10000 gives 0.1 ms. The exact edges 50, 500 and 5000, negative
		// values and anything from 50000 up fall to the error branch.
		long diff = tickEnd - tickStart;
		String message =
			"first run:\n" + new XmlPrinter(root1) + "\n" +
			"second run:\n" + new XmlPrinter(root2) + "\n" +
			"Diff:" + diff;
		
		if (diff == 0)
		{
			m_failedAmount++;
			throw new InfraException(null,
				"get CPU tick not functioning.\n" + message);
		}
		else if ((diff > 50) && (diff < 500))
		{
			m_millisecondsPerTick = 10;
		}
		else if ((diff > 500) && (diff < 5000))
		{
			m_millisecondsPerTick = 1;
		}
		else if ((diff > 5000) && (diff < 50000))
		{
			m_millisecondsPerTick = 0.1;
		}
		else
		{
			throw new InfraException(null,
				"unable to find tick units\n" + message);
		}
	}
	
	private void checkLeap() throws PssInternalException
	{
		Element root = runGetTime();
		long time = XmlUtility.getChildTextMandatoryAsLong(root,"time");
		long tick = XmlUtility.getChildTextMandatoryAsLong(root,TICK);
		// Converts the raw tick to milliseconds so it can be compared with the time value.
		tick = (long) (tick * m_millisecondsPerTick);

		checkLeap(time,tick);
	}
	
	private Element runGetTime() throws PssInternalException
	{
		LocalOsDetails os = new LocalOsDetails();
		// The path is relative, so it resolves against the process's working directory. The
		// command's output must be XML with time and tick children.
		String commandLine =
			"." + os.getPathSeparator() +
			"infra" + os.getPathSeparator() +
			"bin" + os.getPathSeparator() +
			"psin_infra" + os.getBinaryExtension() +
			" -get-time";
		CommandDynamicBufferStdHandles command =
			new CommandDynamicBufferStdHandles(commandLine);
		command.run();
		String result = command.getAllResult();

		CommonTimeLogger.logFine("result of " + commandLine + " is:\n" + result);
		Element root = XmlBuilderTraced.loadString(result).getRoot();
		return root;
	}

	private void checkLeap(long time, long tick) throws PssInternalException
	{
		// first time ?
		if (m_time == 0)
		{
			m_tick = tick;
			m_time = time;
			return;
		}

		// The offset is time minus tick, in milliseconds. For example, a baseline time of
		// 1,000,000 and tick of 400,000 gives 600,000. A later sample of 1,065,000 and 460,000
		// gives 605,000, so leap is -5000, and any threshold of 5000 or less triggers a resync.
		long prevDiff = m_time - m_tick;
		long currentDiff = time - tick;
		long leap= prevDiff - currentDiff;
		CommonTimeLogger.logFine("prev diff (" + prevDiff + ") curr diff (" + currentDiff + ") leap (" + leap + ")");
		if (Math.abs(leap) < m_leapChangeForResync)
		{
			// no change
			return;
		}
		
		// The resync is sent before the baseline is reset, so the request carries the previous
		// time and tick. If sending throws, the baseline stays and the next round compares against
		// it again.
		requestResync();
		
		// re-init values
		m_tick = tick;
		m_time = time;
	}

	public void requestResync() throws PssInternalException
	{
		CommonTimeLogger.logFine("requesting resync");
		Element data = new Element("root");
		String server = new SiteConfigParms().getLocalName();
		data.addContent(new Element("server").setText(server));
		data.addContent(new Element("time").setText(Long.toString(m_time)));
		data.addContent(new Element(TICK).setText(Long.toString(m_tick)));
		Requestor requestor = new Requestor(HandlerTimeSimple.SERVICE_ID);
		requestor.addRequest("resync-server",data);
		// The main-thread flag is cleared while sending and restored in finally, even when sending
		// fails.
		boolean isMain = MainThread.isMainThread();
		MainThread.setMainThread(false);
		try
		{
			requestor.sendRequests();
		}
		finally
		{
			MainThread.setMainThread(isMain);
		}
	}
}
