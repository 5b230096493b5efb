package com.sydalia.infra.setup.core.process;

/**
 * Marks the setup processes that are run again when a server is renamed or a focal is moved: the
 * framework, in-depth focal and tier processes.
 */
public interface SetupProcessRenameMoveInterface {
}
