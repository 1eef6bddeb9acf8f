package com.talvovia.calculator;

/**
 * Holds one int ID per menu, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class MenuRes {
    /**
     * Each value must equal the ID pinned for that menu in res/values/public.xml. Changing one
     * here alone makes the name point at a different menu or at none.
     */
    public static final int all_cartesian_reading_menu = 2131492864;
    public static final int fast_cartesian_reading_menu = 2131492865;
    public static final int file_context_menu = 2131492866;
    public static final int file_select_menu = 2131492867;
    public static final int graph_eq_menu = 2131492868;
    public static final int graph_menu = 2131492869;
    public static final int graph_split_screen_menu = 2131492870;
    public static final int keypad_color_scheme_menu = 2131492871;
    public static final int library_manage_menu = 2131492872;
    public static final int modify_keypad_menu = 2131492873;
    public static final int parametric_reading_menu = 2131492874;
    public static final int polar_reading_menu = 2131492875;
    public static final int regression_reading_menu = 2131492876;
    public static final int table_menu = 2131492877;
    public static final int workspace_view = 2131492878;
    public static final int calculator_menu = 2131492879;
}
