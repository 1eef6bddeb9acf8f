package com.talvovia.keypad;

/**
 * Posted to close the key popup on the view.
 */
class RefreshRunnable implements Runnable {
    final KeypadView view;

    RefreshRunnable(KeypadView kpv) {
        view = kpv;
    }

    public void run() {
        view.dismissPopup();
    }
}
