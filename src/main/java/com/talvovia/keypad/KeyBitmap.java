package com.talvovia.keypad;

import android.graphics.Bitmap;

/**
 * Holds a rendered bitmap for a drawable resource id.
 */
class KeyBitmap {
    int resId;
    Bitmap bitmap;

    final KeypadView keypadView;
    
    KeyBitmap(KeypadView kpv, int resId, Bitmap bitmap) {
        keypadView = kpv;
        this.resId = resId;
        this.bitmap = bitmap;
    }
}
