/*
 * Declares one lookup, getOutputHandler, on a manager that also takes configuration, maintenance
 * calls and persistence through the interfaces it extends.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.topic.MaintenanceTopicInterface;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.Persistentable;

/**
 * Gives each record the output handler of its key.
 */
public interface OutputHandlerManagerInterface extends Configurable, MaintenanceTopicInterface, Persistentable
{
	OutputHandler getOutputHandler(Record rec);
}
