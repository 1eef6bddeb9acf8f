package com.talvovia.keypad;

import android.content.res.Configuration;

import com.talvovia.prefs.SettingsActivity;
import com.talvovia.util.IntList;

public class KeypadFlags {
    
       /**
        * Sets/disables keys according to the flags word.
        * 
        * @param keyMap contents to modify
        * @param flags flags to apply
        * @param orientation the screen orientation, landscape selects the 3x10 layout
        */
       static void applyFlags(KeyMap keyMap, int flags, int orientation) {

           //first clear all disabled marks
           clearDisabledBits(keyMap);

           // Bit 2 means allocate the missing pages. The level and exclusion marks are skipped in
           // that case, so after this call no key is disabled.
           if((flags & 2) != 0) {
               allocateKeys(keyMap, orientation);
           } else {
               //mark the keys not belonging to the selected keyboard level as disabled
               if((flags & 0x700) != 0) {
                   // Only bits 8 to 10 are passed in; levelOf maps them to levels 1 to 4.
                   markDisabled(keyMap, (flags & 0x700));
               }
               IntList list = new IntList();
               fillKeyList(flags, list);
               markExcluded(keyMap, list);
           }
       }

       /**
        * Clear all DISABLED flags (the highest bit).
        * 
        * @param keyMap contents
        */
       private static void clearDisabledBits(KeyMap keyMap) {
           // Pages with no key array are skipped. rowCounts and colCounts give the size of each
           // allocated page.
           for (int i = 0; i < 4; i++) {
               if (keyMap.pages[i] != null) {
                   for (int j = 0; j < keyMap.rowCounts[i]; j++) {
                       for (int k = 0; k < keyMap.colCounts[i]; k++) {
                           // Only the sign bit is cleared; the key code in the low bits is kept.
                           keyMap.pages[i][j][k].code &= 0x7fffffff;
                       }
                   }
               }
           }
       }

       /**
        * Allocate the key cells of all pages not yet allocated.
        * 
        * @param keyMap target
        * @param orientation the screen orientation, landscape selects the 3x10 layout, others 5x6
        */
       private static void allocateKeys(KeyMap keyMap, int orientation) {
           // Landscape gives 3 rows by 10 columns; any other orientation gives 5 by 6. Pages that
           // already exist keep their dimensions.
           final int nRows = orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 5;
           final int nCols = orientation == Configuration.ORIENTATION_LANDSCAPE ? 10 : 6;

           for (int i = 0; i < 4; i++) {
               if (keyMap.pages[i] == null) {
                   keyMap.pages[i] = new KeyCell[nRows][];
                   keyMap.rowCounts[i] = nRows;
                   keyMap.colCounts[i] = nCols;
                   for (int j = 0; j < nRows; j++) {
                       keyMap.pages[i][j] = new KeyCell[nCols];
                       for (int k = 0; k < nCols; k++) {
                           keyMap.pages[i][j][k] = new KeyCell();
                       }
                   }
               }
           }
       }
       
       /**
        * Returns the level of the flags masking with 0x700.
        * 
        * @param flags the flags
        * @return 1, 2, 3 or 4, or 0 if no level is set
        */
       static int levelOf(int flags) {
           // Values such as 0x500 that are not one of the four listed yield 0, and markDisabled
           // then does nothing.
           switch(flags & 0x700) {
           case 256: return 1;
           case 512: return 2;
           case 768: return 3;
           case 1024: return 4;
           }
           return 0;
       }
       
       /**
        * Mark as disabled the keys not matching the given level.
        * 
        * @param keyMap target
        * @param tierFlags level flags to compile
        */
       private static void markDisabled(KeyMap keyMap, int tierFlags) {
           int level = levelOf(tierFlags);
           
           if(level == 0) {
               return;
           }
           
           for (int i = 0; i < 4; i++) {
               if (keyMap.pages[i] != null) {
                   for (int j = 0; j < keyMap.rowCounts[i]; j++) {
                       for (int k = 0; k < keyMap.colCounts[i]; k++) {
                           if(!KeyMap.matchesLevel(keyMap.pages[i][j][k].code, level)) {
                               keyMap.pages[i][j][k].code |= 0x80000000;
                           }
                       }
                   }
               }
           }
       }

       /**
        * Disable keys listed in <code>list.</code>
        * 
        * @param keyMap the keymap target
        * @param list the buffer containing keys to disable
        */
       private static void markExcluded(KeyMap keyMap, IntList list) {
           if (!list.isEmpty()) {
               for (int i = 0; i < 4; i++) {
                   if (keyMap.pages[i] != null) {
                       for (int j = 0; j < keyMap.rowCounts[i]; j++) {
                           for (int k = 0; k < keyMap.colCounts[i]; k++) {
                               // The whole flags word is compared with the key code. Keys already
                               // carrying the disabled bit, or other high bits, therefore never
                               // match; this is why clearing comes first in applyFlags.
                               int key = keyMap.pages[i][j][k].code;
                               for (int l = 0; l < list.size(); l++) {
                                   if (key == list.get(l)) {
                                       keyMap.pages[i][j][k].code |= 0x80000000;
                                   }
                               }
                           }
                       }
                   }
               }
           }
       }

       /**
        * Fill a list with keys that have to be excluded when the requested mode is in effect.
        * 
        * @param flags flag word
        * @param list the buffer to fill
        */
       static void fillKeyList(int flags, IntList list) {
           boolean excludePointWithComma = true;
           boolean excludePoint = false;

           // the cases fall through: each mode excludes the keys of the modes below it too
           switch (flags & 0x30) {
           case 0:
               list.add(50);
               list.add(51);
               list.add(52);
               list.add(53);
               list.add(54);
               list.add(55);
           case 16:
               list.add(56);
               list.add(57);
               list.add(69);
           case 32:
               list.add(65);
               list.add(66);
               list.add(67);
               list.add(68);
               list.add(70);
               break;
           default:
               break;
           }

           // Key 46 is excluded unless the mode is 32. It may also be added again further down,
           // and a duplicate entry does no harm.
           if ((flags & 0x30) != 32) {
               list.add(46);
           }

           if ((flags & 8) == 0) {
               list.add(65604);
           }

           if ((flags & 4) == 0) {
               list.add(65603);
           }

           if ((flags & 0x1000) == 0) {
               list.add(65583);
           }

           if ((flags & 0x2000) == 0) {
               list.add(65584);
           }

           boolean excludeComma;

           // Separator setting 0 keeps the comma, setting 1 keeps 59, setting 2 keeps 58, and any
           // other value keeps both 58 and 59. All settings except 0 exclude the comma.
           switch (SettingsActivity.getFuncArgSeparator()) {
           case 0:
               list.add(59);
               excludeComma = false;
               list.add(58);
               break;
           case 1:
               excludeComma = true;
               list.add(58);
               break;
           case 2:
               list.add(59);
           default:
               excludeComma = true;
               break;
           }

           // Digit grouping 2 keeps the comma. Grouping 3 stops a nonzero decimal mark from
           // excluding 46.
           switch (SettingsActivity.getDigitGrouping()) {
           case 2:
               excludeComma = false;
               break;
           case 3:
               excludePointWithComma = false;
               break;
           default:
               break;
           }

           // A nonzero decimal mark always keeps the comma and excludes 46 unless grouping is 3.
           if (SettingsActivity.getDecimalMark() != 0) {
               excludeComma = false;
               excludePoint = excludePointWithComma;
           }

           if (excludePoint) {
               list.add(46);
           }

           if (excludeComma) {
               list.add(44);
           }
       }
}
