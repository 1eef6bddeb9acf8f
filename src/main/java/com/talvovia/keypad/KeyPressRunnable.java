package com.talvovia.keypad;

class KeyPressRunnable implements Runnable {

    final KeypadView view;
    private KeyCell key;
    KeyPressRunnable(KeypadView kpv, KeyCell k) {
        view = kpv;
        key = k;
    }

    /**
     * The tap is handled after a 100 ms delay once the preview key is set.
     */
    public void run() {
        view.keyView.setKey(key);
        view.handler.postDelayed(view.pendingTap, 100);
    }
}
