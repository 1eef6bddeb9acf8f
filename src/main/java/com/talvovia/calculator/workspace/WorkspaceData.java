package com.talvovia.calculator.workspace;

/**
 * Plain data holder for one workspace problem: its digit grouping size, name, description and item
 * strings.
 */
public class WorkspaceData {

    public int digitGroupingSize;
    public String name;
    public String description;
    public String[] items;
    public WorkspaceData() {
    	// New instances use digit grouping size 3. All other fields start as null.
    	digitGroupingSize = 3;
        name = null;
        description = null;
        items = null;
    }
    
    public WorkspaceData(String name, String description, String[] items, int digitGroupingSize) {
        this.name = name;
        this.description = description;
        this.items = items;
        this.digitGroupingSize = digitGroupingSize;
    }
    
}
