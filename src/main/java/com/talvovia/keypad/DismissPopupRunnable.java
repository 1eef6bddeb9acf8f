/*
 * Runnable that closes the keypad view's popup whenever it is run.
 */
package com.talvovia.keypad;

class DismissPopupRunnable implements Runnable {
    final KeypadView view;

    DismissPopupRunnable(KeypadView kpv) {
        view = kpv;
    }

    public void run() {
        view.dismissPopup();
    }
}
