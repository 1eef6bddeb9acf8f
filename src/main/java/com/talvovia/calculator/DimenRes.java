package com.talvovia.calculator;

/**
 * Holds one int ID per dimension, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class DimenRes {
    /**
     * Each value must equal its entry pinned in res/values/public.xml, or a lookup finds the wrong
     * entry or none.
     */
    public static final int file_sel_text_pad = 2131099648;
    public static final int file_sel_text_size = 2131099649;
    public static final int folder_icon_height = 2131099650;
    public static final int graph_grid_text_size = 2131099651;
    public static final int graph_progress_size = 2131099652;
    public static final int standard_text_size = 2131099653;
}
