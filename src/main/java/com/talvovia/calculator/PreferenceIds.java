package com.talvovia.calculator;

/**
 * Holds one int ID per preference XML file, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class PreferenceIds {
    /**
     * Each value must equal the one pinned in res/values/public.xml for that XML file, or the name
     * loads another file or none.
     */
    public static final int calc_preferences = 2131558400;
    public static final int general_preferences = 2131558401;
    public static final int graph_preferences = 2131558402;
    public static final int preference_headers = 2131558403;
    public static final int preference_headers_legacy = 2131558404;
    public static final int table_preferences = 2131558405;
    public static final int var_domain_preferences = 2131558406;
    public static final int workspace_preferences = 2131558407;
}
