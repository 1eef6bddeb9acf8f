package com.talvovia.calculator;

/**
 * Holds one int ID per colour, named after it, in the style of DrawableIds. The values are pinned in
 * res/values/public.xml, so the compiled resources keep them.
 */
public final class ColorIds {
    /**
     * Each value must equal its entry pinned in res/values/public.xml. The fields are not in
     * numeric order, so the next free ID cannot be read from the last line.
     */
    public static final int android_blue = 2131034112;
    public static final int key_white = 2131034113;
    public static final int key_light_gray = 2131034117;
    public static final int key_gray = 2131034118;
    public static final int key_dark_gray = 2131034119;
    public static final int key_light_blue = 2131034120;
    public static final int key_blue = 2131034121;
    public static final int key_dark_blue = 2131034122;
    public static final int key_light_green = 2131034123;
    public static final int key_green = 2131034124;
    public static final int key_dark_green = 2131034125;
    public static final int key_light_orange = 2131034126;
    public static final int key_orange = 2131034127;
    public static final int key_red = 2131034128;
    public static final int problem_bg = 2131034114;
    public static final int result_bg = 2131034115;
    public static final int selected_android_blue = 2131034116;
}
