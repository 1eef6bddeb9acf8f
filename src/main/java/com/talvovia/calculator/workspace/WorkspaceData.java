package com.talvovia.calculator.workspace;

/**
 * Plain data holder for one workspace: its format version, name, description and item strings.
 */
public class WorkspaceData {

    public int version;
    public String name;
    public String description;
    public String[] items;
    public WorkspaceData() {
    	// New instances use format version 3. All other fields start as null.
    	version = 3;
        name = null;
        description = null;
        items = null;
    }
    
    public WorkspaceData(String name, String description, String[] items, int version) {
        this.name = name;
        this.description = description;
        this.items = items;
        this.version = version;
    }
    
}
