package com.talvovia.keypad;

import android.graphics.Bitmap;

/**
 * Holds a rendered bitmap for a key code.
 */
class KeyBitmap {
    int code;
    Bitmap bitmap;

    final KeypadView keypadView;
    
    KeyBitmap(KeypadView kpv, int c, Bitmap b) {
        keypadView = kpv;
        code = c;
        bitmap = b;
    }
}
