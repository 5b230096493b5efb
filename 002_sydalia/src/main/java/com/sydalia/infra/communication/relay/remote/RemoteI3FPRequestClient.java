/*
 * Parks incoming answer sockets in a shared static table, keyed by an id that the peer sends first
 * and ends with a blank line (CRLFCRLF). The constructor reads that id, creates the table if
 * needed, stores the socket and notifies any waiting thread while bumping a counter of
 * notifications. A consumer calls waitForAnswer to block until an arrival or a timeout, then
 * get(id) to take the socket out, so each stored socket is handed out at most once.
 */
package com.sydalia.infra.communication.relay.remote;

import com.sydalia.infra.communication.relay.RelayLogger;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Hashtable;

public class RemoteI3FPRequestClient
	{

	private Socket client;
	private String id = "";
	/**
	 * Shared by all instances and static callers; stays null until the first socket arrives.
	 */
	private static Hashtable<String, Socket> i3fpAnswersConnections = null;
	/**
	 * Counts notifications no waiter has consumed yet, so a thread that calls waitForAnswer after
	 * the notifyAll still returns without blocking.
	 */
	private static int notifiedAnswers = 0;
	
	public RemoteI3FPRequestClient(Socket theClient)	
		{
		try
			{
			client = theClient;
			// The id must be read before the put because it is the table key.
			getAnswerId();
			initAnswers();
			i3fpAnswersConnections.put(id, client);
			synchronized(i3fpAnswersConnections)
				{
				RelayLogger.fine("notify answers");
				i3fpAnswersConnections.notifyAll();
				notifiedAnswers++;
				}
			}
		catch(PssInternalException e)
			{
			// On a read failure the socket is closed and never stored, so get cannot return it.
			RelayLogger.warning(1000056, null,e);
			try
			{
			client.close();
			}
			catch(IOException eio){}			
			}
		}

	private void initAnswers()
		{
		if (i3fpAnswersConnections==null)
			makeAnswers();
		}

	private synchronized void makeAnswers()
		{
		if (i3fpAnswersConnections==null) //double check locking
			i3fpAnswersConnections = new Hashtable<String,Socket>();
			
		}

	private void getAnswerId() throws PssInternalException 
		{
		InputStream in;
		int read;
		try
			{
			in = client.getInputStream();
			}
		catch(IOException e)
			{
			throw new InfraException(e,"cannot get i3fp answer");
			}
		// Reads one byte at a time and casts each to a char, so multibyte text is not decoded. For
		// example, "abc\r\n\r\n" gives the id "abc".
		while(!id.endsWith("\r\n\r\n"))
			{
			try
				{
				read = in.read();
				}
			catch(IOException e)
				{
				throw new InfraException(e,"cannot get answer id");
				}
			// The stream ending before the terminator is an error, not an empty id.
			if (read == -1)
				throw new InfraException(null,"answer prematualy ended");
			id+=(char)read;
			}
		id = id.substring(0, id.indexOf("\r\n\r\n"));
		}

	public static Socket get(String id)
		{
		if (i3fpAnswersConnections == null)
			return null;
		// Removal makes a second get with the same id return null.
		Socket answer = i3fpAnswersConnections.remove(id);
		return answer;
		}

	public static void waitForAnswer(int timeout) throws PssInternalException 
		{
		int times = 0;
		// Polls once a second and gives up after 30 failed checks, about 30 seconds.
		while (i3fpAnswersConnections==null)
			{
			RelayLogger.fine("answers is still null");
			if (times==30) //don't wait too long
				throw new InfraException(null,"no answer connection from I3FP");
			try
			{
			times++;
			Thread.sleep(1000);
			}
			catch (Exception e)
			{
			}
			}
		try
		{
		synchronized(i3fpAnswersConnections)
			{
			RelayLogger.fine("check wait to notify from answers ?");
			// Consumes an earlier notification if there is one; otherwise waits up to timeout ms,
			// and 0 waits until notified. An interrupt ends the wait silently.
			if (notifiedAnswers==0)
				{
				RelayLogger.fine("wait to notify from answers ?");
				i3fpAnswersConnections.wait(timeout);
				}
			else
				notifiedAnswers--;
			}
		} catch (InterruptedException e) {} 	
		}
	}
