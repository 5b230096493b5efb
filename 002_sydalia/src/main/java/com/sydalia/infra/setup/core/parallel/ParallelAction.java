package com.sydalia.infra.setup.core.parallel;

/**
 * Kind of action carried by a parallel request
 */
public enum ParallelAction
{
	COLLECTION,
	
	SETUP_END,
	
	ACTION_ITEMS,
	
	SESSION_END
	
}
