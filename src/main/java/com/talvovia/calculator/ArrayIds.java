package com.talvovia.calculator;

/**
 * Holds one int ID per array, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class ArrayIds {
    public static final int edit_key_click = 2131427328;
    public static final int graphMode = 2131427329;
    public static final int graph_save_format = 2131427330;
    public static final int regressionTypes = 2131427331;
    public static final int varDomains = 2131427332;
}
