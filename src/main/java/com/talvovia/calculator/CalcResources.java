package com.talvovia.calculator;

/**
 * Holds one int ID per integer resource, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class CalcResources {
    /**
     * The IDs run consecutively. Each field must equal the value pinned for its name, or lookups
     * through it reach another resource.
     */
    public static final int delete_column = 2131165184;
    public static final int delete_row = 2131165185;
    public static final int eq_count = 2131165186;
    public static final int graph_grid_decimal_max = 2131165187;
    public static final int insert_column_after = 2131165188;
    public static final int insert_column_before = 2131165189;
    public static final int insert_row_after = 2131165190;
    public static final int insert_row_before = 2131165191;
    public static final int toggle_determinant = 2131165192;
}
