package com.norbelio.app;

import android.widget.Button;

/** Shared look of the screens' buttons. */
final class AppUi {
    private AppUi() {
    }

    static void menuButton(Button button) {
        button.setAllCaps(false);
        button.setTextSize(16);
        button.setMinHeight(144);
    }
}
