package com.sydalia.insight.shared.stc;

import com.sydalia.insight.shared.tacInfra.TacBase64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Grades actions, keeps the top root and node actions for a time slice and folds the rest of each
 * root's children into one merged "Additional invocation" record.
 */
public class SmartlinkStsFilteringUtil {
	
	public static final int FILTER_WEIGHT_NONE   = 0;
	public static final int FILTER_WEIGHT_LOW    = 1;
	public static final int FILTER_WEIGHT_MEDIUM = 2;
	public static final int FILTER_WEIGHT_HIGH   = 3;
	
	public static final String FILTERING_IDENTIFIER_VAL_FILTERED  = "Additional invocation";
	public static final long   FILTERING_IDENTIFIER_HASH_FILTERED = 1551784457L;
	public static final double FILTERING_MIN_EXECUTIONS = 1.2D;
	
	public static final byte SLA_RED_CONSTANT    = 0;
	public static final byte SLA_YELLOW_CONSTANT = 1;
	public static final byte SLA_GREEN_CONSTANT  = 2;
	public static final byte SLA_BLUE_CONSTANT   = 3;
	
	private static final double LN_10 = Math.log(10d);
	
	public static double calcFilteringGrade(double executions,
			                                double duration,
			                                double slaSevere,
			                                double slaWarning,
			                                int exVsAvgTimeWeight,
			                                int SLAweight)
	{
		double slaGrade = 1D;
		double avgTimeGrade = 0D;
		double exLog = 0D;
		
		// Counts of one or less become 1.2 so the log terms below stay above zero and the division
		// never hits zero.
		if (executions <= 1){
			executions = FILTERING_MIN_EXECUTIONS;
		}
		
		double avgTime = duration / executions;
		
		// How much weight should we give to the average time
		// 0 - none, 1 - low, 2 - medium, 3 - high
		switch (exVsAvgTimeWeight){
		case FILTER_WEIGHT_LOW:
			// Low weight: the 5 offset flattens the log, so 10 executions gives 6 and 1000 gives
			// 8, and average time dominates.
			exLog = 5D + Math.log(executions) / LN_10;
			break;
		case FILTER_WEIGHT_MEDIUM:
			exLog = 0.5D + Math.log(executions) / LN_10;
			break;
		case FILTER_WEIGHT_HIGH:
			// High weight uses the raw count, so the grade becomes total duration divided by
			// nothing, i.e. duration.
			exLog = executions;
			break;
		// Any other weight, including none, leaves exLog at 0, so the whole grade is 0.
		default:
			break;
		}
		avgTimeGrade = exLog * avgTime;
		
		// How much weight should we add to SLA invocations
		// 0 - none, 1 - low, 2 - medium, 3 - high
		switch (SLAweight){
		case FILTER_WEIGHT_NONE:
			slaGrade = 1;
			break;
		case FILTER_WEIGHT_LOW:
			// With no SLA hits this stays at 1; for example 2 hits over 4 executions gives 1.5.
			slaGrade = ((slaSevere + slaWarning) / executions) + 1;
			break;
		case FILTER_WEIGHT_MEDIUM:
			// Scaled so zero SLA hits still gives 1; 2 hits over 4 executions gives 3.
			slaGrade = (((slaSevere + slaWarning) / executions) + 0.25D) * 4D;
			break;
		case FILTER_WEIGHT_HIGH:
			// Zero SLA hits gives 1; 2 hits over 4 executions gives 5, so SLA hits weigh more
			// here.
			slaGrade = (((slaSevere + slaWarning) / executions) + 0.125D) * 8D;
			break;
		default:
			break;
		}
		
		return avgTimeGrade * slaGrade;
	}
	
	public static HashMap FilterStsTopN(
			SmartLinkTopNNormalizationInterface topNNormalizationManager,
			HashMap actions,
			int exVsAvgTimeWeight,
			int SLAweight,
	        int TopRootActions,
		    int TopNodeActions,
		    long timeSlice,
		    double FilterActivePercent)
	{
		HashMap nodeActivities = new HashMap();
		HashMap TopNFilteredActions = new HashMap();
		
		int addednodes = 0;
		Iterator it = actions.values().iterator();
		
		//Top of the list routines
		
		try {
			Action topAction = new Action();
			// The first Action serves as the comparator, so first() returns the entry it orders
			// first.
			TreeSet rootActionList = new TreeSet(topAction);
			double topNGradeEntryThreshold = 0.0D;
			
			while (it.hasNext())
			{
				topAction = (Action)it.next();
	
				// Negative deltas are added to the completed duration before grading.
				topAction.TopNGrade = calcFilteringGrade(topAction.completeExecutions,
					topAction.completeDuration + topAction.negativeDeltaSum,
					topAction.sla[0],
				    topAction.sla[1],
				    exVsAvgTimeWeight, 
				    SLAweight);
				// Add root actions to the final list
				if (topAction.incomingFullColor.equals("S")==true){
					rootActionList.add(topAction);
					continue;
				}
				
				// Adding to the base to be processed
				if (nodeActivities.containsKey(topAction.incomingFullColor) == true){
					TreeSet NodeActionList = (TreeSet)nodeActivities.get(topAction.incomingFullColor);
					NodeActionList.add(topAction);
				}
				else
				{
					TreeSet NodeActionList = new TreeSet();
					NodeActionList.add(topAction);
					nodeActivities.put(topAction.incomingFullColor, NodeActionList);
				}
				
				++addednodes;
			} // while (it.hasNext())
			
			String fullColor;
			long addedRootActions = 0;
			
			while (rootActionList.isEmpty()==false){
				// Get current highest level action with the highest P&W
				Action currentRoot = (Action)rootActionList.first();
				rootActionList.remove(currentRoot);
				
				// Check if and need to skip or update base list - as root action will be part so its next level can be added to TopN list
				if ((addedRootActions >= TopRootActions) && 
					((currentRoot.activeExecutions <= 0) || ((double)currentRoot.activeExecutions/(currentRoot.activeExecutions + currentRoot.completeExecutions) <= FilterActivePercent)) &&
					(currentRoot.webErrors <= 0)){
					if (nodeActivities.containsKey("S" + currentRoot.currentFullColor) == true)
						nodeActivities.remove("S" + currentRoot.currentFullColor);
					continue;
				}  			
				
				fullColor = currentRoot.incomingFullColor + currentRoot.currentFullColor;
				TopNFilteredActions.put(fullColor, currentRoot);	
				
				// Populate into normalization to find best candidate
				topNNormalizationManager.addRecord(currentRoot, timeSlice);
				
				// The threshold ends as the grade of the last root taken within the quota and is
				// used for orphan nodes below.
				if (addedRootActions < TopRootActions){
					topNGradeEntryThreshold = currentRoot.TopNGrade;
					addedRootActions++;
				}
				
				long addedNodeActions = 0;
				
				if (nodeActivities.containsKey("S" + currentRoot.currentFullColor) == true){
					// Prepare to process second level
					TreeSet currentNodeActionList = (TreeSet)nodeActivities.get("S" + currentRoot.currentFullColor);
					
					Action FilteredNodeAction = null;
					
					while (currentNodeActionList.isEmpty()==false){
						// Get current highest level action with the highest P&W
						Action currentNode = (Action)currentNodeActionList.first();
						currentNodeActionList.remove(currentNode);  
						
						// If not added yet or currently checking selected one
						if ((addedNodeActions >= TopNodeActions) && 
							((currentNode.activeExecutions <= 0) || ((double)currentNode.activeExecutions/(currentNode.activeExecutions + currentNode.completeExecutions) <= FilterActivePercent)) &&
							(currentNode.webErrors <= 0))
						{
							// Checking if is the first record to be filtered and creating is in case it doesn't exist
							if (FilteredNodeAction == null){
								// The first node over quota is renamed in place to the shared
								// filtered identity, and later ones are summed into it, so its own
								// values stay in the total.
								FilteredNodeAction = currentNode;
								// Keeps the text up to and including ':' and from '|' on, swapping
								// the middle for the filtered hash; a color without '|' throws and
								// ends filtering early.
								FilteredNodeAction.currentFullColor = currentNode.currentFullColor.substring(0, currentNode.currentFullColor.indexOf(':') + 1)
					      		                          + TacBase64.TACConvertToBase64(FILTERING_IDENTIFIER_HASH_FILTERED)
					      		                          + currentNode.currentFullColor.substring(currentNode.currentFullColor.indexOf('|'));
								FilteredNodeAction.UrlText = FILTERING_IDENTIFIER_VAL_FILTERED;
			      				FilteredNodeAction.debugInfo = FILTERING_IDENTIFIER_VAL_FILTERED;
			      				FilteredNodeAction.UrlHash = FILTERING_IDENTIFIER_HASH_FILTERED;
			      				FilteredNodeAction.urlId = TacBase64.TACConvertToBase64(FILTERING_IDENTIFIER_HASH_FILTERED);
			      				continue;
			      			}
		      				
							sumFilteredNodeActions(FilteredNodeAction, currentNode);
							continue;
						}
						
						fullColor = currentNode.incomingFullColor + currentNode.currentFullColor;
						TopNFilteredActions.put(fullColor, currentNode);				
						
						// Populate into normalization to find best candidate
						topNNormalizationManager.addRecord(currentNode, timeSlice);
		      			
						// Adding to the final list
						if (addedNodeActions < TopNodeActions)
							addedNodeActions++;
					}
					
					// Check if need to save filtered same level record
					if (FilteredNodeAction != null)
					{
						fullColor = FilteredNodeAction.incomingFullColor + FilteredNodeAction.currentFullColor;
						TopNFilteredActions.put(fullColor, FilteredNodeAction);
						
						// Populate into normalization to find best candidate
						topNNormalizationManager.addRecord(FilteredNodeAction, timeSlice);
					}
					
					// Removed so the orphan pass below sees only nodes whose root was never
					// processed.
					nodeActivities.remove("S" + currentRoot.currentFullColor);
				}
			} // while (rootActionList.isEmpty()==false)
			rootActionList.clear();
			
			Iterator rootIt = nodeActivities.values().iterator();
			while (rootIt.hasNext()){
				// Iterates a copy so removing entries leaves the stored set alone.
				TreeSet currentNodeActionList =  new TreeSet((TreeSet)rootIt.next());
				while (currentNodeActionList.isEmpty()==false){
					// Get current highest level action with the highest P&W
					Action currentNode = (Action)currentNodeActionList.first();
					currentNodeActionList.remove(currentNode);        
				  			
					// If not added yet or currently checking selected one
					if (((currentNode.TopNGrade >= topNGradeEntryThreshold) || (currentNode.activeExecutions > 0) && ((double) currentNode.activeExecutions/(currentNode.activeExecutions + currentNode.completeExecutions) > FilterActivePercent)) || (currentNode.webErrors > 0)){
						fullColor = currentNode.incomingFullColor + currentNode.currentFullColor;
						TopNFilteredActions.put(fullColor, currentNode);					
						
						// Populate into normalization to find best candidate
						topNNormalizationManager.addRecord(currentNode, timeSlice);
					}
				} // while (currentNodeActionList.isEmpty() == false)
			}// while (rootIt.hasNext())
		}
		catch (Exception e){
			// Errors are ignored; whatever was filtered so far is returned
		}
			
		// Runs even after an exception so the normalization manager is always finished.
		topNNormalizationManager.finish();
		
		return TopNFilteredActions;
	}
	
	static void sumFilteredNodeActions(Action TotalAction, Action CurrentAction)
	{
		// The longest duration is the maximum; everything else, including the four SLA counters,
		// is summed.
		TotalAction.activeDuration += CurrentAction.activeDuration;
	    TotalAction.activeExecutions += CurrentAction.activeExecutions;
	    TotalAction.allDuration += CurrentAction.allDuration;
	    TotalAction.completeDuration += CurrentAction.completeDuration;
	    TotalAction.completeExecutions += CurrentAction.completeExecutions;
	    TotalAction.longestDuration = Math.max(TotalAction.longestDuration, CurrentAction.longestDuration);
	    TotalAction.staleDuration += CurrentAction.staleDuration;
	    TotalAction.staleExecutions += CurrentAction.staleExecutions;
	    TotalAction.sla[0] += CurrentAction.sla[0];
	    TotalAction.sla[1] += CurrentAction.sla[1];
	    TotalAction.sla[2] += CurrentAction.sla[2];
	    TotalAction.sla[3] += CurrentAction.sla[3];
	}
}
