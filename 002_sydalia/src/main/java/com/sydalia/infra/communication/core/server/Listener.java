/*
 * Binds a server socket for one product and runs an accept loop on its own thread, handing each
 * accepted socket to a shared ListenerClients queue. The constructor binds immediately, so a
 * failed bind reaches the caller as a CommunicationException. run() reuses that socket the first
 * time and binds again on any later call. The accept loop polls with a 5 second timeout so it can
 * notice stopListen() and close the socket. While binding keeps failing, netstat lines and process
 * command lines are attached to the log entry.
 */
package com.sydalia.infra.communication.core.server;

import com.sydalia.infra.communication.CommunicationLogger;
import com.sydalia.infra.setup.components.installers.server.SetupFile;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.communication.CommunicationException;
import com.sydalia.shared.util.communication.PortsData;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.logger.Level;
import com.sydalia.shared.util.os.OsProcessByInsight;
import com.sydalia.shared.util.os.OsProcessesByInsight;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.time.EnhancedTime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * listener in the communication. will listen to a dedicated port 
 * and hand incoming connections over to the clients queue
 *
 */
public class Listener extends Thread
{
    private int m_port;
    private String m_product;
    /**
     * Volatile because stopListen() sets it from another thread while the accept loop reads it.
     */
    private volatile boolean m_stopListen = false;
    private ServerSocket m_listener;
    private ListenerClients m_queue;
    private CommunicationLogger m_logger;
    /**
     * True until the first run(). It tells run() that the socket bound by the constructor is still
     * open and needs no rebinding.
     */
    private boolean m_firstTime = true;
    
    public Listener(String product, int port, 
    				boolean daemon, CommunicationLogger logger,
    				ListenerClients queue) throws PssInternalException
    {
        super("CommunicationListener(" + product +")");
        
        m_port = port;
        m_product = product;
        m_logger = logger;
        m_queue = queue;
        
        setDaemon(daemon);
        
        try
        {
            doListen();
        }
        catch(Exception ex)
        {
            //if failed after retries, throw a real error
            throw new CommunicationException("error starting listener", ex);
        }        
    }



    private void doListen() throws Exception
    {
		String bindAddress = new SetupFile().getBindListenerAddress();
    	
        // Gives 20 tries, 3 seconds apart. Each failure decrements the count and sleeps before
        // checking it, so the 20th failure still sleeps and then throws, about 60 seconds in all.
        int sleepSeconds = 3;
        int tryAmount = 20;
        while (true)
        {
            try
            {
            	// An empty or null bind address listens on all interfaces. Otherwise the socket
            	// binds to that address, with backlog 0 leaving the queue length to the default.
            	if (new EnhancedString(bindAddress).isEmptyOrNull())
            	{
	                m_listener = new ServerSocket(m_port);
            	}
            	else
            	{
            		InetAddress address = InetAddress.getByName(bindAddress);
	                m_listener = new ServerSocket(m_port, 0, address);
            	}
            }
            catch (Exception ex)
            {
                tryAmount--;
                EnhancedTime.sleep(sleepSeconds*1000);
                if (tryAmount <= 0)
                {
                    //if failed after retries, throw a real error
                    throw new CommunicationException("error starting server on port " + m_port, ex);
                }
                
                //log error and try agin
                new CommunicationLogger(m_product).getLogger().log(Level.CONFIG, "1000039",
                		"bind failed, retrying", new Object[] {m_product, m_port, sleepSeconds}, new Object[] {getProcessesData(m_port)}, ex);
                
                continue;
            }
            
            // Records the port actually bound rather than m_port, so a requested port of 0
            // registers the one the system chose.
            int myPort = m_listener.getLocalPort();
            PortsData.addProductPort(m_product, myPort);
            
            m_logger.logInfo("1000001", "starting listener", new Object[] {m_product, new Integer(myPort)});
            
            try
            {
                // The timeout makes an idle accept() throw every 5 seconds, giving the loop a
                // chance to check m_stopListen.
                m_listener.setSoTimeout(5000/*ms*/);
            }
            catch (SocketException ex)
            {
                m_logger.logWarning("1000008", "unable to set socket timeout", null, ex);
            }
            
            break;
        }
	}
    
    
    
    /**
     * Never throws: any failure becomes the exception's message and stack text, so the bind-retry
     * log still gets a value.
     */
    public static String getProcessesData(int port)
    {
    	try
    	{
    		return getProcessesDataWrapped(port);
    	}
    	catch (Exception ex)
    	{
    		return PssInternalException.getMessageStackTrace(ex, true);
    	}
    }
    
    
    
    private static String getProcessesDataWrapped(int port) throws PssInternalException
    {
    	StringBuffer result = new StringBuffer();
    	
    	OsProcessesByInsight processes = new OsProcessesByInsight();
    	Map map = processes.getProcesses();
    	for (Iterator iter = map.values().iterator(); iter.hasNext();)
    	{
    		OsProcessByInsight process = (OsProcessByInsight)iter.next();
    		result.append(process.getCommandLine());
    		result.append('\n');
    	}
    	
    	return getNetstat(port) + "\n\n" + result.toString();
    }
    
    
    
    /**
     * Uses a plain substring match, so port 80 also keeps lines that mention 8080 or 180.
     */
    private static String getNetstat(int port) throws PssInternalException
    {
    	Command command = new Command("netstat -na");
    	command.run();
    	
    	String netstat = command.getAllResult();
    	
    	String portString = Integer.toString(port);
    	
    	StringBuffer result = new StringBuffer();
    	
    	LineNumberReader reader = new EnhancedString(netstat).getLineNumberReader();
    	for (;;)
    	{
    		String line;
    		try
    		{
    			line = reader.readLine();
    		}
    		catch (Exception ex)
    		{
    			throw new InfraException(ex, "read failed");
    		}
    		
    		if (line == null)
    			return result.toString();
    		
    		if (line.contains(portString))
    		{
    			result.append(line);
    			result.append('\n');
    		}
    	}
    }
    
    
    
    private void closeClient(Socket client)
    {
    	try
    	{
    		client.close();
    	}
    	catch (Throwable ex)
    	{
    		//после принятия исключения - не имеет смысла их обрабатывать дальше
    	}
    }
    
    
    
    private void acceptInternalWork() throws Throwable
    {
    	Socket client = null;
    	
		try
		{
			// SocketTimeoutException is an InterruptedIOException, so an idle timeout leaves
			// client null and the method returns quietly.
			client = m_listener.accept();
		}
		catch(InterruptedIOException ex)
		{
			//ignore and wait again
		}
		
		if (client != null)
		{
			try
			{
				m_queue.addClient(client);
			}
			catch(Throwable ex)
			{
				// If the queue rejects the socket, it is closed here because nothing else holds
				// it. The error then goes on to doAccept's handler.
				closeClient(client);
				
				throw ex;
			}
		}
    }
    
    
    
    private void doAccept()
    {
        while (!m_stopListen)
        {
            try
            {
            	acceptInternalWork();
            }
            catch (Throwable ex)
            {
            	try
            	{
	                m_logger.logWarning("1000009", "throwable in listener loop, continue to listen.", null, ex);
	                
	                // The pause stops a persistent failure from spinning the loop. Anything thrown
	                // while logging or sleeping is swallowed, so listening continues.
	                EnhancedTime.sleep(1000);
            	}
            	catch (Throwable ex1)
            	{
            		//nothing to do here
            	}
            }
        }
        
        // Reached only after stopListen(). Closing the socket frees the port, which is why any
        // later run() must bind again.
        try
        {
            m_listener.close();
        }
        catch(IOException ex)
        {
            m_logger.logFine("Error stopping listener", ex);
        }
        
        m_logger.logInfo("1000002", "stopping listener", new Object[] {m_product});
    }
    
    
    
    public void run()
    {
        try
        {
        	if (m_firstTime)
        	{
        		//do not redo listen - we already have listenet socket
        		m_firstTime = false;
        	}
        	else
        	{
        		doListen();
        	}
            
            doAccept();
        }
        catch(Throwable ex)
        {
            m_logger.logSevere("1000003", "failure in listener - communication listener is down", null, ex);
        }
    }
    
    
    
    /**
     * Does not interrupt accept(). The loop exits once the current accept returns or its 5 second
     * timeout elapses.
     */
    public void stopListen()
    {
        m_stopListen = true;
        synchronized(this)
        {
            notifyAll();
        }
    }
}
