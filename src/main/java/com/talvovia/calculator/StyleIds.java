package com.talvovia.calculator;

/**
 * Holds one int ID per style, named after it, in the style of DrawableIds. The value is pinned in
 * res/values/public.xml.
 */
public final class StyleIds {
    /**
     * Must equal the value pinned for this style in public.xml.
     */
    public static final int Theme_Sherlock_Light_DarkActionBar = 2131361878;
}
