/*
 * Gives each drawable a fixed int ID that other code reads by name. The class holds only static
 * final ints, with no methods and no state that changes. A field given a literal here is a
 * constant variable under Java rules. A compiler copies its value into every class that reads it,
 * and such a read never runs this class's initializer. The blank finals get their values from the
 * static block, which the JVM runs once, on the first read of any of them, before that read
 * returns. Changing a literal therefore means recompiling every reader, while a block-set value is
 * fetched at run time.
 */
package com.talvovia.calculator;

/**
 * Holds one int ID per drawable, named after the drawable. The values are unique and rise by
 * exactly one per name in declaration order: ab_background is 2130837504 and up_arrow is
 * 2130837753. Fields left blank here are filled in the static block, and those values
 * fill the holes in that sequence. Adding or renaming an entry means keeping every value unique,
 * because two names sharing an ID would resolve to the same image.
 */
public final class DrawableIds {
    /**
     * Base of the run: each later ID is this value plus the name's zero-based position, so
     * abc_key_selector, fourth in order, is 2130837504 + 3 = 2130837507.
     */
    public static final int ab_background = 2130837504;
    public static final int abc_key_background = 2130837505;
    public static final int abc_key_pressed = 2130837506;
    public static final int abc_key_selector = 2130837507;
    /**
     * The abs__ names form one unbroken stretch of literals from 2130837508 to 2130837619, which
     * is 112 IDs with no block-set entry among them.
     */
    public static final int abs__ab_bottom_solid_dark_holo = 2130837508;
    public static final int abs__ab_bottom_solid_inverse_holo = 2130837509;
    public static final int abs__ab_bottom_solid_light_holo = 2130837510;
    public static final int abs__ab_bottom_transparent_dark_holo = 2130837511;
    public static final int abs__ab_bottom_transparent_light_holo = 2130837512;
    public static final int abs__ab_share_pack_holo_dark = 2130837513;
    public static final int abs__ab_share_pack_holo_light = 2130837514;
    public static final int abs__ab_solid_dark_holo = 2130837515;
    public static final int abs__ab_solid_light_holo = 2130837516;
    public static final int abs__ab_solid_shadow_holo = 2130837517;
    public static final int abs__ab_stacked_solid_dark_holo = 2130837518;
    public static final int abs__ab_stacked_solid_light_holo = 2130837519;
    public static final int abs__ab_stacked_transparent_dark_holo = 2130837520;
    public static final int abs__ab_stacked_transparent_light_holo = 2130837521;
    public static final int abs__ab_transparent_dark_holo = 2130837522;
    public static final int abs__ab_transparent_light_holo = 2130837523;
    public static final int abs__activated_background_holo_dark = 2130837524;
    public static final int abs__activated_background_holo_light = 2130837525;
    public static final int abs__btn_cab_done_default_holo_dark = 2130837526;
    public static final int abs__btn_cab_done_default_holo_light = 2130837527;
    public static final int abs__btn_cab_done_focused_holo_dark = 2130837528;
    public static final int abs__btn_cab_done_focused_holo_light = 2130837529;
    public static final int abs__btn_cab_done_holo_dark = 2130837530;
    public static final int abs__btn_cab_done_holo_light = 2130837531;
    public static final int abs__btn_cab_done_pressed_holo_dark = 2130837532;
    public static final int abs__btn_cab_done_pressed_holo_light = 2130837533;
    public static final int abs__cab_background_bottom_holo_dark = 2130837534;
    public static final int abs__cab_background_bottom_holo_light = 2130837535;
    public static final int abs__cab_background_top_holo_dark = 2130837536;
    public static final int abs__cab_background_top_holo_light = 2130837537;
    public static final int abs__ic_ab_back_holo_dark = 2130837538;
    public static final int abs__ic_ab_back_holo_light = 2130837539;
    public static final int abs__ic_cab_done_holo_dark = 2130837540;
    public static final int abs__ic_cab_done_holo_light = 2130837541;
    public static final int abs__ic_clear = 2130837542;
    public static final int abs__ic_clear_disabled = 2130837543;
    public static final int abs__ic_clear_holo_light = 2130837544;
    public static final int abs__ic_clear_normal = 2130837545;
    public static final int abs__ic_clear_search_api_disabled_holo_light = 2130837546;
    public static final int abs__ic_clear_search_api_holo_light = 2130837547;
    public static final int abs__ic_commit_search_api_holo_dark = 2130837548;
    public static final int abs__ic_commit_search_api_holo_light = 2130837549;
    public static final int abs__ic_go = 2130837550;
    public static final int abs__ic_go_search_api_holo_light = 2130837551;
    public static final int abs__ic_menu_moreoverflow_holo_dark = 2130837552;
    public static final int abs__ic_menu_moreoverflow_holo_light = 2130837553;
    public static final int abs__ic_menu_moreoverflow_normal_holo_dark = 2130837554;
    public static final int abs__ic_menu_moreoverflow_normal_holo_light = 2130837555;
    public static final int abs__ic_menu_share_holo_dark = 2130837556;
    public static final int abs__ic_menu_share_holo_light = 2130837557;
    public static final int abs__ic_search = 2130837558;
    public static final int abs__ic_search_api_holo_light = 2130837559;
    public static final int abs__ic_voice_search = 2130837560;
    public static final int abs__ic_voice_search_api_holo_light = 2130837561;
    public static final int abs__item_background_holo_dark = 2130837562;
    public static final int abs__item_background_holo_light = 2130837563;
    public static final int abs__list_activated_holo = 2130837564;
    public static final int abs__list_divider_holo_dark = 2130837565;
    public static final int abs__list_divider_holo_light = 2130837566;
    public static final int abs__list_focused_holo = 2130837567;
    public static final int abs__list_longpressed_holo = 2130837568;
    public static final int abs__list_pressed_holo_dark = 2130837569;
    public static final int abs__list_pressed_holo_light = 2130837570;
    public static final int abs__list_selector_background_transition_holo_dark = 2130837571;
    public static final int abs__list_selector_background_transition_holo_light = 2130837572;
    public static final int abs__list_selector_disabled_holo_dark = 2130837573;
    public static final int abs__list_selector_disabled_holo_light = 2130837574;
    public static final int abs__list_selector_holo_dark = 2130837575;
    public static final int abs__list_selector_holo_light = 2130837576;
    public static final int abs__menu_dropdown_panel_holo_dark = 2130837577;
    public static final int abs__menu_dropdown_panel_holo_light = 2130837578;
    public static final int abs__progress_bg_holo_dark = 2130837579;
    public static final int abs__progress_bg_holo_light = 2130837580;
    public static final int abs__progress_horizontal_holo_dark = 2130837581;
    public static final int abs__progress_horizontal_holo_light = 2130837582;
    public static final int abs__progress_medium_holo = 2130837583;
    public static final int abs__progress_primary_holo_dark = 2130837584;
    public static final int abs__progress_primary_holo_light = 2130837585;
    public static final int abs__progress_secondary_holo_dark = 2130837586;
    public static final int abs__progress_secondary_holo_light = 2130837587;
    public static final int abs__search_dropdown_dark = 2130837588;
    public static final int abs__search_dropdown_light = 2130837589;
    public static final int abs__spinner_48_inner_holo = 2130837590;
    public static final int abs__spinner_48_outer_holo = 2130837591;
    public static final int abs__spinner_ab_default_holo_dark = 2130837592;
    public static final int abs__spinner_ab_default_holo_light = 2130837593;
    public static final int abs__spinner_ab_disabled_holo_dark = 2130837594;
    public static final int abs__spinner_ab_disabled_holo_light = 2130837595;
    public static final int abs__spinner_ab_focused_holo_dark = 2130837596;
    public static final int abs__spinner_ab_focused_holo_light = 2130837597;
    public static final int abs__spinner_ab_holo_dark = 2130837598;
    public static final int abs__spinner_ab_holo_light = 2130837599;
    public static final int abs__spinner_ab_pressed_holo_dark = 2130837600;
    public static final int abs__spinner_ab_pressed_holo_light = 2130837601;
    public static final int abs__tab_indicator_ab_holo = 2130837602;
    public static final int abs__tab_selected_focused_holo = 2130837603;
    public static final int abs__tab_selected_holo = 2130837604;
    public static final int abs__tab_selected_pressed_holo = 2130837605;
    public static final int abs__tab_unselected_pressed_holo = 2130837606;
    public static final int abs__textfield_search_default_holo_dark = 2130837607;
    public static final int abs__textfield_search_default_holo_light = 2130837608;
    public static final int abs__textfield_search_right_default_holo_dark = 2130837609;
    public static final int abs__textfield_search_right_default_holo_light = 2130837610;
    public static final int abs__textfield_search_right_selected_holo_dark = 2130837611;
    public static final int abs__textfield_search_right_selected_holo_light = 2130837612;
    public static final int abs__textfield_search_selected_holo_dark = 2130837613;
    public static final int abs__textfield_search_selected_holo_light = 2130837614;
    public static final int abs__textfield_searchview_holo_dark = 2130837615;
    public static final int abs__textfield_searchview_holo_light = 2130837616;
    public static final int abs__textfield_searchview_right_holo_dark = 2130837617;
    public static final int abs__textfield_searchview_right_holo_light = 2130837618;
    public static final int abs__toast_frame = 2130837619;
    /**
     * Frame used by cursor; its partner transparent_cursor_dot is 131 IDs later at 2130837751,
     * because the order follows the names, not the pairing.
     */
    public static final int black_cursor_dot = 2130837620;
    public static final int button_background = 2130837621;
    public static final int button_disabled = 2130837622;
    public static final int button_press = 2130837623;
    /**
     * Blank final: Java requires exactly one assignment, which the static block makes with
     * 2130837624, filling the gap between button_press (2130837623) and calculator_icon
     * (2130837625). Because it is not a constant variable it can't be used as a switch case label
     * or an annotation value, unlike its literal neighbours.
     */
    public static final int button_selector;
    public static final int calculator_icon = 2130837625;
    public static final int cancel_icon = 2130837626;
    public static final int copy_icon = 2130837627;
    public static final int cut_icon = 2130837628;
    public static final int exit_full_screen_popup_bg = 2130837629;
    public static final int expand_icon = 2130837630;
    public static final int file_bg = 2130837631;
    /**
     * file_bg_pressed and file_bg_selector are both set in the static block, to 2130837632 and
     * 2130837633, right after file_bg (2130837631).
     */
    public static final int file_bg_pressed;
    public static final int file_bg_selector;
    public static final int first_item = 2130837634;
    public static final int first_page = 2130837635;
    public static final int folder_icon = 2130837636;
    public static final int graph_eq_icon = 2130837637;
    public static final int graph_icon = 2130837638;
    /**
     * The blinking cursor, an animation of black_cursor_dot and transparent_cursor_dot. It takes
     * 2130837639, between graph_icon (2130837638) and icon_bg (2130837640), which keeps the run
     * unbroken.
     */
    public static final int cursor = 2130837639;
    /**
     * icon_bg, icon_bg_pressed and icon_bg_selector are all literals from 2130837640 to
     * 2130837642, whereas the matching file_bg pressed and selector pair is block-set.
     */
    public static final int icon_bg = 2130837640;
    public static final int icon_bg_pressed = 2130837641;
    public static final int icon_bg_selector = 2130837642;
    /**
     * Copy, cut, delete, paste, redo, return and undo each have nine entries in three groups of
     * three: dark, disabled and light. In each group the plain and _large names are set in the
     * static block and the _xhdpi name is a literal, so key_copy_dark, key_copy_dark_large and
     * key_copy_dark_xhdpi take 2130837643, 2130837644 and 2130837645.
     */
    public static final int key_copy_dark;
    public static final int key_copy_dark_large;
    public static final int key_copy_dark_xhdpi = 2130837645;
    public static final int key_copy_disabled;
    public static final int key_copy_disabled_large;
    public static final int key_copy_disabled_xhdpi = 2130837648;
    public static final int key_copy_light;
    public static final int key_copy_light_large;
    public static final int key_copy_light_xhdpi = 2130837651;
    /**
     * Single entry at 2130837652 between the copy and cut groups, with no dark, light or size
     * variants, so the cut group begins one ID later at 2130837653.
     */
    public static final int key_cur_disabled = 2130837652;
    public static final int key_cut_dark;
    public static final int key_cut_dark_large;
    public static final int key_cut_dark_xhdpi = 2130837655;
    public static final int key_cut_disabled;
    public static final int key_cut_disabled_large;
    public static final int key_cut_disabled_xhdpi = 2130837658;
    public static final int key_cut_light;
    public static final int key_cut_light_large;
    public static final int key_cut_light_xhdpi = 2130837661;
    public static final int key_delete_dark;
    public static final int key_delete_dark_large;
    public static final int key_delete_dark_xhdpi = 2130837664;
    public static final int key_delete_disabled;
    public static final int key_delete_disabled_large;
    public static final int key_delete_disabled_xhdpi = 2130837667;
    public static final int key_delete_light;
    public static final int key_delete_light_large;
    public static final int key_delete_light_xhdpi = 2130837670;
    /**
     * Set to 2130837671 in the static block; it sits alone between the delete group, which ends at
     * 2130837670, and the paste group, which starts at 2130837672.
     */
    public static final int key_help_triangle;
    public static final int key_paste_dark;
    public static final int key_paste_dark_large;
    public static final int key_paste_dark_xhdpi = 2130837674;
    public static final int key_paste_disabled;
    public static final int key_paste_disabled_large;
    public static final int key_paste_disabled_xhdpi = 2130837677;
    public static final int key_paste_light;
    public static final int key_paste_light_large;
    public static final int key_paste_light_xhdpi = 2130837680;
    public static final int key_redo_dark;
    public static final int key_redo_dark_large;
    public static final int key_redo_dark_xhdpi = 2130837683;
    public static final int key_redo_disabled;
    public static final int key_redo_disabled_large;
    public static final int key_redo_disabled_xhdpi = 2130837686;
    public static final int key_redo_light;
    public static final int key_redo_light_large;
    public static final int key_redo_light_xhdpi = 2130837689;
    public static final int key_return_dark;
    public static final int key_return_dark_large;
    public static final int key_return_dark_xhdpi = 2130837692;
    public static final int key_return_disabled;
    public static final int key_return_disabled_large;
    public static final int key_return_disabled_xhdpi = 2130837695;
    public static final int key_return_light;
    public static final int key_return_light_large;
    public static final int key_return_light_xhdpi = 2130837698;
    public static final int key_undo_dark;
    public static final int key_undo_dark_large;
    public static final int key_undo_dark_xhdpi = 2130837701;
    public static final int key_undo_disabled;
    public static final int key_undo_disabled_large;
    public static final int key_undo_disabled_xhdpi = 2130837704;
    public static final int key_undo_light;
    public static final int key_undo_light_large;
    public static final int key_undo_light_xhdpi = 2130837707;
    /**
     * Set to 2130837708 in the static block, one past key_undo_light_xhdpi (2130837707), the last
     * of the nine-entry key groups.
     */
    public static final int keybg;
    public static final int keyboard_icon = 2130837709;
    public static final int keypad_size_adjust = 2130837710;
    public static final int keypad_size_adjust_side = 2130837711;
    public static final int last_item = 2130837712;
    public static final int last_page = 2130837713;
    /**
     * left_arrow and left_arrow_large get 2130837714 and 2130837715 in the static block; there is
     * no _xhdpi entry here, so the pair takes two IDs rather than three.
     */
    public static final int left_arrow;
    public static final int left_arrow_large;
    /**
     * The seven mkr_ names are all blank finals, set in declaration order from 2130837716 for
     * mkr_black to 2130837722 for mkr_yellow. Inserting another one here would mean moving every
     * later ID up by one to keep the run unbroken.
     */
    public static final int mkr_black;
    public static final int mkr_blue;
    public static final int mkr_green;
    public static final int mkr_orange;
    public static final int mkr_purple;
    public static final int mkr_red;
    public static final int mkr_yellow;
    public static final int new_folder_icon = 2130837723;
    /**
     * Set in the static block to 2130837724, between new_folder_icon (2130837723) and next_item
     * (2130837725).
     */
    public static final int new_icon;
    public static final int next_item = 2130837725;
    public static final int paste_icon = 2130837726;
    public static final int pressed_blue_bg = 2130837727;
    /**
     * Gets 2130837728 from the static block, directly after pressed_blue_bg (2130837727).
     */
    public static final int pressed_blue_bg_selector;
    public static final int previous_item = 2130837729;
    public static final int right_arrow;
    public static final int right_arrow_large;
    /**
     * The four sel_ names take 2130837732 to 2130837735 from the static block, with each _dark
     * name directly after its plain one.
     */
    public static final int sel_left;
    public static final int sel_left_dark;
    public static final int sel_right;
    public static final int sel_right_dark;
    public static final int select_all_icon = 2130837736;
    public static final int settings_icon = 2130837737;
    /**
     * Set in the static block to 2130837738, one above settings_icon (2130837737).
     */
    public static final int shrink_icon;
    /**
     * The three sym_keyboard_ names take 2130837739 to 2130837741, so the tab_ literals that
     * follow begin at 2130837742.
     */
    public static final int sym_keyboard_delete;
    public static final int sym_keyboard_shift;
    public static final int sym_keyboard_shift_locked;
    /**
     * Seven tab_*_mytheme literals run from 2130837742 to 2130837748, ahead of table_icon at
     * 2130837749.
     */
    public static final int tab_indicator_ab_mytheme = 2130837742;
    public static final int tab_selected_focused_mytheme = 2130837743;
    public static final int tab_selected_mytheme = 2130837744;
    public static final int tab_selected_pressed_mytheme = 2130837745;
    public static final int tab_unselected_focused_mytheme = 2130837746;
    public static final int tab_unselected_mytheme = 2130837747;
    public static final int tab_unselected_pressed_mytheme = 2130837748;
    public static final int table_icon = 2130837749;
    public static final int toolbar_bg = 2130837750;
    /**
     * Second cursor frame, at 2130837751. Both it and black_cursor_dot are literals, so reading
     * either is resolved at compile time and does not initialize this class.
     */
    public static final int transparent_cursor_dot = 2130837751;
    /**
     * The last block-set field, 2130837752, which lies between transparent_cursor_dot and
     * up_arrow.
     */
    public static final int trash_icon;
    /**
     * Top of the run: 2130837753 − 2130837504 = 249, so the class names 250 drawables, and an
     * entry added after this one would take 2130837754.
     */
    public static final int up_arrow = 2130837753;

    static {
        // The assignments follow declaration order. Java allows any order here, provided each
        // blank final is set exactly once by the end of the block; a missing or second assignment
        // is a compile error. Each value is the one that the name's position in the run requires.
        button_selector = 2130837624;
        file_bg_pressed = 2130837632;
        file_bg_selector = 2130837633;
        // The six key_copy entries set here skip 2130837645, 2130837648 and 2130837651, which the
        // _xhdpi fields hold as literals.
        key_copy_dark = 2130837643;
        key_copy_dark_large = 2130837644;
        key_copy_disabled = 2130837646;
        key_copy_disabled_large = 2130837647;
        key_copy_light = 2130837649;
        key_copy_light_large = 2130837650;
        key_cut_dark = 2130837653;
        key_cut_dark_large = 2130837654;
        key_cut_disabled = 2130837656;
        key_cut_disabled_large = 2130837657;
        key_cut_light = 2130837659;
        key_cut_light_large = 2130837660;
        key_delete_dark = 2130837662;
        key_delete_dark_large = 2130837663;
        key_delete_disabled = 2130837665;
        key_delete_disabled_large = 2130837666;
        key_delete_light = 2130837668;
        key_delete_light_large = 2130837669;
        // The only block-set key entry outside the nine-entry groups.
        key_help_triangle = 2130837671;
        key_paste_dark = 2130837672;
        key_paste_dark_large = 2130837673;
        key_paste_disabled = 2130837675;
        key_paste_disabled_large = 2130837676;
        key_paste_light = 2130837678;
        key_paste_light_large = 2130837679;
        key_redo_dark = 2130837681;
        key_redo_dark_large = 2130837682;
        key_redo_disabled = 2130837684;
        key_redo_disabled_large = 2130837685;
        key_redo_light = 2130837687;
        key_redo_light_large = 2130837688;
        key_return_dark = 2130837690;
        key_return_dark_large = 2130837691;
        key_return_disabled = 2130837693;
        key_return_disabled_large = 2130837694;
        key_return_light = 2130837696;
        key_return_light_large = 2130837697;
        // The last key group set here; key_undo_light_large at 2130837706 leaves 2130837707 to the
        // literal key_undo_light_xhdpi.
        key_undo_dark = 2130837699;
        key_undo_dark_large = 2130837700;
        key_undo_disabled = 2130837702;
        key_undo_disabled_large = 2130837703;
        key_undo_light = 2130837705;
        key_undo_light_large = 2130837706;
        // Follows the key groups and precedes keyboard_icon (2130837709), a literal.
        keybg = 2130837708;
        left_arrow = 2130837714;
        left_arrow_large = 2130837715;
        // mkr_black through mkr_yellow are assigned consecutively, each one above the last, ending
        // just below the literal new_folder_icon.
        mkr_black = 2130837716;
        mkr_blue = 2130837717;
        mkr_green = 2130837718;
        mkr_orange = 2130837719;
        mkr_purple = 2130837720;
        mkr_red = 2130837721;
        mkr_yellow = 2130837722;
        // Sits between two literal neighbours, so this value must be exactly 2130837724 for the
        // run to stay unbroken.
        new_icon = 2130837724;
        pressed_blue_bg_selector = 2130837728;
        right_arrow = 2130837730;
        right_arrow_large = 2130837731;
        sel_left = 2130837732;
        sel_left_dark = 2130837733;
        sel_right = 2130837734;
        sel_right_dark = 2130837735;
        // shrink_icon and the three sym_keyboard_ fields take four consecutive IDs, 2130837738 to
        // 2130837741.
        shrink_icon = 2130837738;
        sym_keyboard_delete = 2130837739;
        sym_keyboard_shift = 2130837740;
        sym_keyboard_shift_locked = 2130837741;
        // Set last. Once the block finishes, every blank final holds its ID. Under JVM
        // class-initialization rules, another thread that reads one of them while initialization
        // is under way waits until the block completes.
        trash_icon = 2130837752;
    }
}
