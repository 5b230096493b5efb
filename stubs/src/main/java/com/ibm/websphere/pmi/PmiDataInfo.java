/*
 * Stand-in for the WebSphere application server's PMI API (no registry serves it, and the server is
 * not rebuilt here). Only the members the program calls.
 */
package com.ibm.websphere.pmi;

/** Describes one statistic of a PMI module: its id, name, type code, level and description. */
public class PmiDataInfo {

    private final int id;
    private final String name;
    private final int type;
    private final int level;
    private final String description;
    private final String submoduleName;

    public PmiDataInfo(int id, String name, int type, int level, String description, String submoduleName) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.level = level;
        this.description = description;
        this.submoduleName = submoduleName;
    }

    public int getId() { return id; }

    public String getName() { return name; }

    public int getType() { return type; }

    public int getLevel() { return level; }

    public String getDescription() { return description; }

    public String getSubmoduleName() { return submoduleName; }
}
