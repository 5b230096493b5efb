package com.sydalia.api.dataloader.outputmanager;

/**
 * An output handler manager whose handlers write files.
 */
public interface FileHandlerManagerInterface extends OutputHandlerManagerInterface
{
}
