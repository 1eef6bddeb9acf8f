package com.talvovia.calculator;

/**
 * Holds one int ID per array, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class ArrayIds {
    /**
     * The values run one after another from this one. A new array takes the next free value, and
     * public.xml must pin the same value, or lookups by these constants reach a different array.
     */
    public static final int edit_key_click = 2131427328;
    public static final int graphMode = 2131427329;
    public static final int graph_save_format = 2131427330;
    public static final int regressionTypes = 2131427331;
    public static final int varDomains = 2131427332;
    public static final int trigUnits = 2131427333;
    public static final int bases = 2131427334;
    public static final int baseValues = 2131427335;
    public static final int bitDepths = 2131427336;
    public static final int stepTypes = 2131427337;
    public static final int traceWidths = 2131427338;
    public static final int graphBgColors = 2131427339;
    public static final int colorSchemes = 2131427340;
    public static final int landscapePositions = 2131427341;
    public static final int tableVariables = 2131427342;
    public static final int indexValues2 = 2131427343;
    public static final int indexValues3 = 2131427344;
    public static final int indexValues4 = 2131427345;
}
