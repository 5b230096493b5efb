/*
 * Converts one AgentReader Sample into a list of Invocation trees, one root per top-level request.
 * Each contributor is resolved to another request by its bean when its type is "EJBRem" and by its
 * name otherwise. A resolved contributor is expanded recursively, while an unresolved one becomes
 * a leaf. Response counts are scaled along the path by the running product of capped
 * contributor-to-request time ratios. _callPath and recursionLevel are instance state; _callPath
 * is cleared for each sample, while recursionLevel carries over between calls and between
 * branches.
 */
package com.sydalia.javaperf.converter;

import com.sydalia.javaperf.converter.AgentReader.Contributor;
import com.sydalia.javaperf.converter.AgentReader.Request;
import com.sydalia.javaperf.converter.AgentReader.Sample;

import java.util.ArrayList;
import java.util.Iterator;

public class DataConversionFilter
{
	/**
	 * Replaced with a new Database for every sample, so lookups only see requests from the sample
	 * being converted.
	 */
	private Database	_database		=	null;

	/**
	 * Stack of the requests currently being expanded, pushed on entry to convertContributors and
	 * popped on exit; cycleDetected reads it.
	 */
	private ArrayList	_callPath		=	new ArrayList();


	/**
	 * Counts name matches across the whole conversion rather than per depth, and resets to 0 only
	 * when the limit trips.
	 */
	private int 		recursionLevel	=	0;
    private static final int recursionLimit = 2;		

	/**
	 * If conversion throws, the exception is printed and the empty list created here is returned,
	 * so the result is never null.
	 */
	public ArrayList convertSample( Sample sample )
	{
		ArrayList		invocations		= new ArrayList();


		try
		{
			_database = new Database();
			_callPath.clear();

			_database.storeAllRequestsByName(sample);

			invocations = convertTopLevelRequests();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return invocations;
	}

	private ArrayList convertTopLevelRequests()
	{
		ArrayList			invocations		= new ArrayList();
		Request				caller=null;

		Iterator			i				= _database.getTopLevelRequests().iterator();
		while (i.hasNext())
		{
			caller = (Request) i.next();
			Invocation thisInvocation = createInvocation(caller);
			Contributor[] contributors = caller.getContributor();

			// Top-level contributors use a ratio of 1.0 and nest level 1, so their counts are not
			// scaled down at this level.
			for (int ci=0; ci < caller.getContributorCount(); ci++)
			{
				if (contributors[ci].getType().equals("EJBRem"))
				{
					// The same lookup key is used for the check and for the expansion, so a
					// contributor is expanded only when its request exists in this sample.
					if(null != _database.loadRequest(contributors[ci].getBean()))
					{
						thisInvocation.addInvocation(
							convertContributors(caller, contributors[ci], _database.loadRequest(contributors[ci].getBean()), 1.0,1));
					}
					else
					{
						// An unresolved contributor becomes a leaf that keeps its full response
						// count.
						thisInvocation.addInvocation(EndOfLineInvocation(contributors[ci], 1.0));
					}
				}
				else
				{
					if(null != _database.loadRequest(contributors[ci].getName()))
					{
						thisInvocation.addInvocation(
							convertContributors(caller, contributors[ci], _database.loadRequest(contributors[ci].getName()), 1.0,1));
					}
					else
					{
						thisInvocation.addInvocation(EndOfLineInvocation(contributors[ci], 1.0));
					}
				}
			}
			invocations.add(thisInvocation);
		}


		return invocations;
	}

	private Invocation convertContributors(Request caller, Contributor contributor, Request newRequest, double callersRatio, int nestLevel)
	{
		Invocation invocation = createInvocation(newRequest);
		// Pushed before the children are examined so that cycleDetected sees this request as part
		// of the current path.
		_callPath.add(newRequest);
		ArrayList invocations = new ArrayList();
		double nextRatio = 0.0;
		
		nextRatio = calculateNextRatio(contributor, newRequest, callersRatio);
		// update this invocation's metrics based on the contributor
		invocation.setResponseCount((int)(callersRatio * contributor.getResponseCount()));
		double individualTime = contributor.getResponseTotal()/contributor.getResponseCount();
		// The total is rebuilt from the per-call average, e.g. total 70 over 7 calls is 10 each,
		// and with 3 calls the total becomes 30.
		invocation.setResponseTotal(individualTime * invocation.getResponseCount());

			Contributor[] contributors = newRequest.getContributor();
			for (int ci=0; ci < newRequest.getContributorCount(); ci++)
			{
				// recursionDetected runs first and updates the counter on a name match; because &&
				// short-circuits, cycleDetected runs only when no recursion was found.
				if ( !recursionDetected(contributors[ci], caller) && !cycleDetected(contributors[ci], caller, newRequest) )
				{
					// The contributor becomes an intermediate node, and the request it resolves to
					// is attached beneath it, so the tree alternates between request and
					// contributor nodes.
					Invocation thisInvocation = createInvocation(contributors[ci]);
					nextRatio = calculateNextRatio(contributor, newRequest, callersRatio);

					if (contributors[ci].getType().equals("EJBRem"))
					{
						if(null != _database.loadRequest(contributors[ci].getBean()))
						{
							thisInvocation.addInvocation(
								convertContributors(newRequest, contributors[ci], _database.loadRequest(contributors[ci].getBean()), nextRatio,nestLevel+1));
						}
						else
						{
							// An unresolved EJB contributor is added as a leaf at ratio 1.0, so
							// its count is not scaled by nextRatio.
							thisInvocation.addInvocation(EndOfLineInvocation(contributors[ci], 1.0));
						}
					}
					else
					{
						if(null != _database.loadRequest(contributors[ci].getName()))
						{
							thisInvocation.addInvocation(
								convertContributors(newRequest, contributors[ci], _database.loadRequest(contributors[ci].getName()), nextRatio, nestLevel+1));
						}	
						else
						{
							// An unresolved non-EJB contributor keeps its own average time while
							// its count is scaled, e.g. total 40 over 8 calls at nextRatio 0.25
							// gives 2 calls and a total of 10.
							individualTime = thisInvocation.getResponseTotal()/thisInvocation.getResponseCount();
							thisInvocation.setResponseCount((int)(nextRatio * thisInvocation.getResponseCount()));
							thisInvocation.setResponseTotal(individualTime * thisInvocation.getResponseCount());
						}
						
					}
					invocations.add(thisInvocation);
				}
			}
		invocation.setInvocations(invocations);
		// Pops the entry pushed on entry, so _callPath again holds only this request's ancestors
		// when the method returns.
		_callPath.remove(_callPath.size() - 1);
		return invocation;
	}

	private boolean cycleDetected(Contributor contributor, Request caller, Request newRequest)
	{
		// Resolves the contributor with the same bean-or-name rule used for expansion.
		Request target = _database.loadRequest(contributor.getType().equals("EJBRem") ? contributor.getBean() : contributor.getName());
		// True only when the target already appears on the current path and is neither the request
		// being expanded nor its direct caller.
		return target != null && target != newRequest && target != caller && _callPath.contains(target);
	}

	private Invocation EndOfLineInvocation(Contributor contributor, double ratio)
	{
		Invocation invocation = createInvocation(contributor);
		// The ratio is capped at 1; every shown call passes 1.0.
		if (ratio > 1)
		{
			ratio = 1;
		}

		// Resets the type to the contributor's raw type, undoing the "EJBRem" to "EJB" mapping
		// done in createInvocation.
		invocation.setType(contributor.getType());
		double individualTime = contributor.getResponseTotal()/contributor.getResponseCount();
		// The int cast applies to ratio alone, so a ratio of 1.0 keeps the contributor's full
		// response count.
		invocation.setResponseCount((int)ratio * contributor.getResponseCount());
		invocation.setResponseTotal(invocation.getResponseCount() * individualTime);

		return invocation;
	}

	/**
	 * Copies the request's identifying fields and metrics; "EJBRem" is renamed to "EJB", as in the
	 * Contributor overload.
	 */
	private Invocation createInvocation(Request request)
	{
		Invocation invocation = new Invocation();

		invocation.setType(request.getType());
		if (invocation.getType().equals("EJBRem"))
		{
			invocation.setType("EJB");
		}
		invocation.setName(request.getSrname());
		invocation.setURIMethod(request.getUrimethod());
		invocation.setURIPath(request.getUripath());
		invocation.setJNDIName(request.getJndiname());
		invocation.setInternalSR(request.getInternalSr());
		invocation.setCPUCount(request.getCpuCount());
		invocation.setCPUTotal(request.getCpuTotal());
		invocation.setResponseCount(request.getResponseCount());
		invocation.setResponseTotal(request.getResponseTotal());

		invocation.setSqlStatements(request.getSqlStatement());

		return invocation;
	}

	private Invocation createInvocation(Contributor contributor)
	{
		Invocation invocation = new Invocation();

		invocation.setType(contributor.getType());
		if (invocation.getType().equals("EJBRem"))
		{
			invocation.setType("EJB");
		}
		invocation.setName(contributor.getName());
		invocation.setBean(contributor.getBean());
		invocation.setResponseCount(contributor.getResponseCount());
		invocation.setResponseTotal(contributor.getResponseTotal());

		return invocation;
	}

	private double calculateNextRatio(Contributor contributor, Request newRequest, double oldRatio)
	{    
		double nextRatio = 0.0;
    
		// Divides the contributor's time by the request's time and caps it at 1, e.g. 30 over 120
		// gives 0.25, and with oldRatio 0.5 it returns 0.125.
		nextRatio = contributor.getResponseTotal() / newRequest.getResponseTotal();
		if (nextRatio > (double)1)
		{
			nextRatio = (double)1;
		}
		
		// ratio between the contributor and the request (capped at 1),
		// scaled by the caller's ratio
		return nextRatio * oldRatio;
	}

	/**
	 * Checks only whether the contributor's name equals the request's srname; each match below the
	 * limit raises the shared counter.
	 */
	private boolean recursionDetected(Contributor contributor, Request request)
	{
		boolean foundRecursion= false;

		if (  contributor.getName().equals(request.getSrname()) )
		{
			// With the limit at 2, the first three matches raise the counter to 3 and are allowed,
			// the fourth match is blocked and resets the counter, and the cycle starts over.
			if ( recursionLevel > recursionLimit)
			{
				recursionLevel = 0;
				foundRecursion = true;
			}
			else
			{
				recursionLevel ++ ;
			}
		}
		return foundRecursion;
	}
	
}
