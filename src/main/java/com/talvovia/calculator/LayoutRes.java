/*
 * Gives each layout a fixed int constant that code can pass wherever a layout resource id is
 * expected. All fields are static final compile-time constants, so their values are copied into
 * the code that reads them, and that code must be rebuilt after a value changes.
 */
package com.talvovia.calculator;

/**
 * Holds one int ID per layout, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class LayoutRes {
    /**
     * From here the values mostly step up by one in listed order. Each must equal its entry in the
     * pinned resources, or the id names a different layout.
     */
    public static final int file_select = 2130903040;
    public static final int folder_ll = 2130903041;
    public static final int graph = 2130903042;
    public static final int graph_eq_bottom = 2130903043;
    public static final int graph_eq_left = 2130903044;
    public static final int graph_eq_right = 2130903045;
    public static final int keypad_edit_bottom = 2130903046;
    public static final int keypad_edit_left = 2130903047;
    public static final int keypad_edit_right = 2130903048;
    public static final int keypad_manage = 2130903049;
    public static final int library_manage = 2130903050;
    /**
     * Breaks the step-by-one run of its neighbours, so a new value can't be found by adding one to
     * the line above.
     */
    public static final int library_edit = 2130903088;
    public static final int number_format = 2130903051;
    public static final int regression = 2130903052;
    public static final int regression_point = 2130903053;
    public static final int select_key = 2130903054;
    public static final int sherlock_spinner_dropdown_item = 2130903055;
    public static final int sherlock_spinner_item = 2130903056;
    public static final int solution = 2130903057;
    public static final int table = 2130903058;
    public static final int view_workspace = 2130903059;
    public static final int workspace_manage = 2130903060;
    public static final int calculator = 2130903061;
}
