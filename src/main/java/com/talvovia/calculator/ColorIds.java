package com.talvovia.calculator;

/**
 * Holds one int ID per colour, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class ColorIds {
    public static final int android_blue = 2131034112;
    public static final int key_white = 2131034113;
    public static final int problem_bg = 2131034114;
    public static final int result_bg = 2131034115;
    public static final int selected_android_blue = 2131034116;
}
