package com.talvovia.keypad;

class KeyPressRunnable implements Runnable {

    final KeypadView view;
    private KeyCell key;
    KeyPressRunnable(KeypadView kpv, KeyCell k) {
        view = kpv;
        key = k;
    }

    /**
     * Repeats the key every 100 ms while it is held, showing it in the preview.
     */
    public void run() {
        view.popupView.setKey(key);
        if (view.keypadCallback != null) {
            view.keypadCallback.onKeySelected(key);
        }
        view.handler.postDelayed(view.repeatTask, 100);
    }
}
