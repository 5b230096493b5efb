/*
 * Contract for one command: it receives the arguments that follow the command name.
 */
package com.sydalia.javaperf.j2c.infra.utils;

public interface InfraUtilsCommand {
    void execute(String[] commandArgs) throws Exception;
}
