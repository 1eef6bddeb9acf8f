package com.talvovia.calculator;

/**
 * Holds one int ID per bool resource, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class BoolRes {
    /**
     * Each value must equal the one pinned for the bool of the same name in res/values/public.xml.
     */
    public static final int graph_eq_two_line_toolbar = 2130968576;
    public static final int paid = 2130968577;
}
