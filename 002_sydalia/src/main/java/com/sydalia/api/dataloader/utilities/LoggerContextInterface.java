package com.sydalia.api.dataloader.utilities;

import com.sydalia.api.sharedutil.utilities.Logger;

public interface LoggerContextInterface
{
	/**
	 * The context is read once, when the interface is first loaded, so a later Logger context
	 * change does not affect these names.
	 */
	String DATALOADER_CONTEXT =(Logger.getContext()!=null? Logger.getContext():"com.sydalia.api.dataloader");
	/**
	 * Each name extends the base context, keeping these loggers under it.
	 */
	String DL_STATISTICS = DATALOADER_CONTEXT + ".statistics";
	String DL_INPUT_MANAGER = DATALOADER_CONTEXT + ".inputmanagement";
	String DL_REPOSITORY = DATALOADER_CONTEXT + ".datarepository";

}
